/*
 * Shows a draggable checklist where the user picks and orders the object columns to display, and
 * saves the checked ones on leaving. initObjectFields puts the saved configuration first, then the
 * remaining fields, and hands them to ItemAdapter as (id, row) pairs. Checkbox changes go straight
 * into the shared TableListRow objects through CheckChangedListener. The back button then reads
 * the adapter's list in its current order and stores only the checked rows with
 * MainActivity.helper. defaultConfig separately filters the object fields by substrings of their
 * trimmed database names.
 */
package com.cyrebex.fragments.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.TableListRow
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView

class SettingsObjectFieldsFragment : Fragment() {

    /**
     * Created in initObjectFields and read by the back button, whose list order and row flags make
     * up the result to save.
     */
    private var listAdapter: ItemAdapter? = null
    private var mLastClickTime: Long = 0
    /**
     * Comes from the "dualPane" argument and is passed on unchanged to
     * SettingsAppSettingsFragment.
     */
    private var isDualPane = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.settings_workorder_fields, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = requireView().findViewById<TextView>(R.id.toolbar_title)
        title.text = activity?.getString(R.string.layout_instellingen_frame_xml_object_cols)
        // A missing arguments bundle or missing "dualPane" entry throws here, so every caller must
        // supply it.
        isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        // Runs after the view exists because initObjectFields looks up the list through
        // requireView().
        initObjectFields()

        val settingBackButton = requireView().findViewById<AppCompatImageView>(R.id.settingBackBtn)
        settingBackButton.setSafeOnClickListener {
            val desiredList = ArrayList<TableListRow>()
            listAdapter?.itemList?.forEach { pair ->
                val row = pair?.second!!
                if (row.checked) {
                    desiredList.add(row)
                }
            }
            // Only checked rows are saved, in the order the list shows them, so unchecked columns
            // drop out of the saved configuration.
            MainActivity.helper.setDefaultObjectsConfig(desiredList)
            val fragment: Fragment = SettingsAppSettingsFragment()
            val bundle = Bundle()
            bundle.putSerializable("dualPane", isDualPane)
            fragment.arguments = bundle

            // In dual-pane mode the whole back stack is cleared before the settings pane is
            // replaced and a new entry is pushed. Otherwise the main menu container is replaced
            // with no back-stack entry.
            if (isDualPane){
                requireActivity().supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.enter_from_left,  // enter
                        R.anim.exit_to_right
                    )
                    .replace(R.id.settings_fragment_container, fragment, "findThisFragment")
                    .addToBackStack(null)
                    .commit()
            }else{
                requireActivity().supportFragmentManager.beginTransaction().replace(R.id.mainmenu, fragment).commit()
            }
        }

    }

    private fun initObjectFields() {

        val listDesiredColumns = ArrayList<TableListRow>()
        val objectFields = TableListRow.getObjectTableList(activity)
        val defaultObjectsConfig = MainActivity.helper.getDefaultObjectConfig(activity)

        val checkedColumns = BooleanArray(objectFields.size)
        val notDesiredColumns = java.util.ArrayList<TableListRow>()
        // Configured columns come first and are checked, the remaining ones follow unchecked
        defaultObjectsConfig.forEach { item ->
            item.checked = true
            listDesiredColumns.add(item)
        }

        // contains relies on TableListRow's equals, so whether a field counts as already
        // configured depends on how equality is defined there. Example: fields [A, B, C, D] with
        // saved config [C, A] give C and A checked, then B and D unchecked.
        objectFields.forEach{ item ->
            if (!defaultObjectsConfig.contains(item)) {
                listDesiredColumns.add(item)
            }
        }

        val fullConfig = ArrayList<Pair<Long, TableListRow>>()
        // Each row's id is its starting index. The id moves with its pair when rows are dragged,
        // so ids stay unique and stable.
        for (i in 0 until listDesiredColumns.size) {
            fullConfig.add(Pair(i.toLong(), listDesiredColumns[i]))
        }
        val layoutInflater = activity?.layoutInflater!!
        val dialog = layoutInflater.inflate(R.layout.settings_columns_dialog, null, false)
        requireView().findViewById<DragListView>(R.id.drag_workorder_fields_list).setDragListListener(
            object : DragListView.DragListListener {
                override fun onItemDragStarted(position: Int) {
                }

                override fun onItemDragging(itemPosition: Int, x: Float, y: Float) {
                }

                override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                }
            })
        // Dragging starts from the columnImage grab handle without a long press.
        listAdapter = ItemAdapter(fullConfig, R.layout.column_list_item, R.id.columnImage, false)
        val listView = requireView().findViewById<DragListView>(R.id.drag_workorder_fields_list)
        if (listView != null) {
            // The true argument tells DragListView that item views have a fixed size.
            listView.setAdapter(listAdapter, true)
            listView.setCanDragHorizontally(false)
            listView.recyclerView.isVerticalScrollBarEnabled = true
            listView.setLayoutManager(LinearLayoutManager(activity))
        }
    }

    class ItemAdapter : DragItemAdapter<Pair<Long, TableListRow>, ItemAdapter.ViewHolder> {
        private val mLayoutId: Int
        private val mGrabHandleId: Int
        private val mDragOnLongPress: Boolean

        constructor(
            list: ArrayList<Pair<Long, TableListRow>>, layoutId: Int, grabHandleId: Int,
            dragOnLongPress: Boolean
        ) {
            mLayoutId = layoutId
            mGrabHandleId = grabHandleId
            mDragOnLongPress = dragOnLongPress
            // The adapter keeps this same list, so later drags and checkbox changes show up in the
            // list the fragment reads back.
            setItemList(list)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(mLayoutId, parent, false)
            return ViewHolder(view)
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val item = mItemList[position]
            val row = item.second
            holder.mText.text = row.prettyName
            // The listener is removed first. Otherwise setting isChecked on a recycled holder
            // would write this row's state into the previous row's object through the old
            // listener.
            holder.mChecked.setOnCheckedChangeListener(null)
            holder.mChecked.isChecked = row.checked
            holder.mChecked.setOnCheckedChangeListener(CheckChangedListener(row))
            // The tag lets code that holds only the item view get back to its pair.
            holder.itemView.tag = mItemList[position]
        }

        override fun getUniqueItemId(position: Int): Long {
            // Returns the stable index id from the pair, not the current position.
            return mItemList[position].first
        }

        inner class ViewHolder(itemView: View) :
            DragItemAdapter.ViewHolder(itemView, mGrabHandleId, mDragOnLongPress) {
            var mText: TextView

            var mChecked: CheckBox

            override fun onItemClicked(view: View) {
                // Toggling the checkbox fires CheckChangedListener, so a tap anywhere on the row
                // updates the row's flag.
                mChecked.isChecked = !mChecked.isChecked
            }

            override fun onItemLongClicked(view: View): Boolean {
                // Returning true consumes long clicks on the row.
                return true
            }

            init {
                mText = itemView.findViewById<View>(R.id.columnText) as TextView
                mChecked = itemView.findViewById<View>(R.id.columnChecked) as CheckBox
            }
        }

        inner class CheckChangedListener(private val row: TableListRow) :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Writes into the shared row object, so the choice survives view recycling and is
                // seen when the back button collects checked rows.
                row.checked = isChecked
            }
        }
    }

    /**
     * Returns the object fields whose trimmed database name contains any of the listed substrings,
     * in the order getObjectTableList gives. Because this is a substring test, "obj_freefield_1"
     * also matches names such as "obj_freefield_12".
     */
    fun defaultConfig(context: Context): List<TableListRow> {
        val list = TableListRow.getObjectTableList(context)
        val desired: MutableList<TableListRow> = ArrayList()
        list.forEach {
            // The predicate strips leading and trailing characters up to and including the space,
            // which covers whitespace and control characters.
            val dbName = it.databaseName.trim { char -> char <= ' ' }
            if (
                dbName.contains("obj_brand") ||
                dbName.contains("obj_type") ||
                dbName.contains("obj_model") ||
                dbName.contains("obj_location") ||
                dbName.contains("obj_freefield_1") ||
                dbName.contains("obj_freefield_2") ||
                dbName.contains("obj_freefield_3") ||
                dbName.contains("obj_freefield_4") ||
                dbName.contains("obj_freefield_5") ||
                dbName.contains("obj_freefield_6") ||
                dbName.contains("obj_freefield_7") ||
                dbName.contains("obj_freefield_8") ||
                dbName.contains("obj_freefield_9") ||
                dbName.contains("obj_freefield_10") ||
                dbName.contains("obj_freefield_11") ||
                dbName.contains("obj_freefield_12") ||
                dbName.contains("obj_freefield_13") ||
                dbName.contains("obj_freefield_14") ||
                dbName.contains("obj_freefield_15") ||
                dbName.contains("obj_freefield_16") ||
                dbName.contains("obj_freefield_17") ||
                dbName.contains("obj_freefield_18") ||
                dbName.contains("obj_freefield_19") ||
                dbName.contains("obj_freefield_20") ||
                dbName.contains("obj_floor_level") ||
                dbName.contains("obj_date_last_inspection") ||
                dbName.contains("obj_serialnumber")
            ) desired.add(it)
            // The second group is tested separately in the same pass. A name matching both groups
            // would be added twice.
            if (
                dbName.contains("klant.naam") ||
                dbName.contains("klant.plaats") ||
                dbName.contains("work.workTime") ||
                dbName.contains("work.workDate") ||
                dbName.contains("work.workcompleted") ||
                dbName.contains("work.status")
            ) desired.add(it)
        }

        return desired
    }
}
