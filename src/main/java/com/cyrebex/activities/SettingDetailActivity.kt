/*
 * Hosts one settings or worksheet detail fragment in the R.id.details container, chosen by the
 * "item" string extra and given the caller's "dualPane" flag as a fragment argument. onCreate
 * reads the extras, adds the fragment on first creation only, and may lock the orientation. Each
 * show method builds its fragment, attaches the flag and replaces the container's content. Back
 * presses go to the hosted fragment through OnDetailsBackPressedListener, except when
 * MainActivity.edit is null, when the activity simply finishes.
 */
package com.cyrebex.activities

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.franmontiel.localechanger.utils.ActivityRecreationHelper
import com.cyrebex.R
import com.cyrebex.fragments.WorksheetFormsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterieelOverviewFragment
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment
import com.cyrebex.fragments.settings.SettingsAppSettingsFragment
import com.cyrebex.fragments.settings.SettingsCompanyProfileFragment
import com.cyrebex.fragments.settings.SettingsCurrentAccountTypeFragment
import com.cyrebex.fragments.settings.SettingsHelpFragment
import com.cyrebex.fragments.settings.SettingsSyncFragment
import com.cyrebex.fragments.settings.SettingsUserProfileFragment

class SettingDetailActivity : AppCompatActivity() {

    /**
     * Stays false when the caller sends no "dualPane" extra; it is read only in onCreate and
     * copied into every fragment's arguments.
     */
    private var isDualPane: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setting_detail)

        // A null extra or a value matching none of the branches below leaves the container empty;
        // matching is exact and case-sensitive, so "Sync" shows nothing.
        val menuItem = intent.getStringExtra("item")

        // The extra is read before the when block, so every fragment created below receives the
        // caller's isDualPane.
        if (intent.getSerializableExtra("dualPane") != null) {
            isDualPane = intent.getSerializableExtra("dualPane") as Boolean
        }

        // The fragment is added only when savedInstanceState is null, so a recreated activity
        // keeps the restored fragment.
        if (savedInstanceState == null) menuItem?.let {
            when (menuItem) {
                "userProfile" -> {
                    showUserProfile()
                }
                "companyProfile" -> {
                    showCompanyProfile()
                }
                "appSettings" -> {
                    showAppSettings()
                }
                "help" -> {
                    showHelp()
                }
                "materieelOverview" -> {
                    showMaterieelOverview()
                }
                "objectsOverview" -> {
                    showObjectsOverview()
                }

                "formsOverview" -> {
                    showFormsOverview()
                }
                "sync" -> {
                    showSync()
                }
                "accountType" -> {
                    showAccountType()
                }
            }
        }

        // Read on every creation, not only the first, so the lock is applied again whenever the
        // activity is created.
        val force = intent.getBooleanExtra("itemRotation", false)
        if (force) {
            forceRotation()
        }

    }

    override fun onResume() {
        super.onResume()
        // Paired with the call in onDestroy and with attachBaseContext below, which wraps the base
        // context through LocaleChanger.
        ActivityRecreationHelper.onResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityRecreationHelper.onDestroy(this)
    }

    override fun onBackPressed() {

        // With no edit in progress, the hosted fragment is not consulted and the activity closes
        // at once.
        if (MainActivity.edit == null) {
            finish()
            return
        }

        val fragment = supportFragmentManager.findFragmentById(R.id.details)
        // The fragment handles the press first. If it implements the listener and returns true,
        // the press is consumed; otherwise (no fragment, a fragment without the listener, or
        // false) the default back handling runs.
        if (!(fragment is OnDetailsBackPressedListener && fragment.onDetailBackPressed()))
            super.onBackPressed()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    // Locks the screen to its current orientation.
    private fun forceRotation() {
        // Example: a portrait start gives SCREEN_ORIENTATION_PORTRAIT, while landscape and an
        // undefined orientation both fall to the else branch and give
        // SCREEN_ORIENTATION_LANDSCAPE.
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * As in the other show methods, replace removes any fragment already in R.id.details before
     * adding this one, and commit only schedules the transaction, so the fragment is not attached
     * yet when the method returns.
     */
    private fun showSync() {
        val fragment = SettingsSyncFragment()
        val args = Bundle()
        // Stored as a Serializable under the same key the activity reads from its own intent.
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    private fun showAccountType() {
        val fragment = SettingsCurrentAccountTypeFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    private fun showUserProfile() {
        val fragment = SettingsUserProfileFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    private fun showCompanyProfile() {
        val fragment = SettingsCompanyProfileFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    private fun showAppSettings() {
        val fragment = SettingsAppSettingsFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    private fun showHelp() {
        val fragment = SettingsHelpFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    private fun showObjectsOverview() {
        val fragment = WorksheetObjectsOverviewFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    private fun showMaterieelOverview() {
        val fragment = WorksheetMaterieelOverviewFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    private fun showFormsOverview() {
        val fragment = WorksheetFormsOverviewFragment()
        val args = Bundle()
        args.putSerializable("dualPane", isDualPane)

        fragment.arguments = args

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    /**
     * Calls the superclass back handling directly, so neither the MainActivity.edit check nor the
     * fragment listener in onBackPressed runs; MainActivity.edit is cleared last, after finish has
     * been requested.
     */
    fun closeOrder() {
        finish()
        super.onBackPressed()
        MainActivity.edit = null
    }

    /**
     * Implemented by a hosted fragment to intercept back presses while MainActivity.edit is set;
     * it returns true when it handled the press, so the activity skips its default back behaviour.
     */
    interface OnDetailsBackPressedListener {
        fun onDetailBackPressed(): Boolean
    }
}
