/*
 * Shows the parts of one workorder object as a list inside a shared container, taking the object
 * and client from the fragment arguments in onCreate. onViewCreated fills the list and wires the
 * floating, list and back buttons. onResume reloads the parts from the database by object code and
 * rebuilds the list. Tapping a part replaces the container with ClientObjectPartDetailsInfo on the
 * back stack. The back button puts the objects overview in its place with the same arguments.
 */
package com.cyrebex.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.adapters.ObjectPartAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.WorkorderObject

class ClientObjectDetailsParts : Fragment(), ClientDetailNewObjectPartAddDialog.OnSaveNewPartListener, MultiPaneActivity.OnBackPressedListener{
    var selectedItem: WorkorderObject? = null
    var selectedClient: CustomerClient? = null
    var isMultiPane: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Each key is read only when present, because casting null to the non-null type would
            // throw.
            val item = arguments?.getSerializable("selectedItem")
            if(item != null) {
                selectedItem = arguments!!.getSerializable("selectedItem") as WorkorderObject
            }
            val client = arguments?.getSerializable("selectedClient")
            if(client != null) {
                selectedClient = arguments!!.getSerializable("selectedClient") as CustomerClient
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_object_parts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initParts()
        initClickListeners()
        // True only when the host activity is a MultiPaneActivity.
        isMultiPane = activity is MultiPaneActivity
        // The button is hidden after its listener is attached, and the listener stays in place.
        requireView().findViewById<FloatingActionButton>(R.id.addObjectPartFloatingButton).hide()
    }

    private fun initClickListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.addObjectPartFloatingButton).setSafeOnClickListener() {
            // Opens the add screen only when an object is selected, passing its code.
            selectedItem?.let { showCreateNewObjectPart(it.objCode) }
        }

        requireView().findViewById<ListView>(R.id.objectPartList).setOnItemClickListener { parent, view, position, id ->
            val selectedPart = requireView().findViewById<ListView>(R.id.objectPartList).getItemAtPosition(position) as ObjectPart
            val args = Bundle()
            args.putSerializable("selectedItem",this.selectedItem)
            args.putSerializable("selectedClient",this.selectedClient)
            args.putSerializable("selectedPart",selectedPart)
            val objectPartsDetailsInfo = ClientObjectPartDetailsInfo()
            objectPartsDetailsInfo.arguments = args
            // The detail screen gets the object, client and part. addToBackStack lets back
            // navigation return to this list.
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.clientObjectsRootContainer, objectPartsDetailsInfo,"findThisFragment")
                .addToBackStack(null).commit()
        }

        val backButton = requireView().findViewById<Button>(R.id.clientPartsBack)
        backButton.setSafeOnClickListener {
            goBackToOverview()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a selected object with a non-empty code is reloaded. An empty code skips both the
        // reload and the rebuild.
        if(selectedItem != null && selectedItem?.objCode != "") {
            if (selectedItem != null) {
                // Replaces the object's parts with the database result for its code. initParts
                // then filters that result.
                selectedItem!!.parts = DatabaseHelper.getObjectPartsByCode(selectedItem!!.objCode,context)
            }
            initParts()
        }
    }

    private fun addNewPart() {
        // Opens the add dialog as a child fragment with the object code and this fragment as
        // listener. The dialog's callback arrives in onItemClick.
        val dialogNew = ClientDetailNewObjectPartAddDialog()
        val args = Bundle()
        if (selectedItem != null) {
            args.putString("objCode", selectedItem!!.objCode)
        }
        dialogNew.arguments = args
        dialogNew.setListener(this)
        dialogNew.show(childFragmentManager, "AddClientAddressDialog")
        dialogNew.dialog?.setOnDismissListener {
            Toast.makeText(context, "HOIOI", Toast.LENGTH_LONG).show()
        }
    }

    public fun initParts() {
        // Builds a new list each time with only the parts that have no delete timestamp. A null
        // object or parts list gives an empty list, so the empty view shows.
        val parts: ArrayList<ObjectPart> = ArrayList<ObjectPart>()
        selectedItem?.parts?.forEach {
            if (it.oprTimestampDelete == null) {
                parts.add(it)
            }
        }
        // The context!! requires the fragment to be attached when this runs.
        val partAdapter = ObjectPartAdapter(context!!, parts, false)
        requireView().findViewById<ListView>(R.id.objectPartList).adapter = partAdapter
        requireView().findViewById<ListView>(R.id.objectPartList).emptyView = requireView().findViewById<LinearLayout>(R.id.objectPartEmptyView)
        partAdapter.notifyDataSetChanged()
    }

    private fun showCreateNewObjectPart(code: String) {
        val intent = Intent(context,AddNewObjectPartDialog::class.java)
        intent.putExtra("objCode",code)
        // Starts AddNewObjectPartDialog as an activity with request code 2. When this fragment
        // resumes, onResume reloads the parts.
        startActivityForResult(intent,2)
    }

    private fun goBackToOverview() {
        val overviewFragment = ClientDetailsObjectsOverviewFragment()
        // Passing this fragment's own arguments hands the overview the same object and client. No
        // back stack entry is added, so this screen is dropped.
        overviewFragment.arguments = arguments
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter_from_left,R.anim.exit_to_right)
            .replace(R.id.clientObjectsRootContainer, overviewFragment,"findThisFragment")
            .commit()
    }

    override fun onItemClick(item: String?) {
        // The add-dialog callback only shows a toast.
        Toast.makeText(context, "Add new part", Toast.LENGTH_LONG).show()
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
