package com.cyrebex.fragments

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.github.tibolte.agendacalendarview.AgendaCalendarView
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.github.tibolte.agendacalendarview.agenda.AgendaView
import com.github.tibolte.agendacalendarview.calendar.CalendarView
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.data.Helper
import com.cyrebex.interfaces.AgendaRefreshListener
import com.cyrebex.objects.Employee
import com.cyrebex.objects.Worksheet
import java.util.ArrayList
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GeschiedenisView : Fragment(), CalendarPickerController, AgendaRefreshListener,
    SelectAdministration.OnAdministrationSelectedListener {

    /**
     * This is an empty event type. Posting it to EventBus makes a visible instance reload the
     * agenda and the list.
     */
    class RefreshMessage()

    companion object {
        // Minimum time between two agenda refreshes
        private const val THIRTY_SECONDS = 30000L
        /**
         * These fields live in the companion object, so they are shared by every instance. The
         * throttle timestamp and the selected dates survive when the fragment is recreated.
         */
        private var maxDate: Calendar? = null
        private var minDate: Calendar? = null
        private var selectedCalendar: Calendar? = null
        /**
         * Zero means the first refresh after process start always passes the 30-second check.
         */
        private var lastRefreshTime = 0L
        private var list_item = ArrayList<String>()
        private var event_list = ArrayList<CalendarEvent>()
        var UDIDval: String? = null
    }

    var mAgendaCalendarView: AgendaCalendarView? = null
    var werkbonnenn: Cursor? = null
    var actionMode: ActionMode? = null
    var edit: Worksheet? = null
    var filter = ""
    private var editor: SharedPreferences.Editor? = null
    lateinit var loading: ProgressDialog
    var listview: PullToRefreshListView? = null
    var searchBar: EditText? = null
    var settings: SharedPreferences? = null
    var selected = 0
    private var mLastClickTime = 0L
    private var loggedInEmployee: Employee? = null
    var GeschiedenisHeaderRow: LinearLayout? = null
    var adminTest: TextView? = null
    var mActivity: MainActivity? = null
    private var mCalendarView: CalendarView? = null
    private var mAgendaView: AgendaView? = null
    private var workDateCalenderItem: String = ""
    private var workTimeCalenderItem: String = ""

    // Floating Action Button
    private var clicked = false
    var objectScanHintText: TextView? = null
    var newWorkorderHintText: TextView? = null

    var floatingSubMenuObjectScan: FloatingActionButton? = null
    var floatingSubMenuNewWorkorder: FloatingActionButton? = null

    private var rotateOpen: Animation? = null
    private var rotateClose: Animation? = null
    private var fromBottom: Animation? = null
    private var toBottom: Animation? = null

    /**
     * Registration happens during construction, which the Activity Result API requires to be done
     * before the fragment is started.
     */
    private val generalMessageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onGeneralMessageResult(this, it)
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity as MainActivity?
    }

    override fun onResume() {
        super.onResume()

        refreshAgenda()

    }

    override fun refreshAgenda() {

        // This check runs before the throttle, so a call made before the view exists does not use
        // up the 30-second window.
        if (view == null) {
            CrashReporter.reportCustomCrash(
                this@GeschiedenisView::class.java.simpleName + " RefreshCalendar",
                MainActivity.helper.getBedrijfsID().orEmpty(),
                MainActivity.edit?.worksheet_id.orEmpty(),
                MainActivity.helper.getAuthEmployee()
                    ?.let { "${it.number} - ${it.firstname} ${it.lastname}" }.orEmpty(),
                "Skipping refresh as the view is not yet created."
            )
            return
        }

        val currentTime = System.currentTimeMillis()
        // Example: last refresh at 100000 ms and a call at 125000 ms gives 25000 < 30000, so it is
        // skipped. A call at 130000 ms or later goes through.
        if (currentTime - lastRefreshTime < THIRTY_SECONDS) {
            Log.d("RefreshAgenda", "Skipping refresh as less than 30 seconds have passed since last refresh.")
            return
        }

        // Update the last refresh time
        lastRefreshTime = currentTime
        Log.d("RefreshAgenda", "Called!")

        try {
            if (selectedCalendar != null) {
                setActionBarTitle(selectedCalendar!!, selectedCalendar)
            } else {
                mActivity!!.setActionBarTitle("", "", Helper.useNewAgenda(mActivity))
            }

            // The list position comes from a string resource. A value that is not a number throws
            // NumberFormatException, which the surrounding catch reports.
            mActivity?.menu?.listView?.setItemChecked(
                Integer.parseInt(
                    getString(
                        R.string.layout_frame_column_position_Overview
                    )
                ), true
            )
        } catch (ex: Exception) {
            CrashReporter.reportCustomCrash(
                this@GeschiedenisView::class.java.simpleName + "1",
                MainActivity.helper.getBedrijfsID().orEmpty(),
                MainActivity.edit?.worksheet_id.orEmpty(),
                MainActivity.helper.getAuthEmployee()
                    ?.let { "${it.number} - ${it.firstname} ${it.lastname}" }.orEmpty(),
                ex.message.toString()
            )
        }

        try {
            setUDID(MainActivity.helper.getUDID())

        } catch (ex: Exception) {
            CrashReporter.reportCustomCrash(
                this@GeschiedenisView::class.java.simpleName + "2",
                MainActivity.helper.getBedrijfsID().orEmpty(),
                MainActivity.edit?.worksheet_id.orEmpty(),
                MainActivity.helper.getAuthEmployee()
                    ?.let { "${it.number} - ${it.firstname} ${it.lastname}" }.orEmpty(),
                ex.message.toString()
            )
        }

        // Check if the user wants fresh data, if so, call fetchOrders() first.
        if (MainActivity.helper.checkBoxAutoRefresh()!!) {

            fetchOrders()
        }

        initAgenda()
    }

    fun askMediaPermission() {
        // The prompt is shown only when all three media permissions are denied. If any one of them
        // is granted, nothing is asked.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_MEDIA_IMAGES
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_MEDIA_AUDIO
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_MEDIA_VIDEO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Nammu.askForPermission(
                activity,
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO
                ),
                AskMediaPermissionCallback()
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // mActivity is assigned in onAttach, which always runs before onCreate, so it is set here.
        // If the host is not a MainActivity, the cast in onAttach throws.
        mActivity!!.supportInvalidateOptionsMenu()

        setHasOptionsMenu(true)
        // The retained instance keeps its fields across configuration changes instead of being
        // rebuilt.
        retainInstance = true
        // Registering makes onMessageEvent receive RefreshMessage posts on the main thread.
        EventBus.getDefault().register(this)

        checkGeneralDialogShow()
        askMediaPermission()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(@Suppress("UNUSED_PARAMETER") event: RefreshMessage) {
        // Events that arrive while the fragment is detached or hidden are dropped rather than
        // queued.
        if (isAdded && isVisible) {
            try {
                initAgenda()
                initList()
            } catch (e: Exception) {
                CrashReporter.reportCustomCrash(
                    this@GeschiedenisView::class.java.simpleName + "3",
                    MainActivity.helper.getBedrijfsID().orEmpty(),
                    MainActivity.edit?.worksheet_id.orEmpty(),
                    MainActivity.helper.getAuthEmployee()
                        ?.let { "${it.number} - ${it.firstname} ${it.lastname}" }.orEmpty(),
                    e.message.toString()
                )
            }
        }
    }

    override fun onAdministrationSelectedListener(test: String) {
        // A date and time stored from a calendar tap are used for one new workorder only, then
        // cleared. Without a stored value, the plain variant is shown.
        if (workDateCalenderItem === "" && workTimeCalenderItem === "") {
            showNewWorkorder()
        } else {
            showNewWorkorder(workDateCalenderItem, workTimeCalenderItem)
            workDateCalenderItem = ""
            workTimeCalenderItem = ""
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val item: MenuItem
        // The menu is cleared first, so inflating again on each invalidate does not add duplicate
        // items.
        menu.clear()
        // The new agenda and the list layout use different menus, each with a tablet variant
        // picked from R.bool.isTablet.
        if (Helper.useNewAgenda(mActivity)) {
            setActionBarTitle(selectedCalendar, selectedCalendar)
            inflater.inflate(
                if (resources.getBoolean(R.bool.isTablet)) R.menu.menu_geschiedenis_overview_tablet else R.menu.menu_geschiedenis_overview,
                menu
            )

        } else {
            mActivity?.setActionBarTitle("", "", Helper.useNewAgenda(mActivity))
            inflater.inflate(
                if (resources.getBoolean(R.bool.isTablet)) R.menu.menu_geschiedenis_list_tablet else R.menu.menu_geschiedenis_list,
                menu
            )
        }
        item = menu.findItem(R.id.action_vernieuwen)

        item.icon = AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.avd
        )

        // The refresh item's title shows the last-updated text kept by the helper.
        item.title = MainActivity.helper.getLaatstBijgewerkt()
        val spinnerItem = menu.findItem(R.id.spinner)
        val spinner = MenuItemCompat.getActionView(spinnerItem) as Spinner
        val adapter = ArrayAdapter.createFromResource(
            mActivity!!, R.array.geschiedenis_sort, R.layout.my_spinner_text
        )

        spinner.setPopupBackgroundResource(R.color.apptheme_color)
        spinner.adapter = adapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Each selection stores the position, rebuilds the where clause from filter and swaps
            // the adapter cursor, so the list follows the spinner.
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                filterBy(position)
                MainActivity.helper.setGeschiedenisFilter(position)
                MainActivity.helper.setWhereClause(filter)
                WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Set this last so filters are indeed refreshed
        if (MainActivity.helper.getGeschiedenisFilter() + 1 > spinner.adapter.count) {
            // Reset a stored filter that is out of range for the spinner
            Log.e("SpinnerError", "Spinner too big")
            MainActivity.helper.setGeschiedenisFilter(0)
        } else {
            spinner.setSelection(MainActivity.helper.getGeschiedenisFilter(), true)
        }

        // Logic for showing adhoc button
        setupAdhocButton(menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun setupAdhocButton(menu: Menu) {
        try {
            menu.findItem(R.id.action_show_adhoc).apply {
                // The adhoc button is shown only when the PICKUP_PLANNING tablet setting is
                // exactly "1". A null or any other value hides it.
                isVisible = Helper.getTabletSetting(mActivity, "PICKUP_PLANNING") != null
                        && Helper.getTabletSetting(mActivity, "PICKUP_PLANNING") == "1"
            }
        } catch (ex: java.lang.Exception) {
            // Any exception while reading the setting leaves the button hidden.
            menu.findItem(R.id.action_show_adhoc).apply {
                isVisible = false
            }
        }
    }

}
