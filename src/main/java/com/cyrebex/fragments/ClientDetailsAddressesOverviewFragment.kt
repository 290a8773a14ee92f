/*
 * Shows a client's work addresses in a list, opens a detail fragment for the tapped one, and
 * offers a dialog for adding a new address. initInformation reads the serializable
 * "selectedClient" argument. It builds the list from the database, or from the client's own street
 * fields when the database holds none, and then installs the adapter and the tap handler. It needs
 * the view to exist, so it runs from onViewCreated and again from the delayed refresh in
 * onItemClick, which the add dialog calls because this fragment registers itself as its listener.
 */
package com.cyrebex.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.adapters.ClientWorkAddressesAdapter
import com.cyrebex.asynctasks.GetClientAddresses
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient
import kotlinx.android.synthetic.main.fragment_details_addresses.view.*
import java.io.Serializable

class ClientDetailsAddressesOverviewFragment : Fragment(),
        ClientDetailAddressAddDialog.OnAddNewAddressListener {

    /**
     * Set by initInformation from the arguments and reused when opening the detail fragment and
     * the add dialog.
     */
    private var customer: CustomerClient? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_details_addresses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInformation()
        initOnClickListeners()
    }

    private fun initInformation() {
        // Throws if there are no arguments or no "selectedClient" entry, because the cast is to a
        // non-null type, so the let block below runs whenever this line returns.
        customer = arguments!!.getSerializable("selectedClient") as CustomerClient
        customer?.let { client ->
            val addressList: MutableList<CustomerAddress>
            //IF client has multiple adresses
            if (DatabaseHelper.getAddressCount(context, client.debtorno) > 0) {
                //get adresses from database
                addressList = ArrayList(DatabaseHelper.getAddressCount(context, client.debtorno) + 1)
                // The capacity is only an initial size: with 3 stored addresses it starts at 4,
                // and the list then holds the 3 rows getAdresses returns.
                addressList.addAll(DatabaseHelper.getAdresses(context, client.debtorno))
                DatabaseHelper.getCustomerByDebtorNr(context, client.debtorno)
            } else {
                //hardcoded, because client has single address (his own)
                addressList = ArrayList(1)
                // Street and number are joined by one space, so "Main" and "5" become "Main 5",
                // the single row built from the client record itself.
                val address = client.street + " " + client.streetno
                addressList.add(CustomerAddress(client.debtorno, null, client.name, address, client.zip, client.city, null, null, client.latitude, client.longitude))
            }

            val adapter = ClientWorkAddressesAdapter(context!!, addressList)
            adapter.notifyDataSetChanged()
            requireView().clientAddressesList.adapter = adapter
            // Each tap sends the tapped address and the client to ClientDetailAddressInfoFragment,
            // which replaces clientAddressRootContainer through the activity's fragment manager;
            // addToBackStack lets Back return to this list.
            requireView().clientAddressesList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val selectedAddress = requireView().clientAddressesList.getItemAtPosition(position) as Serializable
                //Send address through bundle to fragment
                val bundle = Bundle()
                bundle.putSerializable("selectedAddress", selectedAddress)
                bundle.putSerializable("selectedClient", customer)
                val clientInfoWorkAddressFragment = ClientDetailAddressInfoFragment()
                clientInfoWorkAddressFragment.arguments = bundle
                activity!!.supportFragmentManager.beginTransaction().replace(R.id.clientAddressRootContainer, clientInfoWorkAddressFragment, "findThisFragment").addToBackStack(null).commit()
            }
        }
    }

    /**
     * Initializing click listeners
     */
    private fun initOnClickListeners(){
        requireView().addAddressFloatingBtn.setSafeOnClickListener { addNewAddressDialog() }
    }

    /**
     * Open dialog to add new addreses
     */
    private fun addNewAddressDialog() {
        val dialog = ClientDetailAddressAddDialog()
        val bundle = Bundle()
        customer?.let { bundle.putSerializable("selectedClient", it)}
        dialog.arguments = bundle
        // Registering this fragment makes the dialog call onItemClick below after an address is
        // added.
        dialog.setListener(this)
        dialog.show(childFragmentManager, "AddClientAddressDialog")

        dialog.dialog?.setOnDismissListener{
            Toast.makeText(context, "HOIOI", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Called when a new address was added: reloads the client addresses and refreshes the list
     * @param item
     */
    override fun onItemClick(item: String?) {
        requireView().addressProgressBar.visibility = View.VISIBLE
        // Starts GetClientAddresses to reload the addresses; the list is rebuilt after a fixed
        // 2500 ms delay, not when the task finishes.
        GetClientAddresses(activity, false).execute()
        //Wait few seconds before updating
        Handler().postDelayed({
            // The fragment may have lost its view during the delay, and requireView would then
            // throw, so the refresh is skipped.
            if (view == null) return@postDelayed
            initInformation()
            requireView().addressProgressBar.visibility = View.GONE
        }, 2500)
    }

}
