/*
 * Fragment that shows the document list for one workorder object. onCreate takes the object from
 * the arguments, and an updated copy overrides the original. onViewCreated wires the back button,
 * then shows a progress dialog and passes it, the list and its empty view to a background task
 * keyed by the object's code.
 */
package com.cyrebex.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.asynctasks.GetObjectDocuments
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class ObjectDetailsDocuments : Fragment(), MultiPaneActivity.OnBackPressedListener {

    var selectedItem: WorkorderObject? = null
    var isMultiPane: Boolean = false
    var negativeAllowed: Boolean = false
    var isFlow: Boolean = false

    private var showWorkorderObject = true
    private var showFormObject = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // updatedSelectedItem is read second, so it wins when both keys are set; if neither
            // key is set, selectedItem stays null and the task receives a null code.
            arguments!!.getSerializable("selectedItem")?.let { selectedItem = it as WorkorderObject }
            arguments!!.getSerializable("updatedSelectedItem")?.let { selectedItem = it as WorkorderObject }
            // getBoolean yields false when the key is absent.
            negativeAllowed = arguments!!.getBoolean("negative")
        }
        // True only when the host is one of the two workflow activities.
        isFlow =
            activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_object_documents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initClickListener()
        initDocuments()

        // Without an edit object the host activity is closed, even though the document load above
        // has already started.
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }

        isMultiPane = activity is MultiPaneActivity
    }

    private fun initDocuments() {
        // Loading is skipped entirely when the fragment has no context.
        if (context != null) {
            val progressDialog = ProgressDialog(context)
            progressDialog.setMessage(getString(R.string.busy_loading))
            progressDialog.show()
            GetObjectDocuments(
                activity,
                progressDialog,
                requireView().findViewById(R.id.objectDocument),
                requireView().findViewById(R.id.objectDocumentsEmptyView)
            ).execute(selectedItem?.getObjCode())
        }
    }

    private fun initClickListener() {
        val backButton: TextView = requireView().findViewById(R.id.objectDocumentsBackBtn)
        backButton.setSafeOnClickListener { activity?.onBackPressed() }
    }

    /**
     * Always returns false.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
