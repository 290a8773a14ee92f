/*
 * Shows the timesheet weeks passed in as "dateList" through TimeSheetHourListAdapter, scrolls to a
 * starting week and returns the tapped TimeSheetDate under "selectedDate". The starting week is
 * the one named by the "selectedWeek" and "selectedYear" extras, or the current calendar week when
 * either is missing or blank. onCreate fills the fields from the extras before initDateList and
 * initOnClickListeners read them, so that order matters.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.adapters.TimeSheetHourListAdapter
import com.cyrebex.objects.TimeSheetDate
import java.util.Calendar

class SelectTimesheetDateDialog : AppCompatActivity() {

    private var list: List<TimeSheetDate> = listOf()
    private var selectedWeek = ""
    private var selectedYear = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_timesheet_calendar)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        val bundle = intent.extras
        if (bundle != null) {
            bundle.getSerializable("dateList")
                ?.let { list = it as List<TimeSheetDate> }
            bundle.getString("selectedWeek")?.let { selectedWeek = it }
            bundle.getString("selectedYear")?.let { selectedYear = it }
        }
        initDateList()
        initOnClickListeners()
    }

    private fun initDateList() {
        findViewById<ListView>(R.id.dateList).adapter = TimeSheetHourListAdapter(this, list)
        // The extras are compared as text against weekNr and year, so "7" matches week 7 but "07"
        // does not. Each match calls setSelection, so the last matching entry wins.
        if (selectedWeek != "" && selectedYear != "") {
            list.forEach {
                if (it.weekNr.toString() == selectedWeek && it.year.toString() == selectedYear) {
                    findViewById<ListView>(R.id.dateList).setSelection(list.indexOf(it))
                }
            }
        } else {
            // WEEK_OF_YEAR follows the default locale's week rules, so the week number found here
            // depends on device settings.
            val week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
            val year = Calendar.getInstance().get(Calendar.YEAR)
            list.forEach {
                if (it.weekNr == week && it.year == year) {
                    findViewById<ListView>(R.id.dateList).setSelection(list.indexOf(it))
                }
            }
        }
    }

    private fun initOnClickListeners() {
        findViewById<ListView>(R.id.dateList).setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
            val intent = Intent()
            intent.putExtra("selectedDate", list[position])
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
