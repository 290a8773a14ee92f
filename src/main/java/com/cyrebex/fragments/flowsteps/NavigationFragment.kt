/*
 * Sets up the bar's two buttons. Previous always triggers the activity's back handling. Next is
 * shown only in a MultiPaneWorkflowActivity and there calls showNextStep.
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.workflow.MultiPaneWorkflowActivity

/**
 * Previous/next bar under a FlowStepWithNavigationFragment step. Previous goes back; next moves
 * the workflow to the next step (it validates the current one first).
 */
class NavigationFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_navigation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.navigationPreviousButton).setSafeOnClickListener { activity?.onBackPressed() }
        val next = view.findViewById<TextView>(R.id.navigationNextButton)
        // Other hosts have no step sequence to move along, so the next button is removed from the
        // layout.
        next.visibility = if (activity is MultiPaneWorkflowActivity) View.VISIBLE else View.GONE
        next.setSafeOnClickListener { (activity as? MultiPaneWorkflowActivity)?.showNextStep() }
    }
}
