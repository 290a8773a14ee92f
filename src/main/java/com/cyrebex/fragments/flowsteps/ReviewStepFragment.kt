/*
 * Shows the review step of the workflow, which loads KTO data for the current worksheet into
 * ktoContainer and ktoResult through GetKto and can block the flow until a rating exists. Loading
 * runs only while tablet setting CHECK_KTO is "1". It starts in onViewCreated, again in onResume,
 * and after a result for request code 3. A failing verifyStep loads the data as well. The step
 * counts as required when argument flowStepParameter1 is "1" or tablet setting REQUIRE_KTO is "1".
 */
package com.cyrebex.fragments.flowsteps

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.GetKto
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class ReviewStepFragment : BaseWorkflowFragment() {

    private var reviewRequired = false

    private var stepTitle: String = ""

    private var isFlowMultiPane: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isFlowMultiPane = activity is MultiPaneWorkflowActivity

        arguments?.let {
            // Read with get rather than getString, so the flag is true only when the stored value
            // is the String "1"; any other non-null value sets it false.
            val param1 = it.get("flowStepParameter1")
            if(param1 != null) {
                reviewRequired = param1 == "1"
            }
        }

        arguments?.let {
            val param1 = it.getString("flowStepTitle")
            if(param1 != null) {
                stepTitle = param1
            }
        }

        return inflater.inflate(R.layout.fragment_step_review, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The back button is shown only outside a multi-pane host.
        if(!isFlowMultiPane)  {
            requireView().findViewById<TextView>(R.id.sendBackButton).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.sendBackButton).setSafeOnClickListener() { activity?.onBackPressed() }
        }

        // A null or non-"1" CHECK_KTO skips the load.
        if (Helper.getTabletSetting(context, "CHECK_KTO") != null && Helper.getTabletSetting(context, "CHECK_KTO") == "1") {
            GetKto(context, MainActivity.edit.worksheet_id, requireView().findViewById(R.id.ktoContainer), requireView().findViewById(R.id.ktoResult)).execute()
        }

        if(stepTitle != "") {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }
    }

    /**
     * Reloads when the fragment becomes visible again, so results entered elsewhere show up.
     */
    override fun onResume() {
        super.onResume()

        if (Helper.getTabletSetting(context, "CHECK_KTO") != null && Helper.getTabletSetting(context, "CHECK_KTO") == "1") {
            GetKto(context, MainActivity.edit.worksheet_id, requireView().findViewById(R.id.ktoContainer), requireView().findViewById(R.id.ktoResult)).execute()
        }
    }

    /**
     * Loads regardless of CHECK_KTO, so the container is filled before the user is told a rating
     * is missing.
     */
    private fun showKtoRequired() {
        GetKto(context, MainActivity.edit.worksheet_id, requireView().findViewById(R.id.ktoContainer), requireView().findViewById(R.id.ktoResult)).execute()
        Snackbar.make(requireView(), getString(R.string.customer_survey_required), Snackbar.LENGTH_LONG).show()
    }

    /**
     * Either the tablet setting or the step argument is enough to make the rating mandatory.
     */
    private fun checkKtoRequired(): Boolean {
        return (Helper.getTabletSetting(context, "REQUIRE_KTO") != null && Helper.getTabletSetting(context, "REQUIRE_KTO") == "1") || reviewRequired
    }

    override fun verifyStep(): Boolean {
        // Blocks when there is no ktoResult or it has no rating.
        if(checkKtoRequired() && (MainActivity.edit.ktoResult == null || MainActivity.edit.ktoResult.rating == null)) {
            showKtoRequired()
            return false
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Handled for any result code; the reload and change flag happen only while CHECK_KTO
            // is "1".
            3 -> {
                // Refresh KTO info
                if (Helper.getTabletSetting(context, "CHECK_KTO") != null && Helper.getTabletSetting(context, "CHECK_KTO") == "1") {
                    GetKto(context, MainActivity.edit.worksheet_id, requireView().findViewById(R.id.ktoContainer), requireView().findViewById(R.id.ktoResult)).execute()
                    Helper.setChanged(context, "1")
                }
            }
        }
    }

}
