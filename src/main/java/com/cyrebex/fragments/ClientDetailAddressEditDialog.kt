/*
 * Shows a bottom sheet pre-filled from the required "selectedAddress" argument. On save it builds
 * a new CustomerAddress from the edited fields that keeps the original's code and debtorNo.
 * saveAddress sends the JSON to SendClientAddress when online and writes the address locally
 * through saveFields on both paths, generating a code offline when none exists. onClick then
 * notifies the listener registered with setListener with null and dismisses the sheet, whatever
 * the outcome of the save.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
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

class ClientDetailAddressEditDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener {

    /**
     * onClick calls this with null after every save tap, including taps where the local write
     * failed.
     */
    interface OnSaveAddressListener {
        /**
         * Triggered when an address is saved.
         */
        fun onItemClick(item: String?)
    }

    /**
     * Loaded from arguments in onViewCreated; its code and debtorNo are carried onto the rebuilt
     * address.
     */
    private var selectedAddress: CustomerAddress? = null
    private var onSaveAddressListener: OnSaveAddressListener? = null

    // 1. Override onCreateView() to inflate your desired layout
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_client_address_edit, container, false)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Configured on show, once the container view exists: fully expanded, with no collapsed
        // state and no dragging; peek height keeps its default here.
        dialog.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheetInternal = d.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
            BottomSheetBehavior.from(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheetInternal).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheetInternal).isHideable = true
            BottomSheetBehavior.from(bottomSheetInternal).isDraggable = false
        }
        return dialog
    }

    // 2. Override onViewCreated() to modify the above layout
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "selectedAddress" argument is required; it must be read before initEditAddress,
        // which fills the fields from it.
        selectedAddress = arguments!!.getSerializable("selectedAddress") as CustomerAddress
        initEditAddress()

        val closeBtn = requireView().findViewById<ImageView>(R.id.closeBtn)
        closeBtn.setSafeOnClickListener { dismiss() }

        val save = requireView().findViewById<TextView>(R.id.saveBtn)
        save.setOnClickListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a detached host gets no callback; onClick checks for null.
        onSaveAddressListener = null
    }

    fun setListener(listener: OnSaveAddressListener) {
        onSaveAddressListener = listener
    }

    /**
     * Only name, street, zip and city are shown; other fields of the original cannot be edited
     * here.
     */
    private fun initEditAddress() {
        val address = selectedAddress
        if (address != null) {
            requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressName)
                .setText(address.name)
            requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressStreet)
                .setText(address.address)
            requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressZip)
                .setText(address.zipcode)
            requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressCity)
                .setText(address.city)
        }
    }

    /**
     * Builds a new object instead of editing selectedAddress, so fields not on screen, such as the
     * remark, are not copied over.
     */
    private fun saveAddress() {
        val address = CustomerAddress()
        address.setName(requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressName).text.toString())
        address.address = requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressStreet).text
            .toString()
        address.zipcode = requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressZip).text.toString()
        address.city = requireView().findViewById<ClearableEditText>(R.id.clientAddressEditAddressCity).text.toString()
        // Latitude and longitude are reset to empty strings on every save.
        address.latitude = ""
        address.longitude = ""
        if (selectedAddress != null) {
            val addressCode = selectedAddress!!.code
            if (addressCode != null) {
                address.code = addressCode
            }
        }
        val gson = Gson()
        if (isNetworkAvailable) {
            // SendClientAddress gets null instead of an activity, and the local write runs right
            // after without waiting for the send.
            SendClientAddress(null).execute(gson.toJson(address))
            saveFields(address)
        } else {
            // Only an empty string triggers a code here. saveFields later replaces it with
            // selectedAddress's code when that code is non-null, and a null code falls through to
            // saveFields' own generation.
            if (address.code == "") {
                address.code = "RAND_" + ((Math.random() * 9000f).toInt() + 1000)
            }
            saveFields(address)
        }
    }

    /**
     * Requires an attached context; online means an active network that reports connected.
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
        // Both branches of saveAddress end here, and nothing is written while selectedAddress is
        // null. A non-empty code updates the existing row. Otherwise a code in 1000..9999 is
        // generated, for example 0.25 gives 2250 + 1000, or "RAND_3250", and the row is inserted.
        // A failed write only shows a toast and leaves the sheet open.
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
        saveAddress()
        if (onSaveAddressListener != null) {
            onSaveAddressListener!!.onItemClick(null)
        }
        // Runs even when saveFields failed and left the sheet open, so the sheet closes after
        // every save tap.
        dismiss()
    }

}
