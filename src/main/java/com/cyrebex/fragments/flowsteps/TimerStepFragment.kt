/*
 * Runs one workflow step that starts and stops a working or travel timer for the current
 * worksheet, with breaks, optional location checks and a hand-off to hour registration.
 * onCreateView reads the step parameters, binds the views and puts one click handler on the
 * progress bar. That handler branches on two things: whether Helper.getTimer already returns a
 * start for this worksheet and timer type, and whether the step status contains START or STOP.
 * startTimer and stopTimer redraw the bar and run or cancel the per-second display runnables; when
 * enabled, they compare the last known device position with the customer location, and
 * outsideRange and gpsMissing carry the result back to the caller. Break state is kept through
 * Helper and shown by runnables on handler or breakHandler, and reInit rebuilds the display from
 * that stored state. A stop opens AddHoursActivity (request 1) or the employee selector first
 * (request 3), and onActivityResult then moves the workflow on.
 */
package com.cyrebex.fragments.flowsteps

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList

import butterknife.BindView
import butterknife.ButterKnife

import com.google.android.material.snackbar.Snackbar
import com.cyrebex.R
import com.cyrebex.activities.AddHoursActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.asynctasks.FlagWorksheetWithMessage
import com.cyrebex.asynctasks.GetTravelKilometers
import com.cyrebex.asynctasks.SendWorkOrderInterim
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.Helper
import com.cyrebex.data.TimerController
import com.cyrebex.fragments.EmployeeSelectorStandardDialog2
import com.cyrebex.objects.Employee
import com.cyrebex.objects.ShadowEmployee
import com.cyrebex.objects.Worker
import com.cyrebex.workflow.MultiPaneWorkflowActivity

import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Hosted by either a MultiPaneWorkflowActivity or a WorkflowDetailActivity. isFlowMultiPane picks
 * which one receives showNextStep, and onActivityResult casts the host to that type with a plain
 * cast, so a host of any other type throws there.
 */
class TimerStepFragment : BaseWorkflowFragment() {

    /**
     * Assigned only in getLocation. removeLocationListeners reads it without a null check, but
     * only inside its loop, so with no registered listeners it is never touched.
     */
    lateinit var locationManager: LocationManager
    private var locationListener: LocationListener? = null
    /**
     * Each listener created by requestLocationUpdates adds itself here from its init block. This
     * list is how removeLocationListeners can unregister them before new ones are added and when
     * the view is destroyed.
     */
    private val locationListeners = ArrayList<LocationListener>()
    /**
     * Last known GPS position. getLocation keeps the previous value when the provider returns
     * null, so it can be older than the current position. The radius checks prefer it over
     * locationNetwork, and getAddress("OVERIG") needs it non-null.
     */
    private var locationGps: Location? = null
    private var locationNetwork: Location? = null
    /**
     * Whether each provider was enabled at the last getLocation call. When both are false, control
     * goes to the permission prompt instead of reading positions.
     */
    private var hasGps = false
    private var hasNetwork = false
    /**
     * Shared result of the latest radius check in startTimer or stopTimer. It is set to true only
     * there, and only when showMgs is true. Callers read it right after the call to decide whether
     * a stop may go on.
     */
    private var outsideRange: Boolean = false
    /**
     * Set by startTimer and stopTimer when the location check is active and neither position field
     * holds a value. Together with outsideRange it blocks starting or stopping.
     */
    private var gpsMissing: Boolean = false
    /**
     * Built in onCreateView from MainActivity.helper.worker before initSelectedEmployees runs,
     * which needs its number. Stays null when there is no worker.
     */
    var loggedInEmployee: Employee? = null
    private var isFlow = false
    private var isFlowMultiPane = false
    /**
     * Start calendar handed to the most recent startTimer call.
     */
    internal var startCal: Calendar? = null

    /**
     * flowStepParameter1. Only substring tests for START and STOP are made, so a value holding
     * both words takes both meanings wherever they are tested.
     */
    private var formParamTimerStatus = ""
    /**
     * flowStepParameter2. "WORKING" selects TimerController.TIMER_WORKING as the timer key, and
     * any other value, including "TRAVEL" or an empty string, selects TIMER_TRAVEL. Several
     * branches also compare it to "TRAVEL" directly.
     */
    private var formParamTimerType = ""
    /**
     * flowStepParameter3. "0" opens AddHoursActivity with its view after a stop; any other value
     * registers hours without the view. "1" on a TRAVEL step with status exactly START or STOP
     * also records the device position.
     */
    private var formParamAddAutomatically = ""
    private var formParamSkipTimer = ""

    /**
     * True unless flowStepParameter4 is exactly "0", so an empty string also turns skipping on.
     * verifyStep then lets the step pass while no timer is stored.
     */
    private var SKIP_TIMER_SETTING = false

    /**
     * flowStepParameter5. "1" sends an automatic stop through the employee selector before hours
     * are added.
     */
    private var formParamShowEmployeeDialog = ""

    /**
     * Re-read from the tablet setting LOC_ACTIVE_START on every startTimer call; only "1" turns
     * the radius check on.
     */
    private var startTimerLocationCheck = false
    /**
     * Read from LOC_ACTIVE_STOP in stopTimer. When false, the stop paths in onCreateView go on
     * even if outsideRange or gpsMissing is set.
     */
    private var stopTimerLocationCheck = false

    private var title = ""
    private var currentWorker: Worker? = null

    /**
     * Keeps saveCurrentStopLocation from asking for permission again while a request is pending.
     * onRequestPermissionsResult resets it when the result for PERMISSION_REQUEST arrives.
     */
    private var permissionRequested: Boolean = false

    /**
     * Both location permissions. checkPermission requires every entry, so holding only coarse
     * location counts as not granted.
     */
    private var permissions: Array<String> = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Request code shared by both requestPermissions(permissions, PERMISSION_REQUEST) calls and
     * matched in onRequestPermissionsResult.
     */
    private val PERMISSION_REQUEST = 10

    /**
     * Hidden for WORKING steps. Its button opens the route to the customer through showRoute.
     */
    @BindView(R.id.navigateContainer) @JvmField var navigateContainer: LinearLayout? = null
    @BindView(R.id.navigateButton) @JvmField var navigateButton: Button? = null

    @BindView(R.id.toolbarTitle)
    @JvmField
    var toolbarTitle: TextView? = null

    @BindView(R.id.timerStatusText)
    @JvmField
    var timerStatusText: TextView? = null

    @BindView(R.id.timerBackBtn)
    @JvmField
    var timerBackBtn: TextView? = null

    @BindView(R.id.workAddressTimer)
    @JvmField
    var workAddressTimer: TextView? = null

    /**
     * Acts as the start/stop button. Its indeterminate drawable is swapped between running,
     * stopped and paused images, and its click listener holds every timer action of the step.
     */
    @BindView(R.id.timerProgressBar)
    @JvmField
    var timerProgressBar: ProgressBar? = null

    /**
     * Shows elapsed time as HH:mm:ss, written by the runnables below or by the inline runnable in
     * startTimer.
     */
    @BindView(R.id.timerProgressText)
    @JvmField
    var timerProgressText: TextView? = null

    /**
     * Main-looper handler carrying the working/travel tick runnables and BreakElapsedRunnable, so
     * they run on the UI thread and can touch views. destroy() clears it, and each restart of the
     * display clears it first so only one tick runs.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Separate main-looper handler used only for BreakReinitRunnable. Clearing handler leaves a
     * restored break display running until breakHandler is cleared too.
     */
    val breakHandler = Handler(Looper.getMainLooper())


    /**
     * Wires the step in a fixed order: controller setup, view binding, argument reading, logged-in
     * employee, visible texts, employee selection, then reInit. reInit needs both the bound
     * progress bar and the parsed timer type.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_step_timer, container, false)

        // Runs before ButterKnife.bind, so TimerController.setup receives the fragment while its
        // bound view fields are still null.
        setupTimer()

        ButterKnife.bind(this, view)

        // With isFlow true and a host that is not multipane, a back button is shown that forwards
        // to the activity's back handling.
        isFlow = requireArguments().getBoolean("isFlow")



        // Each of these argument keys must be present; the !! throws NullPointerException when one
        // is missing.
        formParamTimerStatus = requireArguments().getString("flowStepParameter1")!!
        formParamTimerType = requireArguments().getString("flowStepParameter2")!!
        formParamAddAutomatically = requireArguments().getString("flowStepParameter3")!!
        formParamSkipTimer = requireArguments().getString("flowStepParameter4")!!
        formParamShowEmployeeDialog = requireArguments().getString("flowStepParameter5")!!
        title = requireArguments().getString("flowStepTimerTitle")!!

        // The worker is copied only when present, so with no MainActivity.helper.worker both
        // currentWorker and loggedInEmployee stay null.
        val worker = MainActivity.helper.worker
        if (worker != null){
            currentWorker = worker
        }
        currentWorker?.let {
            // The fourth constructor argument is the constant 1; the other fields come straight
            // from the worker.
            loggedInEmployee = Employee(
                it.employeeName,
                it.employeeLastname,
                it.employeeNr,
                1,
                it.skills

            )
        }

        // An empty title leaves the layout's own toolbar text in place.
        if (title != ""){

            toolbarTitle!!.text = title

        }



        // Decides which host receives showNextStep, both after a start here and in
        // onActivityResult.
        isFlowMultiPane = activity is MultiPaneWorkflowActivity

        if (isFlow && !isFlowMultiPane){
            timerBackBtn!!.visibility = View.VISIBLE
            timerBackBtn!!.setOnClickListener {requireActivity().onBackPressed()}
        }

        //Change the visit address

        val firstEdit = MainActivity.edit
        // The worksheet's own address fields are used when customerStreet is not empty. Otherwise
        // the customer record is used, formatted with a comma after the street.
        if (firstEdit.customerStreet != ""){

            workAddressTimer!!.text = firstEdit.customerStreet + " " + firstEdit.customerZIP + " " + firstEdit.customerCity

        }else{

            workAddressTimer!!.text = firstEdit.klant.street + ", " + firstEdit.klant.zip + " " + firstEdit.klant.city

        }



        // Travel steps keep the navigate button; working steps hide it.
        if (formParamTimerType == "WORKING"){

            navigateContainer!!.visibility = View.GONE

        }

        // Must come after loggedInEmployee is built, because it adds that employee or looks it up
        // by number.
        initSelectedEmployees()

        SKIP_TIMER_SETTING = formParamSkipTimer != "0"

        navigateButton!!.setOnClickListener {

            showRoute()

        }

        // Restores the display from stored timer and break state before the click listener exists,
        // so reopening the step at once shows a running timer or break.
        reInit()

        // Read-only case: a worksheet with status "Verzonden" that is not a shadow order, or that
        // is owned by the current worker, gets no click handler. verifyStep uses the inverse of
        // this test to decide whether to check the timer.
        if (MainActivity.edit.status == "Verzonden" && (MainActivity.edit.shadowOrder != "1" || MainActivity.edit.worksheetOwner == MainActivity.helper.worker.employeeNr)) {

            timerProgressBar!!.setOnClickListener(null)

        } else {

            // Every press first looks up the stored start for this worksheet and timer type. Null
            // selects the start branch; a value selects the stop and break branches.
            timerProgressBar!!.setOnClickListener { v ->

                val startTimerCheck = Helper.getTimer(context, MainActivity.edit.worksheet_id ?: "", if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL)

                // A STOP-only step pressed with nothing stored falls to the snackbar below, and a
                // status with neither word does nothing.
                if (startTimerCheck == null) {

                    // Start branch: the start time is stored under the selected timer type and
                    // worksheet, then the display starts.
                    if (formParamTimerStatus.contains("START")) {

                        // One calendar serves both as the stored start and as the display's start,
                        // so the two always agree.
                        val calendar: Calendar = Calendar.getInstance()

                        val worksheetId: String? = MainActivity.edit.worksheet_id
                        if (worksheetId != null) {
                            // The selected timer type is recorded for this worksheet next to the
                            // start, using the same WORKING/TRAVEL mapping.
                            Helper.setSelectedTimer(
                                activity,
                                if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL,
                                worksheetId
                            )
                            Helper.setTimer(
                                context, calendar, worksheetId, if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL
                            )
                        } else {
                            Helper.setSelectedTimer(
                                activity,
                                if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL,
                                ""
                            )
                            // Without a worksheet id, setSelectedTimer gets an empty-string key
                            // and setTimer is called with the calendar alone, so the timer type is
                            // not part of that key.
                            Helper.setTimer(context, calendar)
                        }


                        // showMgs is true here, so a failed location check shows its dialog and
                        // removes the stored start again inside startTimer.
                        startTimer(
                            activity,
                            timerProgressBar,
                            timerProgressText,
                            calendar,
                            false,
                            MainActivity.edit.klant.latitude, MainActivity.edit.klant.longitude, true
                        )

                        // A status with only START moves on through proceed(). One that also
                        // contains STOP stays, waiting for a later stop press.
                        if (!formParamTimerStatus.contains("STOP")) {

                            proceed()

                        }

                        // Only a status of exactly "START" on a travel step with automatic hours
                        // records the device start position, which later feeds the travel
                        // addresses and the distance.
                        if (formParamTimerStatus == "START" && formParamTimerType == "TRAVEL" && formParamAddAutomatically == "1") {
                            saveCurrentStartLocation()
                        }

                        //SET WORKSHEET TO IN_PROGRESS
                        TimerController.setWorkStatus("Start")

                        // After one second the host shows the next step, for either host type. A
                        // host of some other type is skipped by the as? casts.
                        Handler(Looper.getMainLooper()).postDelayed({

                            if (isFlowMultiPane){

                                (activity as? MultiPaneWorkflowActivity)?.showNextStep()

                            }else{

                                (activity as? WorkflowDetailActivity)?.showNextStep()

                            }


                        }, 1000)

                    } else if (formParamTimerStatus.contains("STOP")) {
                        // A STOP-only step with no stored start only tells the user to start
                        // first.
                        Snackbar.make(
                            v, getString(R.string.start_timer_before_stop), Snackbar.LENGTH_LONG
                        )
                            .show()
                    }

                } else {

                    // Stop branch with a running timer. An active break must be ended through a
                    // dialog first. Otherwise a TRAVEL timer stops at once, and other types get a
                    // choice between a break and stopping.
                    if (formParamTimerStatus.contains("STOP")) {
                        // Break state is keyed by worksheetId, while the timer itself is keyed by
                        // worksheet_id.
                        val worksheetId = MainActivity.edit.worksheetId
                        //Check if break is active.
                        val breakActive = Helper.getBreakTimerActive(
                            activity, worksheetId
                        )
                        if (breakActive) {

                            val alertDialog = AlertDialog.Builder(requireActivity())

                            val positive = getString(R.string.stop_break)

                            alertDialog.setTitle(getString(R.string.timer_choice))

                            alertDialog.setMessage(getString(R.string.make_choice))

                            // Ending a break records the interval from the stored break start to
                            // now in the break list, clears the active flag, restores the status
                            // text and restarts the elapsed display.
                            alertDialog.setPositiveButton(positive) { dialog, _ ->

                                val breakTimer = Helper.getBreakTimer(
                                    activity, worksheetId
                                )
                                // The break end is taken now; the list entry pairs it with the
                                // stored break start.
                                val breakCalendar = Calendar.getInstance()
                                Helper.addToBreakList(
                                    activity, breakTimer, breakCalendar, worksheetId
                                )
                                Helper.clearBreakTimerActive(
                                    activity, worksheetId
                                )

                                if (formParamTimerType == "WORKING") {
                                    timerStatusText?.text = getString(R.string.work)
                                } else {
                                    timerStatusText?.text = getString(R.string.travel)
                                }

                                // Stops a restored break display that reInit may have posted on
                                // breakHandler.
                                breakHandler.removeCallbacksAndMessages(null)

                                //Start timer again
                                val timeDifference = breakCalendar.timeInMillis - breakTimer.timeInMillis
                                // Only whole seconds are kept: a 95,432 ms break gives seconds 95,
                                // and setBreak receives 95,000 ms.
                                val seconds = timeDifference / 1000
                                val finalHours = seconds / 60 / 60 / 24
                                Helper.setBreak(
                                    v.context, seconds * 1000, worksheetId
                                )

                                // The shared progress bar goes back to the running image. The new
                                // drawable takes the old one's bounds, because a drawable fresh
                                // from resources starts with empty bounds.
                                if (TimerController.progressBar != null) {
                                    val bounds = TimerController.progressBar!!.indeterminateDrawable.bounds
                                    val drawable = ResourcesCompat.getDrawable(
                                        requireActivity().resources, R.drawable.timer_running, null
                                    )

                                    drawable?.bounds = bounds

                                    TimerController.progressBar!!.indeterminateDrawable = drawable
                                }

                                // Clearing handler first removes BreakElapsedRunnable, so the
                                // restarted StartTimerRunnable is the only tick. It counts from
                                // the original start, so the break time stays inside the shown
                                // elapsed time.
                                destroy()
                                handler.post(StartTimerRunnable(startTimerCheck, timerProgressText, this, 1000))
                            }
                            val negative = getString(R.string.main_close)

                            alertDialog.setNegativeButton(negative) { dialog, _ -> dialog.cancel() }

                            val alert = alertDialog.create()

                            // Button colors are applied after show(), because getButton returns
                            // the dialog's buttons only once it has been shown.
                            alert!!.show()

                            alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(), R.color.outsmart_secondary
                                    )
                                )
                            alert.getButton(
                                DialogInterface.BUTTON_POSITIVE
                            ).setTypeface(null, Typeface.BOLD)
                            alert.getButton(
                                DialogInterface.BUTTON_NEGATIVE
                            ).setTextColor(
                                ContextCompat.getColor(
                                    requireContext(), R.color.outsmart_secondary
                                )
                            )
                            alert.getButton(
                                DialogInterface.BUTTON_NEGATIVE
                            ).setTypeface(null, Typeface.BOLD)

                        } else {

                            // TRAVEL stops without offering a break. stopTimer skips the radius
                            // check for this type, so the gate below depends only on earlier state
                            // and on LOC_ACTIVE_STOP.
                            if (formParamTimerType == "TRAVEL"){

                                stopTimer(
                                    activity,
                                    timerProgressBar,
                                    timerProgressText,
                                    MainActivity.edit.klant.latitude, MainActivity.edit.klant.longitude, true
                                )

                                // Goes on when the last location check passed or the stop check is
                                // off. Otherwise stopTimer has already shown why the timer keeps
                                // running.
                                if ((!outsideRange && !gpsMissing) || !stopTimerLocationCheck) {

                                    // The start must be read before clearTimer below removes it;
                                    // the stop is the current time.
                                    val startTimer = Helper.getTimer(context, MainActivity.edit.worksheet_id ?: "", if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL)
                                    val stopTimer = Calendar.getInstance()

                                    // Both calendars pass through Helper.roundCalendarsByInterval
                                    // before anything else reads them, so the extras below carry
                                    // its result.
                                    Helper.roundCalendarsByInterval(
                                        context, startTimer, stopTimer
                                    )

                                    // Clearing the stored start is what lets verifyStep accept a
                                    // STOP step, and it makes the next press take the start
                                    // branch.
                                    val timerWorksheetId = MainActivity.edit.worksheet_id
                                    if (timerWorksheetId != null) {
                                        Helper.clearTimer(
                                            v.context, timerWorksheetId, if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL
                                        )
                                    } else {

                                        Helper.clearTimer(v.context, "")

                                    }

                                    // Ends the working/travel tick on handler.
                                    destroy()
                                    if (formParamTimerStatus == "STOP" && formParamTimerType == "TRAVEL" && formParamAddAutomatically == "1") {
                                        saveCurrentStopLocation()
                                    }

                                    // Manual mode: AddHoursActivity opens with its view for
                                    // request code 1, and onActivityResult then calls proceed and
                                    // shows the next step.
                                    if (formParamAddAutomatically == "0") {

                                        // Calendar is Serializable, so both calendars go in as
                                        // serializable extras.
                                        val intent = Intent(activity, AddHoursActivity::class.java)
                                        intent.putExtra("startTimer", startTimer)
                                        intent.putExtra("endTimer", stopTimer)
                                        intent.putExtra("fromTimer", true)
                                        intent.putExtra("showView", true)

                                        if (formParamTimerType == "TRAVEL" && formParamAddAutomatically == "1") {
                                            getKm { intent.putExtra("distanceKm", it) }
                                            if (Helper.getStartLocationFromTimerAddress(context) != "" && Helper.getStopLocationFromTimerAddress(context) != "") {
                                                intent.putExtra("travelAdresses", Helper.getStartLocationFromTimerAddress(context) + " - " + Helper.getStopLocationFromTimerAddress(context))
                                            } else if(Helper.getStartLocationFromTimerAddress(context) != "" && locationGps != null){
                                                intent.putExtra("travelAdresses", Helper.getStartLocationFromTimerAddress(context) + " - " + getAddress("OVERIG"))
                                            }
                                        }

                                        if (Helper.getTimerSkill(context, MainActivity.edit.worksheet_id) != "") {
                                            intent.putExtra(
                                                "selectedSkill",
                                                Helper.getTimerSkill(context, MainActivity.edit.worksheet_id)
                                            )
                                        }

                                        startActivityForResult(intent, 1)

                                        // The timer skill is first copied into the extra and then
                                        // reset to empty for this worksheet.
                                        Helper.setTimerSkill(context, "" , MainActivity.edit.worksheet_id)

                                        handler.removeCallbacksAndMessages(null)

                                        //UPDATE WORKSHEET TO NEW STATUS
                                        TimerController.setWorkStatus("Stop")

                                        //Clear breaks
                                        Helper.clearBreakTimer(v.context, worksheetId)
                                        Helper.clearBreakTimerActive(
                                            v.context, worksheetId
                                        )
                                        Helper.clearBreakTimerList(
                                            activity, worksheetId
                                        )

                                    } else {

                                        // Automatic mode with the employee dialog. The selector
                                        // gets all employees and the current selections and
                                        // answers on request code 3. Start and stop are kept in
                                        // startTimerValue and endTimerValue for
                                        // addHoursFromEmployeeDialog.
                                        if (formParamShowEmployeeDialog == "1"){


                                            val intent = Intent(activity, EmployeeSelectorStandardDialog2::class.java)



                                            // The employee list and the four selection lists are
                                            // cast to Serializable for the extras;
                                            // ObservableArrayList is an ArrayList, so the casts
                                            // hold.
                                            val employees = Helper.getEmployees(context)

                                            intent.putExtra("employees", employees as Serializable)
                                            intent.putExtra("temporarySelected", temporarySelected as Serializable)
                                            intent.putExtra("temporaryDeleted", temporaryDeleted as Serializable)
                                            intent.putExtra("selectedEmployees", selectedEmployees as Serializable)
                                            intent.putExtra("selectedShadowEmployees", selectedShadowEmployees as Serializable)

                                            if (Helper.getTimerSkill(context, MainActivity.edit.worksheet_id) != "") {
                                                intent.putExtra(
                                                    "selectedSkill",
                                                    Helper.getTimerSkill(context, MainActivity.edit.worksheet_id)
                                                )
                                            }

                                            // Request code 3 routes the result to the employee
                                            // branch of onActivityResult.
                                            startActivityForResult(intent, 3)


                                            startTimerValue = startTimer
                                            endTimerValue = stopTimer


                                        }else{

                                            // Automatic mode without the dialog adds the hours at
                                            // once, through addHourWithoutView with showView
                                            // false.
                                            addHourWithoutView(startTimer, stopTimer)

                                        }

                                        handler.removeCallbacksAndMessages(null)

                                        //UPDATE WORKSHEET TO NEW STATUS
                                        TimerController.setWorkStatus("Stop")

                                        //Clear breaks
                                        Helper.clearBreakTimer(v.context, worksheetId)
                                        Helper.clearBreakTimerActive(
                                            v.context, worksheetId
                                        )
                                        Helper.clearBreakTimerList(
                                            activity, worksheetId
                                        )

                                    }

                                }

                            }else{


                                // Non-travel stop without an active break. The negative button
                                // starts a break and the positive button stops the timer; both
                                // call stopTimer first, so the location check applies to either
                                // choice.
                                val alertDialog = AlertDialog.Builder(requireActivity())

                                val positive = getString(R.string.stop_timer)

                                alertDialog.setTitle(getString(R.string.timer_choice))

                                alertDialog.setMessage(getString(R.string.make_choice))


                                alertDialog.setNegativeButton(getString(R.string.start_break)
                                ) { dialog, _ ->


                                    stopTimer(
                                        activity,
                                        timerProgressBar,
                                        timerProgressText,
                                        MainActivity.edit.klant.latitude, MainActivity.edit.klant.longitude, true
                                    )

                                    // The break starts only if the stop check passed. By then
                                    // stopTimer has switched the display to stopped and cleared
                                    // handler, so BreakElapsedRunnable becomes the only tick.
                                    if ((!outsideRange && !gpsMissing) || !stopTimerLocationCheck) {

                                        // The break start is now, stored under worksheetId
                                        // together with the active flag that reInit and the next
                                        // press check.
                                        Helper.setBreakTimer(
                                            activity, Calendar.getInstance(), worksheetId
                                        )
                                        Helper.setBreakTimerActive(
                                            activity, worksheetId
                                        )
                                        if (formParamTimerType == "WORKING") {
                                            timerStatusText?.text = getString(R.string.pauze)
                                        } else {
                                            timerStatusText?.text = getString(R.string.pauze)
                                        }
                                        breakHandler.removeCallbacksAndMessages(null)
                                        // BreakElapsedRunnable reads this shared start on every
                                        // tick, so it has to be set before the post.
                                        TimerController.breakBeginCalendar = Helper.getBreakTimer(activity, worksheetId)

                                        // A progress of 0 means the display counts this break
                                        // alone from breakBeginCalendar.
                                        handler.post(BreakElapsedRunnable(this, 0))
                                    }

                                }
                                alertDialog.setPositiveButton(positive
                                ) { dialog, _ ->

                                    stopTimer(
                                        activity,
                                        timerProgressBar,
                                        timerProgressText,
                                        MainActivity.edit.klant.latitude, MainActivity.edit.klant.longitude, true
                                    )

                                    // Same stop sequence as the travel branch: read and round
                                    // start and stop, clear the stored timer, then hand off to
                                    // hour registration.
                                    if ((!outsideRange && !gpsMissing) || !stopTimerLocationCheck) {

                                        val startTimer = Helper.getTimer(context, MainActivity.edit.worksheet_id ?: "", if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL)
                                        val stopTimer = Calendar.getInstance()

                                        Helper.roundCalendarsByInterval(
                                            context, startTimer, stopTimer
                                        )

                                        val timerWorksheetId = MainActivity.edit.worksheet_id
                                        if (timerWorksheetId != null) {
                                            Helper.clearTimer(
                                                v.context, timerWorksheetId, if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL
                                            )
                                        } else {

                                            Helper.clearTimer(v.context, "")

                                        }

                                        destroy()
                                        if (formParamTimerStatus == "STOP" && formParamTimerType == "TRAVEL" && formParamAddAutomatically == "1") {
                                            saveCurrentStopLocation()
                                        }

                                        if (formParamAddAutomatically == "0") {

                                            val intent = Intent(activity, AddHoursActivity::class.java)
                                            intent.putExtra("startTimer", startTimer)
                                            intent.putExtra("endTimer", stopTimer)
                                            intent.putExtra("fromTimer", true)
                                            intent.putExtra("showView", true)

                                            if (formParamTimerType == "TRAVEL" && formParamAddAutomatically == "1") {
                                                getKm { intent.putExtra("distanceKm", it) }
                                                if (Helper.getStartLocationFromTimerAddress(context) != "" && Helper.getStopLocationFromTimerAddress(context) != "") {
                                                    intent.putExtra("travelAdresses", Helper.getStartLocationFromTimerAddress(context) + " - " + Helper.getStopLocationFromTimerAddress(context))
                                                } else if(Helper.getStartLocationFromTimerAddress(context) != "" && locationGps != null){
                                                    intent.putExtra("travelAdresses", Helper.getStartLocationFromTimerAddress(context) + " - " + getAddress("OVERIG"))
                                                }
                                            }

                                            if (Helper.getTimerSkill(context, MainActivity.edit.worksheet_id) != "") {
                                                intent.putExtra(
                                                    "selectedSkill",
                                                    Helper.getTimerSkill(context, MainActivity.edit.worksheet_id)
                                                )
                                            }

                                            startActivityForResult(intent, 1)

                                            Helper.setTimerSkill(context, "" , MainActivity.edit.worksheet_id)

                                            handler.removeCallbacksAndMessages(null)

                                            //UPDATE WORKSHEET TO NEW STATUS
                                            TimerController.setWorkStatus("Stop")

                                            //Clear breaks
                                            Helper.clearBreakTimer(v.context, worksheetId)
                                            Helper.clearBreakTimerActive(
                                                v.context, worksheetId
                                            )
                                            Helper.clearBreakTimerList(
                                                activity, worksheetId
                                            )

                                        } else {

                                            if (formParamShowEmployeeDialog == "1"){


                                                val intent = Intent(activity, EmployeeSelectorStandardDialog2::class.java)



                                                val employees = Helper.getEmployees(context)

                                                intent.putExtra("employees", employees as Serializable)
                                                intent.putExtra("temporarySelected", temporarySelected as Serializable)
                                                intent.putExtra("temporaryDeleted", temporaryDeleted as Serializable)
                                                intent.putExtra("selectedEmployees", selectedEmployees as Serializable)
                                                intent.putExtra("selectedShadowEmployees", selectedShadowEmployees as Serializable)

                                                if (Helper.getTimerSkill(context, MainActivity.edit.worksheet_id) != "") {
                                                    intent.putExtra(
                                                        "selectedSkill",
                                                        Helper.getTimerSkill(context, MainActivity.edit.worksheet_id)
                                                    )
                                                }

                                                startActivityForResult(intent, 3)


                                                startTimerValue = startTimer
                                                endTimerValue = stopTimer


                                            }else{

                                                addHourWithoutView(startTimer, stopTimer)

                                            }

                                            handler.removeCallbacksAndMessages(null)

                                            //UPDATE WORKSHEET TO NEW STATUS
                                            TimerController.setWorkStatus("Stop")

                                            //Clear breaks
                                            Helper.clearBreakTimer(v.context, worksheetId)
                                            Helper.clearBreakTimerActive(
                                                v.context, worksheetId
                                            )
                                            Helper.clearBreakTimerList(
                                                activity, worksheetId
                                            )

                                        }

                                        dialog.cancel()
                                    }

                                }

                                val alert = alertDialog.create()

                                alert!!.show()

                                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(
                                        ContextCompat.getColor(
                                            requireContext(), R.color.outsmart_secondary
                                        )
                                    )
                                alert.getButton(
                                    DialogInterface.BUTTON_POSITIVE
                                ).setTypeface(null, Typeface.BOLD)
                                alert.getButton(
                                    DialogInterface.BUTTON_NEGATIVE
                                ).setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(), R.color.outsmart_secondary
                                    )
                                )
                                alert.getButton(
                                    DialogInterface.BUTTON_NEGATIVE
                                ).setTypeface(null, Typeface.BOLD)

                            }

                        }

                    } else if (formParamTimerStatus.contains("START")) {

                        // START-only step pressed while its timer runs. It can end an active break
                        // or, for non-travel types, start one, but it cannot stop the timer.
                        val worksheetId = MainActivity.edit.worksheetId
                        //Check if break is active.
                        val breakActive = Helper.getBreakTimerActive(
                            activity, worksheetId
                        )
                        if (breakActive) {

                            val alertDialog = AlertDialog.Builder(requireActivity())

                            val positive = getString(R.string.stop_break)

                            alertDialog.setTitle(getString(R.string.timer_choice))

                            alertDialog.setMessage(getString(R.string.make_choice))

                            alertDialog.setPositiveButton(positive) { dialog, _ ->

                                val breakTimer = Helper.getBreakTimer(
                                    activity, worksheetId
                                )
                                val breakCalendar = Calendar.getInstance()
                                Helper.addToBreakList(
                                    activity, breakTimer, breakCalendar, worksheetId
                                )
                                Helper.clearBreakTimerActive(
                                    activity, worksheetId
                                )

                                if (formParamTimerType == "WORKING") {
                                    timerStatusText?.text = getString(R.string.work)
                                } else {
                                    timerStatusText?.text = getString(R.string.travel)
                                }

                                breakHandler.removeCallbacksAndMessages(null)

                                //Start timer again
                                val timeDifference = breakCalendar.timeInMillis - breakTimer.timeInMillis
                                val seconds = (timeDifference / 1000)
                                val finalHours = seconds / 60 / 60 / 24
                                Helper.setBreak(
                                    v.context, seconds * 1000, worksheetId
                                )

                                if (TimerController.progressBar != null) {
                                    val bounds = TimerController.progressBar!!.indeterminateDrawable.bounds
                                    val drawable = ResourcesCompat.getDrawable(
                                        requireActivity().resources, R.drawable.timer_running, null
                                    )

                                    drawable?.bounds = bounds

                                    TimerController.progressBar!!.indeterminateDrawable = drawable
                                }

                                destroy()
                                // Resumes the tick from the stored start, as in the STOP branch.
                                handler.post(StartTimerRunnable(startTimerCheck, timerProgressText, this, 1000))

                            }
                            val negative = getString(R.string.main_close)

                            alertDialog.setNegativeButton(negative) { dialog, _ -> dialog.cancel() }

                            val alert = alertDialog.create()

                            alert!!.show()

                            alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(), R.color.outsmart_secondary
                                    )
                                )
                            alert.getButton(
                                DialogInterface.BUTTON_POSITIVE
                            ).setTypeface(null, Typeface.BOLD)
                            alert.getButton(
                                DialogInterface.BUTTON_NEGATIVE
                            ).setTextColor(
                                ContextCompat.getColor(
                                    requireContext(), R.color.outsmart_secondary
                                )
                            )
                            alert.getButton(
                                DialogInterface.BUTTON_NEGATIVE
                            ).setTypeface(null, Typeface.BOLD)

                        }else{


                            // Travel timers get no break option here, so a press on a running
                            // TRAVEL START step has no effect.
                            if (formParamTimerType != "TRAVEL"){



                                val alertDialog = AlertDialog.Builder(requireActivity())

                                val positive = getString(R.string.start_break)

                                alertDialog.setTitle(getString(R.string.timer_choice))

                                alertDialog.setMessage(getString(R.string.make_choice))

                                // Unlike the STOP branch, no stopTimer call precedes this break,
                                // so the running image and the notification are left as they are.
                                alertDialog.setPositiveButton(positive) { dialog, _ ->


                                    Helper.setBreakTimer(
                                        activity, Calendar.getInstance(), worksheetId
                                    )
                                    Helper.setBreakTimerActive(
                                        activity, worksheetId
                                    )
                                    if (formParamTimerType == "WORKING") {
                                        timerStatusText?.text = getString(R.string.pauze)
                                    } else {
                                        timerStatusText?.text = getString(R.string.pauze)
                                    }
                                    breakHandler.removeCallbacksAndMessages(null)
                                    TimerController.breakBeginCalendar = Helper.getBreakTimer(activity, worksheetId)

                                    handler.post(BreakElapsedRunnable(this, 0))
                                }
                                val negative = getString(R.string.main_close)

                                alertDialog.setNegativeButton(negative) { dialog, _ -> dialog.cancel() }

                                val alert = alertDialog.create()

                                alert!!.show()

                                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(
                                        ContextCompat.getColor(
                                            requireContext(), R.color.outsmart_secondary
                                        )
                                    )
                                alert.getButton(
                                    DialogInterface.BUTTON_POSITIVE
                                ).setTypeface(null, Typeface.BOLD)
                                alert.getButton(
                                    DialogInterface.BUTTON_NEGATIVE
                                ).setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(), R.color.outsmart_secondary
                                    )
                                )
                                alert.getButton(
                                    DialogInterface.BUTTON_NEGATIVE
                                ).setTypeface(null, Typeface.BOLD)


                            }

                        }

                    }

                }

            }

        }

        return view
    }

    /**
     * Builds a readable address. When the customer has coordinates, the user chooses between
     * coordinates and address; otherwise a geo: query on the address is opened.
     */
    private fun showRoute() {
        var address = ""

        if (MainActivity.edit != null) {
            // The street number is added only when the street text does not already end with it.
            // For example, street "Elm Street 12" with streetno "12" gives "Elm Street 12, 1000
            // Town".
            if (MainActivity.edit.klant.streetno != "" && MainActivity.edit.klant.streetno != null) {
                if (MainActivity.edit.klant.street.endsWith(MainActivity.edit.klant.streetno)
                ) {
                    address = MainActivity.edit.klant.street + ", " + MainActivity.edit.klant.zip + " " + MainActivity.edit.klant.city
                } else {
                    address =
                        MainActivity.edit.klant.street + " " + MainActivity.edit.klant.streetno + ", " + MainActivity.edit.klant.zip + " " + MainActivity.edit.klant.city
                }
            } else {
                address =
                    MainActivity.edit.klant.street + ", " + MainActivity.edit.klant.zip + " " + MainActivity.edit.klant.city
            }

            //Search Latitude and Longitude. If not found, search the address.
            if (MainActivity.edit.klant.latitude.isNotEmpty() && (MainActivity.edit.klant.longitude.isNotEmpty() && address != "")) {

                // At this point address always contains ", ", so reaching here comes down to both
                // coordinates being non-empty.
                showNavigateToDialog(address)
                return
            } else {
                val intent: Intent
                if ((
                            MainActivity.edit.klant.latitude.isNotEmpty() && MainActivity.edit.klant.longitude.isNotEmpty())
                ) {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("geo:" + MainActivity.edit.klant.latitude + "," + MainActivity.edit.klant.longitude)
                } else {
                    // A null streetno becomes "", and every string ends with "", so the number is
                    // then left out.
                    if (MainActivity.edit.klant.street.endsWith(MainActivity.edit.klant.streetno ?: "")
                    ) {
                        address = (MainActivity.edit.klant.street + "+" + MainActivity.edit.klant.zip + "+"
                                + MainActivity.edit.klant.city)
                    } else {
                        address = (
                                MainActivity.edit.klant.street
                                        + "+"
                                        + MainActivity.edit.klant.streetno
                                        + "+"
                                        + MainActivity.edit.klant.zip
                                        + "+"
                                        + MainActivity.edit.klant.city)
                    }
                    intent = Intent(Intent.ACTION_VIEW)
                    // A 0,0 center with a q= query searches for the address. Parts are joined with
                    // +, for example geo:0,0?q=Elm Street+1000+Town.
                    intent.data = Uri.parse("geo:" + 0 + "," + 0 + "?q=" + address)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Two-choice navigation dialog. The positive button queries the stored coordinates, and the
     * negative one queries the street address, built as in showRoute. It throws through !! when
     * the fragment has no context and returns true otherwise.
     */
    private fun showNavigateToDialog(straat: String?): Boolean? {
        val builder = context?.let { AlertDialog.Builder(it) }!!
        builder.setTitle(getString(R.string.navigate_to))
        builder.setMessage(getString(R.string.navigate_choose_option_description))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.to_geolocation)) { dialogInterface: DialogInterface?, i: Int ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(
                    (
                            "geo:" + 0 + "," + 0 + "?q=" + MainActivity.edit.klant.latitude
                                    + "," + MainActivity.edit.klant.longitude)
                )
                startActivity(intent)
            }
            .setNegativeButton(
                getString(R.string.to_address)
            ) { dialog: DialogInterface?, id: Int ->
                val intent = Intent(Intent.ACTION_VIEW)
                var addressToGeolocate: String
                addressToGeolocate =
                    if (MainActivity.edit.klant.street.endsWith(MainActivity.edit.klant.streetno ?: "")) {
                        (
                                MainActivity.edit.klant.street
                                        + "+"
                                        + MainActivity.edit.klant.zip
                                        + "+"
                                        + MainActivity.edit.klant.city)
                    } else {
                        (
                                MainActivity.edit.klant.street
                                        + "+"
                                        + MainActivity.edit.klant.streetno
                                        + "+"
                                        + MainActivity.edit.klant.zip
                                        + "+"
                                        + MainActivity.edit.klant.city)
                    }
                intent.data = Uri.parse("geo:" + 0 + "," + 0 + "?q=" + addressToGeolocate)
                startActivity(intent)
            }
        val alertDialog = builder.create()
        // The buttons are colored in the show listener, the first point where getButton returns
        // them.
        alertDialog.setOnShowListener { dialog: DialogInterface? ->
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.outsmart_secondary
                    )
                )
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.outsmart_secondary
                    )
                )
        }
        alertDialog.show()
        return true
    }

    //AddHoursFromDialog
    var selectedEmployees: ObservableList<Employee?> = ObservableArrayList()
    /**
     * Shadow employees chosen for hour registration. initSelectedEmployees replaces both lists and
     * makes sure the logged-in employee's number is in this one.
     */
    var selectedShadowEmployees: ObservableList<ShadowEmployee> = ObservableArrayList()
    /**
     * Passed to the employee selector as they stand; the code here never changes them.
     */
    val temporarySelected: ObservableList<Employee> = ObservableArrayList()
    val temporaryDeleted: ObservableList<Employee> = ObservableArrayList()


    /**
     * Start and stop of a stop that waits for the employee selector. addHoursFromEmployeeDialog
     * reads them once request code 3 returns.
     */
    private var startTimerValue: Calendar? = null
    private var endTimerValue: Calendar? = null

    /**
     * Does nothing unless both values were stored by an automatic stop with the employee dialog.
     */
    fun addHoursFromEmployeeDialog(){

        startTimerValue?.let { start ->
            endTimerValue?.let { end ->

                addHourWithoutView(start, end)

            }
        }

    }


    /**
     * Opens AddHoursActivity with showView false and request code 1, so onActivityResult still
     * calls proceed and shows the next step. The current selectedEmployees go along as
     * selectedEmployeesFromDialog.
     */
    private fun addHourWithoutView(startTimer: Calendar, stopTimer: Calendar) {

        val intent = Intent(activity, AddHoursActivity::class.java)
        intent.putExtra("startTimer", startTimer)
        intent.putExtra("endTimer", stopTimer)
        intent.putExtra("fromTimer", true)
        intent.putExtra("showView", false)

        if (Helper.getTimerSkill(context, MainActivity.edit.worksheet_id) != "") {
            intent.putExtra(
                "selectedSkill",
                Helper.getTimerSkill(context, MainActivity.edit.worksheet_id)
            )
        }
        //Extra data
        intent.putExtra("selectedEmployeesFromDialog", selectedEmployees as Serializable)

        // Travel steps in automatic mode add the travel address pair and wait for getKm, so the
        // activity starts from its callback. A null distance is still put in as the extra.
        if (formParamTimerType == "TRAVEL" && formParamAddAutomatically == "1") {
            if (Helper.getStartLocationFromTimerAddress(context) != "" && Helper.getStopLocationFromTimerAddress(context) != "") {
                intent.putExtra("travelAdresses", Helper.getStartLocationFromTimerAddress(context) + " - " + Helper.getStopLocationFromTimerAddress(context))
            } else if(Helper.getStartLocationFromTimerAddress(context) != "" && locationGps != null){
                intent.putExtra("travelAdresses", Helper.getStartLocationFromTimerAddress(context) + " - " + getAddress("OVERIG"))
            }
            // The hours screen opens once the distance is in.
            getKm { intent.putExtra("distanceKm", it); startActivityForResult(intent, 1) }
        } else {
            startActivityForResult(intent, 1)
        }


    }

    private fun initSelectedEmployees() {
        // Fresh lists replace any earlier selection on each call, and the callback below is
        // attached to the new selectedEmployees.
        selectedEmployees = ObservableArrayList()
        selectedShadowEmployees = ObservableArrayList()

        //Listener for changes to the selected employees
        selectedEmployees.addOnListChangedCallback(object : ObservableList.OnListChangedCallback<ObservableList<Employee?>>() {
            // Every callback method is empty, so attaching it changes nothing about the lists.
            override fun onChanged(sender: ObservableList<Employee?>?) {}
            override fun onItemRangeChanged(sender: ObservableList<Employee?>?, positionStart: Int, itemCount: Int) {}
            override fun onItemRangeInserted(sender: ObservableList<Employee?>?, positionStart: Int, itemCount: Int) {}
            override fun onItemRangeMoved(sender: ObservableList<Employee?>?, fromPosition: Int, toPosition: Int, itemCount: Int) {}
            override fun onItemRangeRemoved(sender: ObservableList<Employee?>?, positionStart: Int, itemCount: Int) {}
        })

        //Preselect shadow employees to highlight in list.
        if (MainActivity.helper.preselectShadowEmployees()!!) {
            // With preselection on, the shadow planned employees fill the shadow list. Otherwise
            // only the logged-in employee, which may be null, is selected.
            if (selectedShadowEmployees!!.size == 0) {
                for (i in Helper.getShadowPlannedEmployees(context).indices) {
                    selectedShadowEmployees!!.add(Helper.getShadowPlannedEmployees(context)[i])
                }
            } else {
                selectedShadowEmployees!!.clear()
                for (i in Helper.getShadowPlannedEmployees(context).indices) {
                    selectedShadowEmployees!!.add(Helper.getShadowPlannedEmployees(context)[i])
                }
            }
        } else {
            // Adds null when there is no logged-in employee.
            selectedEmployees!!.add(loggedInEmployee)
        }

        //Add logged in employee to shadow employees
        var found = false
        val loggedInEmployeeNr = loggedInEmployee?.number
        // Matches by employee number. With a null loggedInEmployee the number is null, and
        // ShadowEmployee(null) is added unless an entry already has a null number.
        for (s in selectedShadowEmployees!!) {
            if (s.employee_nr == loggedInEmployeeNr) {
                found = true
            }
        }
        if (!found) {
            selectedShadowEmployees!!.add(ShadowEmployee(loggedInEmployeeNr))
        }

        //Preselect shadow employees to highlight in list.
        if (MainActivity.helper.preselectShadowEmployees()!!) {

            //Loop through possible employees
            val allEmployees = Helper.getEmployees(context)
            // Each shadow entry is turned into the full Employee from Helper.getEmployees with the
            // same number. The contains test keeps equal entries from being added twice, and
            // shadow entries with no match add nothing.
            for (j in selectedShadowEmployees!!.indices) {
                for (i in allEmployees.indices) {
                    //Add to selected employees
                    if (allEmployees[i].number == selectedShadowEmployees!![j].employee_nr) {
                        if (!selectedEmployees!!.contains(allEmployees[i])) {
                            selectedEmployees!!.add(allEmployees[i])
                        }
                    }
                }
            }

        }
    }

    /** Fetches the distance off the UI thread and hands it to [done]; null when no addresses were kept. */
    private fun getKm(done: (String?) -> Unit) {
        // Prefers the two stored addresses. With only a start address and a GPS position, the
        // current position is reverse-geocoded as the end point.
        if (Helper.getStartLocationFromTimerAddress(context) != "" && Helper.getStopLocationFromTimerAddress(context) != ""
        ) {
            GetTravelKilometers(
                requireActivity(),
                null, done)
                .execute(Helper.getStartLocationFromTimerAddress(context), Helper.getStopLocationFromTimerAddress(context))
        } else if (Helper.getStartLocationFromTimerAddress(context) != "" && locationGps != null ){
            GetTravelKilometers(
                requireActivity(),
                null, done)
                .execute(Helper.getStartLocationFromTimerAddress(context), getAddress("OVERIG"))
        } else {
            // No address pair: the callback runs at once, synchronously, with null.
            done(null)
        }
    }

    /**
     * clearTimerLocations runs before the position is read, because updateStartLocation writes
     * only when the stored start coordinates are empty.
     */
    private fun saveCurrentStartLocation() {
        if (checkPermission(permissions)) {
            Helper.clearTimerLocations(context)
            getLocation("START")
        } else {
            // Without permission the request is made, but no position is taken for this start;
            // onRequestPermissionsResult only resets the pending flag.
            requestPermissions(permissions, PERMISSION_REQUEST)
        }
    }

    /**
     * Nothing is cleared here, so stop coordinates are written only if none are stored yet.
     */
    private fun saveCurrentStopLocation() {
        if (checkPermission(permissions)) {
            getLocation("STOP")
        } else {
            if(!permissionRequested){
                requestPermissions(permissions, PERMISSION_REQUEST)
                // Set after the request so later stop attempts do not ask again until the result
                // arrives.
                permissionRequested = true
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this fragment's request code resets the flag; the grant itself triggers no location
        // read.
        if (requestCode == PERMISSION_REQUEST) {
            permissionRequested = false
        }
    }

    /**
     * Returns false at the first denied permission. When the fragment has no context, every check
     * is skipped and the result is true.
     */
    private fun checkPermission(permissionArray: Array<String>): Boolean {
        for (i in permissionArray.indices) {
            if (context != null) {
                if (context!!.checkCallingOrSelfPermission(permissionArray[i]) == PackageManager.PERMISSION_DENIED) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Refreshes locationGps and locationNetwork from the providers' last known positions and, for
     * START or STOP, stores the best one. An attached context is required, because a null context
     * fails the LocationManager cast.
     */
    private fun getLocation(status: String) {
        if (checkPermission(permissions)) {
            locationManager =
                context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            hasGps = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            hasNetwork = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // With no enabled provider, control goes to the Nammu permission prompt, whose granted
            // callback calls getLocation("") again.
            if (!hasGps && !hasNetwork) {
                requestPermissions()
            } else {
                // Old listeners are removed first so repeated calls do not pile up registrations.
                removeLocationListeners()
                if (hasGps) {
                    Log.d("CodeAndroidLocation", "hasGps")
                    requestLocationUpdates(LocationManager.GPS_PROVIDER)
                    // A null last known position keeps the earlier value, so the field may hold an
                    // older position.
                    locationGps = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: locationGps
                }
                if (hasNetwork) {
                    Log.d("CodeAndroidLocation", "hasNetwork")
                    requestLocationUpdates(LocationManager.NETWORK_PROVIDER)
                    locationNetwork = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: locationNetwork
                }
                // getBestLocation reads both providers' last known positions afresh instead of
                // using the fields.
                val bestLocation: Location? = getBestLocation()
                if (bestLocation != null) {
                    val latitude: Double = bestLocation.latitude
                    val longitude: Double = bestLocation.longitude
                    Log.d("CodeAndroidLocation", "Best Latitude : $latitude")
                    Log.d("CodeAndroidLocation", "Best Longitude : $longitude")
                    // Only START and STOP store anything. startTimer and stopTimer pass "" just to
                    // refresh the fields.
                    if (status == "START") {
                        updateStartLocation(bestLocation)
                    } else if (status == "STOP") {
                        updateStopLocation(bestLocation)
                    }
                }
            }
        } else {
            requestPermissions()
        }
    }

    /**
     * Registers for updates every 5000 ms with no minimum distance. The listener only logs a
     * position and unregisters itself after the first one; it never writes locationGps or
     * locationNetwork.
     */
    private fun requestLocationUpdates(provider: String) {
        locationManager!!.requestLocationUpdates(
            provider,
            5000,
            0.0f,
            object : LocationListener {
                init {
                    // Runs during construction, before requestLocationUpdates receives the object.
                    locationListeners.add(this)
                }

                override fun onLocationChanged(location: Location) {
                    Log.d(
                        "CodeAndroidLocation",
                        "$provider Latitude : ${location.latitude}"
                    )
                    Log.d(
                        "CodeAndroidLocation",
                        "$provider Longitude : ${location.longitude}"
                    )
                    // One update per registration: the listener removes itself, and
                    // removeLocationListeners later only finds it in the list.
                    locationManager!!.removeUpdates(this)
                }

                override fun onProviderDisabled(provider: String) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            }
        )
    }

    /**
     * Unregisters every tracked listener and empties the list, so the next getLocation starts from
     * none.
     */
    private fun removeLocationListeners() {
        for (listener in locationListeners) {
            locationManager.removeUpdates(listener)
        }
        locationListeners.clear()
    }

    /**
     * Returns the more accurate of the two last known positions, or whichever one exists. For
     * example, GPS accuracy 12 m against network 30 m returns GPS, and equal values also return
     * GPS.
     */
    private fun getBestLocation(): Location? {
        val gpslocation = locationManager!!
            .getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val networkLocation = locationManager!!
            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (gpslocation == null && networkLocation == null) {
            return null
        }
        if (gpslocation != null && networkLocation != null) {

            //a smaller accuracy value means a more accurate result
            return if (gpslocation.accuracy > networkLocation.accuracy) networkLocation else gpslocation
        }
        return gpslocation ?: networkLocation
    }

    //Set start location and address of GPS
    private fun updateStartLocation(location: Location) {
        // Writes only when both stored start coordinates are null or empty, so the first position
        // after clearTimerLocations is kept. The coordinates are stored before getAddress("START")
        // reads them back.
        context?.let { context ->
            if (Helper.getStartLocationFromTimerLat(context).isNullOrEmpty()
                && Helper.getStartLocationFromTimerLong(context).isNullOrEmpty()
            ) {
                Helper.setStartLocationFromTimer(context, location.latitude.toString(), location.longitude.toString())
                Helper.setStartLocationFromTimerAddress(context, getAddress("START"))

            }
        }
    }

    //Set stop location and address of GPS
    private fun updateStopLocation(location: Location) {
        // Same write-once rule for the stop point; the coordinates must be stored before
        // getAddress("STOP") reads them back.
        context?.let { context ->
            if (Helper.getStopLocationFromTimerLat(context).isNullOrEmpty()
                && Helper.getStopLocationFromTimerLong(context).isNullOrEmpty()
            ) {
                Helper.setStopLocationFromTimer(context, location.latitude.toString(), location.longitude.toString())
                Helper.setStopLocationFromTimerAddress(context, getAddress("STOP"))
            }
        }
    }

    /**
     * Asks through Nammu instead of the fragment's own request, with no request code. A grant
     * refreshes the fields through getLocation(""); a refusal does nothing.
     */
    private fun requestPermissions() {
        Nammu.askForPermission(activity, permissions, object : PermissionCallback {
            override fun permissionGranted() {
                // Status "" only refreshes the position fields; nothing is stored.
                getLocation("")
            }

            override fun permissionRefused() {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1 returns from AddHoursActivity, started here or from addHourWithoutView, and is
        // handled whatever the resultCode is.
        if (requestCode == 1) {
            proceed()

            if (isFlowMultiPane) {

                // Only the multipane host gets the worksheet marked changed before moving on. The
                // plain casts throw if the host is of another type.
                MainActivity.edit.setChanged(true, true, false, activity)
                (activity as MultiPaneWorkflowActivity).showNextStep()

            } else {

                (activity as WorkflowDetailActivity).showNextStep()

            }
        }
        if (requestCode == 3) {
            // An empty or missing list leaves the selection and the stored start and stop
            // untouched, and no hours are added.
            val employeeToAdd = data?.getSerializableExtra("selectedEmp") as ArrayList<Employee>?
            if (employeeToAdd != null) {
                if (!employeeToAdd.isEmpty()) {
                    // The dialog's result replaces the whole selection before hours are added.
                    selectedEmployees.clear()
                    for (emp in employeeToAdd) {
                        selectedEmployees.add(emp)
                    }
                    //add hours without view
                    addHoursFromEmployeeDialog()
                }
            }
        }
    }

    fun setupTimer() {
        TimerController.setup(this)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Unregisters all location listeners before the view goes away; the manager is not touched
     * when none are registered.
     */
    override fun onDestroyView() {
        removeLocationListeners()
        super.onDestroyView()
    }

    /**
     * Called when the step is shown again. It calls onResume directly and then rebuilds the
     * display from stored state.
     */
    fun onShowFragment() {
        onResume()
        reInit()
    }

    /**
     * Only logs when the fragment becomes visible; no timer state changes here.
     */
    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            Log.d("VisibleForUser", "TimerFrag")
        }

    }

    /**
     * Uses the inverse of onCreateView's read-only test, so only editable worksheets check the
     * timer. START is checked first, so a status with both words fails with the start message when
     * nothing is stored and with the stop message when a start is stored.
     */
    override fun verifyStep(): Boolean {
        if (MainActivity.edit.status != "Verzonden" || (MainActivity.edit.shadowOrder == "1" && MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr)){


            // Skipping applies only while no timer is stored; once a timer has started, the START
            // and STOP checks below decide.
            if (SKIP_TIMER_SETTING && Helper.getTimer(context, MainActivity.edit.worksheet_id ?: "", if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL) == null){
                //Skip timer
                return true
            }else{

                if(formParamTimerStatus.contains("START")){

                    // START steps fail while nothing is stored and show the start hint.
                    if (Helper.getTimer(context, MainActivity.edit.worksheet_id ?: "", if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL) == null){

                        Snackbar.make(requireView(), getString(R.string.start_timer), Snackbar.LENGTH_LONG).show()
                        return false

                    }

                }

                if(formParamTimerStatus.contains("STOP")){

                    // STOP steps pass only once a stop has cleared the stored start.
                    return if (Helper.getTimer(context, MainActivity.edit.worksheet_id ?: "", if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL) == null){
                        true
                    } else {
                        Snackbar.make(requireView(), getString(R.string.stop_timer), Snackbar.LENGTH_LONG).show()
                        false
                    }

                }

            }

        }

        return true
    }

    /**
     * Clears handler only; breakHandler and any BreakReinitRunnable on it keep running.
     */
    fun destroy() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Does nothing until the progress bar is bound. An active break shows the pause display with
     * earlier breaks added; otherwise a stored start resumes the running display and no start
     * shows it stopped, both with showMgs false.
     */
    fun reInit() {

        if (timerProgressBar != null) {

            var pauseAmount: Long = 0

            if (Helper.getBreakTimerActive(
                    context, MainActivity.edit.worksheet_id
                )
            ) {

                val breakTimer =
                    Helper.getBreakTimer(activity, MainActivity.edit.worksheet_id)?.timeInMillis

                // Each break-list entry maps a break start to its end. For example, breaks 10:00
                // to 10:15 and 12:00 to 12:30 give a pauseAmount of 2,700,000 ms.
                if (Helper.getBreakList(
                        activity, MainActivity.edit.worksheet_id
                    ) != null
                ) {
                    val breakList = Helper.getBreakList(activity, MainActivity.edit.worksheet_id)
                    if (breakList != null) {
                        for ((key, value) in breakList) {
                            val time = value.timeInMillis - key.timeInMillis
                            pauseAmount += time
                        }
                    }
                }

                val now = Calendar.getInstance()
                timerStatusText?.text = getString(R.string.pauze)
                timerStatusText?.visibility = View.VISIBLE
                // Both handlers are cleared so the restored break display is the only tick, and
                // the work tick stays stopped while the break lasts.
                handler.removeCallbacksAndMessages(null)
                breakHandler?.removeCallbacksAndMessages(null)

                // Continuing the example, if the current break began 5 minutes ago the runnable
                // shows 2,700,000 + 300,000 ms as 00:50:00, ticking every 1000 ms on breakHandler.
                breakHandler.post(BreakReinitRunnable(breakTimer,pauseAmount, this, 1000))



            }else{


                if (formParamTimerType == "WORKING"){
                    timerStatusText?.text = getString(R.string.work)
                }else{
                    timerStatusText?.text = getString(R.string.travel)
                }

                // Ends any restored break display before the work display restarts.
                breakHandler!!.removeCallbacksAndMessages(null)

                if (Helper.getTimer(
                        context, MainActivity.edit.worksheet_id ?: "", if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL
                    ) != null
                ) {

                    // Passing the stored start keeps the elapsed time continuous across view
                    // recreation. With showMgs false, a failed location check opens no dialog but
                    // still clears the stored start.
                    startTimer(
                        activity,
                        timerProgressBar,
                        timerProgressText,
                        Helper.getTimer(
                            context, MainActivity.edit.worksheet_id ?: "", if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL
                        ),
                        true,
                        MainActivity.edit.klant.latitude,
                        MainActivity.edit.klant.longitude, false
                    )

                } else {

                    // With no stored start the display is set to stopped. showMgs false silences
                    // its dialogs except the radius-not-set one, which stopTimer shows on any call
                    // when LOC_ACTIVE_STOP is on for a non-travel step.
                    stopTimer(
                        activity,
                        timerProgressBar,
                        timerProgressText,
                        MainActivity.edit.klant.latitude, MainActivity.edit.klant.longitude, false
                    )

                }
            }
        }
    }

    /**
     * Switches the display to stopped unless a non-travel stop check fails. It never clears the
     * stored timer itself; callers do that after checking outsideRange and gpsMissing.
     */
    private fun stopTimer(
        activity: Activity?, progressBar: ProgressBar?, textView: TextView?, locationLat: String?, locationLong: String?, showMgs: Boolean
    ) {

        //Check permission
        if (checkPermission(permissions)) {

            // Reads the last known positions before the check below. When permission is missing,
            // Nammu's grant callback reads them later, after this check has already used whatever
            // the fields held.
            getLocation("")

        } else {

            Nammu.askForPermission(activity, permissions, object : PermissionCallback {
                override fun permissionGranted() {
                    getLocation("")
                }

                override fun permissionRefused() {
                }
            })
        }


        // Re-read on every call, so a changed tablet setting applies to the next stop.
        stopTimerLocationCheck = Helper.getTabletSetting(activity, "LOC_ACTIVE_STOP") == "1"

        //Do first location check
        if (stopTimerLocationCheck && (formParamTimerType != "TRAVEL")) {
            // The radius check runs only when LOC_ACTIVE_STOP is "1" and the step is not TRAVEL.
            // LOC_MAX_RADIUS must hold an integer string, since toInt() throws on anything else.
            val radius = Helper.getTabletSetting(activity, "LOC_MAX_RADIUS")

            if (radius != null) {

                //Radius is set
                val distance = FloatArray(1)

                // Both position fields null means no position has been read in this fragment.
                if (locationNetwork == null && locationGps == null) {
                    // gpsMissing is set here and cleared again once getLocation has stored a fix.
                    gpsMissing = true
                } else {
                    gpsMissing = false

                    if (locationLat != null && locationLong != null) {

                        if (locationLat != "" && locationLong != ""){
                            // The GPS position is preferred; Location.distanceBetween writes the
                            // distance in meters into distance[0].
                            if (locationGps != null) {

                                Location.distanceBetween(
                                    locationGps!!.latitude,
                                    locationGps!!.longitude,
                                    locationLat.toDouble(),
                                    locationLong.toDouble(),
                                    distance
                                )

                            } else if (locationNetwork != null) {

                                Location.distanceBetween(
                                    locationNetwork!!.latitude,
                                    locationNetwork!!.longitude,
                                    locationLat.toDouble(),
                                    locationLong.toDouble(),
                                    distance
                                )

                            }
                        }


                    }else{
                        if (showMgs){
                            val alertDialog = AlertDialog.Builder(requireContext())
                            alertDialog.setMessage(getString(R.string.work_location_has_no_gps))
                            alertDialog.setCancelable(false)
                            alertDialog.setPositiveButton(getString(R.string.main_close)) { dialog, which ->
                                dialog.dismiss()

                            }
                            alertDialog.create().show()
                        }

                    }

                }


                // Meters divided by 1000 are compared with the radius. For example, radius "5" and
                // 7,300 m give 7.3 > 5, which is out of range, while 4,900 m gives 4.9, which
                // passes.
                if ((distance[0] / 1000) > radius.toInt()) {

                    // outsideRange is raised only on calls that show messages, so quiet calls from
                    // reInit never set it.
                    if (showMgs) {
                        outsideRange = true
                    }

                }

            } else {

                // A missing radius shows a dialog whatever showMgs is, and leaves outsideRange and
                // gpsMissing as they were.
                val alertDialog = AlertDialog.Builder(requireContext())
                alertDialog.setMessage(getString(R.string.max_radius_not_set))
                alertDialog.setCancelable(false)
                alertDialog.setPositiveButton(getString(R.string.main_close)) { dialog, which ->
                    dialog.dismiss()

                }
                alertDialog.create().show()

            }

            // Stopped display: marks changes, swaps in the stopped image, hides the notification
            // and clears handler.
            if (!outsideRange && !gpsMissing) {

                Helper.setChanged(context, "1")

                // The stopped image takes the old drawable's bounds, and requestLayout lets the
                // bar redraw with it.
                val bounds = progressBar!!.indeterminateDrawable.bounds
                val drawable = ResourcesCompat.getDrawable(
                    requireActivity().resources, R.drawable.timer_stopped, null
                )

                drawable!!.bounds = bounds

                progressBar.indeterminateDrawable = drawable
                progressBar.requestLayout()

                textView!!.text = requireActivity().getString(R.string.timer_start)

                //UPDATE WINDOW THAT TIMER RUNS

                TimerController.hideNotification(requireActivity().applicationContext)

                // Ends the working/travel tick; the text then resets to the start label.
                handler.removeCallbacksAndMessages(null)

                textView.text = requireActivity().getString(R.string.timer_start)

            } else {

                // gpsMissing takes priority over outsideRange when both are set.
                if (gpsMissing) {

                    if (showMgs) {
                        val alertDialog = AlertDialog.Builder(requireContext())
                        alertDialog.setTitle(getString(R.string.no_gps_signal))
                        alertDialog.setMessage(getString(R.string.gps_signal_needed_for_timer))
                        alertDialog.setCancelable(false)
                        alertDialog.setPositiveButton(getString(R.string.main_close)) { dialog, which ->
                            dialog.dismiss()

                        }
                        alertDialog.create().show()
                    }

                } else if (outsideRange) {
                    if (showMgs) {

                        if (context != null) {
                            // An out-of-range stop is reported for the worksheet through
                            // FlagWorksheetWithMessage on the thread pool before the dialog; the
                            // timer keeps running.
                            FlagWorksheetWithMessage(
                                context!!, MainActivity.edit.worksheet_id, "2", "STOP_OUT_OF_RANGE"
                            ).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR
                            )
                        }

                        val alertDialog = AlertDialog.Builder(requireContext())
                        alertDialog.setTitle(getString(R.string.timer_cannot_stopped))
                        alertDialog.setMessage(getString(R.string.stop_not_in_range))
                        alertDialog.setCancelable(false)
                        alertDialog.setPositiveButton(getString(R.string.main_close)) { dialog, which ->
                            dialog.dismiss()

                        }
                        alertDialog.create().show()
                    }
                }

            }

        } else {
            //No check for radius
            Helper.setChanged(context, "1")

            val bounds = progressBar!!.indeterminateDrawable.bounds
            val drawable = ResourcesCompat.getDrawable(
                requireActivity().resources, R.drawable.timer_stopped, null
            )

            drawable!!.bounds = bounds

            progressBar.indeterminateDrawable = drawable
            progressBar.requestLayout()

            textView!!.text = requireActivity().getString(R.string.timer_start)

            //UPDATE WINDOW THAT TIMER RUNS
            TimerController.hideNotification(requireActivity().applicationContext)

            handler.removeCallbacksAndMessages(null)

            textView.text = requireActivity().getString(R.string.timer_start)

        }

    }

    /**
     * Starts the elapsed display from startCalendar, together with the notification, after an
     * optional radius check against the customer location. A failed check clears the stored start
     * for this worksheet and timer type.
     */
    private fun startTimer(
        activity: Activity?,
        progressBar: ProgressBar?,
        textView: TextView?,
        startCalendar: Calendar,
        alreadyRunning: Boolean,
        locationLat: String?,
        locationLong: String?,
        showMgs: Boolean
    ) {

        // Stored for other readers; this method itself uses only the parameter.
        this.startCal = startCalendar

        // Clears handler so a restart never leaves two tick runnables.
        destroy()

        // Marks changes before the location check, so even a blocked start sets the flag.
        Helper.setChanged(context, "1")

        // Positions are read synchronously from the last known locations just before the check.
        // Without permission, getLocation only starts the Nammu request.
        getLocation("")
        startTimerLocationCheck = Helper.getTabletSetting(activity, "LOC_ACTIVE_START") == "1"

        //Location check
        if (startTimerLocationCheck && (formParamTimerType != "TRAVEL")
        ) {

            // Same radius rules as in stopTimer: an integer LOC_MAX_RADIUS compared with meters
            // divided by 1000.
            val radius = Helper.getTabletSetting(activity, "LOC_MAX_RADIUS")

            if (radius != null) {

                //Radius is set
                val distance = FloatArray(1)

                // locationGps and locationNetwork hold the fixes stored by getLocation; with
                // neither, this branch blocks the start.
                if (locationNetwork == null && locationGps == null) {
                    //Prevent user to start time
                    gpsMissing = true
                } else {
                    gpsMissing = false

                    if (locationLat != null && locationLong != null) {

                        if (locationLat != "" && locationLong != ""){


                            if (locationGps != null) {

                                Location.distanceBetween(
                                    locationGps!!.latitude,
                                    locationGps!!.longitude,
                                    locationLat.toDouble(),
                                    locationLong.toDouble(),
                                    distance
                                )

                            } else if (locationNetwork != null) {

                                Location.distanceBetween(
                                    locationNetwork!!.latitude,
                                    locationNetwork!!.longitude,
                                    locationLat.toDouble(),
                                    locationLong.toDouble(),
                                    distance
                                )

                            }


                        }



                    }else{


                        if (showMgs){
                            val alertDialog = AlertDialog.Builder(requireContext())
                            alertDialog.setMessage(getString(R.string.work_location_has_no_gps))
                            alertDialog.setCancelable(false)
                            alertDialog.setPositiveButton(getString(R.string.main_close)) { dialog, which ->
                                dialog.dismiss()

                            }
                            alertDialog.create().show()
                        }

                    }

                }

                // Out of range with showMgs set: outsideRange is raised and the stored start
                // removed here, and the else branch below removes it again and explains why.
                if ((distance[0] / 1000) > radius.toInt()) {

                    if (showMgs) {
                        outsideRange = true
                        MainActivity.edit.worksheet_id?.let {
                            Helper.clearTimer(
                                activity, it, if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL
                            )
                        } ?: Helper.clearTimer(activity, "")
                    }

                }


            } else {
                // Unlike stopTimer, this missing-radius dialog appears only when showMgs is true.
                if (showMgs) {
                    val alertDialog = AlertDialog.Builder(requireContext())
                    alertDialog.setMessage(getString(R.string.max_radius_not_set))
                    alertDialog.setCancelable(false)
                    alertDialog.setPositiveButton(getString(R.string.main_close)) { dialog, which ->
                        dialog.dismiss()

                    }
                    alertDialog.create().show()
                }

            }

            if (!outsideRange && !gpsMissing) {

                // The running image takes the old drawable's bounds.
                val bounds = progressBar!!.indeterminateDrawable.bounds
                val drawable = ResourcesCompat.getDrawable(
                    requireActivity().resources, R.drawable.timer_running, null
                )

                drawable!!.bounds = bounds

                progressBar.indeterminateDrawable = drawable

                // This inline runnable reposts itself every second on handler, like the
                // StartTimerRunnable of the unchecked path, until handler is cleared.
                lateinit var runnable: Runnable
                runnable = Runnable {
                    // Elapsed Time
                    val ms = System.currentTimeMillis() - startCalendar.timeInMillis
                    // For example, 3,725,000 ms gives second 3725, sec 5, min 2 and hrs 1, shown
                    // as 01:02:05. Hours wrap modulo 24, so 25 hours shows 01.
                    val second = ms / 1000
                    val sec = second % 60
                    val min = ms / 1000 / 60 % 60
                    val hrs = ms / 1000 / 60 / 60 % 24

                    val time = String.format(
                        "%02d:%02d:%02d",
                        hrs,
                        min,
                        sec
                    )
                    textView!!.text = time
                    // Reposts itself through the captured lateinit variable, which is why the
                    // runnable is declared before it is assigned.
                    handler.postDelayed(runnable, 1000)
                }

                handler.post(runnable)

                // Any exception from makeNotification is dropped, and the display keeps running.
                try {

                    //UPDATE WINDOW THAT TIMER RUNS
                    TimerController.makeNotification(activity, startCalendar)

                } catch (e: java.lang.Exception) {
                }

            } else {

                // Reached when gpsMissing or outsideRange is set. The stored start is cleared
                // whether or not showMgs is true, so a quiet reInit call with no position also
                // removes it.
                MainActivity.edit.worksheet_id?.let {
                    Helper.clearTimer(
                        activity, it, if (formParamTimerType == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL
                    )
                } ?: Helper.clearTimer(activity, "")


                if (gpsMissing) {

                    if (showMgs) {
                        val alertDialog = AlertDialog.Builder(requireContext())
                        alertDialog.setTitle(getString(R.string.no_gps_signal))
                        alertDialog.setMessage(getString(R.string.gps_signal_needed_for_timer))
                        alertDialog.setCancelable(false)
                        alertDialog.setPositiveButton(getString(R.string.main_close)) { dialog, which ->
                            dialog.dismiss()
                        }
                        alertDialog.create().show()
                    }

                } else if (outsideRange) {

                    if (showMgs) {
                        val alertDialog = AlertDialog.Builder(requireContext())
                        alertDialog.setTitle(getString(R.string.timer_cannot_started))
                        alertDialog.setMessage(getString(R.string.start_not_in_range))
                        alertDialog.setCancelable(false)
                        alertDialog.setPositiveButton(getString(R.string.main_close)) { dialog, which ->
                            dialog.dismiss()
                        }
                        alertDialog.create().show()
                    }
                }
            }

        } else {
            //NO LOCATION CHECK
            val bounds = progressBar!!.indeterminateDrawable.bounds
            val drawable = ResourcesCompat.getDrawable(
                requireActivity().resources, R.drawable.timer_running, null
            )

            drawable?.bounds = bounds

            progressBar.indeterminateDrawable = drawable

            // No location check: StartTimerRunnable ticks every 1000 ms on handler, counting from
            // startCalendar.
            val runnable = StartTimerRunnable(startCalendar,textView, this, 1000)


            handler.post(runnable)
            try {
                //UPDATE WINDOW THAT TIMER RUNS
                TimerController.makeNotification(activity, startCalendar)

            } catch (e: java.lang.Exception) {
            }

        }

    }

    /**
     * Posts SendWorkOrderInterim on the thread pool with the activity and "Bewaard"; the other
     * arguments are null or false.
     */
    fun setWorkStatus() {

        val interim = SendWorkOrderInterim(
            null,
            null,
            null,
            activity,
            false,
            false,
            false,
            "Bewaard",
            false
        )
        interim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

    }

    /**
     * Reverse-geocodes one point into its first address line. START and STOP use the stored
     * coordinate strings, and OVERIG uses the current GPS position. Returns "" when the lookup
     * finds nothing or fails, and null for any other status.
     */
    private fun getAddress(status: String): String? {
        var address = ""
        val geocoder: Geocoder
        val addresses: List<Address>?
        geocoder = Geocoder(requireContext(), Locale.getDefault())
        when (status) {
            "START" -> {
                // The stored strings must parse as doubles; an empty value throws here, outside
                // the try.
                val latitude: Double =
                    Helper.getStartLocationFromTimerLat(context).toDouble()
                val longitude: Double =
                    Helper.getStartLocationFromTimerLong(context).toDouble()
                try {
                    // At most one result is requested.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1)
                    if (addresses != null && addresses.size > 0) {
                        address = addresses[0].getAddressLine(0)
                    }
                } catch (e: IOException) {
                    // An IOException from the geocoder is logged and absorbed with a toast.
                    Log.w("CodeAndroidLocation", "Geocoder failed: " + e.message)
                    Toast.makeText(
                        context,
                        "Adres kan niet worden opgehaald",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            "STOP" -> {
                val latitude: Double =
                    Helper.getStopLocationFromTimerLat(context).toDouble()
                val longitude: Double =
                    Helper.getStopLocationFromTimerLong(context).toDouble()
                try {
                    val addresses: List<Address>? = geocoder.getFromLocation(
                        latitude, longitude, 1
                    )
                    if (addresses != null && addresses.size > 0) {
                        address = addresses[0].getAddressLine(0)
                    }
                } catch (e: IOException) {
                    Log.w("CodeAndroidLocation", "Geocoder failed: " + e.message)
                    Toast.makeText(
                        context,
                        "Adres kan niet worden opgehaald",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            "OVERIG" -> {

                // Every caller checks locationGps before asking for OVERIG; the !! below throws if
                // it is null.
                val latitude: Double? = locationGps?.latitude
                val longitude: Double? = locationGps?.longitude


                try {
                    val addresses: List<Address>? = geocoder.getFromLocation(latitude!!, longitude!!, 1)
                    if (addresses != null && addresses.size > 0) {
                        address = addresses[0].getAddressLine(0)
                    }
                } catch (e: IOException) {
                    Log.w("CodeAndroidLocation", "Geocoder failed: " + e.message)
                    Toast.makeText(
                        context,
                        "Adres kan niet worden opgehaald",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            else -> return null
        }
        // Still "" when the geocoder returned no result or threw IOException.
        return address

    }

    /**
     * Counts a break from the moment this object is created, plus progress milliseconds already
     * spent, and publishes the total to TimerController.breakElapsedTime each second. It reposts
     * on handler, so destroy() stops it.
     */
    class BreakRefreshRunnable(private val timerStepFragment: TimerStepFragment, private val progress: Long): Runnable {

        private var beginBreakTimerCalendar: Calendar = Calendar.getInstance()


        override fun run() {
            val endBreakCalendar = Calendar.getInstance()
            val timeDifferenceInMillis =
                endBreakCalendar.timeInMillis - beginBreakTimerCalendar.timeInMillis
            // For example, progress 600,000 ms plus 65,000 ms since creation gives 665,000 ms,
            // shown as 00:11:05.
            val totalTimeInMillis = progress + timeDifferenceInMillis
            TimerController.breakElapsedTime = totalTimeInMillis



            val sec = totalTimeInMillis / 1000 % 60
            val min = totalTimeInMillis / 1000 / 60 % 60
            val hrs = totalTimeInMillis / 1000 / 60 / 60 % 24

            val time = String.format(
                "%02d:%02d:%02d",
                hrs,
                min,
                sec
            )

            // timerProgressText must be non-null whenever the tick runs, or the !! throws.
            timerStepFragment.timerProgressText!!.text = time

            timerStepFragment.handler.postDelayed(this, 1000)
        }

    }


    /**
     * Elapsed time counts from TimerController.breakBeginCalendar, which the break start sets
     * before this is posted.
     */
    class BreakElapsedRunnable(private val timerStepFragment: TimerStepFragment, private val progress: Long): Runnable {

        /**
         * Reposts on handler rather than breakHandler, so destroy() and every clear of handler end
         * it, while reInit's clear of breakHandler does not.
         */
        override fun run() {
            val timeDifferenceInMillis =
                Calendar.getInstance().timeInMillis - TimerController.breakBeginCalendar.timeInMillis
            // For example, a break begun 90,000 ms ago with progress 0 shows 00:01:30 and stores
            // 90,000 in breakElapsedTime.
            val totalTimeInMillis = progress + timeDifferenceInMillis
            TimerController.breakElapsedTime = totalTimeInMillis



            val sec = totalTimeInMillis / 1000 % 60
            val min = totalTimeInMillis / 1000 / 60 % 60
            val hrs = totalTimeInMillis / 1000 / 60 / 60 % 24

            val time = String.format(
                "%02d:%02d:%02d",
                hrs,
                min,
                sec
            )

            timerStepFragment.timerProgressText!!.text = time


            timerStepFragment.handler.postDelayed(this, 1000)
        }

    }


    /**
     * Restored-break display posted by reInit. The total is pauseAmount plus the time since
     * breakTimer, which must be non-null or the !! throws, and it reposts on breakHandler every
     * time milliseconds.
     */
    class BreakReinitRunnable(private val breakTimer: Long?, private val pauseAmount: Long, private val timerStepFragment: TimerStepFragment, private val time: Int): Runnable {

        override fun run() {
            val totalTimeInMillis = pauseAmount + (Calendar.getInstance().timeInMillis - breakTimer!!)
            TimerController.breakElapsedTime = totalTimeInMillis



            val sec = totalTimeInMillis / 1000 % 60
            val min = totalTimeInMillis / 1000 / 60 % 60
            val hrs = totalTimeInMillis / 1000 / 60 / 60 % 24

            val timeText = String.format(
                "%02d:%02d:%02d",
                hrs,
                min,
                sec
            )


            // Each tick reapplies the paused image to TimerController.progressBar, keeping that
            // bar's current bounds.
            if (TimerController.progressBar != null) {
                val bounds = TimerController.progressBar!!.indeterminateDrawable.bounds
                val drawable = ResourcesCompat.getDrawable(
                    timerStepFragment.resources, R.drawable.timer_paused, null)

                drawable!!.bounds = bounds

                TimerController.progressBar!!.indeterminateDrawable = drawable
            }

            timerStepFragment.timerProgressText!!.text = timeText

            // time is the delay in milliseconds; reInit passes 1000.
            timerStepFragment.breakHandler.postDelayed(this, time.toLong())
        }

    }


    /**
     * Elapsed working/travel display counting from startCalendar. It reposts on handler every time
     * milliseconds until handler is cleared, and textView must be non-null when it runs.
     */
    class StartTimerRunnable(private val startCalendar: Calendar, private val textView: TextView?, private val timerStepFragment: TimerStepFragment, private val time: Int): Runnable {

        override fun run() {
            // Elapsed Time
            val ms = System.currentTimeMillis() - startCalendar.timeInMillis
            val second = ms / 1000
            val sec = second % 60
            val min = ms / 1000 / 60 % 60
            // Hours wrap modulo 24 as in startTimer's inline runnable: 90,061,000 ms, which is 25
            // h 1 min 1 s, shows 01:01:01.
            val hrs = ms / 1000 / 60 / 60 % 24

            val timeText = String.format(
                "%02d:%02d:%02d",
                hrs,
                min,
                sec
            )

            textView!!.text = timeText

            // Callers pass 1000, giving a one-second tick.
            timerStepFragment.handler.postDelayed(this, time.toLong())
        }

    }




}
