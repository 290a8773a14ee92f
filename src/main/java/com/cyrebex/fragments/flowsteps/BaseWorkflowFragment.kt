package com.cyrebex.fragments.flowsteps

import androidx.fragment.app.Fragment
import com.cyrebex.fragments.flowsteps.interfaces.OnProceedListener
import com.cyrebex.interfaces.WorkflowVerifyStep

/**
 * Base of every workflow step page. The workflow activities call verifyStep() on the current page
 * before moving on; a step with nothing to check lets the flow continue.
 */
open class BaseWorkflowFragment : Fragment(), WorkflowVerifyStep {
    override fun verifyStep(): Boolean {
        return true
    }

    /**
     * Tells a parent step container that this step is done, as BaseStepFragment does. Pages of the
     * workflow pager have none; their callers move the pager on with showNextStep themselves.
     */
    protected fun proceed() {
        (parentFragment as? OnProceedListener)?.onProceed()
    }
}
