/*
 * Fragment that lists history entries for one workorder object, lets the user filter them and
 * opens attached PDFs. The arguments supply the object, and an updated copy overrides the
 * original. The two show flags are shared state: every history load receives them, the filter
 * activity gets them as extras, and its result overwrites them before the list is loaded again.
 * Tapping an entry whose PDF address starts with http opens it in an external viewer.
 */
package com.cyrebex.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.ObjectHistoryFilterActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.HistoryAdapter
import com.cyrebex.asynctasks.GetHistory
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.History
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class ObjectDetailsHistory : Fragment(), MultiPaneActivity.OnBackPressedListener {

    private var adapter: HistoryAdapter? = null
    var selectedItem: WorkorderObject? = null
    var isMultiPane: Boolean = false
    var negativeAllowed: Boolean = false
    var isFlow: Boolean = false

    /**
     * Both filter flags start true; each load and the filter screen read them, and
     * onActivityResult replaces them.
     */
    private var showWorkorderObject = true
    private var showFormObject = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // updatedSelectedItem is read last, so it replaces selectedItem when both keys are
            // set.
            arguments!!.getSerializable("selectedItem")?.let { selectedItem = it as WorkorderObject }
            arguments!!.getSerializable("updatedSelectedItem")?.let { selectedItem = it as WorkorderObject }
            negativeAllowed = arguments!!.getBoolean("negative")
        }
        isFlow =
            activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_object_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initClickListener()
        initHistory()

        // An absent edit object closes the host activity, after the history load has already
        // started.
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }

        isMultiPane = activity is MultiPaneActivity
    }

    private fun initHistory() {
        val context = context
        if (context != null) {
            val list: ListView = requireView().findViewById(R.id.objectHistoryList)
            val emptyView: LinearLayout = requireView().findViewById(R.id.objectHistoryEmptyView)
            // The history_object key and the object code select what is loaded; a null
            // selectedItem passes a null code.
            val historyGetter = GetHistory(
                context,
                list,
                emptyView,
                "history_object",
                selectedItem?.getObjCode(),
                showWorkorderObject,
                showFormObject
            )
            historyGetter.execute()
        }
    }

    private fun initClickListener() {
        val filterBtn: TextView = requireView().findViewById(R.id.objectDetailsFilterBtn)
        filterBtn.setSafeOnClickListener { showFilter() }

        val backBtn: TextView = requireView().findViewById(R.id.objectHistoryBackButton)
        backBtn.setSafeOnClickListener { activity?.onBackPressed() }

        val list: ListView? = requireView().findViewById(R.id.objectHistoryList)
        // The adapter is looked up on each tap, and the tap is ignored while none is set.
        list?.onItemClickListener = OnItemClickListener { _, _, pos, _ ->
            val adapter = list?.adapter
            if (adapter != null) {
                val clickedListItem = adapter.getItem(pos) as History
                val url = clickedListItem.pdfUrl
                // startsWith matches both http and https, and a null or relative address is
                // ignored: an address beginning https opens, and one beginning files/ does not.
                if (url?.startsWith("http") == true) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(url), "application/pdf")
                    // Without an app on the device that can view PDFs the tap does nothing.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                }
            }
        }
    }

    /**
     * Request code 2 ties the result back to onActivityResult; the method always returns true.
     */
    private fun showFilter(): Boolean {
        val intent = Intent(context, ObjectHistoryFilterActivity::class.java)
        intent.putExtra("workorderFilter", showWorkorderObject)
        intent.putExtra("formFilter", showFormObject)
        startActivityForResult(intent, 2)

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A null data intent keeps the current flags but still triggers a reload; a result that
        // lacks either extra turns that flag off, because the default is false.
        if (requestCode == 2) {
            data?.let {
                showWorkorderObject = it.getBooleanExtra("workOrderSelected", false)
                showFormObject= it.getBooleanExtra("formSelected", false)
            }

            // Repeats initHistory with the new flags, and is skipped when the fragment has no
            // context.
            val context = context
            if (context != null) {
                val list: ListView = requireView().findViewById(R.id.objectHistoryList)
                val emptyView: LinearLayout = requireView().findViewById(R.id.objectHistoryEmptyView)
                val historyGetter = GetHistory(
                    context,
                    list,
                    emptyView,
                    "history_object",
                    selectedItem?.getObjCode(),
                    showWorkorderObject,
                    showFormObject
                )
                historyGetter.execute()
            }
        }
    }

    /**
     * Always returns false.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
