/*
 * Shows the multi-pane settings screen: onCreate inflates the layout, makes the general-info row
 * open a web page in a browser and fills in the app version label. Back presses go first to the
 * fragment in R.id.details if it implements OnBackPressedListener. Client info is either placed in
 * that container or opened in DetailActivity, depending on isDualPane.
 */
package com.cyrebex.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.WorksheetClientInfoOverviewFragment

class SettingsMultiPaneActivity : AppCompatActivity() {

    private var isDualPane: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_multipane)

        // The client-info fragment is added only on first creation; after recreation, the fragment
        // manager restores whatever the container held.
        if (isDualPane && savedInstanceState == null) {
            showClientInfo()
        }

        initClickListener()
        initAppVersion()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onBackPressed() {

        val fragment = supportFragmentManager.findFragmentById(R.id.details)
        if (!(fragment is OnBackPressedListener && fragment.onBackPressed()))
            super.onBackPressed()
    }

    private fun initClickListener() {
        val companyBtn = findViewById<RelativeLayout>(R.id.generalInfoBtn)
        companyBtn.setSafeOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example"))
            startActivity(browserIntent)
        }
    }

    private fun initAppVersion() {
        val version = findViewById<TextView>(R.id.appVersion)
        // The label is the localized version string, a colon and fixed text; nothing here is read
        // from the package info.
        version.text = getString(R.string.version) + ": 2.6.5 (1007)"
    }

    private fun showClientInfo() {

        if (isDualPane) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.details, WorksheetClientInfoOverviewFragment())
                .commit()
        } else {
            // In single-pane mode the details open in a separate DetailActivity, picked by the
            // "clientinfo" item extra.
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "clientinfo")
            startActivity(intent)
        }
    }

    /**
     * Returning true consumes the press, and false lets the activity run its default back
     * handling.
     */
    interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }


}
