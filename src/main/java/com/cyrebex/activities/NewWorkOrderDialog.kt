/*
 * Collects the details of a new work order (customer, other customer, work address, project,
 * employee, type of work, start and end time, description) and turns them into a Worksheet placed
 * in MainActivity.edit. onCreate seeds the state from intent extras, then wires the listeners.
 * Each lookup opens a list activity under its own request code, and onActivityResult copies the
 * picked item into the chosen* fields and the visible text fields. Start and end live in two
 * Calendars that the two label updaters keep one hour apart whenever they would cross. On save,
 * validateForms gates building the Worksheet, generateNewCyrebex fills in its number, emails and
 * payment method, and a result intent goes back to the caller.
 */
package com.cyrebex.activities

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.textfield.TextInputEditText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.cyrebex.R
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.fragments.SelectTypeOfWorkDialog
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Employee
import com.cyrebex.objects.Project
import com.cyrebex.objects.Worker
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.Worksheet

import kotlinx.android.synthetic.main.dialog_new_workorder.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Activity shown as a dialog. Its state is held in nullable chosen* fields, filled either from the
 * start intent or from the results of the list activities, and turned into a Worksheet when the
 * add button passes validation.
 */
class NewWorkOrderDialog : AppCompatActivity() {

    /**
     * Set in onCreate from MainActivity.helper.getWorker(). Its full name prefills the employee
     * field when the CHANGE_EMPLOYEE setting is "1".
     */
    private var currentEmployee: Worker? = null

    /**
     * Customer the work is for; it becomes the Worksheet's klant on save, after syncDebtorNr has
     * refreshed its debtorno from the database.
     */
    private var chosenCustomer: CustomerClient? = null
    /**
     * Existing work address picked in the address dialog. On save it takes precedence over
     * newChosenCustomerAddress when a klant exists to receive it.
     */
    private var chosenCustomerAddress: CustomerAddress? = null
    /**
     * Project from the intent or from request code 2. It is cleared when a newly picked customer's
     * debtorno differs from the project's debtor_nr.
     */
    private var chosenProject: Project? = null
    /**
     * Employee picked through request code 5; its number is passed back as the otherEmployee
     * extra.
     */
    private var chosenEmployee: Employee? = null

    /**
     * Opened and closed inside getCustomerByDebtorNumber; no other method reads it.
     */
    private var customerCursor: Cursor? = null

    /**
     * Raw results of request code 1. When both are present, the existing customer wins over the
     * newly created one.
     */
    private var existedChosenCustomer: CustomerClient? = null
    private var newCreatedCustomer: CustomerClient? = null

    /**
     * Other customer, stored as opdrachtgever on save. It defaults to a clone of chosenCustomer,
     * or to the customer found by chosenCustomer's invoice debtor number when that number is
     * non-empty.
     */
    private var otherChosenCustomer: CustomerClient? = null
    /**
     * Address created in the work address dialog (extra "newAddress"). Used on save only when
     * chosenCustomerAddress was not applied.
     */
    private var newChosenCustomerAddress: CustomerAddress? = null
    /**
     * Set when the intent carried a customer, project or object. It then enables the map-specific
     * edit restrictions and makes save return an intent for AdHocMapActivity.
     */
    private var fromMap = false

    /**
     * Built in setDateAndTimeSetListeners. The date listeners store the picked date in the temp
     * calendars and then open a time picker wired to the matching time listener.
     */
    private var enddatetime: DatePickerDialog.OnDateSetListener? = null
    private var starttime: TimePickerDialog.OnTimeSetListener? = null
    private var eindtime: TimePickerDialog.OnTimeSetListener? = null
    private var vanafdatetime: DatePickerDialog.OnDateSetListener? = null

    /**
     * Committed start and end; both begin at the moment the activity is created and are read by
     * validateForms and when saving.
     */
    private var starttijd = Calendar.getInstance()
    private var eindtijd = Calendar.getInstance()

    /**
     * Hold the picked date until a time is picked. The time listeners clone them into starttijd or
     * eindtijd, so cancelling the time picker leaves the committed times unchanged.
     */
    private var tempStarttijd = Calendar.getInstance()
    private var tempEindtijd = Calendar.getInstance()

    /**
     * Object passed from the map; its objCode is added to the Worksheet's workObjects on save.
     */
    private var chosenWorkOrderObject: WorkorderObject? = null

    /**
     * Fragment tags under which the pickers are shown through the fragment manager.
     */
    private val TAG_DATE_PICKER = "datepicker"
    private val TAG_TIME_PICKER = "timepicker"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_new_workorder)

        // The helper may be null, in which case currentEmployee stays null and the employee field
        // is left empty.
        val worker = MainActivity.helper?.getWorker()
        if (worker != null) {
            currentEmployee = worker
        }
        val intent = intent
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // The default of "" means a missing key also leads to setToday.
                val date: String? = bundle.getString("clickedAgendaDate", "")
                if (date == "") {
                    setToday()
                } else if (date != null) {
                    // The clicked date arrives as day-month-year with dashes and carries no time
                    // of day.
                    val formatDate = SimpleDateFormat("dd-MM-yyyy")
                    val parsedDate = formatDate.parse(date)
                    val clickedAgendaDate = Calendar.getInstance()
                    clickedAgendaDate.time = parsedDate
                    // Only year, month and day are set, so starttijd keeps the current time of
                    // day. Example: opened at 14:20, the start becomes 14:20 on the clicked day
                    // and the end 15:20.
                    starttijd[clickedAgendaDate[Calendar.YEAR], clickedAgendaDate[Calendar.MONTH]] =
                        clickedAgendaDate[Calendar.DAY_OF_MONTH]
                    // Shows only the date for now; updateStartTijdLabel at the end of onCreate
                    // rewrites it with the time.
                    workOrderStartTime.setText(date)

//              Default + 1 uur
                    eindtijd = starttijd.clone() as Calendar
                    eindtijd.add(Calendar.HOUR_OF_DAY, 1)
                    updateEindTijdLabel()
                }

                // Applied after the date extra, so setToday=true moves the date back to today even
                // when a clicked date was given.
                val setToday = bundle.getBoolean("setToday")

                if (setToday) {
                    setToday()
                }
                // A customer passed from the map also fills the other customer with a clone and
                // resets the date to today.
                val selectedCustomer: CustomerClient? = bundle.getSerializable("selectedCustomer") as CustomerClient?
                if (selectedCustomer != null) {
                    fromMap = true
                    chosenCustomer = selectedCustomer
                    otherChosenCustomer = selectedCustomer.clone()
                    customer.setText(selectedCustomer.name)
                    setToday()
                }
                // Runs after the customer extra, so setProjectDetails can replace customer and
                // other customer with those found by the project's debtor numbers.
                val selectedProject = bundle.getSerializable("project") as Project?
                if (selectedProject != null) {
                    fromMap = true
                    chosenProject = selectedProject
                    project.setText(selectedProject.code)
                    setProjectDetails()
                }
                // The object itself is not shown in any field; it only marks the screen as opened
                // from the map and is attached on save.
                val workorderObject = bundle.getSerializable("object") as WorkorderObject?
                if (workorderObject != null) {
                    chosenWorkOrderObject = workorderObject
                    fromMap = true
                }
            }
        }

        // The switch only shows or hides the extra option container; the fields inside it are read
        // on save either way.
        newOrderExtraOptionsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                extraOptionContainer.visibility = View.GONE
            } else {
                extraOptionContainer.visibility = View.VISIBLE
            }
        }

        // initClickListeners must run before initMapTabSettings, which replaces some of these
        // listeners with empty ones. The date click listeners read vanafdatetime and enddatetime
        // when clicked, so they may be wired before setDateAndTimeSetListeners creates them.
        initClickListeners()
        setDateAndTimeClickListeners()
        setDateAndTimeSetListeners()
        initOnTextChangeListener()
        initChangeEmployee()
        initWorkType()
        // Runs after initWorkType, so for map-opened screens the map setting decides whether
        // workType is enabled.
        if (fromMap) {
            openDirectBox.visibility = View.VISIBLE
            initMapTabSettings()
        }
        // Shows the clear button while the project field has text and the search button while it
        // is empty.
        project.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(item: Editable) {
                if (project.text.toString() != "") {
                    projectClearBtn.visibility = View.VISIBLE
                    projectSearch.visibility = View.GONE;
                } else {
                    projectClearBtn.visibility = View.GONE
                    projectSearch.visibility = View.VISIBLE;
                }
            }
        })
        // Same clear/search toggle for the work address field.
        workAddressEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(item: Editable) {
                if (workAddressEdit.text.toString() != "") {
                    workAddressClearBtn.visibility = View.VISIBLE
                    workAddressSearch.visibility = View.GONE;
                } else {
                    workAddressClearBtn.visibility = View.GONE
                    workAddressSearch.visibility = View.VISIBLE;
                }
            }
        })

        // The final label refresh also enforces that the end lies after the start.
        updateStartTijdLabel()
        updateEindTijdLabel()
    }

    /**
     * Each lookup field opens its list activity. The clear buttons empty both the text field and
     * the matching chosen object so that save does not use stale data.
     */
    private fun initClickListeners() {
        customer.setSafeOnClickListener {
            showCustomerListDialog()
        }
        workAddressContainer.setSafeOnClickListener {
            showWorkAddressListDialog()
        }
        workAddressEdit.setSafeOnClickListener { showWorkAddressListDialog() }
        otherCustomer.setSafeOnClickListener { showCustomerListDialogForOther() }
        employee.setSafeOnClickListener { showEmployeeDialog() }
        workType.setSafeOnClickListener { showWorkTypeDialog() }
        projectSearch.setSafeOnClickListener { showProjectListDialog() }
        addNewWorkorderBtn.setSafeOnClickListener { addNewWorkorderClicked() }
        // Clearing the customer also clears the work address and project, text and objects alike,
        // since both were picked for that customer.
        customerClearBtn.setSafeOnClickListener {
            customer.text?.clear()!!
            workAddressEdit.text?.clear()!!
            project.text?.clear()!!
            chosenCustomer = null
            chosenProject = null
            chosenCustomerAddress = null
        }
        projectClearBtn.setSafeOnClickListener {
            project.text?.clear()!!
            chosenProject = null
        }
        workAddressClearBtn.setSafeOnClickListener {
            workAddressEdit.text?.clear()!!
            chosenCustomerAddress = null
        }

        closeDialogBtn.setSafeOnClickListener {
            finish()
        }
        workAddressSearch.setSafeOnClickListener { showWorkAddressListDialog() }
    }

    /**
     * Each picker opens at the date currently held by starttijd or eindtijd.
     */
    private fun setDateAndTimeClickListeners() {
        workOrderStartTime.setOnClickListener {
            val datepicker = DatePickerDialog.newInstance(vanafdatetime, starttijd[Calendar.YEAR], starttijd[Calendar.MONTH], starttijd[Calendar.DAY_OF_MONTH])
            datepicker.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            datepicker.show(fragmentManager, TAG_DATE_PICKER)
        }

        workOrderEndTime.setOnClickListener {
            val datepicker = DatePickerDialog.newInstance(enddatetime, eindtijd[Calendar.YEAR], eindtijd[Calendar.MONTH], eindtijd[Calendar.DAY_OF_MONTH])
            datepicker.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            datepicker.show(fragmentManager, TAG_DATE_PICKER)
        }
    }

    /**
     * Creates the four listeners. A date pick leads into a time pick, and only the time listener
     * commits the new value and refreshes the label.
     */
    private fun setDateAndTimeSetListeners() {
        // Seconds are ignored. starttijd is replaced by a fresh clone of tempStarttijd, and
        // setting hour and minute on temp changes that same object.
        starttime = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minutes, seconds ->
            val temp = tempStarttijd.clone() as Calendar
            starttijd = temp
            temp[Calendar.HOUR_OF_DAY] = hourOfDay
            temp[Calendar.MINUTE] = minutes;
            updateStartTijdLabel()
        }

        eindtime = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minutes, seconds ->
            val temp = tempEindtijd.clone() as Calendar
            eindtijd = temp
            temp[Calendar.HOUR_OF_DAY] = hourOfDay
            temp[Calendar.MINUTE] = minutes;
            updateEindTijdLabel()
        }

        //Initialiseer de datepicker van start
        vanafdatetime = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            tempStarttijd[Calendar.YEAR] = year
            tempStarttijd[Calendar.MONTH] = monthOfYear
            tempStarttijd[Calendar.DAY_OF_MONTH] = dayOfMonth
            val tpd = TimePickerDialog.newInstance(
                    starttime,
                    tempStarttijd[Calendar.HOUR_OF_DAY],
                    tempStarttijd[Calendar.MINUTE],
                    true
            )
            tpd.vibrate(false)
            // The minute step of the time picker comes from Helper.timeInterval; the hour step is
            // 1 and the second step 60.
            val minuteInterval = Helper.timeInterval(this, -1)
            tpd.setTimeInterval(1, minuteInterval, 60)
            tpd.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            tpd.show(fragmentManager, TAG_TIME_PICKER)
        }

        //Initialiseer de datepicker van einde
        enddatetime = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            tempEindtijd[Calendar.YEAR] = year
            tempEindtijd[Calendar.MONTH] = monthOfYear
            tempEindtijd[Calendar.DAY_OF_MONTH] = dayOfMonth
            val tpd = TimePickerDialog.newInstance(
                    eindtime,
                    tempEindtijd[Calendar.HOUR_OF_DAY],
                    tempEindtijd[Calendar.MINUTE],
                    true
            )
            tpd.vibrate(false)
            val minuteInterval = Helper.timeInterval(this, -1)
            tpd.setTimeInterval(1, minuteInterval, 60)
            tpd.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            tpd.show(fragmentManager, TAG_TIME_PICKER)
        }
    }

    /**
     * Shows starttijd. If it is at or after the end, the end is pushed to start plus one hour.
     * Example: start 16:00 with end 15:30 makes the end 17:00; updateEindTijdLabel then finds
     * start before end, so the two updaters stop calling each other.
     */
    private fun updateStartTijdLabel() {
        val myFormat = "dd-MM-yyyy HH:mm"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
        workOrderStartTime.setText(sdf.format(starttijd.time))
        if (starttijd.timeInMillis >= eindtijd.timeInMillis) {
            eindtijd = starttijd.clone() as Calendar
            eindtijd.add(Calendar.HOUR_OF_DAY, 1)
            updateEindTijdLabel()
        }
    }

    /**
     * Shows eindtijd. An end equal to the start gets one hour added; an end still at or before the
     * start pulls the start back to end minus one hour. Example: end picked at 09:00 with start
     * 10:00 makes the start 08:00.
     */
    private fun updateEindTijdLabel() {
        val myFormat = "dd-MM-yyyy HH:mm"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
        if (eindtijd.time == starttijd.time) eindtijd.add(Calendar.HOUR_OF_DAY, 1)
        workOrderEndTime.setText(sdf.format(eindtijd.time))
        if (starttijd.timeInMillis >= eindtijd.timeInMillis) {
            starttijd = eindtijd.clone() as Calendar
            starttijd.add(Calendar.HOUR_OF_DAY, -1)
            updateStartTijdLabel()
        }
    }

    /**
     * LocaleChanger wraps the base context so resources and strings resolve in the locale it
     * manages.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(base))
    }

    private fun initOnTextChangeListener() {
        customer.addTextChangedListener(customerChangeTextWatcher)
    }

    /**
     * Each MAP_EDIT_* setting enables its control only when it equals "1"; a missing setting
     * disables it. Disabled controls also get empty click listeners, which replace those from
     * initClickListeners, so this must run after them.
     */
    private fun initMapTabSettings() {
        //Type van werkzaamheden
        workType.isEnabled = Helper.getTabletSetting(this, "MAP_EDIT_TYPE_OF_WORK") != null && Helper.getTabletSetting(this, "MAP_EDIT_TYPE_OF_WORK") == "1"
        //Klant en opdrachtgever
        if (Helper.getTabletSetting(this, "MAP_EDIT_CLIENT") != null && Helper.getTabletSetting(this, "MAP_EDIT_CLIENT") == "1") {
            customer.isEnabled = true
            otherCustomer.isEnabled = true
        } else {
            customer.isEnabled = false
            otherCustomer.isEnabled = false
            customer.setOnClickListener { }
            otherCustomer.setOnClickListener { }
            customerClearBtn.setOnClickListener { }
            // The other-customer clear button has no synthetic reference here and is looked up by
            // id.
            findViewById<Button>(R.id.otherCustomerClearBtn).setOnClickListener { }
        }

        //Project
        if (Helper.getTabletSetting(this, "MAP_EDIT_PROJECT") != null && Helper.getTabletSetting(this, "MAP_EDIT_PROJECT") == "1") {
            project.isEnabled = true
        } else {
            project.isEnabled = false
            projectSearch.isEnabled = false
            project.setOnClickListener { }
            projectSearch.setOnClickListener { }
        }
        //Starttijd
        if (Helper.getTabletSetting(this, "MAP_EDIT_START_TIME") != null && Helper.getTabletSetting(this, "MAP_EDIT_START_TIME") == "1") {
            workOrderStartTime.isEnabled = true
        } else {
            workOrderStartTime.isEnabled = false
            workOrderStartTime.setOnClickListener { }
        }
        //Stoptijd
        if (Helper.getTabletSetting(this, "MAP_EDIT_STOP_TIME") != null && Helper.getTabletSetting(this, "MAP_EDIT_STOP_TIME") == "1") {
            workOrderEndTime.isEnabled = true
        } else {
            workOrderEndTime.isEnabled = false
            workOrderEndTime.setOnClickListener { }
        }
        //Werkomschrijving
        var working: Boolean = (Helper.getTabletSetting(this, "MAP_EDIT_WORKDESCRIPTION") != null && Helper.getTabletSetting(this, "MAP_EDIT_WORKDESCRIPTION") == "1")
        workDescriptionInput.isEnabled = working
        //Open direct
        working = (Helper.getTabletSetting(this, "MAP_EDIT_OPEN_WO_DIRECTLY") != null
                && Helper.getTabletSetting(this, "MAP_EDIT_OPEN_WO_DIRECTLY") == "1")
        openDirect.isEnabled = working
        openDirect.isChecked = (Helper.getTabletSetting(this, "MAP_OPEN_WO_DIRECTLY") != null && Helper.getTabletSetting(this, "MAP_OPEN_WO_DIRECTLY") == "1")
    }

    /**
     * Fills customer, other customer and work address from chosenProject. A customer is taken only
     * when one is found for the project's debtor_nr; the invoice debtor then overrides the other
     * customer.
     */
    private fun setProjectDetails() {
        var projectCustomer = getCustomerByDebtorNumber(chosenProject?.debtor_nr)
        if (projectCustomer != null) {
            if (chosenProject?.debtor_nr != "") {
                chosenCustomer = projectCustomer
                otherChosenCustomer = projectCustomer
                customer.setText(chosenCustomer?.name)
                otherCustomer.setText(chosenCustomer?.name)
            }
            if (chosenProject?.pro_adr_code != "") {
                // Addresses are filtered by the project's debtor number and address code, and the
                // first match becomes the work address.
                val adresses: List<CustomerAddress> = DatabaseHelper.getAdresses(this, chosenProject?.debtor_nr, chosenProject?.pro_adr_code)!!
                if (adresses.size > 0) {
                    chosenCustomerAddress = adresses[0]
                    workAddressEdit.setText(chosenCustomerAddress?.address)
                    workAddressEdit.clearFocus()
                }
            }
        }
        // A non-empty invoice debtor number that matches a customer replaces the other customer
        // set above.
        if (chosenProject != null && chosenProject?.debtor_nr_invoice != null) {
            projectCustomer = getCustomerByDebtorNumber(chosenProject?.debtor_nr_invoice)
            if (projectCustomer != null && chosenProject?.debtor_nr_invoice != "") {
                otherChosenCustomer = projectCustomer
                otherCustomer.setText(projectCustomer.getName())
            }
        }
    }

    /**
     * Reads one customer from the KLANTEN table by debtorno. A null number returns null; a number
     * without a matching row also returns null.
     */
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String?): CustomerClient? {
        // Get the database helper instance
        val bouwcollega = DatabaseHelper.getInstance(this)
        var db: SQLiteDatabase? = null
        if (bouwcollega != null) db = bouwcollega.readableDatabase
        // Gebruik de debitteurennummer uit het project om een klant te kunnen vinden
        val debtorNumber: String? = projectDebtorNumber
        if (debtorNumber == null) return null
        val statement = "SELECT * FROM KLANTEN " +
                (if (debtorNumber != "") "WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNumber) else "")
        customerCursor = db?.rawQuery(statement, null)
        // Only the first matching row is read into a CustomerClient. The cursor is closed before
        // returning.
        if (customerCursor != null && customerCursor!!.moveToFirst()) {
            customerCursor!!.moveToFirst()
            val customer = CustomerClient()
            customer.id = customerCursor!!.getString(customerCursor!!.getColumnIndex("_id"))
            customer.name = customerCursor!!.getString(customerCursor!!.getColumnIndex("naam"))
            customer.debtorno = customerCursor!!.getString(customerCursor!!.getColumnIndex("debtorno"))
            customer.street = customerCursor!!.getString(customerCursor!!.getColumnIndex("staat"))
            customer.streetno = customerCursor!!.getString(customerCursor!!.getColumnIndex("straatnr"))
            customer.zip = customerCursor!!.getString(customerCursor!!.getColumnIndex("postcode"))
            customer.city = customerCursor!!.getString(customerCursor!!.getColumnIndex("plaats"))
            customer.contact = customerCursor!!.getString(customerCursor!!.getColumnIndex("contactpersoon"))
            customer.phone = customerCursor!!.getString(customerCursor!!.getColumnIndex("telefoon"))
            customer.email = customerCursor!!.getString(customerCursor!!.getColumnIndex("email"))
            customer.werkbonmailto = customerCursor!!.getString(customerCursor!!.getColumnIndex("mailto"))
            customer.extra = customerCursor!!.getString(customerCursor!!.getColumnIndex("opmerking"))
            customer.longitude = customerCursor!!.getString(customerCursor!!.getColumnIndex("longitude"))
            customer.latitude = customerCursor!!.getString(customerCursor!!.getColumnIndex("latitude"))
            customerCursor!!.close()
            return customer
        }
        customerCursor?.close()
        return null
    }

    /**
     * Request code 1; the fromCreateNewWorkorder extra is passed to the customer list.
     */
    private fun showCustomerListDialog(): Boolean {
        val intent = Intent(this, CustomerListDialog::class.java)
        intent.putExtra("fromCreateNewWorkorder", true)
        startActivityForResult(intent, 1)
        return true
    }

    /**
     * syncDebtorNr runs first so the debtor number passed to the address list matches the database
     * record; with no customer an empty string is passed.
     */
    private fun showWorkAddressListDialog(): Boolean {
        syncDebtorNr()
        val workAddressIntent = Intent(this, WorkAddressListDialog::class.java)
        workAddressIntent.putExtra("customerDebtor", chosenCustomer?.debtorno ?: "")
        workAddressIntent.putExtra("fromCreateNewWorkorder", true)
        startActivityForResult(workAddressIntent, 7)
        return true
    }

    /**
     * Request code 4; same customer list without the extra, and its result fills only the other
     * customer.
     */
    private fun showCustomerListDialogForOther(): Boolean {
        val intent = Intent(this, CustomerListDialog::class.java)
        startActivityForResult(intent, 4)
        return true
    }

    /**
     * Request code 5; the result carries the employee identifier, which is resolved through
     * Helper.getEmployee.
     */
    private fun showEmployeeDialog(): Boolean {
        val intent = Intent(this, SearchEmployeeDialog::class.java)
        startActivityForResult(intent, 5)
        return true
    }

    /**
     * Request code 6; the result is the type of work as a string.
     */
    private fun showWorkTypeDialog() {
        val intent = Intent(this, SelectTypeOfWorkDialog::class.java)
        startActivityForResult(intent, 6)
    }


    /**
     * Request code 2; the project list receives the chosen customer's debtor number, or an empty
     * string when no customer is chosen.
     */
    private fun showProjectListDialog(): Boolean {
        val intent = Intent(this, ProjectListDialog::class.java)
        val debtorNumber = chosenCustomer?.debtorno ?: ""
        intent.putExtra("customerDebtor", debtorNumber)
        startActivityForResult(intent, 2)
        return true
    }

    /**
     * Moves both calendars to today's date but keeps their time of day. The field briefly shows
     * the current date and time until a label update rewrites it from starttijd.
     */
    private fun setToday() {
        //Het vandaag zetten
        val today = Calendar.getInstance()
        starttijd[today[Calendar.YEAR], today[Calendar.MONTH]] = today[Calendar.DAY_OF_MONTH]
        eindtijd[today[Calendar.YEAR], today[Calendar.MONTH]] = today[Calendar.DAY_OF_MONTH]
        val myFormat = "dd-MM-yyyy HH:mm"
        val sdf = SimpleDateFormat(myFormat)
        val dateString = sdf.format(today.time)
        workOrderStartTime.setText(dateString)
    }

    /**
     * Dispatches on the request code; results other than RESULT_OK are ignored for every code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> if (resultCode == RESULT_OK) {
                // The safe casts yield null when an extra is missing, so only the customer that
                // was actually returned is used.
                existedChosenCustomer = data?.getSerializableExtra("selectedCustomer") as? CustomerClient
                newCreatedCustomer = data?.getSerializableExtra("newClient") as? CustomerClient
                if (existedChosenCustomer != null) {
                    chosenCustomer = existedChosenCustomer
                } else if (newCreatedCustomer != null) chosenCustomer = newCreatedCustomer
                /*
                 * Get the invoice customer and enter this is the other customer
                 */
                if (chosenCustomer != null && chosenCustomer!!.getInvoiceDebtorNr() != null) {
                    if (chosenCustomer!!.getInvoiceDebtorNr().length > 0) {
                        otherChosenCustomer = getCustomerByDebtorNumber(chosenCustomer!!.getInvoiceDebtorNr())
                    } else otherChosenCustomer = chosenCustomer!!.clone()
                } else {
                    otherChosenCustomer = chosenCustomer!!.clone()
                }
                customer.setText(chosenCustomer?.getName())
                otherCustomer.setText(otherChosenCustomer?.getName())
                // A project or address that belongs to a different debtor is dropped together with
                // its text.
                if (chosenProject != null && !chosenCustomer?.debtorno.equals(chosenProject?.debtor_nr)) {
                    chosenProject = null
                    project.setText("")
                }
                if (chosenCustomerAddress != null && !chosenCustomer?.debtorno.equals(chosenCustomerAddress?.debtorNo)) {
                    chosenCustomerAddress = null
                    workAddressEdit.setText("")
                }
                if (newChosenCustomerAddress != null && !chosenCustomer?.debtorno.equals(newChosenCustomerAddress?.debtorNo)) {
                    newChosenCustomerAddress = null
                    workAddressEdit.setText("")
                }
                // Refreshes debtorno on both customers from the database by name and zip.
                syncDebtorNr()
            }
            2 -> if (resultCode == RESULT_OK) {
                // setProjectDetails runs before the project text is set, so the customer fields
                // follow the project.
                chosenProject = data!!.getSerializableExtra("selectedProject") as Project
                setProjectDetails()
                project.setText(if (chosenProject != null) chosenProject!!.code else null)
            }
            3 -> if (resultCode == RESULT_OK) {
                chosenCustomerAddress = data!!.getSerializableExtra("selectedWorkAddress") as CustomerAddress
                workAddressEdit.setText(if (chosenCustomerAddress != null) chosenCustomerAddress!!.getAddress() else null)
                workAddressEdit.clearFocus()
            }
            4 -> if (resultCode == RESULT_OK) {
                // Only the other customer changes; chosenCustomer, project and address stay as
                // they are.
                otherChosenCustomer = data!!.getSerializableExtra("selectedCustomer") as CustomerClient
                otherCustomer.setText(if (otherChosenCustomer != null) otherChosenCustomer!!.getName() else null)
            }
            5 -> if (resultCode == RESULT_OK) {
                // The full name is built from first and last name joined by a space.
                chosenEmployee = Helper.getEmployee(this, data!!.getStringExtra("selectedEmployee"))
                employee.setText((chosenEmployee?.firstname) + " " + (chosenEmployee?.lastname))
            }
            6 -> if (resultCode == RESULT_OK) {
                // The type of work returned by the dialog replaces the field text, including a
                // default from DEFAULT_TYPE.
                workType.setText(data!!.getSerializableExtra("selectedTypeOfWork") as String)
            }
            // Request code 7 returns either an existing address or a new one. Either way the
            // customer is reloaded by the address's debtorNo, so picking an address can change the
            // customer.
            7 -> if (resultCode == RESULT_OK) {
                chosenCustomerAddress = data?.getSerializableExtra("selectedCustomerAddress") as? CustomerAddress
                newChosenCustomerAddress = data?.getSerializableExtra("newAddress") as? CustomerAddress
                if (chosenCustomerAddress != null) {
                    chosenCustomer = DatabaseHelper.getCustomerClient(this, chosenCustomerAddress!!.debtorNo)
                } else {
                    if (newChosenCustomerAddress != null) chosenCustomer = DatabaseHelper.getCustomerClient(this, newChosenCustomerAddress!!.debtorNo)
                }
                if (chosenCustomer != null) {
                    if (chosenCustomerAddress != null) {
                        // it's an existing address
                        if (chosenCustomerAddress!!.name != "") {
                            customer.setText(chosenCustomerAddress!!.name)
                        } else {
                            customer.setText(chosenCustomer!!.name)
                        }

                        //Kijk eerst of er een factuurdebiteur is
                        if (chosenCustomer!!.getInvoiceDebtorNr() != null) {
                            if (chosenCustomer!!.getInvoiceDebtorNr().length > 0) {
                                otherChosenCustomer = getCustomerByDebtorNumber(chosenCustomer!!.getInvoiceDebtorNr())
                            } else {
                                otherChosenCustomer = chosenCustomer!!.clone()
                            }
                        } else {
                            if (chosenCustomer != null) otherChosenCustomer = chosenCustomer!!.clone()
                        }
                        if (otherChosenCustomer != null) otherCustomer.setText(otherChosenCustomer!!.name)
                        workAddressEdit.setText(chosenCustomerAddress!!.address)
                    }
                    // When both an existing and a new address come back, this block runs second,
                    // so the new address's name and text are what the fields end up showing.
                    if (newChosenCustomerAddress != null) {
                        //it's a new address
                        if (newChosenCustomerAddress!!.name != "") {
                            customer.setText(newChosenCustomerAddress!!.name)
                        } else {
                            customer.setText(chosenCustomer!!.name)
                        }

                        //Kijk eerst of er een factuurdebiteur is
                        if (chosenCustomer!!.getInvoiceDebtorNr() != null) {
                            if (chosenCustomer!!.getInvoiceDebtorNr().length > 0) {
                                otherChosenCustomer = getCustomerByDebtorNumber(chosenCustomer!!.getInvoiceDebtorNr())
                            } else {
                                otherChosenCustomer = chosenCustomer!!.clone()
                            }
                        } else {
                            if (chosenCustomer != null) otherChosenCustomer = chosenCustomer!!.clone()
                        }
                        workAddressEdit.setText(newChosenCustomerAddress!!.address)
                    }
                    // Shows the other customer once both address branches have run.
                    if (otherChosenCustomer != null) otherCustomer.setText(otherChosenCustomer!!.getName())
                }
            }
            else -> {
            }
        }
    }

    /**
     * Looks each customer up by name and zip and copies the stored debtorno onto it. Without a
     * match the debtorno stays unchanged, and null customers are skipped.
     */
    private fun syncDebtorNr() {
        if (chosenCustomer != null) {
            val customer: CustomerClient? = DatabaseHelper.getCustomerClient(this, chosenCustomer!!.name, chosenCustomer!!.zip)
            if (customer != null) {
                chosenCustomer!!.debtorno = customer.debtorno
                chosenCustomer!!.debtorno = customer.debtorno
            }
        }
        if (otherChosenCustomer != null) {
            val customer: CustomerClient? = DatabaseHelper.getCustomerClient(this, otherChosenCustomer!!.name, otherChosenCustomer!!.zip)
            if (customer != null) {
                otherChosenCustomer!!.debtorno = customer.debtorno
                otherChosenCustomer!!.debtorno = customer.debtorno
            }
        }
    }

    /**
     * Builds the Worksheet from the form state, stores it in MainActivity.edit, sets the result
     * intent and finishes. Nothing happens when validateForms fails.
     */
    private fun addNewWorkorderClicked() {
        var checkTime = false
        val currentTime = Date()
        val dateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")
        var currentDate = dateFormat.format(currentTime)
        val format = SimpleDateFormat("HH:mm", Locale.ENGLISH)

        // checkTime is true only when the start field text equals the current time in the same
        // pattern, that is, when the start is the current minute.
        if (currentDate == workOrderStartTime.text.toString()) {
            checkTime = true
        }
        // syncDebtorNr runs before validation, so the customers stored below carry the database
        // debtor numbers.
        syncDebtorNr()
        if (validateForms()) {
            val cyrebex = Worksheet()
            // Street number is folded into the street. Example: street "Main 12" with streetno
            // "12" only clears streetno; street "Main" with streetno "12" becomes "Main 12" with
            // an empty streetno.
            var klant = if (chosenCustomer != null) chosenCustomer!!.clone() else null
            if (klant != null) {
                if (klant.getStreet().endsWith(klant.getStreetno())) {
                    klant.setStreetno("")
                } else {
                    klant.setStreet(klant.getStreet() + " " + klant.getStreetno())
                    klant.setStreetno("")
                }
            }

            // Same street folding for the other customer, stored as opdrachtgever.
            var opdrachtgever = if (otherChosenCustomer != null) otherChosenCustomer!!.clone() else null
            if (opdrachtgever != null) {
                if (opdrachtgever.getStreet().endsWith(opdrachtgever.streetno)) {
                    opdrachtgever.streetno = ""
                } else {
                    opdrachtgever.setStreet(opdrachtgever.getStreet() + " " + opdrachtgever.streetno)
                    opdrachtgever.setStreetno("")
                }
            }
            cyrebex.setKlant(klant)
            cyrebex.setOpdrachtgever(opdrachtgever)
            cyrebex.typeOfWork = workType.getText().toString()
            val sdfDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
            val sdfTimeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
            // Date and time are stored as separate strings, day-month-year and 24-hour
            // hours:minutes.
            val startDate = sdfDateFormat.format(starttijd.time)
            val startTime = sdfTimeFormat.format(starttijd.time)
            val eindDate = sdfDateFormat.format(eindtijd.time)
            val eindTime = sdfTimeFormat.format(eindtijd.time)
            cyrebex.setWorkDate(startDate)
            cyrebex.setWorkTime(startTime)
            cyrebex.setWorkEndDate(eindDate)
            cyrebex.setWorkEndTime(eindTime)
            // Without a chosen project, whatever text was typed into the project field is used as
            // the project number.
            cyrebex.setProjectNr(if (chosenProject?.code != null) chosenProject?.code else project.text.toString())
            cyrebex.setExternProjectNr(if (chosenProject?.codeExt != null) chosenProject?.codeExt else "")
            cyrebex.setWorkDescription(findViewById<TextInputEditText>(R.id.workDescriptionInput).text.toString())
            val customerid: String? = MainActivity.helper.getActiveAdministration()
            if (customerid != null) {
                cyrebex.setCustomerid(customerid)
            }

            // The chosen address overwrites street, zip, city and coordinates of the klant; it
            // only counts as applied when a klant exists.
            var addressApplied = false
            if (chosenCustomerAddress != null) {
                cyrebex.setAdrCode(chosenCustomerAddress!!.getCode())
                val klant: CustomerClient? = cyrebex.getKlant()
                if (klant != null) {
                    klant.setStreet(chosenCustomerAddress!!.getAddress())
                    klant.zip = chosenCustomerAddress!!.getZipcode()
                    klant.city = chosenCustomerAddress!!.getCity()
                    klant.latitude = chosenCustomerAddress!!.getLatitude()
                    klant.longitude = chosenCustomerAddress!!.getLongitude()
                    if (chosenCustomerAddress!!.getName() != "") {
                        klant.name = chosenCustomerAddress!!.getName()
                    }
                    addressApplied = true
                }
            }
            // Fall back to the new address when the chosen one was not applied to the customer
            if (!addressApplied) {
                if (newChosenCustomerAddress != null) {
                    cyrebex.setAdrCode(newChosenCustomerAddress!!.getCode())
                    val klant: CustomerClient? = cyrebex.getKlant()
                    if (klant != null) {
                        klant.setStreet(newChosenCustomerAddress!!.getAddress())
                        klant.zip = newChosenCustomerAddress!!.getZipcode()
                        klant.city = newChosenCustomerAddress!!.getCity()
                        klant.latitude = newChosenCustomerAddress!!.getLatitude()
                        klant.longitude = newChosenCustomerAddress!!.getLongitude()
                        if (newChosenCustomerAddress!!.getName() != "") {
                            klant.name = newChosenCustomerAddress!!.getName()
                        }
                    }
                }
            }
            // Initial status string stored on the Worksheet; setChanged below receives a different
            // status string.
            cyrebex.status = "Bewaard"
            if (chosenWorkOrderObject != null) {
                cyrebex.workObjects.add(chosenWorkOrderObject?.objCode.toString())
            }

            // When both ids are empty, a temporary id "RAND_" plus a number from 1000 to 9999 is
            // assigned; Math.random() in [0, 1) times 9000 plus 1000 truncates into that range.
            if ((cyrebex.worksheetId.equals("")) && (cyrebex.temporaryId.equals(""))) {
                val worksheetIdInt = Math.random() * 9000 + 1000
                cyrebex.temporaryId = ("RAND_" + worksheetIdInt.toInt())
            }

            // The worksheet is stored in MainActivity.edit before generateNewCyrebex, which fills
            // in its emails, number and payment method.
            MainActivity.edit = cyrebex
            generateNewCyrebex()

            // From the map the result targets AdHocMapActivity with the openDirect choice;
            // otherwise it targets GeschiedenisView with the isToday flag. A chosen employee's
            // number is added in both cases.
            var intent: Intent
            if (!fromMap) {
                intent = Intent(this, GeschiedenisView::class.java)
                intent.putExtra("isToday", checkTime)
                if (chosenEmployee != null) intent.putExtra("otherEmployee", chosenEmployee?.number)
            } else {
                intent = Intent(this, AdHocMapActivity::class.java)
                intent.putExtra("openDirect", openDirect.isChecked)
                if (chosenEmployee != null) intent.putExtra("otherEmployee", chosenEmployee?.number)
            }
            // When hosted inside a parent activity, the result is set on the parent so that it
            // reaches the original caller.
            if (getParent() == null) {
                setResult(RESULT_OK, intent)
            } else {
                getParent().setResult(RESULT_OK, intent)
            }
            MainActivity.edit.setChanged(
                true,
                true,
                true,
                null,
                "Klaargezet",
                applicationContext
            )
            finish()
        }
    }

    /**
     * The employee field is filled with the current worker's name only when CHANGE_EMPLOYEE equals
     * "1"; otherwise it stays empty unless an employee is picked.
     */
    private fun initChangeEmployee() {
        if (Helper.getTabletSetting(this, "CHANGE_EMPLOYEE") != null && Helper.getTabletSetting(this, "CHANGE_EMPLOYEE") == "1") {
            employeeLabel.visibility = View.VISIBLE
            employee.setText(currentEmployee?.getEmployeeFullName())
        }
    }

    /**
     * workType starts enabled; a present CHANGE_TYPE setting enables it only when it equals "1". A
     * DEFAULT_TYPE other than "" prefills the text.
     */
    private fun initWorkType() {
        workType.isEnabled = true
        if (Helper.getTabletSetting(this, "CHANGE_TYPE") != null)  workType.isEnabled = Helper.getTabletSetting(this, "CHANGE_TYPE") == "1"
        if (Helper.getTabletSetting(this, "DEFAULT_TYPE") != "") {
            workType.setText(Helper.getTabletSetting(this, "DEFAULT_TYPE"))
        } else
            workType.isEnabled = true
    }

    /**
     * Works on MainActivity.edit, so it must run after the Worksheet has been stored there. Each
     * email lookup that throws leaves an empty string instead.
     */
    fun generateNewCyrebex() {
        //De email adreses vullen
        try {
            MainActivity.edit.setWORKSHEET_EMAIL_ZELF(Helper.employeeEmail(this, null))
        } catch (e: Exception) {
            MainActivity.edit.setWORKSHEET_EMAIL_ZELF("")
        }
        try {
            MainActivity.edit.setWORKSHEET_EMAIL_BEDRIJF(MainActivity.helper.getCustomer().getWerkbonmailto())
        } catch (e: Exception) {
            MainActivity.edit.setWORKSHEET_EMAIL_BEDRIJF("")
        }
        val nummer: String = generateBonnummer()
        MainActivity.edit.setOrderNr(nummer)
        // A non-empty DEFAULT_PAYMENT setting is translated before it is stored as the payment
        // method.
        if (Helper.getTabletSetting(this, "DEFAULT_PAYMENT") != null && Helper.getTabletSetting(this, "DEFAULT_PAYMENT") != "")  {
            MainActivity.edit.setPaymentMethod(getPaymentTranslation(Helper.getTabletSetting(this, "DEFAULT_PAYMENT")))
        }
    }

    /**
     * Maps the fixed stored payment values to localized strings from resources. Any other value,
     * including an empty one, is returned unchanged.
     */
    fun getPaymentTranslation(paymentMethod: String): String {
        return when (paymentMethod) {
            "op rekening" -> getString(R.string.main_activity_payment_methods_on_account)
            "pin betaling" -> getString(R.string.main_activity_payment_methods_paid_by_pin)
            "contant voldaan" -> getString(R.string.main_activity_payment_methods_paid_in_cash)
            "niet van toepassing" -> getString(R.string.main_activity_payment_methods_not_applicable)
            "conform offerte" -> getString(R.string.main_activity_payment_methods_confirm_offer)
            else -> paymentMethod
        }
    }

    //Generate a unique workorder number
    fun generateBonnummer(): String {
        // Builds the number from device identifier digits, two random letters and the current
        // minute, second and millisecond, prefixed by the employee number when it can be read.
        val udid: String = MainActivity.helper.getUDID()
        // Trimming drops characters up to space, and dashes are removed. A 36-character identifier
        // with four dashes becomes 32 characters and takes the first branch.
        var udidComp = udid.trim { it <= ' ' }.replace("-", "")
        val len = udidComp.length
        // Over 30 characters: characters 8 to 9 and 25 to 27 are kept, five in total. Over 20:
        // characters 6 to 9. Shorter identifiers are kept whole.
        if (len > 30) {
            val one = udidComp.substring(8, 10)
            val two = udidComp.substring(25, 28)
            udidComp = one + two
        } else if (len > 20) {
            udidComp = udidComp.substring(6, 10)
        }
        udidComp = udidComp.replace("0", "")
        // Each index is in 0..25, so each substring picks exactly one letter from A to Z.
        val nextInt = (Math.random() * 26).toInt()
        val firstIndex = (Math.random() * 26).toInt()
        val random = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(firstIndex, firstIndex + 1)
        val cal = Calendar.getInstance()
        val min = cal.get(Calendar.MINUTE)
        val sec = cal.get(Calendar.SECOND)
        // Minute, second and millisecond are appended without padding. Example: minute 5, second 7
        // and millisecond 42 give "5742".
        val milli = Calendar.getInstance().get(Calendar.MILLISECOND).toString()
        var generatedNr = udidComp + random + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(nextInt, nextInt + 1) + min + sec + milli
        try {
            // If the worker or its number cannot be read, the exception is swallowed and the
            // number is returned without the prefix.
            val empNr: String = MainActivity.helper.getWorker().employeeNr.toString()
            generatedNr = empNr + generatedNr
        } catch (ex: Exception) {
        }
        return generatedNr
    }

    /**
     * Marks every empty required field (customer, start, end, type of work) with an error instead
     * of stopping at the first one, and returns false when any check failed.
     */
    private fun validateForms(): Boolean {
        var valid = true
        if (findViewById<TextInputEditText>(R.id.customer).text!!.length == 0) {
            findViewById<TextInputEditText>(R.id.customer).error = "Kies een klant"
            valid = false
        } else {
            findViewById<TextInputEditText>(R.id.customer).error = null
        }
        if (findViewById<TextInputEditText>(R.id.workOrderStartTime).text!!.length == 0) {
            findViewById<TextInputEditText>(R.id.workOrderStartTime).error = "Kies een startdatum en tijd"
            valid = false
        } else {
            findViewById<TextInputEditText>(R.id.workOrderStartTime).error = null
        }
        if (findViewById<TextInputEditText>(R.id.workOrderEndTime).text!!.length == 0) {
            findViewById<TextInputEditText>(R.id.workOrderEndTime).error = "Kies een einddatum en tijd"
            valid = false
        } else {
            findViewById<TextInputEditText>(R.id.workOrderEndTime).error = null
        }
        if (findViewById<TextInputEditText>(R.id.workType).text!!.length == 0) {
            findViewById<TextInputEditText>(R.id.workType).error = "Vul type werkzaamheid in"
            valid = false
        } else {
            findViewById<TextInputEditText>(R.id.workType).error = null
        }
        // An end before the start is rejected; equal times pass, since the difference is then 0.
        if (eindtijd.timeInMillis - starttijd.timeInMillis < 0) {
            findViewById<TextInputEditText>(R.id.workOrderEndTime).error = "Einddatum en tijd moet na de startdatum en tijd liggen"
            valid = false
        } else {
            // The empty check is repeated here so that a valid ordering does not clear the
            // empty-end error set above.
            if (findViewById<TextInputEditText>(R.id.workOrderEndTime).text!!.length == 0) {
                findViewById<TextInputEditText>(R.id.workOrderEndTime).error = "Kies een einddatum en tijd"
                valid = false
            } else {
                findViewById<TextInputEditText>(R.id.workOrderEndTime).error = null
            }
        }
        return valid
    }

    var customerChangeTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {

        }
    }

    companion object {
        private const val FRAG_TAG_TIME_PICKERS_START = "timePickerDialogFragmentStart"
        private const val FRAG_TAG_TIME_PICKERS_END = "timePickerDialogFragmentEnd"
        private const val FRAG_TAG_DATE_PICKER = "fragment_date_picker_name"
        private const val FRAG_TAG_DATE_PICKER_END = "fragment_date_picker_name_end"
    }


}
