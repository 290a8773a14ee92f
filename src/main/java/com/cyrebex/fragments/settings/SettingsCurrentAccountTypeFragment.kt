/*
 * Shows the current plan name from MainActivity.helper.plan under a title taken from string
 * resources. The back button is made visible only in single-pane mode, and tapping it hands Back
 * to the host activity.
 */
package com.cyrebex.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.extensions.setSafeOnClickListener

class SettingsCurrentAccountTypeFragment : Fragment() {
    private var mLastClickTime: Long = 0
    private var isDualPane = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_current_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing "dualPane" argument makes this non-null cast throw, so callers must always
        // supply it.
        isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        if (!isDualPane) requireView().findViewById<TextView>(R.id.worksheetBackButton).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.currentPlanTitle).text = getString(R.string.current_plan)
        // The plan is copied in once when the view is created, so a later change to helper.plan is
        // not shown until the view is rebuilt.
        requireView().findViewById<TextView>(R.id.currentPlan).text = MainActivity.helper.plan

        initClickListeners()
    }

    private fun initClickListeners(){
        requireView().findViewById<TextView>(R.id.worksheetBackButton).setSafeOnClickListener {
            backButtonClicked()
        }
    }

    //onClick Listener
    private fun backButtonClicked(){
        // Does nothing if the fragment is already detached from its activity.
        activity?.onBackPressed()
    }

}
