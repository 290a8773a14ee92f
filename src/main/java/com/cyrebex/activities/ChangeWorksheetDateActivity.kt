/*
 * Lets the user edit a worksheet's start and end date and time on a dialog-styled screen, then
 * writes the result back to MainActivity.edit. onCreate fills four text fields from intent extras
 * and wires click handlers that open date and time pickers. Each picker callback stores the choice
 * in one of four Calendar fields and formats it back into its text field. The save button copies
 * the four field texts, not the Calendars, into the edit object and finishes with RESULT_OK. Two
 * tablet settings together with the hasColleagues extra can replace the save action with a
 * blocking message.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.textfield.TextInputEditText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener
import com.cyrebex.R
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ChangeWorksheetDateActivity : AppCompatActivity() {

    //Start date
    private var vanafCal: Calendar = Calendar.getInstance()
    /**
     * Start date and start time live in separate Calendars, so the two are only combined as text
     * when saved; startTijd and endTijd begin at the current time and are never seeded from the
     * worksheet time extras.
     */
    private var startTijd: Calendar = Calendar.getInstance()
    private var endCal: Calendar = Calendar.getInstance()
    private var endTijd: Calendar = Calendar.getInstance()
    /**
     * Both the start and end date pickers are shown under this one tag.
     */
    private val FRAG_TAG_DATE_PICKER = "fragment_date_picker_name"
    /**
     * Despite its name, this tag is also used when showing the end time picker.
     */
    private val FRAG_TAG_TIME_PICKERS_START = "timePickerDialogFragmentStart"

    /**
     * Assigned in initListeners; the show-picker methods pass these to the dialogs, so
     * initListeners must run before any picker opens.
     */
    private var vanafDate: OnDateSetListener? = null
    private var startTime: OnTimeSetListener? = null

    // End date
    private var endDate: OnDateSetListener? = null
    private var endTime: OnTimeSetListener? = null

    /**
     * Filled from intent extras in onCreate; the date strings are expected as dd-MM-yyyy, the same
     * pattern the pickers parse and the labels write.
     */
    private var worksheetDate: String? = null
    private var worksheetTime: String? = null

    private var worksheetEndDate: String? = null
    private var worksheetEndTime: String? = null

    /**
     * Read from the intent extra and used only by initTabletSetting to decide whether saving is
     * blocked.
     */
    private var hasColleagues: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_worksheet_change_workdate)

        if(worksheetDate.isNullOrEmpty().not()){
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
            try {
                val mDate = sdf.parse(worksheetDate)
                vanafCal.time = mDate
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        if(worksheetEndDate.isNullOrEmpty().not()){
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
            try {
                val mDate = sdf.parse(worksheetEndDate)
                endCal.time = mDate
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        setOnClickListeners()
        initListeners()

        /* Get edits values */
        intent.getStringExtra("worksheetDate")?.let { worksheetDate = it }
        intent.getStringExtra("worksheetTime")?.let { worksheetTime = it }

        intent.getStringExtra("worksheetEndDate")?.let { worksheetEndDate = it }
        intent.getStringExtra("worksheetEndTime")?.let { worksheetEndTime = it }

        // Defaults to false when the extra is absent, which keeps the save button active.
        hasColleagues = intent.getBooleanExtra("hasColleagues", false)

        worksheetDate?.let {
            if (it != "") {
                findViewById<TextInputEditText>(R.id.changeDateEdit).setText(it)
            }
        }

        worksheetTime?.let {
            if (it != "") {
                findViewById<TextInputEditText>(R.id.changeTimeEdit).setText(it)
            }
        }

        worksheetEndDate?.let {
            if (it != "") {
                findViewById<TextInputEditText>(R.id.changeEndDateEdit).setText(it)
            }
        }

        worksheetEndTime?.let {
            if (it != "") {
                findViewById<TextInputEditText>(R.id.changeEndTimeEdit).setText(it)
            }
        }

        // Runs after hasColleagues is read from the intent and after setOnClickListeners, so its
        // click handler on the save button is the one registered last.
        initTabletSetting()
    }

    private fun setOnClickListeners() {

        // Start date onclick listeners
        findViewById<TextInputEditText>(R.id.changeDateEdit).setSafeOnClickListener {
            showStartDatePicker()
        }

        findViewById<TextInputEditText>(R.id.changeTimeEdit).setSafeOnClickListener {
            showStartTimePicker()
        }

        // End date onclick listeners
        findViewById<TextInputEditText>(R.id.changeEndDateEdit).setSafeOnClickListener {
            showEndDatePicker()
        }

        findViewById<TextInputEditText>(R.id.changeEndTimeEdit).setSafeOnClickListener {
            showEndTimePicker()
        }

        findViewById<Button>(R.id.changeDateBtn).setSafeOnClickListener {
            changeWorksheetDates()
            // This runs even when changeWorksheetDates returns early because the start date or
            // start time is empty.
            Helper.setChanged(this, "1") //True
        }

        // Clearing the end fields is allowed because changeWorksheetDates only requires the start
        // date and start time; an empty end value is passed on as an empty string.
        findViewById<Button>(R.id.endDateClearBtn).setSafeOnClickListener {
            findViewById<TextInputEditText>(R.id.changeEndDateEdit).setText("")

        }

        findViewById<Button>(R.id.endTimeClearBtn).setSafeOnClickListener {
            findViewById<TextInputEditText>(R.id.changeEndTimeEdit).setText("")
        }


        // Close dialog
        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener { finish() }

    }

    private fun initListeners() {
        // monthOfYear is zero-based like Calendar.MONTH and is stored as-is; for example, day 5
        // with monthOfYear 2 is later formatted as 05-03 by updateStartDateLabel.
        vanafDate = OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            vanafCal.set(Calendar.YEAR, year)
            vanafCal.set(Calendar.MONTH, monthOfYear)
            vanafCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateStartDateLabel()
        }

        endDate = OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endCal.set(Calendar.YEAR, year)
            endCal.set(Calendar.MONTH, monthOfYear)
            endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateEndDateLabel()
        }

        // The seconds value is ignored; only hour and minute are kept, matching the HH:mm label.
        startTime = OnTimeSetListener { view, hourOfDay, minute, second ->       // initialize TimePicker Listener
            startTijd.set(Calendar.HOUR_OF_DAY, hourOfDay)
            startTijd.set(Calendar.MINUTE, minute)
            updateStartTimeLabel()
        }

        endTime = OnTimeSetListener { view, hourOfDay, minute, second ->       // initialize TimePicker Listener
            endTijd.set(Calendar.HOUR_OF_DAY, hourOfDay)
            endTijd.set(Calendar.MINUTE, minute)
            updateEndTimeLabel()
        }
    }

    /**
     * Blocking applies only when CHANGE_WORKDATE and PREVENT_CHANGE_SHADOWPLANNED_WORKDATE both
     * read "1" and hasColleagues is true; in every other case the save button keeps the handler
     * from setOnClickListeners. The button is restyled grey with black text and its click shows
     * the blocked dialog instead of saving.
     */
    private fun initTabletSetting() {
        // Get change date setting.
        if (Helper.getTabletSetting(this, "CHANGE_WORKDATE") != null && Helper.getTabletSetting(
                this,
                "CHANGE_WORKDATE"
            ) == "1"
        ) {
            // Get planned colleagues setting.
            if (Helper.getTabletSetting(
                    this,
                    "PREVENT_CHANGE_SHADOWPLANNED_WORKDATE"
                ) != null && Helper.getTabletSetting(
                    this,
                    "PREVENT_CHANGE_SHADOWPLANNED_WORKDATE"
                ) == "1"
            ) {
                if (hasColleagues) {
                    findViewById<Button>(R.id.changeDateBtn).setBackgroundColor(ContextCompat.getColor(this, R.color.gray_bg))
                    findViewById<Button>(R.id.changeDateBtn).setTextColor(ContextCompat.getColor(this, R.color.black))
                    findViewById<Button>(R.id.changeDateBtn).setSafeOnClickListener {
                        showButtonBlockedDialog()
                    }
                }
            }
        }
    }

    /**
     * Shows a fixed message saying the date change is blocked by the settings and asking the user
     * to contact the office; OK only dismisses it and leaves this screen open.
     */
    private fun showButtonBlockedDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Datum aanpassen geblokkeerd")
        builder.setMessage("U kunt de datum niet wijzigen omdat deze wordt geblokkeerd door de instellingen. Neem contact op met kantoor voor assistentie.")
        builder.setPositiveButton("OK"){ dialog, _ -> dialog.dismiss() }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped by LocaleChanger so that this activity's resources follow
        // the locale that library manages.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    // Start date picker
    private fun showStartDatePicker() {
        // Each time the picker opens, vanafCal is reset from the worksheetDate extra, so the
        // dialog starts on the date passed in rather than one picked earlier; if parsing fails,
        // vanafCal keeps its previous value.
        if(worksheetDate.isNullOrEmpty().not()){
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
            try {
                val mDate = sdf.parse(worksheetDate)
                vanafCal.time = mDate
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        // The listener, year, zero-based month and day are passed straight from vanafCal, so a
        // null vanafDate would mean a picker with no callback.
        val datePickerDialog = DatePickerDialog.newInstance(
            vanafDate,
            vanafCal[Calendar.YEAR],
            vanafCal[Calendar.MONTH],
            vanafCal[Calendar.DAY_OF_MONTH]
        )

        datePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)

        datePickerDialog.show(fragmentManager, FRAG_TAG_DATE_PICKER)
    }

    private fun showStartTimePicker() {
        // The true argument selects 24-hour mode, matching the HH:mm format used by
        // updateStartTimeLabel.
        val timePickerDialog: TimePickerDialog = TimePickerDialog.newInstance(
            startTime,
            startTijd[Calendar.HOUR_OF_DAY],
            startTijd[Calendar.MINUTE], true)

        timePickerDialog.vibrate(false) // Don't vibrate.

        // Set timepicker interval based on tabletinstellingen.
        timePickerDialog.setTimeInterval(1, Helper.timeInterval(this, -1), 60)

        timePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)

        timePickerDialog.show(fragmentManager, FRAG_TAG_TIME_PICKERS_START)
    }

    // End date picker
    private fun showEndDatePicker() {

        // Same reset as for the start date, using worksheetEndDate and endCal; an empty or missing
        // end date leaves endCal at its last value, which is the current date on the first
        // opening.
        if(worksheetEndDate.isNullOrEmpty().not()){
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
            try {
                val mDate = sdf.parse(worksheetEndDate)
                endCal.time = mDate
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }


        val datePickerDialog = DatePickerDialog.newInstance(
            endDate,
            endCal[Calendar.YEAR],
            endCal[Calendar.MONTH],
            endCal[Calendar.DAY_OF_MONTH]
        )

        datePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)

        datePickerDialog.show(fragmentManager, FRAG_TAG_DATE_PICKER)
    }

    private fun showEndTimePicker() {
        val timePickerDialog: TimePickerDialog = TimePickerDialog.newInstance(
            endTime,
            endTijd[Calendar.HOUR_OF_DAY],
            endTijd[Calendar.MINUTE], true)

        timePickerDialog.vibrate(false) // Don't vibrate.

        // Set timepicker interval based on tabletinstellingen.
        timePickerDialog.setTimeInterval(1, Helper.timeInterval(this, -1), 60)

        timePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)

        timePickerDialog.show(fragmentManager, FRAG_TAG_TIME_PICKERS_START)
    }

    // Start date
    private fun updateStartDateLabel() {
        val myFormat = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)

        // The output matches the dd-MM-yyyy pattern the date pickers parse, so a picked date can
        // be read back the same way.
        findViewById<TextInputEditText>(R.id.changeDateEdit).setText(sdf.format(vanafCal.time))
    }

    // End date
    private fun updateEndDateLabel() {
        val myFormat = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)

        findViewById<TextInputEditText>(R.id.changeEndDateEdit).setText(sdf.format(endCal.time))
    }

    // Start time
    private fun updateStartTimeLabel() {
        val myFormat = "HH:mm"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)

        // Only hour and minute of startTijd were set by the picker, so the date part of that
        // Calendar does not affect this label.
        findViewById<TextInputEditText>(R.id.changeTimeEdit).setText(sdf.format(startTijd.time))
    }

    // End time
    private fun updateEndTimeLabel() {
        val myFormat = "HH:mm"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)

        findViewById<TextInputEditText>(R.id.changeEndTimeEdit).setText(sdf.format(endTijd.time))
    }

    private fun changeWorksheetDates() {
        // Saving needs both start fields to be non-empty; otherwise the method returns without
        // setting a result and the screen stays open.
        if (findViewById<TextInputEditText>(R.id.changeDateEdit).text.toString() != "" && findViewById<TextInputEditText>(
                R.id.changeTimeEdit
            ).text.toString() != ""
        ) {
            // When MainActivity.edit is null nothing is written, yet the result is still RESULT_OK
            // and the activity still finishes.
            if (MainActivity.edit != null) {
                MainActivity.edit?.apply {
                    setWorkDate(findViewById<TextInputEditText>(R.id.changeDateEdit).text.toString())
                    setWorkTime(findViewById<TextInputEditText>(R.id.changeTimeEdit).text.toString())

                    setWorkEndDate(findViewById<TextInputEditText>(R.id.changeEndDateEdit).text.toString())
                    setWorkEndTime(findViewById<TextInputEditText>(R.id.changeEndTimeEdit).text.toString())

                    // Called after all four setters, so it sees the new start and end date and
                    // time strings.
                    setWorkdateCalendar()
                }
            }

            // RESULT_OK tells the calling activity that the date fields were accepted.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
