/*
 * Builds an edit form for the customer, and for the principal when one is set, of the worksheet in
 * MainActivity.edit. Each editable field is registered with a setter that writes into that
 * CustomerClient. Its tag holds the last saved text. Saving compares each field's text with its
 * tag, writes only the differences, marks the worksheet changed and posts the SAVED fragment
 * result. Back, detail back, onStop and verifyStep all call the same save, and the tags keep
 * repeated calls from saving twice.
 */
package com.cyrebex.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.activities.DetailActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.objects.CustomerClient
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Edits the customer and principal data held on the worksheet in MainActivity.edit; also the
 * CUSTOMER workflow step. Changes are written back and saved on back, stop and verify.
 */
class WorksheetClientInfoEditFragment : BaseWorkflowFragment(), MultiPaneActivity.OnBackPressedListener,
    DetailActivity.OnDetailsBackPressedListener {

    /**
     * Only editable fields are listed, so read-only ones are never written back.
     */
    private val fields = ArrayList<Pair<EditText, (String) -> Unit>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_worksheet_client_info_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val w = MainActivity.edit
        // Without a worksheet in MainActivity.edit there is nothing to edit, so the host activity
        // is closed.
        if (w == null) { activity?.finish(); return }
        val isFlow = arguments?.getBoolean("isFlow") == true
        view.findViewById<TextView>(R.id.clientInfoEditTitle).text = arguments?.getString("flowStepTitle") ?: ""
        val backBtn = view.findViewById<TextView>(R.id.clientInfoEditBackBtn)
        // Hidden inside a workflow; there the host handles navigation.
        backBtn.visibility = if (isFlow || activity is MultiPaneWorkflowActivity) View.GONE else View.VISIBLE
        backBtn.setSafeOnClickListener { activity?.onBackPressed() }

        // Another worker's shadow order and closed worksheets are shown but not editable.
        val editable = !(w.status == "Verzonden" || w.status == "Compleet" || w.status == "Nog te verzenden" || w.status == "Afgehandeld" ||
                (w.shadowOrder == "1" && w.worksheetOwner != MainActivity.helper.worker.employeeNr))
        val container = view.findViewById<LinearLayout>(R.id.clientInfoEditContainer)
        // A missing customer gets an empty one, so its fields can be filled and written into it.
        if (w.klant == null) w.klant = CustomerClient()
        addClient(container, R.string.client_edit_customer, w.klant, editable)
        // The principal section appears only when the worksheet has one.
        if (w.opdrachtgever != null) addClient(container, R.string.client_edit_principal, w.opdrachtgever, editable)
    }

    private fun addClient(container: LinearLayout, title: Int, c: CustomerClient, editable: Boolean) {
        container.addView(TextView(context).apply { setText(title); setTypeface(typeface, Typeface.BOLD) })
        addField(container, R.string.client_edit_name, c.name, editable) { c.name = it }
        addField(container, R.string.client_edit_street, c.street, editable) { c.street = it }
        addField(container, R.string.client_edit_streetno, c.streetno, editable) { c.streetno = it }
        addField(container, R.string.client_edit_zip, c.zip, editable) { c.zip = it }
        addField(container, R.string.client_edit_city, c.city, editable) { c.city = it }
        addField(container, R.string.client_edit_phone, c.phone, editable) { c.phone = it }
        addField(container, R.string.client_edit_email, c.email, editable) { c.email = it }
        addField(container, R.string.client_edit_contact, c.contact, editable) { c.contact = it }
    }

    private fun addField(container: LinearLayout, hint: Int, value: String?, editable: Boolean, setter: (String) -> Unit) {
        // The label stays above the field once it is filled.
        val label = TextInputLayout(requireContext()).apply { setHint(getString(hint)) }
        // The tag starts as the shown text, with null as "", so an untouched field never counts as
        // changed.
        val edit = TextInputEditText(label.context).apply { setText(value ?: ""); tag = value ?: ""; isEnabled = editable }
        label.addView(edit)
        container.addView(label)
        if (editable) fields.add(edit to setter)
    }

    /** Writes the fields that changed back to the worksheet and saves it. */
    private fun saveClientInfo() {
        val w = MainActivity.edit ?: return
        // Without editable fields or a view there is nothing to read.
        if (fields.isEmpty() || view == null) return
        var changed = false
        for ((edit, setter) in fields) {
            // With tag "Utrecht" and text "Utrecht " the setter writes "Utrecht " and the tag
            // becomes "Utrecht ", so a later onStop finds no change.
            if (edit.tag != edit.text.toString()) { setter(edit.text.toString()); edit.tag = edit.text.toString(); changed = true }
        }
        // Tells the customer info under this editor to show the saved values.
        if (changed) { w.setChanged(true, true, false, context); parentFragmentManager.setFragmentResult(SAVED, Bundle()) }
    }

    /**
     * Saves first, then returns false.
     */
    override fun onBackPressed(): Boolean { saveClientInfo(); return false }

    override fun onDetailBackPressed(): Boolean { saveClientInfo(); return false }

    /**
     * Also saves when the screen goes away without back, such as when the app is left.
     */
    override fun onStop() {
        super.onStop()
        saveClientInfo()
    }

    override fun verifyStep(): Boolean {
        // The step always passes; it only saves the form before moving on.
        saveClientInfo()
        return true
    }

    companion object {
        /**
         * Key of the fragment result posted on the parent fragment manager after a save with
         * changes.
         */
        const val SAVED = "clientInfoSaved"
    }
}
