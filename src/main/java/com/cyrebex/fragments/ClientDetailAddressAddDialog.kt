/*
 * Presents a full-height bottom sheet where the user types a new address for the client passed in
 * the "selectedClient" argument. It stores that address either by posting it to the server or by
 * writing it to the local database. A save tap runs addAddress, which checks the client and street
 * and builds a fresh CustomerAddress from the fields. It then picks a path by connectivity:
 * syncAddress serializes the address with Gson for SendClientAddress, while saveAddress writes it
 * locally and records failure in lastAddressSaveFailed. The host registers a listener through
 * setListener; the listener is notified with null after a save and cleared on detach.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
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
import com.cyrebex.asynctasks.SendClientAddress
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient

class ClientDetailAddressAddDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Every call from this class passes null, so the callback carries no address and serves only
     * as a signal.
     */
    interface OnAddNewAddressListener {
        /**
         * Triggered when a new address is saved.
         */
        fun onItemClick(item: String?)
    }

    /**
     * Read from the required "selectedClient" argument in onViewCreated; addAddress refuses to
     * save while it or its debtorno is null.
     */
    private var selectedClient: CustomerClient? = null
    /**
     * Replaced by a new CustomerAddress on every save attempt, so values from an earlier tap never
     * carry over.
     */
    private var selectedAddress: CustomerAddress? = null

    private var onAddNewAddressListener: OnAddNewAddressListener? = null

    // Set when the last local save of an address threw.
    private var lastAddressSaveFailed = false

    // 1. Override onCreateView() to inflate your desired layout
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_client_address_add, container, false)
        // Resizing the window for the keyboard keeps the lower fields and the save button
        // reachable while typing.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Behaviour is set on show, once the sheet's container view exists: the sheet opens fully
        // expanded, skips the collapsed state and cannot be dragged by the user.
        dialog.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheetInternal: FrameLayout =
                d.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
            BottomSheetBehavior.from(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheetInternal).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheetInternal).isHideable = true
            BottomSheetBehavior.from(bottomSheetInternal).isDraggable = false
            // Peek height becomes the whole screen height, for example 2400 px on a 2400-px-tall
            // display, so even a collapsed sheet would show at full height.
            BottomSheetBehavior.from(bottomSheetInternal).peekHeight = Resources.getSystem().displayMetrics.heightPixels
        }
        return dialog
    }

    // 2. Override onViewCreated() to modify the above layout
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // arguments!! throws when the sheet has no arguments, and the cast fails when
        // "selectedClient" is missing or is not a CustomerClient.
        selectedClient = arguments!!.getSerializable("selectedClient") as CustomerClient
        val closeBtn = requireView().findViewById<ImageView>(R.id.closeBtn)
        closeBtn.setSafeOnClickListener { dismiss() }

        val saveBtn = requireView().findViewById<TextView>(R.id.saveBtn)
        saveBtn.setOnClickListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the listener stops callbacks to a host that is no longer attached; addAddress
        // checks for null before calling it.
        onAddNewAddressListener = null
    }

    fun setListener(listener: ClientDetailAddressAddDialog.OnAddNewAddressListener) {
        onAddNewAddressListener = listener
    }

    /**
     * Copies selectedAddress into the edit-named fields and does nothing while selectedAddress is
     * null.
     */
    private fun initEditAddress() {
        selectedAddress?.let {
            requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressName)
                .setText(it.name)
            requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressStreet)
                .setText(it.address)
            requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressZip)
                .setText(it.zipcode)
            requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressCity)
                .setText(it.city)
        }
    }

    /**
     * Each validation failure stops with a toast or a field error and leaves the sheet open; the
     * fields are copied into selectedAddress only after both checks pass.
     */
    private fun addAddress() {
        selectedAddress = CustomerAddress()

        // Check client is selected
        if (selectedClient?.debtorno == null) {
            ToastHelper.makeText(activity, getString(R.string.no_customer_selected)).show()
            return
        }

        // Check street
        if (requireView().findViewById<ClearableEditText>(R.id.clientAddressAddAddressStreet).text
                .toString() == ""
        ) {
            // The check is an exact match against the empty string, so whitespace-only text counts
            // as a street.
            requireView().findViewById<ClearableEditText>(R.id.clientAddressAddAddressStreet)
                .error = getString(R.string.error_contact_code1)
            return
        }
        selectedAddress!!.setName(
            requireView().findViewById<ClearableEditText>(R.id.clientAddressAddAddressName).text
                .toString()
        )
        selectedAddress!!.address =
            requireView().findViewById<ClearableEditText>(R.id.clientAddressAddAddressStreet).text
                .toString()
        selectedAddress!!.city =
            requireView().findViewById<ClearableEditText>(R.id.clientAddressAddAddressCity).text
                .toString()
        selectedAddress!!.zipcode =
            requireView().findViewById<ClearableEditText>(R.id.clientAddressAddAddressZip).text
                .toString()
        selectedAddress!!.remark =
            requireView().findViewById<ClearableEditText>(R.id.clientAddressAddAddressNote).text
                .toString()
        // The address was just created, so this fills debtorNo from the client unless the
        // CustomerAddress constructor already set one.
        if (selectedAddress!!.debtorNo == null) {
            selectedAddress!!.debtorNo = selectedClient?.debtorno
        }
        // Online saves go only to the server and offline saves go only to the local database; an
        // online save fires the listener and closes the sheet without waiting for the outcome,
        // an offline save does so only when the local write did not fail.
        if (isNetworkAvailable) {
            syncAddress()
            if (onAddNewAddressListener != null) {
                onAddNewAddressListener!!.onItemClick(null)
            }
            dismiss()
        } else {
            // saveAddress sets or clears lastAddressSaveFailed before this check, so a failed
            // write keeps the sheet open with what the user typed.
            saveAddress(selectedAddress)
            if (!lastAddressSaveFailed) {
                if (onAddNewAddressListener != null) {
                    onAddNewAddressListener!!.onItemClick(null)
                }
                dismiss()
            }
        }
    }

    /**
     * Sets debtorNo from the client again, serializes the whole address with Gson and hands the
     * JSON to SendClientAddress with the hosting activity; does nothing when selectedClient is
     * null.
     */
    private fun syncAddress() {
        val gson = Gson()
        if (selectedClient != null) {
            selectedAddress!!.debtorNo = selectedClient?.debtorno
            val json = gson.toJson(selectedAddress)
            SendClientAddress(activity).execute(json)
        }
    }

    /**
     * Resets the failure flag first so an earlier tap's result cannot leak into this one. A
     * non-empty code means update; otherwise a code is generated and the row is inserted. Any
     * exception from the database calls sets the flag and shows the failure toast instead.
     */
    private fun saveAddress(address: CustomerAddress?) {
        lastAddressSaveFailed = false
        val databaseHelper = DatabaseHelper.getInstance(context)
        val db = databaseHelper?.readableDatabase
        if (address == null) return
        address.setLocalAddress(1)
        if (selectedClient != null) {
            try {
                if (address.code != null && address.code != "") {
                    if (db != null) {
                        DatabaseHelper.updateAddress(db, address)
                    }
                } else {
                    // Math.random() * 9000 truncated lies in 0..8999, so adding 1000 gives
                    // 1000..9999; a random value of 0.5 yields "RAND_5500".
                    address.code = "RAND_" + ((Math.random() * 9000f).toInt() + 1000)
                    if (db != null) {
                        DatabaseHelper.addAddress(db, address)
                    }
                }
                ToastHelper.makeText(context, getString(R.string.adres_saved)).show()
            } catch (e: Exception) {
                lastAddressSaveFailed = true
                ToastHelper.makeText(context, getString(R.string.adres_saved_failed)).show()
            }
        }
    }

    /**
     * Needs an attached context; only an active network that reports connected counts as online.
     */
    private val isNetworkAvailable: Boolean
        get() {
            val connectivityManager =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    /**
     * Save the address in the local database.
     */
    private fun saveFields(address: CustomerAddress) {
        // Takes debtorNo and code from selectedAddress where they are non-null, then updates or
        // inserts as saveAddress does and dismisses only after a successful write; nothing is
        // written while selectedAddress is null.
        val databaseHelper = DatabaseHelper.getInstance(context)
        val db = databaseHelper?.readableDatabase
        address.setLocalAddress(1)
        if (selectedAddress != null) {
            if (selectedAddress != null) {
                val debtor = selectedAddress!!.debtorNo
                if (debtor != null) {
                    address.debtorNo = debtor
                }
            }
            if (selectedAddress != null) {
                val addressCode = selectedAddress!!.code
                if (addressCode != null) {
                    address.code = addressCode
                }
            }
            try {
                if (address.code != null && address.code != "") {
                    if (db != null) {
                        DatabaseHelper.updateAddress(db, address)
                    }
                } else {
                    address.code = "RAND_" + ((Math.random() * 9000f).toInt() + 1000)
                    if (db != null) {
                        DatabaseHelper.addAddress(db, address)
                    }
                }
                ToastHelper.makeText(context, getString(R.string.adres_saved)).show()
                dismiss()
            } catch (e: Exception) {
                ToastHelper.makeText(context, getString(R.string.adres_saved_failed)).show()
            }
        }
    }

    // Save button is tapped
    override fun onClick(v: View) {
        addAddress()
    }

}
