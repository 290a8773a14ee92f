/*
 * Hosts one fragment container for a single customer. onCreate reads a serialized CustomerClient
 * from the "selectedClient" extra and shows its name in the toolbar. When the "item" extra is
 * "clientinfo", it places a ClientDetailsFragment in R.id.fragment_container. Each show method
 * swaps that container with a replace transaction, and showHoursOverview also hands its fragment
 * timer values taken from the launching intent. Back presses depend on the shared
 * MainActivity.edit: while it is set, the current fragment may consume the press through
 * OnDetailsBackPressedListener, and when it is null the activity simply finishes.
 */
package com.cyrebex.activities

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.ClientDetailsFragment
import com.cyrebex.fragments.WorksheetFormsOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewFragment
import com.cyrebex.fragments.WorksheetJobDetailsEditFragment
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterialsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterieelOverviewFragment
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment
import com.cyrebex.fragments.WorksheetPhotosOverviewFragment
import com.cyrebex.objects.CustomerClient
import java.io.Serializable
import java.util.Calendar

class ClientDetailActivity : AppCompatActivity() {
    /**
     * Customer read from the launching intent. It stays null when the "selectedClient" extra is
     * missing; the toolbar title is then left as the layout sets it, and ClientDetailsFragment
     * receives a null argument.
     */
    private var customer: CustomerClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_detail)

        // Back button
        findViewById<TextView>(R.id.clientDetailsBackBtn).visibility = View.VISIBLE
        // The click goes through onBackPressed below, so the on-screen button follows the same
        // MainActivity.edit and fragment rules as the system back key.
        findViewById<TextView>(R.id.clientDetailsBackBtn).setSafeOnClickListener {
            onBackPressed()
        }

        // get selected customer client
        if (intent != null) {
            Log.d("Intent" , "Is niet leeg?")
        }
        val clientData = intent.getSerializableExtra("selectedClient")
        if (clientData != null) {
            // The cast throws ClassCastException if the extra holds any other Serializable type.
            customer = clientData as CustomerClient
        }

        customer?.let {
            findViewById<TextView>(R.id.toolbar_title).text = it.name
        }

        // Load the item
        val item = intent.getStringExtra("item")
        if (item != null) {
            // Only "clientinfo" loads a fragment; any other value, or a missing extra, leaves the
            // container as the layout defines it.
            when (item) {
                "clientinfo" -> showClientInfo()
            }
        }

        val itemRotation = intent.getBooleanExtra("itemRotation", false)
        // When itemRotation is true, the screen stays in whatever orientation it had when the
        // activity was created.
        if (itemRotation) {
            forceRotation()
        }
    }

    override fun onBackPressed() {
        if (MainActivity.edit != null) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            // While MainActivity.edit is set, default back handling runs unless the fragment in
            // the container implements OnDetailsBackPressedListener and returns true. A fragment
            // returning false, or one not implementing the interface, lets super handle the press.
            if (fragment !is OnDetailsBackPressedListener || !fragment.onDetailBackPressed()) {
                super.onBackPressed()
            }
        } else {
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with LocaleChanger, so resources resolve in the locale chosen in
        // the app.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    // Locks the screen to its current orientation
    private fun forceRotation() {
        // Only ORIENTATION_PORTRAIT maps to a portrait lock; every other value, including
        // undefined, locks to landscape.
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * For fragments hosted here: return true when the fragment handled the back press itself, or
     * false to let the activity continue with default handling.
     */
    interface OnDetailsBackPressedListener {
        fun onDetailBackPressed(): Boolean
    }

    private fun showClientInfo() {
        // Execute the changes specified
        val fragment = ClientDetailsFragment()
        val bundle = Bundle()
        // Passes the customer under the same "selectedClient" key as a fragment argument, so the
        // fragment can still read it after being recreated; a null customer gives a null entry.
        bundle.putSerializable("selectedClient", customer as Serializable?)
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun showJobDetails() {
        // Execute the changes specified
        val fragment =  WorksheetJobDetailsOverviewFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun showJobDetailsEdit() {
        // Execute the changes specified
        val fragment =  WorksheetJobDetailsEditFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun showHoursOverview() {
        // Execute the changes specified
        val fragment =  WorksheetHoursOverviewFragment()
        val bundle = intent.extras
        // Each timer value is optional. A missing key yields null, and the matching setter below
        // is then skipped.
        val selectedTimerStart = bundle?.getSerializable("timerStart") as Calendar?
        val selectedTimerStop = bundle?.getSerializable("timerEnd") as Calendar?
        var selectedTimerObjCode : String? = null
        if (bundle != null) {
            selectedTimerObjCode = bundle.getSerializable("timerObjCode") as String?
        }
        // The extras are removed once they are read, so a later call does not hand the same start,
        // end and object code to a new fragment again.
        intent.removeExtra("timerStart")
        intent.removeExtra("timerEnd")
        intent.removeExtra("timerObjCode")

        if (selectedTimerStart != null) {
            fragment.setTimerStart(selectedTimerStart)
        }
        if (selectedTimerStop != null) {
            fragment.setTimerEnd(selectedTimerStop)
        }
        if (selectedTimerObjCode != null) {
            fragment.setTimerObjCode(selectedTimerObjCode)
        }
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun showMaterialsOverview() {
        // Execute the changes specified
        val fragment =  WorksheetMaterialsOverviewFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun showPhotosOverview() {
        // Execute the changes specified
        val fragment =  WorksheetPhotosOverviewFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun showObjectsOverview() {
        // Execute the changes specified
        val fragment =  WorksheetObjectsOverviewFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun showMaterieelOverview() {
        // Execute the changes specified
        val fragment =  WorksheetMaterieelOverviewFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun showFormsOverview() {
        // Execute the changes specified
        val fragment =  WorksheetFormsOverviewFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    fun closeOrder() {
        finish()
        super.onBackPressed()
        // After finishing and running default back handling, this clears MainActivity.edit, so
        // later back presses and ClientMultiPaneActivity act as in the non-edit case.
        MainActivity.edit = null
    }
}
