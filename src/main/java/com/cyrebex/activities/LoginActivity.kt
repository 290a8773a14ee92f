/*
 * Drives the login screen: it fills the fields with the stored username and password, then starts
 * an Auth task by one of four routes. These are the login button after validation, a magic link
 * from an opened VIEW intent, a magic link read from a scanned QR code, or a forced login
 * confirmed by the active-session dialog. Each route shows an indeterminate progress dialog,
 * passes it with btn_login to Auth on the thread pool executor, and then clears the worksheet
 * through Helper. The lost-password button switches the screen between password login and a
 * request-link mode, where btn_login runs SendLoginLink instead. Debug mode, read from UrlManager,
 * tints the logo and shows the debug labels; holding the logo for five seconds or tapping the
 * disable label changes it.
 */
package com.cyrebex.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import butterknife.ButterKnife
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.asynctasks.Auth
import com.cyrebex.asynctasks.SendLoginLink
import com.cyrebex.asynctasks.UrlManager
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    // Receives the result of ActiveSessionMessageDialog; forceLogin() runs only for a RESULT_OK
    // reply whose extras carry forceLogin set to true. A null intent or a missing extra makes
    // forceLogin null, and the == true check treats that as no.
    private val activeSessionMessageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val forceLogin = data?.extras?.getBoolean("forceLogin", false)
                if (forceLogin == true) {
                    forceLogin()
                }
            }
        }

    // Wraps the base context with LocaleChanger so that resources resolve in the chosen locale
    // before anything is inflated.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        // Creates the shared MainActivity.helper from the application context only when none
        // exists yet.
        if (MainActivity.helper == null) MainActivity.helper = MainActivity.ObjectHelper(this.applicationContext)

        // Portrait is used only when the resource flag allows it and ObjectHelper reports
        // forcePortrait; in every other case the screen is locked to sensor landscape.
        requestedOrientation = if(resources.getBoolean(R.bool.allow_portrait) && MainActivity.ObjectHelper(this).forcePortrait())
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Must run after setContentView, because it touches loginLogo and the debug labels.
        initDebugStatus()

        // Any exception while reading the launching intent's extras is swallowed, so a bad extra
        // does not stop the screen from opening.
        try {
            if (intent.extras != null) {
                val bundle = intent.extras
                if (bundle != null) {
                    val errorMsg = bundle.getString("ErrorMessage")
                    // An empty ErrorMessage is treated like a missing one, so no blank dialog
                    // appears.
                    if (errorMsg != null && errorMsg != "") {
                        AlertDialog.Builder(this)
                            .setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.main_close))
                            { dialog, _ -> dialog.dismiss() }
                            .create()
                            .show()
                    }

                    val activeSessionMessageInfo = bundle.getSerializable("ActiveSessionMessage")

                    if (activeSessionMessageInfo != null) {
                        // Forwards the session info under the key activeSessiongMessageInfo
                        // together with the stored password; the dialog's result comes back to
                        // activeSessionMessageLauncher.
                        val intent = Intent(this, ActiveSessionMessageDialog::class.java)
                        intent.putExtra(
                            "activeSessiongMessageInfo",
                            activeSessionMessageInfo
                        )
                        intent.putExtra("loginPassword", Helper.getPassword(this))
                        activeSessionMessageLauncher.launch(intent)
                    }
                }
            }
        } catch (ignored: Exception) {
        }

        ButterKnife.bind(this)

        // A GONE passwordInput marks request-link mode: the typed username is stored and
        // SendLoginLink runs, and the toast appears at once, before the task ends. Otherwise a
        // normal password login runs.
        btn_login.setOnClickListener {
            if (passwordInput.visibility == View.GONE) {
                Helper.setUsername(this, usernameInput.text.toString())
                SendLoginLink(this, btn_login, passwordInput, btn_lost_password).execute()
                Toast.makeText(it.context, getString(R.string.password_reset_send), Toast.LENGTH_SHORT)
                    .show()
            } else {
                    login()
                }
        }

        // Switches between the two modes. The visibility of passwordInput is the only state that
        // decides which mode btn_login serves, so both inputs and both button labels change
        // together.
        btn_lost_password.setOnClickListener {
            if (passwordInput.visibility == View.GONE) {
                passwordInput.visibility = View.VISIBLE
                passwordInputLayout.visibility = View.VISIBLE
                btn_login.text = getString(R.string.login)
                btn_lost_password.text = getString(R.string.forgot_password)
            } else {
                btn_login.text = getString(R.string.request_password)
                btn_lost_password.text = getString(R.string.login)
                passwordInput.visibility = View.GONE
                passwordInputLayout.visibility = View.GONE
            }
        }

        // Fills the fields from storage, so a returning user can log in without typing.
        usernameInput.setText(Helper.getUsername(this))
        passwordInput.setText(Helper.getPassword(this))

        val action = intent.action
        // Removes every character except ASCII letters, digits and spaces from a magic link; for
        // example "ab-12_C" becomes "ab12C". A link with nothing left after this is ignored.
        val regex = Regex("[^A-Za-z0-9 ]")
        // An app link opened with ACTION_VIEW that carries a magiclink query parameter stores the
        // cleaned link through Helper and logs in straight away.
        if (Intent.ACTION_VIEW == action) {
            val appLinkData = intent.data
            val theMagicLink = appLinkData?.getQueryParameter("magiclink")
            if (theMagicLink != null) {
                val magicLink = regex.replace(theMagicLink, "")
                if (magicLink.isNotEmpty()) {
                    Helper.setMagicLink(this, magicLink)
                    val progressDialog = ProgressDialog(this)
                    progressDialog.setCanceledOnTouchOutside(false)
                    progressDialog.isIndeterminate = true
                    progressDialog.setMessage(getString(R.string.busy_logging_in))
                    progressDialog.show()
                    val task = Auth(
                        this,
                        progressDialog,
                        true,
                        btn_login,
                        this,
                        false,
                        true
                    )
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    Helper.clearWorksheet(this)
                }
            }
        }

        val loginWithQR = findViewById<TextView>(R.id.loginWithQR)

        loginWithQR.setSafeOnClickListener {
            openQrScanner()
            // Runs right after the scanner is requested and clears the stored magic link;
            // onActivityResult stores a new one only when the scan holds a usable link.
            Helper.setMagicLink(this, "")
        }

        // One listener plays both roles: the long press starts the five-second timer, and the
        // touch events cancel it when the finger lifts.
        val listener = ExtendedLongClickListener()
        loginLogo.setOnLongClickListener(listener)
        loginLogo.setOnTouchListener(listener)

        debugDisableTitle.setSafeOnClickListener {
            setDebug()
        }
    }

    // When debug is off, EnvironmentDialog is shown; when it is on, it is switched off and the
    // normal look is restored at once.
    private fun setDebug() {
        if (! UrlManager.isDebugEnabled(this)) {
            EnvironmentDialog(this).show()
        } else {
            UrlManager.setDebugModeStatus(this, false)
            setDebugColors()
        }
    }

    // Unlike initDebugStatus, the off branch also hides debugStatusTitle, which clears any status
    // shown by setDebugText.
    fun setDebugColors() {
        if (UrlManager.isDebugEnabled(this)) {
            // Debug environment color
            loginLogo.setColorFilter(ContextCompat.getColor(this, R.color.holo_red_dark))
            debugTitle.visibility = View.VISIBLE
            debugDisableTitle.visibility = View.VISIBLE
        } else {
            // default color
            loginLogo.setColorFilter(ContextCompat.getColor(this, R.color.black))
            debugTitle.visibility = View.GONE
            debugDisableTitle.visibility = View.GONE
            debugStatusTitle.visibility = View.GONE
        }

    }

    // Refreshes the colors first, then shows the status; even when debug is off and setDebugColors
    // hides debugStatusTitle, the last line makes it visible again.
    fun setDebugText(status: String) {
        setDebugColors()
        debugStatusTitle.text = status
        debugStatusTitle.visibility = View.VISIBLE
    }

    private fun initDebugStatus() {
        if (UrlManager.isDebugEnabled(this)) {
            // Debug environment color
            loginLogo.setColorFilter(ContextCompat.getColor(this, R.color.holo_red_dark))
            debugTitle.visibility = View.VISIBLE
            debugDisableTitle.visibility = View.VISIBLE
        } else {
            // default color
            loginLogo.setColorFilter(ContextCompat.getColor(this, R.color.black))
            debugTitle.visibility = View.GONE
            debugDisableTitle.visibility = View.GONE
        }
    }

    // When validate fails, the method only hides the keyboard and sets the field errors. Otherwise
    // btn_login is disabled and handed to Auth along with the progress dialog.
    fun login() {

        KeyboardUtils.hideKeyboard(this)

        if (!this.validate()) return
        btn_login.isEnabled = false

        val progressDialog = ProgressDialog(this)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.isIndeterminate = true
        progressDialog.setMessage(getString(R.string.busy_logging_in))
        // The dialog is shown only while the activity is not finishing, so no window is opened on
        // a closing activity.
        if (!this@LoginActivity.isFinishing) {
            progressDialog.show()
        }

        val username: String = usernameInput.text.toString()
        val password: String = passwordInput.text.toString()

        // Stores the typed credentials and clears the magic link, so Auth starts from the username
        // and password rather than from an old link.
        Helper.setUsername(this, username)
        Helper.setPassword(this, password)
        Helper.setMagicLink(this, "")

        val task = Auth(
            this@LoginActivity,
            progressDialog,
            true,
            btn_login,
            this,
            false,
            true
        )
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        Helper.clearWorksheet(this)
    }

    // Unlike login(), this skips validation and does not read the fields, so it relies on the
    // credentials already stored; it passes Auth one more argument than the other calls.
    fun forceLogin() {

        KeyboardUtils.hideKeyboard(this)
        btn_login.isEnabled = false

        val progressDialog = ProgressDialog(this)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.isIndeterminate = true
        progressDialog.setMessage(getString(R.string.busy_logging_in))
        if (!this@LoginActivity.isFinishing) {
            progressDialog.show()
        }

        val task = Auth(
            this@LoginActivity,
            progressDialog,
            true,
            btn_login,
            this,
            false,
            false,
            true
        )
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        Helper.clearWorksheet(this)
    }

    private fun openQrScanner(): Boolean {

        // On API 28 and below, both the camera and the external storage write permissions are
        // required; newer versions need only the camera.
        val hasCameraPermission = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PERMISSION_GRANTED
        }

        if (hasCameraPermission) {
            // Starts the scanner by its intent action; if no app handles that action, an error
            // toast is shown instead.
            val intent = Intent("com.google.zxing.client.android.SCAN")
            try {
                startActivityForResult(intent, SCAN_QR)
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeText(this, getString(R.string.msg_error)).show()
            }
            // Every path returns true, including while permission is still being asked for, so the
            // result does not tell the caller whether the scanner opened.
            return true
        }

        // Without permission, Nammu asks for the same set that was checked above; granting it
        // starts the scanner, and refusing it shows a toast.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Nammu.askForPermission(this, arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionCallback {
                override fun permissionGranted() {
                    val intent = Intent("com.google.zxing.client.android.SCAN")
                    try {
                        startActivityForResult(intent, SCAN_QR)
                    } catch (e: ActivityNotFoundException) {
                        ToastHelper.makeText(this@LoginActivity, getString(R.string.msg_error)).show()
                    }
                }

                override fun permissionRefused() {
                    ToastHelper.makeText(applicationContext, getString(R.string.camera_permission_refused)).show()
                }
            })

        } else {
            Nammu.askForPermission(this, arrayOf(Manifest.permission.CAMERA), object : PermissionCallback {
                override fun permissionGranted() {
                    val intent = Intent("com.google.zxing.client.android.SCAN")
                    try {
                        startActivityForResult(intent, SCAN_QR)
                    } catch (e: ActivityNotFoundException) {
                        ToastHelper.makeText(this@LoginActivity, getString(R.string.msg_error)).show()
                    }
                }

                override fun permissionRefused() {
                    ToastHelper.makeText(applicationContext, getString(R.string.camera_permission_refused)).show()
                }
            })
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val regex = Regex("[^A-Za-z0-9 ]")

        // A successful REQUEST_SIGNUP result closes this screen.
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                finish()
            }
        }
        if (requestCode == SCAN_QR) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    val contents = data.getStringExtra("SCAN_RESULT")
                    // Only contents that start with the fixed magic-link prefix are accepted. The
                    // prefix is removed and the rest is cleaned by the same regex, so any other QR
                    // text gives an empty link and no login.
                    val theMagicLink = if ((contents != null) && contents.startsWith("https://magic.login.example/auth/?magiclink=")) contents.replace("https://magic.login.example/auth/?magiclink=", "") else ""
                    val magicLink = regex.replace(theMagicLink, "")
                    if (magicLink.isNotEmpty()) {
                    Helper.setMagicLink(this, magicLink)

                    val progressDialog = ProgressDialog(this)
                    progressDialog.setCanceledOnTouchOutside(false)
                    progressDialog.isIndeterminate = true
                    progressDialog.setMessage(getString(R.string.busy_logging_in))
                    progressDialog.show()
                    val task = Auth(
                        this,
                        progressDialog,
                        true,
                        btn_login,
                        this,
                        false,
                        true
                    )
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    Helper.clearWorksheet(this)
                    }
                }
            }
        }
    }

    // Back sends the whole task to the background instead of finishing, so the login screen stays
    // in place rather than returning to an earlier screen.
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    // Checks both fields and sets or clears each error, so both messages can show at once; it
    // returns true only when neither field is empty.
    fun validate(): Boolean {

        val username = usernameInput.text.toString()
        val password = passwordInput.text.toString()

        var valid = true

        if (username.isEmpty()) {
            usernameInput.error = getString(R.string.error_username_required)
            valid = false
        } else {
            usernameInput.error = null
        }

        if (password.isEmpty()) {
            passwordInput.error = getString(R.string.error_password_required)
            valid = false
        } else {
            passwordInput.error = null
        }

        return valid
    }

    // Holding the logo for five seconds opens or switches off the debug environment
    inner class ExtendedLongClickListener : View.OnLongClickListener, View.OnTouchListener {
        /**
         * True while a five-second timer is pending, so repeated long-click events do not stack
         * timers.
         */
        private var isExtended = false

        private var longClickHandler: Handler? = null

        override fun onLongClick(view: View): Boolean {
            if (!isExtended) {
                isExtended = true
                // Handler() binds to the looper of the calling thread, which is the UI thread for
                // view callbacks, so setDebug runs there after 5000 ms.
                longClickHandler = Handler()
                longClickHandler!!.postDelayed({
                    setDebug()
                    isExtended = false
                }, 5000)
            }
            return true
        }

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> cancelLongClick()
            }
            // Returns false so the touch still reaches the view and the long click can fire.
            return false
        }

        /**
         * Removes the pending setDebug callback and resets the flag, so lifting the finger before
         * five seconds cancels the switch.
         */
        private fun cancelLongClick() {
            if (longClickHandler != null) {
                longClickHandler!!.removeCallbacksAndMessages(null)
            }
            isExtended = false
        }
    }

    companion object {
        private const val TAG = "LginActivity"
        /**
         * Request codes that onActivityResult compares against; SCAN_QR marks the result from the
         * QR scanner.
         */
        private const val REQUEST_SIGNUP = 0

        private const val SCAN_QR = 1
    }
}
