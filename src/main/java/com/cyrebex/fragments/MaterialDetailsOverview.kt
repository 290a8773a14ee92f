/*
 * Shows one material line of the edit held in MainActivity.edit as a read-only detail screen, from
 * which the user can open an edit screen or delete the line. onCreate reads the item and the
 * negative-quantity flag from the arguments and records whether the host is one of the two
 * workflow activities. onViewCreated then rebinds the item to the live instance in
 * MainActivity.edit.materials and fills the labels and configured free fields. It also wires the
 * edit, delete and back buttons, and the workflow flag decides which container is replaced and how
 * back is handled. While this screen is shown, the workflow navigation bar is hidden; back, delete
 * and onStop show it again. The host is told through DataChangeListener after a delete inside a
 * workflow and on every onStop outside one.
 */
package com.cyrebex.fragments

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.MaterialFreeField
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.math.BigDecimal
import java.math.RoundingMode
import org.chalup.microorm.MicroOrm
import org.jetbrains.anko.alert

/**
 * Also acts as a back-press listener for MultiPaneActivity, but its onBackPressed only returns
 * false.
 */
class MaterialDetailsOverview : Fragment(), MultiPaneActivity.OnBackPressedListener{

    /**
     * Set by the host and may stay null; both callers below skip the call in that case.
     */
    private var dataChangeListener: DataChangeListener? = null

    fun setDataChangeListener(dataChangeListener: DataChangeListener)
    {
        this.dataChangeListener = dataChangeListener
    }

    /**
     * Decides where the edit screen is placed and whether back pops this fragment's back stack or
     * is handed to the activity.
     */
    var isFlow: Boolean = false
    /**
     * Starts as the deserialized argument; onViewCreated replaces it with the matching element of
     * MainActivity.edit.materials, or with null when none matches.
     */
    var selectedItem: MaterialListItem? = null
    var isMultiPane = false
    /**
     * Read from the "negative" argument, which defaults to false when missing, and passed on
     * unchanged to the edit screen.
     */
    var negativeAllowed = false
    /**
     * Begins as an empty instance and is replaced by the item's freeFields when those are
     * non-null; initFreeFields reads its values by reflection.
     */
    private var materialFreeField: MaterialFreeField = MaterialFreeField()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        if(arguments != null)
        {
            val item = arguments!!.getSerializable("selectedItem")
            if(item != null)
            {
                selectedItem = item as MaterialListItem
            }
            // This key is read second, so when both keys are present, "updatedSelectedItem" wins
            // over "selectedItem".
            val updatedSelectedItem = arguments!!.getSerializable("updatedSelectedItem")
            if(updatedSelectedItem != null)
            {
                selectedItem = updatedSelectedItem as MaterialListItem
            }
            negativeAllowed = arguments!!.getBoolean("negative")
        }

        // The activity is already attached in onCreate, so this check is reliable here and the
        // flag is ready before any click handler reads it.
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_material_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initClickListener makes the workflow navigation bar visible, and the two checks that
        // follow hide it again, so the bar ends up hidden while this screen is shown.
        initClickListener()

        if(activity is MultiPaneWorkflowActivity)
        {
            (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.GONE
        }
        if(activity is WorkflowDetailActivity)
        {
            (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.GONE
        }

        // With no edit in progress there is nothing to show, so the activity is closed before any
        // later line reads MainActivity.edit.
        if(MainActivity.edit == null)
        {
            activity?.finish()
            return
        }

        // Swaps the passed item for the matching instance (by rowId, or by code, tableId and empty
        // rowId) in
        // MainActivity.edit.materials, so the fields below show the current edit state rather than
        // the serialized copy. If no material matches, selectedItem becomes null and nothing is
        // filled in.
        selectedItem = selectedItem?.let { current -> MainActivity.edit.materials.firstOrNull{ if (current.rowId != "") it.rowId == current.rowId else it.code == current.code && it.tableId == current.tableId && it.rowId == current.rowId } }
        //Get the latest data out of the edit structure
        if(selectedItem != null)
        {
            // This uses the same match rule as the swap above, so the index found belongs to the
            // instance selectedItem now holds, and the set writes that instance back in its own
            // place.
            val materialIndex = if (selectedItem!!.rowId != "") {
                MainActivity.edit.materials.indexOfFirst{ it.rowId == selectedItem!!.rowId }
            } else {
                MainActivity.edit.materials.indexOfFirst{ it.code == selectedItem!!.code && it.tableId == selectedItem!!.tableId && it.rowId == selectedItem!!.rowId }
            }

            // An index of -1 means no element matches, and in that case the list is left as it is.
            if(materialIndex != -1) {
                MainActivity.edit.materials.set(materialIndex, selectedItem!!)
            }
        }

        //Load all material general infomartion text fields
        if(selectedItem != null)
        {
            requireView().findViewById<TextView>(R.id.materialDetailTitle).text = selectedItem!!.omschrijving
            requireView().findViewById<TextView>(R.id.materialDetailCode).text = selectedItem!!.code
            requireView().findViewById<TextView>(R.id.materialDetailType).text = selectedItem!!.materialType
            requireView().findViewById<TextView>(R.id.materialDetailUnit).text = selectedItem!!.unit
            requireView().findViewById<TextView>(R.id.materialDetailObject).text = selectedItem!!.materialObjCode

            // The warehouse row is filled only when the WAREHOUSE_ENABLED setting is exactly "1";
            // a null code leaves the label empty. For any other value, or when the setting is
            // absent, the row is hidden.
            if(Helper.getTabletSetting(context, "WAREHOUSE_ENABLED") != null && Helper.getTabletSetting(context, "WAREHOUSE_ENABLED") == "1") {
                requireView().findViewById<TextView>(R.id.materialDetailWarehouse).text = if(selectedItem!!.materialWarehouseCode != null) getWarehouseNameByCode(selectedItem!!.materialWarehouseCode!!) else null
            } else {
                if (selectedItem!!.materialWarehouseCode != null) {
                    getWarehouseNameByCode(selectedItem!!.materialWarehouseCode!!)
                }
                requireView().findViewById<LinearLayout>(R.id.layoutMaterialDetailWarehouse).visibility = View.GONE
            }

            // Whole counts drop the decimal part, so 3.0 is shown as "3" while 2.5 is shown as
            // "2.5".
            requireView().findViewById<TextView>(R.id.materialDetailNumber).text = getCountFormatString(selectedItem!!.aantal)
            requireView().findViewById<TextView>(R.id.materialDetailUnitPrice).text = selectedItem!!.prijsstuk.toString()

            // The Double product is rounded to two places using half-even rounding. For example, a
            // count of 1 at a unit price of 0.125 gives "0.12", and a count of 3 at 1.25 gives
            // "3.75".
            requireView().findViewById<TextView>(R.id.materialDetailTotal).text = BigDecimal(selectedItem!!.aantal * selectedItem!!.prijsstuk).setScale(2, RoundingMode.HALF_EVEN).toString()

            // Notes may hold HTML, so tags are stripped before display; a null note shows as
            // empty.
            requireView().findViewById<TextView>(R.id.materialDetailNotes).text = if(selectedItem!!.note != null) deleteHTMLTagsAndEntities(selectedItem!!.note!!) else ""

            // Each of the five fixed free fields shows its container only when its value is
            // non-null and non-empty. The title is replaced only when a custom label is
            // configured; otherwise the layout's own title stays. Fields 2 to 5 also show a
            // separator line, while field 1 does not.
            if(selectedItem!!.materialFreeField1 != null && selectedItem!!.materialFreeField1 != "")
            {
                requireView().findViewById<TextView>(R.id.materialDetailFreeField1).text = selectedItem!!.materialFreeField1
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField1Container).visibility = View.VISIBLE
                val freeField1 = Helper.getCustomField(activity, "MaterialFreeField1")
                if(freeField1 != null)
                {
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField1Title).text = freeField1
                }
            }
            if(selectedItem!!.materialFreeField2 != null && selectedItem!!.materialFreeField2 != "")
            {
                requireView().findViewById<TextView>(R.id.materialDetailFreeField2).text = selectedItem!!.materialFreeField2
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField2Container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFF2).visibility = View.VISIBLE
                val freeField2 = Helper.getCustomField(activity, "MaterialFreeField2")
                if(freeField2 != null)
                {
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField2Title).text = freeField2
                }
            }
            if(selectedItem!!.materialFreeField3 != null && selectedItem!!.materialFreeField3 != "")
            {
                requireView().findViewById<TextView>(R.id.materialDetailFreeField3).text = selectedItem!!.materialFreeField3
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField3Container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFF3).visibility = View.VISIBLE
                val freeField3 = Helper.getCustomField(activity, "MaterialFreeField3")
                if(freeField3 != null)
                {
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField3Title).text = freeField3
                }
            }
            if(selectedItem!!.materialFreeField4 != null && selectedItem!!.materialFreeField4 != "")
            {
                requireView().findViewById<TextView>(R.id.materialDetailFreeField4).text = selectedItem!!.materialFreeField4
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField4Container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFF4).visibility = View.VISIBLE
                val freeField4 = Helper.getCustomField(activity, "MaterialFreeField4")
                if(freeField4 != null)
                {
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField4Title).text = freeField4
                }
            }
            if(selectedItem!!.materialFreeField5 != null && selectedItem!!.materialFreeField5 != "")
            {
                requireView().findViewById<TextView>(R.id.materialDetailFreeField5).text = selectedItem!!.materialFreeField5
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField5Container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFF5).visibility = View.VISIBLE
                val freeField5 = Helper.getCustomField(activity, "MaterialFreeField5")
                if(freeField5 != null)
                {
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField5Title).text = freeField5
                }
            }

            if(selectedItem!!.freeFields != null)
            {
                materialFreeField = selectedItem!!.freeFields!!
            }
        }

        // The bundle is built once, after the swap, so every edit screen opened from this view
        // receives the rebound item (possibly null) and the same negative flag.
        val args = Bundle()
        args.putSerializable("selectedItem", selectedItem)
        args.putBoolean("negative", negativeAllowed)

        //When the edit button is pressed we fill the edit fields with information
        requireView().findViewById<TextView>(R.id.materialDetailsEditBtn).setSafeOnClickListener {
            // Each click creates a new edit fragment.
            val materialDetailsEdit = MaterialDetailsEdit()
            if(isFlow)
            {
                materialDetailsEdit.arguments = args
                // The edit screen takes this screen's place: in material_root_frame in a workflow,
                // in right_container outside one. Both go on the back stack, so back builds this
                // screen again from the saved line.
                activity!!.supportFragmentManager.beginTransaction().replace(R.id.material_root_frame,materialDetailsEdit, "findThisFragment").addToBackStack(null).commit()
            }
            else
            {
                materialDetailsEdit.arguments = args
                // Outside a workflow, the edit screen replaces whatever is in right_container.
                activity!!.supportFragmentManager.beginTransaction().replace(R.id.right_container,materialDetailsEdit, "findThisFragment").addToBackStack(null).commit()
            }
        }

        if(MainActivity.edit == null)
        {
            activity?.finish()
            return
        }

        // This runs after materialFreeField has been taken from the item, so the rows reflect the
        // item's values; with no item, it reads the empty default instance.
        initFreeFields()

        isMultiPane = activity is MultiPaneActivity

        requireView().findViewById<LinearLayout>(R.id.deleteMaterialContainer).setSafeOnClickListener {
            deleteMaterial()
        }

        // Prices are hidden only when SHOW_PRICES is exactly "0"; any other value, or no value,
        // keeps them visible.
        if(Helper.getTabletSetting(context, "SHOW_PRICES") != null && Helper.getTabletSetting(context, "SHOW_PRICES") == "0")
        {
            requireView().findViewById<TextView>(R.id.materialDetailUnitPrice).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.materialDetailTotal).visibility = View.GONE
        }

        // The code container is shown only when OBJECT_MATERIALS is exactly "1".
        if(Helper.getTabletSetting(context, "OBJECT_MATERIALS") != null && Helper.getTabletSetting(context, "OBJECT_MATERIALS") == "1")
        {
            requireView().findViewById<LinearLayout>(R.id.materialDetailCodeContainer).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * For example, "<p>Pipe&nbsp;2&amp;3</p>" becomes "Pipe 2&amp;3". A "<" with no closing ">" is
     * left in place.
     */
    fun deleteHTMLTagsAndEntities(input: String): String {
        // Removes anything between angle brackets and turns &nbsp; into a space. Other entities
        // such as &amp; are left as they are.
        val tagsRegex = "<[^>]+>".toRegex()
        return input.replace(tagsRegex, "").replace("&nbsp;", " ")
    }

    //Initialize the click listener for the back button
    private fun initClickListener() {

        // This needs the view to exist, so it is called only from onViewCreated.
        if(activity is MultiPaneWorkflowActivity)
        {
            //Hide the keyboard before showing the workflow navigation again
            KeyboardUtils.hideKeyboard( activity )

            (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
        }
        if(activity is WorkflowDetailActivity)
        {
            //Hide the keyboard before showing the workflow navigation again
            KeyboardUtils.hideKeyboard( activity )

            (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
        }

        // The back button first restores the navigation bar. Inside a workflow it then pops the
        // fragment manager's back stack; outside one it hands the press to the activity.
        requireView().findViewById<TextView>(R.id.materialDetailsBackButton).setSafeOnClickListener {
            if(activity is MultiPaneWorkflowActivity)
            {
                (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
            }
            if(activity is WorkflowDetailActivity)
            {
                (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
            }
            if(isFlow)
            {
                activity?.supportFragmentManager?.popBackStack()
            }
            else
            {
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Builds the dynamic free-field rows from the field definitions of type "MATERIAL".
     */
    private fun initFreeFields() {
        val materialCustomFields = Helper.getFieldsForType(context, "MATERIAL")

        // The container is cleared first, so rebuilding the rows never duplicates them.
        requireView().findViewById<LinearLayout>(R.id.materialFreefields).removeAllViews()

        for (customField in materialCustomFields) {
            try {
                // Calls the getter named getVal_value_<order> on MaterialFreeField, so each
                // configured order must have a matching getter returning a String. A missing
                // getter or a null value throws, gets logged, and skips only this field.
                val value = MaterialFreeField::class.java.getMethod("getVal_value_" + customField.order).invoke(materialFreeField) as String
                // Empty values get no row at all, so unset fields are hidden.
                if (value != "") {
                    val resIdTo = ObjectPartFragment.getResId("val_value_" + customField.order, R.id::class.java)
                    requireView().findViewById<LinearLayout>(R.id.materialFreefields).addView(addFreefieldDetail(requireView(), customField.name, resIdTo, value, customField.type, customField.values))
                }
            } catch (ex: Exception) {
                // The failure is only logged, and the loop goes on with the next definition.
                Log.d("ObjPartError", ex.message.toString())
            }
        }
    }

    /**
     * Builds one title/value row for the free-field list and returns it without attaching it; the
     * caller adds it to the container.
     */
    private fun addFreefieldDetail( inflater: View?, title: String, id: Int, value: String, type: String, values: String ): View? {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The row is inflated without a parent, so it is not attached until the caller adds it.
        val row = inflater.inflate( R.layout.object_freefield_details_row, null )
        val titleTxtView: TextView = row.findViewById(R.id.objectFreeFieldTitle)
        val valueTxtView: TextView = row.findViewById(R.id.objectFreeField)

        titleTxtView.text = title
        // For CHECKBOX fields, only "1" shows the yes text, and every other value shows no. All
        // other types show the raw value.
        if(type == "CHECKBOX")
        {
            if(value == "1")
            {
                valueTxtView.text = resources.getString(R.string.provider_settings_yes)
            }
            else
            {
                valueTxtView.text = resources.getString(R.string.provider_settings_no)
            }
        }
        else
        {
            valueTxtView.text = value
        }
        return row
    }

    //we delete the selected item
    private fun deleteMaterial(){
        // Asks for confirmation first, and nothing is removed unless the positive button is
        // pressed.
        val dialog = requireActivity().alert(getString(R.string.cyrebex_delete_material_are_you_sure), getString(R.string.cyrebex_delete_material)) {
            positiveButton(android.R.string.yes) {
                //Delete the item and go to the previous menu
                MainActivity.edit.materials.remove(selectedItem)
                MainActivity.edit.setChanged(true, true, false, context)

                if(activity is MultiPaneWorkflowActivity)
                {
                    (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
                }
                if(activity is WorkflowDetailActivity)
                {
                    (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
                }
                // Inside a workflow the listener is called here, before popping the stack. Outside
                // one, the onStop that follows onBackPressed calls it instead.
                if(isFlow)
                {
                    if(dataChangeListener != null)
                    {
                        dataChangeListener!!.onDataChange()
                    }
                    activity?.supportFragmentManager?.popBackStack()
                }
                else
                {
                    activity?.onBackPressed()
                }
            }
            negativeButton(android.R.string.no) { dialog -> dialog.dismiss() }
        }.show()

        // getButton returns null until the dialog has been shown, so the colours are set after
        // show(), and the null-safe calls skip a missing button.
        with(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        {
            this?.setTextColor(ContextCompat.getColor(dialog.context, R.color.outsmart_secondary))
        }
        with(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        {
            this?.setTextColor(Color.BLACK)
        }
    }

    /**
     * Builds the warehouse label used on this screen. An empty code is returned as is without a
     * database query. Otherwise all warehouses are loaded and the first with an exactly equal code
     * is used, so code "W1" with description "Main" gives "W1 - Main".
     */
    private fun getWarehouseNameByCode(warehouseCode: String): String {
        // Retrieve the warehouse list from the database
        if(warehouseCode != "") {
            val warehouseList = DatabaseHelper.getAllWarehouses(context, MicroOrm())
            val warehouse = warehouseList.firstOrNull { it?.code == warehouseCode }
            return if (warehouse != null) {
                "${warehouse.code} - ${warehouse.description}"
            } else {
                warehouseCode // Return the code itself if no matching description is found
            }
        }
        else {
            return warehouseCode
        }
    }

    /**
     * Decides whether a count is whole by checking that the remainder of division by 1 is zero.
     */
    private fun getCountFormatString( aantal: Double) : String{
        return if(aantal?.rem(1) == 0.0){
            aantal?.toInt().toString()
        }
        else {
            aantal.toString()
        }
    }

    /**
     * This runs whenever this screen stops, including when the edit screen replaces it on the back
     * stack. Outside a workflow, the listener therefore also fires when the edit screen opens, and
     * not only when leaving.
     */
    override fun onStop() {
        super.onStop()
        if(activity is MultiPaneWorkflowActivity)
        {
            (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
        }
        if(activity is WorkflowDetailActivity)
        {
            (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
        }
        // Outside a workflow the list stays under this screen, so it is rebuilt to show the line
        // as edited or deleted.
        if(!isFlow) dataChangeListener?.onDataChange()
    }
    /**
     * Returning false tells the caller that this fragment did not handle the back press.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Implemented by the host so it can reload its material list when this screen reports a
     * change.
     */
    interface DataChangeListener
    {
        fun onDataChange()
    }
}
