/*
 * Shows a bottom sheet where a new customer is entered, then validates, stores and reports the
 * entry. A tap on the save button runs onClick, then saveNewClient, which calls validateFields,
 * picks a path with isNetworkAvailable and writes the record through saveFields. On success it
 * calls the registered OnCustomerAddedListener and dismisses the sheet. The only state shared
 * between calls is that listener, so setListener must run before saving for the caller to be
 * notified. The listener is cleared again in onDetach.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.activities.CustomerListDialog
import com.cyrebex.asynctasks.SendNewClientAsyncTask
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient

/**
 * Implements View.OnClickListener so the fragment itself can be the save button's click handler.
 */
class ClientInfoAddDialog() : RoundedBottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Calls on this field use ?. so a sheet with no listener still saves, just without a callback.
     */
    private var onCustomerAddedListener: OnCustomerAddedListener? = null

    interface OnCustomerAddedListener {
        fun onCustomerAdded(client: CustomerClient)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.dialog_client_info_add, container, false)

        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens instead of being
        // overlapped by it.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The behavior is configured in the show listener because design_bottom_sheet must already
        // be in the dialog's layout; the !! throws if it is not found.
        dialog.setOnShowListener { di ->
            val bottomSheetDialog = di as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            (bottomSheet as FrameLayout).let {
                // Opens fully expanded, and skipCollapsed means that hiding never stops at a peek
                // height.
                BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
                BottomSheetBehavior.from(it).skipCollapsed = true
                BottomSheetBehavior.from(it).isHideable = true
                // With dragging off, the user cannot swipe the sheet away, so it closes through
                // the close icon, a back press or a dismiss call.
                BottomSheetBehavior.from(it).isDraggable = false
            }
        }
        return dialog
    }

    /**
     * Each overload stores the screen passed in as the OnCustomerAddedListener it implements.
     */
    fun setListener(listener: ClientsOverview) {
        onCustomerAddedListener = listener
    }

    fun setListener(listener: CustomerListDialog) {
        onCustomerAddedListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val exitBtn = view.findViewById<ImageView>(R.id.closeBtn)
        // The close icon dismisses without saving anything.
        exitBtn.setSafeOnClickListener {
            dismiss()
        }

        // requireView() is safe to call here because onViewCreated runs after the view exists.
        requireView().findViewById<TextView>(R.id.saveBtn).setOnClickListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Releases the calling screen so a detached sheet never calls back into it.
        onCustomerAddedListener = null
    }

    private fun saveNewClient() {

        // The object is built before validation and is simply dropped if any check fails.
        val client = CustomerClient()

        // Check fields
        if (validateFields()) {
            // Create client object from fields and save it
            client.city = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddCity).text.toString()
            client.contact = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddContact).text.toString()
            client.debtorno = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddDebtorNr).text.toString()
            client.email = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddMail).text.toString()
            client.extra = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddExtra).text.toString()
            client.name = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddCustomerName).text.toString()
            client.phone = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddPhone).text.toString()
            client.street = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddStreet).text.toString()
            client.zip = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddZip).text.toString()
            client.kvkNumber = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddKvK).text.toString()
            client.vatNumber = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddVat).text.toString()
            // streetno is always saved empty, and the whole street text goes into street.
            client.streetno = ""
            client.werkbonmailto = requireView().findViewById<ClearableEditText>(R.id.clientInfoAddWorkorderMail).text.toString()

            // Generate random debterNo
            if (client.debtorno == "" && !isNetworkAvailable()) {
                // Math.random() is in [0,1), so this gives 1000..9999; for example 0.5 gives 4500
                // + 1000 = 5500 and the number "RAND_5500". This happens only offline with an
                // empty debtor number, while online an empty number is kept as is.
                val ran = (Math.random() * 9000).toInt() + 1000
                client.debtorno = "RAND_$ran"
            }

            // Online, the record is first saved locally without a success message, and then a
            // SendNewClientAsyncTask is created for it.
            if (isNetworkAvailable()) {
                // Check if debterNo already exists, save data local if not
                if (!saveFields(false, client)) {
                    // On a duplicate debtor number the sheet stays open so the user can change it.
                    return
                } else {
                    SendNewClientAsyncTask(client, context, true)

                    onCustomerAddedListener?.onCustomerAdded(client)
                    dialog?.dismiss()
                }
            } else {
                // Check if debterNo already exists, save data local if not
                if (saveFields(true, client)) {
                    onCustomerAddedListener?.onCustomerAdded(client)
                    dialog?.dismiss()
                }
            }
        }
    }

    /**
     * Returns false after showing a duplicate alert when the debtor number exists. Otherwise it
     * flags the client and adds it through DatabaseHelper.addKlant, then returns true. Comparing
     * with == true treats a null answer from checkClientExists as "does not exist".
     */
    private fun saveFields(showmessage: Boolean, selectedClient: CustomerClient): Boolean {
        // Open database
        val database = DatabaseHelper.getInstance(context)?.readableDatabase

        // Check if debterno exists
        if (DatabaseHelper.checkClientExists(context, selectedClient.debtorno) == true) {

            // With no context the builder is null, so no alert appears but the method still
            // returns false.
            val builder = context?.let { AlertDialog.Builder(it) }
            builder?.setTitle(getString(R.string.debtornr_exist_title))
            builder?.setMessage(getString(R.string.debtornr_exist))
                ?.setCancelable(false)
                ?.setPositiveButton(getString(R.string.cyrebex_accept_error)) { dialog, _ -> dialog.dismiss() }

            val alert: AlertDialog? = builder?.create()

            if (alert != null) {
                alert.show()
            }

            return false
        } else {

            // localContact is set before the insert so that the stored row carries it.
            selectedClient.localContact = 1

            // If the database could not be opened, the insert is skipped but true is still
            // returned.
            if (database != null) {
                DatabaseHelper.addKlant(selectedClient, database)
            }
            if (showmessage) {
                showContactSavedMessage(true)
            }

            return true
        }

    }

    private fun isNetworkAvailable(): Boolean {
        // The fragment must be attached: with a null context the cast to ConnectivityManager
        // throws.
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // A network counts as available only when one is active and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Shows the success text unless result is false, in which case the error text is shown; both
     * use a single close button.
     */
    private fun showContactSavedMessage(result: Boolean) {
        var messageText = context?.getString(R.string.client_save_success)
        if (!result) {
            messageText = context?.getString(R.string.client_save_error)
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setMessage(messageText)
            .setCancelable(false)
            .setPositiveButton(
                requireContext().getString(R.string.settings_close)
            ) { dialog, _ ->
                dialog.dismiss()
            }
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    /**
     * Declared as a member extension, so it can only be used inside this class; an empty string is
     * never valid.
     */
    fun String.isEmailValid(): Boolean {
        return !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

    /**
     * The checks run in order and the first one that fails shows its own alert and returns false,
     * so at most one alert appears. Customer name, zip and city are required, while both e-mail
     * fields are optional but must be valid when filled in.
     */
    private fun validateFields(): Boolean {
        return if (requireView().findViewById<ClearableEditText>(R.id.clientInfoAddCustomerName).text.toString() == "" ||
            requireView().findViewById<ClearableEditText>(R.id.clientInfoAddCustomerName).text.toString() == "" ||
            requireView().findViewById<ClearableEditText>(R.id.clientInfoAddZip).text.toString() == "" ||
            requireView().findViewById<ClearableEditText>(R.id.clientInfoAddCity).text.toString() == "") {

            // Message about missing required data.
            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            alertDialogBuilder.setTitle(getString(R.string.customers_missing_data))
            alertDialogBuilder.setMessage(getString(R.string.customers_missing_data_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.customers_close)) { dialog, _ ->
                        // Action for 'Close' Button
                        dialog.dismiss()
                    }

            // Create alert dialog box
            val alert: AlertDialog = alertDialogBuilder.create()
            alert.show()

            false
        } else if (requireView().findViewById<ClearableEditText>(R.id.clientInfoAddMail).text.toString() != "" &&
                (!requireView().findViewById<ClearableEditText>(R.id.clientInfoAddMail).text.toString().filterNot { it.isWhitespace() }.isEmailValid())) {
            // Custom message to enter correct email.
            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            alertDialogBuilder.setMessage(getString(R.string.customers_email_incorrect))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.customers_close)) { dialog, _ ->
                        // Action for 'Close' Button
                        dialog.dismiss()
                    }

            // Create alert dialog box
            val alert: AlertDialog = alertDialogBuilder.create()
            alert.show()

            false
        } else if (requireView().findViewById<ClearableEditText>(R.id.clientInfoAddWorkorderMail).text.toString() != "" &&
                (!requireView().findViewById<ClearableEditText>(R.id.clientInfoAddWorkorderMail).text.toString().filterNot { it.isWhitespace() }.isEmailValid())) {
            // Custom message to enter correct email.
            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            alertDialogBuilder.setMessage(getString(R.string.customers_email_send_to_incorrect))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.customers_close)) { dialog, _ ->
                        // Action for 'Close' Button
                        dialog.dismiss()
                    }

            // Create alert dialog box
            val alert: AlertDialog = alertDialogBuilder.create()
            alert.show()

            false
        } else {
            true
        }
    }

    /**
     * v is ignored because the save button is the only view using this handler.
     */
    override fun onClick(v: View?) {
        saveNewClient()
    }
}
