/*
 * Shows a workflow step where the user picks which e-mail addresses a worksheet is sent to:
 * company, own, customer and client. Each row is a checkbox, and every row except company also has
 * an address input. Checked states and addresses are read from the shared MainActivity.edit and
 * MainActivity.helper objects, and listeners write them straight back while the user toggles or
 * types. onViewCreated works in a fixed order: restore checked states, attach listeners, fill
 * addresses, apply the step arguments for visibility and editability, then apply the worksheet
 * status lock. When the step is verified, the checked, non-empty addresses are gathered into
 * MainActivity.edit.recievers before the base check runs.
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorksheetSendTo
import com.cyrebex.workflow.MultiPaneWorkflowActivity

/**
 * Configured by the step arguments flowStepParameter1 to 4 and flowStepTitle; the data shown and
 * edited lives in MainActivity's shared objects, not in this fragment.
 */
class EmailStepFragment : BaseWorkflowFragment() {

    /**
     * Both default to false, so when the arguments carry no parameter 1 or 2 the customer or
     * client row stays hidden.
     */
    private var showEmailCustomer = false
    private var showEmailClient = false
    /**
     * Also default to false: without parameter 3 or 4 the customer or client checkbox and input
     * are disabled.
     */
    private var isEmailCustomerEditable = false
    private var isEmailClientEditable = false
    /**
     * Set in onCreateView; true only when the host is a MultiPaneWorkflowActivity, and then the
     * back button stays hidden.
     */
    private var isFlowMultiPane = false
    /**
     * Left empty when no flowStepTitle argument is given; the toolbar then keeps the title from
     * the layout.
     */
    private var stepTitle = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        isFlowMultiPane = this.activity is MultiPaneWorkflowActivity
        return inflater.inflate(R.layout.fragment_step_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A flag becomes true only when its argument equals the string "1"; any other value gives
        // false, and a missing argument leaves the default.
        arguments?.get("flowStepParameter1")?.let { showEmailCustomer = it == "1" }
        arguments?.get("flowStepParameter2")?.let { showEmailClient = it == "1" }
        arguments?.get("flowStepParameter3")?.let { isEmailCustomerEditable = it == "1" }
        arguments?.get("flowStepParameter4")?.let { isEmailClientEditable = it == "1" }

        arguments?.getString("flowStepTitle")?.let { stepTitle = it }

        if(stepTitle != "") {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }

        // Checked states are restored before the change listeners exist, so this restore neither
        // writes the flags back nor calls Helper.setChanged.
        initEmailCheckboxes()
        initEmailCheckboxChangeListener()
        // The text watchers are attached before initEmail fills the views, so those fills also run
        // the watchers, which write the same values back into the model.
        initEmailValueChangeListener()
        initEmail()
        // Must follow initEmail, because initEmail can set rows to VISIBLE and the step's show
        // flags have to override that.
        initEmailVisibility()
        // Applied after visibility. The status lock below then disables every field regardless of
        // these flags.
        initEmailEditable()
        // A hidden address input takes its labelled box (the TextInputLayout around it) with it.
        for (id in listOf(R.id.summaryOwnEmailInput, R.id.summaryCustomerEmailInput, R.id.summaryClientEmailInput)) view.findViewById<View>(id).let { (it.parent.parent as View).visibility = it.visibility }

        // Fields are locked when the worksheet has one of the listed statuses, or when shadowOrder
        // is "1" and the worksheet's owner is not the current worker's employee number.
        if (MainActivity.edit.status == "Verzonden" ||
            (MainActivity.edit.shadowOrder == "1" &&
                    MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr) ||
            MainActivity.edit.status == "Compleet" ||
            MainActivity.edit.status == "Nog te verzenden" ||
            MainActivity.edit.status == "Afgehandeld"
        ) {
            disableEmailFields()
        }

        // The back button is made visible only outside the multi-pane activity, and it hands off
        // to the activity's onBackPressed.
        if(!isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.emailBackButton).visibility = View.VISIBLE

            val textView = requireView().findViewById<TextView>(R.id.emailBackButton)
            textView.setSafeOnClickListener {
                this.activity?.onBackPressed()
            }
        }
    }

    /**
     * Rebuilds the recipient list from the current view before the base verification, so the list
     * reflects the latest checks and typed addresses.
     */
    override fun verifyStep(): Boolean {
        checkSelectedMail()
        return super.verifyStep()
    }

    /**
     * Each checkbox maps to its own flag on MainActivity.edit, stored as "1" or "0". Any toggle
     * marks the worksheet changed through Helper.setChanged. The company checkbox is disabled in
     * initEmailCheckboxes, so its listener fires only on changes made in code.
     */
    private fun initEmailCheckboxChangeListener() {
        requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            MainActivity.edit.emailCompanyChecked = if (isChecked) "1" else "0"
            Helper.setChanged(context, "1")
        }
        requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            MainActivity.edit.emailSelfChecked = if (isChecked) "1" else "0"
            Helper.setChanged(context, "1")
        }
        requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            MainActivity.edit.emailCustomerChecked = if (isChecked) "1" else "0"
            Helper.setChanged(context, "1")
        }
        requireView().findViewById<CheckBox>(R.id.summaryClientEmail).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            MainActivity.edit.emailClientChecked = if (isChecked) "1" else "0"
            Helper.setChanged(context, "1")
        }
    }


    /**
     * CheckBox is a TextView, so the first three watchers track checkbox labels, which initEmail
     * fills with addresses when editing is locked. The last three track the typed inputs. The
     * customer checkbox label has no watcher. Every watcher copies the full text on each change,
     * so the model always holds what is on screen.
     */
    private fun initEmailValueChangeListener() {
        requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                MainActivity.helper.customer.werkbonmailto = s.toString()
            }
            override fun afterTextChanged(s: Editable) {}
        })
        requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                MainActivity.edit.WORKSHEET_EMAIL_ZELF = s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        requireView().findViewById<CheckBox>(R.id.summaryClientEmail).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                MainActivity.edit.opdrachtgever.werkbonmailto = s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                MainActivity.edit.WORKSHEET_EMAIL_ZELF = s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                MainActivity.edit.klant.werkbonmailto = s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        requireView().findViewById<EditText>(R.id.summaryClientEmailInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                MainActivity.edit.opdrachtgever.werkbonmailto = s.toString()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Disables every checkbox and input but neither hides nor unchecks them. checkSelectedMail
     * reads only isChecked, so a stored selection still goes into the recipient list when the step
     * is verified.
     */
    private fun disableEmailFields() {
        requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).isEnabled = false
        requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).isEnabled = false
        requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).isEnabled = false
        requireView().findViewById<CheckBox>(R.id.summaryClientEmail).isEnabled = false
        requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).isEnabled = false
        requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).isEnabled = false
        requireView().findViewById<EditText>(R.id.summaryClientEmailInput).isEnabled = false
    }

    /**
     * Builds the recipient list in a fixed order: company, own, client, then customer, each tagged
     * with its key. A label address wins over a typed one. The input is used only when the label
     * is empty and the input is not, and then it is also written back to the model; for own it is
     * additionally passed to Helper.employeeEmail. Example: own checked, label empty, input filled
     * gives one Email_zelf entry holding the input text.
     */
    private fun checkSelectedMail() {
        val arrayList = ArrayList<WorksheetSendTo>()
        // The company row has no input, so only its label address can ever be used.
        if (requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).isChecked) {
            if (requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).text != "") {
                if (requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).text != "") {
                    arrayList.add(WorksheetSendTo("Email_bedrijf", requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).text.toString()))
                }
            }
        }

        if (requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).isChecked) {
            if (requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).text != "" || requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).text != null) {
                if (requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).text != "") {
                    if (requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).text != "") {
                        arrayList.add(WorksheetSendTo("Email_zelf", requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).text.toString()))
                    }
                } else {
                    // Reached only when the label is empty, which is the editable mode where
                    // initEmail put the address into the input rather than the label.
                    if (requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).text.toString() != "") {
                        arrayList.add(WorksheetSendTo("Email_zelf", requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).text.toString()))
                        Helper.employeeEmail(context, requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).text.toString())
                        MainActivity.edit.WORKSHEET_EMAIL_ZELF = requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).text.toString()
                    }
                }
            }
        }
        if (requireView().findViewById<CheckBox>(R.id.summaryClientEmail).isChecked) {
            if (requireView().findViewById<CheckBox>(R.id.summaryClientEmail).text != "" || requireView().findViewById<EditText>(R.id.summaryClientEmailInput).text != null) {
                if (requireView().findViewById<CheckBox>(R.id.summaryClientEmail).text != "") {
                    if (requireView().findViewById<CheckBox>(R.id.summaryClientEmail).text != "") {
                        arrayList.add(WorksheetSendTo("Email_opdrachtgever", requireView().findViewById<CheckBox>(R.id.summaryClientEmail).text.toString()))
                    }
                } else {
                    if (requireView().findViewById<EditText>(R.id.summaryClientEmailInput).text.toString() != "") {
                        arrayList.add(WorksheetSendTo("Email_opdrachtgever", requireView().findViewById<EditText>(R.id.summaryClientEmailInput).text.toString()))
                        // Stores the typed client address on the worksheet so it is kept after
                        // this step, not only sent.
                        MainActivity.edit.opdrachtgever.werkbonmailto = requireView().findViewById<EditText>(R.id.summaryClientEmailInput).text.toString()
                    }
                }
            }
        }
        if (requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).isChecked) {
            if (requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).text != "" || requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).text != null) {
                if (requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).text != "") {
                    if (requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).text != "") {
                        arrayList.add(WorksheetSendTo("Email_klant", requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).text.toString()))
                    }
                } else {
                    if (requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).text.toString() != "") {
                        arrayList.add(WorksheetSendTo("Email_klant", requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).text.toString()))
                        MainActivity.edit.klant.werkbonmailto = requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).text.toString()
                    }
                }
            }
        }
        // Replaces the whole list, so unchecked or empty rows drop out; with nothing usable the
        // list is empty.
        MainActivity.edit.recievers = arrayList
    }

    /**
     * Restores checked states from the stored "1"/"0" flags; any other stored value leaves the box
     * unchecked.
     */
    private fun initEmailCheckboxes() {
        val editWorksheet = MainActivity.edit

        if (editWorksheet != null) {
            // The user can never toggle the company checkbox; its checked state comes only from
            // the stored flag.
            requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).isEnabled = false
            requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).isChecked = editWorksheet.emailCompanyChecked == "1"
            requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).isChecked = editWorksheet.emailSelfChecked == "1"
            requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).isChecked = editWorksheet.emailCustomerChecked == "1"
            requireView().findViewById<CheckBox>(R.id.summaryClientEmail).isChecked = editWorksheet.emailClientChecked == "1"
        }
    }

    /**
     * Fills each row from the model according to the DISABLE_EDIT_EMAIL tablet setting, where "1"
     * means locked. For own, customer and client there are four cases. Address present and locked:
     * show it as the checkbox label and hide the input. Present and unlocked: pre-fill the input.
     * Absent and locked: hide the row. Absent and unlocked: show both, uncheck the box and set the
     * input's hint. Example: customer address empty and setting "0" gives a visible, unchecked box
     * and an empty input hinted with email_customer.
     */
    private fun initEmail() {
        //Bedrijf
        if (MainActivity.helper.customer.werkbonmailto != "") {
            // An empty company address leaves the label from the layout unchanged.
            requireView().findViewById<CheckBox>(R.id.summaryCompanyEmail).text = MainActivity.helper.customer.werkbonmailto
        }
        //User
        if (MainActivity.edit.WORKSHEET_EMAIL_ZELF != "") {
            if (Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") != null && Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") == "1") {
                requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).text = MainActivity.edit.WORKSHEET_EMAIL_ZELF
                requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).visibility = View.GONE
            } else {
                // Setting the text fires the input watcher, which writes the same value back to
                // WORKSHEET_EMAIL_ZELF.
                requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).setText(MainActivity.edit.WORKSHEET_EMAIL_ZELF)
            }
        } else {
            // With no own address and editing locked, the row is hidden but its stored checked
            // flag is left as it was.
            if (Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") != null && Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") == "1") {
                requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).visibility = View.GONE
            } else {
                requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).visibility = View.VISIBLE
                requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).visibility = View.VISIBLE

                // Unchecking here runs the checked listener attached earlier, so a box that was
                // restored as checked is saved as "0" and marks the worksheet changed.
                requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).isChecked = false
                (requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).parent.parent as TextInputLayout).hint = getString(R.string.own_email)
            }
        }
        //Klant
        if (MainActivity.edit.klant.werkbonmailto != "") {
            if (Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") != null && Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") == "1") {
                requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).text = MainActivity.edit.klant.werkbonmailto
                requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).visibility = View.GONE
            } else {
                requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).setText(MainActivity.edit.klant.werkbonmailto)
            }
        } else {
            if (Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") != null && Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") == "1") {
                requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).visibility = View.GONE
            } else {
                requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).visibility = View.VISIBLE
                requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).visibility = View.VISIBLE

                requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).isChecked = false
                (requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).parent.parent as TextInputLayout).hint = getString(R.string.email_customer)
            }
        }

        //Opdrachtgever
        if (MainActivity.edit.opdrachtgever.werkbonmailto != "") {
            if (Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") != null && Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") == "1") {
                requireView().findViewById<CheckBox>(R.id.summaryClientEmail).text = MainActivity.edit.opdrachtgever.werkbonmailto
                requireView().findViewById<EditText>(R.id.summaryClientEmailInput).visibility = View.GONE
            } else {
                requireView().findViewById<EditText>(R.id.summaryClientEmailInput).setText(MainActivity.edit.opdrachtgever.werkbonmailto)
            }
        } else {
            if (Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") != null && Helper.getTabletSetting(context, "DISABLE_EDIT_EMAIL") == "1") {
                requireView().findViewById<CheckBox>(R.id.summaryClientEmail).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.summaryClientEmailInput).visibility = View.GONE
            } else {
                requireView().findViewById<CheckBox>(R.id.summaryClientEmail).visibility = View.VISIBLE
                requireView().findViewById<EditText>(R.id.summaryClientEmailInput).visibility = View.VISIBLE

                requireView().findViewById<CheckBox>(R.id.summaryClientEmail).isChecked = false
                (requireView().findViewById<EditText>(R.id.summaryClientEmailInput).parent.parent as TextInputLayout).hint = getString(R.string.email_client)
            }
        }
    }

    /**
     * Hides the checkbox, input and divider line of the customer or client row when the step does
     * not enable it; the company and own rows are never affected here.
     */
    private fun initEmailVisibility() {
        if(!showEmailCustomer) {
            requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).visibility = View.GONE
            requireView().findViewById<View>(R.id.lineCustomer).visibility = View.GONE
        }
        if(!showEmailClient) {
            requireView().findViewById<CheckBox>(R.id.summaryClientEmail).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.summaryClientEmailInput).visibility = View.GONE
            requireView().findViewById<View>(R.id.lineClient).visibility = View.GONE
        }
    }

    /**
     * Disables rather than hides, so a row can stay visible but read-only. Nothing here re-enables
     * a field, so a field disabled earlier stays disabled.
     */
    private fun initEmailEditable() {
        if(!isEmailCustomerEditable) {
            requireView().findViewById<CheckBox>(R.id.summaryCustomerEmail).isEnabled = false
            requireView().findViewById<EditText>(R.id.summaryCustomerEmailInput).isEnabled = false
        }
        if(!isEmailClientEditable) {
            requireView().findViewById<CheckBox>(R.id.summaryClientEmail).isEnabled = false
            requireView().findViewById<EditText>(R.id.summaryClientEmailInput).isEnabled = false
        }
    }
}
