/*
 * Shows read-only details of one object part: fixed fields from the part, then extra rows for the
 * free fields defined for type OBJECT_PART. onCreate reads the object, client and part from the
 * arguments and records whether a workflow activity hosts it. onViewCreated wires the back button,
 * adds the free-field rows, and fills the text views with reformatted dates. It also prepares an
 * edit button and then hides it. Free-field values come by reflection from getters named by each
 * field's order. Row ids come by reflection from R.id.
 */
package com.cyrebex.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Field
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class ClientObjectPartDetailsInfo : Fragment(), MultiPaneActivity.OnBackPressedListener {
    var selectedPart: ObjectPart? = null
    var selectedItem: WorkorderObject? = null
    var selectedClient: CustomerClient? = null
    var isMultiPane: Boolean = false
    var isFlow: Boolean = false
    var negativeAllowed: Boolean = false

    var originalDateFormatWithTime = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Casting to the nullable type turns a missing key into null. The client read stays
            // guarded because its cast targets a non-null type.
            selectedItem = requireArguments().getSerializable("selectedItem") as WorkorderObject?
            val client = arguments?.getSerializable("selectedClient")
            if(client != null) {
                selectedClient = arguments!!.getSerializable("selectedClient") as CustomerClient
            }
            selectedPart = requireArguments().getSerializable("selectedPart") as ObjectPart?
        }
        // True when either workflow activity hosts the fragment. The activity is already attached
        // in onCreate.
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_object_part_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initClickListener()
        // Free-field rows are added before the fixed texts are set. They depend only on
        // selectedPart.
        initFreefields()
        if(selectedPart != null) {
            requireView().findViewById<TextView>(R.id.objectCode).setText(selectedPart!!.oprObjCode)
            requireView().findViewById<TextView>(R.id.objectPartCode).setText(selectedPart!!.oprPrtCode)
            requireView().findViewById<TextView>(R.id.objectPartSerial).setText(selectedPart!!.oprSerialNumber)
            requireView().findViewById<TextView>(R.id.objectPartAmount).setText(selectedPart!!.oprAmount)
            // Each date goes through getFormattedDate, so a null timestamp shows as empty text.
            requireView().findViewById<TextView>(R.id.objectPartInstallationDate).setText(getFormattedDate(selectedPart!!.oprTimestampInstallation))
            requireView().findViewById<TextView>(R.id.objectPartModifiedDate).setText(getFormattedDate(selectedPart!!.oprTimestampMutate))
            requireView().findViewById<TextView>(R.id.objectPartWarrantyMonths).setText(selectedPart!!.oprWarrantyMonths)
            requireView().findViewById<TextView>(R.id.objectPartWarrantyDate).setText(getFormattedDate(selectedPart!!.oprTimestampWarrantyExpires))
            requireView().findViewById<TextView>(R.id.objectPartCreationDate).setText(getFormattedDate(selectedPart!!.oprTimestampCreate))
        }
        // The bundle is built once and shared by every edit click. It carries the object and the
        // part but not the client.
        val bundle = Bundle()
        bundle.putSerializable("selectedItem", selectedItem)
        bundle.putSerializable("selectedPart", selectedPart)

        requireView().findViewById<FloatingActionButton>(R.id.editObjectFloatingBtn).setSafeOnClickListener() {
            val partEditFragment = ClientObjectPartDetailsEdit()
            partEditFragment.arguments = bundle
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.clientObjectsRootContainer, partEditFragment, "findThisFragment")
                .addToBackStack(null).commit()
        }
        // The edit button is hidden right after its listener is set.
        requireView().findViewById<FloatingActionButton>(R.id.editObjectFloatingBtn).visibility = View.GONE
        isMultiPane = activity is MultiPaneActivity
    }

    private fun initClickListener() {
        val backButton = requireView().findViewById<Button>(R.id.clientObjectPartInfoBack)
        backButton.setSafeOnClickListener {
            goBackToOverview()
        }
    }

    private fun goBackToOverview() {
        val objectOverview = ClientDetailsObjectsOverviewFragment()
        objectOverview.arguments = arguments
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter_from_left,R.anim.exit_to_right)
            .replace(R.id.clientObjectsRootContainer, objectOverview,"findThisFragment")
            .commit()
    }

    private fun initFreefields() {
        // Each field definition's order picks both the getter and the row id. For example, order 3
        // reads getValValue3 and looks up val_value_3.
        val listFields: ArrayList<Field> = Helper.getFieldsForType(context, "OBJECT_PART")
        // One try wraps the whole loop. The first failure, such as a missing getter for an order,
        // logs and stops the remaining rows, and rows already added stay.
        try {
            for (item: Field in listFields) {
                // Free field values are read through the part's getValValue<order> getters
                val method = ObjectPart::class.java.getMethod("getValValue" + item.order)
                // Invoking on a null selectedPart throws and is caught below. as? turns a
                // non-String result into null, which skips the row.
                val res: String? = method.invoke(selectedPart) as? String
                // Null or empty values add no row.
                if (res != null && res != "") {
                    requireView().findViewById<LinearLayout>(R.id.objectFreefields).addView(addFreefieldDetail(requireView(), item.name, getResId("val_value_" + item.order, R.id::class.java), res, item.type, item.values))
                }
            }
        } catch (e: Exception) {
            Log.d("ObjPartError", e.message.toString())
        }
    }

    private fun addFreefieldDetail(parentView: View, title: String, id: Int, info: String, type: String, values: String): View {
        // The row is inflated without a parent, and the caller adds it to the free-field
        // container.
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val freefieldRowView = inflater.inflate(R.layout.object_freefield_details_row, null)
        val titleTextView = freefieldRowView.findViewById<TextView>(R.id.objectFreeFieldTitle)
        val valueTextView = freefieldRowView.findViewById<TextView>(R.id.objectFreeField)
        titleTextView.text = title
        // For CHECKBOX fields only "1" shows the yes string, and any other value shows no. All
        // other types show the raw text.
        if (type == "CHECKBOX") {
            if (info == "1") {
                valueTextView.text = resources.getString(R.string.provider_settings_yes)
            } else {
                valueTextView.text = resources.getString(R.string.provider_settings_no)
            }
        } else {
            valueTextView.text = info
        }
        return freefieldRowView
    }

    fun getResId(resName: String?, c: Class<*>): Int {
        // Finds a static int field by name in the given class, such as val_value_3 in R.id. getInt
        // ignores its argument for a static field. A null or unknown name throws inside the try
        // and yields -1.
        return try {
            val idField = resName?.let { c.getDeclaredField(it) }
            idField!!.getInt(idField)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    private fun getFormattedDate(date: String?): String? {
        if (date == null) return ""
        // Input longer than 10 characters is parsed with a time part, otherwise as a date only. A
        // 10-character date parses as midnight.
        val originalDateFormat = if(date.count() > 10) SimpleDateFormat("yyyy-MM-dd HH:mm:ss") else SimpleDateFormat("yyyy-MM-dd");
        var newDate: Date?
        var formattedDate = date
        try {
            newDate = originalDateFormat.parse(date)
            // The output always includes the time, so date-only input prints with 00:00:00. Input
            // that fails to parse is returned unchanged, and null input gives an empty string.
            formattedDate = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(newDate)
            Log.d("FormattedDate",formattedDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return formattedDate
    }
}
