/*
 * A bottom sheet for adding a contact person to the customer passed as "selectedClient". Tapping
 * save runs onClick, which calls saveNewContact to read the name, phone and email fields. The name
 * is required. When a network is connected, the contact is sent as JSON through SendClientContact
 * and GetContacts is started; otherwise it is written to the local database with its local flag
 * set. onClick then notifies the listener with null and dismisses the sheet, but only when the
 * name is filled in.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.asynctasks.GetContacts
import com.cyrebex.asynctasks.SendClientContact
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact

/**
 * Implementing View.OnClickListener lets the save button be registered with this fragment, so taps
 * reach onClick.
 */
class ClientDetailContactpersonAddDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Set through setListener and cleared in onDetach.
     */
    private var onSaveNewContactListener: OnSaveNewContactListener? = null

    interface OnSaveNewContactListener {
        fun onItemClick(item: String?)
    }


    private var selectedCustomer: CustomerClient? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.dialog_client_contactperson_add, container,
            false
        )

        // SOFT_INPUT_ADJUST_RESIZE resizes the window when the keyboard opens, so the fields stay
        // reachable.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet's container view exists only after the dialog is shown, so its behavior is set
        // up in the show listener. It opens fully expanded, skips the collapsed state and cannot
        // be dragged. The non-null assertion throws if design_bottom_sheet is absent.
        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            val d = dialogInterface as BottomSheetDialog
            val bottomSheet: FrameLayout = d.findViewById(R.id.design_bottom_sheet)!!

            BottomSheetBehavior.from(bottomSheet).state =
                BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true
            BottomSheetBehavior.from(bottomSheet).isDraggable = false
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws when the "selectedClient" argument is missing.
        selectedCustomer =
            arguments!!.getSerializable("selectedClient") as CustomerClient

        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle)

        requireView().findViewById<ImageView>(R.id.closeBtn)
            .setSafeOnClickListener { dismiss() }

        // The save button uses the plain listener, so every tap goes to onClick.
        requireView().findViewById<TextView>(R.id.saveBtn).setOnClickListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        onSaveNewContactListener = null
    }

    fun setListener(listener: OnSaveNewContactListener) {
        this.onSaveNewContactListener = listener
    }

    private fun saveNewContact() {
        var contactPerson: CustomerContact? = CustomerContact("", "", "", "", "")

        contactPerson?.name =
            requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonName).text.toString()

        contactPerson?.phone =
            requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonPhone).text.toString()

        contactPerson?.email =
            requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonEmail).text.toString()

        if (selectedCustomer?.debtorno != null) {
            contactPerson?.debtorNo = selectedCustomer?.debtorno!!
        }

        // The non-null assertion on the text means a null editable throws instead of counting as
        // empty.
        if (requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonName).text?.length!! > 0) {
            //Send to the back office when online, otherwise store locally
            if (isNetworkAvailable()) {
                syncContactToBO()
                GetContacts(activity, false).execute()
            } else {
                saveContacts()
            }
        } else {
            requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonName).error =
                "Verplicht veld"
        }
    }

    //Send the new contact to the back office
    private fun syncContactToBO() {
        val gson = Gson()
        selectedCustomer?.let {
            // The constructor takes the debtor number, a second value passed here as an empty
            // string, then name, phone and email, all read directly from the fields.
            val customerContact =
                CustomerContact(
                    it.debtorno,
                    "",
                    requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonName).text.toString(),
                    requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonPhone).text.toString(),
                    requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonEmail).text.toString()
                )

            // Gson turns the contact's fields into a JSON string, which SendClientContact receives
            // as its execute argument.
            val jsonObject = gson.toJson(customerContact)

            SendClientContact(activity).execute(jsonObject)
        }
    }

    /**
     * Requires an attached context: with a null context the cast of null to ConnectivityManager
     * throws. activeNetworkInfo is null when no network is active, which gives false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    //Save the contact person locally
    private fun saveContacts() {
        val dbHelper = DatabaseHelper.getInstance(activity)
        val db = dbHelper?.readableDatabase

        if (selectedCustomer != null) {
            val customerContact =
                CustomerContact(
                    selectedCustomer!!.debtorno,
                    null,
                    requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonName).text.toString(),
                    requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonPhone).text.toString(),
                    requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonEmail).text.toString()
                )

            // Only this offline path sets the local-contact flag to 1.
            customerContact.setLocalContact(1)

            //Database transaction
            if (db != null) {
                // The insert is skipped when no database handle was obtained.
                DatabaseHelper.addContact(
                    customerContact,
                    db
                )
            }

            //Confirm that the contact was saved
            ToastHelper.makeText(context, getString(R.string.contact_saved)).show()
        }
    }

    /**
     * The listener is notified and the sheet is dismissed only when a name was entered; otherwise
     * the "Verplicht veld" error stays visible.
     */
    override fun onClick(v: View?) {
        saveNewContact()
        // Re-reading the name field tells whether saveNewContact stopped at the required-field
        // check.
        if (requireView().findViewById<ClearableEditText>(R.id.clientAddContactpersonName).text.isNullOrEmpty()) return
        // The listener always receives null, so it learns only that a save happened.
        onSaveNewContactListener?.onItemClick(null)
        dismiss()
    }
}
