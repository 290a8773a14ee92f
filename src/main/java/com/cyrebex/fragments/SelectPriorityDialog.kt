/*
 * Shows the values from Helper.getPriorityList in a plain list and returns the tapped row's text
 * as the selectedPriority extra with RESULT_OK. The close button finishes without setting a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.cyrebex.fragments

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.cyrebex.R
import com.cyrebex.data.Helper

class SelectPriorityDialog : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_priority)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        initPriorities()
        initOnClickListeners()
    }

    /**
     * Populate ListView with Priorities
     */
    private fun initPriorities() {
        val priorityList = Helper.getPriorityList(this)
        val list: MutableList<String?> = ArrayList()
        // Only each priority's value text is kept, so the caller receives display text, not the
        // priority object.
        for (priority in priorityList) {
            list.add(priority.value)
        }
        val priorityAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, list)
        findViewById<ListView>(R.id.selectPriorityList).adapter = priorityAdapter
    }

    /**
     * Initialize OnItemClickListeners for ListViews
     */
    private fun initOnClickListeners() {
        findViewById<ListView>(R.id.selectPriorityList).onItemClickListener = OnItemClickListener { adapterView, view, i, l ->
            val data = Intent()
            // getItemAtPosition returns the String added in initPriorities, so toString gives it
            // back unchanged.
            data.putExtra("selectedPriority", findViewById<ListView>(R.id.selectPriorityList).getItemAtPosition(i).toString())
            setResult(RESULT_OK, data)
            finish()
        }
    }
}
