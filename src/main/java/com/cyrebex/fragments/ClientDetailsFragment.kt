/*
 * Hosts a client's detail screen as five tabs backed by a view pager, and every page fragment
 * receives the same arguments bundle holding "selectedClient". initTabs adds the tab titles and
 * builds the page fragments in the same order. It then links the pager and the tab layout in both
 * directions, so swiping and tapping stay in step. Edits reported by the info page reach this
 * fragment through OnCustomerEdittedListener and are passed on to the listener stored by
 * setListener, which onDetach clears.
 */
package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.adapters.ClientViewPagerAdapter
import com.cyrebex.objects.CustomerClient
import kotlinx.android.synthetic.main.fragment_client_details.*
import kotlinx.android.synthetic.main.fragment_client_details.view.*

class ClientDetailsFragment : Fragment(), MultiPaneActivity.OnBackPressedListener, ClientDetailsInfoFragment.OnCustomerEdittedListener {

    // Outer receiver for edit events; it is null until setListener is called and again after
    // onDetach.
    private var onCustomerEditListener: OnCustomerEditListener? = null



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTabs()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference keeps a detached fragment from calling its former listener.
        onCustomerEditListener = null
    }

    private fun initTabs(){


        val bundle = arguments
        // Throws if the arguments or the client entry are missing; here the client is used only
        // for the action bar title.
        val selCustomer = arguments!!.getSerializable("selectedClient") as CustomerClient


        // Tab positions must match the order in which pages are added to fragList below, because
        // both listeners map by index: 0 details, 1 addresses, 2 contacts, 3 objects, 4 notes.
        requireView().tabLayout.addTab(requireView().tabLayout.newTab().setText(getString(R.string.client_tab_details)))
        requireView().tabLayout.addTab(requireView().tabLayout.newTab().setText(getString(R.string.client_frame_tab_addresses)))

        requireView().tabLayout.addTab(requireView().tabLayout.newTab().setText(getString(R.string.client_frame_tab_contacts)))
        requireView().tabLayout.addTab(requireView().tabLayout.newTab().setText(getString(R.string.object_tab_objects)))
        requireView().tabLayout.addTab(requireView().tabLayout.newTab().setText(getString(R.string.client_frame_tab_notes)))

        //Set title of CustomerClient in Action bar
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarTitle(selCustomer.name)
        }

        val fragList = mutableListOf<Fragment>()

        val clientInfoFragment = ClientDetailsInfoFragment()
        // Only the info page gets this fragment as its listener, so only its edits are forwarded
        // by onCustomerEditted.
        clientInfoFragment.setListener(this)
        // The same Bundle instance is handed to all five pages.
        clientInfoFragment.arguments = bundle
        fragList.add(clientInfoFragment)

        val clientAddressesFragment = ClientDetailsAddressesFragment()
        clientAddressesFragment.arguments = bundle
        fragList.add(clientAddressesFragment)

        val clientContactsFragment = ClientDetailsContactsFragment()
        clientContactsFragment.arguments = bundle
        fragList.add(clientContactsFragment)

        val clientWorkObjectsFragment = ClientDetailsObjectsFragment()
        clientWorkObjectsFragment.arguments = bundle
        fragList.add(clientWorkObjectsFragment)

        val clientNotesFragment = ClientDetailsNotesFragment()
        clientNotesFragment.arguments = bundle
        fragList.add(clientNotesFragment)


        // tabLayout.tabCount is 5 here, the number of tabs added above, which matches the size of
        // fragList.
        val adapter = childFragmentManager?.let { ClientViewPagerAdapter(context, it, tabLayout.tabCount, fragList) }

        clientDetailsViewPager.adapter = adapter
        // Swiping the pager updates the selected tab, and the tab listener below moves the pager,
        // so both stay on the same index.
        clientDetailsViewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                clientDetailsViewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })


    }

    //OnBackPressed
    override fun onBackPressed(): Boolean {
        return false
    }

    //Interface to notify that the customer was edited
    interface OnCustomerEditListener {
        fun onCustomerEdit()
    }

    fun setListener(listener: OnCustomerEditListener) {
        onCustomerEditListener = listener
    }

    // Forwards the event to the outer listener and does nothing if none was set or onDetach
    // cleared it.
    override fun onCustomerEditted() {
        this.onCustomerEditListener?.onCustomerEdit()

    }
}
