/*
 * A bottom-sheet dialog edits a customer record passed in its arguments, prefilling the input
 * fields from it. Tapping save runs onClick, which validates the inputs, calls saveCustomer,
 * notifies the registered listener and closes the sheet. saveCustomer builds a fresh
 * CustomerClient from the inputs. When a network is connected it hands that client to
 * SendClientAsyncTask before writing locally; when offline it writes locally only, generating a
 * debtor number if none was entered. saveFields writes through DatabaseHelper, either updating
 * selectedClient or adding a new record, and then dismisses the dialog. The host must call
 * setListener to receive the save callback, and the listener is dropped in onDetach.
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
import androidx.appcompat.app.AlertDialog
import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.asynctasks.SendClientAsyncTask
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import java.util.regex.Pattern

/**
 * Implements View.OnClickListener so the save button can pass this fragment as its handler, which
 * routes every save tap through onClick.
 */
class ClientInfoEditDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Set only through setListener and cleared in onDetach. The callback uses a safe call, so a
     * save with no listener registered still completes silently.
     */
    private var onSaveCustomerListener: OnSaveCustomerListener? = null
    /**
     * Filled from the arguments in onViewCreated. The add branch of saveFields replaces it with
     * the newly created record.
     */
    private var selectedClient: CustomerClient? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {


        val view = inflater.inflate(R.layout.dialog_client_info_edit, container, false)

        // onCreateDialog has already run by this point, so the window exists. Resize mode shrinks
        // the sheet for the keyboard instead of letting the keyboard cover the lower inputs.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The design_bottom_sheet container exists only once the dialog is shown, so the behavior
        // is configured in the show listener rather than directly in onCreateDialog.
        dialog.setOnShowListener { di ->
            val d = di as BottomSheetDialog
            // The !! throws if the Material layout has no view with this id.
            val bottomSheet = d.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!

            // The sheet opens fully expanded and, with dragging off, cannot be swiped away. It
            // closes through closeBtn or a dismiss call.
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true
            BottomSheetBehavior.from(bottomSheet).isDraggable = false

        }

        return dialog

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must supply a CustomerClient under "selectedCustomer". With no arguments, the
        // !! throws; with the key missing, the non-null cast fails.
        selectedClient = arguments!!.getSerializable("selectedCustomer") as CustomerClient

        // Must run after selectedClient is assigned, and after the view exists, because it reads
        // both.
        initEditCustomer()

        val closeBtn: ImageView = requireView().findViewById(R.id.closeBtn)

        // Closing discards any edits, because nothing is written until save is tapped.
        closeBtn.setSafeOnClickListener {
            dismiss()
        }

        val saveBtn: TextView = requireView().findViewById(R.id.saveBtn)
        saveBtn.setOnClickListener(this)

    }

    override fun onDetach() {
        super.onDetach()
        onSaveCustomerListener = null
    }

    fun setListener(listener: OnSaveCustomerListener) {
        onSaveCustomerListener = listener
    }

    /**
     * Copies each field of selectedClient into its matching input, then decides whether the KvK
     * and VAT inputs may be edited. Nothing happens if selectedClient is null.
     */
    private fun initEditCustomer() {

        if (selectedClient != null) {
            val name: ClearableEditText = requireView().findViewById(R.id.clientInfoEditCustomerName)
            name.setText(selectedClient!!.name)

            val debtornr: ClearableEditText = requireView().findViewById(R.id.clientInfoEditDebtorNr)
            debtornr.setText(selectedClient!!.debtorno)

            val adress: ClearableEditText = requireView().findViewById(R.id.clientInfoEditStreet)
            adress.setText(selectedClient!!.street)

            val adress2: ClearableEditText = requireView().findViewById(R.id.clientInfoEditStreet)
            adress2.setText(selectedClient!!.street)

            val zip: ClearableEditText = requireView().findViewById(R.id.clientInfoEditZip)
            zip.setText(selectedClient!!.zip)

            val city: ClearableEditText = requireView().findViewById(R.id.clientInfoEditCity)
            city.setText(selectedClient!!.city)

            val phone: ClearableEditText = requireView().findViewById(R.id.clientInfoEditPhone)
            phone.setText(selectedClient!!.phone)

            val mobilephone: ClearableEditText = requireView().findViewById(R.id.clientInfoEditMobilePhone)
            mobilephone.setText(selectedClient!!.mobile)

            val mail: ClearableEditText = requireView().findViewById(R.id.clientInfoEditMail)
            mail.setText(selectedClient!!.email)

            val workordermail: ClearableEditText = requireView().findViewById(R.id.clientInfoEditWorkorderMail)
            workordermail.setText(selectedClient!!.werkbonmailto)

            val contact: ClearableEditText = requireView().findViewById(R.id.clientInfoEditContact)
            contact.setText(selectedClient!!.contact)

            val extra: ClearableEditText = requireView().findViewById(R.id.clientInfoEditExtra)
            extra.setText(selectedClient!!.extra)

            val kvkno: ClearableEditText = requireView().findViewById(R.id.clientInfoEditKvK)
            kvkno.setText(selectedClient!!.kvkNumber)

            val vatno: ClearableEditText = requireView().findViewById(R.id.clientInfoEditVat)
            vatno.setText(selectedClient!!.vatNumber)

            //Only allow editing the kvk/vat inputs while their values are null or empty
            if(selectedClient!!.kvkNumber != null){
                // For example, kvkNumber "" gives enabled = true, and any non-empty value gives
                // false, which locks the input.
                kvkno.isEnabled = selectedClient!!.kvkNumber == ""
            }
            else{
                kvkno.isEnabled = true
            }

            if(selectedClient!!.vatNumber != null){
                vatno.isEnabled = selectedClient!!.vatNumber == ""
            }
            else{
                vatno.isEnabled = true
            }
        }
    }

    /**
     * Only runs when validateFields accepts the input. It builds a separate CustomerClient for
     * sending, while saveFields rereads the inputs into its own record for the local database.
     */
    private fun saveCustomer(){

        if(validateFields()){

            val client = CustomerClient()

            client.name = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditCustomerName).text.toString()
            client.debtorno = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditDebtorNr).text.toString()
            client.street = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditStreet).text.toString()
            client.zip = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditZip).text.toString()
            client.city = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditCity).text.toString()

            client.phone = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditPhone).text.toString()
            client.mobile = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditMobilePhone).text.toString()

            client.email = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditMail).text.toString()
            client.werkbonmailto = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditWorkorderMail).text.toString()

            client.contact = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditContact).text.toString()

            client.kvkNumber = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditKvK).text.toString()
            client.vatNumber = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditVat).text.toString()

            client.extra = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditExtra).text.toString()

            // The street number is always sent blank; the whole address is read from the single
            // street input.
            client.streetno = ""

            if(selectedClient != null){
                // Carries the existing id over, so the sent client refers to the same record
                // rather than a new one.
                client.id = selectedClient!!.id
            }

            //Check for internet connection; if none, save to local database only
            if(isNetworkAvailable()){
                //Online: send client to the server
                SendClientAsyncTask(client, activity, true, "")
                //Save to local database
                saveFields(false)
            }
            else{
                //Offline: Save to local database only
                //If debtor number empty, generate a random debtornr
                if(client.debtorno == ""){
                    // Math.random() gives a value in [0, 1), so r is always between 1000 and 9999.
                    // For example, 0.5 * 9000 = 4500, plus 1000 gives 5500, which becomes
                    // "RAND_5500".
                    val r = (Math.random() * 9000).toInt() + 1000
                    client.debtorno = "RAND_$r"
                    // The generated number is written back into the input and the input is locked.
                    // Because saveFields rereads this input, it finds a non-empty value and reuses
                    // the same number instead of drawing a second one.
                    requireView().findViewById<ClearableEditText>(R.id.clientInfoEditDebtorNr).setText(client.debtorno)
                    requireView().findViewById<ClearableEditText>(R.id.clientInfoEditDebtorNr).isEnabled = false
                }
                saveFields(true)
            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        //Check for internet connection
        val connectivityManager: ConnectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the check returns false, which sends the caller down the offline
        // path.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
        return activeNetworkInfo.isConnected
    }


    /**
     * showmessage is true only on the offline path from saveCustomer. The db handle may be null,
     * in which case the database write is skipped but the message and dismiss still happen.
     */
    private fun saveFields(showmessage: Boolean) {

        val dbHelper = DatabaseHelper.getInstance(context)
        val db = dbHelper?.readableDatabase



        if(selectedClient != null){

            //update client fields
            if (selectedClient != null) {
                selectedClient!!.name = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditCustomerName).text.toString()

                //Generate a random debtor number if there is no internet connection and none was entered
                if(isNetworkAvailable() == false){
                    var debtorno = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditDebtorNr).text.toString()

                    if(debtorno == ""){
                        val r = (Math.random() * 9000).toInt() + 1000
                        debtorno = "RAND_$r"
                    }

                    selectedClient!!.debtorno = debtorno
                }
                else{
                    selectedClient!!.debtorno = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditDebtorNr).text.toString()
                }

                selectedClient!!.street = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditStreet).text.toString()
                selectedClient!!.zip = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditZip).text.toString()
                selectedClient!!.city = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditCity).text.toString()

                selectedClient!!.phone = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditPhone).text.toString()
                selectedClient!!.mobile = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditMobilePhone).text.toString()

                selectedClient!!.email = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditMail).text.toString()
                selectedClient!!.contact = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditContact).text.toString()

                selectedClient!!.werkbonmailto = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditWorkorderMail).text.toString()

                selectedClient!!.extra = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditExtra).text.toString()

                selectedClient!!.kvkNumber = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditKvK).text.toString()
                selectedClient!!.vatNumber = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditVat).text.toString()

                // A record already flagged as a local contact keeps its flag value of 1 when
                // updated.
                if (selectedClient!!.isLocalContact) {
                    selectedClient!!.setLocalContact(1)
                }

            }

            //Update client in local database
            if (selectedClient != null) {
                if (db != null) {
                    // Writes the edited selectedClient back through DatabaseHelper.updateKlant.
                    DatabaseHelper.updateKlant(db, selectedClient!!)
                }
            }
        }

        else{
            //Add new client with fields
            val clientInner = CustomerClient()
            // The new record becomes selectedClient, so the null check before addKlant below
            // passes.
            selectedClient = clientInner

            //Generate a random debtor number if there is no internet connection and none was entered
            if(isNetworkAvailable() == false){
                var debtorno = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditDebtorNr).text.toString()

                if(debtorno == ""){
                    val r = (Math.random() * 9000).toInt() + 1000
                    debtorno = "RAND_$r"
                }

                clientInner.debtorno = debtorno
            }
            else{
                clientInner.debtorno = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditDebtorNr).text.toString()
            }

            clientInner.name = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditStreet).text.toString()
            clientInner.street = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditStreet).text.toString()
            clientInner.zip = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditZip).text.toString()
            clientInner.city = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditCity).text.toString()

            clientInner.phone = requireView().findViewById<TextView>(R.id.clientInfoPhone).text.toString()
            clientInner.email = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditMail).text.toString()
            clientInner.contact = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditContact).text.toString()
            clientInner.werkbonmailto = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditWorkorderMail).text.toString()
            clientInner.extra = requireView().findViewById<ClearableEditText>(R.id.clientInfoEditExtra).text.toString()

            // Every record created in this branch is marked as a local contact with the value 1.
            clientInner.setLocalContact(1)
            //Add customer to database
            if (selectedClient != null) {
                if (db != null) {
                    // Inserts the new record through DatabaseHelper.addKlant.
                    DatabaseHelper.addKlant(selectedClient!!, db)
                }
            }
        }

        if(showmessage) showContactSavedMessage(true)
        // Closes the sheet after every local save, whether or not a message was shown.
        dismiss()

    }

    /**
     * The result flag picks the success or error text. Every call in this class passes true.
     */
    private fun showContactSavedMessage(result: Boolean) {
        var feedback = context?.getString(R.string.client_save_success)

        if (!result) {
            feedback = context?.getString(R.string.client_save_error)
        }

        //Confirmation dialog
        val builder = AlertDialog.Builder(requireContext())
        builder
            .setMessage(feedback)
            .setCancelable(false)
            .setPositiveButton(requireContext().getString(R.string.settings_close)) { dialog, _ -> dialog.dismiss() }

        val alert = builder.create()
        alert.show()
    }


    private fun validateFields(): Boolean {

        val regex = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$"
        val pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
        val matcherClient = pattern.matcher(requireView().findViewById<ClearableEditText>(R.id.clientInfoEditMail).text.toString())
        val matcherWorkorder = pattern.matcher(requireView().findViewById<ClearableEditText>(R.id.clientInfoEditWorkorderMail).text.toString())

        // The customer name, zip and city must all be non-empty. The other inputs may be left
        // blank.
        if (requireView().findViewById<ClearableEditText>(R.id.clientInfoEditCustomerName).text.toString() != ""
            && requireView().findViewById<ClearableEditText>(R.id.clientInfoEditCustomerName).text.toString() != "" && requireView().findViewById<ClearableEditText>(R.id.clientInfoEditZip).text.toString() != ""
            && requireView().findViewById<ClearableEditText>(R.id.clientInfoEditCity).text.toString() != "") {

            // A blank mail input is accepted; only a non-empty value has to match the pattern.
            if (requireView().findViewById<ClearableEditText>(R.id.clientInfoEditMail).text.toString() != ""
                && !matcherClient.matches()
            ) {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setMessage(getString(R.string.customers_email_incorrect))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.customers_close)) { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()

                alert.show()

                return false
            }

            // check email for sending workorders
            if (requireView().findViewById<ClearableEditText>(R.id.clientInfoEditWorkorderMail).text.toString() != "" && !matcherWorkorder.matches()) {

                // The work order address gets its own message, so the user can tell which of the
                // two mail inputs was rejected.
                val builder = AlertDialog.Builder(requireActivity())
                builder.setMessage(getString(R.string.customers_email_send_to_incorrect))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.customers_close)) { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()

                alert.show()

                return false

            }
            // Each failing check shows its own alert and returns false, so reaching this line
            // means all checks passed.
            return true
        }
        else {
            // Any missing required field lands here, and one generic missing-data alert is shown.
            val builder = AlertDialog.Builder(requireActivity())

            builder.setTitle(getString(R.string.customers_missing_data))
            builder.setMessage(getString(R.string.customers_missing_data_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.customers_close)) { dialog, _ -> dialog.dismiss() }
            val alert = builder.create()

            alert.show()


            return false

        }

    }

    /**
     * Runs the listener and dismisses only when validateFields accepted the input; a rejected
     * input keeps the dialog open.
     */
    override fun onClick(v: View?) {
        if (!validateFields()) return
        saveCustomer()

        // The listener receives null rather than the saved client, so the host must reload its
        // data itself.
        onSaveCustomerListener?.onItemClick(null)

        dismiss()
    }

    /**
     * A single callback fired after each successful save from onClick. Its argument is always null
     * here.
     */
    interface OnSaveCustomerListener {
        fun onItemClick(item: String?)
    }
}
