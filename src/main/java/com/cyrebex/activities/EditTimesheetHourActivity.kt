/*
 * Shows a form for adding, editing or copying one timesheet hour, and sends the result through
 * AddHour. onCreate fills defaults (today, now, now plus two hours, the logged-in worker). It then
 * overwrites them from an "editTimeSheetHour" or "cloneTimeSheet" Hour extra and locks or unlocks
 * controls by that hour's hrsStatus. Customer, employee, project and object are picked in child
 * activities started for result under request codes 1 to 4, and onActivityResult stores each pick
 * in a chosen* field. Pickers write into three Calendar fields and into the loaded Hour's time
 * strings, which calculateTotal reads first. Saving validates the form against hour settings
 * before calling AddHour.
 */
package com.cyrebex.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.franmontiel.localechanger.LocaleChanger
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.cyrebex.R
import com.cyrebex.asynctasks.AddHour
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.ObjectSearchDialog
import com.cyrebex.fragments.TimesheetHoursFragment
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Employee
import com.cyrebex.objects.Hour
import com.cyrebex.objects.HourType
import com.cyrebex.objects.Project
import com.cyrebex.objects.WorkorderObject
import kotlinx.android.synthetic.main.dialog_timesheet_edit_hour_item.*
import org.chalup.microorm.MicroOrm
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import java.io.Serializable
import java.sql.Time
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Most state lives in the chosen* fields and the two optional Hour objects. The labels on screen
 * are derived from them, and the save methods read both these fields and the on-screen text.
 */
class EditTimesheetHourActivity: AppCompatActivity() {

    /**
     * Set from the "editTimeSheetHour" extra. Picker and break callbacks keep its time and break
     * strings in step with the form, and calculateTotal prefers its values over the label text.
     * When it is set, addHoursBtn is hidden.
     */
    var editTimeSheetHour: Hour? = null
    /**
     * Set from the "cloneTimeSheet" extra and updated by the same callbacks as editTimeSheetHour.
     * calculateTotal uses it when no edit hour has a start time, and saveNewTimeSheetHour falls
     * back to its project and debtor numbers when none was picked.
     */
    var cloneTimeSheetHour: Hour? = null
    /**
     * Backing date for the date picker's initial value. The date listener updates it, but saving
     * reads the tsDate text instead.
     */
    private var vanafcal = Calendar.getInstance()
    private var vanafdate: DatePickerDialog.OnDateSetListener? = null
    private val TIMESHEET_DATE = "timeSheetDate"
    /**
     * Start time used as the start picker's default; the setup methods set it from the loaded
     * hour.
     */
    private var starttijd = Calendar.getInstance()
    private var starttime: TimePickerDialog.OnTimeSetListener? = null
    private val TIMESHEET_START = "timeSheetStart"
    /**
     * End time used as the end picker's default; the setup methods set it from the loaded hour.
     */
    private var eindtijd = Calendar.getInstance()
    private var endtime: TimePickerDialog.OnTimeSetListener? = null
    private val TIMESHEET_END = "timeSheetEnd"
    /**
     * Loaded once in onCreate; getEmployeeByNr searches it to turn an employee number into a
     * display name.
     */
    var allEmployees: List<Employee>? = emptyList()
    /**
     * Holds an employee number, not a name. It defaults to the logged-in worker and is replaced by
     * the loaded hour's employee or by a pick from SearchEmployeeDialog (request code 2).
     */
    private var chosenEmployee: String? = null
    /**
     * Set only from ObjectSearchDialog (request code 4); saveTimeSheetHour prefers its objCode
     * over the label text.
     */
    private var chosenObject: WorkorderObject? = null
    /**
     * Assigned only by setRawObjects, and only when the chosen customer has a different invoice
     * debtor number.
     */
    var allObjects: List<WorkorderObject> = emptyList()
    /**
     * Objects for the chosen customer's debtor number, reloaded by setRawObjects each time the
     * object field is tapped.
     */
    var rawObjects: List<WorkorderObject>? = null
    /**
     * Held as a field, but opened and closed within getCustomerByDebtorNumber.
     */
    private var customerCursor: Cursor? = null
    /**
     * Set from the loaded hour's project number or from ProjectListDialog. onActivityResult clears
     * it when a newly picked customer's debtor number differs from the project's debtor_nr.
     */
    private var chosenProject: Project? = null
    /**
     * Set from the customer list, from a stored client whose debtorno matches the loaded hour, or
     * from the picked project's debtor.
     */
    private var chosenCustomer: CustomerClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_timesheet_edit_hour_item)

        // The result is ignored here. Without a connection a dialog is shown but the form still
        // opens, and every server action checks again before running.
        checkInternet(true)

        allEmployees = com.cyrebex.data.Helper.getEmployees(this)
        val cal = Calendar.getInstance()
        // These two formats carry no explicit Locale, so they use the device default.
        val dttmformat = SimpleDateFormat("dd-MM-yyyy")
        val timeformat = SimpleDateFormat("HH:mm")

        val datenow = dttmformat.format(cal.time)
        val timenow = timeformat.format(Date())

        // Adds two hours to the same calendar after datenow was taken, so the default end is two
        // hours after the default start, e.g. 09:15 gives 11:15.
        cal.add(Calendar.HOUR, 2)
        val timeInTwoHours = timeformat.format(cal.time)

        tsDate.setText(datenow)
        tsStartTime.setText(timenow)
        tsEndTime.setText(timeInTwoHours)

        // No Hour is loaded yet, so calculateTotal reads the label text; a 09:15 to 11:15 default
        // with an empty break shows 02:00.
        calculateTotal()

        // The logged-in worker from MainActivity.helper becomes the default employee.
        val helper = MainActivity.helper
        val user = helper.worker
        val workerEmployee = Employee(
            user.employeeName,
            user.employeeLastname,
            user.employeeNr,
            1,
            user.skills
        )
        // getEmployeeByNr returns null when the worker's number is not in allEmployees, which
        // leaves the label empty.
        tsHourEmployee.text = getEmployeeByNr(workerEmployee.number)
        chosenEmployee = workerEmployee.number

        val EXTRAS = intent.extras

        if (EXTRAS != null) {

            // Both extras are read. If both are present, the clone values are applied after the
            // edit values and overwrite the shared labels and chosen fields.
            editTimeSheetHour = if (EXTRAS.get("editTimeSheetHour") != null)
                EXTRAS["editTimeSheetHour"] as Hour
            else
                null

            if (editTimeSheetHour != null) {
                setupEditHourInfo()
            }

            cloneTimeSheetHour = if (EXTRAS.get("cloneTimeSheet") != null)
                EXTRAS["cloneTimeSheet"] as Hour
            else
                null

            if (cloneTimeSheetHour != null) {
                setupCloneTimeSheetInfo()
            }
        }

        // The listeners are attached after the extras are applied. As a result, tsBreak.setText in
        // the setup methods does not fire the break watcher, and the spinner can preselect the
        // edit hour's type.
        setDateAndTimeSetListeners()
        setHourTypeSpinner()
        initClickListeners()
        hideKeyboard()

        // In edit mode adding is hidden and the rest depends on hrsStatus. Status 2 and 3 lock the
        // fields through disableAllFields, and status 1 shows the edit and delete buttons.
        if (editTimeSheetHour != null) {
            addHoursBtn.visibility = View.GONE
            if (editTimeSheetHour?.hrsStatus == 3) {
                // The reason row and the clone button appear only when the rejection reason is not
                // an empty string; the fields are locked either way.
                if (editTimeSheetHour?.hrsRejectedReason != "") {
                    tsReasonRejection.visibility = View.VISIBLE
                    tsReasonRejectionLine.visibility = View.VISIBLE
                    tsReasonRejectionText.text = getString(R.string.rejected_reason, editTimeSheetHour?.hrsRejectedReason)
                    tsCloneTimeSheet.visibility = View.VISIBLE
                }
                disableAllFields()
            }
            if (editTimeSheetHour?.hrsStatus == 2)
                disableAllFields()

            if (editTimeSheetHour?.hrsStatus == 1) {
                editHoursBtn.visibility = View.VISIBLE
                tsDeleteHour.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Wraps the base context with LocaleChanger so that the resources of this screen follow the
     * locale chosen in the app.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Customer, employee, project, object and the action buttons use setSafeOnClickListener, while
     * the date and time fields use plain listeners. Each server action runs only when
     * checkInternet reports a connection.
     */
    private fun initClickListeners() {
        tsHourCustomer.setSafeOnClickListener { showCustomerListDialog() }
        tsHourEmployee.setSafeOnClickListener { showSearchEmployeeDialog() }
        tsHourProject.setSafeOnClickListener { showProjectListDialog() }
        tsHourObject.setSafeOnClickListener {
            // getExistingObjects returns null only when no customer is chosen or no objects were
            // read. An empty filtered list still opens the search dialog.
            if (getExistingObjects() != null)
                showObjectSearchDialog()
            else
                showObjectError()
        }
        timeSheetHourBackButton.setSafeOnClickListener { closeButtonClicked() }
        addHoursBtn.setSafeOnClickListener { if (checkInternet(true)) saveNewTimeSheetHour() }
        editHoursBtn.setSafeOnClickListener { if (checkInternet(true)) editButtonClicked() }
        tsCloneTimeSheet.setSafeOnClickListener {
            if (checkInternet(true)) cloneTimeSheet()
        }
        tsDeleteHour.setSafeOnClickListener {
            if (checkInternet(true)) deleteTimesheetHour()
        }

        // vanafdate is read when the field is tapped, by which time setDateAndTimeSetListeners has
        // set it.
        tsDate.setOnClickListener {
            val dialog = DatePickerDialog.newInstance(
                vanafdate,
                vanafcal.get(Calendar.YEAR),
                vanafcal.get(Calendar.MONTH),
                vanafcal.get(Calendar.DAY_OF_MONTH)
            )
            dialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            dialog.show(fragmentManager, TIMESHEET_DATE)
        }

        tsStartTime.setOnClickListener {
            val timePickerDialog = TimePickerDialog.newInstance(
                starttime,
                starttijd.get(Calendar.HOUR_OF_DAY),
                starttijd.get(Calendar.MINUTE),
                true
            )
            timePickerDialog.vibrate(false)
            // The hour step is 1 and the second step is 60; the minute step comes from
            // Helper.timeInterval.
            timePickerDialog.setTimeInterval(
                1,
                Helper.timeInterval(this, -1),
                60
            )
            timePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            timePickerDialog.show(fragmentManager, TIMESHEET_START)
        }

        tsEndTime.setOnClickListener {
            val timePickerDialog = TimePickerDialog.newInstance(
                endtime,
                eindtijd.get(Calendar.HOUR_OF_DAY),
                eindtijd.get(Calendar.MINUTE),
                true
            )
            timePickerDialog.vibrate(false)
            timePickerDialog.setTimeInterval(
                1,
                Helper.timeInterval(this, -1),
                60
            )
            timePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            timePickerDialog.show(fragmentManager, TIMESHEET_END)
        }


    }

    private fun hideKeyboard() {
        // Keeps the soft keyboard closed when the screen opens.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    /**
     * The picker fields stop responding because their listeners are replaced by empty lambdas, and
     * the text inputs and spinner are disabled directly. Nothing in this class enables them again.
     */
    private fun disableAllFields() {
        tsHourEmployee.setOnClickListener {  }
        tsHourCustomer.setOnClickListener {  }
        tsHourProject.setOnClickListener {  }
        tsHourObject.setOnClickListener {  }
        tsHourDescription.isEnabled = false
        tsHourType.isEnabled = false
        tsDate.isEnabled = false
        tsStartTime.isEnabled = false
        tsEndTime.isEnabled = false
        tsBreak.isEnabled = false
    }

    /**
     * Copies the edit hour into the labels and the Calendar fields. Stored times are HH:mm:ss, and
     * the labels show their first five characters, e.g. "08:30:00" shows as "08:30".
     */
    private fun setupEditHourInfo() {
        tsHourDescription.setText(editTimeSheetHour?.hrsDescription)
        tsDate.setText(
            if (editTimeSheetHour?.hrsDate != null) reverseDateFormat(editTimeSheetHour?.hrsDate!!) else null
        )
        tsStartTime.setText(
            if (editTimeSheetHour?.hrsStartTime != null) editTimeSheetHour?.hrsStartTime?.take(5) else null
        )
        tsEndTime.setText(
            if (editTimeSheetHour?.hrsEndTime != null) editTimeSheetHour?.hrsEndTime?.take(5) else null
        )
        tsBreak.setText(editTimeSheetHour?.hrsBreak)
        tsHourEmployee.text = getEmployeeByNr(editTimeSheetHour?.hrsEmployeeNr)
        editTimeSheetHour?.hrsEmployeeNr?.let { chosenEmployee = it }
        // The project name and the Project object are looked up separately by the stored project
        // number.
        tsHourProject.setText(
            if (editTimeSheetHour?.hrsProjectNr != null)
                DatabaseHelper.getProjectName(editTimeSheetHour?.hrsProjectNr!!, this)
            else
                null
        )
        chosenProject = if (editTimeSheetHour?.hrsProjectNr != null)
            DatabaseHelper.getProject(editTimeSheetHour?.hrsProjectNr!!, this)
        else
            null
        tsHourObject.text = editTimeSheetHour?.hrsObjCode

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH)
        // hrsDate is parsed as yyyy-MM-dd so the date picker opens on the stored day.
        vanafcal.time = dateFormat.parse(editTimeSheetHour?.hrsDate)

        val startEndFormat = SimpleDateFormat("HH:mm:ss", java.util.Locale.ENGLISH)
        val pendingFormat = SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH)

        // Handles an hour with no hrsAmount but a pending amount. Parsing with HH:mm reads only
        // the leading part, so "08:30" and "08:30:00" both work. The times are then rewritten as
        // HH:mm:ss so that Time.valueOf in calculateTotal accepts them.
        if (editTimeSheetHour?.hrsAmount == null) {
            if (editTimeSheetHour?.hrsPendingAmount != null) {
                if (editTimeSheetHour?.hrsStartTime != null) {
                    if (editTimeSheetHour?.hrsEndTime != null) {
                        starttijd.time = pendingFormat.parse(editTimeSheetHour?.hrsStartTime)
                        eindtijd.time = pendingFormat.parse(editTimeSheetHour?.hrsEndTime)
                        editTimeSheetHour?.hrsStartTime = startEndFormat.format(starttijd.time)
                        editTimeSheetHour?.hrsEndTime = startEndFormat.format(eindtijd.time)
                    }
                }
            }
        } else {
            // Hours that already have an amount are parsed as HH:mm:ss directly.
            if (editTimeSheetHour?.hrsStartTime != null) {
                if (editTimeSheetHour?.hrsEndTime != null) {
                    starttijd.time = startEndFormat.parse(editTimeSheetHour?.hrsStartTime)
                    eindtijd.time = startEndFormat.parse(editTimeSheetHour?.hrsEndTime)
                }
            }
        }

        // Finds the client whose debtorno equals hrsDebtorNr. If several match the last one wins,
        // and if none matches the customer stays unset.
        val databaseHelper = DatabaseHelper.getInstance(applicationContext)
        val database = databaseHelper?.readableDatabase
        val customerList: List<CustomerClient>? = if (database != null) DatabaseHelper.getClientList(database, MicroOrm()) else null

        if (customerList != null) {
            for (klant in customerList) {
                if (klant.debtorno == editTimeSheetHour?.hrsDebtorNr) {
                    tsHourCustomer.setText(klant.name)
                    chosenCustomer = klant
                }
            }
        }
        // Recomputes the total from the hour's now normalized times.
        calculateTotal()
    }

    /**
     * Does the same mapping as setupEditHourInfo, with two differences. The times are always
     * parsed as HH:mm:ss, with no pending-amount case, and the object code is not copied into the
     * label.
     */
    private fun setupCloneTimeSheetInfo() {
        tsHourDescription.setText(cloneTimeSheetHour?.hrsDescription)
        tsDate.setText(
            if (cloneTimeSheetHour?.hrsDate != null) reverseDateFormat(cloneTimeSheetHour?.hrsDate!!) else null
        )
        tsStartTime.setText(
            if (cloneTimeSheetHour?.hrsStartTime != null) cloneTimeSheetHour?.hrsStartTime?.take(5) else null
        )
        tsEndTime.setText(
            if (cloneTimeSheetHour?.hrsEndTime != null) cloneTimeSheetHour?.hrsEndTime?.take(5) else null
        )
        tsBreak.setText(cloneTimeSheetHour?.hrsBreak)
        tsHourEmployee.text = getEmployeeByNr(cloneTimeSheetHour?.hrsEmployeeNr)
        cloneTimeSheetHour?.hrsEmployeeNr?.let { chosenEmployee = it }
        tsHourProject.setText(
            if (cloneTimeSheetHour?.hrsProjectNr != null)
                DatabaseHelper.getProjectName(cloneTimeSheetHour?.hrsProjectNr!!, this)
            else
                null
        )
        chosenProject = if (cloneTimeSheetHour?.hrsProjectNr != null)
            DatabaseHelper.getProject(cloneTimeSheetHour?.hrsProjectNr!!, this)
        else
            null

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH)
        vanafcal.time = dateFormat.parse(cloneTimeSheetHour?.hrsDate)

        val startEndFormat = SimpleDateFormat("HH:mm:ss", java.util.Locale.ENGLISH)
        starttijd.time = startEndFormat.parse(cloneTimeSheetHour?.hrsStartTime)
        eindtijd.time = startEndFormat.parse(cloneTimeSheetHour?.hrsEndTime)

        val databaseHelper = DatabaseHelper.getInstance(applicationContext)
        val database = databaseHelper?.readableDatabase
        val customerList: List<CustomerClient>? = if (database != null) DatabaseHelper.getClientList(database, MicroOrm()) else null
        if (customerList != null) {
            for (klant in customerList) {
                if (klant.debtorno == cloneTimeSheetHour?.hrsDebtorNr) {
                    tsHourCustomer.setText(klant.name)
                    chosenCustomer = klant
                }
            }
        }
        calculateTotal()
    }

    /**
     * Hands the loaded edit hour back to the caller under "data" with RESULT_OK. The clone button
     * that triggers this is shown only for status-3 hours that have a reason.
     */
    private fun cloneTimeSheet() {
        val intent = Intent(this, TimesheetHoursFragment::class.java)
        intent.putExtra("data", editTimeSheetHour as Serializable?)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * After the user confirms, DeleteHour asks the server to delete the hour and then closes this
     * screen with RESULT_OK.
     */
    private fun deleteTimesheetHour() {
        alert(getString(R.string.delete_timesheet_hour_description)) {
            title = getString(R.string.delete_timesheet_hour_title)
            yesButton(DeleteTimesheetHourConfirm(this@EditTimesheetHourActivity))
            noButton(DeleteTimesheetHourCancel)
        }.show()
    }

    /**
     * The message is chosen from the customer label text, not from chosenCustomer. When a name is
     * shown it reports that no objects were found. When the label is empty it asks for a customer
     * first and opens the customer list on confirm.
     */
    private fun showObjectError() {
        if (tsHourCustomer.text.toString() != "") {
            alert("Er zijn geen objecten gevonden voor deze klant") {
                yesButton { Unit }
            }.show()
        } else {
            alert("Selecteer eerste een klant") {
                title = "Selecteer een klant"
                yesButton {
                    showCustomerListDialog()
                }
            }.show()
        }
    }

    private fun setDateAndTimeSetListeners() {
        // Only the date part of vanafcal changes; the label is then reformatted from it as
        // dd-MM-yyyy.
        vanafdate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            vanafcal.set(Calendar.YEAR, year)
            vanafcal.set(Calendar.MONTH, month)
            vanafcal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateDatumLabel()
        }

        // The label update must run before calculateTotal. It writes the new time into the loaded
        // Hour, which calculateTotal reads first.
        starttime = TimePickerDialog.OnTimeSetListener { timePickerDialog, hour, minute, second ->
            starttijd.set(Calendar.HOUR_OF_DAY, hour)
            starttijd.set(Calendar.MINUTE, minute)
            updateStartTijdLabel()
            calculateTotal()
        }

        endtime = TimePickerDialog.OnTimeSetListener { timePickerDialog, hour, minute, second ->
            eindtijd.set(Calendar.HOUR_OF_DAY, hour)
            eindtijd.set(Calendar.MINUTE, minute)
            updateEindTijdLabel()
            calculateTotal()
        }

        // Keeps the loaded Hour's break in step with the field, storing "0" when the field is
        // cleared, then recomputes the total. Without a loaded Hour, calculateTotal reads the
        // field itself.
        tsBreak.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString() != "") {
                    editTimeSheetHour?.hrsBreak = s.toString()
                    cloneTimeSheetHour?.hrsBreak = s.toString()
                } else {
                    editTimeSheetHour?.hrsBreak = "0"
                    cloneTimeSheetHour?.hrsBreak = "0"
                }
                calculateTotal()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Fills the spinner with hour type names in the order Helper returns them. Only edit mode
     * preselects: the stored type value is mapped to a HourType and the position of its name is
     * looked up.
     */
    private fun setHourTypeSpinner() {
        val listHourTypes = com.cyrebex.data.Helper.getHourTypes(this)
        val names: MutableList<String> = ArrayList()
        for (hourType in listHourTypes) {
            names.add(hourType.name)
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        tsHourType.adapter = adapter

        if (editTimeSheetHour != null && editTimeSheetHour?.hrsHrtHourType != "") {
            val hourType: HourType? = com.cyrebex.data.Helper.getHourType(this, editTimeSheetHour?.hrsHrtHourType)
            if (hourType != null) {
                tsHourType.setSelection(adapter.getPosition(hourType.name))
            }
        }
    }

    private fun updateDatumLabel() {
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", java.util.Locale.ENGLISH)
        tsDate.setText(dateFormat.format(vanafcal.time))
    }

    /**
     * Writes the full HH:mm:ss into each loaded Hour and shows the first five characters, e.g.
     * 14:05:00 shows as 14:05.
     */
    private fun updateStartTijdLabel() {
        val timeFormat = SimpleDateFormat("HH:mm:ss", java.util.Locale.ENGLISH)
        tsStartTime.setText(timeFormat.format(starttijd.time).take(5))
        editTimeSheetHour?.hrsStartTime = timeFormat.format(starttijd.time)
        cloneTimeSheetHour?.hrsStartTime = timeFormat.format(starttijd.time)
    }

    private fun updateEindTijdLabel() {
        val timeFormat = SimpleDateFormat("HH:mm:ss", java.util.Locale.ENGLISH)
        tsEndTime.setText(timeFormat.format(eindtijd.time).take(5))
        editTimeSheetHour?.hrsEndTime = timeFormat.format(eindtijd.time)
        cloneTimeSheetHour?.hrsEndTime = timeFormat.format(eindtijd.time)
    }

    /**
     * Returns "first last" for the first employee whose number matches, or null when none does or
     * the list is null.
     */
    private fun getEmployeeByNr(employeeNr: String?): String? {
        for (employee in allEmployees.orEmpty()) {
            if (employee.number == employeeNr) {
                return employee.firstname + " " + employee.lastname
            }
        }
        return null
    }

    /**
     * Uses request code 1, and the pick arrives in onActivityResult. Returns true in every case.
     */
    fun showCustomerListDialog() : Boolean {
        startActivityForResult(Intent(this, CustomerListDialog::class.java), 1)
        return true
    }

    private fun showSearchEmployeeDialog() : Boolean {
        startActivityForResult(Intent(this, com.cyrebex.activities.SearchEmployeeDialog::class.java), 2)
        return true
    }

    private fun showTest(): Boolean {
        startActivityForResult(Intent(this, NewWorkOrderDialog::class.java), 5)
        return true
    }

    /**
     * Passes the chosen customer's debtor number as "customerDebtor", or an empty string when no
     * customer is chosen, under request code 3.
     */
    private fun showProjectListDialog() : Boolean {
        val customerDebtor = chosenCustomer?.debtorno ?: ""
        val projectListIntent = Intent(this, ProjectListDialog::class.java)
        projectListIntent.putExtra("customerDebtor", customerDebtor)
        startActivityForResult(projectListIntent, 3)
        return true
    }

    /**
     * Called after a project pick. It adopts the project's customer when one is found and
     * debtor_nr is not empty. The empty check matters because getCustomerByDebtorNumber("") drops
     * the WHERE clause and returns the table's first row.
     */
    private fun setProjectDetails() {
        val customerProject = getCustomerByDebtorNumber(chosenProject?.debtor_nr)
        if (customerProject != null && chosenProject?.debtor_nr != "") {
            chosenCustomer = customerProject
            tsHourCustomer.setText(chosenCustomer?.name)
        }
    }

    @SuppressLint("Range")
    private fun getCustomerByDebtorNumber(value: String?): CustomerClient? {
        var klant: CustomerClient? = null

        val dbHelper = DatabaseHelper.getInstance(this)
        val database = dbHelper?.readableDatabase

        // The value passes through DatabaseUtils.sqlEscapeString, which quotes it. A null value is
        // escaped as an empty string, which gives WHERE debtorno = ''.
        val query = "SELECT * FROM KLANTEN " +
                
                (if (value != "") "WHERE debtorno = " + DatabaseUtils.sqlEscapeString(value ?: "") else "")
        customerCursor = database?.rawQuery(query, null)

        // Only the first row is mapped. The cursor and the database are closed afterwards in every
        // case.
        customerCursor.run {
            if (this != null && this.moveToFirst()) {
                this.moveToFirst()
                klant = CustomerClient().apply {
                    id = this@run.getString(this@run.getColumnIndex("_id"))
                    name = this@run.getString(this@run.getColumnIndex("naam"))
                    debtorno = this@run.getString(this@run.getColumnIndex("debtorno"))
                    street = this@run.getString(this@run.getColumnIndex("staat"))
                    streetno = this@run.getString(this@run.getColumnIndex("straatnr"))
                    zip = this@run.getString(this@run.getColumnIndex("postcode"))
                    city = this@run.getString(this@run.getColumnIndex("plaats"))
                    contact = this@run.getString(this@run.getColumnIndex("contactpersoon"))
                    phone = this@run.getString(this@run.getColumnIndex("telefoon"))
                    email = this@run.getString(this@run.getColumnIndex("email"))
                    werkbonmailto = this@run.getString(this@run.getColumnIndex("mailto"))
                    extra = this@run.getString(this@run.getColumnIndex("opmerking"))
                    longitude = this@run.getString(this@run.getColumnIndex("longitude"))
                    latitude = this@run.getString(this@run.getColumnIndex("latitude"))
                }
            }
            this?.close()
        }

        database?.close()
        return klant
    }

    /**
     * Picks one source for start, end and break: the edit Hour if it has a start time, else the
     * clone Hour if it has one, else the label text when both time fields are filled. The break is
     * whole minutes turned into milliseconds. Example: 08:00 to 10:30 with break 15 gives
     * 9,000,000 - 900,000 = 8,100,000 ms, shown as 02:15. For an edit Hour, hrsAmount then becomes
     * 2.25.
     */
    @SuppressLint("SetTextI18n")
    private fun calculateTotal() {

        var end: Time? = null
        var start: Time? = null
        var breakTime: Int? = 0

        if (editTimeSheetHour?.hrsStartTime != null) {

            start = Time.valueOf(editTimeSheetHour!!.hrsStartTime)
            end = Time.valueOf(editTimeSheetHour!!.hrsEndTime)
            breakTime = if (editTimeSheetHour!!.hrsBreak != "") editTimeSheetHour!!.hrsBreak?.toInt()?.times(60000) else 0

        } else if (cloneTimeSheetHour?.hrsStartTime != null) {

            start = Time.valueOf(cloneTimeSheetHour!!.hrsStartTime)
            end = Time.valueOf(cloneTimeSheetHour!!.hrsEndTime)
            breakTime = if (cloneTimeSheetHour!!.hrsBreak != "") cloneTimeSheetHour!!.hrsBreak?.toInt()?.times(60000) else 0

        } else if (findViewById<ClearableEditText>(R.id.tsStartTime).text.toString() != "" && findViewById<ClearableEditText>(R.id.tsEndTime).text.toString() != "") {

            // The labels hold HH:mm, so ":00" is appended because Time.valueOf needs hh:mm:ss.
            start = Time.valueOf(findViewById<ClearableEditText>(R.id.tsStartTime).text.toString() + ":00")
            end = Time.valueOf(findViewById<ClearableEditText>(R.id.tsEndTime).text.toString() + ":00")
            breakTime =
                if (findViewById<ClearableEditText>(R.id.tsBreak).text.toString() != "")
                    findViewById<ClearableEditText>(R.id.tsBreak).text.toString().toInt() * 60000
                else
                    0
        }

        // If no source applies, for example an empty time field with no Hour loaded, the total
        // label is left as it was.
        if (end != null && start != null) {
            if (editTimeSheetHour != null) {
                editTimeSheetHour?.hrsAmount = timeToDecimal(start, end, breakTime!!).toString()
            }

            val difference = (end.time - start.time - breakTime!!)

            // The milliseconds are truncated to whole minutes before being split into hours and
            // minutes.
            val hours = TimeUnit.MILLISECONDS.toMinutes(difference) / 60
            val minutes = TimeUnit.MILLISECONDS.toMinutes(difference) % 60

            tsTotal.text = String.format(Locale.getDefault(), "%02d:%02d", hours, minutes)
        }
    }

    private fun closeButtonClicked() {
        closeDialog()
    }

    private fun editButtonClicked() {
        saveTimeSheetHour()
    }

    /**
     * Clears old errors, validates, then submits a new hour through AddHour with values read
     * mainly from the form.
     */
    private fun saveNewTimeSheetHour() {
        var valid = true

        tsHourCustomer.error = null
        tsHourDescription.error = null
        tsHourProject.error = null
        tsEndTime.error = null
        tsBreak.error = null

        // Both halves of this condition reduce to "a non-null value other than "1"". So a remark
        // is required when the setting is "1" or null, while customer and project below are
        // required only when their setting is "1".
        val hrsReamrkRequired = if (Helper.getHourSetting(this, "REMARK_REQUIRED", "0") != null && Helper.getHourSetting(this, "REMARK_REQUIRED", "0") != "1" ||
            (Helper.getHourSetting(this, "REMARK_REQUIRED", "0") == null || Helper.getHourSetting(this, "REMARK_REQUIRED", "0") != "1") && Helper.getHourSetting(this, "REMARK_REQUIRED", "0") != null) 0 else 1
        val hrsCustomerRequired = if (Helper.getHourSetting(this, "CUSTOMER_REQUIRED", "0") != null && Helper.getHourSetting(this, "CUSTOMER_REQUIRED", "0") == "1") 1 else 0
        val hrsProjectRequired = if (Helper.getHourSetting(this, "PROJECT_REQUIRED", "0") != null && Helper.getHourSetting(this, "PROJECT_REQUIRED", "0") == "1") 1 else 0

        if (chosenCustomer == null && hrsCustomerRequired != 0) {
            tsHourCustomer.error = getString(R.string.error_required)
            valid = false
        }
        if (chosenProject == null && hrsProjectRequired != 0) {
            tsHourProject.error = getString(R.string.error_required)
            valid = false
        }
        if (tsHourDescription.text.toString() == "" && hrsReamrkRequired != 0) {
            tsHourDescription.error = getString(R.string.error_required)
            valid = false
        }

        // Fails when either time is empty or the end is before the start; equal times pass.
        if (!checkIfTimeIsCorrect(findViewById<ClearableEditText>(R.id.tsStartTime).text.toString(), findViewById<ClearableEditText>(R.id.tsEndTime).text.toString())) {
            tsEndTime.error = getString(R.string.endtime_has_to_in_future)
            valid = false
        }


        // Fails when the break in minutes exceeds the span, or when a break is entered but a time
        // is missing.
        if (!checkIfBreakIsCorrect(findViewById<ClearableEditText>(R.id.tsStartTime).text.toString(), findViewById<ClearableEditText>(R.id.tsEndTime).text.toString(), findViewById<ClearableEditText>(R.id.tsBreak).text.toString())) {
            tsBreak.error = getString(R.string.break_bigger_than_worktime)
            valid = false
        }

        if (valid) {
            // These updates act only when an edit Hour is loaded. The hour sent below passes null
            // as its Hour and is built from the arguments.
            editTimeSheetHour?.hrsDate = changeDateFormat(findViewById<ClearableEditText>(R.id.tsDate).text.toString())
            editTimeSheetHour?.hrsStartTime = findViewById<ClearableEditText>(R.id.tsStartTime).text.toString() + ":00"
            editTimeSheetHour?.hrsEndTime = findViewById<ClearableEditText>(R.id.tsEndTime).text.toString() + ":00"
            editTimeSheetHour?.hrsBreak = findViewById<ClearableEditText>(R.id.tsBreak).text.toString()
            editTimeSheetHour?.hrsDescription = findViewById<ClearableEditText>(R.id.tsHourDescription).text.toString()

            if (chosenProject != null) {
                editTimeSheetHour?.hrsProjectNr = chosenProject?.code
            } else if (cloneTimeSheetHour != null) {
                editTimeSheetHour?.hrsProjectNr = cloneTimeSheetHour?.hrsProjectNr
            }
            if (chosenCustomer != null) {
                editTimeSheetHour?.hrsDebtorNr = chosenCustomer?.debtorno
            } else if (cloneTimeSheetHour != null) {
                editTimeSheetHour?.hrsDebtorNr = cloneTimeSheetHour?.hrsDebtorNr
            }

            var start: Time
            var end: Time
            var breakTime: Int? = 0

            // start, end and breakTime feed the amount argument below. They come from the edit
            // Hour when one is loaded, otherwise from the form text.
            if (editTimeSheetHour != null) {
                start = Time.valueOf(editTimeSheetHour!!.hrsStartTime)
                end = Time.valueOf(editTimeSheetHour!!.hrsEndTime)
                breakTime =
                    if (editTimeSheetHour!!.hrsBreak != "") editTimeSheetHour!!.hrsBreak?.toInt()?.times(60000) else 0
                editTimeSheetHour!!.hrsAmount = timeToDecimal(start, end, breakTime!!).toString()

            } else {
                start = Time.valueOf(findViewById<ClearableEditText>(R.id.tsStartTime).text.toString() + ":00")
                end = Time.valueOf(findViewById<ClearableEditText>(R.id.tsEndTime).text.toString() + ":00")
                breakTime =
                    if (findViewById<ClearableEditText>(R.id.tsBreak).text.toString() != "")
                        findViewById<ClearableEditText>(R.id.tsBreak).text.toString().toInt() * 60000
                    else
                        0

                editTimeSheetHour?.hrsAmount = timeToDecimal(start, end, breakTime!!).toString()
            }

            // The arguments are positional: date in storage form, debtor, employee number, start
            // and end as HH:mm, break, decimal hours, description, hour type code, project code
            // and object label text. Customer and project fall back to the clone's numbers when
            // none was picked.
            AddHour(this@EditTimesheetHourActivity, null).execute(
                changeDateFormat(findViewById<ClearableEditText>(R.id.tsDate).text.toString()),
                chosenCustomer?.debtorno ?: cloneTimeSheetHour?.hrsDebtorNr,
                chosenEmployee,
                findViewById<ClearableEditText>(R.id.tsStartTime).text.toString(),
                findViewById<ClearableEditText>(R.id.tsEndTime).text.toString(),
                findViewById<ClearableEditText>(R.id.tsBreak).text.toString(),
                timeToDecimal(start!!, end!!, breakTime!!).toString(),
                findViewById<ClearableEditText>(R.id.tsHourDescription).text.toString(),
                getHourTypeIdByName(findViewById<Spinner>(R.id.tsHourType).selectedItem?.toString()),
                chosenProject?.code ?: cloneTimeSheetHour?.hrsProjectNr,
                findViewById<TextView>(R.id.tsHourObject).text.toString()
            )
        }
    }

    /**
     * Maps a spinner name back to its code by scanning Helper.getHourTypes. With duplicate names
     * the last match wins, and a null or unknown name gives an empty string.
     */
    private fun getHourTypeIdByName(hourTypeName: String?): String {
        var hrtBoncode = ""
        if (hourTypeName != null) {
            val hourTypes: List<HourType> = com.cyrebex.data.Helper.getHourTypes(this)
            for (hourType in hourTypes) {
                if (hourType.name == hourTypeName) {
                    hrtBoncode = hourType.code
                }
            }
        }
        return hrtBoncode
    }

    /**
     * Example: 08:00 to 07:59 fails and 08:00 to 08:00 passes.
     */
    private fun checkIfTimeIsCorrect(startTime: String, endTime: String): Boolean {
        var isCorrect = false
        if (startTime != "" && endTime != "") {
            val start = Time.valueOf("$startTime:00")
            val end = Time.valueOf("$endTime:00")
            val difference = end.time - start.time
            isCorrect = difference >= 0
        }
        return isCorrect
    }

    /**
     * Example: 08:00 to 08:30 with break 45 gives -900,000 ms and fails. An empty break always
     * passes.
     */
    private fun checkIfBreakIsCorrect(startTime: String, endTime: String, breakTime: String): Boolean {
        var isCorrect = true
        if (breakTime != "") {
            if (startTime != "" && endTime != "") {
                val start = Time.valueOf("$startTime:00")
                val end = Time.valueOf("$endTime:00")
                val difference = (end.time - start.time - breakTime.toInt() * 60000)
                isCorrect =  difference >= 0
            } else {
                isCorrect = false
            }
        }
        return isCorrect
    }

    /**
     * Validates with the same rules as saveNewTimeSheetHour, then writes the form back into the
     * loaded Hour and submits that Hour itself through AddHour. Without an hrsId it only closes
     * the screen.
     */
    private fun saveTimeSheetHour() {
        var valid = true

        tsHourCustomer.error = null
        tsHourDescription.error = null
        tsHourProject.error = null
        tsEndTime.error = null
        tsBreak.error = null

        val hrsReamrkRequired = if (Helper.getHourSetting(this, "REMARK_REQUIRED", "0") != null && Helper.getHourSetting(this, "REMARK_REQUIRED", "0") != "1" ||
            (Helper.getHourSetting(this, "REMARK_REQUIRED", "0") == null || Helper.getHourSetting(this, "REMARK_REQUIRED", "0") != "1") && Helper.getHourSetting(this, "REMARK_REQUIRED", "0") != null) 0 else 1
        val hrsCustomerRequired = if (Helper.getHourSetting(this, "CUSTOMER_REQUIRED", "0") != null && Helper.getHourSetting(this, "CUSTOMER_REQUIRED", "0") == "1") 1 else 0
        val hrsProjectRequired = if (Helper.getHourSetting(this, "PROJECT_REQUIRED", "0") != null && Helper.getHourSetting(this, "PROJECT_REQUIRED", "0") == "1") 1 else 0

        if (chosenCustomer == null && hrsCustomerRequired != 0) {
            tsHourCustomer.error = getString(R.string.error_required)
            valid = false
        }
        if (chosenProject == null && hrsProjectRequired != 0) {
            tsHourProject.error = getString(R.string.error_required)
            valid = false
        }
        if (tsHourDescription.text.toString() == "" && hrsReamrkRequired != 0) {
            tsHourDescription.error = getString(R.string.error_required)
            valid = false
        }

        if (!checkIfTimeIsCorrect(findViewById<ClearableEditText>(R.id.tsStartTime).text.toString(), findViewById<ClearableEditText>(R.id.tsEndTime).text.toString())) {
            tsEndTime.error = getString(R.string.endtime_has_to_in_future)
            valid = false
        }


        if (!checkIfBreakIsCorrect(findViewById<ClearableEditText>(R.id.tsStartTime).text.toString(), findViewById<ClearableEditText>(R.id.tsEndTime).text.toString(), findViewById<ClearableEditText>(R.id.tsBreak).text.toString())) {
            tsBreak.error = getString(R.string.break_bigger_than_worktime)
            valid = false
        }

        if (valid) {
            if (editTimeSheetHour?.hrsId != null) {
                editTimeSheetHour?.hrsDate = changeDateFormat(findViewById<ClearableEditText>(R.id.tsDate).text.toString())
                editTimeSheetHour?.hrsStartTime = findViewById<ClearableEditText>(R.id.tsStartTime).text.toString() + ":00"
                editTimeSheetHour?.hrsEndTime = findViewById<ClearableEditText>(R.id.tsEndTime).text.toString() + ":00"
                editTimeSheetHour?.hrsBreak = findViewById<ClearableEditText>(R.id.tsBreak).text.toString()
                editTimeSheetHour?.hrsDescription = findViewById<ClearableEditText>(R.id.tsHourDescription).text.toString()
                // chosenEmployee is nullable, so the employee number is replaced only when one is
                // set.
                chosenEmployee?.let { editTimeSheetHour?.hrsEmployeeNr = it }

                if (chosenProject != null)
                    editTimeSheetHour?.hrsProjectNr = chosenProject?.code
                if (chosenCustomer != null)
                    editTimeSheetHour?.hrsDebtorNr = chosenCustomer?.debtorno
                // A picked object wins; otherwise the label text is kept, which still holds the
                // loaded hrsObjCode unless it was changed.
                if (chosenObject != null)
                    editTimeSheetHour?.hrsObjCode = chosenObject?.objCode
                else
                    editTimeSheetHour?.hrsObjCode = findViewById<TextView>(R.id.tsHourObject).text.toString()

                // Stores the type code for the selected name via Helper.getHourTypeCode, or an
                // empty string when nothing is selected.
                if (findViewById<Spinner>(R.id.tsHourType).selectedItem != null) {
                    editTimeSheetHour?.hrsHrtHourType = Helper.getHourTypeCode(this, findViewById<Spinner>(R.id.tsHourType).selectedItem?.toString())
                } else {
                    editTimeSheetHour?.hrsHrtHourType = ""
                }

                // The times were just rebuilt as HH:mm:ss from the labels, so Time.valueOf accepts
                // them.
                val start = Time.valueOf(editTimeSheetHour?.hrsStartTime)
                val end = Time.valueOf(editTimeSheetHour?.hrsEndTime)
                val breakTime =
                    if (editTimeSheetHour?.hrsBreak != "") editTimeSheetHour?.hrsBreak?.toInt()?.times(60000) else 0

                editTimeSheetHour?.hrsAmount = timeToDecimal(start, end, breakTime!!).toString()

                // No positional arguments are passed, because the updated Hour carries every
                // value.
                AddHour(this, editTimeSheetHour).execute()

            } else {
                closeDialog()
            }
        }
    }

    /**
     * Reorders the three fields of a dd-mm-yyyy label into yyyy-mm-dd for storage;
     * reverseDateFormat below does the opposite for display.
     */
    private fun changeDateFormat(string: String) : String {
        val date: Date = SimpleDateFormat("dd-mm-yyyy").parse(string)
        return SimpleDateFormat("yyyy-mm-dd").format(date)
    }

    private fun reverseDateFormat(string: String) : String {
        val date: Date = SimpleDateFormat("yyyy-mm-dd").parse(string)
        return SimpleDateFormat("dd-mm-yyyy").format(date)
    }

    /**
     * Subtracts the break in milliseconds from the span, truncates to whole minutes and divides by
     * 60. So 2 h 15 min gives 2.25, and 1 h 20 min gives 1.333.
     */
    private fun timeToDecimal(startTime: Time, endTime: Time, breakTime: Int) : Double {
        val difference = (endTime.time - startTime.time) - breakTime

        val minutes = (TimeUnit.MILLISECONDS.toMinutes(difference)).toDouble()
        return minutes / 60
    }

    /**
     * The request codes match the starters: 1 customer, 2 employee number, 3 project, 4 object.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                chosenCustomer = data?.getSerializableExtra("selectedCustomer") as CustomerClient
                tsHourCustomer.setText(chosenCustomer?.name)
                tsHourCustomer.error = null
            }
            // Runs for code 1 even when the pick was cancelled. It clears a project whose
            // debtor_nr differs, case-sensitively, from the chosen customer's debtorno.
            if (chosenProject != null && !chosenCustomer?.debtorno.equals(chosenProject?.debtor_nr, ignoreCase = false)) {
                chosenProject = null
                tsHourProject.setText("")
            }
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            chosenEmployee = data?.getSerializableExtra("selectedEmployee") as String
            tsHourEmployee.text = getEmployeeByNr(chosenEmployee)
        }
        // After a project pick, setProjectDetails may replace the customer with the project's own
        // customer.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            chosenProject = data?.getSerializableExtra("selectedProject") as Project
            tsHourProject.setText(chosenProject?.name)
            tsHourProject.error = null
            setProjectDetails()
        }
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            chosenObject = data?.getSerializableExtra("chosenObj") as WorkorderObject
            tsHourObject.text = chosenObject?.objCode
        }
    }

    /**
     * Reads ConnectivityManager.activeNetworkInfo. When there is no connection and showDialog is
     * true, it shows a dialog that can be closed only with its button, then returns false.
     */
    private fun checkInternet(showDialog: Boolean) : Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        val isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected

        return if (isConnected) {
            true
        } else {
            if (showDialog) {
                val dialog = AlertDialog.Builder(this).setMessage(
                    getString(R.string.no_internet_message)
                )
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.main_close)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                dialog.show()
            }
            false
        }
    }

    /**
     * Reloads rawObjects from the database on every call. It then keeps the objects that belong to
     * the chosen customer's debtor or invoice debtor number and pass the configured object
     * filters.
     */
    private fun getExistingObjects() : List<WorkorderObject>? {
        setRawObjects()
        val raw = rawObjects
        val customer = chosenCustomer
        return if (raw != null && customer != null) {
            filterObjects(this, raw, customer.debtorno.toString(), customer.invoiceDebtorNr.toString(), null)
        } else {
            null
        }
    }

    private fun filterObjects(context: Context, rawObjects: List<WorkorderObject>, customerDebtorNr: String?, customerDebtorNrInvoice: String?, filter: String?) : List<WorkorderObject> {
        return filterObjects(context, rawObjects, customerDebtorNr, customerDebtorNrInvoice, filter, null)
    }

    /**
     * With parentObject set, only objects whose objObjCode equals it are kept and the configured
     * filters are skipped. Otherwise an object must pass every configured filter and, when filter
     * is given, contain it in its toString, ignoring case.
     */
    private fun filterObjects(context: Context, rawObjects: List<WorkorderObject>?, customerDebtorNr: String?, customerDebtorNrInvoice: String?, filter: String?, parentObject: String?) : List<WorkorderObject> {
        val whiteListFilterValues = Helper.getObjectFilterValues(context)
        val allObjectShows: MutableList<WorkorderObject> = mutableListOf()
        if (rawObjects != null) {
            for (obj in rawObjects) {
                if (obj.objDebiteurNummer != null && (obj.objDebiteurNummer == customerDebtorNr || obj.objDebiteurNummer == customerDebtorNrInvoice)) {
                    if (parentObject != null) {
                        if (obj.objObjCode != null && obj.objObjCode == parentObject)
                            allObjectShows.add(obj)
                    } else {
                        if (matchObjectFilters(obj, whiteListFilterValues)) {
                            if (filter != null) {
                                if (obj.toString().lowercase(Locale.getDefault()).contains(filter.lowercase(Locale.getDefault())))
                                    allObjectShows.add(obj)
                            } else {
                                allObjectShows.add(obj)
                            }
                        }
                    }
                }
            }
        }
        return allObjectShows
    }

    // An object matches only when every filter entry matches it
    private fun matchObjectFilters(obj: WorkorderObject, filterValues: HashMap<String, String>) : Boolean {
        // Exceptions from compareObject, such as a null field hit by !!, leave the count short, so
        // the object fails. An empty filter map matches every object (0 == 0).
        var hasAllMatches = 0
        val totalMatches = filterValues.size
        for (filter in filterValues) {
            try {
                hasAllMatches += compareObject(filter, obj)
            } catch (e: Exception) { }
        }
        return totalMatches == hasAllMatches
    }

    // Returns 1 when the object matches the given filter entry, otherwise 0
    private fun compareObject(filter: Map.Entry<String, String>, obj: WorkorderObject) : Int {
        // obj_adr_code ignores the filter value and compares against MainActivity.edit's adrCode
        // instead. It passes whenever no adrCode is set there, and the codes are compared
        // ignoring case.
        if (filter.key == "obj_adr_code") {
            val worksheet = MainActivity.edit
            if (worksheet != null && (worksheet.adrCode?.isNotEmpty() == true)) {
                if (obj.objAdrCode?.lowercase(Locale.getDefault()).equals(worksheet.adrCode, ignoreCase = true)) {
                    return 1
                }
            }
            if (worksheet == null || worksheet.adrCode?.isNotEmpty() != true) {
                return 1
            }
            return 0
        }

        // Each remaining key tests whether the matching field contains the filter value, ignoring
        // case. A key not listed here returns 0, so every object fails that filter.
        if (filter.key == "obj_code") {
            if (obj.objCode!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_description") {
            if (obj.objDescription!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_type") {
            if (obj.objType!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_model") {
            if (obj.objModel!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_brand") {
            if (obj.objBrand!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_serialnumber") {
            if (obj.objSerialnumber!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_created") {
            if (obj.objCreated!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_modified") {
            if (obj.objModified!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_date_installation") {
            if (obj.objDateInstallation!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_date_last_inspection") {
            if (obj.objDateLastInspection!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_date_warranty_expires") {
            if (obj.objDateWarrantyExpires!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_floor_level") {
            if (obj.objFloorLevel!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_location") {
            if (obj.objLocation!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_price") {
            if (obj.objPrice!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_type") {
            if (obj.objType!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_1") {
            if (obj.objFreefield1!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_2") {
            if (obj.objFreefield2!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_3") {
            if (obj.objFreefield3!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_4") {
            if (obj.objFreefield4!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_5") {
            if (obj.objFreefield5!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_6") {
            if (obj.objFreefield6!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_7") {
            if (obj.objFreefield7!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_8") {
            if (obj.objFreefield8!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_9") {
            if (obj.objFreefield9!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_10") {
            if (obj.objFreefield10!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_11") {
            if (obj.objFreefield11!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_12") {
            if (obj.objFreefield12!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_13") {
            if (obj.objFreefield13!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_14") {
            if (obj.objFreefield14!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_15") {
            if (obj.objFreefield15!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_16") {
            if (obj.objFreefield16!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_17") {
            if (obj.objFreefield17!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_18") {
            if (obj.objFreefield18!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_19") {
            if (obj.objFreefield19!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        if (filter.key == "obj_freefield_20") {
            if (obj.objFreefield20!!.lowercase(Locale.getDefault()).contains(filter.value.lowercase(Locale.getDefault()))) {
                return 1
            }
        }
        return 0
    }

    /**
     * Acts only when a customer is chosen; otherwise rawObjects keeps its previous value. The
     * extra query that combines debtor and invoice debtor goes into allObjects, not rawObjects.
     */
    fun setRawObjects() {
        val databaseHelper = DatabaseHelper.getInstance(this)
        var newObjects: List<WorkorderObject>? = null
        val database = databaseHelper?.readableDatabase
        if (chosenCustomer != null) {
            rawObjects = if (database != null) DatabaseHelper.getObjects(database, MicroOrm(), chosenCustomer?.debtorno) else null

            val otherObjectDebtorNr: String? = chosenCustomer?.invoiceDebtorNr

            if (otherObjectDebtorNr != null && chosenCustomer?.debtorno != otherObjectDebtorNr) {
                newObjects = if (database != null) DatabaseHelper.getObjectsWithCustomer(database, MicroOrm(), chosenCustomer?.debtorno, otherObjectDebtorNr) else null
                if (newObjects != null) {
                    allObjects = newObjects
                }
            }
        }
    }

    /**
     * Uses request code 4, with "fromForm" set to -1 and "showFrom" set to "timesheet"; the pick
     * comes back as "chosenObj".
     */
    private fun showObjectSearchDialog() : Boolean {
        val objectSearchIntent = Intent(this, ObjectSearchDialog::class.java)
        objectSearchIntent.putExtra("showFrom", "timesheet")
        objectSearchIntent.putExtra("fromForm", -1)
        objectSearchIntent.putExtra("customer", chosenCustomer?.debtorno)
        startActivityForResult(objectSearchIntent, 4)
        return true
    }

    /**
     * Returns RESULT_OK with an empty intent, so the caller sees success whether or not anything
     * was saved.
     */
    fun closeDialog() {
        setResult(RESULT_OK, Intent(this, TimesheetHoursFragment::class.java))
        finish()
    }
}
