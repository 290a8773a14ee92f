/*
 * Shows the ad hoc map filter choices and returns them to the caller as an activity result.
 * onCreate restores four show flags and the radius from the launching intent's extras, builds the
 * radius spinner from the maximum radius, and hides options that tablet settings switch off.
 * Checkbox listeners keep the four flags in step with the UI, and the clear button unchecks
 * everything. The apply button packs the flags and the chosen radius into a result intent that
 * uses the same extra keys this activity reads, so values round-trip when the caller passes them
 * back in.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.data.Helper

class FilterAdhocActivity : AppCompatActivity() {

    private var showClients = false
    private var showProjects = false
    private var showObjects = false
    private var showWorkorders = false

    /**
     * Upper bound for the radius list, in km. A value of 0 means no limit and produces every
     * option plus the unlimited entry.
     */
    private var maxRadius: Int? = null

    /**
     * Holds either a bare number such as "20" or the localized unlimited string, the same format
     * that applyFilter writes.
     */
    private var selectedRadius: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_filter_adhoc)
        // Listeners are attached before the checkboxes are set from the extras, so those
        // programmatic isChecked changes also fire them and update the flags.
        initOnChangeListeners()
        initOnClickListeners()

        if (maxRadius == null)
            maxRadius = 0

        if(intent.extras != null){
            maxRadius = intent.getIntExtra("maxRadius", 0)

            val yourSelectedRadius = intent.getStringExtra("selectedRadius")
            if(yourSelectedRadius != null)
                selectedRadius = yourSelectedRadius

            showClients = intent.getBooleanExtra("showClients", false)
            findViewById<CheckBox>(R.id.adHocClientsCb).isChecked = showClients

            showProjects = intent.getBooleanExtra("showProjects", false)
            findViewById<CheckBox>(R.id.adHocProjectsCb).isChecked = showProjects

            showObjects = intent.getBooleanExtra("showObjects", false)
            findViewById<CheckBox>(R.id.adHocObjectsCb).isChecked = showObjects

            showWorkorders = intent.getBooleanExtra("showWorkorders", false)
            findViewById<CheckBox>(R.id.adHocWorkOrdersCb).isChecked = showWorkorders
        }

        intent.getIntExtra("workStartTime", 7)
        var itemsShownInSpinner = ArrayList<String>()

        // Each tier lists every option up to the first one at or above max. For example, a max of
        // 15 gives 5km, 10km, 20km, and a max of 60 gives all five. Any max of 5 or less,
        // including 0, first gets only 5km. A max of 0 is then replaced by the full list with the
        // unlimited entry appended.
        if (maxRadius != null) {
            val max = maxRadius as Int
            if(max <= 5){
                itemsShownInSpinner.add("5km")
            } else if (max <= 10){
                itemsShownInSpinner = arrayListOf("5km", "10km")
            } else if (max <= 20){
                itemsShownInSpinner = arrayListOf("5km", "10km", "20km")

            } else if (max <= 50){
                itemsShownInSpinner = arrayListOf("5km", "10km", "20km", "50km")

            } else if (max > 50){
                itemsShownInSpinner = arrayListOf("5km", "10km", "20km", "50km", "100km")

            } else {
                itemsShownInSpinner.add("5km")
            }

            if(max == 0){
                itemsShownInSpinner = arrayListOf("5km", "10km", "20km", "50km", "100km", getString(R.string.unlimited))
            }
        }

        val radiusListAdapter = ArrayAdapter(
            this@FilterAdhocActivity,
            android.R.layout.simple_list_item_1,
            itemsShownInSpinner
        )

        findViewById<Spinner>(R.id.searchRadiusSpinner).adapter = radiusListAdapter

        // Selection works by matching text. A stored "10" looks up "10km", which is index 1 in any
        // list with at least two entries.
        if(selectedRadius != null){
            if (selectedRadius != getString(R.string.unlimited)) {
                val selectedItem =
                    itemsShownInSpinner.indexOf(selectedRadius.plus("km"))
                findViewById<Spinner>(R.id.searchRadiusSpinner).setSelection(selectedItem)
            } else {
                val selectedItem = itemsShownInSpinner.indexOf(getString(R.string.unlimited))
                findViewById<Spinner>(R.id.searchRadiusSpinner).setSelection(selectedItem)
            }
        }

        initFiltersOptions()
    }

    /**
     * Wrapping the base context through LocaleChanger makes resources resolve in the locale chosen
     * there. This includes the unlimited label that the code compares against throughout.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initOnChangeListeners() {
        findViewById<CheckBox>(R.id.adHocClientsCb)
            .setOnCheckedChangeListener { _, isChecked ->
                showClients = isChecked
            }
        findViewById<CheckBox>(R.id.adHocProjectsCb)
            .setOnCheckedChangeListener { _, isChecked ->
                showProjects = isChecked
            }
        findViewById<CheckBox>(R.id.adHocObjectsCb)
            .setOnCheckedChangeListener { _, isChecked ->
                showObjects = isChecked
            }
        findViewById<CheckBox>(R.id.adHocWorkOrdersCb)
            .setOnCheckedChangeListener { _, isChecked ->
                showWorkorders = isChecked
            }
    }

    private fun initOnClickListeners() {
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        findViewById<Button>(R.id.clearFilterBtn).setOnClickListener { removeFilters() }
        findViewById<Button>(R.id.addFilterBtn).setOnClickListener { applyFilter() }
    }

    /**
     * An option row is hidden only when its setting exists and differs from "1"; a missing setting
     * leaves the row visible. MAP_SHOW_ADHOC controls the work orders row.
     */
    private fun initFiltersOptions() {
        val context = this
        if (Helper.getTabletSetting(context, "MAP_SHOW_CUSTOMERS") != null) {
            if (Helper.getTabletSetting(context, "MAP_SHOW_CUSTOMERS") != "1") {
                findViewById<LinearLayout>(R.id.clientFilterOption).visibility = View.GONE
            }
        }
        if (Helper.getTabletSetting(context, "MAP_SHOW_OBJECTS") != null) {
            if (Helper.getTabletSetting(context, "MAP_SHOW_OBJECTS") != "1") {
                findViewById<LinearLayout>(R.id.objectFilterOption).visibility = View.GONE
            }
        }
        if (Helper.getTabletSetting(context, "MAP_SHOW_PROJECTS") != null) {
            if (Helper.getTabletSetting(context, "MAP_SHOW_PROJECTS") != "1") {
                findViewById<LinearLayout>(R.id.projectFilterOption).visibility = View.GONE
            }
        }
        if (Helper.getTabletSetting(context, "MAP_SHOW_ADHOC") != null) {
            if (Helper.getTabletSetting(context, "MAP_SHOW_ADHOC") != "1") {
                findViewById<LinearLayout>(R.id.workordersFilterOption).visibility = View.GONE
            }
        }
    }

    /**
     * Unchecking fires the change listeners, which already clear the flags. The spinner selection
     * is left unchanged, and the activity stays open until apply or close.
     */
    private fun removeFilters() {
        findViewById<CheckBox>(R.id.adHocClientsCb).isChecked = false
        findViewById<CheckBox>(R.id.adHocProjectsCb).isChecked = false
        findViewById<CheckBox>(R.id.adHocObjectsCb).isChecked = false
        findViewById<CheckBox>(R.id.adHocWorkOrdersCb).isChecked = false

        showClients = false
        showProjects = false
        showObjects = false
        showWorkorders = false
    }

    private fun applyFilter() {
        val resultIntent = Intent(this, AdHocMapActivity::class.java)
        resultIntent.putExtra("showClients", showClients)
        resultIntent.putExtra("showProjects", showProjects)
        resultIntent.putExtra("showObjects", showObjects)
        resultIntent.putExtra("showWorkorders", showWorkorders)
        // Numeric entries drop their two-character "km" suffix, so "50km" is returned as "50". The
        // unlimited entry is returned as its localized text.
        if (findViewById<Spinner>(R.id.searchRadiusSpinner).selectedItem.toString() != getString(R.string.unlimited)) {
            val selectedRadiusValue = findViewById<Spinner>(R.id.searchRadiusSpinner).selectedItem.toString()
            val selectedRadiusValueWithoutKm = selectedRadiusValue.substring(0, selectedRadiusValue.length - 2)
            resultIntent.putExtra("selectedRadius", selectedRadiusValueWithoutKm)
        } else {
            resultIntent.putExtra("selectedRadius", findViewById<Spinner>(R.id.searchRadiusSpinner).selectedItem.toString())
        }
        // The flags sent back are the current field values, not reread from the checkboxes, so
        // they depend on the change listeners having kept them current.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
