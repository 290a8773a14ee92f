/*
 * Shows the work orders tied to one scanned object, opened with the object code in the
 * "objectCode" extra, and lets the user open one or create a new one for that object. onCreate
 * looks up the object, then fills two lists: stored worksheets from DatabaseHelper, and ad hoc
 * worksheets from Helper filtered by the code. Tapping a stored worksheet loads it into the static
 * MainActivity.edit and opens MultiPaneActivity. Tapping an ad hoc one claims it, starts a pickup
 * task and runs the authenticate-then-sync chain in fetchOrders. The add button leads through a
 * confirmation and the type-of-work picker; onActivityResult then builds the new worksheet in
 * MainActivity.edit, fills its defaults and order number, and finishes with RESULT_OK.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.adapters.WorkOrderAdhocObjectOverviewRecyclerAdapter
import com.cyrebex.adapters.WorkOrderObjectOverviewRecyclerAdapter
import com.cyrebex.asynctasks.Auth
import com.cyrebex.asynctasks.GetPickupWorkorderFromList
import com.cyrebex.asynctasks.GetWerkbonnen
import com.cyrebex.asynctasks.SyncOrderNrs
import com.cyrebex.asynctasks.SyncWorksheets
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.fragments.SelectTypeOfWorkDialog
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.Worker
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.Worksheet

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.chalup.microorm.MicroOrm

class ScannedObjectWorkorderOverviewDialog : AppCompatActivity() {
    lateinit var settings: SharedPreferences
    private var linearLayoutManager: LinearLayoutManager? = null
    private var adapter: WorkOrderObjectOverviewRecyclerAdapter? = null
    private var adhocAdapter: WorkOrderAdhocObjectOverviewRecyclerAdapter? = null
    /**
     * Null when the intent has no extras; an extras bundle without the key gives an empty code,
     * which is still looked up and matched against.
     */
    private var scannedObjectCode: String? = null
    private var scannedObject: WorkorderObject? = null
    private var currentEmployee: Worker? = null
    /**
     * Filled only by onActivityResult from the picker's "selectedTypeOfWork" extra, just before
     * createNewWorkorderWithObject reads it.
     */
    private var chosenTypeOfWork :String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_scanned_object_workorder_overview)

        // If either the shared helper or its worker is missing, currentEmployee stays null.
        if(MainActivity.helper != null)
            if(MainActivity.helper.worker != null)
                currentEmployee = MainActivity.helper.worker

        val intent = intent
        if(intent != null) {
            val bundle = intent.extras
            if(bundle != null) {
                scannedObjectCode = bundle.getString("objectCode","")
                if(scannedObjectCode != null)
                    scannedObject = DatabaseHelper.getObjectByCode(scannedObjectCode!!, this)
            }
        }

        settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

        val closeDialogBtn = findViewById<ImageView>(R.id.closeScannedObjDialogBtn)
        closeDialogBtn.setSafeOnClickListener {
            finish()
        }

        // Both list builders read scannedObjectCode, so the extras must be parsed before these
        // calls.
        initWorkordersWithObject()
        initAdhocWorkordersWithObject()
    }

    private fun initWorkordersWithObject(){
        var worksheets: List<Worksheet>? = null

        // With no code the list stays null and the else branch shows the empty view instead of the
        // RecyclerView.
        if(scannedObjectCode != null)
            worksheets = DatabaseHelper.getWorksheetsByObjectCode(this, MicroOrm(), scannedObjectCode!!)

        Log.d("WorksheetCount", "aantal: ${worksheets?.size}")
        if(worksheets != null && worksheets.isNotEmpty()) {

            val emptyView: TextView = this.findViewById(R.id.emptyView)
            emptyView.visibility = View.GONE

            val workOrderRecyclerView: RecyclerView = this.findViewById(R.id.workOrderRecyclerView)
            workOrderRecyclerView.visibility = View.VISIBLE

            // Sorting on the parsed "dd-MM-yyyy" time gives oldest-first by calendar date, which
            // plain text order would not, since the day comes first; a workDate that does not fit
            // the pattern makes parse throw.
            worksheets = worksheets.sortedBy { SimpleDateFormat("dd-MM-yyyy").parse(it.workDate).time }

            this.linearLayoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.workOrderRecyclerView).layoutManager =linearLayoutManager
            this.adapter = WorkOrderObjectOverviewRecyclerAdapter(this,worksheets!!)
            workOrderRecyclerView.adapter = adapter

            // The position is an index into the adapter's list, which is the sorted list passed in
            // above, so showWorksheet reads the same item that was tapped.
            adapter?.setOnItemClickListener(object : WorkOrderObjectOverviewRecyclerAdapter.onItemClickListener {
                override fun onItemClick(position: Int) {
                    showWorksheet(position)
                    finish()
                }
            })
        }else{
            findViewById<RecyclerView>(R.id.workOrderRecyclerView).visibility = View.GONE
            findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
        }

        //newWorkorder with object floating button press
        val addNewWorkorderWithObjectFloatingButton = findViewById<FloatingActionButton>(R.id.addNewWorkorderWithObjectFloatingButton)
        // The listener is attached on every call, including each refreshInfo, and the new one
        // replaces the old.
        addNewWorkorderWithObjectFloatingButton.setSafeOnClickListener {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(getString(R.string.new_workorder_with_object))
            alertBuilder.setMessage(getString(R.string.new_workorder_with_object_message))
                    .setCancelable(false)

            // Confirming does not create anything yet; creation waits for the type-of-work result
            // handled in onActivityResult.
            alertBuilder.setPositiveButton(getString(R.string.provider_settings_yes)) { dialog, _ ->
                showWorkTypeDialog()
                dialog.dismiss()
            }
            alertBuilder.setNegativeButton(getString(R.string.cyrebex_cancel)) { dialog, _ ->
                dialog.dismiss()
            }

            val dialog = alertBuilder.create()
            dialog.show()
        }

        //Hide add button
        if(Helper.getTabletSetting(this, "WORKSHEET_CREATION_ENABLED") != null &&
                Helper.getTabletSetting(this, "WORKSHEET_CREATION_ENABLED") == "0"){
            findViewById<FloatingActionButton>(R.id.addNewWorkorderWithObjectFloatingButton).visibility = View.GONE
        }else{
            findViewById<FloatingActionButton>(R.id.addNewWorkorderWithObjectFloatingButton).visibility = View.VISIBLE
        }
    }

    private fun initAdhocWorkordersWithObject(){
        val allAdhoc = Helper.getAdhocWorkorders(this)

        val worksheets = arrayListOf<Worksheet>()

        // Keeps only ad hoc worksheets whose workObjects list contains the scanned code as an
        // entry.
        for(worksheet in allAdhoc){
            if (worksheet.workObjects.size > 0 && worksheet.workObjects!!.contains(scannedObjectCode))
                worksheets.add(worksheet)
        }

        if(worksheets.size > 0) {

            // Each RecyclerView needs its own layout manager, so a new one is made here and the
            // field ends up holding the ad hoc list's manager.
            this.linearLayoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.adhocWorkOrderRecyclerView).layoutManager = linearLayoutManager
            this.adhocAdapter = WorkOrderAdhocObjectOverviewRecyclerAdapter(this, worksheets)
            findViewById<RecyclerView>(R.id.adhocWorkOrderRecyclerView).adapter = adhocAdapter

            adhocAdapter?.setOnItemClickListener(object : WorkOrderAdhocObjectOverviewRecyclerAdapter.onItemClickListener {
                override fun onItemClick(position: Int) {

                    // The claim flag is set on the in-memory sheet before the pickup task receives
                    // it.
                    worksheets[position].claimed = "1"

                    // A local lazy value is created on its first read, which is the next line, so
                    // the task is built and started at once.
                    val pickupTask by lazy { GetPickupWorkorderFromList(this@ScannedObjectWorkorderOverviewDialog, worksheets[position]) }
                    pickupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                    // Runs right after the pickup task is queued; both run on the thread pool, so
                    // the sync does not wait for the pickup to finish.
                    fetchInfo()

                }
            })
        }else{
            findViewById<LinearLayout>(R.id.adhocTitleBlock)!!.visibility = View.GONE
        }
    }

    internal fun fetchInfo() {
        fetchOrders(true)
    }

    /**
     * Rebuilds both lists from storage, re-running the same visibility and adapter setup as
     * onCreate.
     */
    fun refreshInfo(){
        initWorkordersWithObject()
        initAdhocWorkordersWithObject()
    }

    // Authenticate, then sync worksheets and order numbers
    fun fetchOrders(setRefreshing: Boolean) {
        // Auth runs in the background; onPostExecute runs on the main thread and starts the sync
        // tasks only after authentication returns.
        object : Auth(this, null, true, null, this, true, false) {
            override fun onPostExecute(r: String) {


                // Stops on an "io_failed" result or when no network is connected; passing false
                // checks the connection without showing the alert.
                if (r != "io_failed" && checkInternet(false)) {
                    val werkbonnenTask = GetWerkbonnen(this@ScannedObjectWorkorderOverviewDialog, null, null, null, false)
                    // Epoch millis of the last update; the default 0 counts as more than an hour
                    // ago, so a first run takes the hourly branch.
                    val updateMils = settings.getLong("shadowOrdersUpdated", 0)

                    val updated = Date(updateMils)
                    var completedWorksheets = ArrayList<Worksheet>()
                    // Loading the account administrations can change the active administration, so
                    // it is saved first and restored after the completed work orders have been
                    // read.
                    // remember currently active administration
                    val activeAdm = MainActivity.helper.activeAdministration;
                    MainActivity.helper.getAccountAdministrations(this@ScannedObjectWorkorderOverviewDialog);

                    for (w in DatabaseHelper.getCompletedWorkorders(this@ScannedObjectWorkorderOverviewDialog)) {
                        completedWorksheets.add(w);
                    }
                    // restore the remembered active administration
                    MainActivity.helper.setActiveAdministration(activeAdm);


                    // The company id must be non-null, non-empty and not the text "null" before
                    // anything is synced.
                    if (MainActivity.helper.getBedrijfsID() != null && MainActivity.helper.getBedrijfsID() != "" && MainActivity.helper.getBedrijfsID() != "null") {

                        // The threshold is 1000 * 60 * 60 = 3,600,000 ms. Past it, the constructor
                        // is called with an extra null before the UDID; within it, without that
                        // argument. Either way the completed worksheets are passed only when there
                        // is at least one.
                        if (updated.time < System.currentTimeMillis() - (1000 * 60 * 60)) {
                            // if older than an hour
                            if (completedWorksheets.size > 0) {
                                val worksheetSync by lazy { SyncWorksheets(this@ScannedObjectWorkorderOverviewDialog, null, werkbonnenTask, null, MainActivity.helper.getUDID(), completedWorksheets) }
                                worksheetSync.executeOnExecutor(THREAD_POOL_EXECUTOR)
                            } else {
                                val worksheetSync by lazy { SyncWorksheets(this@ScannedObjectWorkorderOverviewDialog, null, werkbonnenTask, null, MainActivity.helper.getUDID()) }
                                worksheetSync.executeOnExecutor(THREAD_POOL_EXECUTOR)
                            }
                        } else {
                            if (completedWorksheets.size > 0) {

                                // add all completed workorders to async task
                                val worksheetSync by lazy { SyncWorksheets(this@ScannedObjectWorkorderOverviewDialog, null, werkbonnenTask, MainActivity.helper.getUDID(), completedWorksheets) }
                                worksheetSync.executeOnExecutor(THREAD_POOL_EXECUTOR)
                            } else {
                                // if no orders completed, just send udid
                                val worksheetSync by lazy { SyncWorksheets(this@ScannedObjectWorkorderOverviewDialog, null, werkbonnenTask, MainActivity.helper.getUDID()) }
                                worksheetSync.executeOnExecutor(THREAD_POOL_EXECUTOR)
                            }
                        }

                        // Order numbers are synced on every path that passes the company check,
                        // alongside the worksheet sync rather than after it.
                        val ordersync by lazy { SyncOrderNrs(this@ScannedObjectWorkorderOverviewDialog) }
                        ordersync.executeOnExecutor(THREAD_POOL_EXECUTOR)

                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * A null active network counts as offline; with dialog true an alert that can only be closed
     * by its button is also shown.
     */
    fun checkInternet(dialog: Boolean): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION") val activeNetwork = cm.activeNetworkInfo
        @Suppress("DEPRECATION") val isConnected = activeNetwork?.isConnected == true

        if (isConnected) {
            return true
        } else {
            if (dialog) {
                val alertBuilder = AlertDialog.Builder(this)
                alertBuilder.setMessage(getString(R.string.no_internet_message))
                        .setCancelable(false)
                alertBuilder.setPositiveButton(getString(R.string.main_close)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                val alert = alertBuilder.create()
                alert.show()
            }
            return false
        }
    }

    private fun showWorksheet(position: Int) {
        // The tapped item's databaseId is parsed as an int to load the full worksheet into
        // MainActivity.edit, which MultiPaneActivity then reads; a non-numeric id makes parseInt
        // throw.
        MainActivity.edit = (( findViewById<RecyclerView>(R.id.workOrderRecyclerView).adapter  as WorkOrderObjectOverviewRecyclerAdapter).workOrders?.get(position)?.databaseId)?.let { DatabaseHelper.DatabaseToWorksheet(this, Integer.parseInt(it)) }
        // Request code 200 is not handled in onActivityResult here.
        startActivityForResult(Intent(this, MultiPaneActivity::class.java), 200)
    }

    private fun createNewWorkorderWithObject(){
        // Nothing happens when the scanned code matched no object in the database.
        if(scannedObject != null) {

            val worksheet = Worksheet()

            // The object's debtor number picks the customer, who is set as both klant and
            // opdrachtgever.
            val customer = DatabaseHelper.getCustomerClient(this, scannedObject!!.objDebiteurNummer)

            // Date and time come from one Calendar reading, formatted as "dd-MM-yyyy" and "HH:mm"
            // to match the format the list sorting parses.
            val calendar = Calendar.getInstance()
            val df = SimpleDateFormat("dd-MM-yyyy")
            val date = df.format(calendar.time)
            val nf = SimpleDateFormat("HH:mm")
            val time = nf.format(calendar.time)

            worksheet.klant = customer
            worksheet.opdrachtgever = customer
            worksheet.typeOfWork = chosenTypeOfWork
            worksheet.workDate = date

            worksheet.workTime = time

            // The klant address comes from the object's linked address when objAdrCode is
            // non-empty, from the customer record when it is empty, and is left as set when it is
            // null.
            if(scannedObject!!.objAdrCode != null) {
                if (scannedObject!!.objAdrCode != "") {
                    val connectedCustomer: CustomerAddress? = DatabaseHelper.getAddressByCode(scannedObject!!.objAdrCode!!, this)

                    if (connectedCustomer != null) {
                        worksheet.klant.street = connectedCustomer.address
                        worksheet.klant.zip = connectedCustomer.zipcode
                        worksheet.klant.city = connectedCustomer.city
                        worksheet.klant.latitude = connectedCustomer.latitude
                        worksheet.klant.longitude = connectedCustomer.longitude
                        // The linked address does not replace a non-empty customer name.
                        if (customer != null && customer.name != "")
                            worksheet.klant.name = customer.name
                    }
                }else if(customer != null){
                    worksheet.klant.street = customer.street
                    worksheet.klant.zip = customer.zip
                    worksheet.klant.city = customer.city
                    worksheet.klant.latitude = customer.latitude
                    worksheet.klant.longitude = customer.longitude
                    if (customer.name != "")
                        worksheet.klant.name = customer.name
                }
            }

            worksheet.status = "Bewaard"

            if(scannedObject != null){
                // The object code is the link initAdhocWorkordersWithObject later matches on.
                worksheet.workObjects.add(scannedObject!!.objCode.toString())
            }

            // generateNewCyrebex works on MainActivity.edit, so edit must hold the new sheet
            // before that call.
            MainActivity.edit = worksheet
            generateNewCyrebex()

            val intent = Intent(this, GeschiedenisView::class.java)
            intent.putExtra("isToday", true)
            // The result goes to the parent activity when this one is embedded; the intent carries
            // isToday = true.
            if (parent == null) {
                setResult(Activity.RESULT_OK, intent)
            } else {
                parent.setResult(Activity.RESULT_OK, intent)
            }

            // Runs after generateNewCyrebex so the order number, emails and payment method are on
            // the sheet when it is marked changed with "Klaargezet".
            MainActivity.edit.setChanged(true, true,true, null, "Klaargezet", applicationContext)

            finish()
        }
    }

    private fun showWorkTypeDialog(){
        startActivityForResult(Intent(this, SelectTypeOfWorkDialog::class.java), 1)
    }

    //Add Employee details on the workorder without work data
    fun generateNewCyrebex() {
        // Each email lookup falls back to an empty string if it throws, so a missing helper or
        // customer does not stop creation.
        try {
            val context: Context = this
            MainActivity.edit.WORKSHEET_EMAIL_ZELF = Helper.employeeEmail(context, null)
        } catch (e: Exception) {
            MainActivity.edit.WORKSHEET_EMAIL_ZELF = ""
        }
        try {
            MainActivity.edit.WORKSHEET_EMAIL_BEDRIJF = MainActivity.helper.getCustomer().werkbonmailto
        } catch (e: Exception) {
            MainActivity.edit.WORKSHEET_EMAIL_BEDRIJF = ""
        }
        MainActivity.edit.orderNr = generateBonnummer()


        val context: Context = this
        // The default payment is applied only when the tablet setting is non-null and non-empty,
        // translated through getPaymentTranslation.
        if(Helper.getTabletSetting(context, "DEFAULT_PAYMENT") != null && Helper.getTabletSetting(context, "DEFAULT_PAYMENT") != "")
            MainActivity.edit.paymentMethod = getPaymentTranslation(Helper.getTabletSetting(context, "DEFAULT_PAYMENT") )

    }

    /**
     * Builds an order number from the employee number, part of the UDID, two random letters and
     * the current minute, second and millisecond. Example: UDID "0123456789abcdef0123456789abcdef"
     * has 32 characters, so indexes 8-9 "89" and 25-27 "9ab" give "899ab"; with letters "QK",
     * minute 5, second 7, millisecond 42 and employee 12 the result is "12899abQK5742".
     */
    fun generateBonnummer(): String {
        var result: String
        var udid = MainActivity.helper.udid

        // Trim removes leading and trailing characters up to the space character, and dashes are
        // dropped before length is measured.
        udid = udid.trim { it <= ' ' }
        udid = udid.replace("-", "")

        var short_udid = ""
        // Longer than 30 keeps five characters, 21 to 30 keeps four, and 20 or fewer keeps the
        // whole UDID.
        if (udid.length > 30) {
            short_udid = udid.substring(8, 10)
            short_udid += udid.substring(25, 28)
        } else if (udid.length > 20) {
            short_udid = udid.substring(6, 10)
        } else {
            short_udid = udid
        }

        // Zeros are stripped only from the UDID part, before letters and time digits are appended.
        short_udid = short_udid.replace("0", "")

        // Math.random() is below 1, so each index is 0 to 25 and the one-letter substrings stay in
        // range.
        val randomAlphabet1 = (Math.random() * 26).toInt()
        val randomAlphabet2 = (Math.random() * 26).toInt()


        val c = Calendar.getInstance()
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        short_udid += (alphabet.substring(randomAlphabet2, randomAlphabet2 + 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(randomAlphabet1, randomAlphabet1 + 1))

        // Minute, second and millisecond are appended without padding, so the length of the digit
        // run varies.
        val minute = c.get(Calendar.MINUTE)
        short_udid += minute.toString()

        val second = c.get(Calendar.SECOND)
        short_udid += second.toString()

        val millisecond = Calendar.getInstance().get(Calendar.MILLISECOND)
        short_udid += millisecond.toString()

        result = short_udid

        try {
            // If the helper or worker is missing the exception is ignored and the number has no
            // employee prefix.
            result = MainActivity.helper!!.worker.employeeNr.toString() + result

        } catch (_: Exception) {

        }

        return result
    }

    /**
     * Maps the stored Dutch payment keys to localized labels; any other value is returned
     * unchanged.
     */
    fun getPaymentTranslation(paymentMethod: String): String {

        return when (paymentMethod) {
            "op rekening" -> getString(R.string.main_activity_payment_methods_on_account)
            "contant voldaan" -> getString(R.string.main_activity_payment_methods_paid_in_cash)
            "pin betaling" -> getString(R.string.main_activity_payment_methods_paid_by_pin)
            "conform offerte" -> getString(R.string.main_activity_payment_methods_confirm_offer)
            "niet van toepassing" -> getString(R.string.main_activity_payment_methods_not_applicable)
            else -> {
                paymentMethod
            }
        }

    }

    /**
     * Wrapping the base context makes getString in this screen use the locale chosen in the app.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the type-of-work picker; a cancelled picker creates nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            chosenTypeOfWork = data?.getSerializableExtra("selectedTypeOfWork") as String
            createNewWorkorderWithObject()
        }
    }

}
