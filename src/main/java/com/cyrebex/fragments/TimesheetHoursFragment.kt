/*
 * Shows the hour lines of one timesheet week, picked from a spinner in the options menu, and opens
 * the editor to change or add lines. onCreate builds the week list first, and onCreateOptionsMenu
 * then wraps it in the spinner adapter, so that order must hold. The spinner starts on the week
 * stored by Helper or else on today's week. Each selection starts a GetTimesheetHours task for
 * that week and year, which is given the list, the empty view and this fragment. Editor and date
 * results come back through onActivityResult, which reloads the week.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.cyrebex.R
import com.cyrebex.activities.EditTimesheetHourActivity
import com.cyrebex.adapters.TimeSheetHourAdapter
import com.cyrebex.adapters.TimeSheetHourListAdapter
import com.cyrebex.asynctasks.GetHours
import com.cyrebex.asynctasks.GetTimesheetHours
import com.cyrebex.data.Helper
import com.cyrebex.extensions.OnItemClickListener
import com.cyrebex.extensions.addOnItemClickListener
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Hour
import com.cyrebex.objects.TimeSheetDate

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_timesheet_hours.*
import org.jetbrains.anko.backgroundColor

class TimesheetHoursFragment : Fragment() {

    var dateMenuTitle: MenuItem? = null
    var spinner: Spinner? = null
    /**
     * The week now shown, which refreshAction reloads; it stays null until the spinner or the date
     * result sets it, or the stored week is restored.
     */
    var selectedItem: TimeSheetDate? = null
    var hourList: List<Hour> = mutableListOf()

    /**
     * Filled once in onCreate and passed to the spinner adapter, so it must be complete before the
     * menu is created.
     */
    var timeSheetList = arrayListOf<TimeSheetDate>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, onCreateOptionsMenu never runs, so the spinner is never built and no week
        // is ever loaded.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_timesheet_hours, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hoursTimeSheetRv.layoutManager = LinearLayoutManager(context)

        swipeRefresh.setOnRefreshListener { refreshAction() }
        ViewCompat.setNestedScrollingEnabled(hoursTimeSheetRv, false)

        hoursTimeSheetRv.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                showTimeSheetHourDetails(position)
            }
        })

        // Tapping the empty view starts a new blank hour line, the same as the add menu action.
        timeSheetHourEmptyView.setSafeOnClickListener {
            addNewTimesheetHour(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs here, before the menu exists, because onCreateOptionsMenu builds the spinner
        // adapter from timeSheetList.
        fillSpinnerDateList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_timesheet_hours, menu)
        val item = menu.findItem(R.id.spinner)
        spinner = item?.actionView as Spinner
        val adapter = TimeSheetHourListAdapter(activity, timeSheetList)
        spinner?.backgroundColor = ContextCompat.getColor(context!!, R.color.outsmart_primary)
        spinner?.adapter = adapter

        // A week stored by Helper is restored first; only when none is stored is the week worked
        // out from today's date.
        Helper.getTimesheetDate(context)?.run {
            selectedItem = this
            setSelectedWeek(this.weekNr, this.year)

        } ?: run {
            val currentDate = Calendar.getInstance(Locale("nl", "NL"))
            val currentWeek = currentDate.get(Calendar.WEEK_OF_YEAR)
            val currentMonth = currentDate.get(Calendar.MONTH)
            // The nl-NL calendar numbers weeks so the first week can start in December or the last
            // week can end in January. Monday 30 Dec 2024 is week 1 with month December, giving
            // 2025. 1 Jan 2021 is week 53 with month January, giving 2020.
            val currentYear = currentDate.get(Calendar.YEAR) +
                if (currentWeek == 1 && currentMonth == Calendar.DECEMBER) 1
                else if (currentWeek >= 52 && currentMonth == Calendar.JANUARY) -1
                else 0
            setSelectedWeek(currentWeek, currentYear)
        }

        // The listener is attached after the first setSelection. The spinner reports its selection
        // when it lays out, so the first load also goes through onItemSelected.
        spinner?.setOnItemSelectedListener(object :
            AdapterView.OnItemClickListener,
            AdapterView.OnItemSelectedListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                TODO("not implemented")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }


            // Loads the chosen week, records it as selectedItem and stores it with Helper, so the
            // next menu creation restores the same week.
            override fun onItemSelected(adapter: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val item = spinner?.getItemAtPosition(position) as TimeSheetDate
                setListBySelectedDate(item)
                selectedItem = item
                if (context != null) {
                    Helper.setTimesheetDate(context, item)
                }
            }
        })
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_timesheet_add) {
            addNewTimesheetHour(null)
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showTimeSheetHourDetails(position: Int) {
        // The click position indexes straight into the adapter's current items, so it is only
        // valid while that list is unchanged.
        val hour = (hoursTimeSheetRv.adapter as TimeSheetHourAdapter).getItems()?.get(position) as Hour
        // A line with a pending amount may not be edited, so only a toast is shown and no editor
        // opens.
        if (hour.hrsPendingAmount == null) {
            val intent = Intent(activity, EditTimesheetHourActivity::class.java)
            intent.putExtra("editTimeSheetHour", hour)
            // Request code 200 marks an edit; onActivityResult reloads the week and may start a
            // copy of the returned hour.
            startActivityForResult(intent, 200)
        } else {
            Toast.makeText(context, getString(R.string.timesheet_not_allowed_to_edit_hourline),
                Toast.LENGTH_LONG).show()
        }
    }

    private fun addNewTimesheetHour(timeSheetHour: Hour?) {
        // When offline, checkInternet(true) shows a dialog and the editor is not opened.
        if (checkInternet(true)) {
            val intent = Intent(activity, EditTimesheetHourActivity::class.java)
            if (timeSheetHour != null) {
                // With an hour given, the editor gets it as a copy to start from; with null it
                // opens blank.
                intent.putExtra("cloneTimeSheet", timeSheetHour)
            }
            // Code 201 is shared with the date dialog. The 201 branch of onActivityResult only
            // reloads unless a selectedDate extra comes back.
            startActivityForResult(intent, 201)
        }
    }

    private fun refreshAction() {
        // Copied to a local so the null check can smart-cast the mutable property.
        val selectedItem = this.selectedItem
        if (selectedItem != null) {
            GetTimesheetHours(requireContext(), null, null,
                timeSheetHourEmptyView,
                hoursTimeSheetRv, this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, Pair(selectedItem.weekNr, selectedItem.year))
            Log.d("LOADING", "TRES")

        } else {
            // No week selected yet: load a fixed fallback week
            GetTimesheetHours(requireContext(), null, null,
                timeSheetHourEmptyView,
                hoursTimeSheetRv, this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                Pair(52, 2019))
            Log.d("LOADING", "QUATRO")
        }
    }


    /**
     * Shared by the spinner listener and the date result path. It starts the load, updates the
     * menu title and keeps the spinner in step.
     */
    private fun setListBySelectedDate(timeSheetDate: TimeSheetDate) {
        GetTimesheetHours(requireContext(), null, null,
            timeSheetHourEmptyView,
            hoursTimeSheetRv, this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            Pair(timeSheetDate.weekNr, timeSheetDate.year))
        Log.d("LOADING", "SIX")
        dateMenuTitle?.title = getString(R.string.timesheet_week_and_date,
            "${timeSheetDate.weekNr} - ${timeSheetDate.year}")
        // When a date result picks a new position, the spinner listener fires and runs this method
        // again for the same week. Re-selecting that position does not fire again, so this does
        // not loop.
        setSelectedWeek(timeSheetDate.weekNr, timeSheetDate.year)
    }


    private fun initHourTimesheet(weekNr: Int, year: Int) {
        GetHours(activity, null, null, timeSheetHourEmptyView, hoursTimeSheetRv,
            this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            weekNr,
            year)
    }

    /**
     * Public so code holding this fragment can end the swipe-refresh indicator once loading is
     * done.
     */
    fun stopRefreshing() {
        swipeRefresh.isRefreshing = false
    }

    /**
     * Safe call: the header may not exist yet when the text arrives.
     */
    fun setTotalHours(totalHours: String) {
        totalHoursHeader?.text = totalHours
    }

    /**
     * Builds weekly entries from one year before today to one year after. Each entry runs from
     * Monday to the Sunday six days later, which gives about 105 weeks.
     */
    private fun fillSpinnerDateList() {
        timeSheetList.clear()
        val calendar = Calendar.getInstance(Locale("nl", "NL"))
        val date = calendar.clone() as Calendar
        date.add(Calendar.YEAR, -1)
        // With the nl-NL first day being Monday, this moves back to the Monday of the same week,
        // so every entry starts on a Monday.
        date.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)

        val end = calendar.clone() as Calendar
        end.add(Calendar.YEAR, 1)
        while (date.before(end)) {
            val start = date.clone() as Calendar
            val endDate = date.clone() as Calendar
            endDate.add(Calendar.DAY_OF_WEEK, 6)
            val weekOfYear = start.get(Calendar.WEEK_OF_YEAR)
            // Weeks crossing the year boundary belong to the year that owns the week number
            val year = if (weekOfYear == 1 && start.get(Calendar.MONTH) == Calendar.DECEMBER) {
                start.get(Calendar.YEAR) + 1
            } else if (weekOfYear >= 52 && start.get(Calendar.MONTH) == Calendar.JANUARY) {
                start.get(Calendar.YEAR) - 1
            } else {
                start.get(Calendar.YEAR)
            }

            timeSheetList.add(TimeSheetDate(weekOfYear, year, start.time, endDate.time))
            // Steps a whole week; the loop stops at the first Monday on or after the end date.
            date.add(Calendar.WEEK_OF_YEAR, 1)
        }
    }


    private fun weeksBetween(startDate: Calendar, endDate: Calendar): Long {
        val end = endDate.timeInMillis
        val start = startDate.timeInMillis
        val distance = end - start
        return TimeUnit.MILLISECONDS.toDays(Math.abs(distance) / 7)
    }

    private fun setSelectedWeek(selectedWeek: Int, selectedYear: Int) {
        // Picks the first and any later entry that match both week and year. A week outside the
        // built two-year range leaves the spinner unchanged.
        val adapter = spinner?.adapter as TimeSheetHourListAdapter
        for (i in 0 until adapter.count) {
            if (adapter.getWeek(i) == selectedWeek && adapter.getYear(i) == selectedYear) {
                spinner?.setSelection(i)
            }
        }
    }

    private fun openCalendarDialog() {
        val intent = Intent(context, SelectTimesheetDateDialog::class.java)
        intent.putExtra("dateList", timeSheetList)
        selectedItem?.run {
            intent.putExtra("selectedWeek", weekNr)
            intent.putExtra("selectedYear", year)
        }
        startActivityForResult(intent, 201)
    }

    private fun checkInternet(dialog: Boolean): Boolean {
        val cManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nInfo = cManager.activeNetworkInfo
        // With no active network, activeNetworkInfo is null and this counts as offline.
        val isConnected = nInfo != null && nInfo.isConnected

        // The dialog flag only controls the alert; the connection state is returned either way.
        if (!isConnected && dialog) {
            val alert = AlertDialog.Builder(context!!)
            alert.setMessage(getString(R.string.no_internet_message)).setCancelable(false).setPositiveButton(
                getString(R.string.main_close)
            ) { dialog, _ -> dialog.dismiss() }
            val alertDialog = alert.create()
            alertDialog.show()
        }

        return isConnected
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a saved edit the week reloads. If the editor sent back an hour under "data", a new
        // editor opens at once with that hour as a copy.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            refreshAction()
            data?.getSerializableExtra("data")?.run {
                addNewTimesheetHour(this as Hour)
            }
        }

        if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            // Only a returned selectedDate changes the shown week; refreshAction below runs after
            // every successful 201 result.
            data?.getSerializableExtra("selectedDate")?.run {
                val timeSheetDate = this as TimeSheetDate
                setListBySelectedDate(timeSheetDate)
                selectedItem = timeSheetDate
            }
            refreshAction()
        }
    }
}
