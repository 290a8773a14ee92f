/*
 * Provides a screen for adding, editing, cloning or deleting one travel entry of a timesheet:
 * date, employee, customer, project, description, from and to addresses, and distance. onCreate
 * wires both address fields to place autocomplete and preselects the logged-in worker. When the
 * launching intent carries a travel to edit or clone, onCreate fills the form from it, and in edit
 * mode shows buttons according to the travel's status. Customer, employee and project are picked
 * in separate dialog activities whose results come back through onActivityResult into the chosen*
 * fields, which the save methods then hand to the AddTravel task. Picking an address starts a
 * distance lookup, and the add, edit, clone and delete actions each check for a network connection
 * first.
 */
package com.cyrebex.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.asynctasks.AddTravel
import com.cyrebex.asynctasks.DeleteTravel
import com.cyrebex.asynctasks.GetTravelKilometers
import com.cyrebex.custom.CustomViewBuilder
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.DatabaseHelper.Companion.getClientList
import com.cyrebex.data.DatabaseHelper.Companion.getProject
import com.cyrebex.data.DatabaseHelper.Companion.getProjectName
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.TimesheetTravelFragment
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Employee
import com.cyrebex.objects.Project
import com.cyrebex.objects.Travel
import `in`.madapps.placesautocomplete.PlaceAPI
import `in`.madapps.placesautocomplete.adapter.PlacesAutoCompleteAdapter
import `in`.madapps.placesautocomplete.model.Place
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.dialog_timesheet_travel.*
import org.chalup.microorm.MicroOrm
import org.jetbrains.anko.alert

/**
 * Keeps the form state between callbacks in the chosen* fields, vanafcal and isViceVersa; layout
 * views are reached through the synthetic imports of dialog_timesheet_travel.
 */
class TimesheetTravelActivity : AppCompatActivity() {

    /**
     * Fragment tag under which the date picker is shown.
     */
    private val TIMESHEET_TRAVEL_DATE = "timeSheetTravelDate"

    /**
     * Cursor over the KLANTEN table, assigned by each getCustomerByDebtorNumber call and closed
     * there.
     */
    private var customerCursor: Cursor? = null
    /**
     * Employees loaded once in onCreate; getEmployeeByNr searches this list, so it must be filled
     * before any employee name is shown.
     */
    var allEmployees: List<Employee> = listOf()

    /**
     * Travel passed under "timeSheetTravelEdit"; non-null means edit mode, and its tra_id decides
     * whether saveTimeSheetTravel sends it or just closes.
     */
    var editTimeSheetTravel: Travel? = null
    /**
     * Travel passed under "cloneTimeSheet"; its fields prefill a new entry, and its debtor number
     * is the fallback customer when a new travel is saved without a chosen customer.
     */
    var cloneTimeSheetTravel: Travel? = null

    /**
     * Holds an employee number, not a name; it starts as the logged-in worker's number and is
     * replaced by the edit or clone travel or by the employee dialog.
     */
    private var chosenEmployee: String? = null
    private var chosenCustomer: CustomerClient? = null
    private var chosenProject: Project? = null
    private var placesApi: PlaceAPI? = null
    private lateinit var placesClient: PlacesClient
    /**
     * Set in setDateAndTimeSetListeners, which onCreate calls before any click can open the
     * picker.
     */
    private var vanafdate: DatePickerDialog.OnDateSetListener? = null
    /**
     * Date behind the picker: now by default, or the stored travel date in edit and clone mode;
     * the picker opens on it and its result is written back here.
     */
    private var vanafcal = Calendar.getInstance()

    /**
     * Mirrors the vice versa checkbox; when true, saving a new travel stores two travels, one per
     * direction.
     */
    private var isViceVersa = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_timesheet_travel)

        // The PlaceAPI must exist before the two adapters that take it; both address fields share
        // this one instance.
        placesApi = PlaceAPI.Builder().apiKey(getString(R.string.google_maps_key_2)).build(this)
        tsFrom.setAdapter(PlacesAutoCompleteAdapter(this, placesApi!!))
        tsTo.setAdapter(PlacesAutoCompleteAdapter(this, placesApi!!))

        // Places must be initialized before createClient; the client fetches the full address of a
        // picked prediction.
        Places.initialize(this, getString(R.string.google_maps_key_2))
        placesClient = Places.createClient(this)

        // Loaded before the employee name lookups below and in setupEditTravelInfo, which read
        // this list.
        allEmployees = Helper.getEmployees(this)

        //get correct date and time
        val c = Calendar.getInstance()
        val sdfDate = SimpleDateFormat("dd-MM-yyyy")
        val sdfTime = SimpleDateFormat("HH:mm")
        val strDate = sdfDate.format(c.time)
        val strTime = sdfTime.format(Date())

        c.add(Calendar.HOUR, 2)
        val timeTill = sdfTime.format(c.time)

        // The form opens on today's date as day-month-year, and vanafcal also starts at now, so
        // the label and the picker agree.
        tsDate.setText(strDate)

        // Preselects the logged-in worker as employee, so a new travel has an employee even if the
        // employee dialog is never opened.
        val creator = MainActivity.helper.worker
        var worker = Employee(
            creator.employeeName,
            creator.employeeLastname,
            creator.employeeNr,
            1,
            creator.skills
        )
        tsTravelEmployee.setText(getEmployeeByNr(worker.number))
        chosenEmployee = worker.number

        // Edit is handled before clone, so if both extras are present, the clone setup overwrites
        // the form fields written by the edit setup.
        val extras = intent.extras
        if (extras != null) {
            // A missing key yields null through the cast to Travel?, leaving the screen in add
            // mode.
            editTimeSheetTravel = extras["timeSheetTravelEdit"] as Travel?
            editTimeSheetTravel?.let {
                setupEditTravelInfo()
                setupEditVisibility()
            } ?: let {
                editTimeSheetTravel = null
            }

            cloneTimeSheetTravel = extras["cloneTimeSheet"] as Travel?
            cloneTimeSheetTravel?.let {
                setupCloneTimeSheetInfo()
            } ?: let {
                cloneTimeSheetTravel = null
            }
        }

        setVatSpinner()
        // The date listener must exist before the date field can be clicked, so this runs before
        // initClickListeners.
        setDateAndTimeSetListeners()
        initClickListeners()
        hideKeyboard()

        tsViceVersa.setOnCheckedChangeListener { _, isChecked ->
            isViceVersa = isChecked
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * The add, edit, clone and delete actions run only when checkInternet reports a connection,
     * and otherwise show the no internet dialog.
     */
    private fun initClickListeners() {
        //set listener for the customer
        tsTravelCustomer.setSafeOnClickListener { showCustomerListDialog() }

        tsTravelCustomer.setSafeOnClickListener { showCustomerListDialog() }

        tsTravelEmployee.setSafeOnClickListener { showSearchEmployeeDialog() }

        //set listener for back button
        timeSheetTravelBackButton.setSafeOnClickListener { closeButtonClicked() }

        //set listener for the add button
        addTravelBtn.setSafeOnClickListener {
            if (checkInternet(true)) {
                saveNewTimeSheetTravel()
            }
        }

        //set listener for the edit button
        editTravelBtn.setSafeOnClickListener {
            if (checkInternet(true)) {
                editButtonClicked()
            }
        }

        //set listener for the project list
        tsTravelProject.setSafeOnClickListener { showProjectListDialog() }

        //set listener for clone

        tsCloneTimeSheet.setSafeOnClickListener {
            if (checkInternet(true)) {
                cloneTimeSheet()
            }
        }

        //set listener for delete
        tsDeleteTravel.setSafeOnClickListener {
            if (checkInternet(true)) {
                deleteTimesheetTravel()
            }
        }

        // Builds a fresh picker on each click from vanafcal's current year, month and day, so it
        // opens on the last chosen or loaded date.
        tsDate.setOnClickListener {
            val vanafdatepicker = DatePickerDialog.newInstance(
                vanafdate,
                vanafcal.get(Calendar.YEAR),
                vanafcal.get(Calendar.MONTH),
                vanafcal.get(Calendar.DAY_OF_MONTH)
            )
            vanafdatepicker.setAccentColor(
                ContextCompat.getColor(
                    this@TimesheetTravelActivity,
                    R.color.outsmart_secondary
                )
            )
            vanafdatepicker.show(this@TimesheetTravelActivity.fragmentManager, TIMESHEET_TRAVEL_DATE)
        }
    }

    private fun setDateAndTimeSetListeners() {

        // Writes the picked date into vanafcal; Calendar months are zero based, so monthOfYear 2
        // stores March and updateDatumLabel then prints e.g. "05-03-2024".
        vanafdate =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                vanafcal.set(Calendar.YEAR, year)
                vanafcal.set(Calendar.MONTH, monthOfYear)
                vanafcal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateDatumLabel()
            }

        // The autocomplete item holds only a prediction; its id is used to fetch the place
        // details, and the field text is replaced by the full formatted address before the
        // distance is recalculated.
        tsFrom.setOnItemClickListener { parent, _, position, _ ->
            val place = parent.getItemAtPosition(position) as Place

            val fields = listOf(
                com.google.android.libraries.places.api.model.Place.Field.ID,
                com.google.android.libraries.places.api.model.Place.Field.NAME,
                com.google.android.libraries.places.api.model.Place.Field.ADDRESS,
                com.google.android.libraries.places.api.model.Place.Field.ADDRESS_COMPONENTS
            )

            val request = FetchPlaceRequest.newInstance(place.id, fields)

            placesClient.fetchPlace(request)
                .addOnSuccessListener { response ->
                    val googlePlace = response.place
                    tsFrom.setText(googlePlace.address.toString())
                    calculateDistance()
                }
                .addOnFailureListener {
                    // Only ApiException failures clear the field and show a toast; other failures
                    // leave the typed text as it was.
                    if (it is ApiException) {
                        tsFrom.setText("")
                        ToastHelper.makeText(
                            CustomViewBuilder.activity,
                            "Something went wrong fetching address"
                        )
                    }
                }
        }

        // Same flow as the from field, for the destination address.
        tsTo.setOnItemClickListener { parent, _, position, _ ->
            val place = parent.getItemAtPosition(position) as Place

            val fields = listOf(
                com.google.android.libraries.places.api.model.Place.Field.ID,
                com.google.android.libraries.places.api.model.Place.Field.NAME,
                com.google.android.libraries.places.api.model.Place.Field.ADDRESS,
                com.google.android.libraries.places.api.model.Place.Field.ADDRESS_COMPONENTS
            )

            val request = FetchPlaceRequest.newInstance(place.id, fields)

            placesClient.fetchPlace(request)
                .addOnSuccessListener { response ->
                    val googlePlace = response.place
                    tsTo.setText(googlePlace.address.toString())
                    calculateDistance()
                }
                .addOnFailureListener {
                    if (it is ApiException) {
                        tsTo.setText("")
                        ToastHelper.makeText(
                            CustomViewBuilder.activity,
                            "Something went wrong fetching address"
                        )
                    }
                }
        }
    }

    /**
     * Counts how often char occurs by appending each match to a builder and taking the builder's
     * length, so "a-b-c".countOccurrences('-') gives 2.
     */
    private fun String.countOccurrences(char: Char): Int = fold(StringBuilder(this.length)) { s, c ->
        if (c == char)
            s.append(c)
        else
            s
    }.toString().length

    /**
     * Runs only when both addresses hold text; the task gets the distance field, then the start
     * and end addresses in that order.
     */
    private fun calculateDistance() {
        val endPoint = tsTo.text.toString()
        val startPoint = tsFrom.text.toString()

        if (endPoint != "" && startPoint != "") {
            GetTravelKilometers(
                context = this@TimesheetTravelActivity,
                tsDistance
            ).execute(
                startPoint,
                endPoint
            )
        }
    }

    /**
     * Shows vanafcal as dd-MM-yyyy with an English locale, the same day-month-year shape the save
     * methods read back from the date field.
     */
    private fun updateDatumLabel() {
        val datePattern = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(datePattern, Locale.ENGLISH)
        tsDate.setText(sdf.format(vanafcal.time))
    }


    /**
     * Fills the form from the travel being edited; the stored year-month-day date is shown
     * reversed, e.g. "2024-03-05" becomes "05-03-2024".
     */
    @SuppressLint("SimpleDateFormat")
    private fun setupEditTravelInfo() {
        tsTravelDescription.setText(editTimeSheetTravel?.tra_description)
        tsDate.setText(editTimeSheetTravel?.tra_date?.reverseDateFormat())
        tsDistance.setText(editTimeSheetTravel?.tra_distance)
        tsTravelEmployee.text = getEmployeeByNr(editTimeSheetTravel?.tra_emp_nr)
        editTimeSheetTravel?.tra_emp_nr?.let { chosenEmployee = it }
        val projectName = editTimeSheetTravel?.tra_project_nr?.let { getProjectName(it, this@TimesheetTravelActivity) }
        tsTravelProject.text = projectName
        tsTo.setText(editTimeSheetTravel?.tra_to)
        tsFrom.setText(editTimeSheetTravel?.tra_from)
        // The round trip option is hidden in edit mode, so an edit always stays one travel.
        viceVersaBox.visibility = View.GONE

        // The project is loaded as an object, so a save without a new project pick still has its
        // code.
        chosenProject = editTimeSheetTravel?.tra_project_nr?.let { getProject(it, this@TimesheetTravelActivity) }

        // vanafcal gets the stored date so the picker opens on it.
        vanafcal.time = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(editTimeSheetTravel?.tra_date)

        val dbHelper = DatabaseHelper.getInstance(applicationContext)
        val db = dbHelper?.readableDatabase
        // An empty debtor number marks an internal travel and shows the internal client label; any
        // other value is looked up among all clients, and if several match, the last match wins.
        if (editTimeSheetTravel?.tra_debtor_nr != "") {
            val customerList = db?.let { getClientList(it, MicroOrm()) }
            if (customerList != null) {
                for (customer in customerList) if (customer.debtorno == editTimeSheetTravel?.tra_debtor_nr) {
                    //set textview to chosen customer
                    tsTravelCustomer.text = customer.name
                    chosenCustomer = customer
                }
            }
        } else {
            tsTravelCustomer.text = getString(R.string.internal_client)
        }
    }

    //set visibility of buttons and fields based on the travel status
    private fun setupEditVisibility(){
        // Add is hidden in every edit case. Status 3 always locks the form and also shows the
        // reason and clone button when a reason is given; status 2 only locks the form; statuses 0
        // and 1 show edit and delete; any other status shows neither.
        editTimeSheetTravel?.let {

            addTravelBtn.visibility = View.GONE

            if (it.tra_status == 3) { //travel is rejected, need to show rejected reason and make fields disabled
                if (it.tra_rejected_reason != "") {
                    tsReasonRejection.visibility = View.VISIBLE
                    tsReasonRejectionLine.visibility = View.VISIBLE
                    tsReasonRejectionText.text = getString(R.string.rejected_reason, it.tra_rejected_reason)

                    tsCloneTimeSheet.visibility = View.VISIBLE
                }
                disableAllFields()
            }

            if (it.tra_status == 2) { //disable all fields
                disableAllFields()
            }

            if (it.tra_status == 1 || it.tra_status == 0) { //travel can be edited
                editTravelBtn.visibility = View.VISIBLE
                tsDeleteTravel.visibility = View.VISIBLE
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun setupCloneTimeSheetInfo() {
        tsTravelDescription.setText(cloneTimeSheetTravel?.tra_description)
        tsDate.setText(cloneTimeSheetTravel?.tra_date?.reverseDateFormat())
        tsDistance.setText(cloneTimeSheetTravel?.tra_distance)
        tsTravelEmployee.text = getEmployeeByNr(cloneTimeSheetTravel?.tra_emp_nr)
        cloneTimeSheetTravel?.tra_emp_nr?.let { chosenEmployee = it }
        val projectName = cloneTimeSheetTravel?.tra_project_nr?.let { getProjectName(it, this@TimesheetTravelActivity) }
        tsTravelProject.text = projectName
        tsTo.setText(cloneTimeSheetTravel?.tra_to)
        tsFrom.setText(cloneTimeSheetTravel?.tra_from)

        chosenProject = cloneTimeSheetTravel?.tra_project_nr?.let { getProject(it, this@TimesheetTravelActivity) }

        vanafcal.time = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(cloneTimeSheetTravel?.tra_date)
        val dbHelper = DatabaseHelper.getInstance(applicationContext)
        val db = dbHelper?.readableDatabase
        if (cloneTimeSheetTravel?.tra_debtor_nr != "") {
            val customerList = db?.let { getClientList(it, MicroOrm()) }
            if (customerList != null) {
                for (customer in customerList) if (customer.debtorno == cloneTimeSheetTravel?.tra_debtor_nr) {
                    //set textview to chosen customer
                    tsTravelCustomer.text = customer.name
                    chosenCustomer = customer
                }
            }
        } else {
            tsTravelCustomer.text = getString(R.string.internal_client)
        }
    }

    /**
     * Uses request code 1, which onActivityResult matches; "addIntern" is passed as true to the
     * customer list. Always returns true.
     */
    private fun showCustomerListDialog(): Boolean {
        val intent = Intent(this@TimesheetTravelActivity, CustomerListDialog::class.java)
        intent.putExtra("addIntern", true)
        startActivityForResult(intent, 1)
        return true
    }

    /**
     * Uses request code 2; the result extra is an employee number.
     */
    private fun showSearchEmployeeDialog(): Boolean {
        val intent = Intent(this@TimesheetTravelActivity, SearchEmployeeDialog::class.java)
        startActivityForResult(intent, 2)
        return true
    }

    /**
     * Passes the chosen customer's debtor number to the project list, or an empty string when none
     * is chosen; the result returns under request code 3.
     */
    private fun showProjectListDialog(): Boolean {
        val debtorno = chosenCustomer?.debtorno ?: ""
        val intent = Intent(this@TimesheetTravelActivity, ProjectListDialog::class.java).apply {
            putExtra("customerDebtor", debtorno)
        }
        startActivityForResult(intent, 3)
        return true
    }

    /**
     * A project with a debtor number makes its customer the chosen one, while a project with an
     * empty debtor number keeps the current customer. If no customer row is found, the chosen
     * customer becomes null and the label empties.
     */
    private fun setProjectDetails() {
        val customer = getCustomerByDebtorNumber(chosenProject?.debtor_nr)
        if (chosenProject?.debtor_nr != "") {
            chosenCustomer = customer
            tsTravelCustomer.text = chosenCustomer?.name
        }
    }

    /**
     * Returns the first KLANTEN row matching the debtor number, escaped with sqlEscapeString, or
     * null when the query yields no rows. With an empty number no WHERE clause is added, so the
     * first row of the whole table is returned.
     */
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String?): CustomerClient? {
        var customer: CustomerClient? = null
        val dbHelper = DatabaseHelper.getInstance(this)
        val db = dbHelper?.readableDatabase
        var selection = ""
        if (projectDebtorNumber != "") selection =
            " WHERE debtorno = " + DatabaseUtils.sqlEscapeString(projectDebtorNumber)
        val query = "SELECT * FROM KLANTEN$selection"
        customerCursor = db?.rawQuery(query, null)
        if (customerCursor != null && customerCursor!!.moveToFirst()) {
            customerCursor!!.moveToFirst()
            customer = CustomerClient()
            customer.id = customerCursor!!.getString(customerCursor!!.getColumnIndex("_id"))
            customer.name = customerCursor!!.getString(customerCursor!!.getColumnIndex("naam"))
            customer.debtorno =
                customerCursor!!.getString(customerCursor!!.getColumnIndex("debtorno"))
            customer.street = customerCursor!!.getString(customerCursor!!.getColumnIndex("staat"))
            customer.streetno =
                customerCursor!!.getString(customerCursor!!.getColumnIndex("straatnr"))
            customer.zip = customerCursor!!.getString(customerCursor!!.getColumnIndex("postcode"))
            customer.city = customerCursor!!.getString(customerCursor!!.getColumnIndex("plaats"))
            customer.contact =
                customerCursor!!.getString(customerCursor!!.getColumnIndex("contactpersoon"))
            customer.phone = customerCursor!!.getString(customerCursor!!.getColumnIndex("telefoon"))
            customer.email = customerCursor!!.getString(customerCursor!!.getColumnIndex("email"))
            customer.werkbonmailto =
                customerCursor!!.getString(customerCursor!!.getColumnIndex("mailto"))
            customer.extra =
                customerCursor!!.getString(customerCursor!!.getColumnIndex("opmerking"))
            customer.longitude =
                customerCursor!!.getString(customerCursor!!.getColumnIndex("longitude"))
            customer.latitude =
                customerCursor!!.getString(customerCursor!!.getColumnIndex("latitude"))
            customerCursor!!.close()
        }
        customerCursor?.close()
        db?.close()

        return customer
    }

    private fun setVatSpinner() {

        //Get VAT list
        val vatList = Helper.getVATList(this@TimesheetTravelActivity)
        // Collects the descriptions of the VAT types, skipping any that are null.
        val vatDescriptionList = ArrayList<String?>()
        for (vatType in vatList!!) {
            if (vatType.vatDescription != null) {
                vatDescriptionList.add(vatType.vatDescription)
            }
        }
    }

    private fun closeButtonClicked() {
        closeDialog()
    }

    private fun editButtonClicked() {
        //save
        saveTimeSheetTravel()
    }

    /**
     * Requires a description; if it is empty, the field shows the required error and nothing is
     * sent. Customer and project are only overwritten when one was chosen, so otherwise the travel
     * keeps its old values. Without a tra_id, the screen closes without sending.
     */
    private fun saveTimeSheetTravel() {
        if (TextUtils.isEmpty(tsTravelDescription.text.toString())) {
            tsTravelDescription.error = getString(R.string.error_required)
        }else {
            if (editTimeSheetTravel?.tra_id != null) {
                editTimeSheetTravel?.tra_date =
                    changeDateFormat(tsDate.text.toString())
                editTimeSheetTravel?.tra_description =
                    tsTravelDescription.text.toString()
                editTimeSheetTravel?.tra_distance = tsDistance.text.toString()
                editTimeSheetTravel?.tra_from = tsFrom.text.toString()
                editTimeSheetTravel?.tra_to = tsTo.text.toString()
                chosenEmployee?.let { editTimeSheetTravel?.tra_emp_nr = it }
                if (chosenCustomer != null) editTimeSheetTravel?.tra_debtor_nr =
                    chosenCustomer!!.debtorno
                if (chosenProject != null) editTimeSheetTravel?.tra_project_nr = chosenProject!!.code

                AddTravel(this@TimesheetTravelActivity, editTimeSheetTravel).execute()
            } else {
                closeDialog()
            }
        }
    }

    /**
     * Uses the same description check as saveTimeSheetTravel. The customer falls back to the clone
     * source's debtor number and then to an empty string, and the project falls back to an empty
     * string.
     */
    private fun saveNewTimeSheetTravel() {
        if (TextUtils.isEmpty(tsTravelDescription.text.toString())) {
            tsTravelDescription.error = getString(R.string.error_required)
        } else {

            editTimeSheetTravel?.tra_date =
                changeDateFormat(tsDate.text.toString())
            editTimeSheetTravel?.tra_description =
                tsTravelDescription.text.toString()
            if (chosenCustomer != null) editTimeSheetTravel?.tra_debtor_nr =
                chosenCustomer!!.debtorno
            // Round trip: two travels are sent, the first with the to and from addresses swapped
            // in the argument list and the second in the entered order; both get the same distance
            // and date.
            if (isViceVersa) {
                AddTravel(this@TimesheetTravelActivity, null).execute(
                    chosenEmployee,
                    chosenCustomer?.debtorno ?: cloneTimeSheetTravel?.tra_debtor_nr ?: "",
                    chosenProject?.code ?: "",
                    tsTravelDescription.text.toString(),
                    tsTo.text.toString(),
                    tsFrom.text.toString(),
                    tsDistance.text.toString(),
                    changeDateFormat(tsDate.text.toString())
                )

                AddTravel(this@TimesheetTravelActivity, null).execute(
                    chosenEmployee,
                    chosenCustomer?.debtorno ?: cloneTimeSheetTravel?.tra_debtor_nr ?: "",
                    chosenProject?.code ?: "",
                    tsTravelDescription.text.toString(),
                    tsFrom.text.toString(),
                    tsTo.text.toString(),
                    tsDistance.text.toString(),
                    changeDateFormat(tsDate.text.toString())
                )
            } else {
                // Sends a single travel in the entered direction.
                AddTravel(this@TimesheetTravelActivity, null).execute(
                    chosenEmployee,
                    chosenCustomer?.debtorno ?: cloneTimeSheetTravel?.tra_debtor_nr ?: "",
                    chosenProject?.code ?: "",
                    tsTravelDescription.text.toString(),
                    tsFrom.text.toString(),
                    tsTo.text.toString(),
                    tsDistance.text.toString(),
                    changeDateFormat(tsDate.text.toString())
                )
            }
        }
    }

    /**
     * Returns "first last" for the first employee whose number equals employeeNr, or null when
     * none matches or the list is empty; a null set on a text field displays as empty.
     */
    private fun getEmployeeByNr(employeeNr: String?): String? {
        for (e in allEmployees) {
            if (e.number.equals(employeeNr)) {
                return "${e.firstname} ${e.lastname}"
            }
        }
        return null
    }

    /**
     * Maps "1" to true and any other value, null included, to false; getBillable is the inverse,
     * giving "1" or "0".
     */
    private fun getBillableBoolean(isChecked: String?): Boolean {
        return isChecked == "1"
    }

    private fun getBillable(isChecked: Boolean): String {
        return if (isChecked) "1" else "0"
    }

    /**
     * Linear search over the VAT list that returns the code of the first entry whose description
     * matches, or null.
     */
    private fun getVatCodeByName(vatDescription: String?): String? {
        val vatList = Helper.getVATList(this@TimesheetTravelActivity)
        for (vat in vatList) {
            if (vat.vatDescription.equals(vatDescription)) {
                return vat.vatCode
            }
        }
        return null
    }

    /**
     * Inverse of getVatCodeByName: returns the description of the first entry with a matching
     * code, or null.
     */
    private fun getVatNameByCode(vatCode: String?): String? {
        val vatList = Helper.getVATList(this@TimesheetTravelActivity)
        for (vat in vatList) {
            if (vat.vatCode.equals(vatCode)) {
                return vat.vatDescription
            }
        }
        return null
    }

    /**
     * Parses with one pattern and formats with the same letters reordered, so the three number
     * groups swap ends: "05-03-2024" becomes "2024-03-05". Text that does not match the pattern
     * makes parse throw ParseException.
     */
    private fun changeDateFormat(date: String?): String {
        val fmt = SimpleDateFormat("dd-mm-yyyy")
        val fmtOut = SimpleDateFormat("yyyy-mm-dd")
        val parsedDate = fmt.parse(date)
        return fmtOut.format(parsedDate)
    }

    /**
     * Reverse of changeDateFormat, turning a stored "2024-03-05" into "05-03-2024" for display.
     */
    private fun String.reverseDateFormat(): String {
        val fmt = SimpleDateFormat("yyyy-mm-dd")
        val fmtOut = SimpleDateFormat("dd-mm-yyyy")
        val parsedDate = fmt.parse(this)
        return fmtOut.format(parsedDate)
    }

    private fun hideKeyboard() {
        // Keeps the soft keyboard from opening when the screen appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    /**
     * Replaces the picker click listeners with empty ones and disables the description, date and
     * distance fields, locking them for a rejected or status 2 travel.
     */
    private fun disableAllFields() {

        tsTravelEmployee.setSafeOnClickListener {  }

        tsTravelCustomer.setSafeOnClickListener {  }

        tsTravelProject.setSafeOnClickListener {  }

        tsTravelDescription.isEnabled = false

        tsDate.isEnabled = false

        tsDistance.isEnabled = false
    }

    /**
     * Returns the travel being edited under "data" with RESULT_OK and finishes; the calling screen
     * handles it from there.
     */
    private fun cloneTimeSheet() {
        val intent = Intent(this@TimesheetTravelActivity, TimesheetTravelFragment::class.java)
        intent.putExtra("data", editTimeSheetTravel)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Asks for confirmation first: DeleteTravel starts only on the yes button, and no just
     * dismisses the dialog.
     */
    private fun deleteTimesheetTravel() {
        alert(getString(R.string.delete_timesheet_travel_description)) {
            title = getString(R.string.delete_timesheet_travel_title)
            positiveButton(android.R.string.yes) {
                DeleteTravel(this@TimesheetTravelActivity, editTimeSheetTravel).execute()
            }
            negativeButton(android.R.string.no) { dialog ->
                dialog.dismiss()
            }
        }.show()
    }

    /**
     * Returns RESULT_OK without extras and finishes the screen.
     */
    fun closeDialog() {
        val intent = Intent(this@TimesheetTravelActivity, TimesheetTravelFragment::class.java)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Counts as connected only when an active network exists and reports connected, so a null
     * network counts as offline. With dialog true, a non-cancelable message with a close button is
     * shown before returning false.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        val cm =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        if (activeNetwork?.isConnected != true) {
            if (dialog) {
                val builder =
                    AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.no_internet_message))
                    .setCancelable(false)
                builder.setPositiveButton(
                    getString(R.string.main_close)
                ) { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()
                alert.show()
            }
            return false
        }
        return true
    }

    /**
     * Request codes match the launchers: 1 is customer, 2 is employee and 3 is project; a result
     * other than RESULT_OK leaves that choice unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                chosenCustomer = data!!.getSerializableExtra("selectedCustomer") as CustomerClient
                tsTravelCustomer.text = chosenCustomer!!.name
            }
            // Runs even when the customer dialog was cancelled: a chosen project whose debtor
            // number differs from the chosen customer's is cleared. With no customer chosen, null
            // compared with a non-null debtor number counts as different.
            if (chosenProject != null && !chosenCustomer?.debtorno.equals(chosenProject?.debtor_nr, false)) {
                chosenProject = null
                tsTravelProject.text = ""
            }
        }
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // The employee result is a number, and the label shows the matching name from
                // allEmployees.
                chosenEmployee = data!!.getSerializableExtra("selectedEmployee") as String
                tsTravelEmployee.text = getEmployeeByNr(chosenEmployee)
            }
        }
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                chosenProject = data!!.getSerializableExtra("selectedProject") as Project
                tsTravelProject.text = chosenProject?.name
                // Picking a project may also switch the customer to the project's own customer.
                setProjectDetails()
            }
        }
    }
}
