/*
 * Shows one week's expenses, with a week picker in the options menu, and lets the user browse
 * weeks, refresh, and open expenses to edit or add. The week comes from selectedItem, which Helper
 * persists; onCreate restores it and builds the list of selectable weeks before the menu adapter
 * needs it. Each load runs a GetExpenses task on the thread-pool executor with a week number and a
 * week-based year, handing it the list view, the empty view and this fragment. Spinner picks,
 * results from the add screen and pull-to-refresh all lead to that same load. Results from the
 * edit and add screens return through request codes 200 and 201.
 */
package com.cyrebex.fragments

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
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.cyrebex.R
import com.cyrebex.activities.TimesheetExpensesActivity
import com.cyrebex.adapters.TimeSheetExpenseAdapter
import com.cyrebex.adapters.TimeSheetHourListAdapter
import com.cyrebex.asynctasks.GetExpenses
import com.cyrebex.data.Helper
import com.cyrebex.extensions.OnItemClickListener
import com.cyrebex.extensions.addOnItemClickListener
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Expense
import com.cyrebex.objects.TimeSheetDate

import kotlinx.android.synthetic.main.fragment_timesheet_expenses.view.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.backgroundColor

class TimesheetExpensesFragment : Fragment() {

    /**
     * The week currently shown. When it is null, loads fall back to the current week. Each spinner
     * change writes it back through Helper, so the choice survives a rebuild of the fragment.
     */
    var selectedItem: TimeSheetDate? = null
    var dateMenuTitle: MenuItem? = null
    /**
     * getDateList fills this once in onCreate, and it is then handed to the spinner adapter, so it
     * must be filled before onCreateOptionsMenu runs.
     */
    var timeSheetList = java.util.ArrayList<TimeSheetDate>()
    /**
     * The action view of the menu's spinner item. It stays null until the options menu is created,
     * so setSelectedWeek only has an effect after that.
     */
    var spinner: Spinner? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timesheet_expenses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The initial load below needs a layout manager on the list before the task fills it.
        requireView().expensesTimeSheetRv.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)

        // With a saved week the list opens on that week; otherwise it opens on today's week,
        // computed in the same Dutch locale that numbers the spinner entries, so the two match.
        if (selectedItem != null) {
            context?.let {
                val getExpenses = GetExpenses(it, null, null, requireView().timeSheetExpensesEmptyView, requireView().expensesTimeSheetRv, this)
                getExpenses.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedItem?.weekNr, selectedItem?.year)
            }
        } else {
            val calendar = Calendar.getInstance(Locale("nl", "NL"))

            context?.let {
                val getExpenses = GetExpenses(it, null, null, requireView().timeSheetExpensesEmptyView, requireView().expensesTimeSheetRv, this)
                getExpenses.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, calendar[Calendar.WEEK_OF_YEAR], weekYear(calendar))
            }
        }

        requireView().swipeRefresh.setOnRefreshListener {
            refreshAction()
        }

        ViewCompat.setNestedScrollingEnabled(requireView().expensesTimeSheetRv, false)

        requireView().expensesTimeSheetRv.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                showTimeSheetExpensesDetails(position)
            }
        })

        // Tapping the empty placeholder opens the add screen, the same as the menu action.
        requireView().timeSheetExpensesEmptyView.setSafeOnClickListener {
            addNewTimesheetExpense(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Read here, before the view exists, so onViewCreated can start loading the saved week at
        // once.
        selectedItem = Helper.getTimesheetDate(context)
        getDateList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_timesheet_hours, menu)

        val actionDate = menu.findItem(R.id.spinner)

        // The cast needs the menu item's action view to be a Spinner. The adapter must be set
        // below before setSelectedWeek runs, because that method casts spinner.adapter.
        spinner = actionDate?.actionView as Spinner

        val spinnerAdapter = TimeSheetHourListAdapter(activity, timeSheetList)

        spinner?.backgroundColor = ContextCompat.getColor(context!!, R.color.outsmart_primary)
        spinner?.adapter = spinnerAdapter

        // Read from Helper again because the spinner listener may have changed the stored week
        // since onCreate.
        val timesheetDate = Helper.getTimesheetDate(context)
        if (timesheetDate != null) {
            selectedItem = timesheetDate
            setSelectedWeek(timesheetDate.weekNr, timesheetDate.year)
        } else {
            val calendar = Calendar.getInstance(Locale("nl", "NL"))
            setSelectedWeek(calendar[Calendar.WEEK_OF_YEAR], weekYear(calendar))
        }

        spinner?.onItemSelectedListener = object : AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                TODO("not implemented")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }


            // Each pick reloads the list for that week, updates the field and persists it, so
            // later refreshes and a rebuilt fragment use the same week.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItem = spinner?.getItemAtPosition(position) as TimeSheetDate
                setListBySelectedDate(selectedItem)

                this@TimesheetExpensesFragment.selectedItem = selectedItem
                Helper.setTimesheetDate(context, selectedItem)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Adding needs connectivity; addNewTimesheetExpense returns without opening the screen
        // when offline.
        if (item.itemId == R.id.action_timesheet_add) {
            addNewTimesheetExpense(null)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Repeats the load from onViewCreated. It also runs after results come back from the edit and
     * add screens.
     */
    private fun refreshAction() {
        if (selectedItem != null) {
            context?.let {
                val getExpenses = GetExpenses(it, null, null, requireView().timeSheetExpensesEmptyView, requireView().expensesTimeSheetRv, this)
                getExpenses.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedItem?.weekNr, selectedItem?.year)
            }
        } else {
            val calendar = Calendar.getInstance(Locale("nl", "NL"))

            val currentWeekNumber = calendar[Calendar.WEEK_OF_YEAR] //current week

            context?.let {
                val getExpenses = GetExpenses(it, null, null, requireView().timeSheetExpensesEmptyView, requireView().expensesTimeSheetRv, this)
                getExpenses.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentWeekNumber, weekYear(calendar))
            }
        }
    }

    /**
     * Public so the holder of this fragment can end the pull-to-refresh indicator and show the
     * week's total. Both need the view to exist, because requireView throws otherwise.
     */
    fun stopRefreshing() {
        requireView().swipeRefresh.isRefreshing = false
    }

    fun setTotalPrice(totalPrice: String) {
        requireView().totalExpensesHeader.text = totalPrice
    }

    private fun getDateList() {
        //start date will be this day minus one year
        val startCalendar = Calendar.getInstance(Locale("nl", "NL"))
        // Start is one year back plus one day. Each pass adds a week before recording, so the
        // first entry lies about a year minus eight days before today.
        startCalendar.add(Calendar.YEAR, -1)
        startCalendar.add(Calendar.DAY_OF_WEEK, 1)

        //end date will be this day plus one year
        val endCalendar = Calendar.getInstance(Locale("nl", "NL"))
        endCalendar.add(Calendar.YEAR, 1)

        val weekCount = weeksBetween(startCalendar, endCalendar)

        // weekCount is about 104 for the two-year span, so the list runs from just under a year
        // back to roughly a year ahead.
        for (i in 1..weekCount) {
            startCalendar.add(Calendar.WEEK_OF_YEAR, 1)

            val weekEndCalendar = startCalendar.clone() as Calendar
            // The end date is the Sunday of the stepped date's week, copied before the Monday reset.
            weekEndCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)

            val dayMonthFormat = SimpleDateFormat("dd MMM")

            // The week number and year are read before the Monday reset, so they describe the week
            // the stepped date falls in. The next pass then steps forward from that Monday.
            val weekNr = startCalendar.get(Calendar.WEEK_OF_YEAR)
            val year = weekYear(startCalendar)

            startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            val startDay = dayMonthFormat.format(startCalendar.time)
            val endDay = dayMonthFormat.format(weekEndCalendar.time)

            val startDate = startCalendar.time
            val endDate = weekEndCalendar.time

            timeSheetList.add(TimeSheetDate(weekNr, year, startDate, endDate))
        }
    }


    // Returns the number of weeks between the two dates
    private fun weeksBetween(startDate: Calendar, endDate: Calendar): Long {
        val end = endDate.timeInMillis
        val start = startDate.timeInMillis
        // The day count is divided by 7 before conversion, so this yields whole weeks; e.g. a
        // two-year span of about 730 days gives 104, which sets how many entries the week list
        // holds.
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start) / 7)
    }

    // Returns the year that the calendar's WEEK_OF_YEAR belongs to
    private fun weekYear(calendar: Calendar): Int {
        val week = calendar[Calendar.WEEK_OF_YEAR]
        val month = calendar[Calendar.MONTH]
        return when {
            // Corrects the week-based year. A late-December day already numbered week 1 belongs to
            // the next year, and an early-January day numbered 52 or 53 belongs to the previous
            // one; for example, 2 January in week 53 yields the prior year.
            week == 1 && month == Calendar.DECEMBER -> calendar[Calendar.YEAR] + 1
            week >= 52 && month == Calendar.JANUARY -> calendar[Calendar.YEAR] - 1
            else -> calendar[Calendar.YEAR]
        }
    }

    private fun setSelectedWeek(weekNr: Int, year: Int) {
        val adapter = spinner?.adapter as TimeSheetHourListAdapter

        // The loop keeps going after a match, so if several entries matched, the last one would
        // stay selected.
        for (i in 0 until adapter.count) {
            if (adapter.getWeek(i) == weekNr && adapter.getYear(i) == year) {
                spinner?.setSelection(i)
            }
        }
    }

    private fun addNewTimesheetExpense(timesheetExpense: Expense?) {
        val hasInternet = checkInternet(true)

        if (!hasInternet) {
            return
        }

        val intent = Intent(activity, TimesheetExpensesActivity::class.java)

        // A non-null expense is passed under the key cloneTimeSheet for the add screen to start
        // from; null opens the screen without it.
        if (timesheetExpense != null) {
            intent.putExtra("cloneTimeSheet", timesheetExpense)
        }

        // Code 201 identifies the add flow in onActivityResult.
        startActivityForResult(intent, 201)
    }

    private fun setListBySelectedDate(item: TimeSheetDate) {
        context?.let {
            val getExpenses = GetExpenses(it, null, null, requireView().timeSheetExpensesEmptyView, requireView().expensesTimeSheetRv, this)
            getExpenses.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.weekNr, item.year)
        }

        // The title text is the week number, a dash and the year.
        dateMenuTitle?.title = getString(R.string.timesheet_week_and_date, "${item.weekNr} - ${item.year}")

        // Keeps the spinner in step when the week came from elsewhere, such as the add screen's
        // result.
        setSelectedWeek(item.weekNr, item.year)
    }

    private fun showTimeSheetExpensesDetails(position: Int) {
        val intent = Intent(activity, TimesheetExpensesActivity::class.java)

        // The position comes from the click listener and indexes the adapter's current items. The
        // cast expects the list to have been filled with a TimeSheetExpenseAdapter.
        val adapter = requireView().expensesTimeSheetRv.adapter as TimeSheetExpenseAdapter

        intent.putExtra("timeSheetExpensesEdit", adapter.getItems()?.get(position) as Expense)

        // Code 200 identifies the edit flow in onActivityResult.
        startActivityForResult(intent, 200)
    }


    private fun checkInternet(dialog: Boolean): Boolean {
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, and that case counts as offline.
        val netInfo = connectivityManager.activeNetworkInfo

        if (netInfo != null && netInfo.isConnected) {
            return true
        } else {
            if (dialog) {
                AlertDialog.Builder(context!!)
                    .setMessage(getString(R.string.no_internet_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.main_close)) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }.create().show()
            }
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After an edit the list reloads. If the edit screen returned an expense under "data", the
        // add screen then opens with that expense as its starting point.
        if (requestCode == 200 && resultCode == AppCompatActivity.RESULT_OK) {
            refreshAction()

            if (data != null) {
                val toClone = data.getSerializableExtra("data")
                if (toClone != null) {
                    addNewTimesheetExpense(toClone as Expense)
                }
            }
        }

        // After an add, a returned "selectedDate" moves the list and spinner to that week and
        // stores it. This happens before the final refresh, so the refresh loads that same week.
        if (requestCode == 201 && resultCode == AppCompatActivity.RESULT_OK) {
            if (data != null) {
                val dataResult = data.getSerializableExtra("selectedDate")
                if (dataResult != null) {
                    val item = dataResult as TimeSheetDate
                    setListBySelectedDate(item)
                    selectedItem = item
                }
            }

            refreshAction()
        }
    }
}
