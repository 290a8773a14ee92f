/*
 * Lists the hour entries of the worksheet in MainActivity.edit, with an empty view when there are
 * none, and opens the entry activity named by addHoursClass, which subclasses can replace.
 * onCreateView works out the flow mode from the host activity or the "isFlow" argument.
 * onViewCreated then sets up the controls according to whether the sheet may be edited. Deletes,
 * entry results and onResume all end in reInit, which rebuilds the adapter and asks a
 * MultiPaneActivity host for new totals. Timer times set through the setters before the view
 * exists are read and cleared in onViewCreated.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.AddHoursActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.HoursOverviewAdapter
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.util.Calendar

/**
 * Hours tab (and HOUR workflow step): lists the hours booked on the worksheet in MainActivity.edit
 * and opens the hours entry; times from a stopped timer are handed to the entry once.
 */
open class WorksheetHoursOverviewFragment : BaseWorkflowFragment() {

    /**
     * Set from outside before the view is created. onViewCreated uses start and end only when both
     * are present.
     */
    private var timerStart: Calendar? = null
    private var timerEnd: Calendar? = null
    /**
     * Optional, and sent to the entry only along with a start and end time. It is cleared after
     * that launch.
     */
    private var timerObjCode: String? = null
    /**
     * Decided in onCreateView and read later by onViewCreated (back button) and reInit (adapter).
     */
    private var isFlow = false

    fun setTimerStart(start: Calendar) { timerStart = start }
    fun setTimerEnd(end: Calendar) { timerEnd = end }
    fun setTimerObjCode(objCode: String) { timerObjCode = objCode }

    /** The old hours screen opens its own entry activity. */
    protected open val addHoursClass: Class<out Activity> = AddHoursActivity::class.java

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing arguments bundle or a missing "isFlow" key counts as false.
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity || arguments?.getBoolean("isFlow") == true
        return inflater.inflate(R.layout.fragment_worksheet_hours_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val w = MainActivity.edit
        if (w == null) { activity?.finish(); return }
        // Falls back to an empty title when no "flowStepTitle" argument is given.
        view.findViewById<TextView>(R.id.hoursStepTitle).text = arguments?.getString("flowStepTitle") ?: ""
        val backBtn = view.findViewById<TextView>(R.id.hoursBackBtn)
        backBtn.visibility = if (isFlow || activity is MultiPaneActivity) View.GONE else View.VISIBLE
        backBtn.setSafeOnClickListener { activity?.onBackPressed() }

        // Read-only means one of these four statuses, or a shadow order ("1") owned by another
        // employee number. The worker's own shadow order stays editable.
        val readOnly = w.status == "Verzonden" || w.status == "Compleet" || w.status == "Nog te verzenden" || w.status == "Afgehandeld" ||
                (w.shadowOrder == "1" && w.worksheetOwner != MainActivity.helper.worker.employeeNr)
        val fab = view.findViewById<FloatingActionButton>(R.id.addHoursFloatingButton)
        // Uses request code 1. onActivityResult refreshes for that code whatever the result code
        // is, so a cancelled entry also rebuilds the list.
        if (readOnly) fab.hide() else fab.setSafeOnClickListener { startActivityForResult(Intent(context, addHoursClass), 1) }
        if (readOnly) view.findViewById<View>(R.id.addHoursLabel).visibility = View.GONE

        // The long-press delete is only wired up when the sheet can be edited.
        if (!readOnly) view.findViewById<ListView>(R.id.hoursOverviewList).setOnItemLongClickListener { parent, _, position, _ ->
            val item = parent.getItemAtPosition(position) as UrenListItem
            AlertDialog.Builder(requireContext()).setMessage(R.string.hours_delete)
                .setPositiveButton(R.string.cyrebex_delete) { _, _ ->
                    MainActivity.edit.uren.remove(item)
                    MainActivity.edit.setChanged(true, true, false, context)
                    // The adapter was built over w.uren, so the list is rebuilt to drop the
                    // removed item.
                    reInit()
                }
                .setNegativeButton(R.string.cyrebex_cancel, null).show()
            // Returning true consumes the long press, so no ordinary item click follows it.
            true
        }
        reInit()

        // Times from a stopped timer open the entry once, already filled in.
        val start = timerStart
        val end = timerEnd
        if (start != null && end != null && !readOnly) {
            // Cleared before launching, so a later onViewCreated does not open a second entry for
            // the same timer run.
            timerStart = null; timerEnd = null
            val intent = Intent(context, addHoursClass)
            intent.putExtra("startTimer", start)
            intent.putExtra("endTimer", end)
            intent.putExtra("fromTimer", true)
            intent.putExtra("showView", true)
            timerObjCode?.let { intent.putExtra("timerObjCode", it) }
            timerObjCode = null
            startActivityForResult(intent, 1)
        }
    }

    /** Rebuilds the list and the totals. */
    fun reInit() {
        // Does nothing before the view exists or once the worksheet is cleared, so the pager and
        // results can call it at any time.
        val v = view ?: return
        val w = MainActivity.edit ?: return
        // A fresh adapter is built on every call rather than notifying the old one.
        v.findViewById<ListView>(R.id.hoursOverviewList).adapter = HoursOverviewAdapter(requireContext(), w.uren, isFlow)
        v.findViewById<LinearLayout>(R.id.hoursEmptyView).visibility = if (w.uren.isEmpty()) View.VISIBLE else View.GONE
        (activity as? MultiPaneActivity)?.onChangeTotals()
    }

    override fun onResume() {
        super.onResume()
        // The worksheet can be cleared while another screen is on top; the host is then closed
        // instead of refreshing.
        if (MainActivity.edit == null) { activity?.finish(); return }
        reInit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) reInit()
    }
}
