/*
 * Shows a bottom sheet that edits a contact person's name, phone and email and stores the result.
 * The caller passes the contact in the arguments under "selectedContactperson" and registers an
 * OnSaveContactListener. onViewCreated fills the three fields from that contact. Tapping save runs
 * saveContact, which builds a fresh CustomerContact from the fields, sends it as JSON when a
 * network is connected, and writes it to the local database through saveFields. The listener is
 * called only after that write.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.asynctasks.SendClientContact
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerContact

class ClientDetailContactpersonEditDialog : RoundedBottomSheetDialogFragment(),
    View.OnClickListener {

    //data
    private var selectedContactperson : CustomerContact? = null
    /**
     * Set by setListener before the dialog is shown and cleared in onDetach, so the dialog holds
     * no reference to its caller once detached.
     */
    private var onSaveContactListener: OnSaveContactListener? = null

    //override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        val view = inflater.inflate(R.layout.dialog_client_contactperson_edit, container, false)
        if (dialog != null && dialog!!.window != null)
            // The window resizes when the keyboard opens instead of the keyboard covering the
            // lower fields.
            dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet view exists only once the dialog is shown, so its behavior is set in the show
        // listener. The sheet opens fully expanded, skips the collapsed state and cannot be
        // dragged.
        dialog.setOnShowListener { dialogInterface ->
            val d = dialogInterface as BottomSheetDialog
            val bottomSheetInternal = d.findViewById<View>(R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from(bottomSheetInternal as FrameLayout).state =
                BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheetInternal).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheetInternal).isHideable = true
            BottomSheetBehavior.from(bottomSheetInternal).isDraggable = false
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast is to a non-null type, so this argument must be present. It is read before
        // initEditContactperson, which needs it to prefill the fields.
        selectedContactperson = requireArguments().getSerializable("selectedContactperson") as CustomerContact
        initEditContactperson()

        //click listeners
        val closeBtn = requireView().findViewById<ImageView>(R.id.closeBtn)
        closeBtn.setSafeOnClickListener {
            dismiss()
        }
        val saveBtn = requireView().findViewById<TextView>(R.id.saveBtn)
        saveBtn.setOnClickListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        onSaveContactListener = null
    }

    //listener
    fun setListener(listener: OnSaveContactListener) {
        onSaveContactListener = listener
    }
    /**
     * The only call in this code passes null as the item.
     */
    interface OnSaveContactListener {
        fun onItemClick(item: String?)
    }

    //functions
    private fun initEditContactperson() {
        selectedContactperson?.let {
            val editName = requireView().findViewById<ClearableEditText>(R.id.clientEditContactpersonName)
            editName.setText(it.name)
            val editPhone = requireView().findViewById<ClearableEditText>(R.id.clientEditContactpersonPhone)
            editPhone.setText(it.phone)
            val editEmail = requireView().findViewById<ClearableEditText>(R.id.clientEditContactpersonEmail)
            editEmail.setText(it.email)
        }
    }
    private fun saveContact() {
        // Name, phone and email are overwritten next, and the code is replaced only when the
        // original contact has one.
        val contact = CustomerContact("", "", "", "", "")
        contact.name = requireView().findViewById<ClearableEditText>(R.id.clientEditContactpersonName).text.toString()
        contact.phone = requireView().findViewById<ClearableEditText>(R.id.clientEditContactpersonPhone).text.toString()
        contact.email = requireView().findViewById<ClearableEditText>(R.id.clientEditContactpersonEmail).text.toString()
        selectedContactperson?.code?.let { contact.code = it }
        val gson = Gson()
        // Both branches end in saveFields with the same contact. An online save also first passes
        // the contact's JSON to SendClientContact.
        if (isNetworkAvailable()) {
            SendClientContact(null).execute(gson.toJson(contact))
            saveFields(contact)
        } else {
            // Offline, a contact without a code keeps the empty code, so saveFields updates the
            // client's own contact fields as the online path does.
            saveFields(contact)
        }
    }
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // No active network counts as offline, the same as a network that is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }
    private fun saveFields(contact: CustomerContact) {
        val helper = DatabaseHelper.getInstance(context)
        val database = helper?.readableDatabase
        // Every contact written below carries a local-contact value of 1.
        contact.setLocalContact(1)
        // When the dialog was opened without an original contact, nothing is written and no toast
        // appears.
        if (selectedContactperson != null) {
            selectedContactperson?.debtorNo?.let { contact.debtorNo = it }
            // This copies the original code back over the code set earlier. A contact without an
            // original code keeps the empty code set in saveContact.
            selectedContactperson?.code?.let { contact.code = it }

            try {
                // The code decides the write. A non-empty code updates the stored contact, and ""
                // updates the client's contact fields. A null code gets a generated code such as
                // "RAND_4821", with a number from 1000 to 9999, and the contact is inserted as
                // new.
                if (contact.code != null && contact.code != "") {
                    if (database != null) DatabaseHelper.updateContact(database, contact)
                } else {
                    if (contact.code == "") { // an empty code updates the client's own contact fields
                        if (database != null) DatabaseHelper.updateClientContact(database, contact)
                    } else {
                        contact.code = "RAND_" + (1000..9999).random().toString()
                        if (database != null) DatabaseHelper.addContact(contact, database)
                    }
                }
                ToastHelper.makeText(context, getString(R.string.adres_saved)).show()
                dismiss()
            } catch (e: Exception) {
                ToastHelper.makeText(context, getString(R.string.adres_saved_failed)).show()
            }
        }

    }

    //click listener
    override fun onClick(v: View?) {
        // The listener runs after saveContact has written to the database, so a caller that
        // reloads in onItemClick sees the new values.
        saveContact()
        onSaveContactListener?.onItemClick(null)
        dismiss()
    }
}
