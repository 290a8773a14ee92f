/*
 * Shows one week of travel entries in a list and lets the user pick the week from a spinner in the
 * options menu, add an entry or open one for editing. Every load goes through GetTravel, which is
 * started on the thread pool with a week number and the year that owns that week, and is given the
 * list, its empty view and this fragment. The week is selectedItem, or the current week when none
 * is set. onCreate runs first in the lifecycle: it reads the stored week and builds timeSheetList,
 * which onCreateOptionsMenu wraps in the spinner adapter before matching the stored week to a
 * spinner row. The add and edit screens return through request codes 201 and 200, and both trigger
 * a reload.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cyrebex.R
import com.cyrebex.activities.TimesheetTravelActivity
import com.cyrebex.adapters.TimeSheetHourListAdapter
import com.cyrebex.adapters.TimeSheetTravelAdapter
import com.cyrebex.asynctasks.GetTravel
import com.cyrebex.data.Helper
import com.cyrebex.extensions.OnItemClickListener
import com.cyrebex.extensions.addOnItemClickListener
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.TimeSheetDate
import com.cyrebex.objects.Travel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class TimesheetTravelFragment : Fragment() {
    /**
     * Week whose entries are loaded; null means loads use the current week. It is set from Helper
     * in onCreate and replaced by spinner picks and by weeks returned from the add screen.
     */
    var selectedItem: TimeSheetDate?                = null
    var dateMenuTitle: MenuItem?                    = null
    /**
     * Spinner rows covering about two years of weeks around today; filled once in onCreate and
     * handed to the adapter in onCreateOptionsMenu.
     */
    var timeSheetList: ArrayList<TimeSheetDate>     = ArrayList()
    /**
     * Action view of the menu's spinner item; null until onCreateOptionsMenu runs.
     */
    var spinner: Spinner?                           = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_timesheet_travel, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A RecyclerView shows nothing without a layout manager, so it is set before any load
        // below is started.
        requireView().findViewById<RecyclerView>(R.id.travelTimeSheetRv)
            .layoutManager = LinearLayoutManager(context)

        // This is the initial load. It uses the chosen week when one is set, and otherwise the
        // current week under the Dutch locale, so week numbering follows Monday-first rules. The
        // week reaches GetTravel only as execute parameters.
        if (selectedItem != null) {
            context?.let {
                GetTravel(it, listView = null, calendar = null,
                    emptyView = requireView().findViewById(R.id.timeSheetTravelEmptyView),
                    recyclerView = requireView().findViewById(R.id.travelTimeSheetRv),
                    fragment = this).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, selectedItem?.weekNr,
                        selectedItem?.year)
            }
        } else {
            val cal = Calendar.getInstance(Locale("nl", "NL"))

            context?.let {
                GetTravel(it, listView = null, calendar = null,
                    emptyView = requireView().findViewById(R.id.timeSheetTravelEmptyView),
                    recyclerView = requireView().findViewById(R.id.travelTimeSheetRv),
                    fragment = this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, cal[Calendar.WEEK_OF_YEAR],
                    weekYear(cal))
            }
        }

        // Swipe refresh layout
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener {
                // Reloads the same week the initial load would; the indicator keeps spinning until
                // stopRefreshing is called.
                refreshAction()
            }

        // Nested scrolling view
        ViewCompat.setNestedScrollingEnabled(requireView()
            .findViewById<RecyclerView>(R.id.travelTimeSheetRv), false)

        // Listeners
        requireView().findViewById<RecyclerView>(R.id.travelTimeSheetRv).addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                showTimeSheetTravelDetails(position)
            }
        })

        // Empty view click
        requireView().findViewById<LinearLayout>(R.id.timeSheetTravelEmptyView)
                     .setSafeOnClickListener {
            // A tap on the empty view opens the add screen with no entry to copy.
            addNewTimesheetTravel(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called and the
        // spinner never exists.
        setHasOptionsMenu(true)
        // Read before the view exists, so onViewCreated can load the stored week on its first
        // pass.
        selectedItem = Helper.getTimesheetDate(context)

        // Must come before onCreateOptionsMenu, which builds the spinner adapter from
        // timeSheetList.
        getDateList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_timesheet_hours, menu)

        // Spinner
        spinner = menu.findItem(R.id.spinner)?.actionView as Spinner

        val adapter = TimeSheetHourListAdapter(activity, timeSheetList)
        spinner?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.outsmart_primary))
        spinner?.adapter = adapter

        // The stored week is read again and chosen in the spinner; without one, the current week
        // and its owning year are looked up among the rows.
        val date = Helper.getTimesheetDate(context)
        if (date != null) {
            selectedItem = date
            setSelectedWeek(date.weekNr, date.year)
        } else {
            val cal = Calendar.getInstance(Locale("nl", "NL"))
            setSelectedWeek(cal[Calendar.WEEK_OF_YEAR], weekYear(cal))
        }

        spinner?.onItemSelectedListener = object : AdapterView.OnItemClickListener,
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                        position: Int, id: Long) {

                val date = (spinner?.getItemAtPosition(position) as TimeSheetDate)

                // The list reloads first; the pick is then kept in selectedItem for refreshes and
                // given to Helper.setTimesheetDate, the counterpart of the getTimesheetDate reads
                // in onCreate and onCreateOptionsMenu.
                setListBySelectedDate(date)

                selectedItem = date
                Helper.setTimesheetDate(context, date)
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                TODO("not implemented")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The add action opens an empty add screen; every item, this one included, is still passed
        // to super and its result returned.
        if (item.itemId == R.id.action_timesheet_add)
            addNewTimesheetTravel(null)

        return super.onOptionsItemSelected(item)
    }

    /**
     * Chooses the week the same way onViewCreated does: selectedItem when set, else the current
     * week with its owning year from weekYear.
     */
    private fun refreshAction() {
        if (selectedItem != null) {
            context?.let {
                GetTravel(it, listView = null, calendar = null, emptyView = requireView()
                    .findViewById(R.id.timeSheetTravelEmptyView), recyclerView =
                requireView().findViewById(R.id.travelTimeSheetRv), fragment = this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedItem?.weekNr,
                        selectedItem?.year)
            }
        } else {
            val cal = Calendar.getInstance(Locale("nl", "NL"))

            context?.let {
                GetTravel(it, listView = null, calendar = null, emptyView = requireView()
                    .findViewById(R.id.timeSheetTravelEmptyView), recyclerView =
                requireView().findViewById(R.id.travelTimeSheetRv), fragment = this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cal[Calendar.WEEK_OF_YEAR],
                        weekYear(cal))
            }
        }
    }

    /**
     * Ends the pull-to-refresh indicator; requireView throws if the view no longer exists.
     */
    fun stopRefreshing() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .isRefreshing = false
    }

    fun setTotalPrice(totalPrice: String) {
        requireView().findViewById<TextView>(R.id.totalTravelHeader).text = totalPrice
    }

    /**
     * Builds the spinner rows. It starts one year back plus a day, and each step moves ahead one
     * week and records that week's number, owning year, Monday and Sunday. In a span without a
     * leap day this is 729 days, which weeksBetween turns into 104 rows.
     */
    private fun getDateList() {
        val startDate = Calendar.getInstance(Locale("nl", "NL"))
        startDate.add(Calendar.YEAR, -1)

        val endDate = Calendar.getInstance(Locale("nl", "NL"))
        endDate.add(Calendar.YEAR, 1)

        startDate.add(Calendar.DAY_OF_WEEK, 1)
        val result = weeksBetween(startDate, endDate)

        for (i in 1..result) {
            startDate.add(Calendar.WEEK_OF_YEAR, 1)
            val lastDay = startDate.clone() as Calendar
            // The end of the range is the Sunday of the advanced date's week, cloned so that later
            // changes to startDate do not move it.
            lastDay[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY

            val sdf = SimpleDateFormat("dd MMM")

            val weekNr = startDate[Calendar.WEEK_OF_YEAR]
            val year = weekYear(startDate)
            // Week and year are read before moving back to Monday; under the Monday-first locale
            // that move stays in the same week, and the next step advances a week from this
            // Monday.
            startDate[Calendar.DAY_OF_WEEK] = Calendar.MONDAY

            val from = sdf.format(startDate.time)
            val to = sdf.format(lastDay.time)

            // getTime returns a new Date on each call, so later changes to startDate leave stored
            // rows unchanged.
            timeSheetList.add(TimeSheetDate(weekNr, year, startDate.time, lastDay.time))
        }
    }

    // The year that owns the week number of the given date
    private fun weekYear(cal: Calendar): Int {
        val week = cal[Calendar.WEEK_OF_YEAR]
        val month = cal[Calendar.MONTH]
        // A late-December day already in week 1 gives YEAR + 1, and an early-January day still in
        // week 52 or 53 gives YEAR - 1; any other day keeps YEAR.
        return when {
            week == 1 && month == Calendar.DECEMBER -> cal[Calendar.YEAR] + 1
            week >= 52 && month == Calendar.JANUARY -> cal[Calendar.YEAR] - 1
            else -> cal[Calendar.YEAR]
        }
    }

    // The result is the number of weeks between both dates
    private fun weeksBetween(startDate: Calendar, endDate: Calendar): Long {
        // Milliseconds are divided by 7 before the conversion and toDays truncates, so 729 days
        // gives 104 weeks; abs makes the order of the arguments irrelevant.
        return TimeUnit.MILLISECONDS.toDays(abs(endDate.timeInMillis - startDate.timeInMillis) / 7)
    }

    private fun setSelectedWeek(selectedWeek: Int, selectedYear: Int) {
        // Needs the adapter set in onCreateOptionsMenu; the cast fails while spinner or its
        // adapter is null.
        val adapter = spinner?.adapter as TimeSheetHourListAdapter

        // The loop does not stop at a match, so with duplicates the last matching row is selected;
        // with no match the selection stays as it was.
        for (i in 0 until adapter.count) {
            if (adapter.getWeek(i) == selectedWeek && adapter.getYear(i) == selectedYear) {
                spinner?.setSelection(i)
            }
        }
    }

    private fun addNewTimesheetTravel(timesheetTravel: Travel?) {
        // Without a connection no screen opens; checkInternet shows its dialog instead.
        if (checkInternet(true)) {
            val intent = Intent(activity, TimesheetTravelActivity::class.java)
            if (timesheetTravel != null)
                // A non-null travel is sent as a template for a new entry; onActivityResult passes
                // one when an edit returns it.
                intent.putExtra("cloneTimeSheet", timesheetTravel)
            startActivityForResult(intent, 201)
        }
    }

    private fun setListBySelectedDate(date: TimeSheetDate) {
        context?.let {
            GetTravel(it, listView = null, calendar = null,
                emptyView = requireView().findViewById(R.id.timeSheetTravelEmptyView),
                recyclerView = requireView().findViewById(R.id.travelTimeSheetRv),
                fragment = this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    date.weekNr, date.year)
        }

        // Changes the title only once dateMenuTitle has been set; while it is null the safe call
        // skips this.
        dateMenuTitle?.title = getString(R.string.timesheet_week_and_date, "${date.weekNr} " +
                                         "- ${date.year}")
    }

    private fun showTimeSheetTravelDetails(position: Int) {
        val intent = Intent(activity, TimesheetTravelActivity::class.java)
        // The adapter must be a TimeSheetTravelAdapter with items and position must fall within
        // them, or a cast or get throws.
        val timeSheetTravelItem = (requireView().findViewById<RecyclerView>(R.id.travelTimeSheetRv)
                .adapter as TimeSheetTravelAdapter).items?.get(position) as Travel
        intent.putExtra("timeSheetTravelEdit", timeSheetTravelItem)
        // Request code 200 marks the edit screen for onActivityResult.
        startActivityForResult(intent, 200)
    }

    private fun checkInternet(dialog: Boolean): Boolean {
        // Returns true only for an active network that reports connected; otherwise, when asked,
        // it shows a dialog closable only through its button, and returns false.
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected)
            return true

        if (dialog)
            AlertDialog.Builder(context!!)
                .setMessage(getString(R.string.no_internet_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.main_close)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }.create()
                .show()

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After an accepted edit the list reloads, and a Travel returned under "data" then opens
        // the add screen with it as the template.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            refreshAction()

            if (data != null) {
                val travel = data.getSerializableExtra("data")

                if (travel != null)
                    addNewTimesheetTravel(travel as Travel)
            }
        }

        // After an accepted add, a returned TimeSheetDate becomes the shown week: it loads, goes
        // into selectedItem, and refreshAction then runs with it, or with the earlier week when
        // none came back.
        if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val selectedDate = data.getSerializableExtra("selectedDate")

                if (selectedDate != null) {
                    setListBySelectedDate(selectedDate as TimeSheetDate)
                    selectedItem = selectedDate
                }
            }

            refreshAction()
        }
    }
}
