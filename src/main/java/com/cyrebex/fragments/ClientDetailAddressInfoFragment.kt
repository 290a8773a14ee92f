/*
 * Shows one customer address, taken from the "selectedAddress" and "selectedClient" fragment
 * arguments, and wires the screen's buttons to other screens: the history dialog, the address
 * overview, a maps app and the edit dialog. The arguments must be present before onViewCreated,
 * which reads them, fills the three text views and registers the click handlers. Every view lookup
 * goes through requireView, so these helpers work only while the view exists. When the edit dialog
 * reports a save through onItemClick, the address is reloaded from the database by its code and
 * the texts and action bar title are redrawn.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient

/**
 * Implementing the edit dialog's save listener lets editAddress pass this fragment to the dialog,
 * so a save comes back through onItemClick.
 */
class ClientDetailAddressInfoFragment : Fragment(),
    ClientDetailAddressEditDialog.OnSaveAddressListener {

    /**
     * Held from setListener until onDetach clears it, so the fragment keeps no reference to its
     * host once detached.
     */
    private var onAddressEdittedListener: OnAddressEdittedListener? = null

    interface OnAddressEdittedListener {
        fun onAddressEditted()
    }

    /**
     * Starts as the argument and is replaced by whatever the database lookup in refreshClientData
     * returns.
     */
    private var customerAddress: CustomerAddress? = null
    private var customerClient: CustomerClient? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(
            R.layout.fragment_details_address_info,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The non-null assertion throws when no arguments were set, and the cast throws when the
        // key is missing, since null cannot be cast to a non-null type.
        customerAddress =
            arguments!!.getSerializable("selectedAddress") as CustomerAddress

        customerClient =
            arguments!!.getSerializable("selectedClient") as CustomerClient

        // These steps run here, not in onCreateView, because they call requireView, which only
        // works once onCreateView has returned the view.
        initInformation()
        initClickListeners()
        checkHistoryEnabled()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDetach() {
        super.onDetach()
        onAddressEdittedListener = null
    }

    fun setListener(listener: OnAddressEdittedListener) {
        this.onAddressEdittedListener = listener
    }

    private fun initInformation() {

        if (customerAddress != null) {
            requireView().findViewById<TextView>(R.id.clientAddressInfoName).text =
                customerAddress!!.name

            // For example, address "Main St 1", zipcode "12345" and city "Springfield" show as
            // "Main St 1 \n12345 Springfield", with the city on the second line.
            requireView().findViewById<TextView>(R.id.clientAddressInfoAddress).text =
                customerAddress!!.address + " \n" + customerAddress!!.zipcode + " " +
                        customerAddress!!.city

            requireView().findViewById<TextView>(R.id.clientAddressInfoNote).text =
                customerAddress!!.remark
        }
    }

    /**
     * Only the exact string "1" hides the history button; a missing setting or any other value
     * shows it.
     */
    private fun checkHistoryEnabled() {
        //Hide History if setting isconfigured for tablet
        if (Helper.getTabletSetting(context, "DISABLE_HISTORY") != null && Helper.getTabletSetting(
                context,
                "DISABLE_HISTORY"
            ) == "1"
        ) {
            requireView().findViewById<LinearLayout>(R.id.clientInfoHistoryBtn).visibility =
                View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.clientInfoHistoryBtn).visibility =
                View.VISIBLE
        }
    }

    private fun editAddress() {
        val clientAddressEditDialog =
            ClientDetailAddressEditDialog()

        // The listener is registered before show so that a save in the dialog reaches onItemClick
        // and then refreshClientData.
        clientAddressEditDialog.setListener(this)
        val bundle = Bundle()
        // Without an address the dialog receives an empty bundle.
        if (customerAddress != null) {
            bundle.putSerializable("selectedAddress", customerAddress)
        }
        clientAddressEditDialog.arguments = bundle
        clientAddressEditDialog.show(childFragmentManager, "EditClientAddressDialog")

        clientAddressEditDialog.dialog?.setOnDismissListener {
            Toast.makeText(context, "HOIOI", Toast.LENGTH_LONG).show()
        }
    }

    private fun initClickListeners() {

        //SHOW HISTORY
        requireView().findViewById<LinearLayout>(R.id.clientInfoHistoryBtn).setSafeOnClickListener {
            showHistory()
        }

        //BACK BUTTON TO OVERVIEW PAGE
        requireView().findViewById<Button>(R.id.clientAddressInfoBack).setSafeOnClickListener {
            goBackToOverview()
        }

        //SHOW ADDRESS ON GOOGLE/APPLE maps
        requireView().findViewById<TextView>(R.id.clientAddressInfoAddress).setSafeOnClickListener {
            onAddressClicked()
        }

        //EDIT CUSTOMER DETAILS
        requireView().findViewById<FloatingActionButton>(R.id.editAddressFloatingBtn)
            .setSafeOnClickListener {
                editAddress()
            }
    }

    /**
     * The history dialog gets the customer, the address code and a fromAddress flag of true; each
     * value is put only when its source is non-null. The method always returns true, and its
     * caller ignores the result.
     */
    private fun showHistory(): Boolean {
        val historyDialog = ClientHistoryDialog()

        val bundle = Bundle()
        if (customerClient != null) {
            bundle.putSerializable("selectedCustomer", customerClient)
        }

        if (customerAddress != null) {
            bundle.putString("addressCode", customerAddress!!.code)
        }

        bundle.putBoolean("fromAddress", true)

        historyDialog.arguments = bundle

        historyDialog.show(childFragmentManager, "ShowClientHistoryDialog")

        return true
    }

    private fun refreshClientData() {

        // Passes the current code to the lookup; if no address is held, the code passed is null.
        customerAddress =
            DatabaseHelper.getCustomerAddress(context, customerAddress?.code)

        initInformation()

        // The title is updated only when the host is MainActivity.
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarTitle(customerAddress?.name)
        }
    }

    private fun goBackToOverview() {

        val goToAddressOverviewFragment = ClientDetailsAddressesOverviewFragment()

        // Handing on the same arguments bundle gives the overview the same selected client and
        // address keys this fragment received.
        goToAddressOverviewFragment.arguments = arguments

        // The overview replaces this fragment in clientAddressRootContainer without a back stack
        // entry.
        activity!!
            .supportFragmentManager
            .beginTransaction()
            .replace(R.id.clientAddressRootContainer, goToAddressOverviewFragment, "findThisFragment")
            .commit()
    }

    //OPEN GOOGLE/APPLE maps
    private fun onAddressClicked() {

        if (customerAddress != null) {

            val address =
                customerAddress!!.address + ", " + customerAddress!!.zipcode + " " + customerAddress!!.city

            val latitude =
                customerAddress!!.latitude

            val longitude =
                customerAddress!!.longitude

            // With both coordinates present, the user chooses between the coordinates and the
            // street address. Otherwise the parts are joined by "+", so the example address
            // becomes "geo:0,0?q=Main St 1+12345+Springfield".
            if (latitude.isNotEmpty() && longitude.isNotEmpty() && address != "") {
                //show navigate to dialog
                if (showNavigateToDialog(address)) return
            } else {
                val addressQuery =
                    customerAddress!!.address + "+" +
                            customerAddress!!.zipcode + "+" +
                            customerAddress!!.city
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("geo:0,0?q=$addressQuery")
                this.startActivity(intent)
            }
        }
    }

    /**
     * Builds the dialog only when both the address and the context are non-null. The positive
     * button opens a geo URI with "latitude,longitude", for example "geo:0,0?q=52.1,4.3". The
     * negative button opens the same "+"-joined address query as the fallback in onAddressClicked.
     */
    private fun showNavigateToDialog(straat: String): Boolean {
        customerAddress?.let { custAddress ->
            context?.let { context ->
                val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                builder.setTitle(getString(R.string.navigate_to))
                builder.setMessage(getString(R.string.navigate_choose_option_description))
                    .setCancelable(true)
                    .setPositiveButton(
                        getString(R.string.to_geolocation)
                    ) { dialog: DialogInterface?, id: Int ->
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(
                            "geo:0,0?q=" + custAddress.latitude + "," + custAddress.longitude
                        )
                        startActivity(intent)
                    }
                    .setNegativeButton(
                        getString(R.string.to_address)
                    ) { dialog: DialogInterface?, id: Int ->
                        val addressQuery =
                            custAddress.address + "+" +
                                    custAddress.zipcode + "+" +
                                    custAddress.city
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("geo:0,0?q=$addressQuery")
                        startActivity(intent)
                    }
                val alert: AlertDialog = builder.create()
                // getButton returns the dialog's buttons only after it is shown, so both buttons
                // get the secondary color inside the show listener.
                alert.setOnShowListener {
                    val rejectBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                    rejectBtn.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.outsmart_secondary
                        )
                    )
                    val acceptBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                    acceptBtn.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.outsmart_secondary
                        )
                    )
                }
                alert.show()
            }
        }
        return true
    }

    //RUN WHEN SAVE NEW ADDRESS LISTENER IS TRIGGERED
    override fun onItemClick(item: String?) {
        // The item argument is ignored; any save from the edit dialog just triggers a reload of
        // the address.
        refreshClientData()
    }
}
