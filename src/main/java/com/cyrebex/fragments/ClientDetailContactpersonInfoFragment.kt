/*
 * Shows one contact person's name, phone and email for a client. The user can dial, send mail, go
 * back to the contact list or open the edit dialog. The contact and the client arrive in the
 * arguments as "selectedContact" and "selectedClient". The fragment registers itself as the edit
 * dialog's listener. When the dialog saves, onItemClick reloads the contact from the database and
 * redraws the fields and the action bar title.
 */
package com.cyrebex.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact

class ClientDetailContactpersonInfoFragment : Fragment(), ClientDetailContactpersonEditDialog.OnSaveContactListener {

    //data
    interface OnContactpersonEdittedListener {
        fun onContactpersonEditted()
    }

    private var onContactpersonEdittedListener: OnContactpersonEdittedListener? = null
    private var customerContact: CustomerContact? = null
    private var customerClient: CustomerClient? = null

    //override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_details_contactperson_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both casts are to non-null types, so both arguments must be present. They are read
        // before initInformation and the click listeners, which rely on them.
        customerContact = requireArguments().getSerializable("selectedContact") as CustomerContact
        customerClient = requireArguments().getSerializable("selectedClient") as CustomerClient
        initInformation()
        initClickListeners()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDetach() {
        super.onDetach()
        onContactpersonEdittedListener = null
    }

    //listener
    fun setListener(listener: OnContactpersonEdittedListener) {
        onContactpersonEdittedListener = listener
    }

    //functions
    private fun initInformation() {
        // When customerContact is null, the fields keep whatever text they already show.
        customerContact?.let {
            val name = requireView().findViewById<TextView>(R.id.clientContactpersonInfoName)
            name.text = it.name
            val phone = requireView().findViewById<TextView>(R.id.clientContactpersonInfoPhone)
            phone.text = it.phone
            val email = requireView().findViewById<TextView>(R.id.clientContactpersonInfoMail)
            email.text = it.email
        }
    }
    private fun editContactPerson() {
        val dialog = ClientDetailContactpersonEditDialog()
        dialog.setListener(this)
        val args = Bundle()
        // The key matches the one the dialog reads in onViewCreated. Showing the dialog on the
        // child fragment manager makes it belong to this fragment.
        customerContact?.let { args.putSerializable("selectedContactperson", it) }
        dialog.arguments = args
        dialog.show(childFragmentManager, "EditContactperonDialog")
        dialog.dialog?.setOnDismissListener {
            Toast.makeText(context, "HOIOI", Toast.LENGTH_LONG).show()
        }
    }
    private fun initClickListeners() {
        val clientPersonsInfoBack = requireView().findViewById<Button>(R.id.clientContactpersonInfoBack)
        clientPersonsInfoBack.setSafeOnClickListener { goBackToOverview() }

        val editContactPersonFloatingBtn = requireView().findViewById<FloatingActionButton>(R.id.editContactPersonFloatingBtn)
        editContactPersonFloatingBtn.setSafeOnClickListener { editContactPerson() }

        val phoneCallBtn = requireView().findViewById<TextView>(R.id.clientContactpersonInfoPhone)
        phoneCallBtn.setSafeOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in rather than placing a call.
            // The tap does nothing unless the SIM is ready, and a missing phone becomes
            // "tel:null".
            if (isTelephonyEnabled()) {
                val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customerContact?.phone))
                startActivity(i)
            }
        }
        val mailBtn = requireView().findViewById<TextView>(R.id.clientContactpersonInfoMail)
        mailBtn.setSafeOnClickListener {
            // A missing email becomes "mailto:null". If no mail app is installed, the tap does
            // nothing.
            val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + customerContact?.email))
            try {
                startActivity(email)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    private fun isTelephonyEnabled(): Boolean {
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Only SIM_STATE_READY counts. An absent, locked or unknown SIM returns false.
        return telephonyManager.simState == TelephonyManager.SIM_STATE_READY
    }

    private fun refreshClientData() {
        val refreshedCustomer = DatabaseHelper.getCustomerClient(context, customerClient?.debtorno)
        // A contact with a code is reloaded by that code. A contact with a null or empty code
        // stands for the client's own contact fields. It is rebuilt from the reloaded client with
        // an empty code, which matches the dialog's updateClientContact path.
        if(customerContact?.code != null && customerContact?.code != "") {
            customerContact = DatabaseHelper.getCustomerContact(context, customerContact?.code)
        } else {
            refreshedCustomer?.let { customerContact = CustomerContact(it.debtorno, "", refreshedCustomer.contact, refreshedCustomer.phone, refreshedCustomer.email) }
        }
        initInformation()
        // Only a MainActivity host gets the new title. Any other host keeps its current title.
        if (activity is MainActivity) {
            val mainActivity = activity as MainActivity
            mainActivity.setActionBarTitle(customerContact?.name)
        }
    }
    private fun goBackToOverview() {
        val persons = ClientDetailsContactpersonsFragment()
        // The list fragment receives the same arguments bundle, including selectedClient and
        // selectedContact. The replace goes through the activity's fragment manager and is not
        // added to the back stack.
        persons.arguments = arguments
        requireActivity().supportFragmentManager.beginTransaction().replace(R.id.clientContactsRootContainer, persons, "findThisFragment").commit()
    }


    /**
     * Called by the edit dialog after a save. The item argument is ignored.
     */
    override fun onItemClick(item: String?) {
        refreshClientData()
    }

}
