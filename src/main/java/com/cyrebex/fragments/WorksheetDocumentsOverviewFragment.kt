/*
 * Lists the documents attached to the worksheet held in the shared edit object, and lets the user
 * open them, delete locally added ones, add a picked file and, when the tablet setting allows it,
 * request TESTO certificates. onViewCreated sets up the toolbar menu from tablet settings,
 * shadow-order ownership and worksheet status, then initDocumentList builds one row per entry in
 * edit.documents; onResume rebuilds the rows each time the fragment returns. Tapping a row first
 * runs a permission request, then either downloads an http document or offers a local one for
 * viewing or editing. Adding a file goes through the system picker and copyFileToCache, which
 * appends a new Document. The TESTO action picks a work object, asks for a date and passes debtor
 * number, object code, date and company id to GetTestoCertificates.
 */
package com.cyrebex.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity.edit
import com.cyrebex.activities.MainActivity.helper
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.asynctasks.DownloadFileFromURL
import com.cyrebex.asynctasks.GetTestoCertificates
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.LocalDocumentOpener
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.GenericSystemFilePicker
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeMenuOnClickListener
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.objects.Document
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Runs as a workflow step through BaseWorkflowFragment; verifyStep at the end returns true
 * unconditionally, so the step never blocks the flow.
 */
class WorksheetDocumentsOverviewFragment : BaseWorkflowFragment() {

    /**
     * Read in proheatClicked, where true hides the add-document action once the TESTO action has
     * run; nothing in this class sets it.
     */
    var fromCalendar = false
    /**
     * Recomputed in onViewCreated from the attached activity; when that is a MultiPaneActivity,
     * the totals are refreshed there and the back button is hidden.
     */
    private var isMultiPane = getActivity() is MultiPaneActivity
    var formsChanged = false
    /**
     * Taken from the activity's LAYOUT_INFLATER_SERVICE in onViewCreated before the first
     * initDocumentList call, and used to inflate every document row.
     */
    var inflater: LayoutInflater? = null
    /**
     * The work object returned by ObjectSearchDialog under request code 1; its objCode becomes
     * objectCode for the certificate request.
     */
    private var chosenObject: WorkorderObject? = null

    /**
     * Set in onCreateView, which runs before onViewCreated reads it to decide on the back button.
     */
    private var isFlowMultiPane = false
    /**
     * Holds the last picked date. Both date dialogs open on it, so a second request starts from
     * the previous choice, and the date set listener writes the picked year, month and day back
     * into it.
     */
    private var dateCal = Calendar.getInstance()
    /**
     * Built by setDateAndTimeSetListeners during onViewCreated; both date dialogs pass it to
     * newInstance, so they can only deliver a date after onViewCreated has run.
     */
    private var dateCalFrom: DatePickerDialog.OnDateSetListener? = null
    /**
     * With the picked date, this field and the next two are the arguments for
     * GetTestoCertificates. They are filled just before a date dialog opens, either in
     * proheatClicked or in onActivityResult, and are read only when the date is set.
     */
    private var companyId: String? = null
    private var debtorNr: String? = null
    private var objectCode: String? = null

    /**
     * Tag under which the date dialog is added to the activity's fragment manager.
     */
    private val TESTO_DATE = "TESTO_DATE"
    /**
     * Request code of the ACTION_OPEN_DOCUMENT picker; onActivityResult sends it to
     * copyFileToCache and keeps it apart from code 1, which ObjectSearchDialog results use.
     */
    private val REQUEST_CODE = 22

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu is enabled here, while the document actions themselves are set up on
        // the fragment's own toolbar in onViewCreated.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        return inflater.inflate(R.layout.fragment_worksheet_documents_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every menu item lookup below depends on this menu having been inflated on the fragment's
        // toolbar first.
        requireView().findViewById<Toolbar>(R.id.toolbar_top).inflateMenu(R.menu.menu_documents_overview)
        // Add document opens the system picker, the proheat item starts the TESTO flow, and any
        // other id shows a toast naming the item.
        requireView().findViewById<Toolbar>(R.id.toolbar_top).setSafeMenuOnClickListener({ item ->
            when (item.itemId) {
                R.id.action_add_document -> selectFile()
                R.id.action_proheat -> proheatClicked()
                else -> showError(item)
            }
        })

        // The TESTO action starts hidden and is shown below only when the tablet setting
        // TESTO_ENABLED equals "1".
        requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_proheat).setVisible(false)

        // Without a worksheet in edit there is nothing to list, so the activity is closed and
        // setup stops before any later line reads edit.
        if (edit == null) {
            activity?.finish()
            return
        }

        inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Needs the inflater assigned on the line above, since every row is inflated through it.
        initDocumentList()
        // Must run before either date dialog can be opened, because both pass dateCalFrom as their
        // listener.
        setDateAndTimeSetListeners()

        //Handle the TESTO actions
        if (Helper.getTabletSetting(requireActivity(), "TESTO_ENABLED") != null && Helper.getTabletSetting(requireActivity(), "TESTO_ENABLED") == "1") {
            requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_proheat).setVisible(true)
        }

        //Handle the upload file action
        requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_add_document).setVisible(Helper.getTabletSetting(getActivity(), "ENABLE_FILE_UPLOAD") != null && Helper.getTabletSetting(getActivity(), "ENABLE_FILE_UPLOAD") == "1")

        //check if the worksheete is a shadow order
        // dus als eigenaar gelijk is aan gebruiker die is ingelogd, dan is er schrijfrechten
        if (edit.shadowOrder == "1") {
            // For a shadow order, the visibility of the add action is replaced by the ownership
            // test alone. It is shown only when the worksheet owner equals the logged-in worker's
            // employee number, whatever ENABLE_FILE_UPLOAD said above.
            requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_add_document).setVisible(edit.worksheetOwner == helper.worker.employeeNr)
        }
        // These four statuses mark a worksheet that may no longer change. The check comes after
        // the settings and ownership rules, so it hides both actions whatever they decided;
        // DocumentLongClickListener blocks deletion for the same four statuses.
        if (edit.status == "Verzonden" || edit.status == "Compleet" || edit.status == "Nog te verzenden" || edit.status == "Afgehandeld") {
            requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_add_document).setVisible(false)
            requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_proheat).setVisible(false)
        }

        // Read again here because the activity is attached by now, which is not yet so when the
        // field is first set.
        isMultiPane = getActivity() is MultiPaneActivity
        // The back button is hidden in either kind of multi-pane host and shown otherwise.
        if (isMultiPane) {
            (getActivity() as MultiPaneActivity).onChangeTotals()
            requireView().findViewById<TextView>(R.id.documentBackBtn).visibility = View.GONE
        } else if (isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.documentBackBtn).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.documentBackBtn).visibility = View.VISIBLE
        }

        val fragmentArgs = arguments
        // A fragment opened with the isFlow argument shows the back button unless it sits in a
        // MultiPaneWorkflowActivity. After the chain above, this only changes the result for a
        // MultiPaneActivity host: with isMultiPane true, isFlow true and isFlowMultiPane false,
        // the button ends up VISIBLE.
        if (fragmentArgs != null && fragmentArgs.getBoolean("isFlow") && !isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.documentBackBtn).visibility = View.VISIBLE
        }

        val documentBack = requireView().findViewById<TextView>(R.id.documentBackBtn)
        // A click hands the back press to the host activity.
        documentBack.setSafeOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Opens the storage access framework picker for any type of file; the pick comes back to
     * onActivityResult under REQUEST_CODE.
     */
    fun selectFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        // CATEGORY_OPENABLE limits the choice to items that can be opened as a stream, which
        // copyFileToCache reads through openInputStream.
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*" // Accept all file types

        startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * Rebuilds the list on every resume, after the same worksheet guard as onViewCreated.
     */
    override fun onResume() {
        super.onResume()

        if (edit == null) {
            activity?.finish()
            return
        }

        initDocumentList()
    }

    /**
     * Starts the TESTO certificate flow once a connection is present. With exactly one work
     * object, the date dialog opens at once for that object; with none, the object catalog is
     * searched, and with more, the work order search is used. Those last two continue in
     * onActivityResult under request code 1.
     */
    private fun proheatClicked() {

        // checkInternet(true) shows the no-connection dialog itself, so nothing more is needed
        // here when it returns false.
        if (checkInternet(true)) {
            when {
                edit.workObjects.size == 1 -> {
                    edit?.let {
                        companyId = helper.bedrijfsID
                        debtorNr = it.klant.debtorno

                        // The only entry in workObjects is cast directly to String and used as the
                        // object code.
                        this.objectCode = edit.workObjects[0] as String

                        // Opens on the date kept in dateCal. Calendar.MONTH is 0-based and is
                        // passed through as is, matching the monthOfYear the listener writes back.
                        val dpd = DatePickerDialog.newInstance(
                                dateCalFrom,
                                dateCal.get(Calendar.YEAR),
                                dateCal.get(Calendar.MONTH),
                                dateCal.get(Calendar.DAY_OF_MONTH)
                        )

                        dpd.setAccentColor(ContextCompat.getColor(requireActivity(), R.color.outsmart_secondary))
                        // Added to the activity's platform fragment manager under the TESTO_DATE
                        // tag.
                        dpd.show(activity?.getFragmentManager(), TESTO_DATE)
                    }
                }
                edit.workObjects.size == 0 -> fromTheCatalog()
                edit.workObjects.size > 1 -> fromTheWorkOrder()
            }

        }

        // Evaluated whether or not a connection was found.
        if (fromCalendar) {
            requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_add_document).setVisible(false)
        }

    }

    /**
     * Returns true so the menu click counts as handled.
     */
    private fun showError(item: MenuItem): Boolean {
        Toast.makeText(context, "Don't know " + item, Toast.LENGTH_LONG).show()
        return true
    }

    // Loads the TESTO certificates for the picked date
    private fun setDateAndTimeSetListeners() {
        // The listener reads debtorNr, objectCode and companyId when a date is set, not when it is
        // built, so the values filled just before the dialog opened are the ones sent.
        dateCalFrom = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            dateCal.set(Calendar.YEAR, year)
            dateCal.set(Calendar.MONTH, monthOfYear)
            dateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // Day and month are zero-padded to two digits: day 5 of the third month gives 05-03
            // followed by the four-digit year.
            val sdf = SimpleDateFormat("dd-MM-yyyy")
            val exactDate = sdf.format(dateCal.time)

            // Runs on the shared thread pool with the arguments in this order: debtor number,
            // object code, formatted date, company id; the fragment itself is the first
            // constructor argument.
            GetTestoCertificates(this@WorksheetDocumentsOverviewFragment, null).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, debtorNr, objectCode, exactDate, companyId
            )
        }
    }

    /**
     * Rows are inflated without a parent because documentBlock adds them afterwards.
     */
    @SuppressLint("InflateParams")
    fun initDocumentList() {
        requireView().findViewById<LinearLayout>(R.id.documentBlock).removeAllViews()

        if (edit == null) {
            activity?.finish()
            return
        }

        for (document in edit.documents) {

            // The full url is the fallback label when neither branch below assigns a name.
            var documentName: String? = document.url

            //Set document name
            try {
                // A non-empty name wins over the url. It is assigned before the extension check,
                // so the name stays on the row even when that check throws and a crash is
                // reported.
                if (document.name != null && document.name.isNotEmpty()) {
                    documentName = document.name
                    // throws when the url has no extension
                    val extensionBeginIndex = document.url.lastIndexOf('.')
                    document.url.substring(extensionBeginIndex, document.url.length)
                } else {
                    // Without a name, the text after the last slash is used. With no slash,
                    // lastIndexOf gives -1 and the whole url is taken; a url ending in
                    // /files/report.pdf yields report.pdf.
                    val splitIndex = document.url.lastIndexOf('/')
                    val fileName = document.url.substring(splitIndex + 1, document.url.length)
                    try {
                        val extensionBeginIndex = fileName.lastIndexOf('.')
                        fileName.substring(extensionBeginIndex, fileName.length)
                        documentName = fileName
                    } catch (ex: Exception) {
                        documentName = fileName
                        // a file name without extension is reported as well
                        throw ex
                    }
                }
            } catch (ex: Exception) {
                // A failed extension check is reported with the company id, the worksheet id and
                // the employee's number and name, each replaced by an empty string when missing.
                // The loop then goes on and builds the row with the name found so far.
                CrashReporter.reportCustomCrash(WorksheetDocumentsOverviewFragment::class.java.simpleName, if (helper.bedrijfsID !=null) helper.bedrijfsID else "", if (edit != null) edit.worksheet_id else "", if (helper.authEmployee != null)  helper.authEmployee.number + " - " + helper.authEmployee.firstname + " " + helper.authEmployee.lastname  else "")
            }


            // Inflated without a parent; documentBlock supplies the layout params when the row is
            // added.
            val documentRow = inflater?.inflate(R.layout.document_row, null, false)
            documentRow?.findViewById<TextView>(R.id.documentName)?.text = documentName
            // A document with visibility "0" still gets a row, only hidden. The empty view below
            // counts documents, not visible rows, so a list whose entries are all hidden shows
            // neither rows nor the empty view.
            if (document.visibility == "0") {
                documentRow?.visibility = View.GONE
            } else {
                documentRow?.visibility = View.VISIBLE
            }

            //Listener to open the document
            val listener = DocumentClickListener(document)
            // Every row, hidden or not, opens its own document on click.
            documentRow?.setOnClickListener(listener)

            //Check if document was set from the server yes/no
            if (!document.url.startsWith("http") && !document.url.contains("fieldsheets.example")) {
                // Long-press delete is attached only when the url does not start with http and
                // does not contain that host name. Files added through copyFileToCache qualify,
                // since their url is an absolute cache path.
                documentRow?.setOnLongClickListener(DocumentLongClickListener(document))
            }

            //Finally add the document
            requireView().findViewById<LinearLayout>(R.id.documentBlock).addView(documentRow)

        }

        if (edit.documents.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.documentsEmptyView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.documentsEmptyView).visibility = View.GONE
        }
    }

    /**
     * Opens ObjectSearchDialog over the whole catalog with the fromForm and showFrom extras. The
     * chosen WorkorderObject comes back under request code 1.
     */
    private fun fromTheCatalog() {
        val intent = Intent(activity, ObjectSearchDialog::class.java)
        intent.putExtra("fromForm", -1)
        intent.putExtra("showFrom", "documents")
        startActivityForResult(intent, 1)
    }

    /**
     * Same request as fromTheCatalog with the searchOnWorkorder flag added; the result also
     * returns under request code 1.
     */
    private fun fromTheWorkOrder() {
        val intent = Intent(activity, ObjectSearchDialog::class.java)
        intent.putExtra("fromForm", -1)
        intent.putExtra("showFrom", "documents")
        intent.putExtra("searchOnWorkorder", true)
        startActivityForResult(intent, 1)
    }

    /**
     * Up to API 28 it checks WRITE_EXTERNAL_STORAGE and, when it is missing, requests it with
     * request code 1 and returns false; the user's answer arrives later, outside this call. From
     * API 29 it returns true without asking.
     */
    fun isStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return if (activity?.let { ActivityCompat.checkSelfPermission(it, "android.permission.WRITE_EXTERNAL_STORAGE") } == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf<String>("android.permission.WRITE_EXTERNAL_STORAGE"), 1)

                false
            }
        } else {
            return true
        }
    }

    private fun deleteDocument(document: Document) {
        if(edit != null && edit.documents!= null) {
            AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.document_delete))
                    .setMessage(getString(R.string.document_delete_confirm))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.provider_settings_yes)) { dialog, whichButton ->
                        edit.documents.remove(document)
                        initDocumentList()
                    }
                    .setNegativeButton(getString(R.string.cancel)) { dialog, whichButton -> dialog.dismiss() }
                    .create()
                    .show()
        }

        initDocumentList()
        edit.setChanged(true)
    }

    /**
     * Bound to the document of a single row. A click picks the remote or the local path by the url
     * prefix, and each path runs its permission request before anything is opened.
     */
    inner class DocumentClickListener(val document: Document) : View.OnClickListener {

        override fun onClick(v: View) {
            isStoragePermissionGranted()
            val path = document.url
            val uri = document.uri

            // An http url goes to DownloadFileFromURL once permission is granted; any other url is
            // treated as a local file and offered for viewing or editing.
            if (document.url.startsWith("http")) {
                //Download and open document
                askMediaPermission(document.url)
            } else {
                //Open local document
                askMediaPermissionLocal()
            }
        }

        /**
         * Passes the document to LocalDocumentOpener with mode view or edit. Up to API 28 the path
         * in url is preferred over the content uri; from API 29 the uri is tried first and url is
         * the fallback. When both are empty, a toast says the file can't be opened. A file added
         * by copyFileToCache has both, so API 30 opens its FileProvider uri and API 28 opens its
         * cache path.
         */
        fun openFile(mode: String) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (document.url != "") {
                    context?.let { context ->
                        LocalDocumentOpener().localDocument(context, document.url, mode)
                    }
                } else if (document.uri != null && document.uri.toString() != "") {
                    context?.let { context ->
                        LocalDocumentOpener().localDocument(context, document.uri, mode)
                    }
                } else {
                    Toast.makeText(context, "Can't open file", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (document.uri != null && document.uri.toString() != "") {
                    context?.let { context ->
                        LocalDocumentOpener().localDocument(context, document.uri, mode)
                    }
                } else if (document.url != "") {
                    context?.let { context ->
                        LocalDocumentOpener().localDocument(context, document.url, mode)
                    }
                } else {
                    Toast.makeText(context, "Can't open file", Toast.LENGTH_SHORT).show()
                }
            }

        }

        private fun askMediaPermissionLocal() {
            // From API 33 the three READ_MEDIA permissions replace READ_EXTERNAL_STORAGE. Both
            // branches request the same set, so the options dialog is shown whether or not they
            // were already granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {

                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_VIDEO
                    ), object : PermissionCallback {
                        // Once permission is granted, the user picks view or edit, which becomes
                        // the mode for openFile; close only dismisses the dialog.
                        override fun permissionGranted() {
                            context?.let { context ->
                                AlertDialog.Builder(context)
                                        .setTitle(getString(R.string.document_options))
                                        .setMessage(getString(R.string.document_options_choice))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.document_view)) { dialog, whichButton ->
                                            openFile("view")
                                        }
                                        .setNegativeButton(getString(R.string.document_edit)) { dialog, whichButton ->
                                            openFile("edit")
                                        }
                                        .setNeutralButton(getString(R.string.document_close)) { dialog, whichButton -> dialog.dismiss() }
                                        .create()
                                        .show()
                            }
                        }

                        // A refusal shows a toast and nothing is opened.
                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                } else {
                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_VIDEO
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            context?.let { context ->
                                AlertDialog.Builder(context)
                                        .setTitle(getString(R.string.document_options))
                                        .setMessage(getString(R.string.document_options_choice))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.document_view)) { dialog, whichButton ->
                                            openFile("view")
                                        }
                                        .setNegativeButton(getString(R.string.document_edit)) { dialog, whichButton ->
                                            openFile("edit")
                                        }
                                        .setNeutralButton(getString(R.string.document_close)) { dialog, whichButton -> dialog.dismiss() }
                                        .create()
                                        .show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
                // On API 31 exactly, only READ_EXTERNAL_STORAGE is requested, and this if/else
                // pair also asks for the same permission whichever way the check goes.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            context?.let { context ->
                                AlertDialog.Builder(context)
                                        .setTitle(getString(R.string.document_options))
                                        .setMessage(getString(R.string.document_options_choice))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.document_view)) { dialog, whichButton ->
                                            openFile("view")
                                        }
                                        .setNegativeButton(getString(R.string.document_edit)) { dialog, whichButton ->
                                            openFile("edit")
                                        }
                                        .setNeutralButton(getString(R.string.document_close)) { dialog, whichButton -> dialog.dismiss() }
                                        .create()
                                        .show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                } else {
                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            context?.let { context ->
                                AlertDialog.Builder(context)
                                        .setTitle(getString(R.string.document_options))
                                        .setMessage(getString(R.string.document_options_choice))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.document_view)) { dialog, whichButton ->
                                            openFile("view")
                                        }
                                        .setNegativeButton(getString(R.string.document_edit)) { dialog, whichButton ->
                                            openFile("edit")
                                        }
                                        .setNeutralButton(getString(R.string.document_close)) { dialog, whichButton -> dialog.dismiss() }
                                        .create()
                                        .show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                }
            } else {
                // Below API 31, and on 32, the request is made only for READ_EXTERNAL_STORAGE even
                // when WRITE is what is missing.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            context?.let { context ->
                                AlertDialog.Builder(context)
                                        .setTitle(getString(R.string.document_options))
                                        .setMessage(getString(R.string.document_options_choice))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.document_view)) { dialog, whichButton ->
                                            openFile("view")
                                        }
                                        .setNegativeButton(getString(R.string.document_edit)) { dialog, whichButton ->
                                            openFile("edit")
                                        }
                                        .setNeutralButton(getString(R.string.document_close)) { dialog, whichButton -> dialog.dismiss() }
                                        .create()
                                        .show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                } else {
                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            context?.let { context ->
                                AlertDialog.Builder(context)
                                        .setTitle(getString(R.string.document_options))
                                        .setMessage(getString(R.string.document_options_choice))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.document_view)) { dialog, whichButton ->
                                            openFile("view")
                                        }
                                        .setNegativeButton(getString(R.string.document_edit)) { dialog, whichButton ->
                                            openFile("edit")
                                        }
                                        .setNeutralButton(getString(R.string.document_close)) { dialog, whichButton -> dialog.dismiss() }
                                        .create()
                                        .show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                }
            }
        }

        /**
         * Picks the permissions by API level in the same way as askMediaPermissionLocal. A grant
         * creates DownloadFileFromURL on the activity with this row's document and executes it
         * with the url; a refusal shows a toast.
         */
        fun askMediaPermission(url: String) {
            // API 33 and later ask for the three READ_MEDIA permissions; API 31, API 32 and
            // anything below 31 ask only for READ_EXTERNAL_STORAGE. Each if/else pair requests the
            // same set either way.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {

                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_VIDEO
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            DownloadFileFromURL(requireActivity(), document).execute(url)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                } else {
                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_VIDEO
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            DownloadFileFromURL(requireActivity(), document).execute(url)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            DownloadFileFromURL(requireActivity(), document).execute(url)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                } else {
                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            DownloadFileFromURL(requireActivity(), document).execute(url)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                }
            } else {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            DownloadFileFromURL(requireActivity(), document).execute(url)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                } else {
                    Nammu.askForPermission(activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), object : PermissionCallback {
                        override fun permissionGranted() {
                            DownloadFileFromURL(requireActivity(), document).execute(url)
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(activity, "Permission refused").show()
                        }
                    })
                }
            }
        }

    }

    /**
     * Attached only to rows of documents not hosted on a server. While the worksheet status is
     * none of the four closed values, a long press asks for confirmation; yes removes the
     * document, rebuilds the list and flags the worksheet as changed.
     */
    inner class DocumentLongClickListener(private val document: Document) : View.OnLongClickListener {

        override fun onLongClick(view: View): Boolean {

            // document delete if worksheets is changeable
            if (edit != null && edit.documents != null && edit.status != "Verzonden" && edit.status != "Compleet" && edit.status != "Nog te verzenden" && edit.status != "Afgehandeld") {
                AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.document_delete))
                        .setMessage(getString(R.string.document_delete_confirm))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.provider_settings_yes)) { dialog, whichButton ->
                            edit.documents.remove(document)
                            initDocumentList()
                            edit.setChanged(true)
                        }
                        .setNegativeButton(getString(R.string.cancel)) { dialog, whichButton -> dialog.dismiss() }
                        .create()
                        .show()
                // Returning true consumes the long press, so the normal click does not also open
                // the document behind the delete dialog.
                return true
            }
            // Also consumed when deletion is not allowed, so a long press on a closed worksheet
            // does nothing.
            return true
        }
    }

    /**
     * Returns true only when the active network reports itself connected. Otherwise it returns
     * false and, when dialog is true, first shows a non-cancelable no-internet dialog whose only
     * button closes it.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        //Check for internet
        val connManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when there is no active network, which the check below treats as offline.
        val networkInfo = connManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            //There is a connection
            return true
        } else {
            if (dialog) {
                val alertDialogBuilder = AlertDialog.Builder(requireActivity())
                alertDialogBuilder
                        .setMessage(getString(R.string.no_internet_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.main_close)) { d, id -> d.dismiss() }
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
        }
        return false
    }


    /**
     * Every result is first offered to GenericSystemFilePicker. The request code then picks the
     * branch: 1 continues the TESTO flow with the chosen object, and REQUEST_CODE copies the
     * picked file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        GenericSystemFilePicker(requireActivity()).tryHandleOpenDocumentResult(requestCode, resultCode, data)

        when (requestCode) {
            1 -> { //From the catalog or workorder
                if (resultCode == Activity.RESULT_OK) {
                    // The worksheet is flagged as changed as soon as an object comes back, before
                    // any date is chosen.
                    edit.setChanged(true, true, false, context)

                    // The chosenObj extra carries the object picked in ObjectSearchDialog.
                    chosenObject = data?.getSerializableExtra("chosenObj") as WorkorderObject

                    // Without an objCode, no date dialog opens and no certificate request is sent.
                    if (chosenObject != null && chosenObject?.objCode != null) {
                        val objectCode = chosenObject?.objCode
                        edit?.let {
                            companyId = helper.bedrijfsID
                            debtorNr = it.klant.debtorno
                            this.objectCode = objectCode
                        }

                        // The same dialog as in proheatClicked, opened on the date last kept in
                        // dateCal.
                        val dpd = DatePickerDialog.newInstance(
                                dateCalFrom,
                                dateCal.get(Calendar.YEAR),
                                dateCal.get(Calendar.MONTH),
                                dateCal.get(Calendar.DAY_OF_MONTH)
                        )
                        dpd.setAccentColor(ContextCompat.getColor(requireActivity(), R.color.outsmart_secondary))
                        dpd.show(activity?.getFragmentManager(), TESTO_DATE)
                    }
                }
            }
            // resultCode is not checked in this branch; without data or a uri nothing is copied.
            REQUEST_CODE -> {
                if (data != null) {
                    val uri = data.data
                    if (uri != null) {
                        // Handle the selected file here
                        copyFileToCache(uri)
                    }
                }
            }
        }
    }

    /**
     * Reads the DISPLAY_NAME column from the first row the content resolver returns for the uri.
     * Returns null when the query gives no cursor, no rows or no such column; use closes the
     * cursor in each case.
     */
    fun getFileNameFromUri(context: Context, uri: Uri): String? {
        var result: String? = null
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (columnIndex >= 0) {
                    result = it.getString(columnIndex)
                }
            }
        }
        return result
    }

    /**
     * Copies the picked content into the app's external cache directory and registers the copy as
     * a new Document on the worksheet. Nothing happens when there is no external cache directory
     * or no input stream. The document keeps the display name, the absolute cache path as url and
     * a FileProvider content uri, so openFile can use either form.
     */
    fun copyFileToCache(uri: Uri) {
        val cacheDirectory: File? = requireContext().externalCacheDir
        cacheDirectory?.let { cacheDir ->
            val inputStream = requireContext().contentResolver.openInputStream(uri)
            inputStream?.use { inputStream ->
                val fileName = getFileNameFromUri(requireContext(), uri)
                // Only the last path segment, so the copy stays inside the cache directory
                var cachedFile = File(cacheDir, File(fileName).name)
                // createNewFile fails when the name already exists, so a numbered prefix is tried
                // until an unused name is found and no earlier document is overwritten.
                var copy = 1
                while (!cachedFile.createNewFile()) {
                    // When report.pdf and 1_report.pdf already exist, the loop tries 1_report.pdf,
                    // then 2_report.pdf, and keeps the second.
                    cachedFile = File(cacheDir, "${copy++}_" + File(fileName).name)
                }
                // Fills the empty file that createNewFile just made; use closes the output stream,
                // and the outer use closes the input.
                FileOutputStream(cachedFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }

                // Content uri for the cached copy
                val fileUri = FileProvider.getUriForFile(requireContext(), "com.cyrebex.fileprovider", cachedFile)

                val doc = Document()
                doc.name = File(fileName).name
                doc.url  = cachedFile.getAbsolutePath()
                doc.setUri(fileUri.toString())

                // Both documentsChanged and setChanged are set, so the worksheet records the new
                // document as a change.
                if(edit != null && edit.documents!= null) {
                    edit.documents.add(doc)
                    edit.documentsChanged = true
                    edit.setChanged(true)
                }

                // The new row appears right away; the copy is listed without a server url, so it
                // gets long-press delete.
                initDocumentList()
            }
        }
    }

    /**
     * This step has nothing to validate, so the workflow may always move on from it.
     */
    override fun verifyStep(): Boolean {
        return true
    }
}
