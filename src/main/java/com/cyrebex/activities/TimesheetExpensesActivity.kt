/*
 * Shows a form for entering, editing, viewing or cloning one expense entry, then passes it to
 * AddExpense or DeleteExpense, or returns it to the caller. onCreate fills the form with today's
 * date and the current worker. When the launching intent carries an Expense under
 * "timeSheetExpensesEdit" or "cloneTimeSheet", it copies that expense in and lets its pre_status
 * decide which buttons and fields stay active. Customer, employee and project are picked in
 * separate activities started with request codes 1, 2 and 3; onActivityResult stores the picks in
 * the chosen* fields, which the save methods read together with the form views. Photos come from
 * EasyImage via camera or gallery and are re-encoded to Base64 JPEG in photoAttachment until
 * saving, while dates are shown day first and converted to year first for storage.
 */
package com.cyrebex.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.franmontiel.localechanger.LocaleChanger
import com.squareup.picasso.Picasso
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.asynctasks.AddExpense
import com.cyrebex.asynctasks.DeleteExpense
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.SaveExternalStorage
import com.cyrebex.extensions.imageCopyToExternalStorage
import com.cyrebex.extensions.imageStorageDir
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.TimesheetExpensesFragment
import com.cyrebex.fragments.CyrebexView
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Employee
import com.cyrebex.objects.Expense
import com.cyrebex.objects.Project
import com.cyrebex.objects.VAT
import com.cyrebex.objects.WorksheetImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.android.synthetic.main.dialog_timesheet_expenses.*
import org.chalup.microorm.MicroOrm
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Keeps the form's selections in fields rather than only in views, so results from the picker
 * activities, the date picker and the photo picker can be combined when a save button is pressed.
 */
class TimesheetExpensesActivity : AppCompatActivity() {

    /**
     * Built in onCreate; onActivityResult passes every result to it, so it has to exist before any
     * picker returns.
     */
    private lateinit var easyImage: EasyImage
    /**
     * Base64 text of the last processed photo, or null until one is processed; saving sends "" in
     * that case.
     */
    private var photoAttachment: String? = null
    /**
     * File name of the picked photo, sent alongside photoAttachment; stays empty when no photo was
     * picked.
     */
    private var photoAttachmentName: String = ""
    /**
     * Copied into WorksheetImage.positie by onPhotoReturned and set back to 0 after each processed
     * photo.
     */
    var selectedPhoto: Int = 0
    /**
     * Tag under which the date picker dialog is shown.
     */
    private val TIMESHEET_EXPENSES_DATE = "timeSheetExpensesDate"
    /**
     * Assigned in setDateAndTimeSetListeners; the tsDate click handler reads it at click time.
     */
    private var vanafdate: DatePickerDialog.OnDateSetListener? = null

    /**
     * Non-null only when opened with the "timeSheetExpensesEdit" extra; its pre_status decides
     * which controls stay active, and saveTimeSheetExpenses writes the form back into this same
     * object.
     */
    var editTimeSheetExpense: Expense? = null
    /**
     * Held only while getCustomerByDebtorNumber reads a row; that method closes it before
     * returning.
     */
    private var customerCursor: Cursor? = null
    /**
     * Set by the customer picker, by setProjectDetails or from a loaded expense's pre_debtor_nr;
     * its debtorno is what gets saved.
     */
    private var chosenCustomer: CustomerClient? = null
    /**
     * Its code is saved as the project number; cleared when a newly picked customer's debtorno
     * differs from its debtor_nr.
     */
    private var chosenProject: Project? = null
    /**
     * Holds an employee number, not a display name; getEmployeeByNr turns it into the label text.
     */
    private var chosenEmployee: String? = null
    /**
     * Date the picker opens on and that its listener updates; starts at now and moves to pre_date
     * when an expense is loaded.
     */
    private var vanafcal = Calendar.getInstance()
    /**
     * Filled in onCreate from Helper.getEmployees; getEmployeeByNr searches it.
     */
    var allEmployees: List<Employee>? = emptyList()
    /**
     * Non-null only when opened with the "cloneTimeSheet" extra; its debtor and project numbers
     * serve as fallbacks when a new entry is saved.
     */
    var cloneTimeSheetExpense: Expense? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before any use of the synthetic view properties below, which look their views
        // up in this layout.
        setContentView(R.layout.dialog_timesheet_expenses)

        // allowMultiple(true) lets the gallery return several files; onActivityResult processes
        // them in order.
        easyImage = EasyImage.Builder(this)
            .setCopyImagesToPublicGalleryFolder(imageCopyToExternalStorage)
            .setFolderName(imageStorageDir)
            .allowMultiple(true)
            .build()

        // Loaded before getEmployeeByNr is first called below; otherwise the employee label would
        // stay empty.
        allEmployees = Helper.getEmployees(this)

        // today is formatted as dd-MM-yyyy, the same layout updateDatumLabel writes and
        // changeDateFormat reads back when saving.
        val c = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("dd-MM-yyyy")
        val timeFormat = SimpleDateFormat("HH:mm")

        val today = dateFormat.format(c.time)
        val starttime = timeFormat.format(Date())
        c.add(Calendar.HOUR, 2)
        val endtime = timeFormat.format(c.time)

        tsDate.setText(today)

        val helper = MainActivity.helper
        val currentWorker = helper.worker

        // The default employee is the logged-in worker from MainActivity.helper; a loaded expense
        // later replaces it through its pre_employee_nr.
        var employee = Employee(
            currentWorker.employeeName,
            currentWorker.employeeLastname,
            currentWorker.employeeNr,
            1,
            currentWorker.skills
        )

        // getEmployeeByNr returns null when the number is not in allEmployees, which leaves the
        // label empty.
        tsExpensesEmployee.text = getEmployeeByNr(employee?.number)
        chosenEmployee = employee?.number

        // Edit is loaded before clone, so when both extras are present the clone's values end up
        // in the form, while editTimeSheetExpense still decides the button states.
        val extras = intent.extras
        if (intent != null && extras != null) {
            if (extras.get("timeSheetExpensesEdit") != null) {
                editTimeSheetExpense = extras.get("timeSheetExpensesEdit") as Expense?
                setupEditExpenseInfo()
            } else {
                editTimeSheetExpense = null
            }

            if (extras?.get("cloneTimeSheet") != null) {
                cloneTimeSheetExpense = extras?.get("cloneTimeSheet") as Expense?
                setupCloneTimeSheetInfo()
            } else {
                cloneTimeSheetExpense = null
            }
        }

        // Runs after the extras are read because it preselects the VAT entry of
        // editTimeSheetExpense.
        setVatSpinner()
        setDateAndTimeSetListeners()
        initClickListeners()
        hideKeyboard()

        // In edit mode the add button is hidden whatever the status, so only the edit button can
        // save.
        if (editTimeSheetExpense != null) {
            addExpensesBtn.visibility = View.GONE
        }

        // Status 3 with a non-empty rejection reason shows the reason, offers cloning and hides
        // photo adding; status 3 without a reason only has its fields disabled.
        if (editTimeSheetExpense?.pre_status == 3) {
            if (editTimeSheetExpense?.pre_rejected_reason != "") {
                tsReasonRejection.visibility = View.VISIBLE
                tsReasonRejectionLine.visibility = View.VISIBLE
                tsReasonRejectionText.text = getString(
                    R.string.rejected_reason,
                    editTimeSheetExpense?.pre_rejected_reason
                )
                tsCloneTimeSheet.visibility = View.VISIBLE
                tsAddPhoto.visibility = View.GONE
            }

            // Must run after initClickListeners so its empty handlers replace the picker handlers
            // set there.
            disableAllFields()
        }

        // Status 2 is read-only with no extra controls.
        if (editTimeSheetExpense?.pre_status == 2) {
            disableAllFields()
        }

        // Only statuses 0 and 1 show edit and delete; a new entry with a null expense matches
        // neither test, so those buttons are left as the layout defines them.
        if (editTimeSheetExpense?.pre_status == 1 || editTimeSheetExpense?.pre_status == 0) {
            editExpensesBtn.visibility = View.VISIBLE
            tsDeleteExpense.visibility = View.VISIBLE
        }
    }

    /**
     * LocaleChanger wraps the base context so that resources and getString resolve in the locale
     * chosen in the app rather than the device one.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Add, edit, clone and delete are gated by checkInternet(true), which shows a notice and skips
     * the action when there is no connection.
     */
    private fun initClickListeners() {
        tsExpensesCustomer.setSafeOnClickListener {
            showCustomerListDialog()
        }

        tsExpensesCustomer.setSafeOnClickListener {
            showCustomerListDialog()
        }

        tsExpensesEmployee.setSafeOnClickListener {
            showSearchEmployeeDialog()
        }

        timeSheetExpensesBackButton.setSafeOnClickListener {
            closeButtonClicked()
        }

        addExpensesBtn.setSafeOnClickListener {
            if (checkInternet(true)) {
                saveNewTimeSheetHour()
            }
        }

        editExpensesBtn.setSafeOnClickListener {
            if (checkInternet(true)) {
                editButtonClicked()
            }
        }

        tsExpensesProject.setSafeOnClickListener {
            showProjectListDialog()
        }

        tsCloneTimeSheet.setSafeOnClickListener {
            if (checkInternet(true)) {
                cloneTimeSheet()
            }
        }

        tsDeleteExpense.setSafeOnClickListener {
            if (checkInternet(true)) {
                deleteTimesheetExpense()
            }
        }

        tsAddPhoto.setSafeOnClickListener {
            pickPhoto()
        }

        // Opens the picker on vanafcal's date; the chosen date comes back through vanafdate, not
        // through this handler.
        tsDate.setSafeOnClickListener {
            val vanafdatum = DatePickerDialog.newInstance(
                vanafdate,
                vanafcal.get(Calendar.YEAR),
                vanafcal.get(Calendar.MONTH),
                vanafcal.get(Calendar.DAY_OF_MONTH)
            )
            vanafdatum.setAccentColor(ContextCompat.getColor(this, R.color.outsmart_secondary))
            vanafdatum.show(fragmentManager, TIMESHEET_EXPENSES_DATE)
        }
    }

    private fun setDateAndTimeSetListeners() {
        // The picker's month is zero-based like Calendar.MONTH, so it is stored as is; picking 5
        // March 2024 gives monthOfYear 2 and the label "05-03-2024".
        vanafdate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            vanafcal.set(Calendar.YEAR, year)
            vanafcal.set(Calendar.MONTH, monthOfYear)
            vanafcal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            updateDatumLabel()
        }
    }

    private fun updateDatumLabel() {
        // Locale.ENGLISH keeps the digits Latin whatever the device locale, so changeDateFormat
        // can parse the label back.
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        tsDate.setText(sdf.format(vanafcal.time))
    }

    /**
     * Copies the expense into the form and the chosen* fields so that saving without changes
     * writes the same selections back.
     */
    private fun setupEditExpenseInfo() {
        tsExpensesDescription.setText(editTimeSheetExpense?.pre_description)
        // Stored dates are year first; for example "2024-03-05" is shown as "05-03-2024".
        tsDate.setText(editTimeSheetExpense?.pre_date?.let { reverseDateFormat(it) })
        tsPrice.setText(editTimeSheetExpense?.pre_price?.replace(',', '.'))
        tsPrice.setText(editTimeSheetExpense?.pre_cost_price?.replace('.', ','))
        tsExpensesEmployee.text = getEmployeeByNr(editTimeSheetExpense?.pre_employee_nr)
        editTimeSheetExpense?.pre_employee_nr?.let { chosenEmployee = it }
        tsExpensesProject.text =
            editTimeSheetExpense?.pre_project_nr?.let {
                DatabaseHelper.getProjectName(
                    it,
                    this
                )
            }
        // Only the string "1" checks the box; null or any other value leaves it unchecked.
        tsBillable.isChecked = editTimeSheetExpense?.pre_billable?.let { getBillableBoolean(it) }
            ?: false

        chosenProject =
            editTimeSheetExpense?.pre_project_nr?.let {
                DatabaseHelper.getProject(
                    it,
                    this
                )
            }

        // Picasso loads the stored attachment URL into tsPhoto asynchronously; nothing is loaded
        // when the URL is null.
        editTimeSheetExpense?.pre_attachment_url?.let {
            Picasso.get()
                .load(it)
                .into(tsPhoto)
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // Moves vanafcal so the date picker opens on the stored date; pre_date must be in
        // yyyy-MM-dd form, since parse throws otherwise and nothing here catches it.
        vanafcal.time = sdf.parse(editTimeSheetExpense?.pre_date)

        val helper = DatabaseHelper.getInstance(applicationContext)
        val db = helper?.readableDatabase

        // An empty debtor number means an internal client; any other value, null included, is
        // looked up in the full client list, and the label stays unchanged when nothing matches.
        if (editTimeSheetExpense?.pre_debtor_nr != "") {
            var clientList: List<CustomerClient>? = null
            clientList = db?.let { DatabaseHelper.getClientList(it, MicroOrm()) }

            if (clientList != null) {
                // The loop does not stop at a match, so if debtor numbers repeat, the last
                // matching client wins.
                for (item in clientList) {
                    if (item.debtorno == editTimeSheetExpense?.pre_debtor_nr) {
                        tsExpensesCustomer.text = item.name
                        chosenCustomer = item
                    }
                }
            }
        } else {
            tsExpensesCustomer.text = getString(R.string.internal_client)
        }
    }

    /**
     * Fills the form like setupEditExpenseInfo but takes the prices as stored and loads no photo;
     * with editTimeSheetExpense null the add button stays available and saving goes through
     * saveNewTimeSheetHour.
     */
    private fun setupCloneTimeSheetInfo() {
        tsExpensesDescription.setText(cloneTimeSheetExpense?.pre_description)
        tsDate.setText(cloneTimeSheetExpense?.pre_date?.let { reverseDateFormat(it) })
        tsPrice.setText(cloneTimeSheetExpense?.pre_price)
        tsPrice.setText(cloneTimeSheetExpense?.pre_cost_price)
        tsExpensesEmployee.text = getEmployeeByNr(cloneTimeSheetExpense?.pre_employee_nr)
        cloneTimeSheetExpense?.pre_employee_nr?.let { chosenEmployee = it }
        tsExpensesProject.text =
            cloneTimeSheetExpense?.pre_project_nr?.let { DatabaseHelper.getProjectName(it, this) }
        tsBillable.isChecked = cloneTimeSheetExpense?.pre_billable?.let { getBillableBoolean(it) }
            ?: false
        chosenProject =
            cloneTimeSheetExpense?.pre_project_nr?.let {
                DatabaseHelper.getProject(
                    it,
                    this
                )
            }

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // Same yyyy-MM-dd requirement on pre_date as in setupEditExpenseInfo.
        vanafcal.time = sdf.parse(cloneTimeSheetExpense?.pre_date)

        val helper = DatabaseHelper.getInstance(applicationContext)
        val db = helper?.readableDatabase

        if (cloneTimeSheetExpense?.pre_debtor_nr != "") {
            var clientList: List<CustomerClient>? = null
            clientList = db?.let { DatabaseHelper.getClientList(it, MicroOrm()) }

            if (clientList != null) {
                for (item in clientList) {
                    if (item.debtorno == cloneTimeSheetExpense?.pre_debtor_nr) {
                        tsExpensesCustomer.text = item.name
                        chosenCustomer = item
                    }
                }
            }
        } else {
            tsExpensesCustomer.text = getString(R.string.internal_client)
        }
    }

    /**
     * Request code 1 is matched in onActivityResult, which reads the picked client from the
     * "selectedCustomer" extra.
     */
    private fun showCustomerListDialog(): Boolean {
        val intent = Intent(this, CustomerListDialog::class.java)
        intent.putExtra("addIntern", true)
        startActivityForResult(
            intent,
            1
        )
        return true
    }

    /**
     * Request code 2; the result carries an employee number under "selectedEmployee".
     */
    private fun showSearchEmployeeDialog(): Boolean {
        startActivityForResult(
            Intent(
                this,
                SearchEmployeeDialog::class.java
            ), 2
        )
        return true
    }

    /**
     * Passes the current customer's debtor number, or "" when none is chosen; the result comes
     * back under request code 3.
     */
    private fun showProjectListDialog(): Boolean {
        val debtorno = chosenCustomer?.debtorno ?: ""
        val intent = Intent(this, ProjectListDialog::class.java)
        intent.putExtra("customerDebtor", debtorno)
        startActivityForResult(
            intent,
            3
        )
        return true
    }

    /**
     * Called after a project is picked: the customer follows the project's debtor unless that
     * debtor number is empty, in which case the current customer stays; a debtor with no row in
     * KLANTEN sets the customer to null.
     */
    private fun setProjectDetails() {
        val selectedCustomer = getCustomerByDebtorNumber(chosenProject?.debtor_nr)

        if (chosenProject?.debtor_nr != "") {
            chosenCustomer = selectedCustomer
            tsExpensesCustomer.text = chosenCustomer?.name
        }
    }

    /**
     * Reads one client row from KLANTEN, or returns null when no row is found or no database is
     * available; an empty number drops the WHERE clause, so the first row of the whole table is
     * returned.
     */
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String?): CustomerClient? {
        var customerClient: CustomerClient? = null
        var sqlQuery = "SELECT * FROM KLANTEN "

        val helper = DatabaseHelper.getInstance(this)
        val db = helper?.readableDatabase

        if (projectDebtorNumber != "") {
            // sqlEscapeString wraps the value in single quotes and doubles any inner single quote,
            // so AB'1 becomes 'AB''1' in the query.
            sqlQuery += "WHERE debtorno = " + DatabaseUtils.sqlEscapeString(projectDebtorNumber)
        }

        customerCursor = db?.rawQuery(sqlQuery, null)

        // The null check short-circuits, so moveToFirst is only called on a real cursor; only the
        // first row is read even if several rows share the number.
        if ((customerCursor != null) && customerCursor?.moveToFirst()!!) {
            customerCursor?.moveToFirst()

            val client = CustomerClient()
            client.id =
                customerCursor?.getString(customerCursor!!.getColumnIndex("_id"))
            client.name =
                customerCursor?.getString(customerCursor!!.getColumnIndex("naam"))
            client.debtorno =
                customerCursor?.getString(
                    customerCursor!!.getColumnIndex(
                        "debtorno"
                    )
                )
            client.street =
                customerCursor?.getString(customerCursor!!.getColumnIndex("staat"))
            client.streetno =
                customerCursor?.getString(customerCursor!!.getColumnIndex("straatnr"))
            client.zip =
                customerCursor?.getString(customerCursor!!.getColumnIndex("postcode"))
            client.city =
                customerCursor?.getString(customerCursor!!.getColumnIndex("plaats"))
            client.contact =
                customerCursor?.getString(
                    customerCursor!!.getColumnIndex(
                        "contactpersoon"
                    )
                )
            client.phone =
                customerCursor?.getString(customerCursor!!.getColumnIndex("telefoon"))
            client.email =
                customerCursor?.getString(customerCursor!!.getColumnIndex("email"))
            client.werkbonmailto =
                customerCursor?.getString(customerCursor!!.getColumnIndex("mailto"))
            client.extra =
                customerCursor?.getString(customerCursor!!.getColumnIndex("opmerking"))
            client.longitude =
                customerCursor?.getString(
                    customerCursor!!.getColumnIndex(
                        "longitude"
                    )
                )
            client.latitude =
                customerCursor?.getString(
                    customerCursor!!.getColumnIndex(
                        "latitude"
                    )
                )
            customerClient = client
            customerCursor?.close()
        }

        // Closes the cursor and the database whether or not a row was found.
        customerCursor?.close()
        db?.close()

        return customerClient
    }

    /**
     * Fills the VAT spinner with descriptions in the order Helper.getVATList returns them,
     * skipping null descriptions; codes are later found again from the selected description.
     */
    private fun setVatSpinner() {
        val vatList = Helper.getVATList(this)
        val vatDescriptionList = ArrayList<String>()

        // map is used only for its side effect of appending to vatDescriptionList.
        vatList.map {
            it.vatDescription?.let { it1 -> vatDescriptionList.add(it1) }
        }

        // Creating adapter for spinner
        val dataAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, vatDescriptionList)
        tsVat.adapter = dataAdapter

        // Only edit mode preselects; the stored code is first turned into its description, because
        // getPosition looks up the adapter's description strings.
        if (editTimeSheetExpense != null && editTimeSheetExpense?.pre_vat_code != "") {
            tsVat.setSelection(
                dataAdapter.getPosition(
                    getVatNameByCode(editTimeSheetExpense?.pre_vat_code)
                )
            )
        }
    }

    private fun closeButtonClicked() {
        closeDialog()
    }

    private fun editButtonClicked() {
        saveTimeSheetExpenses()
    }

    /**
     * Writes the form into editTimeSheetExpense and passes that object to AddExpense with no
     * execute arguments, unlike saveNewTimeSheetHour; an empty description only marks the field,
     * and an entry without pre_id is not sent and the screen just closes.
     */
    private fun saveTimeSheetExpenses() {
        if (tsExpensesDescription.text.toString() == "") {
            tsExpensesDescription.error = getString(R.string.error_required)
        } else if (editTimeSheetExpense?.pre_id != null) {

            editTimeSheetExpense?.pre_date = changeDateFormat(tsDate.text.toString())
            editTimeSheetExpense?.pre_description = tsExpensesDescription.text.toString()
            editTimeSheetExpense?.pre_price = tsPrice.text.toString()
            chosenEmployee?.let { editTimeSheetExpense?.pre_employee_nr = it }
            chosenCustomer?.let { editTimeSheetExpense?.pre_debtor_nr = it.debtorno }
            chosenProject?.let { editTimeSheetExpense?.pre_project_nr = it.code }
            // The spinner shows descriptions, so the code is found again by name; getVatCodeByName
            // returns null if no VAT entry matches.
            tsVat.selectedItem?.let {
                editTimeSheetExpense?.pre_vat_code =
                    getVatCodeByName(
                        tsVat.selectedItem.toString()
                    )
            }
            editTimeSheetExpense?.pre_billable = getBillable(tsBillable.isChecked)
            // Without a newly picked photo the attachment data becomes "".
            editTimeSheetExpense?.pre_attachment_data = photoAttachment ?: ""
            editTimeSheetExpense?.pre_attachment_name = photoAttachmentName

            AddExpense(this, editTimeSheetExpense).execute()
        } else {
            closeDialog()
        }
    }

    /**
     * Saves a new entry by passing ten strings to AddExpense in a fixed order: date, debtor,
     * employee, description, price, VAT code, project code, billable flag, attachment data and
     * attachment name.
     */
    private fun saveNewTimeSheetHour() {
        if (tsExpensesDescription.text.toString() == "") {
            tsExpensesDescription.error = "Verplicht veld"
        } else {
            editTimeSheetExpense?.pre_date = changeDateFormat(tsDate.text.toString())
            editTimeSheetExpense?.pre_description = tsExpensesDescription.text.toString()
            chosenCustomer?.let { editTimeSheetExpense?.pre_debtor_nr = it.debtorno }
            editTimeSheetExpense?.pre_attachment_data = photoAttachment ?: ""
            editTimeSheetExpense?.pre_attachment_name = photoAttachmentName

            AddExpense(this, null).execute(
                changeDateFormat(tsDate.text.toString()),
                chosenCustomer?.debtorno ?: cloneTimeSheetExpense?.pre_debtor_nr ?: "",
                chosenEmployee,
                tsExpensesDescription.text.toString(),
                tsPrice.text.toString(),
                tsVat.selectedItem?.let { getVatCodeByName(it.toString()) } ?: "",
                chosenProject?.code ?: cloneTimeSheetExpense?.pre_project_nr ?: "",
                getBillable(tsBillable.isChecked),
                photoAttachment ?: "",
                photoAttachmentName
            )
        }
    }

    /**
     * Linear search by number; returns "first last" for the first match, or null when the list is
     * null or holds no match.
     */
    private fun getEmployeeByNr(employeeNr: String?): String? {
        allEmployees?.let {
            for (employee: Employee in it) {
                if (employee.number == employeeNr) {
                    return employee.firstname + " " + employee.lastname
                }
            }
        }
        return null
    }

    /**
     * Inverse of getBillable: only "1" maps to true.
     */
    private fun getBillableBoolean(billable: String): Boolean {
        return billable == "1"
    }

    /**
     * Returns the code of the first VAT entry with this description, or null; the list is reloaded
     * on each call.
     */
    private fun getVatCodeByName(vatDescription: String?): String? {
        val allvats = Helper.getVATList(this)
        for (vat: VAT in allvats) {
            if (vat.vatDescription == vatDescription) {
                return vat.vatCode
            }
        }
        return null
    }

    /**
     * Reverse of getVatCodeByName: the first matching code wins, and the result is null when none
     * matches.
     */
    private fun getVatNameByCode(vatCode: String?): String? {
        val allvats = Helper.getVATList(this)
        for (vat: VAT in allvats) {
            if (vat.vatCode == vatCode) {
                return vat.vatDescription
            }
        }
        return null
    }

    // The lowercase "mm" pattern carries the month digits through unchanged
    private fun changeDateFormat(date: String): String {
        // With "mm" read as minutes, "05-03-2024" parses as 5 January 2024 at 00:03, and
        // formatting with "yyyy-mm-dd" gives "2024-03-05"; because the month stays January, any
        // day from 1 to 31 parses without rolling over.
        val newDate = SimpleDateFormat("dd-mm-yyyy").parse(date)
        return SimpleDateFormat("yyyy-mm-dd").format(newDate)
    }

    private fun reverseDateFormat(date: String): String {
        // The same approach in reverse: "2024-03-05" becomes "05-03-2024".
        val newDate = SimpleDateFormat("yyyy-mm-dd").parse(date)
        return SimpleDateFormat("dd-mm-yyyy").format(newDate)
    }

    private fun hideKeyboard() {
        // Asks the window to keep the soft keyboard hidden when the screen opens, even if a text
        // field takes focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    /**
     * Empty handlers replace the picker handlers, so customer, employee and project can no longer
     * be changed, and the text inputs, checkbox and spinner are disabled.
     */
    private fun disableAllFields() {
        tsExpensesEmployee.setSafeOnClickListener {

        }

        tsExpensesCustomer.setSafeOnClickListener {

        }

        tsExpensesProject.setSafeOnClickListener {

        }

        tsExpensesDescription.isEnabled = false
        tsDate.isEnabled = false
        tsPrice.isEnabled = false
        tsBillable.isEnabled = false
        tsVat.isEnabled = false
    }

    /**
     * Returns the current expense to the caller under "data" with RESULT_OK and closes; this
     * screen saves nothing itself.
     */
    private fun cloneTimeSheet() {
        val intent = Intent(this, TimesheetExpensesFragment::class.java)
        intent?.putExtra("data", editTimeSheetExpense as Serializable?)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun deleteTimesheetExpense() {
        // The expense is deleted only after the yes button; no just dismisses the dialog.
        alert(getString(R.string.delete_timesheet_expense_description)) {
            title = getString(R.string.delete_timesheet_expense_title)

            yesButton {
                DeleteExpense(this@TimesheetExpensesActivity, editTimeSheetExpense).execute()
            }

            noButton {
                it.dismiss()
            }
        }.show()
    }

    fun closeDialog() {
        // Sends RESULT_OK without a "data" extra; the clone path is the one that adds it.
        setResult(Activity.RESULT_OK, Intent(this, TimesheetExpensesFragment::class.java))
        finish()
    }

    /**
     * Locks the current orientation while a picker is open, except on API level 26, where it is
     * left unlocked; resetRotation releases it on cancel, and onActivityResult and onPhotoReturned
     * release it after a picker returns.
     */
    private fun pickPhoto(): Boolean {

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation =
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        val items =
            arrayOf<CharSequence>(getString(R.string.picture_camera), getString(R.string.picture_gallery))

        val adb = AlertDialog.Builder(this).setTitle(getString(R.string.picture_how_to_select))
            .setItems(
                items
            ) { di, which ->
                when (which) {
                    0 -> onTakePhotoClicked()
                    1 -> onPickFromGaleryClicked()
                }
            }

        val ad = adb.create()
        ad.setCancelable(true)
        // Cancelling the chooser releases the orientation lock at once, because no activity result
        // will follow.
        ad.setOnCancelListener {
            resetRotation()
        }

        ad.show()
        return true
    }

    private fun onTakePhotoClicked() {
        var hasPermission: Boolean

        // Up to API level 28 the camera also needs WRITE_EXTERNAL_STORAGE; newer levels check
        // CAMERA alone.
        hasPermission =
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                (
                        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        )
            } else {
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            }

        if (hasPermission) {
            easyImage.openCameraForImage(this)
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // Nammu asks for the missing permissions; the camera opens only from
                // permissionGranted, and a refusal shows a toast.
                Nammu.askForPermission(
                    this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    object : PermissionCallback {
                        override fun permissionGranted() {
                            easyImage.openCameraForImage(this@TimesheetExpensesActivity)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(
                                this@TimesheetExpensesActivity,
                                getString(R.string.camera_permission_refused)
                            ).show()
                        }
                    })
            } else {
                Nammu.askForPermission(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    object : PermissionCallback {
                        override fun permissionGranted() {
                            easyImage.openCameraForImage(this@TimesheetExpensesActivity)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(
                                this@TimesheetExpensesActivity,
                                getString(R.string.camera_permission_refused)
                            ).show()
                        }
                    })
            }
        }
    }

    /**
     * The picked file arrives in onActivityResult through easyImage.
     */
    private fun onPickFromGaleryClicked() {
        easyImage.openGallery(this)
    }

    /**
     * FULL_SENSOR lets the screen follow the device through all four orientations again.
     */
    private fun resetRotation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    /**
     * Returns true when the active network reports it is connected; otherwise, when dialog is
     * true, shows a non-cancelable notice whose only button closes it, and returns false.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            return true
        }
        if (dialog) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.no_internet_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.main_close)) { dialog, id -> dialog.dismiss() }
            val alert = builder.create()
            alert.show()
        }
        return false
    }

    /**
     * The picked file is decoded twice: at 1440 for the stored image (JPEG quality 90) and at 125
     * for the preview (JPEG quality 80). Only the large image becomes the attachment.
     * Base64.DEFAULT wraps lines every 76 characters. Any exception leaves the previous
     * attachment unchanged, and the orientation is unlocked either way.
     */
    private fun onPhotoReturned(photoFile: File) {
        try {
            val appSpecificImage = ByteArrayOutputStream()
            val thumbByteArray = ByteArrayOutputStream()
            val imageBitmap = CyrebexView.decodeSampledBitmapFromResource(photoFile.absolutePath, 1440)
            val thumbBitmap = CyrebexView.decodeSampledBitmapFromResource(photoFile.absolutePath, 125)
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbByteArray)
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, appSpecificImage)

            val photoSave = SaveExternalStorage()
            // A random UUID names the saved copy, while the attachment name below keeps the picked
            // file's own name.
            val filename = UUID.randomUUID().toString()
            photoSave.savePhotoToExternalStorage(this, filename, imageBitmap)

            val workSheetImage = WorksheetImage()
            workSheetImage.thumb = Base64.encodeToString(thumbByteArray.toByteArray(), Base64.DEFAULT)
            workSheetImage.image = Base64.encodeToString(appSpecificImage.toByteArray(), Base64.DEFAULT)
            // Records the current selectedPhoto before it is reset to 0 further down.
            workSheetImage.positie = selectedPhoto

            tsPhoto.setImageBitmap(thumbBitmap)
            photoAttachment = workSheetImage.image
            photoAttachmentName = photoFile.name

            selectedPhoto = 0
        } catch (e: Exception) {
            Log.e("Foto fout", e.message.toString(), e)
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    /**
     * Picker results for customer, employee and project are matched by request code; every result
     * is then also passed to easyImage, which reacts to the results of its own pickers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The cast is to a non-null type, so an OK result without "selectedCustomer"
                // throws.
                chosenCustomer = data?.getSerializableExtra("selectedCustomer") as CustomerClient
                tsExpensesCustomer.text = chosenCustomer?.name
            }

            // Runs even on a cancelled pick: a project whose debtor_nr differs from the current
            // customer's debtorno is cleared, so customer "100" with a project of debtor "200"
            // empties the project.
            if (chosenProject != null) {
                if (chosenCustomer?.debtorno != chosenProject?.debtor_nr) {
                    chosenProject = null
                    tsExpensesProject.text = ""
                }
            }
        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Holds an employee number; the label shows the matching name.
            chosenEmployee = data?.getSerializableExtra("selectedEmployee") as String
            tsExpensesEmployee.text = getEmployeeByNr(chosenEmployee)
        }

        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            chosenProject = data?.getSerializableExtra("selectedProject") as Project
            tsExpensesProject.text = chosenProject?.name
            // May replace the customer with the project's debtor, keeping customer and project
            // consistent.
            setProjectDetails()
        }

        // Released here for every result, picker results included, because pickPhoto locked the
        // orientation before starting them.
        resetRotation()
        easyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onImagePickerError(error: Throwable, source: MediaSource) {
                Log.d("Foto fout", error.message.toString())
            }

            override fun onMediaFilesPicked(
                imageFiles: Array<MediaFile>,
                source: MediaSource
            ) {
                imageFiles.let {
                    // Each file is processed in turn, and because onPhotoReturned overwrites
                    // photoAttachment, only the last file stays attached.
                    for (imageFile in it) {

                        if (selectedPhoto > 0) {
                            onPhotoReturned(imageFile.file)
                        } else {
                            onPhotoReturned(imageFile.file)
                        }
                    }
                }
            }
        })
    }

    /**
     * Billable is stored as "1" or "0".
     */
    private fun getBillable(billable: Boolean): String {
        return if (billable) "1" else "0"
    }
}
