package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cyrebex.R

/**
 * Contacts tab of the client details: a root container that shows ClientDetailsContactpersonsFragment with the same arguments
 * ("selectedClient"). The screens opened from there replace R.id.clientContactsRootContainer through the activity's
 * fragment manager, so this one does too.
 */
class ClientDetailsContactsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_contacts_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return
        val fragment = ClientDetailsContactpersonsFragment()
        fragment.arguments = arguments
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.clientContactsRootContainer, fragment, "findThisFragment")
            .commit()
    }
}
