package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cyrebex.R

/**
 * Addresses tab of the client details: a root container that shows ClientDetailsAddressesOverviewFragment with the same arguments
 * ("selectedClient"). The screens opened from there replace R.id.clientAddressRootContainer through the activity's
 * fragment manager, so this one does too.
 */
class ClientDetailsAddressesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_addresses_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragment = ClientDetailsAddressesOverviewFragment()
        fragment.arguments = arguments
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.clientAddressRootContainer, fragment, "findThisFragment")
            .commit()
    }
}
