package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyrebex.R
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment

/**
 * OBJECT workflow step: hosts the objects tab in object_root_frame, where the object screens
 * open their sub-screens inside a workflow.
 */
class ObjectRootStepFragment : BaseWorkflowFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_object_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fragment = WorksheetObjectsOverviewFragment()
        fragment.arguments = arguments

        // The object screens replace object_root_frame through the activity's fragment manager,
        // so the overview is placed there too.
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.object_root_frame, fragment, "findThisFragment")
            .commit()
    }

    /**
     * The step passes when the screen shown in the frame passes its own check.
     */
    override fun verifyStep(): Boolean {
        val shown = activity?.supportFragmentManager?.findFragmentById(R.id.object_root_frame)
        return (shown as? BaseWorkflowFragment)?.verifyStep() ?: true
    }
}
