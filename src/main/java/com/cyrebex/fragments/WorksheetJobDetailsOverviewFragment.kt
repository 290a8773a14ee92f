/*
 * Shows the job details of the worksheet in MainActivity.edit as pairs of text views built in
 * code, a bold label above each value. onViewCreated first closes the host when no worksheet is
 * open. It then shows or hides the back and edit buttons by host activity and sheet state, and
 * fills the container through addRow. The edit button swaps this screen for the edit fragment on
 * the back stack, so back returns here and the rows are built again from the worksheet's current
 * values.
 */
package com.cyrebex.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.workflow.MultiPaneWorkflowActivity

/**
 * Read-only job details of the worksheet in MainActivity.edit; the edit button opens
 * WorksheetJobDetailsEditFragment in the same container.
 */
class WorksheetJobDetailsOverviewFragment : BaseWorkflowFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_worksheet_jobdetails_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val w = MainActivity.edit
        if (w == null) { activity?.finish(); return }

        val backBtn = view.findViewById<TextView>(R.id.jobDetailsBackBtn)
        // Multi-pane hosts supply their own navigation, so the back button is hidden there.
        backBtn.visibility = if (activity is MultiPaneActivity || activity is MultiPaneWorkflowActivity) View.GONE else View.VISIBLE
        backBtn.setSafeOnClickListener { activity?.onBackPressed() }

        // Closed worksheets and another worker's shadow order are not edited.
        val editBtn = view.findViewById<Button>(R.id.jobDetailsEditBtn)
        if (w.status == "Verzonden" || w.status == "Compleet" || w.status == "Nog te verzenden" || w.status == "Afgehandeld" ||
            (w.shadowOrder == "1" && w.worksheetOwner != MainActivity.helper.worker.employeeNr)) editBtn.visibility = View.GONE
        editBtn.setSafeOnClickListener {
            // Takes the id of whichever container holds this view, so the edit screen opens in the
            // tab container or in a workflow frame alike.
            val containerId = (requireView().parent as ViewGroup).id
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(containerId, WorksheetJobDetailsEditFragment())
                .addToBackStack(null).commit()
        }

        val rows = view.findViewById<LinearLayout>(R.id.jobDetailsOverviewContainer)
        addRow(rows, R.string.jobdetails_type_of_work, w.typeOfWork)
        // The stored work-status code is shown by its readable name.
        addRow(rows, R.string.jobdetails_work_status, WerkbonnenAdapter.getWorkStatusName(w.workStatus, context))
        addRow(rows, R.string.jobdetails_payment_method, w.paymentMethod)
        addRow(rows, R.string.jobdetails_priority, w.priorityMessage)
        addRow(rows, R.string.jobdetails_job_nr, w.jobNr)
        addRow(rows, R.string.jobdetails_project_nr, w.projectNr)
        addRow(rows, R.string.external_project_number, w.externProjectNr)
        // listOfNotNull skips absent parts. Code "E1" with a null message gives "E1". Both null
        // give "", which addRow shows as "-".
        addRow(rows, R.string.jobdetails_error, listOfNotNull(w.errorCode, w.errorMessage).joinToString(" "))
        addRow(rows, R.string.jobdetails_solution, listOfNotNull(w.solutionCode, w.solutionMessage).joinToString(" "))
        addRow(rows, R.string.ShortWorkDescription, w.shortWorkDescription)
        addRow(rows, R.string.jobdetails_work_description, w.workDescription)
        addRow(rows, R.string.jobdetails_internal_memo, w.internalWorkdescription)
        addRow(rows, R.string.Comment, w.comment)
        (activity as? MultiPaneActivity)?.onChangeTotals()
    }

    /**
     * Appends two views per call, so rows appear in call order. A null or empty value is shown as
     * "-".
     */
    private fun addRow(rows: LinearLayout, label: Int, value: String?) {
        rows.addView(TextView(context).apply { setText(label); setTypeface(typeface, Typeface.BOLD) })
        // The bottom padding of 16 is in pixels and separates each pair from the next label.
        rows.addView(TextView(context).apply { text = if (value.isNullOrEmpty()) "-" else value; setPadding(0, 0, 0, 16) })
    }
}
