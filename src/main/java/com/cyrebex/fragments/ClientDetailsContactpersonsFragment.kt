/*
 * Lists a client's contact persons, opens a detail fragment for the tapped one, and offers a
 * dialog for adding new contacts. initInformation reads the "selectedClient" argument and builds
 * the list in a fixed order. First comes a "no contact person" placeholder, then the contact
 * stored on the client record if it is non-empty, then any contacts from the database. The method
 * runs from onViewCreated and again 2500 ms after the add dialog reports a save through
 * onItemClick, since this fragment registers itself as the dialog's listener.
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
import com.cyrebex.adapters.ClientContactpersonsAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact
import kotlinx.android.synthetic.main.fragment_details_contactpersons.view.*
import java.io.Serializable

class ClientDetailsContactpersonsFragment : Fragment(), ClientDetailContactpersonAddDialog.OnSaveNewContactListener {

    /**
     * Filled from the arguments by initInformation and passed on to the detail fragment and the
     * add dialog.
     */
    private var customer: CustomerClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_details_contactpersons, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInformation()
        initOnClickListeners()
    }

    private fun initInformation(){
        // Throws if the arguments or the "selectedClient" entry are missing, since the cast target
        // is non-null.
        customer = arguments!!.getSerializable("selectedClient") as CustomerClient
        customer?.let { client ->
            val contactPersons: MutableList<CustomerContact> = ArrayList(DatabaseHelper.getContactCount(context, client.debtorno) + 5)
            // Row 0 is always a placeholder that carries only a name; the capacity of the database
            // count plus 5 is just an initial size.
            contactPersons.add(CustomerContact(null, null, getString(R.string.no_contact_person), null, null))

            //contact person stored on the customer itself
            val selectedContact: CustomerContact?
            if (client.contact != null) {
                if (client.contact.isNotEmpty()) {
                    // The client's own contact gets the selected_contactperson label appended, so
                    // contact "A" becomes "A [" + label + "]", and it carries the client's phone
                    // and email.
                    selectedContact = CustomerContact(client.debtorno, null, client.contact + " [" + getString(R.string.selected_contactperson) + "]", client.phone, client.email)
                } else { selectedContact = null }
            } else { selectedContact = null }
            if (selectedContact != null) { contactPersons.add(selectedContact) }


            //get contactpersons for customer from database
            if (DatabaseHelper.getContactCount(context, client.debtorno) > 0) {
                // Database contacts follow the placeholder and the client's own contact; a null
                // result adds nothing.
                val addedContactPersons = DatabaseHelper.getContacts(context, client.debtorno)
                if (addedContactPersons != null) { contactPersons.addAll(addedContactPersons) }
            }


            //Fill list with contact persons
            val adapter = ClientContactpersonsAdapter(context!!, contactPersons)
            requireView().clientContactList.adapter = adapter

            // Any row, the placeholder included, is sent with the client to
            // ClientDetailContactpersonInfoFragment, which replaces clientContactsRootContainer
            // through the activity's fragment manager; Back returns to this list.
            requireView().clientContactList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

                val selectedContact = requireView().clientContactList.getItemAtPosition(position) as Serializable

                // Add information through bundle to fragment
                val bundle = Bundle()
                bundle.putSerializable("selectedContact", selectedContact)
                bundle.putSerializable("selectedClient", customer)
                val contactpersonInfoFragment = ClientDetailContactpersonInfoFragment()
                contactpersonInfoFragment.arguments = bundle
                activity!!.supportFragmentManager.beginTransaction().replace(R.id.clientContactsRootContainer, contactpersonInfoFragment, "findThisFragment").addToBackStack(null).commit()
            }
        }
    }

    /**
     * Initializing view: click listeners
     */
    private fun initOnClickListeners(){
        requireView().addNewContactPersonFloatingBtn.setSafeOnClickListener { addNewContactPerson() }
    }

    /**
     * Open alertdiolog to add new contactperson
     */
    private fun addNewContactPerson() {
        val dialog = ClientDetailContactpersonAddDialog()
        dialog.setListener(this)
        val bundle = Bundle()
        customer?.let { bundle.putSerializable("selectedClient", it) }
        dialog.arguments = bundle
        dialog.show(childFragmentManager, "EditContactperonDialog")

        dialog.dialog?.setOnDismissListener{
            Toast.makeText(context, "HOIOI", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called when a new contact person was saved: refreshes the list
     * @param item
     */
    override fun onItemClick(item: String?) {
        // Unlike the address list, no reload task is started here; the refresh only rereads the
        // database after the delay.
        Toast.makeText(context, "Contactpersoon wordt toegevoegd", Toast.LENGTH_LONG).show()
        requireView().contactPersonProgressBar.visibility = View.VISIBLE

        //Wait few seconds before updating
        Handler().postDelayed({
            // The refresh is skipped if the view was destroyed during the delay, since requireView
            // would throw.
            if (view == null) return@postDelayed
            initInformation()
            requireView().contactPersonProgressBar.visibility = View.GONE
        }, 2500)
    }
}
