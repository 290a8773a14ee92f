package com.cyrebex.activities

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.franmontiel.localechanger.LocaleChanger
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity
import com.cyrebex.R

/**
 * The app's PIN screen for the app lock set up in MyApplication; the PIN is the company's
 * 4-character PINCODE tablet setting.
 */
class CustomPinActivity : AppLockActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * The PIN is set by the company, so it can only be looked up there.
     */
    override fun showForgotDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.pin_forgot_message))
            .setPositiveButton(getString(R.string.main_close)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onPinFailure(attempts: Int) {}

    override fun onPinSuccess(attempts: Int) {}
}
