package com.cyrebex.fragments.flowsteps

import androidx.fragment.app.Fragment
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.interfaces.WorkflowVerifyStep
import com.cyrebex.workflow.MultiPaneWorkflowActivity

/**
 * Base of every workflow step page. The workflow activities call verifyStep() on the current page
 * before moving on; a step with nothing to check lets the flow continue.
 */
open class BaseWorkflowFragment : Fragment(), WorkflowVerifyStep {
    override fun verifyStep(): Boolean {
        return true
    }

    /**
     * Moves the hosting workflow to the next step, as its Next button does.
     */
    protected fun proceed() {
        when (val host = activity) {
            is MultiPaneWorkflowActivity -> host.showNextStep()
            is WorkflowDetailActivity -> host.showNextStep()
        }
    }
}
