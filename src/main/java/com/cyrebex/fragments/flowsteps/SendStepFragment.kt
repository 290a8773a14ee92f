/*
 * Drives the final step of a work order flow, where the order held in the shared MainActivity.edit
 * is reviewed and queued for sending. onViewCreated decides from the order's status whether
 * sending is allowed, then fills the status spinner, the mail recipients, the description and the
 * logo, and reInit repeats that fill. sendBon checks forms and work status, saves the order with
 * status "Nog te verzenden" and asks the host activity to close it. cyrebexBewaren rewrites the
 * order in the local database by deleting its rows and inserting it again. Tablet settings read
 * through Helper.getTabletSetting count as on only when they equal "1".
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.SyncManager
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.interfaces.SaveWorkOrderCallback
import com.cyrebex.objects.WorkStatus
import com.cyrebex.objects.WorksheetSendTo
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.util.Locale

/**
 * Serves as the send step of a workflow and implements SaveWorkOrderCallback, whose overrides
 * toastMailSend and cyrebexBewaren are called from outside this class.
 */
class SendStepFragment : BaseWorkflowFragment(), SaveWorkOrderCallback {

    /**
     * The four mail flags are set by initEmailSettings and read by initReceivers, so
     * initEmailSettings must run first in both onViewCreated and reInit.
     */
    private var emailCompanyAllowed: Boolean = false
    private var emailEmployeeAllowed: Boolean = false
    private var emailClientAllowed: Boolean = false
    private var emailInvoiceAllowed: Boolean = false
    private var stepTitle: String = ""
    /**
     * Stays false unless MainActivity.edit exists and its status is not "Verzonden"; only a true
     * value wires the send button.
     */
    private var editable: Boolean = false
    /**
     * Set in onCreateView and used in onViewCreated to decide whether the separate back button is
     * shown.
     */
    private var isFlowMultiPane: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The host activity is known here, before onViewCreated reads the flag.
        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        return inflater.inflate(R.layout.fragment_step_send, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (MainActivity.edit != null) {
            // Only "Verzonden" blocks editing here; the wider status check further down can still
            // disable the button afterwards.
            editable = MainActivity.edit.status != "Verzonden"
        }

        if (editable) {
            requireView().findViewById<Button>(R.id.buttonEchtVerzenden)
                .setOnClickListener { sendBon() }
        }
        // The title comes from the "flowStepTitle" argument, and a missing or null value leaves
        // stepTitle empty so the toolbar keeps its layout text.
        if (this.arguments != null) {
            val titleString = this.arguments?.getString("flowStepTitle")
            if (titleString != null) {
                stepTitle = titleString
            }
        }

        if (stepTitle != "") {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }

        // The order matters: setupWorkStatus installs the adapter and listener before
        // setWorkstatus picks an index in that adapter, and initEmailSettings fills the flags that
        // initReceivers filters on.
        this.setupWorkStatus()
        // With freeze false the selection listener stays attached, so a selection change can reach
        // onItemSelected, which writes the code back and calls Helper.setChanged.
        this.setWorkstatus(false)
        this.initEmailSettings()
        this.initReceivers()
        this.initWorkDescription()
        this.initLogo()

        // Disable sending if the cyrebex is already sent or belongs to another worker
        if (MainActivity.edit!!.status == "Verzonden"
            || MainActivity.edit!!.status == "Compleet"
            || MainActivity.edit!!.status == "Nog te verzenden"
            || MainActivity.edit!!.status == "Afgehandeld"
            || (MainActivity.edit!!.shadowOrder == "1" && MainActivity.edit!!.worksheetOwner != MainActivity.helper.worker.employeeNr)

        ) {
            // Statuses "Verzonden", "Compleet", "Nog te verzenden" and "Afgehandeld", or a shadow
            // order (shadowOrder "1") whose worksheetOwner differs from the worker's employeeNr,
            // remove the click handler and disable both the button and the status spinner; this
            // runs after the editable check and overrides it.
            requireView().findViewById<Button>(R.id.buttonEchtVerzenden)
                .setOnClickListener(null)
            requireView().findViewById<Button>(R.id.buttonEchtVerzenden).isEnabled = false
            requireView().findViewById<Spinner>(R.id.workFlowWorkStatus).isEnabled = false
        }

        if (!isFlowMultiPane) {
            // In the multi-pane host this button stays in its layout state; otherwise it is shown
            // and delegates to the activity's back handling.
            requireView().findViewById<TextView>(R.id.sendBackButton).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.sendBackButton).setSafeOnClickListener {
                activity?.onBackPressed()
            }
        }

        //Pdf Preview
        if (Helper.getTabletSetting(context, "DISABLE_PDF_PREVIEWS") != null
            && Helper.getTabletSetting(context, "DISABLE_PDF_PREVIEWS") == "1"
        ) {
            // When DISABLE_PDF_PREVIEWS is "1" both the preview container and its link are hidden;
            // any other value, or none, wires the link to previewWorkOrder.
            requireView().findViewById<LinearLayout>(R.id.summaryPreviewWorkorderContainer).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.summaryPreviewWorkorder).visibility =
                View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.summaryPreviewWorkorder).setSafeOnClickListener {
                previewWorkOrder()
            }
        }
    }

    /**
     * Returns true when WORKORDERSTATUS_REQUIRED is off; when it is "1", returns true only if the
     * order's workStatus is non-empty and not the "DEFAULT" placeholder. For example, setting "1"
     * with workStatus "DEFAULT" gives false and shows the missing-status toast.
     */
    private fun checkWorkOrderStatusRequiredSetting(): Boolean {
        var workorderStatusRequire = false

        //als settings workorderstatus actief is, ga ervan uit dat dit niet gevuld is
        if (Helper.getTabletSetting(context, "WORKORDERSTATUS_REQUIRED") != null &&
            Helper.getTabletSetting(
                context,
                "WORKORDERSTATUS_REQUIRED"
            ) == "1"
        ) {
            if (MainActivity.edit.workStatus.isNotEmpty() && MainActivity.edit.workStatus != "DEFAULT") {
                workorderStatusRequire = true
            }
        } else {
            workorderStatusRequire = true
        }

        if (!workorderStatusRequire) {
            ToastHelper.makeText(context, getString(R.string.cyrebex_missing_work_order_status)).show()
        }
        return workorderStatusRequire
    }

    /**
     * Each flag reads its setting twice; a null setting or any value other than "1" yields false.
     */
    private fun initEmailSettings() {
        emailCompanyAllowed =
            Helper.getTabletSetting(context, "DEFAULT_COMPANY_EMAIL_CHECKBOX") != null && Helper.getTabletSetting(
                context,
                "DEFAULT_COMPANY_EMAIL_CHECKBOX"
            ) == "1"

        emailEmployeeAllowed =
            Helper.getTabletSetting(context, "DEFAULT_EMPLOYEE_EMAIL_CHECKBOX") != null && Helper.getTabletSetting(
                context,
                "DEFAULT_EMPLOYEE_EMAIL_CHECKBOX"
            ) == "1"

        emailClientAllowed =
            Helper.getTabletSetting(context, "DEFAULT_CLIENT_EMAIL_CHECKBOX") != null && Helper.getTabletSetting(
                context,
                "DEFAULT_CLIENT_EMAIL_CHECKBOX"
            ) == "1"


        emailInvoiceAllowed = Helper.getTabletSetting(
            context,
            "DEFAULT_INVOICE_EMAIL_CHECKBOX"
        ) != null && Helper.getTabletSetting(
            context,
            "DEFAULT_INVOICE_EMAIL_CHECKBOX"
        ) == "1"
    }

    /**
     * Repeats the fill steps of onViewCreated in the same order, but leaves the send button,
     * title, back button and preview wiring as they are; it needs a created view because every
     * step calls requireView.
     */
    fun reInit() {
        initEmailSettings()
        setupWorkStatus()
        setWorkstatus(false)
        initReceivers()
        initWorkDescription()
        initLogo()
    }

    /**
     * Index 0 is always the "DEFAULT" placeholder labelled with the select_option string, followed
     * by the statuses from Helper.getWorkStatusses in their returned order; ArrayAdapter shows
     * each item through its toString.
     */
    private fun setupWorkStatus() {
        val workStatusList = mutableListOf<WorkStatus>()

        val default = WorkStatus()
        default.data = "DEFAULT"
        default.value = getString(R.string.select_option)
        default.subType = 9999999
        workStatusList.add(default)
        for (workStatus in Helper.getWorkStatusses(activity)
        ) {
            workStatusList.add(workStatus)
        }
        val adapter: ArrayAdapter<WorkStatus> = ArrayAdapter<WorkStatus>(
            requireContext(), android.R.layout.simple_spinner_item,
            workStatusList
        )
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.workFlowWorkStatus).adapter = adapter
        requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)
            .onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>,
                    selectedItemView: View,
                    position: Int,
                    id: Long
                ) {
                    // The spinner's current item is the selected WorkStatus, and its data code,
                    // not its label, is stored on the order.
                    val selectedWorkStatus: WorkStatus =
                        parentView.selectedItem as WorkStatus

                    MainActivity.edit.workStatus =
                        selectedWorkStatus.data

                    // Marks the order as changed even when the chosen code equals the stored one.
                    Helper.setChanged(context, "1")
                }

                override fun onNothingSelected(parentView: AdapterView<*>) {
                }
            }
    }

    /**
     * Rebuilds the same list as setupWorkStatus to find the index whose data matches the order's
     * workStatus, compared case-insensitively in the default locale; that index is applied to the
     * adapter from setupWorkStatus, so both lists must keep the same order. A stored "default"
     * selects index 0, while an empty or unknown value matches nothing and leaves the selection
     * unchanged.
     */
    private fun setWorkstatus(freeze: Boolean) {
        val workStatusList: MutableList<WorkStatus> =
            java.util.ArrayList()
        val default = WorkStatus()
        default.data = "DEFAULT"
        default.value = getString(R.string.select_option)
        default.subType = 9999999
        workStatusList.add(default)
        for (workStatus in Helper.getWorkStatusses(activity)
        ) {
            workStatusList.add(workStatus)
        }

        // Keep the selection listener so it can be restored after selecting
        val stored =
            requireView().findViewById<Spinner>(R.id.workFlowWorkStatus).onItemSelectedListener
        // With freeze true the listener is null only for the duration of setSelection, and the
        // animate flag is false.
        if (freeze) {
            requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)
                .onItemSelectedListener = null
        }
        for (i in workStatusList.indices) {
            if (workStatusList[i].data.lowercase(Locale.getDefault())
                    .equals(
                        MainActivity.edit.workStatus.lowercase(Locale.getDefault())
                    )
            ) {
                requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)
                    .setSelection(i, !freeze)
                break
            }
        }
        if (freeze) {
            // Restore the selection listener
            requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)
                .onItemSelectedListener = stored
        }
    }

    /**
     * Orders without forms always pass; otherwise the result of worksheetFormsValidated decides,
     * and a failure shows a toast naming invalidFormName.
     */
    private fun checkFormRequiredSetting(): Boolean {

        var formRequire = false

        formRequire = if (MainActivity.edit.WORKSHEET_FORM
                .size > 0
        ) {
            MainActivity.edit.worksheetFormsValidated()
        } else {
            true
        }

        if (!formRequire) {
            ToastHelper.makeText(context, getString(R.string.invalid_form, MainActivity.edit.invalidFormName)).show()
        }

        return formRequire
    }

    /**
     * Because of the && short-circuit the work status check, and its toast, runs only when the
     * forms pass, so at most one toast is shown per tap.
     */
    private fun sendBon() {
        // Check if form requiring is set && if form is valid
        if (checkFormRequiredSetting() && checkWorkOrderStatusRequiredSetting()) {
            // Proceeds only when bedrijfsID holds a real value; null, empty or the literal text
            // "null" leave the screen as it is.
            if (MainActivity.helper.bedrijfsID == null || MainActivity.helper.bedrijfsID == ""
                || MainActivity.helper.bedrijfsID == "null"
            ) {
            } else {
                // The button is disabled before saving so another tap cannot start a second save;
                // the order is then saved as "Nog te verzenden" and closed by whichever of the two
                // host activity types is present, while any other host does nothing.
                requireView().findViewById<Button>(R.id.buttonEchtVerzenden).isEnabled = false
                MainActivity.edit.changed = true
                DatabaseHelper.saveWorksheet(
                    activity,
                    "Nog te verzenden",
                    MainActivity.edit,
                    false
                )
                (activity as? WorkflowDetailActivity)?.closeWorkorder()
                (activity as? MultiPaneWorkflowActivity)?.closeOrder()
            }
        }
    }

    /**
     * Callback from SaveWorkOrderCallback that shows the email_is_send message on the host
     * activity.
     */
    override fun toastMailSend() {
        ToastHelper.makeText(activity, activity?.getString(R.string.email_is_send)).show()
    }

    /**
     * The logo is loaded only when a customer exists and its logosrc is non-empty; Picasso fetches
     * it asynchronously into sendLogo.
     */
    private fun initLogo() {
        val customer = MainActivity.helper.customer
        if (customer != null && customer.logosrc != "") {

            val target = requireView().findViewById<AppCompatImageView>(R.id.sendLogo)
            Picasso.get().load(customer.logosrc).into(target)
        }
    }

    /**
     * Does nothing when the order's recievers is null. An existing list is filtered so each of the
     * four known names survives only when its flag is on, while any other name is always kept. An
     * empty list is replaced by defaults built from stored addresses. The result overwrites the
     * order's list, so later runs can only narrow a filtered list.
     */
    private fun initReceivers() {
        // Init mail receivers
        if (MainActivity.edit.recievers != null) {
            // Vullen vanuit workorder
            val newWorksheetRecipient = arrayListOf<WorksheetSendTo>()
            if (MainActivity.edit.recievers
                    .size > 0
            ) {
                for (worksheetRecipient in MainActivity.edit.recievers
                ) {
                    // check if company allow email from settings
                    if (worksheetRecipient.name == "Email_bedrijf" && emailCompanyAllowed) {
                        newWorksheetRecipient.add(worksheetRecipient)
                        continue
                    }
                    // same with invoice
                    if (worksheetRecipient.name == "Email_opdrachtgever" && emailInvoiceAllowed) {
                        newWorksheetRecipient.add(worksheetRecipient)
                        continue
                    }
                    // same with employee
                    if (worksheetRecipient.name == "Email_zelf" && emailEmployeeAllowed) {
                        newWorksheetRecipient.add(worksheetRecipient)
                        continue
                    }
                    // same with client
                    if (worksheetRecipient.name == "Email_klant" && emailClientAllowed) {
                        newWorksheetRecipient.add(worksheetRecipient)
                        continue
                    }
                    // If not company, invoice, employee or client, always add
                    if (worksheetRecipient.name != "Email_bedrijf" && worksheetRecipient.name != "Email_opdrachtgever" && worksheetRecipient.name != "Email_zelf" && worksheetRecipient.name != "Email_klant") {
                        newWorksheetRecipient.add(worksheetRecipient)
                        continue
                    }
                }
            } else {
                // Defaults are added in the order company, self, invoice, client, each only when
                // its flag is on; with every flag off the order ends with an empty list.
                if (emailCompanyAllowed) {
                    newWorksheetRecipient.add(
                        WorksheetSendTo(
                            "Email_bedrijf",
                            MainActivity.helper.customer.werkbonmailto
                        )
                    )
                }

                if (emailEmployeeAllowed) {
                    newWorksheetRecipient.add(
                        WorksheetSendTo(
                            "Email_zelf",
                            MainActivity.edit.WORKSHEET_EMAIL_ZELF
                        )
                    )
                }

                if (emailInvoiceAllowed) {
                    newWorksheetRecipient.add(
                        WorksheetSendTo(
                            "Email_opdrachtgever",
                            MainActivity.edit.opdrachtgever.werkbonmailto
                        )
                    )
                }

                if (emailClientAllowed) {
                    newWorksheetRecipient.add(
                        WorksheetSendTo(
                            "Email_klant",
                            MainActivity.edit.klant.werkbonmailto
                        )
                    )
                }
            }
            // Stored as a read-only copy, so the next initReceivers run starts from this filtered
            // list.
            MainActivity.edit.recievers =
                newWorksheetRecipient.toList()

            // Generate names string for view
            var receivers = ""
            for (worksheetReceiver in newWorksheetRecipient
            ) {
                if (receivers != "") {
                    receivers = "$receivers, "
                }
                receivers += getReceiverName(worksheetReceiver.name)
            }
            requireView().findViewById<TextView>(R.id.sendEmailReceivers).text =
                receivers
        }
    }

    /**
     * Shows the order's description in a scrollable TextView; gaining or losing focus marks the
     * order as changed, but the text is not copied back to the order here.
     */
    private fun initWorkDescription() {
        // Werk/opmerkingen
        requireView().findViewById<TextView>(R.id.sendWorkDescription).text =
            MainActivity.edit.workDescription
        requireView().findViewById<TextView>(R.id.sendWorkDescription).movementMethod =
            ScrollingMovementMethod()
        requireView().findViewById<TextView>(R.id.sendWorkDescription).onFocusChangeListener =
            View.OnFocusChangeListener { _, _ -> Helper.setChanged(context, "1") }
    }

    /**
     * Maps the four known recipient names to display strings; anything else, including an empty
     * name, falls through to cyrebex_unknown.
     */
    private fun getReceiverName(type: String): String {
        return when (type) {
            "Email_bedrijf" -> getString(R.string.company)
            "Email_opdrachtgever" -> getString(R.string.opdrachtgever)
            "Email_zelf" -> getString(R.string.myself)
            "Email_klant" -> getString(R.string.klant)
            else -> getString(R.string.cyrebex_unknown)
        }
    }

    /**
     * Acts only when the order has a non-empty worksheet_id: it saves the order under its current
     * status, then starts a single sync for databaseId converted to Int. It returns true in every
     * case.
     */
    private fun previewWorkOrder(): Boolean {
        // If current order is online then sync order
        if (MainActivity.edit != null && MainActivity.edit.worksheet_id != null && !MainActivity.edit.worksheet_id.isNullOrEmpty()) {
            DatabaseHelper.saveWorksheet(
                activity,
                MainActivity.edit.status,
                MainActivity.edit,
                false
            )
            SyncManager.startSingleSync(activity, false, MainActivity.edit.databaseId.toInt())
        }
        return true
    }

    /**
     * Sets the new status, deletes every row for the order's databaseId from the worksheet table
     * and six child tables, then inserts the whole order again through WorksheetToDatabase. The
     * deletes must come first, or the insert would leave duplicate rows.
     */
    override fun cyrebexBewaren(status: String, forceClear: Boolean) {
        MainActivity.edit.status = status
        val dbHelper = DatabaseHelper.getInstance(context)
        val db = dbHelper?.readableDatabase
        val deleteWorksheetQuery = "DELETE FROM WORKSHEETS WHERE _id = '" + MainActivity.edit.databaseId + "'"
        val deleteWorksheetMaterialsQuery =
            "DELETE FROM WORKSHEET_MATERIALEN WHERE worksheet_id = " + MainActivity.edit.databaseId
        val deleteWorksheetHoursQuery = "DELETE FROM WORKSHEET_UREN WHERE worksheet_id = " + MainActivity.edit.databaseId
        val deleteWorksheetClientsQuery = "DELETE FROM WORKSHEET_KLANTEN WHERE worksheet_id = " + MainActivity.edit.databaseId
        val deleteWorksheetFreeFieldsQuery =
            "DELETE FROM WORKSHEET_FREEFIELDS WHERE worksheet_id = " + MainActivity.edit.databaseId
        val deleteWorksheetImages = "DELETE FROM WORKSHEET_IMAGES WHERE woksheet_id = " + MainActivity.edit.databaseId
        val deleteWorksheetDocuments =
            "DELETE FROM WORKSHEET_DOCUMENTS WHERE worksheet_id = " + MainActivity.edit.databaseId

        // Each statement runs only when a database was obtained; with a null helper the deletes
        // are skipped but the insert still runs.
        db?.execSQL(deleteWorksheetQuery)
        db?.execSQL(deleteWorksheetMaterialsQuery)
        db?.execSQL(deleteWorksheetHoursQuery)
        db?.execSQL(deleteWorksheetClientsQuery)
        db?.execSQL(deleteWorksheetFreeFieldsQuery)
        db?.execSQL(deleteWorksheetImages)
        db?.execSQL(deleteWorksheetDocuments)

        // Insert the worksheet again
        val id = DatabaseHelper.WorksheetToDatabase(
            context, MainActivity.edit
        )

        // With forceClear the shared order and stored worksheet are cleared and MainActivity
        // switches to the column position given by the layout_frame_column_position_Overview
        // string, parsed as Int.
        if (forceClear) {
            MainActivity.edit = null

            Helper.clearWorksheet(requireActivity())

            //Ga naar overview
            if (isAdded && activity != null && requireActivity().getString(R.string.layout_frame_column_position_Overview) != null
            ) {
                val target: Int =
                    requireActivity().getString(R.string.layout_frame_column_position_Overview).toInt()
                (activity as MainActivity?)!!.switchFragement(target)
            }
        } else {
            //Zet cyrebex status naar change
            MainActivity.edit.setChanged(true)
            // The insert may give a new row id, so it replaces databaseId, which later deletes and
            // syncs then use.
            MainActivity.edit.databaseId = "" + id
        }
    }

}
