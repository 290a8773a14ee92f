/*
 * Presents a two-entry multi-choice list that lets the caller filter object history by work orders
 * and forms. The incoming extras "workorderFilter" and "formFilter" preset the checked rows. The
 * apply button returns the current checked state as "workOrderSelected" and "formSelected" with
 * RESULT_OK. The clear button unchecks both rows but keeps the dialog open. The close button
 * finishes without setting a result.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.ObjectFilterAdapter
import com.cyrebex.extensions.setSafeItemOnClickListener

class ObjectHistoryFilterActivity : AppCompatActivity() {

    /**
     * These flags track the checked rows, but the apply button reads the list's checked state
     * directly rather than these fields.
     */
    var workorderSelected = false
    var formSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_filter_object_history)

        workorderSelected = intent.getBooleanExtra("workorderFilter", false)
        formSelected = intent.getBooleanExtra("formFilter", false)

        initFilterLists()
        initOnClickListener()
    }

    private fun initFilterLists() {

        // Row order is fixed: index 0 is the work order entry and index 1 is the form entry. Every
        // setItemChecked and isItemChecked call here relies on that order.
        val types = mutableListOf<String>()
        types.add("Werkbonnen")
        types.add("Formulieren")

        findViewById<ListView>(R.id.filterTypeListView).choiceMode = ListView.CHOICE_MODE_MULTIPLE
        findViewById<ListView>(R.id.filterTypeListView).adapter =
            ObjectFilterAdapter(this, types)


        // Without extras, both rows stay unchecked and both flags keep the values read in
        // onCreate.
        if (intent.extras != null) {
            workorderSelected = intent.getBooleanExtra("workorderFilter", false)
            findViewById<ListView>(R.id.filterTypeListView).setItemChecked(0, workorderSelected)
        }

        if (intent.extras != null) {
            formSelected = intent.getBooleanExtra("formFilter", false)
            findViewById<ListView>(R.id.filterTypeListView).setItemChecked(1, formSelected)
        }
    }

    private fun initOnClickListener() {
        // The flag for each row copies whatever checked state the list reports for that position.
        // Positions other than 0 and 1 are ignored.
        findViewById<ListView>(R.id.filterTypeListView).setSafeItemOnClickListener { _, _, position, _ ->
            if (position == 0) {
                workorderSelected = findViewById<ListView>(R.id.filterTypeListView).isItemChecked(0)
                findViewById<ListView>(R.id.filterTypeListView).setItemChecked(
                    position,
                    findViewById<ListView>(R.id.filterTypeListView).isItemChecked(0)
                )
            }
            if (position == 1) {
                formSelected = findViewById<ListView>(R.id.filterTypeListView).isItemChecked(1)
                findViewById<ListView>(R.id.filterTypeListView).setItemChecked(
                    position,
                    findViewById<ListView>(R.id.filterTypeListView).isItemChecked(1)
                )
            }
        }

        // Builds the result from the list's current checked rows. The result keys differ from the
        // incoming extra keys, so the caller must read "workOrderSelected" and "formSelected".
        findViewById<Button>(R.id.addFilterBtn).setOnClickListener {
            val intent = Intent()
            intent.putExtra(
                "workOrderSelected",
                findViewById<ListView>(R.id.filterTypeListView).isItemChecked(0)
            )
            intent.putExtra(
                "formSelected",
                findViewById<ListView>(R.id.filterTypeListView).isItemChecked(1)
            )
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        findViewById<Button>(R.id.clearFilterBtn).setOnClickListener {
            workorderSelected = false
            formSelected = false
            findViewById<ListView>(R.id.filterTypeListView).setItemChecked(0, false)
            findViewById<ListView>(R.id.filterTypeListView).setItemChecked(1, false)
        }

        // Finishing without setResult makes the caller receive RESULT_CANCELED with no data, so
        // the previous filter stays in effect there.
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
            finish()
        }
    }

    /**
     * Wraps the base context with LocaleChanger so this screen uses the app's chosen locale
     * instead of the device default.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }
}
