package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyrebex.R
import com.cyrebex.fragments.WorksheetMaterialsOverviewFragment

/**
 * MATERIAL workflow step: hosts the materials tab in material_root_frame, where the tab also opens
 * its detail screens, and passes the step arguments on to it.
 */
class MaterialRootStepFragment : BaseWorkflowFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_material_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fragment = WorksheetMaterialsOverviewFragment()
        fragment.arguments = arguments

        // The materials tab replaces material_root_frame through the activity's fragment manager,
        // so the overview is placed there too and its detail screens can replace it.
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.material_root_frame, fragment, "findThisFragment")
            .commit()
    }

    /**
     * The step passes when the screen shown in the frame passes its own check.
     */
    override fun verifyStep(): Boolean {
        val shown = activity?.supportFragmentManager?.findFragmentById(R.id.material_root_frame)
        return (shown as? BaseWorkflowFragment)?.verifyStep() ?: true
    }
}
