/*
 * Lists the locally stored solutions by their value text and returns the tapped one under
 * "selectedSolution" with RESULT_OK. onCreate fills the list from Helper.getSolutionList, then
 * attaches a click handler that reads the tapped row back from that adapter. The close icon
 * finishes with no result, which the caller sees as RESULT_CANCELED.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.data.Helper

class SelectSolutionDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_solution)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        initSolutions()
        initOnClickListeners()
    }

    private fun initSolutions() {
        val localSolutions = Helper.getSolutionList(this)
        val solutions: ArrayList<String> = arrayListOf()
        // Only each element's value is kept, so rows follow the iteration order of the stored
        // solutions and the caller receives that text, not the element itself.
        localSolutions.forEach {
            solutions.add(it.value)
        }
        findViewById<ListView>(R.id.selectSolutionList).adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1,
            solutions
        )
    }

    private fun initOnClickListeners() {
        findViewById<ListView>(R.id.selectSolutionList).setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
            // Return the tapped solution to the caller
            val intent = Intent()
            val solution = findViewById<ListView>(R.id.selectSolutionList).getItemAtPosition(position).toString()
            intent.putExtra("selectedSolution", solution)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
