/*
 * Subclasses supply the title, the available columns, the saved columns and how to save them.
 * onViewCreated merges these into a draggable list, pairing each row with its starting index as a
 * stable id. saveAndReturn reads the adapter's current order, keeps only the checked rows, hands
 * them to saveColumns and then shows the app settings. The saved order is therefore whatever the
 * user dragged the rows into.
 */
package com.cyrebex.fragments.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.TableListRow
import com.woxthebox.draglistview.DragListView

/**
 * Shared screen of the column settings (work-order list, calendar, materials, resources), like
 * SettingsObjectFieldsFragment: the saved columns come first and checked, the other available ones
 * follow; the back button saves the checked rows in the dragged order and returns to the app
 * settings. The "dualPane" argument is required.
 */
abstract class SettingsColumnFieldsFragment : Fragment() {

    /**
     * Created in onViewCreated and read in saveAndReturn. Its itemList follows the user's drags.
     */
    private var listAdapter: SettingsObjectFieldsFragment.ItemAdapter? = null
    private var isDualPane = false

    protected abstract val titleRes: Int
    protected abstract fun availableColumns(context: Context): List<TableListRow>
    protected abstract fun savedColumns(context: Context): List<TableListRow>
    protected abstract fun saveColumns(columns: List<TableListRow>)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_workorder_fields, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.toolbar_title).text = getString(titleRes)
        // The argument is cast without a check, so a missing "dualPane" argument fails here.
        isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        val rows = ArrayList<TableListRow>()
        savedColumns(requireContext()).forEach { it.checked = true; rows.add(it) }
        // Deduplicates using TableListRow equality. Saved [B, A] and available [A, B, C] give rows
        // [B checked, A checked, C].
        availableColumns(requireContext()).forEach { if (!rows.contains(it)) rows.add(it) }
        val items = ArrayList<Pair<Long, TableListRow>>()
        // Ids 0 to n-1 follow the starting order and stay with their row while it is dragged.
        rows.forEachIndexed { i, row -> items.add(Pair(i.toLong(), row)) }

        listAdapter = SettingsObjectFieldsFragment.ItemAdapter(items, R.layout.column_list_item, R.id.columnImage, false)
        val listView = view.findViewById<DragListView>(R.id.drag_workorder_fields_list)
        listView.setLayoutManager(LinearLayoutManager(activity))
        listView.setAdapter(listAdapter, true)
        listView.setCanDragHorizontally(false)
        listView.recyclerView.isVerticalScrollBarEnabled = true

        view.findViewById<AppCompatImageView>(R.id.settingBackBtn).setSafeOnClickListener { saveAndReturn() }
    }

    private fun saveAndReturn() {
        val desired = ArrayList<TableListRow>()
        // Unchecked rows and pairs without a row are left out of what is saved.
        listAdapter?.itemList?.forEach { pair -> pair.second?.let { if (it.checked) desired.add(it) } }
        saveColumns(desired)

        val fragment: Fragment = SettingsAppSettingsFragment()
        val bundle = Bundle()
        bundle.putSerializable("dualPane", isDualPane)
        fragment.arguments = bundle
        val fm = requireActivity().supportFragmentManager
        if (isDualPane) {
            // In dual pane, the whole back stack is cleared before the settings screen is added
            // back with its own entry.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fm.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.settings_fragment_container, fragment, "findThisFragment")
                .addToBackStack(null)
                .commit()
        } else {
            // In single pane, the menu container is replaced without a back-stack entry.
            fm.beginTransaction().replace(R.id.mainmenu, fragment).commit()
        }
    }
}
