/*
 * Shows hour types from a code-to-label map in a dialog-style list and returns the tapped entry to
 * the caller. The map comes from the "hourTypeData" extra and is kept in a top-level variable.
 * Tapping an entry sets RESULT_OK with the code and value extras. The close button finishes
 * without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import unnamed.HourTypeAdapter

/**
 * Top-level, so the map outlives this activity. Without the extra, the previously passed map is
 * shown again.
 */
var hourTypeData: HashMap<String, String> = hashMapOf()

class HourTypeDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_hourtype)

        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener { finish() }
        findViewById<TextView>(R.id.toolbar_top_title).text = getString(R.string.select_hourtype)

        intent.extras?.let {
            if(it["hourTypeData"] != null)
                hourTypeData = it["hourTypeData"] as HashMap<String, String>
        }

        // Entries are sorted by code in natural String order, so "B1" and "A2" show as A2 then B1.
        val adapter = HourTypeAdapter(this, hourTypeData.toSortedMap())
        findViewById<ListView>(R.id.hourTypeListView).adapter = adapter

        findViewById<ListView>(R.id.hourTypeListView).setOnItemClickListener { _, _, position, _ ->
            val selectedItem = adapter.getItem(position)

            val returnIntent = Intent()
            // Callers read the result under these two extra names.
            returnIntent.putExtra("selectedHourTypeCode", selectedItem.key)
            returnIntent.putExtra("selectedHourTypeValue", selectedItem.value)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }
}
