package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cyrebex.R

/**
 * Objects tab of the client details: a root container that shows ClientDetailsObjectsListFragment with the same arguments
 * ("selectedClient"). The screens opened from there replace R.id.clientObjectsRootContainer through the activity's
 * fragment manager, so this one does too.
 */
class ClientDetailsObjectsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_objects_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = ClientDetailsObjectsListFragment()
            fragment.arguments = arguments
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.clientObjectsRootContainer, fragment, "findThisFragment")
                .commit()
        }
    }
}
