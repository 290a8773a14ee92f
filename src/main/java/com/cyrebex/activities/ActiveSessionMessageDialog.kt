/*
 * Shows a dialog-styled screen describing the device of an already active session and lets the
 * user either force a new login or back out. onCreate first reads the serialized session message
 * and the login password from the launching intent, then fills the device fields through
 * initDialog, then wires the buttons. Only the login button sets a result: RESULT_OK carrying
 * forceLogin and the stored password.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.ActiveSessionMessage

class ActiveSessionMessageDialog : AppCompatActivity() {

    /**
     * Stays null when the launching intent has no "activeSessiongMessageInfo" extra; initDialog
     * then leaves the device fields as the layout defines them.
     */
    var activeSessionMessage: ActiveSessionMessage? = null
    /**
     * Stays null when the "loginPassword" extra is absent, and is then passed on as a null
     * "forceLoginPassword" extra.
     */
    var loginPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.active_session_message_dialog)

        findViewById<TextView>(R.id.toolbar_top_title).text = getString(R.string.active_session_found)

        if (intent.getSerializableExtra("activeSessiongMessageInfo") != null) {
            activeSessionMessage = intent.getSerializableExtra("activeSessiongMessageInfo") as ActiveSessionMessage
        }

        val loginPw = intent.getStringExtra("loginPassword")
        if (loginPw != null) {
            loginPassword = loginPw
        }

        // Must run after the extras are read, because initDialog only fills the views from
        // activeSessionMessage.
        initDialog()

        findViewById<Button>(R.id.loginBtn).setSafeOnClickListener {
            // This intent only carries the result back to the caller through setResult and finish;
            // it is not started here.
            val returnIntent = Intent(this, LoginActivity::class.java)
            returnIntent.putExtra("forceLogin", true)
            returnIntent.putExtra("forceLoginPassword", loginPassword)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

        // Finishing without setResult gives the caller RESULT_CANCELED, so cancel and close both
        // mean "no forced login".
        findViewById<Button>(R.id.cancelBtn).setSafeOnClickListener { finish() }
        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener { finish() }
    }

    /**
     * Wraps the base context through LocaleChanger so the strings loaded in onCreate use the app's
     * chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initDialog() {
        activeSessionMessage?.let { sessionMessage ->
            findViewById<TextView>(R.id.deviceBrand).text = sessionMessage.device_brand
            findViewById<TextView>(R.id.deviceModel).text = sessionMessage.device_model
            findViewById<TextView>(R.id.appVersionNumber).text = sessionMessage.device_app_version
            findViewById<TextView>(R.id.softwareVersionNumber).text = sessionMessage.device_software_version
        }
    }

}
