/*
 * Shows a spinner of work statuses for one workflow step and keeps it in step with the shared
 * `MainActivity.edit` record. Arguments read in `onCreateView` (predefined status, title, step
 * position) decide what `onViewCreated` and `onResume` pre-select. Each rebuild puts a "DEFAULT"
 * placeholder at index 0 followed by `Helper.getWorkStatusses`, and the selection code finds
 * entries by index in a list built the same way. `onStop` calls `verifyStep`, which writes the
 * chosen status back to the record and starts a sync. A predefined status is applied once per
 * worksheet and step, tracked through `Helper.getWorkflowStatus` and `setWorkflowStatus`.
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.data.SyncManager
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkStatus
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class WorkstatusStepFragment : BaseWorkflowFragment()
{
    private var editable: Boolean = false
    private var predefinedStatus: String = ""
    private var stepPosition: Int = 0
    private var stepTitle: String = ""
    private var isFlowMultiPane: Boolean = false

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        // The cast throws if "flowStepParameter1" holds a non-String value. The selection code
        // compares it against lowercased status data, so it only matches when given in lowercase.
        arguments?.let { it.get("flowStepParameter1")?.let { value -> predefinedStatus = value as String } }
        arguments?.let { it.getString("flowStepTitle")?.let { title -> stepTitle = title } }
        // `getInt` yields 0 when "stepPos" is absent, so the step position defaults to 0.
        arguments?.let { stepPosition = it.getInt("stepPos") }

        return inflater.inflate(R.layout.fragment_step_workstatus, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        if (MainActivity.edit != null)
        {
            editable = (!MainActivity.edit.status.equals("Verzonden"))
        }

        if(!stepTitle.equals("")) {
            requireView().findViewById<TextView>(R.id.toolbar_title)!!.text = stepTitle
        }

        // The adapter must exist before `setWorkstatus` can select an entry by index. `onResume`
        // repeats both calls through `reInit`.
        setupWorkStatus()
        setWorkstatus(false)

        // The status can't be changed for the four listed record statuses. It also can't be
        // changed for a shadow order ("1") whose owner is not the current worker.
        if ((MainActivity.edit.status == "Verzonden") || (MainActivity.edit.status == "Compleet") || (MainActivity.edit.status == "Nog te verzenden") || (MainActivity.edit.status == "Afgehandeld") || (MainActivity.edit.shadowOrder == "1" && MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr))
        {
            requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.isEnabled = false
        }

        if(!isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.workStatusBackButton)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.workStatusBackButton).setSafeOnClickListener {
                activity?.onBackPressed()
            }
        }

        // Resets to the placeholder at index 0 and clears the stored status. `verifyStep` will
        // later read "DEFAULT" from the selected item.
        requireView().findViewById<ImageView>(R.id.removeWorkStatus)!!.setSafeOnClickListener {
                requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.setSelection(0)
                MainActivity.edit!!.workStatus = ""
            }
    }

    override fun onStop()
    {
        super.onStop()

        // The Boolean result is ignored here, so a failed check only shows the snackbar. It does
        // not keep the user on the step.
        verifyStep()
    }

    override fun onResume()
    {
        super.onResume()

        reInit()
    }

    private fun checkWorkOrderStatusRequiredSetting(): Boolean
    {
        // True only when the tablet setting is exactly "1". A missing setting counts as not
        // required.
        return (Helper.getTabletSetting(context, "WORKORDERSTATUS_REQUIRED") != null) && (Helper.getTabletSetting(context, "WORKORDERSTATUS_REQUIRED") == "1")
    }

    override fun verifyStep(): Boolean
    {
        // With no adapter yet, there is nothing to read, so validation is left to the base class.
        val spinnerAdapter = requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)?.adapter ?: return super.verifyStep()

        // The record is overwritten with the selected entry's data before validation. A rejected
        // "DEFAULT" therefore still ends up stored.
        MainActivity.edit.workStatus = (requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.selectedItem as WorkStatus).data

        //Controleer of de status van de cyrebex niet default moet zijn en deze nu default is
        if (checkWorkOrderStatusRequiredSetting() && (MainActivity.edit.workStatus == "" || MainActivity.edit.workStatus == "DEFAULT"))
        {
            Snackbar.make(requireView(), resources.getString(R.string.cyrebex_missing_work_order_status), Snackbar.LENGTH_LONG).show()
            return false
        }
        else
        {
            // Only a valid status marks the record changed and starts a single sync for its
            // database id.
            MainActivity.edit.setChanged(true, true, true, context)
            SyncManager.startSingleSync(requireContext(), true, false, null, MainActivity.edit!!.databaseId.toInt())
        }

        return  super.verifyStep()
    }

    fun reInit()
    {
        //Workorder status
        setupWorkStatus()
        // A predefined status takes the `savePredefinedStatus` path. Otherwise the selection is
        // restored from the record.
        if(predefinedStatus != "") {
            savePredefinedStatus()
        }else{
            setWorkstatus(false)
        }
    }

    private fun setupWorkStatus() {
        // Construct the data source
        val arraySpinner = ArrayList<WorkStatus>()
        var status = WorkStatus()
        status.data = "DEFAULT"
        status.value = resources.getString(R.string.select_option)
        status.subType = 9999999
        arraySpinner.add(status)

        for (item in Helper.getWorkStatusses(activity)) arraySpinner.add(item)

        // Create an ArrayAdapter using the status list and a default spinner layout
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, arraySpinner)
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.adapter = adapter
        // Both callbacks are empty, so choosing an item changes nothing until `verifyStep` reads
        // `selectedItem`.
        requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {}
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun savePredefinedStatus()
    {
        // Construct the data source
        val arraySpinner = ArrayList<WorkStatus>()
        var status = WorkStatus()
        status.data = "DEFAULT"
        status.value = resources.getString(R.string.select_option)
        status.subType = 9999999
        arraySpinner.add(status)

        for (item in Helper.getWorkStatusses(activity))
            arraySpinner.add(item)

        // `reInit` only calls this with a non-empty predefined status, so the branches below are
        // the ones reached from there.
        if(predefinedStatus == "") {

            val stringStatus = MainActivity.edit.workStatus

            if(stringStatus !== null) {
                for (i in 0..arraySpinner.size - 1) {

                    if (arraySpinner.get(i).data.lowercase() == stringStatus) {
                        requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.setSelection(i, true)
                        return;
                    }
                }
            }
        } else if (Helper.getWorkflowStatus(
                        context,
                        MainActivity.edit.worksheet_id,
                        stepPosition
                ) == "")
        {
            for (i in 0..arraySpinner.size - 1)
            {
                // Example: data "Done" lowercases to "done" and matches a predefined "done", but
                // not "Done".
                if (arraySpinner.get(i).data.lowercase() == predefinedStatus)
                {
                    MainActivity.edit!!.workStatus = arraySpinner.get(i).data.lowercase()
                    requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.setSelection(i, true)

                    // Recording the step here makes later calls take the final branch instead of
                    // re-applying and re-syncing.
                    Helper.setWorkflowStatus(
                            context,
                            MainActivity.edit.worksheet_id,
                            stepPosition
                    )
                    MainActivity.edit.setChanged(true, true, true, context)
                    SyncManager.startSingleSync(requireContext(), true, false, null, MainActivity.edit!!.databaseId.toInt())

                    break
                }
            }
        } else{

            // The status is already applied, so the record's current value is shown instead,
            // compared case-insensitively.
            val stringStatus = MainActivity.edit.workStatus

            if(stringStatus !== null) {
                for (i in 0..arraySpinner.size - 1) {

                    if (arraySpinner.get(i).data.lowercase() == stringStatus.lowercase()) {
                        requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.setSelection(i, true)
                        return;
                    }
                }
            }
        }
    }

    private fun setWorkstatus(clearListener: Boolean) {
        // Construct the data source
        val arraySpinner = ArrayList<WorkStatus>()
        var status = WorkStatus()
        status.data = "DEFAULT"
        status.value = resources.getString(R.string.select_option)
        status.subType = 9999999
        arraySpinner.add(status)

        for (item in Helper.getWorkStatusses(activity))
            arraySpinner.add(item)


        // The current listener is kept so it can be put back after selection when `clearListener`
        // detaches it. Both callers pass false.
        val listener = requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.onItemSelectedListener
        if (clearListener) {
            requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.onItemSelectedListener = null
        }

        if(predefinedStatus == "") {

            val stringStatus = MainActivity.edit.workStatus

            for (i in 0..arraySpinner.size - 1) {

                val myFixedText = stringStatus.lowercase()

                if (arraySpinner.get(i).data.lowercase() == myFixedText) {
                    // The second argument of `setSelection` is the animate flag, not listener
                    // control.
                    requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.setSelection(i, !clearListener)
                    break
                }
            }
        }else {

            for (i in 0..arraySpinner.size - 1) {
                if (arraySpinner.get(i).data.lowercase() == predefinedStatus) {
                    requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.setSelection(i, !clearListener)
                    break
                }
            }
        }

        // Once the step is recorded in `Helper`, the record's status overrides any selection made
        // above. For example, predefined "done" first selects "done", but a record holding "open"
        // then moves the spinner to "open".
        if (Helper.getWorkflowStatus(context, MainActivity.edit.worksheet_id, stepPosition) != "") {
            val dbWorkstatus = MainActivity.edit.workStatus

            if (dbWorkstatus != null) {
                for (i in 0..arraySpinner.size - 1) {
                    if (arraySpinner.get(i).data.lowercase() == dbWorkstatus.lowercase()) {
                            requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.setSelection(i, !clearListener)

                        break
                    }
                }
            }
        }

        if (clearListener) {
            requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)!!.onItemSelectedListener = listener
        }
    }
}
