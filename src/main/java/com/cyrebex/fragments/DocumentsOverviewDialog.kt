/*
 * Shows the documents attached to the work order being edited in MainActivity.edit, lets the user
 * open, add or long-press to remove them, and can request certificates for one object of that
 * order. onCreate builds the list with initDocumentList, and every removal calls it again to
 * redraw. The certificate flow first settles on an object code, either the single work object or
 * one chosen in ObjectSearchDialog and returned through onActivityResult. It then stores company,
 * debtor and object in fields, shows a date picker, and the listener from
 * setDateAndTimeSetListeners sends those fields and the picked date to GetTestoCertificates.
 */
package com.cyrebex.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.DownloadFileFromURL
import com.cyrebex.asynctasks.GetTestoCertificates
import com.cyrebex.custom.LocalDocumentOpener
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.GenericSystemFilePicker
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Document
import com.cyrebex.objects.WorkorderObject

import java.text.SimpleDateFormat
import java.util.Calendar

class DocumentsOverviewDialog : AppCompatActivity() {
    /**
     * Set in onCreate before initDocumentList runs; rows are inflated through it with a safe call,
     * so a null inflater yields no rows.
     */
    var inflater: LayoutInflater? = null
    /**
     * Read from the launching intent; when true the add button is hidden.
     */
    var fromCalendar: Boolean = false

    /**
     * Keeps the last picked date, so the picker reopens on it and starts from today the first
     * time.
     */
    private var dateCal: Calendar = Calendar.getInstance()
    private val TESTO_DATE = "TESTO_DATE"
    /**
     * Built in setDateAndTimeSetListeners; it must exist before any date picker is shown, since
     * both pickers pass it in.
     */
    private var dateCalFrom: DatePickerDialog.OnDateSetListener? = null

    private var chosenObject: WorkorderObject? = null
    /**
     * Together with debtorNr and objectCode, filled just before the date picker opens and read
     * later by the date listener.
     */
    private var companyId: String? = null
    private var debtorNr: String? = null
    private var objectCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_documents)

        val extras = intent.extras
        if (extras != null) {
            fromCalendar = extras.getBoolean("fromCalendar")
        }

        val closeDialogBtn = findViewById<ImageView>(R.id.closeDialogBtn)
        // Closes with RESULT_OK so the caller can react to document changes.
        closeDialogBtn.setSafeOnClickListener {
            val result = Intent(this@DocumentsOverviewDialog, WorksheetJobDetailsOverviewFragment::class.java)
            setResult(RESULT_OK, result)
            finish()
        }

        // Needed before initDocumentList on the next step, which inflates one row per document.
        inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        initDocumentList()

        setDateAndTimeSetListeners()

        val documentsAddBtn = findViewById<TextView>(R.id.documentsAddBtn)
        documentsAddBtn.setSafeOnClickListener {
            // Open storage in order to find a file to upload
            GenericSystemFilePicker(this@DocumentsOverviewDialog).selectFileSystemPicker()
            // Records a change flag through Helper as soon as the picker is launched, before any
            // file comes back.
            Helper.setChanged(this@DocumentsOverviewDialog, "1")
        }


        // The certificate button stays hidden unless the tablet setting TESTO_ENABLED is exactly
        // "1".
        if (Helper.getTabletSetting(this@DocumentsOverviewDialog, "TESTO_ENABLED") != null) {
            if (Helper.getTabletSetting(this@DocumentsOverviewDialog, "TESTO_ENABLED") == "1") {
                val proheatAddBtn = findViewById<TextView>(R.id.proheatAddBtn)
                proheatAddBtn.visibility = View.VISIBLE
            }
        }

        // Same view as proheatAddBtn above, so the click only matters when that button was made
        // visible.
        val testoAddBtn = findViewById<TextView>(R.id.proheatAddBtn)
        testoAddBtn.setSafeOnClickListener {
            // Does nothing offline apart from the no-internet dialog shown by checkInternet.
            if (checkInternet(true)) {
                val size = MainActivity.edit.workObjects.size
                // With exactly one work object its code is used directly; with none the user
                // searches the catalog; with several the search is limited to the work order.
                when {
                    size == 1 -> {
                        if (MainActivity.edit != null) {
                            this@DocumentsOverviewDialog.companyId = MainActivity.helper.bedrijfsID
                            this@DocumentsOverviewDialog.debtorNr = MainActivity.edit.klant.debtorno
                            this@DocumentsOverviewDialog.objectCode = MainActivity.edit.workObjects.get(0);
                        }
                        // Calendar months are zero-based, and the picker gets and returns the same
                        // zero-based month.
                        val datePicker: DatePickerDialog = DatePickerDialog.newInstance(dateCalFrom, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH))
                        datePicker.setAccentColor(ContextCompat.getColor(this@DocumentsOverviewDialog, R.color.outsmart_secondary))
                        datePicker.show(fragmentManager, TESTO_DATE)
                    }
                    size == 0 -> this@DocumentsOverviewDialog.fromTheCatalog()
                    size > 1 -> this@DocumentsOverviewDialog.fromTheWorkOrder()
                }
            }
        }

        // Runs once when the screen is created, so the add button is hidden from the start when
        // the screen is opened from the calendar.
        if (fromCalendar) {
            documentsAddBtn.visibility = View.GONE
        }
    }

    private fun setDateAndTimeSetListeners() {
        // Runs when a date is picked: stores it in dateCal, formats it and starts the certificate
        // request.
        dateCalFrom = DatePickerDialog.OnDateSetListener {
            _: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            dateCal.set(Calendar.YEAR, year)
            dateCal.set(Calendar.MONTH, monthOfYear)
            dateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Formats as day-month-year with zero padding; a picked month index of 2 prints as
            // "03".
            val sdf = SimpleDateFormat("dd-MM-yyyy")
            val formattedDate = sdf.format(dateCal.time)

            // Runs on the thread pool with arguments in the order debtor, object code, date,
            // company.
            GetTestoCertificates(null, this@DocumentsOverviewDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, debtorNr, objectCode, formattedDate, companyId)
        }
    }

    // Retrieving and initializing documents
    fun initDocumentList() {

        // Clears the block first so each redraw after a removal starts empty instead of adding
        // duplicate rows.
        val block = findViewById<LinearLayout>(R.id.documentBlock)
        block.removeAllViews()
        // Without a work order there is nothing to show, so the screen closes.
        if (MainActivity.edit == null) {
            finish()
            return
        }
        for (document in MainActivity.edit.documents) {

            // Falls back to the full url when the name can't be determined
            var name: String = document.url
            try {
                if (document.name?.length == 0 || document.name == null) {
                    val docName = document.url.substring(document.url.lastIndexOf('/')+1, document.url.length)
                    try {
                        docName.substring(docName.lastIndexOf('.'), docName.length)
                    } catch (ex: Exception) {
                    }
                    name = docName
                }
                else {
                    name = document.name

                    document.url.substring(document.url.lastIndexOf('.'), document.url.length)
                }

            } catch (ex: Exception) {
            }

            var layout: View? = null
            layout = inflater?.inflate(R.layout.document_row, null, false)
            val docName: TextView? = layout?.findViewById(R.id.documentName)
            docName?.text = name

            // Documents with visibility "0" still get a row, but it is hidden.
            if (document.visibility == "0") {
                layout?.visibility = View.GONE;
            }
            else {
                layout?.visibility = View.VISIBLE;
            }

            // Each row gets its own listener bound to its document.
            layout?.setOnClickListener(DocumentClickListener(document))

            // Only local documents can be removed with a long press
            if (!document.url.startsWith("http") && !document.url.contains("serviceportal.example")) {
                layout?.setOnLongClickListener(DocumentLongClickListener(document))
            }

            block.addView(layout)
        }

        // The empty view depends on the list size, so hidden documents count as present.
        if (MainActivity.edit.documents.isEmpty()) {
            findViewById<LinearLayout>(R.id.documentsEmptyView).visibility = View.VISIBLE
        }
        else {
            findViewById<LinearLayout>(R.id.documentsEmptyView).visibility = View.GONE
        }
    }

    /**
     * Select an object from the catalog
     */
    private fun fromTheCatalog() {
        // Both object searches use request code 1, which onActivityResult turns into the date
        // picker step.
        val newIntent = Intent(this@DocumentsOverviewDialog, ObjectSearchDialog::class.java)
        newIntent.putExtra("fromForm", -1)
        newIntent.putExtra("showFrom", "documents")

        startActivityForResult(newIntent, 1)
    }

    /**
     * Select an object from the work order objects
     */
    private fun fromTheWorkOrder() {
        val newIntent = Intent(this@DocumentsOverviewDialog, ObjectSearchDialog::class.java)
        newIntent.putExtra("fromForm", -1)
        newIntent.putExtra("showFrom", "documents")
        // The only difference from fromTheCatalog: the search is limited to the objects of the
        // work order.
        newIntent.putExtra("searchOnWorkorder", true)

        startActivityForResult(newIntent, 1)
    }

    fun isStoragePermissionGranted(): Boolean {
        // Write permission is checked and requested only up to API 32; above that it always
        // reports true.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                // Returns false right away; the user's answer arrives later through the permission
                // callback.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                return false
            }
        } else {
            return true
        }
    }

    // Deletion of documents
    private fun deleteDocument(document: Document) {
        if (MainActivity.edit != null) {
            if (MainActivity.edit.documents != null) {
                MainActivity.edit.documents?.remove(document)
            }
        }

        initDocumentList()

        MainActivity.edit.setChanged(true)
    }

    /**
     * Remote documents (url starting with "http") are downloaded and opened by
     * DownloadFileFromURL; local files need read permission and then a view or edit choice.
     */
    inner class DocumentClickListener(private val document: Document) : View.OnClickListener {

        override fun onClick(v: View) {
            isStoragePermissionGranted()

            // Captured so the dialog button lambdas open the same path later.
            val fileToOpen = document.url
            if (document.url.startsWith("http")) {
                DownloadFileFromURL(this@DocumentsOverviewDialog, document).execute(document.url)
            } else {
                Nammu.askForPermission(this@DocumentsOverviewDialog, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), object : PermissionCallback {
                    override fun permissionGranted() {
                        this@DocumentsOverviewDialog?.let {
                            AlertDialog.Builder(it).apply {
                                setTitle(getString(R.string.document_options))
                                setMessage(getString(R.string.document_options_choice))
                                // Not cancelable, so the dialog ends only through one of its three
                                // buttons.
                                setCancelable(false)

                                setPositiveButton(getString(R.string.document_view)) { _, _ ->
                                    LocalDocumentOpener().localDocument(this@DocumentsOverviewDialog, fileToOpen, "view")
                                }

                                setNegativeButton(getString(R.string.document_edit)) { _, _ ->
                                    LocalDocumentOpener().localDocument(this@DocumentsOverviewDialog, fileToOpen, "edit")
                                }

                                setNeutralButton(getString(R.string.document_close)) { dialog, _ ->
                                    dialog.dismiss()
                                }
                            }.create().show()
                        }
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(this@DocumentsOverviewDialog, "Permission refused").show()
                    }
                })
            }
        }
    }

    /**
     * Connected means an active network that reports isConnected; customDialog decides whether the
     * user sees a no-internet message when it returns false.
     */
    private fun checkInternet(customDialog: Boolean): Boolean {
        val connectMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectMgr.activeNetworkInfo
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
            return true
        }
        if (customDialog) {
            AlertDialog.Builder(this@DocumentsOverviewDialog).setMessage(getString(R.string.no_internet_message)).setCancelable(false).setPositiveButton(getString(R.string.main_close)
            ) { dialog, _ -> dialog.dismiss() }.create().show()
        }
        return false
    }

    /**
     * Attached only to rows of local documents, so remote documents cannot be removed this way.
     */
    inner class DocumentLongClickListener(private val document: Document) : View.OnLongClickListener {

        /**
         * Removes the document from the list, marks the work order changed and rebuilds the
         * list.
         */
        override fun onLongClick(v: View): Boolean {
            // The change flag is set only when a work order exists, but the list is redrawn either
            // way.
            if (MainActivity.edit != null) {
                if (MainActivity.edit.documents != null) {
                    MainActivity.edit.documents?.remove(document)
                }
                MainActivity.edit.setChanged(true)
            }
            initDocumentList()
            // Returning true consumes the long press so the normal click listener does not also
            // fire.
            return true
        }
    }

    // Retrieve documents
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Picker results are offered to GenericSystemFilePicker first; the request code check
        // below then handles object searches.
        super.onActivityResult(requestCode, resultCode, data)

        //Resolve Picker Results
        GenericSystemFilePicker(this@DocumentsOverviewDialog).tryHandleOpenDocumentResult(requestCode, resultCode, data)

        // Request code 1 comes from both fromTheCatalog and fromTheWorkOrder.
        when (requestCode) {
            1 -> {
                if (resultCode == RESULT_OK) {
                    // The work order is marked changed as soon as an object search returns OK.
                    MainActivity.edit.setChanged(true, true, false, applicationContext)

                    // ObjectSearchDialog returns the selected object under the extra "chosenObj".
                    chosenObject = data?.getSerializableExtra("chosenObj") as WorkorderObject

                    if (chosenObject != null) {
                        // Without an object code no certificates can be requested, so the picker
                        // is not shown.
                        if (chosenObject?.objCode != null) {
                            if (MainActivity.edit != null) {
                                this@DocumentsOverviewDialog.companyId = MainActivity.helper.bedrijfsID
                                this@DocumentsOverviewDialog.debtorNr = MainActivity.edit.klant.debtorno
                                this@DocumentsOverviewDialog.objectCode = chosenObject?.objCode
                            }
                            // Same date picker as the single-object path in onCreate, now with the
                            // chosen object's code stored for the listener.
                            val datePicker: DatePickerDialog = DatePickerDialog.newInstance(dateCalFrom, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH))
                            datePicker.setAccentColor(ContextCompat.getColor(this@DocumentsOverviewDialog, R.color.outsmart_secondary))
                            datePicker.show(fragmentManager, TESTO_DATE)
                        }
                    }
                }
            }
        }

    }
}
