/*
 * Shows the worker's orders two ways: as a scrollable agenda driven by the host's compact month
 * calendar, and as a list that can be filtered and searched. From either view the user can open an
 * order, route to it, call it, delete it or return it to ad hoc, and the floating menu starts new
 * orders or object scans. fillEventList reads the orders in the minDate..maxDate window from the
 * local database for the agenda. The list uses one shared adapter whose where-clause combines the
 * sort spinner and the search text. refreshAgenda runs at most once per 30 seconds. Opening an
 * order first authenticates and syncs, and it goes on only when the flows download reports back.
 */
package com.cyrebex.fragments

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.github.tibolte.agendacalendarview.AgendaCalendarView
import com.github.tibolte.agendacalendarview.CalendarManager
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.github.tibolte.agendacalendarview.agenda.AgendaView
import com.github.tibolte.agendacalendarview.calendar.CalendarView
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.github.tibolte.agendacalendarview.models.DayItem
import com.github.tibolte.agendacalendarview.models.IDayItem
import com.github.tibolte.agendacalendarview.utils.ScrollCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.cyrebex.R
import com.cyrebex.activities.AdHocMapActivity
import com.cyrebex.activities.HistoryClientOverviewActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MainActivity.helper
import com.cyrebex.activities.NewWorkOrderDialog
import com.cyrebex.activities.ScannedObjectWorkorderOverviewDialog
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.asynctasks.Auth
import com.cyrebex.asynctasks.FlagWorksheet
import com.cyrebex.asynctasks.GetAdhocWorkorders
import com.cyrebex.asynctasks.GetClientAddresses
import com.cyrebex.asynctasks.GetClients
import com.cyrebex.asynctasks.GetContacts
import com.cyrebex.asynctasks.GetCustomFields
import com.cyrebex.asynctasks.GetEmployees
import com.cyrebex.asynctasks.GetErrors
import com.cyrebex.asynctasks.GetFields
import com.cyrebex.asynctasks.GetFlows
import com.cyrebex.asynctasks.GetForms
import com.cyrebex.asynctasks.GetHourTypes
import com.cyrebex.asynctasks.GetInfo
import com.cyrebex.asynctasks.GetInvoiceTransactionTypes
import com.cyrebex.asynctasks.GetMaterial
import com.cyrebex.asynctasks.GetMaterialCategories
import com.cyrebex.asynctasks.GetMaterialTypes
import com.cyrebex.asynctasks.GetPaymentMethods
import com.cyrebex.asynctasks.GetPriorities
import com.cyrebex.asynctasks.GetProjects
import com.cyrebex.asynctasks.GetSkills
import com.cyrebex.asynctasks.GetSnippets
import com.cyrebex.asynctasks.GetSolutions
import com.cyrebex.asynctasks.GetTabletDataMessage
import com.cyrebex.asynctasks.GetTabletSettings
import com.cyrebex.asynctasks.GetTasksNotes
import com.cyrebex.asynctasks.GetVat
import com.cyrebex.asynctasks.GetWarehouses
import com.cyrebex.asynctasks.GetWorkStatus
import com.cyrebex.asynctasks.GetWorkTypes
import com.cyrebex.asynctasks.ReturnPickupWorkorderFromList
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.OnWerkbonnenOverzichtClickListener
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.calendar.DrawableCalendarEvent
import com.cyrebex.custom.calendar.DrawableEventRenderer
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.LanguageConverter
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.dialogs.MaterialsOverviewDialog
import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse
import com.cyrebex.interfaces.AgendaRefreshListener
import com.cyrebex.objects.CompanyColor
import com.cyrebex.objects.Employee
import com.cyrebex.objects.Field
import com.cyrebex.objects.TableListRow
import com.cyrebex.objects.Worksheet
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

// Fragment that lists work orders and opens, browses, annotates and routes them.
class GeschiedenisView : Fragment(), CalendarPickerController, AgendaRefreshListener,
    SelectAdministration.OnAdministrationSelectedListener {

    /**
     * Empty marker event for the EventBus. onMessageEvent receives it on the main thread and
     * rebuilds the agenda and the list, but only while this fragment is added and visible.
     */
    class RefreshMessage()

    companion object {
        // Minimum time between two agenda refreshes
        private const val THIRTY_SECONDS = 30000L
        /**
         * End of the agenda window, shared by every instance through the companion. It is normally
         * two months after the day the window is centred on. fillEventList and reInitAgenda
         * dereference it with !!, so onCreateView must set it before either of them runs.
         */
        private var maxDate: Calendar? = null
        /**
         * Start of the agenda window, one month before the centre day. onCreateView sets it only
         * while it is still null, so a recreated view keeps the window it had before. The today
         * action and reInitAgenda move it.
         */
        private var minDate: Calendar? = null
        /**
         * Day shown in the agenda title and scrolled to after the first layout. setActionBarTitle
         * overwrites it on every call, even when the fragment is not added. reInitAgenda compares
         * it with the window edges to decide whether the window must move.
         */
        private var selectedCalendar: Calendar? = null
        /**
         * Wall-clock milliseconds of the last refreshAgenda call that got past the throttle. It
         * lives in the companion, so a new instance still waits out the remaining time. Its
         * starting value of zero lets the first call through.
         */
        private var lastRefreshTime = 0L
        /**
         * Agenda events checked in the current action mode. A check adds the event unless it is
         * already present, an uncheck removes it, and onDestroyActionMode empties the list. Its
         * size sets the title count and decides which contextual items are visible.
         */
        var event_list = ArrayList<CalendarEvent?>()
        /**
         * Emptied together with event_list when the agenda action mode ends.
         */
        var list_item = ArrayList<String>()
        @JvmField
        var UDIDval: String? = null

        fun setUDID(udid: String?) {
            UDIDval = udid
        }

        /**
         * Returns a copy of input moved 15 minutes later; input itself is not changed, because add
         * works on the clone. For example 09:50 gives 10:05, and 23:50 gives 00:05 on the next
         * day, since Calendar rolls over the hour and the day.
         */
        @JvmStatic
        fun cloneStartCalendar(input: Calendar): Calendar {
            val newWorktimeStart = input.clone() as Calendar
            newWorktimeStart.add(Calendar.MINUTE, 15)
            return newWorktimeStart
        }

        /**
         * Works like cloneStartCalendar but moves the copy by worktypeMinutes. A negative value
         * moves it earlier, and 0 returns a separate Calendar equal to input. For example 23:30
         * with 45 gives 00:15 on the next day.
         */
        @JvmStatic
        fun cloneStartWithWorktypeMinutesCalendar(input: Calendar, worktypeMinutes: Int): Calendar {
            val newWorktimeStart = input.clone() as Calendar
            newWorktimeStart.add(Calendar.MINUTE, worktypeMinutes)
            return newWorktimeStart
        }
    }

    /**
     * Agenda widget found in onCreateView. initAgenda re-initialises it with a new event list each
     * time it runs. toggleAgendaView flips its visibility against the list container.
     */
    var mAgendaCalendarView: AgendaCalendarView? = null
    var werkbonnenn: Cursor? = null
    /**
     * Most recent action mode reported to the agenda's selection callbacks. It is finished when
     * the view mode is toggled, a new order or a scan is started, or the ad hoc map opens, so that
     * no selection outlives those moves.
     */
    var actionMode: ActionMode? = null
    var edit: Worksheet? = null
    /**
     * SQL fragment that filterBy builds for the chosen sort position; it is either empty or starts
     * with " AND". The search bar appends its LIKE clause after it, so the status filter and the
     * search apply together.
     */
    var filter = ""
    private var editor: SharedPreferences.Editor? = null
    /**
     * Non-cancelable progress dialog built in onViewCreated. The open methods show it and hide it
     * from their sync callbacks. Because it is lateinit, reaching it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loading: ProgressDialog
    var listview: PullToRefreshListView? = null
    var searchBar: EditText? = null
    var settings: SharedPreferences? = null
    /**
     * Adapter index of the list order used by the preview popup and by openWorksheet(). The
     * popup's next and previous buttons move it and wrap it around the adapter count.
     */
    var selected = 0
    /**
     * elapsedRealtime of the last tap on the refresh menu item. Taps less than one second after it
     * are ignored.
     */
    private var mLastClickTime = 0L
    /**
     * Built in onViewCreated from the helper's worker record.
     */
    private var loggedInEmployee: Employee? = null
    var GeschiedenisHeaderRow: LinearLayout? = null
    var adminTest: TextView? = null
    /**
     * Host activity, cast in onAttach. Most methods here dereference it with !!. The cast throws
     * if the host is not a MainActivity, and calls made after the fragment detaches would meet a
     * stale or null host.
     */
    var mActivity: MainActivity? = null
    private var mCalendarView: CalendarView? = null
    private var mAgendaView: AgendaView? = null
    /**
     * When these hold a date and a time, onAdministrationSelectedListener passes them to the
     * new-order screen and then resets both to empty strings.
     */
    private var workDateCalenderItem: String = ""
    private var workTimeCalenderItem: String = ""

    // Floating Action Button
    private var clicked = false
    /**
     * Hint labels and sub-buttons of the floating menu. setVisibility, setAnimation and
     * setClickable switch them together.
     */
    var objectScanHintText: TextView? = null
    var newWorkorderHintText: TextView? = null

    var floatingSubMenuObjectScan: FloatingActionButton? = null
    var floatingSubMenuNewWorkorder: FloatingActionButton? = null

    /**
     * Loaded in onCreateView. fromBottom and toBottom slide the sub-menu views in and out.
     */
    private var rotateOpen: Animation? = null
    private var rotateClose: Animation? = null
    private var fromBottom: Animation? = null
    private var toBottom: Animation? = null

    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the fragment is created. On RESULT_OK it records that the multi-administration update dialog
     * was shown, but only when the result carries dialogShown=true.
     */
    private val generalMessageLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {

                val data: Intent? = result.data

                val extras: Bundle? = data?.extras

                // A missing result intent, a missing bundle or a missing key all count as false
                // here, so nothing is recorded.
                val dialogShown = extras?.getBoolean("dialogShown", false) ?: false

                if (dialogShown) {
                    Helper.setUpdateMultiAdminDialogShown(context)

                }

            }

        }

    /**
     * Caches the host before onCreate, because onCreate already uses mActivity!!.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity as MainActivity?
    }

    /**
     * Asks for a refresh on every resume. onViewCreated has just called refreshAgenda on first
     * creation, so the 30-second throttle normally skips this call.
     */
    override fun onResume() {
        super.onResume()

        refreshAgenda()

    }

    /**
     * Throttled rebuild of the agenda. Without a view it reports and stops. It also stops if less
     * than 30 seconds have passed since the last pass. Otherwise it updates the title and the
     * drawer selection, refreshes the device id, fetches from the server when auto refresh is on,
     * and always re-initialises the agenda. For example, after a pass at 100000 ms a call at
     * 125000 is skipped (25000 < 30000) and a call at 130000 runs.
     */
    override fun refreshAgenda() {

        // This early return comes before lastRefreshTime is updated, so the first call after the
        // view exists is not throttled by this skipped one.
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
        if (currentTime - lastRefreshTime < THIRTY_SECONDS) {
            Log.d("RefreshAgenda", "Skipping refresh as less than 30 seconds have passed since last refresh.")
            return
        }

        // Update the last refresh time
        lastRefreshTime = currentTime
        Log.d("RefreshAgenda", "Called!")

        // The title step and the device-id step each have their own try. A failure in one is only
        // reported and does not stop the other, nor the fetch and the agenda rebuild that follow.
        try {
            if (selectedCalendar != null) {
                setActionBarTitle(selectedCalendar!!, selectedCalendar)
            } else {
                // With no selected day the title and subtitle are cleared.
                mActivity!!.setActionBarTitle("", "", Helper.useNewAgenda(mActivity))
            }

            // Checks the overview entry in the host's drawer list. Its position comes from a
            // string resource parsed as an integer, so a non-numeric resource ends up in the catch
            // below.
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

        // The device id is re-read on every pass, so UDIDval follows changes made elsewhere
        // through the helper.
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

            // The no-argument fetchOrders also starts syncs of recent clients and materials unless
            // the tablet settings turn them off.
            fetchOrders()
        }

        // The fetch above runs on a background thread. initAgenda therefore builds from what the
        // local database holds now, not from the results of that fetch.
        initAgenda()
    }

    /**
     * Requests image, audio and video read access together, and only when none of the three is
     * granted. If any one of them is already granted, nothing is requested. The answer goes to a
     * new AskMediaPermissionCallback.
     */
    fun askMediaPermission() {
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

    /**
     * Relies on mActivity from onAttach. The options menu, retainInstance and the EventBus
     * registration made here all last for the whole life of the fragment, not of its view.
     * onDestroy undoes the registration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity!!.supportInvalidateOptionsMenu()

        setHasOptionsMenu(true)
        retainInstance = true
        // Because the registration outlives the view, a RefreshMessage can arrive while no view
        // exists. onMessageEvent guards against this with isAdded and isVisible.
        EventBus.getDefault().register(this)

        checkGeneralDialogShow()
        askMediaPermission()
    }

    /**
     * Unlike refreshAgenda this path has no throttle. It rebuilds the agenda from the database and
     * resets the list. initList may in turn start a server fetch when the device is online, a
     * company is linked and auto refresh is on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(@Suppress("UNUSED_PARAMETER") event: RefreshMessage) {
        // A hidden or detached fragment ignores the message, so nothing touches missing views.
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

    /**
     * Unregisters before the super call, so no event can be delivered during or after destruction.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Called with the choice from the SelectAdministration dialog; this method does not use
     * administrationId itself. While both stored strings are still the empty strings they start
     * with, a blank new order opens. Otherwise the stored date and time prefill the order and are
     * then reset.
     */
    override fun onAdministrationSelectedListener(administrationId: String) {
        if (workDateCalenderItem === "" && workTimeCalenderItem === "") {
            showNewWorkorder()
        } else {
            showNewWorkorder(workDateCalenderItem, workTimeCalenderItem)
            workDateCalenderItem = ""
            workTimeCalenderItem = ""
        }
    }

    /**
     * Rebuilds the menu for the current view mode and device size. Agenda mode gets the date
     * title, list mode gets an empty title. It then prepares the refresh item, wires the sort
     * spinner, restores the stored sort position and decides whether the ad hoc action is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val item: MenuItem
        // The menu is cleared first so that repeated calls after supportInvalidateOptionsMenu do
        // not stack items.
        menu.clear()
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

        // An animated vector, so that onOptionsItemSelected can start it through Animatable when
        // refresh is tapped.
        item.icon = AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.avd
        )

        // The item's title shows the last update time stored in the helper.
        item.title = MainActivity.helper.getLaatstBijgewerkt()
        val spinnerItem = menu.findItem(R.id.spinner)
        // The cast requires the spinner menu item in every one of the four menus to use a Spinner
        // as its action view.
        val spinner = MenuItemCompat.getActionView(spinnerItem) as Spinner
        val adapter = ArrayAdapter.createFromResource(
            mActivity!!, R.array.geschiedenis_sort, R.layout.my_spinner_text
        )

        spinner.setPopupBackgroundResource(R.color.apptheme_color)
        spinner.adapter = adapter

        // Each selection stores the position and sets the where-clause to the status filter alone,
        // then reloads the list. Any text in the search bar is dropped from the clause until that
        // text changes again.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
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
            // The stored position must be below the adapter count. With six sort entries, 0 to 5
            // are restored, while 6 gives 6 + 1 > 6, so it is reset to 0 and the spinner keeps its
            // default selection.
            MainActivity.helper.setGeschiedenisFilter(0)
        } else {
            // The selection is set after the listener is attached, so onItemSelected can apply the
            // restored filter to the list.
            spinner.setSelection(MainActivity.helper.getGeschiedenisFilter(), true)
        }

        // Logic for showing adhoc button
        setupAdhocButton(menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Shows the ad hoc map action only when the PICKUP_PLANNING tablet setting is exactly "1". A
     * missing setting, any other value, or an exception while reading it hides the action.
     */
    private fun setupAdhocButton(menu: Menu) {
        try {
            menu.findItem(R.id.action_show_adhoc).apply {
                isVisible = Helper.getTabletSetting(mActivity, "PICKUP_PLANNING") != null
                        && Helper.getTabletSetting(mActivity, "PICKUP_PLANNING") == "1"
            }
        } catch (ex: java.lang.Exception) {
            menu.findItem(R.id.action_show_adhoc).apply {
                isVisible = false
            }
        }
    }

    /**
     * Keeps the adapter's where-clause equal to the status filter plus a LIKE clause for the typed
     * text. Clearing the text falls back to the filter alone. Every edit reloads the list cursor.
     */
    private fun setupSearchBar() {
        searchBar!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.toString() != "") {
                    val searchClause =
                        TableListRow.generateLikeClause(mActivity, s.toString())
                    MainActivity.helper.setWhereClause(filter + searchClause)
                    WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
                } else {
                    MainActivity.helper.setWhereClause(filter)
                    WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
                }
            }
        })

        // In case there's already text in there when this is rendered for the first time.
        if (searchBar!!.text.toString() != "") {
            // Applies text the field already holds when the view is built, because the watcher
            // only reacts to later edits.
            if (searchBar!!.text != null && searchBar!!.text.toString() != "") {
                val searchClause =
                    TableListRow.generateLikeClause(mActivity, searchBar!!.text.toString())
                MainActivity.helper.setWhereClause(filter + searchClause)
                WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            } else {
                MainActivity.helper.setWhereClause(filter)
                WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            }
        }
    }

    /**
     * Rebinds the shared adapter. When the device is online it either shows the not-linked dialog
     * or starts a fetch. The dialog is used when the company id is null, empty or the text "null".
     */
    private fun refreshView() {
        listview!!.setAdapter(WerkbonnenAdapter.getInstance(mActivity))
        if (mActivity!!.checkInternet(true)) {
            if (MainActivity.helper.bedrijfsID == null || MainActivity.helper.bedrijfsID == "" || MainActivity.helper.bedrijfsID == "null") {
                val builder = AlertDialog.Builder(mActivity!!)
                // Linkify turns web addresses in the message into links. The movement method set
                // on the message view below is what lets taps reach them.
                val message = SpannableString(getString(R.string.fragment_GeschiedenisView_no_web_account_link))
                Linkify.addLinks(message, Linkify.WEB_URLS)
                builder.setTitle(R.string.fragment_GeschiedenisView_not_linked)
                builder.setMessage(message).setCancelable(false)
                    .setPositiveButton(
                        getString(R.string.fragment_GeschiedenisView_webaccount_closed)
                    ) { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()
                if (!mActivity!!.isFinishing) {
                    alert.show()
                }
                val textView = alert.findViewById<TextView>(android.R.id.message)
                textView?.movementMethod = LinkMovementMethod.getInstance()
            } else {
                // The first argument turns list refreshing on only in list mode, where the
                // pull-to-refresh list is visible.
                fetchOrders(Helper.useNewAgenda(mActivity).not(), true)
            }
        }
    }

    /**
     * Handles the view toggle, the throttled refresh, the ad hoc map and jumping to today. Only
     * refresh returns early; every other item falls through to the super call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both toggle items call the same method. The menu is then rebuilt for the new mode,
            // which shows the other item.
            R.id.action_show_agenda,
            R.id.action_show_list -> {
                toggleAgendaView()
            }
            R.id.action_vernieuwen -> {
                // The icon animation starts even when the one-second guard below then ignores the
                // tap.
                if (item.icon != null && item.icon is Animatable) {
                    (item.icon as Animatable).start()
                }
                // A tap within 1000 ms of the previous tap returns false and still moves the mark.
                // With taps at 0, 600 and 1300 ms, the 600 tap is dropped and becomes the mark, so
                // the 1300 tap is dropped too (700 < 1000).
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    mLastClickTime = SystemClock.elapsedRealtime()
                    return false
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // The company-id check and dialog are the same as in refreshView, but a linked
                // company goes to fetchOrderWithShadow instead of fetchOrders.
                listview!!.setAdapter(WerkbonnenAdapter.getInstance(mActivity))
                if (mActivity!!.checkInternet(true)) {
                    if (MainActivity.helper.bedrijfsID == null || MainActivity.helper.bedrijfsID == "" || MainActivity.helper.bedrijfsID == "null") {
                        val builder = AlertDialog.Builder(mActivity!!)
                        val message = SpannableString(
                            getString(R.string.fragment_GeschiedenisView_no_web_account_link)
                        )
                        Linkify.addLinks(message, Linkify.WEB_URLS)
                        builder.setTitle(R.string.fragment_GeschiedenisView_not_linked)
                        builder.setMessage(message).setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.fragment_GeschiedenisView_webaccount_closed)
                            ) { dialog, _ -> dialog.dismiss() }
                        val alert = builder.create()
                        if (!mActivity!!.isFinishing) {
                            alert.show()
                        }
                        val textView = alert.findViewById<TextView>(android.R.id.message)
                        textView?.movementMethod = LinkMovementMethod.getInstance()
                    } else {
                        fetchOrderWithShadow(
                            Helper.useNewAgenda(mActivity).not(), true
                        )
                    }
                }
                // Get lastupdate
                item.title = MainActivity.helper.laatstBijgewerkt
                // The title is read while the fetch is still running in the background. Returning
                // true marks the item handled.
                return true
            }
            R.id.action_show_adhoc -> {
                startActivity(Intent(mActivity, AdHocMapActivity::class.java))
                actionMode?.finish()
            }
            // Re-centres the window from one month before today to two months after it, makes
            // today the selected day and scrolls there. The agenda is not re-initialised here, so
            // the new window is used from the next initAgenda onwards.
            R.id.action_show_today -> {
                minDate = Calendar.getInstance()
                maxDate = Calendar.getInstance()
                minDate?.add(Calendar.MONTH, -1)
                maxDate?.add(Calendar.MONTH, 2)
                val todayCal = Calendar.getInstance()
                selectedCalendar = todayCal
                setActionBarTitle(todayCal, todayCal)
                mAgendaView!!.agendaListView.scrollToCurrentDate(selectedCalendar)
            }
        }
        // Every item except refresh ends here, including the three handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Flips the stored mode and the visibility of the agenda and of the list container, each one
     * against its own current state. It then rebuilds the menu and ends any selection, because the
     * selection belongs to the view being hidden.
     */
    fun toggleAgendaView() {
        Helper.setUseNewAgenda(mActivity, Helper.useNewAgenda(mActivity).not())
        mAgendaCalendarView!!.visibility = if (mAgendaCalendarView!!.visibility == View.GONE)
            View.VISIBLE
        else
            View.GONE
        requireView().findViewById<View>(R.id.listContainer).visibility =
            if (requireView().findViewById<View>(R.id.listContainer).visibility != View.GONE)
                View.GONE
            else
                View.VISIBLE

        // Force refresh of our options menu
        mActivity!!.supportInvalidateOptionsMenu()

        // If the action mode is enabled, cancel it.
        actionMode?.finish()
    }

    /**
     * Collapses the host's expanded toolbar when the fragment leaves the screen. A failure is
     * reported under the class name plus "4", with the company, open order and employee.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (mActivity!!.isExpanded) {
                mActivity!!.collapseToolbar()
            }
        } catch (e: Exception) {
            val error_loc = this.javaClass.simpleName ?: ""
            val bedrijfsID: String = MainActivity.helper.bedrijfsID ?: ""
            val cyrebex: String = MainActivity.edit?.worksheet_id ?: ""
            val gebruiker = if (MainActivity.helper.authEmployee != null) {
                MainActivity.helper.authEmployee.number + " - " + MainActivity.helper.authEmployee.firstname + " " + MainActivity.helper.authEmployee.lastname
            } else {
                ""
            }
            CrashReporter.reportCustomCrash(
                activityName = error_loc + "4",
                companyId = bedrijfsID,
                workorderId = cyrebex,
                employeeName = gebruiker,
                exceptionMessage = e.message.toString()
            )
        }
    }

    /**
     * Builds the screen in an order that matters: the agenda options and date window come before
     * initAgenda, and searchBar before setupSearchBar. It also sets up the floating menu, the host
     * calendar listener, the shared list adapter with its listeners, and a header button per
     * configured column. It shows the agenda instead of the list when agenda mode is stored.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        saveInstanceState: Bundle?
    ): View? {
        val linearLayout = inflater.inflate(R.layout.geschiedenis_frame, container, false)
        mAgendaCalendarView =
            linearLayout.findViewById<AgendaCalendarView>(R.id.agenda_calendar_view)
        // Turns off the widget's own calendar strip; month navigation goes through the host's
        // compactCalendarView instead.
        mAgendaCalendarView?.enableCalenderView(false)
        // Floting indicator wordt niet gebruikt
        mAgendaCalendarView?.enableFloatingIndicator(false)

        mCalendarView = mAgendaCalendarView?.findViewById<CalendarView>(R.id.calendar_view)
        mAgendaView = mAgendaCalendarView?.findViewById<AgendaView>(R.id.agenda_view)

        // The window lives in the companion, so it is set only the first time. Later views reuse
        // the window and the selected day.
        if (minDate == null) {
            minDate = Calendar.getInstance()
            maxDate = Calendar.getInstance()
            minDate?.add(Calendar.MONTH, -1)
            maxDate?.add(Calendar.MONTH, 2)
            selectedCalendar = Calendar.getInstance()
        }

        searchBar = linearLayout.findViewById(R.id.searchWorkorderInput)
        setupSearchBar()

        settings = mActivity!!.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        editor = settings?.edit()

        // initAgenda needs the window set above and the host's compactCalendarView. fillEventList
        // also draws the event dots on that view.
        initAgenda();

        // Animations
        rotateOpen = AnimationUtils.loadAnimation(context, R.anim.rotate_open_anim)
        rotateClose = AnimationUtils.loadAnimation(context, R.anim.rotate_close_anim)

        fromBottom = AnimationUtils.loadAnimation(context, R.anim.from_bottom_anim)
        toBottom = AnimationUtils.loadAnimation(context, R.anim.to_bottom_anim)

        // When a company colour is loaded, it is applied to the agenda calendar's day-name row and
        // week list.
        if (CompanyColor.getInstance() != null) {
            if(mCalendarView != null) {
                mCalendarView?.findViewById<View>(R.id.cal_day_names)?.setBackgroundColor(CompanyColor.getInstance().appTheme)
            }
            if(mCalendarView != null) {
                mCalendarView?.findViewById<View>(R.id.list_week)?.setBackgroundColor(CompanyColor.getInstance().appTheme)
            }
        }

        // The listener is set on the host's view, so each new view of this fragment replaces the
        // one set by the previous view.
        mActivity!!.compactCalendarView.setListener(object : CompactCalendarView.CompactCalendarViewListener {
            // A tapped day becomes the selected day through setActionBarTitle, the agenda scrolls
            // to it, and reInitAgenda moves the window if the day is within a week of either edge.
            override fun onDayClick(dateClicked: Date) {
                val newCal = Calendar.getInstance()
                newCal.time = dateClicked
                val dayItem = DayItem()
                dayItem.buildDayItemFromCal(newCal)
                val item = DrawableCalendarEvent("", "", "", -1, newCal, newCal, false, "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "","")
                item.dayReference = dayItem
                item.instanceDay = newCal
                setActionBarTitle(newCal, newCal)
                if(mAgendaView != null) mAgendaView?.agendaListView?.scrollToCurrentDate(newCal)
                reInitAgenda()

            }

            // A month swipe changes only the month in the subtitle. The selected day is passed
            // back unchanged.
            override fun onMonthScroll(firstDayOfNewMonth: Date) {
                val newCal = Calendar.getInstance()
                newCal.time = firstDayOfNewMonth
                setActionBarTitle(selectedCalendar, newCal)
            }
        })

        val menu: FloatingActionButton = linearLayout.findViewById(R.id.newWorkOrderButton)
        floatingSubMenuObjectScan = linearLayout.findViewById(R.id.floatingSubMenuObjectScan)
        objectScanHintText = linearLayout.findViewById(R.id.objectScanHintText)
        floatingSubMenuNewWorkorder = linearLayout.findViewById(R.id.floatingSubMenuNewWorkorder)
        newWorkorderHintText = linearLayout.findViewById(R.id.newWorkorderHintText)

        // The administration label starts hidden. Its text is still kept up to date here and in
        // the fetch methods.
        adminTest = linearLayout.findViewById(R.id.adminTest)
        adminTest?.visibility = View.GONE

        if (MainActivity.helper.activeAdministration != null && MainActivity.helper.activeAdministration != "") {
            adminTest?.text = MainActivity.helper.activeAdministration
        }

        // Only an explicit "0" hides the new-order sub-button; a missing setting leaves it
        // available.
        if (Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(
                context,
                "WORKSHEET_CREATION_ENABLED"
            ) == "0") {
            floatingSubMenuNewWorkorder?.hide()
            newWorkorderHintText?.visibility = View.GONE
        }

        // Dit is de plus/menu knop van de agenda
        menu.setSafeOnClickListener {
            // Clears the open order so that anything started from the menu does not edit an
            // earlier order.
            MainActivity.edit = null
            onFloatingMenuBtnClicked()
        }

        // Nieuw Cyrebex knop van de agenda
        floatingSubMenuNewWorkorder?.setSafeOnClickListener {
            // Same steps as showNewWorkorder(): request code 1 with setToday, then the selection
            // ends and the sub-menu toggles.
            MainActivity.edit = null
            val w = Intent(mActivity, NewWorkOrderDialog::class.java)
            w.putExtra("setToday", true)
            startActivityForResult(w, 1)

            if (actionMode != null) {
                actionMode!!.finish()
            }
            onFloatingMenuBtnClicked()
        }

        // Object Scan knop van de agenda
        floatingSubMenuObjectScan?.setSafeOnClickListener {
            MainActivity.edit = null
            // The scan result comes back to onActivityResult under request code 2.
            openCamera()
            onFloatingMenuBtnClicked()
        }

        // Lijst met alle werkbonnen
        listview = linearLayout
            .findViewById<PullToRefreshListView>(R.id.GeschiedenisList)
        // Modal multi-choice makes a long press start a contextual action mode, which
        // ContextualActionModeCallback handles for this fragment.
        listview
            ?.refreshableView
            ?.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
        listview
            ?.refreshableView
            ?.setMultiChoiceModeListener(ContextualActionModeCallback(this))
        // The adapter comes from getInstance and is shared with other users of it.
        // swapCyrebexCursor loads the current work orders into it.
        listview?.setAdapter(WerkbonnenAdapter.getInstance(mActivity))
        // The adapter comes from getInstance and is shared with other code. Reloading its cursor
        // here shows the current orders before any fetch.
        WerkbonnenAdapter.getInstance(
            mActivity
        ).swapCyrebexCursor()

        // Handles clicks on a work order in the list
        listview?.refreshableView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onWorksheetItemClicked(parent, view, position, id) }

        // Refresh data on pull-to-refresh
        listview?.setOnRefreshListener { refreshView -> onPullToRefresh(refreshView) }

        // The long-press listener is attached only when DELETE_WORKORDERS_DISABLED is missing or
        // "0"; any other value leaves it off.
        if (Helper.getTabletSetting(
                context,
                "DELETE_WORKORDERS_DISABLED"
            ) == null || Helper.getTabletSetting(
                context,
                "DELETE_WORKORDERS_DISABLED"
            ) == "0"
        ) {
            listview?.refreshableView
                ?.onItemLongClickListener = WorksheetLongClickListener(this)
        }
        // Header boven in de lijst met al de kolommen, de rij met alle kolompjes bovenaan de werkbonnenlijst
        GeschiedenisHeaderRow =
            linearLayout.findViewById<LinearLayout>(R.id.GeschiedenisHeaderRow)
        // Each configured column gets a header button with weight 1, so all buttons share the row
        // width equally. A tap hands the column to OnWerkbonnenOverzichtClickListener.
        val headerColumns = MainActivity.helper.getDefaultTableConfig(
            mActivity
        )
        val buttonParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        for (headerColumn in headerColumns) {
            val headerBtn = inflater!!.inflate(R.layout.cyrebex_header_column, null, false) as Button
            headerBtn.setOnClickListener(
                OnWerkbonnenOverzichtClickListener(headerColumn, mActivity)
            )
            // Translations van deze kolommen
            val dbName = headerColumn.databaseName
            // A column named freefield.freefieldN takes the name of the WORKORDER custom field
            // whose order is N. Orders 1 to 50 change the text only on a match, and any other
            // order sets the translated default label. Every field is visited in list order, so
            // the last field that sets a text decides the label.
            if (dbName.startsWith("freefield")) {
                // A null field list counts as empty, which leads to the default label.
                val fields: List<Field> = Helper.getFieldsForType(context, "WORKORDER") ?: ArrayList<Field>()
                try {
                    if (fields.isNotEmpty()) {
                        for (field in fields) {
                            when (field.order) {
                                1 -> if (dbName == "freefield.freefield1") {
                                    headerBtn.text = field.name
                                }
                                2 -> if (dbName == "freefield.freefield2") {
                                    headerBtn.text = field.name
                                }
                                3 -> if (dbName == "freefield.freefield3") {
                                    headerBtn.text = field.name
                                }
                                4 -> if (dbName == "freefield.freefield4") {
                                    headerBtn.text = field.name
                                }
                                5 -> if (dbName == "freefield.freefield5") {
                                    headerBtn.text = field.name
                                }
                                6 -> if (dbName == "freefield.freefield6") {
                                    headerBtn.text = field.name
                                }
                                7 -> if (dbName == "freefield.freefield7") {
                                    headerBtn.text = field.name
                                }
                                8 -> if (dbName == "freefield.freefield8") {
                                    headerBtn.text = field.name
                                }
                                9 -> if (dbName == "freefield.freefield9") {
                                    headerBtn.text = field.name
                                }
                                10 -> if (dbName == "freefield.freefield10") {
                                    headerBtn.text = field.name
                                }
                                11 -> if (dbName == "freefield.freefield11") {
                                    headerBtn.text = field.name
                                }
                                12 -> if (dbName == "freefield.freefield12") {
                                    headerBtn.text = field.name
                                }
                                13 -> if (dbName == "freefield.freefield13") {
                                    headerBtn.text = field.name
                                }
                                14 -> if (dbName == "freefield.freefield14") {
                                    headerBtn.text = field.name
                                }
                                15 -> if (dbName == "freefield.freefield15") {
                                    headerBtn.text = field.name
                                }
                                16 -> if (dbName == "freefield.freefield16") {
                                    headerBtn.text = field.name
                                }
                                17 -> if (dbName == "freefield.freefield17") {
                                    headerBtn.text = field.name
                                }
                                18 -> if (dbName == "freefield.freefield18") {
                                    headerBtn.text = field.name
                                }
                                19 -> if (dbName == "freefield.freefield19") {
                                    headerBtn.text = field.name
                                }
                                20 -> if (dbName == "freefield.freefield20") {
                                    headerBtn.text = field.name
                                }
                                21 -> if (dbName == "freefield.freefield21") {
                                    headerBtn.text = field.name
                                }
                                22 -> if (dbName == "freefield.freefield22") {
                                    headerBtn.text = field.name
                                }
                                23 -> if (dbName == "freefield.freefield23") {
                                    headerBtn.text = field.name
                                }
                                24 -> if (dbName == "freefield.freefield24") {
                                    headerBtn.text = field.name
                                }
                                25 -> if (dbName == "freefield.freefield25") {
                                    headerBtn.text = field.name
                                }
                                26 -> if (dbName == "freefield.freefield26") {
                                    headerBtn.text = field.name
                                }
                                27 -> if (dbName == "freefield.freefield27") {
                                    headerBtn.text = field.name
                                }
                                28 -> if (dbName == "freefield.freefield28") {
                                    headerBtn.text = field.name
                                }
                                29 -> if (dbName == "freefield.freefield29") {
                                    headerBtn.text = field.name
                                }
                                30 -> if (dbName == "freefield.freefield30") {
                                    headerBtn.text = field.name
                                }
                                31 -> if (dbName == "freefield.freefield31") {
                                    headerBtn.text = field.name
                                }
                                32 -> if (dbName == "freefield.freefield32") {
                                    headerBtn.text = field.name
                                }
                                33 -> if (dbName == "freefield.freefield33") {
                                    headerBtn.text = field.name
                                }
                                34 -> if (dbName == "freefield.freefield34") {
                                    headerBtn.text = field.name
                                }
                                35 -> if (dbName == "freefield.freefield35") {
                                    headerBtn.text = field.name
                                }
                                36 -> if (dbName == "freefield.freefield36") {
                                    headerBtn.text = field.name
                                }
                                37 -> if (dbName == "freefield.freefield37") {
                                    headerBtn.text = field.name
                                }
                                38 -> if (dbName == "freefield.freefield38") {
                                    headerBtn.text = field.name
                                }
                                39 -> if (dbName == "freefield.freefield39") {
                                    headerBtn.text = field.name
                                }
                                40 -> if (dbName == "freefield.freefield40") {
                                    headerBtn.text = field.name
                                }
                                41 -> if (dbName == "freefield.freefield41") {
                                    headerBtn.text = field.name
                                }
                                42 -> if (dbName == "freefield.freefield42") {
                                    headerBtn.text = field.name
                                }
                                43 -> if (dbName == "freefield.freefield43") {
                                    headerBtn.text = field.name
                                }
                                44 -> if (dbName == "freefield.freefield44") {
                                    headerBtn.text = field.name
                                }
                                45 -> if (dbName == "freefield.freefield45") {
                                    headerBtn.text = field.name
                                }
                                46 -> if (dbName == "freefield.freefield46") {
                                    headerBtn.text = field.name
                                }
                                47 -> if (dbName == "freefield.freefield47") {
                                    headerBtn.text = field.name
                                }
                                48 -> if (dbName == "freefield.freefield48") {
                                    headerBtn.text = field.name
                                }
                                49 -> if (dbName == "freefield.freefield49") {
                                    headerBtn.text = field.name
                                }
                                50 -> if (dbName == "freefield.freefield50") {
                                    headerBtn.text = field.name
                                }
                                else -> headerBtn.setText(resources.getIdentifier(
                                    LanguageConverter.getOrigValuesGeschedenisHeader(dbName),
                                    "string",
                                    mActivity!!.packageName
                                ))
                            }
                        }
                    } else headerBtn.setText(resources.getIdentifier(
                        LanguageConverter.getOrigValuesGeschedenisHeader(dbName),
                        "string",
                        mActivity!!.packageName
                    ))
                } catch (e: Exception) {
                    Log.d("ObjPartError", e.message!!)
                }
            } else try {
                // getIdentifier returns 0 when no string resource has the converted name.
                // setText(0) then throws Resources.NotFoundException, which is caught, so the
                // button keeps its layout text.
                headerBtn.setText(
                    resources.getIdentifier(
                        LanguageConverter.getOrigValuesGeschedenisHeader(dbName),
                        "string",
                        mActivity!!.packageName
                    )
                )
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
            GeschiedenisHeaderRow
                ?.addView(headerBtn, buttonParams)
        }

        // In agenda mode the list container is hidden, so only one of the two views shows.
        if(Helper.useNewAgenda(mActivity)) {
            mAgendaCalendarView?.visibility = View.VISIBLE
            linearLayout.findViewById<View>(R.id.listContainer).visibility = View.GONE
        }
        return linearLayout
    }

    /**
     * Opens the sub-menu while clicked is false and closes it while true. The three helpers must
     * see the old value, so the flip happens last.
     */
    private fun onFloatingMenuBtnClicked(){
        setVisibility(clicked)
        setAnimation(clicked)
        setClickable(clicked)
        clicked = !clicked
    }

    /**
     * Opening shows the scan pair. It shows the new-order pair unless WORKSHEET_CREATION_ENABLED
     * is "0", in which case that pair stays GONE. Closing uses INVISIBLE, so the views keep their
     * layout space.
     */
    private fun setVisibility(clicked: Boolean){
        if (!clicked){
            objectScanHintText!!.visibility = View.VISIBLE
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") == null || Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != "0") {
                newWorkorderHintText!!.visibility = View.VISIBLE
                floatingSubMenuNewWorkorder!!.visibility = View.VISIBLE
            } else {
                newWorkorderHintText!!.visibility = View.GONE
                floatingSubMenuNewWorkorder!!.visibility = View.GONE
            }
            floatingSubMenuObjectScan!!.visibility = View.VISIBLE
        } else{
            objectScanHintText!!.visibility = View.INVISIBLE
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") == null || Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != "0") {
                newWorkorderHintText!!.visibility = View.INVISIBLE
                floatingSubMenuNewWorkorder!!.visibility = View.INVISIBLE
            } else {
                newWorkorderHintText!!.visibility = View.GONE
                floatingSubMenuNewWorkorder!!.visibility = View.GONE
            }

            floatingSubMenuObjectScan!!.visibility = View.INVISIBLE
        }
    }

    /**
     * The scan pair always slides in or out. The new-order pair is animated only when
     * WORKSHEET_CREATION_ENABLED is present and not "0", so with no setting it appears and
     * disappears without animation.
     */
    private fun setAnimation(clicked: Boolean){
        if (!clicked){
            floatingSubMenuObjectScan!!.startAnimation(fromBottom)
            objectScanHintText!!.startAnimation(fromBottom)
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != "0") {
                newWorkorderHintText!!.startAnimation(fromBottom)
                floatingSubMenuNewWorkorder!!.startAnimation(fromBottom)
            }
        } else{
            floatingSubMenuObjectScan!!.startAnimation(toBottom)
            objectScanHintText!!.startAnimation(toBottom)
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != "0") {
                floatingSubMenuNewWorkorder!!.startAnimation(toBottom)
                newWorkorderHintText!!.startAnimation(toBottom)
            }
        }
    }

    /**
     * The scan pair always becomes clickable or not. The new-order pair is switched only when
     * WORKSHEET_CREATION_ENABLED is exactly "1".
     */
    private fun setClickable(clicked: Boolean){
        if(!clicked){

            objectScanHintText!!.isClickable = true
            floatingSubMenuObjectScan!!.isClickable = true
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") == "1") {
                newWorkorderHintText!!.isClickable = true
                floatingSubMenuNewWorkorder!!.isClickable = true
            }
        } else{

            objectScanHintText!!.isClickable = false
            floatingSubMenuObjectScan!!.isClickable = false
            if(Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") == "1") {
                newWorkorderHintText!!.isClickable = false
                floatingSubMenuNewWorkorder!!.isClickable = false
            }
        }
    }

    /**
     * Starts the barcode scan intent with request code 2 once camera access is granted. Otherwise
     * it asks through Nammu and starts the scan from the granted callback. If no app handles the
     * intent, a generic error toast shows. It always returns true.
     */
    private fun openCamera(): Boolean {
        // Up to Android 9 (API 28) write access to external storage is needed as well as the
        // camera; later versions check the camera only.
        val cameraGranted = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

        if (cameraGranted) {
            val intent = Intent("com.google.zxing.client.android.SCAN")
            intent.putExtra("setToday", true)
            try {
                startActivityForResult(intent, 2)
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeText(context, getString(R.string.msg_error)).show()
            }
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Nammu.askForPermission(
                    mActivity, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            intent.putExtra("setToday", true)
                            try {
                                startActivityForResult(intent, 2)
                            } catch (e: ActivityNotFoundException) {
                                ToastHelper.makeText(context, getString(R.string.msg_error)).show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(context, getString(R.string.camera_permission_refused)).show()
                        }
                    })
            } else {
                Nammu.askForPermission(
                    mActivity, arrayOf(
                        Manifest.permission.CAMERA
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            intent.putExtra("setToday", true)
                            try {
                                startActivityForResult(intent, 2)
                            } catch (e: ActivityNotFoundException) {
                                ToastHelper.makeText(context, getString(R.string.msg_error)).show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(context, getString(R.string.camera_permission_refused)).show()
                        }
                    })
            }
        }
        return true
    }

    /**
     * The list positions run one ahead of the adapter items, so tapping position 1 selects adapter
     * item 0. A helper setting chooses between the preview popup and opening the order directly.
     */
    private fun onWorksheetItemClicked(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {

        selected = position - 1

        if (MainActivity.helper.showWorksheetPopup()) showWorksheetDialog()
        else openWorksheet()
    }

    /**
     * Fetches with setRefreshing false and with messages shown.
     */
    private fun onPullToRefresh(refreshView: PullToRefreshBase<*>?) {
        fetchOrders(setRefreshing = false, showMessages = true)
    }

    /**
     * Runs after onCreateView. It checks the connection after a delay when auto refresh is on,
     * builds loggedInEmployee, prepares the loading dialog and calls refreshAgenda. Because of the
     * throttle, the onResume call that follows soon after is skipped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Check the connection shortly after start if the user has enabled auto refresh
        if (MainActivity.helper.checkBoxAutoRefresh()) {
            // The no-argument Handler uses the calling thread's looper, here the main thread, so
            // checkInternet runs on the UI thread 300 ms later.
            Handler().postDelayed({
                mActivity!!.checkInternet(false)
            }, 300)
        }

        if (MainActivity.helper != null) {
            val worker = MainActivity.helper.worker
            loggedInEmployee = Employee(
                worker.employeeName,
                worker.employeeLastname,
                worker.employeeNr,
                1,
                worker.skills
            )
        }

        // The open methods need this dialog, so they must not run before this point.
        loading = ProgressDialog(requireContext()).apply {
            setMessage(getString(R.string.busy_loading))
            setCancelable(false)
        }

        // Initialize the agenda
        refreshAgenda()
    }

    /**
     * Shows SelectAdministration on the child fragment manager. This fragment implements that
     * dialog's OnAdministrationSelectedListener. Always returns true.
     */
    fun showAdministrationDialog(): Boolean {
        val selectAdministration = SelectAdministration()
        selectAdministration.show(childFragmentManager, "SelectWarehouseDialog")
        return true

    }

    /**
     * Full fetch. It starts the order fetch with refreshing and messages on, then starts the
     * recent client and material syncs unless DISABLE_AUTO_CLIENTS_SYNC or
     * DISABLE_AUTO_MATERIALS_SYNC is "1". Every task runs on the thread pool, and nothing here
     * waits for them.
     */
    fun fetchOrders() {

        fetchOrders(true, true)

        // Automatic syncing of clients and materials can be turned off by tablet settings

        if(Helper.getTabletSetting(context, "DISABLE_AUTO_CLIENTS_SYNC") != null && Helper.getTabletSetting(context, "DISABLE_AUTO_CLIENTS_SYNC") == "1") {
            Log.d("INFORMATION", "SYNC NOTHING")
        } else {
            syncLastClients()
            Log.d("INFORMATION", "SYNC LAST CLIENTS")
        }

        if(Helper.getTabletSetting(context, "DISABLE_AUTO_MATERIALS_SYNC") != null && Helper.getTabletSetting(context, "DISABLE_AUTO_MATERIALS_SYNC") == "1") {
            Log.d("INFORMATION", "SYNC NOTHING")
        } else {
            syncLastMaterials()
            Log.d("INFORMATION", "SYNC LAST MATERIALS")
        }


    }

    /**
     * Starts the notes download only while the fragment is attached and the host is not finishing.
     */
    fun fetchNotes() {
        if (isAdded && !mActivity!!.isFinishing) {
            GetTasksNotes(mActivity!!, null, null, null, null).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        }
    }



    /**
     * Starts FetchOrdersAuth on the thread pool, passing this fragment and the host twice. The
     * label update below runs at once and does not wait for the task. adminTest!! requires the
     * view to exist.
     */
    fun fetchOrders(setRefreshing: Boolean, showMessages: Boolean) {

        FetchOrdersAuth(this, setRefreshing, showMessages, mActivity, mActivity).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
        )

        // An empty or null administration leaves the label with its earlier text.
        if (MainActivity.helper.activeAdministration != null) {
            if(MainActivity.helper.activeAdministration != "") {
                adminTest!!.text = MainActivity.helper.activeAdministration
            }
        }

    }

    /**
     * Same steps as fetchOrders(setRefreshing, showMessages), but runs FetchOrderWithShadowAuth.
     */
    fun fetchOrderWithShadow(setRefreshing: Boolean, showMessages: Boolean) {

        FetchOrderWithShadowAuth(this, setRefreshing, showMessages, mActivity, mActivity
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        if (MainActivity.helper.activeAdministration != null) {
            if(MainActivity.helper.activeAdministration != "") {
                adminTest!!.text = MainActivity.helper.activeAdministration
            }
        }

    }

    /**
     * requireActivity throws IllegalStateException when the fragment is detached, so this must run
     * while attached. The opening syncs pass false where this passes true.
     */
    fun syncLastClients() {
        GetClients(requireActivity(), null, null, null, true, null)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same flag as syncLastClients, for materials.
     */
    fun syncLastMaterials() {
        GetMaterial(requireActivity(), null, null, null, true, null)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // The parameter passed to startActivityForResult will be used as requestCode in onActivityResult.
    // Only the first 16 bites will be used. Do not put OR bits higher than 15!!!!
    fun showNewWorkorder() {
        // Clears the open order so the new-order screen starts empty. Request code 1 matches the
        // first branch in onActivityResult.
        MainActivity.edit = null
        val intent = Intent(mActivity, NewWorkOrderDialog::class.java)
        intent.putExtra("setToday", true)
        startActivityForResult(intent, 1)
        actionMode?.finish()

        // Flips the floating sub-menu state: an open menu closes, and a closed one opens.
        onFloatingMenuBtnClicked()

    }

    /**
     * Passes the agenda date and time instead of setToday. Null values are put as null extras.
     */
    fun showNewWorkorder(workDate: String?, workTime: String?) {
        MainActivity.edit = null
        val intent = Intent(mActivity, NewWorkOrderDialog::class.java)
        intent.putExtra("clickedAgendaDate", workDate)
        intent.putExtra("clickedAgendaWorktime", workTime)
        startActivityForResult(intent, 1)
        actionMode?.finish()

        onFloatingMenuBtnClicked()
    }

    
    /**
     * Moves the window only when the selected day lies outside a one-week margin inside either
     * end. Counting days from the window start, a window of days 0 to 91 has a safe range of days
     * 7 to 84. Day 88 moves minDate to one month before it and maxDate to two months after it,
     * then rebuilds; day 50 changes nothing.
     */
    fun reInitAgenda() {
        // The margins are computed on clones, so the stored window is not moved by this check.
        val safeMaxDate = maxDate!!.clone() as Calendar
        safeMaxDate.add(Calendar.DATE, -7)
        val safeMinDate = minDate!!.clone() as Calendar
        safeMinDate.add(Calendar.DATE, 7)

        // If the selected date is within a week of either end, move the range around it and reload the agenda
        if (selectedCalendar!!.after(safeMaxDate) || selectedCalendar!!.before(safeMinDate)) {
            minDate = selectedCalendar!!.clone() as Calendar
            minDate!!.add(Calendar.MONTH, -1)
            maxDate = selectedCalendar!!.clone() as Calendar
            maxDate!!.add(Calendar.MONTH, 2)
            initAgenda()
        }
    }

    /**
     * Rebuilds the agenda from scratch: it collects events for the current window, re-initialises
     * the widget with them, and attaches the renderer, the scroll callback, the selection
     * callbacks and the header listeners again. It dereferences mActivity, mAgendaCalendarView and
     * mAgendaView with !!.
     */
    fun initAgenda() {
        val eventList = ArrayList<CalendarEvent>()
        fillEventList(mActivity, mActivity!!.compactCalendarView, eventList, mActivity!!.resources.getBoolean(R.bool.isTablet))

        mAgendaCalendarView!!.init(eventList, minDate, maxDate, Locale.getDefault(), this)
        mAgendaCalendarView!!.addEventRenderer(DrawableEventRenderer())

        mAgendaCalendarView!!.addScrollCallback(object : ScrollCallback {
            override fun onScrollStateChanged(scrollState: Int) {
                when (scrollState) {
                    // When scrolling stops, reInitAgenda may move the window and call initAgenda
                    // again.
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> reInitAgenda()
                }
            }
        })

        mAgendaCalendarView!!.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
            var mMenu: Menu? = null
            // Pickup planning flag of the single selected event, as read from the database.
            var pickupPlanning: String? = "0"
            override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
                actionMode = mode
                var itemID = -1L
                var event: CalendarEvent? = null
                // Positions are looked up in CalendarManager's event list. A failed lookup leaves
                // itemID at -1, and events with an id of 0 or below are not counted or added.
                try {
                    itemID = CalendarManager.getInstance().events[position].id
                    event = CalendarManager.getInstance().events[position]
                } catch (e: Exception) {
                }
                if (itemID > 0) {
                    if (checked) {
                        if (!event_list.contains(event))
                            event_list.add(event)
                    } else {
                        event_list.remove(event)
                    }
                    // The count is passed as text; three checked events give "3" to the
                    // overview_amount_selected format.
                    mode.title = getString(R.string.overview_amount_selected, event_list.size.toString() + "")
                }
                if (mMenu != null) {
                    // With exactly one selected event, return-to-ad-hoc shows only when its pickup
                    // planning is "1". In every branch delete is hidden only when
                    // DELETE_WORKORDERS_DISABLED is "1".
                    if (event_list.size == 1) {
                        pickupPlanning = DatabaseHelper.getPickupPlanning(getContext(), event_list[0]!!.id.toString() + "")
                        if (pickupPlanning != null) {
                            if (pickupPlanning == "1") {
                                mMenu!!.findItem(R.id.item_return_adhoc).isVisible = true
                                if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                                    mMenu!!.findItem(R.id.item_delete).isVisible = false
                                } else {
                                    mMenu!!.findItem(R.id.item_delete).isVisible = true
                                }
                            } else {
                                mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false
                                if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                                    mMenu!!.findItem(R.id.item_delete).isVisible = false
                                } else {
                                    mMenu!!.findItem(R.id.item_delete).isVisible = true
                                }
                            }
                        } else {
                            mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false
                            if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                                mMenu!!.findItem(R.id.item_delete).isVisible = false
                            } else {
                                mMenu!!.findItem(R.id.item_delete).isVisible = true
                            }
                        }
                    } else {
                        // With zero or several selected events, return-to-ad-hoc starts hidden and
                        // shows as soon as any selected event has pickup planning "1".
                        if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                            mMenu!!.findItem(R.id.item_delete).isVisible = false
                        } else {
                            mMenu!!.findItem(R.id.item_delete).isVisible = true
                        }
                        mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false

                        // Loop door selected_items, als deze item_return_adhoc is, geeft u deze weer. Anders verberg het
                        for (i in event_list.indices) {
                            if (DatabaseHelper.getPickupPlanning(getContext(), event_list[i]!!.id.toString() + "") != null) {
                                if (DatabaseHelper.getPickupPlanning(getContext(), event_list[i]!!.id.toString() + "") == "1") {
                                    if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                                        mMenu!!.findItem(R.id.item_delete).isVisible = false
                                    } else {
                                        mMenu!!.findItem(R.id.item_delete).isVisible = true
                                    }
                                    mMenu!!.findItem(R.id.item_return_adhoc).isVisible = true
                                }
                            }
                        }
                    }
                }
            }

            // Inflates the contextual menu and keeps it in mMenu, so later check changes can show
            // or hide items.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                actionMode = mode
                mode.menuInflater.inflate(R.menu.contextual_menu, menu)
                mMenu = menu
                if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                    menu.findItem(R.id.item_delete).isVisible = false
                }
                return true
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                actionMode = mode
                val i = item.itemId
                // Deletion goes through a confirmation dialog. InitAgendaDeleteClickListener
                // receives this fragment and the mode.
                if (i == R.id.item_delete) {
                    val builder = AlertDialog.Builder(mActivity!!)
                    builder.setTitle(getString(R.string.history_delete_worksheet))
                    builder.setMessage(getString(R.string.history_delete_confirm))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.history_delete), InitAgendaDeleteClickListener(this@GeschiedenisView, mode))
                            .setNegativeButton(getString(R.string.history_cancel), InitAgendaDismissClickListener())
                    val alert = builder.create()
                    if (!mActivity!!.isFinishing) alert.show()
                }
                // Return-to-ad-hoc also asks for confirmation first. InitAgendaResetClickListener
                // receives this fragment and the mode.
                if (i == R.id.item_return_adhoc) {
                    val builder = AlertDialog.Builder(mActivity!!)
                    builder.setTitle(getString(R.string.back_to_adhoc))
                    builder.setMessage(getString(R.string.back_to_adhoc_are_you_sure))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.reset), InitAgendaResetClickListener(this@GeschiedenisView, mode))
                            .setNegativeButton(getString(R.string.history_cancel), InitAgendaResetDismissClickListener())
                    val alert = builder.create()
                    if (!mActivity!!.isFinishing) alert.show()
                }
                if (i == R.id.item_select_all) {
                    // Item positions are checked from 0 up to the event count minus 1.
                    for (position in 0 until CalendarManager.getInstance().events.size) {
                        mAgendaView!!.agendaListView.setItemChecked(position, true)
                    }
                }
                return true
            }

            // Empties both selection lists, with errors ignored, and reloads the shared list
            // adapter.
            override fun onDestroyActionMode(mode: ActionMode) {
                actionMode = mode
                try {
                    list_item.clear()
                    event_list.clear()
                } catch (e: Exception) {
                }

                // Update de Geschiedenis lijst
                WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            }

            // Returning false tells the framework that the menu was not changed.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }
        })
        // When the pinned day header changes, the host calendar and the title move to the day of
        // the event at that position. Nothing happens while the event list is empty.
        mAgendaView!!.agendaListView.setOnStickyHeaderChangedListener(StickyListHeadersListView.OnStickyHeaderChangedListener { l, header, position, headerId ->
            if (CalendarManager.getInstance().events.size > 0) {
                val event = CalendarManager.getInstance().events[position]
                if (event != null) {
                    val selected = event.instanceDay
                    mActivity!!.compactCalendarView.setCurrentDate(selected.time)
                    setActionBarTitle(selected, selected)
                }
            }
        })
        // The autofill attribute exists only from Android 8.0 (API 26), hence the version check.
        // It excludes the agenda list and its children from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAgendaView!!.agendaListView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        // Tapping a day header clears the open order and the stored worksheet, then opens the
        // work-order screen with that day in dd-MM-yyyy form and a start time of 08:00.
        mAgendaView!!.agendaListView.setOnHeaderClickListener(object : StickyListHeadersListView.OnHeaderClickListener {
            override fun onHeaderClick(l: StickyListHeadersListView, header: View, itemPosition: Int, headerId: Long, currentlySticky: Boolean) {
                if (CalendarManager.getInstance().events.size > 0) {
                    val event = CalendarManager.getInstance().events[itemPosition]
                    if (event != null) {
                        val date_format = SimpleDateFormat("dd-MM-yyyy")
                        MainActivity.edit = null
                        clearWorksheetIfNeeded(null, true)
                        mActivity!!.switchFragement(getString(R.string.layout_frame_column_position_Work_Order).toInt(), date_format.format(event.dayReference.date), "08:00")
                    }
                }
            }
        })

        // Na de eerste layout eenmalig naar de geselecteerde datum scrollen
        // The listener removes itself after its first call, so the scroll to selectedCalendar
        // happens only after the first layout and not on later ones.
        mAgendaView!!.agendaListView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself after its first call, so this scroll happens only
                // after the first layout.
                mAgendaView!!.agendaListView.scrollToCurrentDate(selectedCalendar)
                mAgendaView!!.agendaListView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Rebinds the shared adapter and reloads its cursor. Then, only when online, it shows the
     * not-linked dialog for a missing company id, or runs the shadow-aware fetch when auto refresh
     * is on.
     */
    fun initList() {
        listview!!.adapter = null
        listview!!.adapter = WerkbonnenAdapter.getInstance(mActivity)
        WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()

        // Checked without the flag the refresh paths pass; when offline the list keeps the local
        // data only.
        if (!mActivity!!.checkInternet(false))
            return

        if (helper.getBedrijfsID() == null || helper.getBedrijfsID() == "" || helper.getBedrijfsID() == "null") {
            val builder = AlertDialog.Builder(mActivity!!)
            val spannableString = SpannableString(getString(R.string.fragment_GeschiedenisView_no_web_account_link))
            Linkify.addLinks(spannableString, Linkify.WEB_URLS)

            builder.setTitle(R.string.fragment_GeschiedenisView_not_linked)
            builder.setMessage(spannableString).setCancelable(false).setPositiveButton(
                getString(R.string.fragment_GeschiedenisView_webaccount_closed)
            ) { dialog, _ -> dialog.dismiss() }
            val alert = builder.create()
            if (!mActivity!!.isFinishing) alert.show()

            val textView = alert.findViewById<TextView>(android.R.id.message)
            textView?.movementMethod = LinkMovementMethod.getInstance()
        } else if (helper.checkBoxAutoRefresh())
            fetchOrderWithShadow(!Helper.useNewAgenda(mActivity), true)
    }

    /**
     * With force it always drops the open order and clears the stored worksheet. Without force it
     * does so only when the open order's databaseId equals databaseID as text; for example 42L
     * matches "42". In both cases, a non-null databaseID whose server worksheet id is found gets a
     * FlagWorksheet task.
     */
    fun clearWorksheetIfNeeded(databaseID: Any?, force: Boolean) {
        if (!force) {
            if (MainActivity.edit != null && MainActivity.edit.databaseId != null && MainActivity.edit.databaseId.isNotEmpty()) {
                if (databaseID != null && MainActivity.edit.databaseId == databaseID.toString()) {
                    MainActivity.edit = null
                    Helper.clearWorksheet(mActivity)
                }
            }
        } else {
            MainActivity.edit = null
            Helper.clearWorksheet(mActivity)
        }

        // The flag task runs even when the open order was left alone.
        if (databaseID != null) {
            val worksheetID = DatabaseHelper.getDatabaseWorksheetIdByDatabaseId(mActivity, databaseID.toString())
            if (worksheetID != null && worksheetID.isNotEmpty())
                FlagWorksheet(mActivity, worksheetID).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
                )
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // DIALOG
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private fun setDialogInfo(popupView: View) {
        // The adapter item at selected is a Cursor on that row, and its _id column gives the local
        // row id.
        val item = WerkbonnenAdapter.getInstance(mActivity).getItem(selected) as Cursor?
        val rowID = item!!.getInt(item.getColumnIndex("_id"))

        val worksheet = DatabaseHelper.DatabaseToWorksheet(context, rowID)

        val customerContact = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_contactpersoon)
        val customer = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_klant)
        val client = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_opdrachtgever)
        val phone = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_telefoon)
        val typeOfWork = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_type_werkzaamheden)
        val workAddress = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_werkadres)
        val workDescription = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_werkzaamheden)

        // A missing order leaves every field with its layout text.
        if (worksheet != null) {
            if (worksheet.klant != null) {
                customerContact.text = worksheet.klant.contact
                customer.text = worksheet.klant.name
                phone.text = worksheet.klant.phone
            } else {
                customerContact.text = ""
                customer.text = ""
                phone.text = ""
            }

            if (worksheet.opdrachtgever != null) {
                client.text = worksheet.opdrachtgever.name
            } else {
                client.text = ""
            }

            // LanguageConverter returns a key for known work types or an empty string. The first
            // nine characters of the key are dropped before it is looked up as a string resource.
            // An empty result shows the work type exactly as stored.
            val typeOfworkOriginalValue = LanguageConverter.getOrigValuesTypeOfWork(worksheet.typeOfWork)!!
            if (typeOfworkOriginalValue.isNotEmpty()) {
                val resource = resources.getIdentifier(
                    typeOfworkOriginalValue.substring(9), "string", requireActivity().packageName
                )
                typeOfWork.text = getString(resource)
            } else {
                // A type outside the app's built-in list is shown as the order holds it.
                typeOfWork.text = worksheet.typeOfWork
            }

            // Any exception, for example a null customer, leaves the address blank.
            try {
                workAddress.text = worksheet.klant.street + " " + worksheet.klant.streetno
            } catch (ex: Exception) {
                workAddress.text = ""
            }
            workDescription.text = worksheet.workDescription
        }
    }

    /**
     * The buttons get null listeners in the builder and real ones after show, because buttons set
     * through the builder close the dialog. This way next and previous keep the popup open and
     * refill it.
     */
    private fun showWorksheetDialog() {
        val popupView = mActivity!!.layoutInflater.inflate(R.layout.cyrebex_dialog, null)
        setDialogInfo(popupView)

        val dialog = AlertDialog.Builder(mActivity!!)
        dialog.setTitle(getString(R.string.cyrebex_dialog_header))
        dialog.setView(popupView)

        dialog.setPositiveButton(getString(R.string.cyrebex_dialog_button_open), null)
        dialog.setNeutralButton(" < " + mActivity!!.getString(R.string.cyrebex_dialog_button_previous) + " ", null)
        dialog.setNegativeButton(mActivity!!.getString(R.string.cyrebex_dialog_button_next) + " > ", null)

        val alert = dialog.create()
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            alert.dismiss()

            openWorksheet()
        }
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            // Next wraps from the last item to 0; with five items, index 4 goes to 0. With a
            // single item it always stays 0.
            val count = WerkbonnenAdapter.getInstance(mActivity).count

            if (selected == count - 1)
                selected = 0
            else
                selected++

            if (count == 1)
                selected = 0

            setDialogInfo(popupView)
        }
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // Previous wraps from 0 to count - 1; with five items, index 0 goes to 4.
            val count = WerkbonnenAdapter.getInstance(mActivity).count

            if (selected == 0)
                selected = count - 1
            else
                selected--

            if (count == 1)
                selected = 0

            setDialogInfo(popupView)
        }
    }

    /**
     * Opens the order at selected. It reads the row id first, shows loading, and runs a full sync
     * when no customers are stored locally or a basic sync otherwise. When the flows download
     * reports back, it loads the order into MainActivity.edit and switches to the work-order
     * screen. If the load fails it clears the stored worksheet and refreshes the agenda.
     */
    private fun openWorksheet() {
        val mainActivity: MainActivity? = mActivity
        val item = WerkbonnenAdapter.getInstance(mainActivity).getItem(selected) as Cursor?
        val rowID = item!!.getInt(item.getColumnIndex("_id"))

        if (isAdded) {
            loading.show()

            if (DatabaseHelper.getKlantCount(context) == 0) {
                syncAllFromAdministration {
                    loading.hide()
                    // A row id of 0 or below only hides the dialog.
                    if (rowID > 0) {
                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID)
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(context)
                            refreshAgenda()
                        } else {
                            val position: String = getString(R.string.layout_frame_column_position_Work_Order)
                            mainActivity!!.switchFragement(position.toInt())
                        }
                    }
                }
            } else {
                syncBasicFromAdministration {
                    loading.hide()
                    if (rowID > 0) {
                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID)
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(context)
                            refreshAgenda()
                        } else {
                            val position: String = getString(R.string.layout_frame_column_position_Work_Order)
                            mainActivity!!.switchFragement(position.toInt())
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // OPEN A WORKSHEET WITH ID
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheet(rowID: Long, administrationId: String) {
        // Captured in a local value so the sync callback uses the host that was present when the
        // call was made.
        val mActivity = mActivity
        if (isAdded) {
            // The active administration is switched before the sync, so authentication and
            // downloads use it.
            helper.setActiveAdministration(administrationId)
            loading.show()

            if (DatabaseHelper.getKlantCount(context) == 0) {
                syncAllFromAdministration {
                    loading.hide()
                    val rowID = rowID.toInt()
                    if (rowID > 0) {
                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID)
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(context)
                            refreshAgenda()
                        } else {
                            val position: String = getString(R.string.layout_frame_column_position_Work_Order)
                            mActivity!!.switchFragement(position.toInt())
                        }
                    }
                }
            }
            else {
                syncBasicFromAdministration {
                    loading.hide()
                    val rowID = rowID.toInt()
                    if (rowID > 0) {
                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID)
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(context)
                            refreshAgenda()
                        } else {
                            val position: String = getString(R.string.layout_frame_column_position_Work_Order)
                            mActivity!!.switchFragement(position.toInt())
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN A WORKSHEET NOTES
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheetNotes(rowID: Long, administrationId: String) {
        // The administration is switched even when the fragment is not attached. The dialog gets
        // the order number of the loaded order.
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            val worksheet: Worksheet? = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val dialog = NotesFragment()
            dialog.setWorksheetOrderNr(worksheet!!.orderNr)
            dialog.show(requireFragmentManager(), "NotesFragment")
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN A WORKSHEET DESCRIPTION
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheetDescription(id: Long, administrationId: String) {
        // Sets the administration, loads the order and shows WorkDescriptionFragment, with
        // setFromMenu called first.
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            val worksheet: Worksheet? = DatabaseHelper.DatabaseToWorksheet(context, id.toInt())

            val dialog = WorkDescriptionFragment()
            dialog.setWorksheet(worksheet)
            dialog.setFromMenu()
            dialog.show(requireFragmentManager(), "WorkDescriptionFragment")
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN AN INTERNAL WORKSHEET DESCRIPTION
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openInternalWorksheetDescription(rowID: Long, administrationId: String) {
        // Same as openWorksheetDescription but uses InternalWorkDescriptionFragment and does not
        // call setFromMenu.
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            val worksheet = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val dialog = InternalWorkDescriptionFragment()
            dialog.setWorksheet(worksheet)
            dialog.show(requireFragmentManager(), "WorkDescriptionFragment")
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN A WORKSHEET DOCUMENTS
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheetDocuments(rowID: Long, administrationId: String) {
        // The order goes into MainActivity.edit before DocumentsOverviewDialog starts. The intent
        // carries only the fromCalendar flag, no id.
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val dialogIntent = Intent(context, DocumentsOverviewDialog::class.java)
            dialogIntent.putExtra("fromCalendar", true)
            startActivity(dialogIntent)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN A WORKSHEET HISTORY
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheetHistory(rowID: Long, administrationId: String) {
        // As with the documents, the order goes into MainActivity.edit, and the history activity
        // starts without extras.
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val dialogIntent = Intent(context, HistoryClientOverviewActivity::class.java)
            startActivity(dialogIntent)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// SET BACK TO AD HOC
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun setBackToAdhoc(rowID: Long, administrationId: String) {
        // Asks for confirmation, then starts ReturnPickupWorkorderFromList for the stored order.
        // refreshAgenda is called at once and does not wait for that task; the 30-second throttle
        // may also skip it.
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(getString(R.string.back_to_adhoc))
            builder.setMessage(getString(R.string.back_to_adhoc_are_you_sure)).setCancelable(false).setPositiveButton(
                getString(R.string.reset)
            ) { _, _ ->
                if (MainActivity.edit != null)
                    ReturnPickupWorkorderFromList(context!!, MainActivity.edit!!)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                refreshAgenda()
            }.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            val alert = builder.create()
            alert.show()
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// SHOW ROUTING
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun routeWorksheet(rowID: Long, administrationId: String) {
        // Loads the order under the given administration and hands it to the routing choice.
        helper.setActiveAdministration(administrationId)

        val worksheet = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

        onAddressClicked(worksheet)
    }

    /**
     * Builds "street number, zip city". The number is left out when it is empty or when the street
     * already ends with it, case-sensitively; for example street "Street 12" with number "12"
     * stays "Street 12, ...". With coordinates and an address the user chooses in a dialog. With
     * coordinates only it navigates to "lat,lng"; otherwise it navigates to the address.
     */
    private fun onAddressClicked(cyrebex: Worksheet?) {
        if (cyrebex != null) {
            val street: String

            if (cyrebex.klant.streetno != null && cyrebex.klant.streetno != "") {
                street =
                    if (cyrebex.klant.street.endsWith(cyrebex.klant.streetno, false)) {
                        ("${cyrebex.klant.street}, ${cyrebex.klant.zip} ${cyrebex.klant.city}")
                    } else {
                        ("${cyrebex.klant.street} ${cyrebex.klant.streetno}, ${cyrebex.klant.zip} ${cyrebex.klant.city}")
                    }
            } else {
                street = ("${cyrebex.klant.street}, ${cyrebex.klant.zip} ${cyrebex.klant.city}")
            }

            val intent: Intent =
                if (cyrebex.klant.latitude != "" && cyrebex.klant.longitude != "" && street != "") {
                    showNavigateToDialog(street, cyrebex)
                    return
                } else if (cyrebex.klant.latitude != "" && cyrebex.klant.longitude != "") {
                    val location = "${cyrebex.klant.latitude},${cyrebex.klant.longitude}"
                    Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$location"))
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$street"))
                }
            startActivity(intent)
        }
    }

    /**
     * Offers navigation to the coordinates or to the address, each through a navigation intent
     * with a q= query. Always returns true.
     */
    private fun showNavigateToDialog(straat: String, cyrebex: Worksheet): Boolean {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(requireActivity().getString(R.string.navigate_to))

        builder.setMessage(getString(R.string.navigate_choose_option_description))
            .setCancelable(true)
            .setPositiveButton(
                getString(R.string.to_geolocation)
            ) { _, _ ->
                val location = "${cyrebex.klant.latitude},${cyrebex.klant.longitude}"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$location")))
            }
            .setNegativeButton(
                getString(R.string.to_address)
            ) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$straat")))
            }

        val alert = builder.create()

        // The buttons exist only once the dialog is shown, so their colours are set in the show
        // listener.
        alert.setOnShowListener {
            val color = ResourcesCompat.getColor(resources, R.color.holo_orange_light, null)
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
        }

        alert.show()

        return true
    }
    
    /**
     * Opens MaterialsOverviewDialog for the order, with this fragment as target under request code
     * 129.
     */
    fun showWorksheetMaterials(id: Long, administration: String) {
        MainActivity.helper.setActiveAdministration(administration)

        val worksheet = DatabaseHelper.DatabaseToWorksheet(this.context, id.toInt())

        val materialsOverviewDialog = MaterialsOverviewDialog();

        materialsOverviewDialog.setWorksheet(worksheet!!);

        materialsOverviewDialog.setTargetFragment(this, 129)
        materialsOverviewDialog.show(requireFragmentManager(), "MaterialsOverviewDialog")
        // Executing the pending transaction adds the dialog fragment at once, so its dialog exists
        // when it is read on the next line.
        requireFragmentManager().executePendingTransactions()
        materialsOverviewDialog.dialog!!.setOnDismissListener { materialsOverviewDialog.dismiss() }
    }

    /**
     * Opens the dialer with the customer's number through a tel: URI. ACTION_DIAL needs no call
     * permission. An empty number does nothing, and a missing dialer app is ignored.
     */
    fun callWorksheet(id: Long, administration: String){
        MainActivity.helper.setActiveAdministration(administration)

        val worksheet = DatabaseHelper.DatabaseToWorksheet(this.context, id.toInt())

        try {
            if (worksheet!!.klant.phone != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", worksheet.klant.phone, null)
                    )
                )
            }
        } catch (ex: ActivityNotFoundException) {
            // No application can handle this request.
        }
    }

    /**
     * Asks for confirmation, then unlinks the open order if it is this one, deletes the local row,
     * shows a toast and rebuilds the agenda. affectedRows is 1 after a delete without an exception
     * and 0 after one, in which case no toast shows.
     */
    fun deleteWorksheet(worksheetId: Long, administration: String) {
        MainActivity.helper.setActiveAdministration(administration)

            val builder = AlertDialog.Builder(mActivity!!)
            builder.setTitle(getString(R.string.history_delete_worksheet))
            builder.setMessage(getString(R.string.history_delete_confirm))
                .setCancelable(false)

                .setPositiveButton(getString(R.string.history_delete)) { dialog, _ ->
                    var affectedRows = 0
                    try {
                        // Runs before the delete, so the flag lookup inside can still find the
                        // row's server worksheet id.
                        clearWorksheetIfNeeded(worksheetId, force = false)
                        DatabaseHelper.deleteCyrebex(
                            mActivity!!.appContext,
                            worksheetId.toInt()
                        )
                        affectedRows = 1
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    when {
                        affectedRows == 1 -> {
                            ToastHelper.makeText(
                                this.context,
                                getString(R.string.workorder_deleted)
                            )
                                .show()
                        }
                        affectedRows > 1 -> {
                            ToastHelper.makeText(
                                this.context,
                                getString(R.string.workorders_deleted, "$affectedRows")
                            )
                                .show()
                        }
                    }
                    // Rebuilds the agenda directly, without the refreshAgenda throttle.
                    initAgenda()
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.history_cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
            val alert = builder.create()
            if (!mActivity!!.isFinishing) {
                alert.show()
            }
    }

    /**
     * Maps a spinner position to a condition and both stores and returns it. Position 1 gives
     * status 'Klaargezet', 2 gives 'Bewaard', 3 gives either of those, and 4 gives 'Verzonden',
     * 'Afgehandeld' or 'Compleet'. Position 5 keeps orders whose workDate is today. Every other
     * position, including 0, clears the filter.
     */
    private fun filterBy(filternumber: Int): String {
            when (filternumber) {
                1 -> {
                    //om in te plannen te zien
                    filter = " AND status = 'Klaargezet'"
                }
                2 -> {
                    //om bewaard te zien
                    filter = " AND status = 'Bewaard'"
                }
                3 -> {
                    filter = " AND ( status = 'Klaargezet' OR status = 'Bewaard' ) "
                }
                4 -> {
                    filter = " AND ( status = 'Verzonden' OR status = 'Afgehandeld' OR status = 'Compleet' ) "
                }
                5 -> {
                    // workDate is compared as text, so it matches only when stored in the same
                    // dd-MM-yyyy form.
                    val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
                    val c = Calendar.getInstance()
                    val formattedDate = simpleDateFormat.format(c.time)
                    filter = " AND workDate = '" + formattedDate + "'"
                }
                else -> {
                    filter = ""
                }
            }
        return filter
    }

    /**
     * Collects agenda events for the current window and appends them to eventList. Each
     * shadow-planned order replaces the normal entries with the same worksheetId; for example
     * normal A and B plus shadow B' give A and B'. Notes within six months of now are added when
     * SHOW_NOTES is "1". Every event that is not completed also becomes a dot on the compact
     * calendar.
     */
    fun fillEventList(
        context: Context?,
        calendarView: CompactCalendarView?,
        eventList: MutableList<CalendarEvent>,
        isTablet: Boolean
    ) {
        val listToOpen: MutableList<CalendarEvent> = mutableListOf()
        var tempList: MutableList<CalendarEvent> = mutableListOf()
        val worksheets = context?.let {
            DatabaseHelper.getWorksheetsForPeriod(
                it,
                this,
                minDate!!,
                maxDate!!,
                isTablet
            )
        }
        // Rows whose shadowPlanned is neither "1" nor "0" fall into neither list and are left out.
        val shadoneddays = worksheets?.filter { it.shadowPlanned == "1" }
        val normaldays = worksheets?.filter { it.shadowPlanned == "0" }

        tempList.addAll(
            normaldays
                ?: listOf()
        ) //hier zijn worksheets dingen opslaan die in dezelfde tijd zijn geplanned

        // A shadow-planned worksheet replaces the normal entry of the same worksheet (same
        // worksheetId), so an order planned both ways shows once; other orders stay.
        shadoneddays?.forEach {
            tempList.removeAll(SameWorksheetPredicate(it))
        }

        tempList.addAll(
            shadoneddays ?: listOf()
        ) //add the shadow-planned ones.

        listToOpen.addAll(
            tempList
        ) //add potential worksheets to open

        var notes: List<CalendarEvent>? = context?.let { DatabaseHelper.getNotesToOverview(it) }
        // Both bounds come from the current time, and Calendar month arithmetic clamps the day, so
        // a start on day 31 lands on the last day of a shorter target month.
        val sixMonthsLater = incrementDateBySix(Date())
        val sixMonthsEarlier = decrementDateBySix(Date())

        // Both bounds are exclusive, so a note at exactly one of them is dropped.
        notes = notes?.filter { it.startTime.timeInMillis < sixMonthsLater!! && it.startTime.timeInMillis > sixMonthsEarlier!! }

        if(Helper.getTabletSetting(context, "SHOW_NOTES") != null && Helper.getTabletSetting(context, "SHOW_NOTES") == "1")
            if (notes != null && notes.isNotEmpty()) listToOpen.addAll(notes)


        if (calendarView != null) {

            // Clears the existing dots first, so repeated builds do not stack them.
            calendarView.removeAllEvents()
            for (event in listToOpen) {
                // The cast requires every event, notes included, to be a DrawableCalendarEvent.
                if (!(event as DrawableCalendarEvent).isCompleted) {
                    if (isAdded && !mActivity!!.isFinishing) {
                        calendarView.addEvent(
                            Event(
                                ResourcesCompat.getColor(
                                    mActivity!!.resources,
                                    R.color.holo_orange_light,
                                    null
                                ),
                                event.startTime.timeInMillis,
                                "Some extra data that I want to store."
                            )
                        )
                    }
                }
            }
        }

        // eventList receives the same events as the calendar dots, including completed ones.
        eventList.addAll(listToOpen)
    }

    private fun incrementDateBySix(date: Date): Long? {
        val cal = Calendar.getInstance(); // creates calendar
        cal.time = date; // sets calendar time/date
        cal.add(Calendar.MONTH, 6); // adds six months
        return cal.timeInMillis;
    }

    private fun decrementDateBySix(date: Date): Long? {
        val cal = Calendar.getInstance(); // creates calendar
        cal.time = date; // sets calendar time/date
        cal.add(Calendar.MONTH, -6); // subtracts six months
        return cal.timeInMillis;
    }

    /**
     * Only logs; a selected day is handled through the host calendar listener and the header
     * listeners instead.
     */
    override fun onDaySelected(dayItem: IDayItem) {
        System.out.println("ScrolledToDateDay")
    }

    /**
     * Entry point for taps on agenda events. For an id above 0 it loads that local row; if the row
     * is missing, it looks the row up again by worksheetId and opens that, and if that fails too
     * it refreshes the agenda. For an id of 0 or below it opens a new order for that day at 08:00.
     * A full or basic sync runs first, as in openWorksheet().
     */
    override fun onEventClick(event: CalendarEvent) {
        loading.show()
        val main = mActivity
        if(this.isAdded) {
            MainActivity.helper.setActiveAdministration(event.administration)

            // No customers stored locally means the full sync, which also downloads clients and
            // materials.
            if(DatabaseHelper.getKlantCount(context) == 0) {
                this.syncAllFromAdministration {
                    loading.hide()

                    if (event.id.toInt() > 0) {

                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(this.context, event.id.toInt())
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(this.context)
                            // A fallback by server worksheet id covers a local row id that no
                            // longer loads.
                            val lokaalId = DatabaseHelper.getDatabaseIdByWorksheetId(this.context, event.worksheetId)

                            if(lokaalId != null) {
                                MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(this.context, lokaalId.toInt())
                                if (MainActivity.edit != null)
                                    main!!.switchFragement(
                                        getString(R.string.layout_frame_column_position_Work_Order).toInt()
                                    )
                            } else {
                                //no local worksheet found, refresh the agenda.
                                this.refreshAgenda()
                            }
                        } else {
                            main!!.switchFragement(
                                getString(R.string.layout_frame_column_position_Work_Order).toInt()
                            )
                        }
                    } else {
                        MainActivity.edit = null

                        val dateFormatter = SimpleDateFormat("dd-MM-yyyy")
                        mActivity!!
                            .switchFragement(
                                getString(R.string.layout_frame_column_position_Work_Order).toInt(),
                                dateFormatter.format(event.dayReference.date), "08:00"
                            )
                    }
                }
            } else {
                this.syncBasicFromAdministration {
                    loading.hide()

                    if (event.id.toInt() > 0) {

                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(this.context, event.id.toInt())
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(this.context)
                            val lokaalId = DatabaseHelper.getDatabaseIdByWorksheetId(this.context, event.worksheetId)

                            if(lokaalId != null) {
                                MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(this.context, lokaalId.toInt())
                                if (MainActivity.edit != null)
                                    main!!.switchFragement(
                                        getString(R.string.layout_frame_column_position_Work_Order).toInt()
                                    )
                            } else {
                                //no local worksheet found, refresh the agenda.
                                this.refreshAgenda()
                            }
                        } else {
                            main!!.switchFragement(
                                getString(R.string.layout_frame_column_position_Work_Order).toInt()
                            )
                        }
                    } else {
                        MainActivity.edit = null

                        val dateFormatter = SimpleDateFormat("dd-MM-yyyy")
                        mActivity!!
                            .switchFragement(
                                getString(R.string.layout_frame_column_position_Work_Order).toInt(),
                                dateFormatter.format(event.dayReference.date), "08:00"
                            )
                    }
                }
            }
        }
    }

    /**
     * Authenticates, then starts every reference-data download in parallel on the thread pool,
     * including info, materials, clients, ad hoc orders and forms. onFinish is tied to GetFlows
     * alone, so it can run before the other downloads end. The sync time is stored right after the
     * tasks start.
     */
    private fun syncAllFromAdministration(onFinish: () -> Unit) {
        Auth(activity, null, false, null, null, false, object : AsyncResponse {
            override fun processFinish(authResponse: String?) {
                GetInfo(activity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.helper.getUDID())

                activity?.let {
                    GetMaterial(it, null, null, null, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                activity?.let {
                    GetClients(it, null, null, null, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                GetTabletDataMessage(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetEmployees(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetHourTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPaymentMethods(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkStatus(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPriorities(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetErrors(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                activity?.let {
                    GetSkills(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                activity?.let {
                    GetAdhocWorkorders(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                activity?.let {
                    GetWarehouses(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                GetSolutions(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetInvoiceTransactionTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // Only the flows download calls back; its result string is not checked before
                // onFinish runs.
                GetFlows(activity, object : AsyncResponse {
                    override fun processFinish(flowsResponse: String?) {
                        onFinish()
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetSnippets(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetVat(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetProjects(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetTabletSettings(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetCustomFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetForms(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialCategories(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetClientAddresses(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetContacts(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // Stores the start time in yyyy-MM-dd HH:mm:ss form using the default locale.
                Helper.setSuccesfullSyncTime(activity, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same as syncAllFromAdministration, but without info, tablet data message, materials,
     * clients, ad hoc orders and forms. It passes false to the address and contact downloads and
     * stores no sync time.
     */
    private fun syncBasicFromAdministration(onFinish: () -> Unit) {
        Auth(activity, null, false, null, null, false, object : AsyncResponse {
            override fun processFinish(authResponse: String?) {
                GetEmployees(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetHourTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPaymentMethods(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkStatus(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPriorities(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetErrors(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                activity?.let {
                    GetSkills(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                activity?.let {
                    GetWarehouses(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                GetSolutions(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetInvoiceTransactionTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetFlows(activity, object : AsyncResponse {
                    override fun processFinish(flowsResponse: String?) {
                        onFinish()
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetSnippets(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetVat(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetProjects(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetTabletSettings(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetCustomFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialCategories(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetClientAddresses(activity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetContacts(activity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    /**
     * Only logs; the scroll position is handled through the sticky-header listener.
     */
    override fun onScrollToDate(calendar: Calendar) {
        println("ScrolledToDate")
    }

    override fun onEventLongClick(event: CalendarEvent) {
    }

    /**
     * Always stores cal as the selected day, even when the fragment is not added. In agenda mode
     * the title is the fragment title, " - " and the day as dd-MM-yyyy, and the subtitle is the
     * full month name, both in the default locale. In list mode both are cleared. In agenda mode
     * both arguments must be non-null.
     */
    fun setActionBarTitle(cal: Calendar?, selectedMonth: Calendar?) {
        selectedCalendar = cal
        if (isAdded) {
            if (Helper.useNewAgenda(mActivity)) {
                mActivity!!.setActionBarTitle(
                        mActivity!!.getString(R.string.fragment_GeschiedenisView_title) + " - " + SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(cal!!.time),
                        SimpleDateFormat("MMMM", Locale.getDefault()).format(selectedMonth!!.time), true)
            } else {
                mActivity!!.setActionBarTitle("", "", false)
            }
        }
    }

    /**
     * Handles only RESULT_OK. Request 2 is the scan started by openCamera.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Log.d("Huh?", "Fix")
            }
            // A scanned object QR code opens the workorder overview of that object
            if (requestCode == 2 && data != null) {
                // Two QR forms are accepted, each with a serial-number key or a code key. The
                // first must start with a fixed prefix, which is removed together with the key.
                // The second may appear anywhere, and the text before it is dropped as well. Other
                // results are ignored.
                val scanResult = data.getStringExtra("SCAN_RESULT")
                if (scanResult!!.startsWith("https://portal.fieldsheet.example/qr.php")) {
                    var code: String = ""
                    if (scanResult.contains("obj_serialnumber")) {
                        code = scanResult.replace("https://portal.fieldsheet.example/qr.php?obj_serialnumber=", "")
                    } else if (scanResult.contains("obj_code")) {
                        code = scanResult.replace("https://portal.fieldsheet.example/qr.php?obj_code=", "")
                    }
                    var objectbool = false
                    // The code is looked up through getObjectBySerialNr whichever key it came
                    // from. No match shows a long toast.
                    val objectheld = DatabaseHelper.getObjectBySerialNr(code, context)
                    if (objectheld != null) {
                        objectbool = true
                    }
                    if (!objectbool) {
                        Toast.makeText(context, "Object niet gevonden", Toast.LENGTH_LONG).show()
                    } else {
                        // For a found object it starts the ad hoc download in the background and
                        // opens the object's order overview under request code 3 without waiting,
                        // using the object's own code. It then ends any selection.
                        GetAdhocWorkorders(mActivity!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        val intent = Intent(mActivity, ScannedObjectWorkorderOverviewDialog::class.java)
                        intent.putExtra("objectCode", objectheld!!.getObjCode())
                        startActivityForResult(intent, 3)
                        if (actionMode != null) {
                            actionMode!!.finish()
                        }
                    }
                } else if (scanResult.contains("scan-host.example/qr.php")) {
                    var code: String = ""
                    if (scanResult.contains("obj_serialnumber")) {
                        // replaceBefore drops everything before the marker, and the replace then
                        // removes the marker, leaving only the value.
                        code = scanResult.replaceBefore("scan-host.example/qr.php?obj_serialnumber=", "").replace("scan-host.example/qr.php?obj_serialnumber=", "")
                    } else if (scanResult.contains("obj_code")) {
                        code = scanResult.replaceBefore("scan-host.example/qr.php?obj_code=", "").replace("scan-host.example/qr.php?obj_code=", "")
                    }
                    var objectbool = false
                    val objectheld = DatabaseHelper.getObjectBySerialNr(code, context)
                    if (objectheld != null) {
                        objectbool = true
                    }
                    if (!objectbool) {
                        Toast.makeText(context, "Object niet gevonden of gekoppeld aan huidige klant", Toast.LENGTH_LONG).show()
                    } else {
                        GetAdhocWorkorders(mActivity!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        val intent = Intent(mActivity, ScannedObjectWorkorderOverviewDialog::class.java)
                        intent.putExtra("objectCode", objectheld!!.getObjCode())
                        startActivityForResult(intent, 3)
                        if (actionMode != null) {
                            actionMode!!.finish()
                        }
                    }
                }
            }
        }


    }

    private fun checkGeneralDialogShow() {
    }
}
