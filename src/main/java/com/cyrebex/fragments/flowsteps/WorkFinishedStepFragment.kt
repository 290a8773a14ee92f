/*
 * Lets the user record whether the work is finished by picking from a three-option spinner: a
 * placeholder, done, or not done. Picking an option sets workcompleted on the shared
 * MainActivity.edit worksheet. It also stores the chosen label through Helper.setWorkStatusValue,
 * keyed by the worksheet id or the temporary id. When the spinner is built, the stored map is read
 * back and the matching option is selected again. The host can call reInit to rebuild it, and
 * verifyStep never blocks the step.
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class WorkFinishedStepFragment : BaseWorkflowFragment() {

    /**
     * Stays empty unless a "flowStepTitle" argument is supplied; while empty, the toolbar keeps
     * the title from the layout.
     */
    private var stepTitle: String = ""
    private var isFlowMultiPane: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Set before the view is built because onViewCreated reads it to decide whether to show
        // the back button.
        isFlowMultiPane = activity is MultiPaneWorkflowActivity

        return inflater.inflate(R.layout.fragment_step_work_finished, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Has to run here and not in onCreateView, because initTypeOfWorkSelection uses
        // requireView, which throws before a view exists.
        initTypeOfWorkSelection()

        arguments?.getString("flowStepTitle")?.let { stepTitle ->
            this.stepTitle = stepTitle
        }

        if(stepTitle != "")
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle

        // Locks the choice when the worksheet has one of the four listed statuses. It is also
        // locked for a shadow order ("1") whose worksheetOwner differs from the current worker's
        // employeeNr. helper is assumed to be set.
        if (MainActivity.edit.status == "Verzonden" || MainActivity.edit.status == "Compleet" || MainActivity.edit.status == "Nog te verzenden" || MainActivity.edit.status == "Afgehandeld" || (MainActivity.edit.shadowOrder == "1" && MainActivity.edit.worksheetOwner != MainActivity.helper!!.worker.employeeNr)) {
            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner).isEnabled = false
        }

        // The back button in this toolbar is only shown when in single pane flow, not multi pane
        if(!isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.workFinishedBackButton).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.workFinishedBackButton).setSafeOnClickListener {
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Rebuilds the adapter and listener and re-reads the stored selection; it needs the view to
     * exist, like the first build.
     */
    fun reInit(){
        initTypeOfWorkSelection()
    }

    private fun initTypeOfWorkSelection(){
        // Positions matter: the restore loop matches stored labels to these entries by text, and
        // index 0 is the placeholder.
        val workStatusOptions = listOf(getString(R.string.select_workstatus), getString(R.string.werkGereed), getString(R.string.work_not_done))

        // The adapter is null when the fragment has no context, so the spinner gets no adapter and
        // every selection reads as null.
        val adapter = context?.let { ArrayAdapter(it, android.R.layout.simple_spinner_item, workStatusOptions) }
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spinner = requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner)
        spinner.adapter = adapter

        val size = workStatusOptions.size
        if (MainActivity.edit == null) {
            return
        }

        // A spinner reports programmatic setSelection changes through this listener too, so
        // restoring a stored value writes the same value back.
        requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, pos: Int, id: Long) {

                var selected: String? = null
                if (adapter != null) {
                    selected = adapter.getItem(pos)
                }

                // The placeholder and "not done" both give false; only the done label gives true.
                if (selected == getString(R.string.select_workstatus)) {
                    MainActivity.edit.workcompleted = false
                } else if (selected == getString(R.string.werkGereed)) {
                    MainActivity.edit.workcompleted = true
                } else if (selected == getString(R.string.work_not_done)) {
                    MainActivity.edit.workcompleted = false
                }
                // Before the worksheet has a worksheet_id, the label is stored under the temporary
                // id. The restore loop below falls back to that key.
                if (MainActivity.edit.worksheet_id.isNullOrEmpty()) {
                    Helper.setWorkStatusValue(context, MainActivity.edit.getTemporaryId(), selected)
                } else {
                    Helper.setWorkStatusValue(context, MainActivity.edit.worksheetId, selected)
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        // Maps a worksheet or temporary id to the stored label text.
        val workStatusValue = Helper.getWorkStatusValue(context)
        for (i in 0 until size) {
            // The worksheet id wins when it has an entry; otherwise the temporary id is used, where
            // onItemSelected stored the value before an id was assigned.
            val selectedValue: String = if (MainActivity.edit.temporaryId != null && workStatusValue.containsKey(MainActivity.edit.temporaryId) && (MainActivity.edit.worksheet_id.isNullOrEmpty() || !workStatusValue.containsKey(MainActivity.edit.worksheetId))) {
                """${workStatusValue[MainActivity.edit.temporaryId]}"""
            } else {
                """${workStatusValue[MainActivity.edit.worksheetId]}"""
            }
            // A missing map entry becomes the text "null" through the string template, so it
            // matches no option.
            if (workStatusOptions[i] == selectedValue) {
                spinner.setSelection(i)
                break
            }
            requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner).setSelection(0)
        }
    }

    /**
     * There is no check, so the flow can always move past this step.
     */
    override fun verifyStep(): Boolean {
        return true
    }
}
