/*
 * Shows the documents linked to one work-order object and lets the user go back to the client's
 * object overview. onCreate reads the object and a "negative" flag from the fragment arguments,
 * and onViewCreated wires the back button before starting the GetObjectDocuments task. That task
 * is given a visible progress dialog, the document container and the empty-view container,
 * together with the object's code. Going back swaps this fragment for
 * ClientDetailsObjectsOverviewFragment in the same container and hands it the same arguments.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.asynctasks.GetObjectDocuments
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkorderObject

class ClientObjectDetailsDocuments : Fragment(), MultiPaneActivity.OnBackPressedListener {
    private var showFormObject = true

    var negativeAllowed: Boolean = false
    var selectedItem: WorkorderObject? = null
    private var showWorkorderObject = true
    var isMultiPane: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // When both "selectedItem" and "updatedSelectedItem" are present, the updated one is
            // read second and replaces the first.
            val mBundle = arguments
            (mBundle?.getSerializable("selectedItem") as WorkorderObject?)?.let { selectedItem = it }
            (mBundle?.getSerializable("updatedSelectedItem") as WorkorderObject?)?.let { selectedItem = it }
            negativeAllowed = mBundle?.getBoolean("negative")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.fragment_client_object_documents,
            container,
            false,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initClickListener()
        // Both calls look up views through requireView(), which only works once the view exists,
        // so they run here and not in onCreate.
        initDocuments()

        isMultiPane = activity is MultiPaneActivity
    }

    private fun initDocuments() {
        // With no context the progress dialog can't be built, so nothing is loaded.
        if (context != null) {
            val progressDialog = ProgressDialog(context)
            progressDialog.setMessage(getString(R.string.busy_loading))

            progressDialog.show()

            // The dialog is shown before the task starts, and the task receives it. If
            // selectedItem is null, null is passed as the object code.
            GetObjectDocuments(
                activity as Activity,
                progressDialog,
                requireView().findViewById<LinearLayout>(R.id.objectDocument),
                requireView().findViewById<LinearLayout>(R.id.objectDocumentsEmptyView),
            ).execute(selectedItem?.getObjCode())
        }
    }

    private fun initClickListener() {
        requireView().findViewById<Button>(R.id.clientDocumentBack).setSafeOnClickListener {
            goBackToOverview()
        }
    }

    private fun goBackToOverview() {
        val overviewFragment = ClientDetailsObjectsOverviewFragment()
        // Reusing this fragment's arguments lets the overview open with the same selected item.
        overviewFragment.arguments = this.arguments

        activity!!.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_right,
            )
            .replace(
                R.id.clientObjectsRootContainer,
                overviewFragment,
                "findThisFragment",
            )
            .commit()
    }

    /**
     * Every back press returns false. What that value means is up to MultiPaneActivity.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
