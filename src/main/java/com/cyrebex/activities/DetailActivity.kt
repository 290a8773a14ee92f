/*
 * Shows one detail view of the order held in MainActivity.edit. In onCreate it places a single
 * fragment in R.id.detailFragment, chosen from the intent's "item" string extra. The activity
 * closes itself when no order is set, both at start and on back. For the two hours views, optional
 * timer extras are read from the intent, handed to the new fragment and then removed. A back press
 * goes first to the shown fragment if that fragment implements OnDetailsBackPressedListener.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.data.GenericSystemFilePicker
import com.cyrebex.data.Helper
import com.cyrebex.fragments.WorksheetClientInfoOverviewFragment
import com.cyrebex.fragments.WorksheetDocumentsOverviewFragment
import com.cyrebex.fragments.WorksheetFormsOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewTempFragment
import com.cyrebex.fragments.WorksheetJobDetailsEditFragment
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterialsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterieelOverviewFragment
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment
import com.cyrebex.fragments.WorksheetPhotosOverviewFragment
import java.util.Calendar

class DetailActivity : AppCompatActivity() {

    /**
     * Closes the screen right away when no order is open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // This check runs after setContentView but before any fragment is chosen. With no open
        // order, nothing is shown and every later step is skipped.
        if (MainActivity.edit == null) {
            finish()
            return
        }

        if (intent != null) {
            Log.d("Intent", "Is niet leeg?")
        }

        val item = intent.getStringExtra("item")
        if (item != null) {
            // An item value not listed here, or a missing one, adds no fragment. Each listed value
            // replaces whatever is in the container.
            when (item) {
                "jobdetails" -> showJobDetails()
                "hoursOverview" -> showHoursOverview()
                "materieelOverview" -> showMaterieelOverview()
                "photosOverview" -> showPhotosOverview()
                "materialsOverview" -> showMaterialsOverview()
                "objectsOverview" -> showObjectsOverview()
                "clientinfo" -> showClientInfo()
                "documentOverview" -> showDocumentsOverview()
                "jobdetailsEdit" -> showJobDetailsEdit()
                "formsOverview" -> showFormsOverview()
                "hoursTempOverview" -> showTempHoursOverview()
            }
        }

        // With itemRotation set to true, the orientation is locked to the one the screen has while
        // being created.
        if (intent.getBooleanExtra("itemRotation", false)) {
            forceRotation()
        }
    }

    /**
     * Implemented by detail fragments that handle back themselves. onDetailBackPressed returns
     * true when it consumed the press, and the activity then does nothing more.
     */
    interface OnDetailsBackPressedListener {
        fun onDetailBackPressed(): Boolean
    }

    /**
     * Closes the screen when no order is open; otherwise lets the current fragment handle back first.
     */
    override fun onBackPressed() {
        if (MainActivity.edit == null) { finish(); return }

        val current = supportFragmentManager.findFragmentById(R.id.detailFragment)
        // A fragment that does not implement the listener, or that returns false, falls through to
        // the default back handling.
        if (current is OnDetailsBackPressedListener && current.onDetailBackPressed()) {
            return
        }

        super.onBackPressed()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context through LocaleChanger before anything else uses it, so resources
        // load in the locale it configures.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun forceRotation() {
        // Locks to the current orientation. Portrait stays portrait, and any other reported value,
        // landscape or undefined, becomes a landscape lock, so the screen no longer turns with the
        // device.
        this.requestedOrientation =
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    private fun showClientInfo() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetClientInfoOverviewFragment())
                .commit()
    }

    private fun showJobDetails() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetJobDetailsOverviewFragment())
                .commit()


    }

    private fun showJobDetailsEdit() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetJobDetailsEditFragment())
                .commit()


    }

    /**
     * Builds the hours fragment and passes on each timer extra that is present. For an absent
     * extra, the matching setter is simply not called.
     */
    private fun showHoursOverview() {
        val fragment = WorksheetHoursOverviewFragment()

        val calendarStart = intent?.extras?.getSerializable("timerStart") as Calendar?
        val calendarEnd = intent?.extras?.getSerializable("timerEnd") as Calendar?
        val timerObjCode = intent?.extras?.getSerializable("timerObjCode") as String?

        intent.removeExtra("timerStart")
        // The extras are removed after reading, so later reads of this intent find no timer
        // values.
        intent.removeExtra("timerEnd")
        intent.removeExtra("timerObjCode")

        if (calendarStart !== null) fragment.setTimerStart(calendarStart)
        if (calendarEnd !== null) fragment.setTimerEnd(calendarEnd)
        if (timerObjCode !== null) {
            fragment.setTimerObjCode(timerObjCode)

            // The open worksheet's stored object timer is cleared through Helper only when an
            // object code arrives. A start or end value alone leaves it in place.
            Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, fragment)
                .commit()
    }

    /**
     * Same steps and extra keys as showHoursOverview, applied to the temporary hours fragment.
     */
    private fun showTempHoursOverview() {
        val fragment = WorksheetHoursOverviewTempFragment()

        val calendarStart = intent?.extras?.getSerializable("timerStart") as Calendar?
        val calendarEnd = intent?.extras?.getSerializable("timerEnd") as Calendar?
        val timerObjCode = intent?.extras?.getSerializable("timerObjCode") as String?

        intent.removeExtra("timerStart")
        intent.removeExtra("timerEnd")
        intent.removeExtra("timerObjCode")

        if (calendarStart !== null) fragment.setTimerStart(calendarStart)
        if (calendarEnd !== null) fragment.setTimerEnd(calendarEnd)
        if (timerObjCode !== null) {
            fragment.setTimerObjCode(timerObjCode)

            Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, fragment)
                .commit()
    }

    private fun showMaterialsOverview() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetMaterialsOverviewFragment())
                .commit()

    }

    private fun showPhotosOverview() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetPhotosOverviewFragment())
                .commit()
    }

    private fun showObjectsOverview() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetObjectsOverviewFragment())
                .commit()
    }

    private fun showMaterieelOverview() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetMaterieelOverviewFragment())
                .commit()
    }

    private fun showFormsOverview() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetFormsOverviewFragment())
                .commit()
    }

    private fun showDocumentsOverview() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.detailFragment, WorksheetDocumentsOverviewFragment())
                .commit()
    }

    /**
     * Finishes the activity, then runs the default back handling without asking the fragment
     * listener. Last, it sets MainActivity.edit to null, so onCreate and onBackPressed here treat
     * any later visit as having no open order.
     */
    fun closeOrder() {
        super.finish()
        super.onBackPressed()
        MainActivity.edit = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 4444 with an OK result is handled. A new picker bound to this activity
        // then gets the same codes and data to process the chosen document.
        if (requestCode == 4444 && resultCode == Activity.RESULT_OK) {
            val filePicker = GenericSystemFilePicker(this)

            filePicker.tryHandleOpenDocumentResult(requestCode, resultCode, data)
        }
    }
}
