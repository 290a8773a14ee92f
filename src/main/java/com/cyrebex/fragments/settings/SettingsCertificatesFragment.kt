/*
 * Shows the certificate list by handing the list view and its empty-state layout to a
 * GetCertificates task, and goes to the user profile settings screen when the back button is
 * tapped. The "dualPane" argument is read in onViewCreated before anything else, and it decides
 * how back navigation happens: in dual-pane mode it clears the back stack and slides into the
 * settings container; otherwise it swaps the main container.
 */
package com.cyrebex.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.cyrebex.R
import com.cyrebex.asynctasks.GetCertificates
import com.cyrebex.extensions.setSafeOnClickListener

class SettingsCertificatesFragment: Fragment() {
    private var isDualPane = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,): View? {
        return inflater.inflate(R.layout.fragment_certificates_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing "dualPane" argument makes this non-null cast throw, so every caller must
        // supply it.
        isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        initClickListeners()
        initCerti()
    }

    private fun initClickListeners(){
        requireView().findViewById<AppCompatImageView>(R.id.settingBackBtn).setSafeOnClickListener {
            backButtonClicked()
        }
    }

    private fun initCerti(){
        // The task only starts while the fragment is attached; with no context the list is left
        // untouched.
        context?.let {
            GetCertificates(it, requireView().findViewById<ListView>(R.id.certificateOverviewList), requireView().findViewById<LinearLayout>(R.id.certificateEmptyView)).execute()
        }
    }

    //onClick Listener
    private fun backButtonClicked(){
        val fragment = SettingsUserProfileFragment()
        val bundle = Bundle()
        // The same flag is passed on so the profile screen opens in the same layout mode.
        bundle.putSerializable("dualPane", isDualPane)
        fragment.arguments = bundle

        if (isDualPane) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack
            // entry, so the profile screen added next is the only entry.
            requireActivity().supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).replace(R.id.settings_fragment_container, fragment, "findThisFragment").addToBackStack(null).commit()
        } else {
            // No addToBackStack here, so Back from the profile does not return to this screen.
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment).commit()
        }
    }
}
