/*
 * Shows a bottom-sheet list of warehouses in which the user drills from a top-level list into
 * nested sub-warehouses and picks one to filter by. onAttach takes the host as an
 * OnWarehouseSelectedListener. onViewCreated reads the arguments, wires the select, close and
 * clear-filter buttons, and calls initWarehouseList. Tapping a row updates the breadcrumbs,
 * selectedWarehouse and the select button, and usually calls initSubWarehouseList, which swaps in
 * the children and installs a handler that repeats the step one level deeper. Tablet settings
 * decide which rows show stock counts, which rows can be selected and, in one combination, which
 * rows are listed. employeeWarehouse is set in initWarehouseList and read by every later click
 * handler.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity.helper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper.getTabletSetting
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Warehouse
import com.cyrebex.objects.WarehouseStock
import org.chalup.microorm.MicroOrm

/**
 * Acts as its own View.OnClickListener so that onClick handles the select button.
 */
class SelectArticleWarehouseDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener {
    /**
     * The last row tapped in any list level. It is null until a row is tapped and again after
     * clear filter. onClick passes on its code only when it and its code are non-null.
     */
    private var selectedWarehouse: Warehouse? = null
    /**
     * The warehouse whose code equals the worker's warehouse code. initWarehouseList sets it
     * before any click handler runs. The `!!` reads in the branches where the worker has a
     * warehouse depend on that lookup having found a match.
     */
    private var employeeWarehouse: Warehouse? = null
    /**
     * Read from the "activeFilter" argument. When true, the dialog opens with clear filter showing
     * instead of close.
     */
    private var activeFilter = false
    /**
     * Read from the "articleCode" argument. While it stays empty, getArticleInWarehouseCount skips
     * its query.
     */
    private var articleCode = ""
    /**
     * Set in onAttach and cleared in onDetach, so every call goes through `?.` and does nothing
     * once the host is gone.
     */
    private var onWareHouseSelectedListener: OnWarehouseSelectedListener? = null


    override fun onCreateView(
        inflater: LayoutInflater, parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // dialog itself.
        val v: View = inflater.inflate(R.layout.dialog_select_article_warehouses, parent, false)
        // Makes the window resize when the soft keyboard opens. The `?.` chain turns this into a
        // no-op if no dialog or window exists yet.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return v
    }

    /**
     * The cast assumes the superclass builds a BottomSheetDialog and throws ClassCastException if
     * it does not.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The bottom-sheet container can only be looked up once the dialog is showing, so the
        // behaviour is adjusted in the show listener rather than here.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // Opens the sheet fully expanded. The `!!` throws if the layout has no
            // design_bottom_sheet container.
            BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
            // skipCollapsed makes a downward drag from expanded go straight to hidden, with no
            // intermediate peek height.
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            // Lets the user swipe the sheet away, which dismisses the dialog.
            BottomSheetBehavior.from(bottomSheet).isHideable = true
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getBoolean returns false for a missing key, so with no arguments the dialog
        // behaves as if no filter were active.
        arguments?.let {
            activeFilter = it.getBoolean("activeFilter")
        }
        // A missing or null "articleCode" leaves the field as the empty string.
        arguments?.getString("articleCode")?.let {
            articleCode = it
        }
        // With a filter already applied, the user gets clear filter in place of close. The two
        // buttons are swapped this way everywhere in the file.
        if (activeFilter) {
            requireView().findViewById<Button>(R.id.closeWarehouseDialog).visibility = View.GONE
            requireView().findViewById<Button>(R.id.clearFilter).visibility = View.VISIBLE
        }
        // The select button reports selectedWarehouse to the host through onClick and then closes
        // the dialog.
        requireView().findViewById<Button>(R.id.buttonSelectWarehouse).setOnClickListener(this)
        // Clears the filter without closing the dialog. It tells the host, wipes the breadcrumbs,
        // the selected text and selectedWarehouse, rebuilds the top-level list in place of any
        // sub-list being shown, and shows close again.
        requireView().findViewById<Button>(R.id.clearFilter).setSafeOnClickListener {
            resetButtonSelectWarehouse()
            onWareHouseSelectedListener?.clearWarehouseFilter()
            requireView().findViewById<TextView>(R.id.breadcrumbs).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.selectedWarehouseText).text = ""
            selectedWarehouse = null
            initWarehouseList()
            requireView().findViewById<Button>(R.id.closeWarehouseDialog).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.clearFilter).visibility = View.GONE
        }
        // Closes the dialog without calling the listener, so the host's current filter is left as
        // it is.
        requireView().findViewById<Button>(R.id.closeWarehouseDialog).setSafeOnClickListener {
            resetButtonSelectWarehouse()
            requireView().findViewById<Button>(R.id.closeWarehouseDialog).visibility = View.GONE // hide
            requireView().findViewById<Button>(R.id.clearFilter).visibility =
                View.VISIBLE // show the other button able to click
            dismiss()
        }

        // Fills the list for the first time. It runs after the buttons are wired because its row
        // handler toggles those same buttons.
        initWarehouseList()

    }

    /**
     * The context passed here is the host. Attaching to a host that does not implement
     * OnWarehouseSelectedListener throws RuntimeException, so the fragment cannot be shown from
     * such a host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnWarehouseSelectedListener) {
            onWareHouseSelectedListener = context
        } else {
            throw RuntimeException("$context must implement ItemClickListener")
        }
    }

    /**
     * Dropping the reference means no callback can reach a host after the fragment is detached.
     */
    override fun onDetach() {
        super.onDetach()
        onWareHouseSelectedListener = null
    }

    /**
     * Host callbacks. The first receives the code of the chosen warehouse; the second is called by
     * the clear-filter button.
     */
    interface OnWarehouseSelectedListener {
        fun onWareHouseSelectedListener(warehouseCode: String)
        fun clearWarehouseFilter()
    }

    /***
     *
     * Handle click on selectWarehouseButton. Pass the selected warehouse to the listener and close the dialog.
     */
    override fun onClick(view: View?) {
        // If no row was tapped, or the tapped warehouse has a null code, the dialog closes without
        // notifying the host.
        selectedWarehouse?.let {
            if (it.code != null) {
                onWareHouseSelectedListener?.onWareHouseSelectedListener(it.code!!)
            }
        }
        dismiss()
    }

    /**
     * Looks up the stock row for articleCode in the given warehouse and returns its currentAmount.
     * It returns "0" when the query yields no rows. If the warehouse code is null, articleCode is
     * empty, or no database or cursor is obtained, it returns the currentAmount of a freshly
     * constructed WarehouseStock.
     */
    private fun getArticleInWarehouseCount(warehouseCode: String?): String? {

        var result: WarehouseStock = WarehouseStock()
        if (warehouseCode != null && articleCode != "") {

            val query = DatabaseHelper.getMaterialsByWarehouseCode(warehouseCode, articleCode)

            val db: SQLiteDatabase?
            var cursor: Cursor? = null
            // `?.` means a missing helper instance or database leaves cursor null, and the method
            // then falls through to the default result.
            db = DatabaseHelper.getInstance(context)?.readableDatabase
            cursor = db?.rawQuery(query, null)

            if (cursor != null) {
                // The cursor must be moved onto the first row before getString can read it. The
                // count check then catches the empty case.
                cursor!!.moveToFirst()
                // An empty result closes the cursor and returns "0" rather than reading from a row
                // that does not exist.
                if (cursor!!.getCount() <= 0 && !cursor!!.isClosed) {
                    // table empty
                    cursor!!.close()
                    return "0"
                }

                // getColumnIndex returns -1 for a column the query does not produce, and
                // getString(-1) then throws. These column names must therefore match the SELECT
                // built by getMaterialsByWarehouseCode.
                result.articleCode = cursor!!.getString(cursor!!.getColumnIndex("articleCode"))
                result.articleDescription =cursor!!.getString(cursor!!.getColumnIndex("articleDescription"))
                result.currentAmount =cursor!!.getString(cursor!!.getColumnIndex("currentAmount"))
                result.maximumAmount =cursor!!.getString(cursor!!.getColumnIndex("maximumAmount"))
                result.optimalAmount =cursor!!.getString(cursor!!.getColumnIndex("optimalAmount"))
                result.orderAmount =cursor!!.getString(cursor!!.getColumnIndex("orderAmount"))
                result.stockCusId =cursor!!.getString(cursor!!.getColumnIndex("customerId"))
                result.stockId =cursor!!.getString(cursor!!.getColumnIndex("warehouseStockId"))
                result.warehouseCode =cursor!!.getString(cursor!!.getColumnIndex("warehouseCode"))
                result.warehouseDescription =cursor!!.getString(cursor!!.getColumnIndex("warehouseDescription"))

            }

        }

        // Only currentAmount is returned, even though every other field of result is filled above.
        return result.currentAmount

    }


    /**
     * Puts the select button back into its enabled, primary-coloured state, undoing the disabled
     * look a row tap may have set. Both the close and clear-filter handlers call it.
     */
    private fun resetButtonSelectWarehouse() {
        requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
            true // enable select button
        requireView().findViewById<Button>(R.id.buttonSelectWarehouse).setBackgroundColor(
            requireContext().getColor(
                R.color.outsmart_primary
            )
        )
    }

    /**
     * Linear scan over every warehouse loaded fresh from the database on each call, so each call
     * is a full read. With duplicate codes the last match wins. It returns null when nothing
     * matches, and a null list element makes the `!!` throw.
     */
    private fun getWarehouse(warehouseCode: String?): Warehouse? {
        var warehouse: Warehouse? = null
        for (warehouseA in DatabaseHelper.getAllWarehouses(context, MicroOrm())) {
            if (warehouseA!!.code == warehouseCode) { // finds the warehouse with the given code
                warehouse = warehouseA
            }
        }
        return warehouse
    }

    /**
     * Returns a list of at most one warehouse: the topmost ancestor reached by walking parent
     * codes up from warehouseCode, or the warehouse itself when its parent code is empty. Example:
     * C has parent B and B has parent A (root). The walk collects [B, A], reversal gives [A, B],
     * and take(1) returns [A].
     */
    private fun getWarehouseParent(warehouseCode: String?): MutableList<Warehouse> {
        // Gives an empty list if warehouseCode matches no warehouse; the walk stops at a parent
        // code that matches no warehouse.
        var warehouse: Warehouse = getWarehouse(warehouseCode) ?: return mutableListOf()
        val list: MutableList<Warehouse> = mutableListOf()
        val finalList = mutableListOf<Warehouse>()
        if (warehouse.parentWarehouseCode != "") {
            // The loop variable is unused; iterating over all warehouses only caps the walk at
            // that many steps, so a cycle of parent codes cannot loop forever.
            for (warehouseA in DatabaseHelper.getAllWarehouses(context, MicroOrm())) {
                if (warehouse.parentWarehouseCode != "") {
                    warehouse = getWarehouse(warehouse.parentWarehouseCode) ?: break
                    list.add(warehouse)
                } else {
                    break
                }
            }
        } else {
            list.add(warehouse)
        }
        // asReversed is a reversed view, so the topmost ancestor ends up at index 0, where take(1)
        // picks it.
        val reversed: MutableList<Warehouse> = list.asReversed()
        return reversed.take(1).toMutableList()
    }

    /**
     * Returns true as soon as any element has the same code as warehouse. Matching is by code, so
     * separately loaded Warehouse objects for the same row still match. An empty list gives false.
     */
    private fun isWarehouseParent(
        list: MutableList<Warehouse>,
        warehouse: Warehouse
    ): Boolean {
        var isParent = false
        for (i in list.indices) {
            if (list[i].code == warehouse.code) {
                isParent = true
                break
            }
        }
        return isParent
    }

    /**
     * Same upward walk as getWarehouseParent but returns the whole chain, root first, without the
     * starting warehouse. Example: for C under B under A it returns [A, B]. For a root A it
     * returns [A] itself. The `!!` throws when the start code or any parent code matches no
     * warehouse.
     */
    private fun getAllWarehousesParent(warehouseCode: String?): MutableList<Warehouse> {
        var warehouse: Warehouse = getWarehouse(warehouseCode)!!
        val list: MutableList<Warehouse> = mutableListOf()
        if (warehouse.parentWarehouseCode != "") {
            for (warehouseA in DatabaseHelper.getAllWarehouses(context, MicroOrm())) {
                if (warehouse.parentWarehouseCode != "") {
                    warehouse = getWarehouse(warehouse.parentWarehouseCode)!!
                    list.add(warehouse)
                } else {
                    break
                }
            }
        } else {
            list.add(warehouse)
        }
        // Combined with isWarehouseParent, this tells whether Y is a strict ancestor of X. It also
        // returns true when X is a root and Y has X's code.
        return list.asReversed()
    }

    /**
     * Builds the top level. It picks the warehouse list from the FORCE_EMPLOYEE_WAREHOUSE and
     * FORCE_EMPLOYEE_PARENT_WAREHOUSE settings, labels each row (with a stock count depending on
     * the inventory settings), sets the adapter, and installs the row-tap handler.
     */
    private fun initWarehouseList() {

        // Nothing happens while the fragment has no context.
        context?.let {

            var warehouseList: List<Warehouse?>


            // Four setting combinations are checked, and a missing setting or any other value
            // falls through to the final else. The lists differ only when the worker has a
            // warehouse: combination 0/1 narrows to getWarehouseParent, and 1/0 calls
            // getParentWarehouses with extra arguments.
            if (getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_WAREHOUSE"
                ) != null && getTabletSetting(it, "FORCE_EMPLOYEE_WAREHOUSE") == "1"
                && getTabletSetting(it, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") != null &&
                getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                ) == "1"
            ) {

                // With both settings "1", the same getParentWarehouses call is made whether or not
                // the worker has a warehouse.
                if (helper.worker.warehouse.isNullOrEmpty())
                    warehouseList = DatabaseHelper.getParentWarehouses(
                        context,
                        MicroOrm()
                    )
                else {
                    warehouseList = DatabaseHelper.getParentWarehouses(
                        context,
                        MicroOrm()
                    )
                }
            } else if (getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_WAREHOUSE"
                ) != null && getTabletSetting(it, "FORCE_EMPLOYEE_WAREHOUSE") == "0"
                && getTabletSetting(it, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") != null &&
                getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                ) == "1"
            ) {

                if (helper.worker.warehouse.isNullOrEmpty())
                    warehouseList = DatabaseHelper.getParentWarehouses(
                        context,
                        MicroOrm()
                    )
                else {

                    // Lists just the topmost ancestor of the worker's warehouse. Example: a worker
                    // in C under B under A sees only A. If the worker's code matches no warehouse,
                    // the list is empty.
                    warehouseList = getWarehouseParent(helper.worker.warehouse)

                }
            } else if (getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_WAREHOUSE"
                ) != null && getTabletSetting(it, "FORCE_EMPLOYEE_WAREHOUSE") == "1"
                && getTabletSetting(it, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") != null &&
                getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                ) == "0"
            ) {
                if (helper.worker.warehouse.isNullOrEmpty())
                    warehouseList = DatabaseHelper.getParentWarehouses(
                        context,
                        MicroOrm()
                    )
                else {
                    // Passes false and the worker's warehouse code as the extra arguments to
                    // getParentWarehouses.
                    warehouseList =
                        DatabaseHelper.getParentWarehouses(
                            context,
                            MicroOrm(),
                            false,
                            helper.worker.warehouse
                        )
                }

            } else {
                // Any setting combination not matched above uses the plain top-level list.
                if (helper.worker.warehouse.isNullOrEmpty())
                    warehouseList = DatabaseHelper.getParentWarehouses(
                        context,
                        MicroOrm()
                    )
                else {
                    warehouseList = DatabaseHelper.getParentWarehouses(
                        context,
                        MicroOrm()
                    )

                }
            }


            // Labels are stored by index, so label i always describes warehouseList[i]. The click
            // handler relies on this when it maps a tapped position back to a warehouse.
            val warehouseListCodes = arrayOfNulls<String>(warehouseList.size)

            // employeeWarehouse is refreshed on every call and becomes null when the worker's code
            // is null or matches no warehouse.
            if (helper.worker != null) {
                if (helper.worker.warehouse != null)
                    employeeWarehouse = getWarehouse(helper.worker.warehouse)
                else
                    employeeWarehouse = null
            }
            // Stock counts are shown as a " (n)" suffix only when WAREHOUSE_INVENTORY_ENABLED is
            // "1". The two *_INVENTORY_ENABLED settings then decide which rows get one.
            if (getTabletSetting(
                    it,
                    "WAREHOUSE_INVENTORY_ENABLED"
                ) != null && getTabletSetting(it, "WAREHOUSE_INVENTORY_ENABLED") == "1"
            ) {
                if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1" &&
                    getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1"
                ) {
                    // Label form is "code description (count)". Example: code W1, description Main
                    // and 12 material rows give "W1 Main (12)". A null code or description is
                    // concatenated as the text "null".
                    for (i in warehouseList.indices) {
                        warehouseListCodes[i] =
                            warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                warehouseList[i]?.code
                            ) + ")"
                    }
                } else if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "0" &&
                    getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1"
                ) {

                    // With no worker warehouse, every row is labelled with a count.
                    if (helper.worker.warehouse.isNullOrEmpty()) {
                        for (i in warehouseList.indices) {
                            warehouseListCodes[i] =
                                warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                    warehouseList[i]?.code
                                ) + ")"
                        }
                    } else {
                        // Ancestor chain of the employee's warehouse, root first. The `!!`
                        // requires employeeWarehouse to have been found.
                        var employeeWarehouseParentList = getAllWarehousesParent(employeeWarehouse!!.code)

                        for (i in warehouseList.indices) {
                            // isParent is null only for a null row; `== true` below treats that as
                            // not a parent.
                            var isParent =
                                warehouseList[i]?.let { warehouse -> isWarehouseParent(employeeWarehouseParentList, warehouse) }
                            // A root row gets a count when its description, not its code, equals
                            // the employee warehouse's. So another warehouse with the same
                            // description is counted too.
                            if (warehouseList[i]!!.description == employeeWarehouse!!.description && warehouseList[i]!!.parentWarehouseCode == "")
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                        warehouseList[i]?.code
                                    ) + ")"
                            else if (isParent == true)
                            // warehouses in the parent chain of the employee warehouse show their stock amount
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                        warehouseList[i]?.code
                                    ) + ")"
                            else
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description
                        }

                    }


                } else if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1" &&
                    getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "0"
                ) {
                    // Settings 1/0: without a worker warehouse every row is counted.
                    if (helper.worker.warehouse.isNullOrEmpty()) {
                        for (i in warehouseList.indices) {
                            warehouseListCodes[i] =
                                warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                    warehouseList[i]?.code
                                ) + ")"
                        }
                    } else {
                        // only the employee warehouse shows its stock amount

                        for (i in warehouseList.indices) {
                            // Rows are matched to the employee warehouse by description, so every
                            // row sharing that description gets a count.
                            if (warehouseList[i]!!.description == employeeWarehouse!!.description) {


                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                        warehouseList[i]?.code
                                    ) + ")"
                            } else {
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description
                            }

                        }
                    }

                } else {
                    // Inventory is on but neither setting pattern matched, so every row shows a
                    // count.
                    for (i in warehouseList.indices) {

                        warehouseListCodes[i] =
                            warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                warehouseList[i]?.code
                            ) + ")"
                    }
                }
            } else {
                //if WAREHOUSE_INVENTORY_ENABLED was disabled -> do not show the stock amount
                for (i in warehouseList.indices) {

                    // Plain "code description" labels, with no database query per row.
                    warehouseListCodes[i] =
                        warehouseList[i]?.code + " " + warehouseList[i]?.description
                }
            }

            // The array may hold null entries only if warehouseList had more rows than labels
            // written, which no branch above allows.
            val adapter = ArrayAdapter(
                it,
                android.R.layout.simple_list_item_1,
                warehouseListCodes
            )
            requireView().findViewById<ListView>(R.id.materialList).adapter = adapter



            // Fast scrolling is turned on only when there are more than 30 rows, for example 31 or
            // more.
            if (requireView().findViewById<ListView>(R.id.materialList).count > 30) {
                requireView().findViewById<ListView>(R.id.materialList).isFastScrollEnabled = true
                requireView().findViewById<ListView>(R.id.materialList).isFastScrollAlwaysVisible =
                    true
            }
            // Captures this call's list so a tapped position indexes the same rows the adapter was
            // built from.
            val listElementSet = warehouseList
            // On tap: swap close for clear filter, enable or disable the select button by the
            // inventory settings, then navigate according to the FORCE_EMPLOYEE_* settings.
            requireView().findViewById<ListView>(R.id.materialList)
                .setOnItemClickListener { parent: AdapterView<*>?, view: View, position: Int, id: Long ->

                    requireView().findViewById<Button>(R.id.closeWarehouseDialog).visibility =
                        View.GONE // hide
                    requireView().findViewById<Button>(R.id.clearFilter).visibility =
                        View.VISIBLE // show the other button able to click


                    // The select button is enabled or disabled here, but the row is still recorded
                    // and drilled into below whatever the button state.
                    if (getTabletSetting(
                            it,
                            "WAREHOUSE_INVENTORY_ENABLED"
                        ) != null && getTabletSetting(it, "WAREHOUSE_INVENTORY_ENABLED") == "1"
                    ) {
                        // Both inventory settings "1": any tapped row can be selected.
                        if (getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) != null && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1" &&
                            getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) != null && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1"
                        ) {
                            requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                true // enable select button
                            requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                .setBackgroundColor(
                                    it.getColor(
                                        R.color.outsmart_primary
                                    )
                                )
                        } else if (getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) != null && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "0" &&
                            getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) != null && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1"
                        ) {
                            // Settings 0/1 with no worker warehouse: any row can be selected.
                            if (helper.worker.warehouse.isNullOrEmpty()) {
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                    true
                                // enable select button

                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                    .setBackgroundColor(
                                        it.getColor(
                                            R.color.outsmart_primary
                                        )
                                    )
                            } else {

                                // Settings 0/1 with a worker warehouse: only rows in the employee
                                // warehouse's ancestor chain enable the button. Example: an
                                // employee in C under B under A has chain [A, B], so tapping A
                                // enables it and tapping an unrelated D disables it. For a root
                                // employee warehouse, its own row enables it.
                                var employeeWarehouseParentList =
                                    getAllWarehousesParent(employeeWarehouse!!.code)
                                if (isWarehouseParent(employeeWarehouseParentList, listElementSet[position]!!)) {
                                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                        true
                                    // enable select button
                                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                        .setBackgroundColor(
                                            it.getColor(
                                                R.color.outsmart_primary
                                            )
                                        )
                                } else {
                                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                        false // disable select button
                                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                        .setBackgroundColor(
                                            it.getColor(
                                                R.color.apptheme_color_disabled
                                            )
                                        )
                                }
                            }
                        } else if (getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) != null && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1" &&
                            getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) != null && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "0"
                        ) {
                            // Settings 1/0 with no worker warehouse: any row can be selected.
                            if (helper.worker.warehouse.isNullOrEmpty()) {
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                    true
                                // enable select button
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                    .setBackgroundColor(
                                        it.getColor(
                                            R.color.outsmart_primary
                                        )
                                    )
                            } else {

                                //only the employee warehouse and its sub-warehouses can be selected
                                var parentWarehouseOfSelectedWarehouse =
                                    getAllWarehousesParent(listElementSet[position]!!.code)
                                // Settings 1/0 with a worker warehouse: enabled when the employee
                                // warehouse is an ancestor of the tapped row or is the row itself.
                                // Example: the employee is in B; tapping C under B gives chain [A,
                                // B], which contains B, so the button is enabled. Tapping root A
                                // gives [A], which does not contain B, so it is disabled.
                                if (employeeWarehouse?.let { employee ->
                                        isWarehouseParent(
                                            parentWarehouseOfSelectedWarehouse,
                                            employee
                                        )
                                    } == true || employeeWarehouse!!.code == listElementSet[position]!!.code
                                ) {
                                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                        true
                                    // enable select button
                                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                        .setBackgroundColor(
                                            it.getColor(
                                                R.color.outsmart_primary
                                            )
                                        )
                                } else {
                                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                        false // disable select button
                                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                        .setBackgroundColor(
                                            it.getColor(
                                                R.color.apptheme_color_disabled
                                            )
                                        )
                                }
                            }
                        } else {
                            // Inventory on with any other setting pattern: any row can be
                            // selected.
                            requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                true // enable select button
                            requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                .setBackgroundColor(
                                    it.getColor(
                                        R.color.outsmart_primary
                                    )
                                )
                        }
                    } else {
                        // With inventory off the select button is disabled, so only the direct
                        // pick in the branch below can report a warehouse.
                        requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                            false // disable select button
                        requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                            .setBackgroundColor(
                                it.getColor(
                                    R.color.apptheme_color_disabled
                                )
                            )
                    }


                    // Settings 1/0 for parent/warehouse: the tapped row is recorded. Drilling
                    // continues unless the row is the worker's own warehouse, which is reported to
                    // the host at once, regardless of the select button.
                    if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                        ) != null && getTabletSetting(it, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") == "1"
                        && getTabletSetting(it, "FORCE_EMPLOYEE_WAREHOUSE") != null &&
                        getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE"
                        ) == "0"
                    ) {
                        // At the top level the breadcrumbs are replaced rather than appended,
                        // because a tap here starts a new path.
                        requireView().findViewById<TextView>(R.id.breadcrumbs).text =
                            listElementSet[position]?.code + " " + listElementSet[position]?.description
                        requireView().findViewById<TextView>(R.id.breadcrumbs).visibility =
                            View.VISIBLE
                        selectedWarehouse = listElementSet[position]
                        requireView().findViewById<TextView>(R.id.selectedWarehouseText).text =
                            listElementSet[position]?.code + " " + listElementSet[position]?.description

                        if (helper.worker.warehouse.isNullOrEmpty()) {
                            listElementSet[position]?.code?.let { subCode -> initSubWarehouseList(subCode) }
                        } else {
                            // Compares the row's code with the worker's warehouse code to decide
                            // between drilling and immediate selection.
                            if (listElementSet[position]?.code != helper.worker.warehouse) {
                                listElementSet[position]?.code?.let { subCode -> initSubWarehouseList(subCode) }
                            } else {
                                (selectedWarehouse as Warehouse).code?.let { selectedCode ->
                                    onWareHouseSelectedListener?.onWareHouseSelectedListener(selectedCode)
                                }
                                // Closes the dialog right after the direct pick, without waiting
                                // for the select button.
                                dismiss()
                            }
                        }
                    } else if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                        ) != null && getTabletSetting(it, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") == "0"
                        && getTabletSetting(it, "FORCE_EMPLOYEE_WAREHOUSE") != null &&
                        getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE"
                        ) == "1"
                    ) {

                        // Settings 0/1: record the row and drill into its sub-warehouses.
                        // initSubWarehouseList does not read selectedWarehouse, so setting it
                        // afterwards is harmless.
                        requireView().findViewById<TextView>(R.id.breadcrumbs).text =
                            listElementSet[position]?.code + " " + listElementSet[position]?.description
                        requireView().findViewById<TextView>(R.id.breadcrumbs).visibility =
                            View.VISIBLE
                        listElementSet[position]?.code?.let { subCode -> initSubWarehouseList(subCode) }

                        selectedWarehouse = listElementSet[position]
                        requireView().findViewById<TextView>(R.id.selectedWarehouseText).text =
                            listElementSet[position]?.code + " " + listElementSet[position]?.description
                    } else {
                        // Any other combination behaves like the branch above.
                        requireView().findViewById<TextView>(R.id.breadcrumbs).text =
                            listElementSet[position]?.code + " " + listElementSet[position]?.description
                        requireView().findViewById<TextView>(R.id.breadcrumbs).visibility =
                            View.VISIBLE
                        listElementSet[position]?.code?.let { subCode -> initSubWarehouseList(subCode) }

                        selectedWarehouse = listElementSet[position]
                        requireView().findViewById<TextView>(R.id.selectedWarehouseText).text =
                            listElementSet[position]?.code + " " + listElementSet[position]?.description
                    }

                }
        }
    }

    /**
     * Replaces the list with the sub-warehouses of code, using the same labelling rules as the top
     * level with a few differences. It optionally filters the rows and installs a handler that
     * appends to the breadcrumbs and calls this method again for the tapped child. Each tap
     * replaces the adapter; only clear filter goes back to the top level.
     */
    private fun initSubWarehouseList(code: String) {

        context?.let {

            var warehouseList: List<Warehouse?>
            // warehouseList is a var because the filter step below may replace it with a shorter
            // list.
            warehouseList = DatabaseHelper.getSubWarehouses(context, MicroOrm(), code)
            // Also a var so that the filter step can swap in a shorter label array that stays
            // aligned with the replaced warehouseList.
            var warehouseListCodes = arrayOfNulls<String>(warehouseList.size)
            if (getTabletSetting(
                    it,
                    "WAREHOUSE_INVENTORY_ENABLED"
                ) != null && getTabletSetting(it, "WAREHOUSE_INVENTORY_ENABLED") == "1"
            ) {
                if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1" &&
                    getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1"
                ) {
                    // Both inventory settings "1": every sub-warehouse shows its count.
                    for (i in warehouseList.indices) {
                        warehouseListCodes[i] =
                            warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                warehouseList[i]?.code
                            ) + ")"
                    }
                } else if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "0" &&
                    getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1"
                ) {

                    if (helper.worker.warehouse.isNullOrEmpty()) {
                        for (i in warehouseList.indices) {
                            warehouseListCodes[i] =
                                warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                    warehouseList[i]?.code
                                ) + ")"
                        }
                    } else {
                        // Ancestor chain of the employee warehouse, root first, used to decide
                        // which rows get a count.
                        var employeeWarehouseParentList =
                            getAllWarehousesParent(employeeWarehouse!!.code)
                        for (i in warehouseList.indices) {
                            var isParent =
                                warehouseList[i]?.let { warehouse -> isWarehouseParent(employeeWarehouseParentList, warehouse) }
                            // Unlike the top level, a row matching the employee warehouse by
                            // description gets no count here, while rows in its ancestor chain do.
                            if (warehouseList[i]!!.description == employeeWarehouse!!.description)
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description
                            else if (isParent == true)
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                        warehouseList[i]?.code
                                    ) + ")"
                            else
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description
                        }


                    }


                } else if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1" &&
                    getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "0"
                ) {
                    // Settings 1/0 without a worker warehouse: every row is counted.
                    if (helper.worker.warehouse.isNullOrEmpty()) {
                        for (i in warehouseList.indices) {
                            warehouseListCodes[i] =
                                warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                    warehouseList[i]?.code
                                ) + ")"
                        }
                    } else {

                        // For each row, builds that row's own ancestor chain and tests whether the
                        // employee warehouse is in it. Each chain walk re-reads all warehouses per
                        // step. A row whose code or parent codes match no warehouse makes the `!!`
                        // inside getAllWarehousesParent throw.
                        for (i in warehouseList.indices) {
                            var isParent =
                                employeeWarehouse?.let { employee ->
                                    isWarehouseParent(getAllWarehousesParent(warehouseList[i]!!.code), employee)
                                }
                            // Counted when the description matches the employee warehouse or the
                            // employee warehouse is an ancestor. Example: employee in B, row C
                            // under B: counted.
                            if (warehouseList[i]!!.description == employeeWarehouse!!.description || isParent == true) {
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                        warehouseList[i]?.code
                                    ) + ")"
                            } else {
                                warehouseListCodes[i] =
                                    warehouseList[i]?.code + " " + warehouseList[i]?.description
                            }

                        }
                    }

                } else {
                    // Inventory on with any other setting pattern: every row counted.
                    for (i in warehouseList.indices) {

                        warehouseListCodes[i] =
                            warehouseList[i]?.code + " " + warehouseList[i]?.description + " (" + getWarehouseItemCount(
                                warehouseList[i]?.code
                            ) + ")"
                    }
                }
            } else {
                //if WAREHOUSE_INVENTORY_ENABLED was disabled -> do not show the stock amount
                for (i in warehouseList.indices) {

                    // Inventory off: plain labels, with no count queries.
                    warehouseListCodes[i] =
                        warehouseList[i]?.code + " " + warehouseList[i]?.description
                }
            }

            // Settings 1/0 for parent/warehouse filter the rows so that only the path toward the
            // employee's warehouse is listed.
            if (getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                ) != null && getTabletSetting(it, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") == "1"
                && getTabletSetting(it, "FORCE_EMPLOYEE_WAREHOUSE") != null &&
                getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_WAREHOUSE"
                ) == "0"
            ) {

                // Filters the rows and their labels together so that position i in the adapter
                // still matches position i in warehouseList. Only members of the employee
                // warehouse's parent chain, and that warehouse itself, are kept.
                if (!helper.worker.warehouse.isNullOrEmpty()) {
                    // keep only the employee warehouse and the warehouses in its parent chain
                    var warehouseListCodesCopy = warehouseListCodes.toMutableList()
                    // Parallel outputs: surviving labels and surviving warehouses are appended in
                    // the same order, so their indexes stay aligned.
                    val newWarehouseList: MutableList<String>
                    val warehouseNewData: MutableList<Warehouse>
                    newWarehouseList = arrayListOf()
                    val warehouseListCopy = warehouseList.toMutableList()
                    warehouseNewData = arrayListOf()
                    // The chain is computed once here, and every row is tested against it.
                    var employeeWarehouseParentList = getAllWarehousesParent(employeeWarehouse!!.code)

                    for (i in warehouseList.indices) {
                        var isEmployeeWarehouseParent =
                            warehouseList[i]?.let { warehouse -> isWarehouseParent(employeeWarehouseParentList, warehouse) }
                        // Keeps a row if it is an ancestor of the employee warehouse or is that
                        // warehouse. Example: employee in C under B under A, listing the children
                        // of A: B is kept and its sibling D is dropped.
                        if (isEmployeeWarehouseParent == true || warehouseList[i]?.code == employeeWarehouse!!.code) {
                            warehouseListCodesCopy[i]?.let { warehouseCode -> newWarehouseList.add(warehouseCode) }
                            warehouseListCopy[i]?.let { warehouse -> warehouseNewData.add(warehouse) }

                        }
                        if (warehouseList[i]!!.code == getWarehouse(helper.worker.warehouse)!!.code)
                            warehouseListCodesCopy = arrayListOf()
                    }

                    // Both replacements happen before the adapter and click handler are created,
                    // so the handler below sees the filtered list.
                    warehouseListCodes = newWarehouseList.toList().toTypedArray<String?>()
                    warehouseList = warehouseNewData
                }
            }

            // Built from the possibly filtered labels, so the adapter's positions line up with
            // warehouseList.
            val adapter = ArrayAdapter(
                it,
                android.R.layout.simple_list_item_1,
                warehouseListCodes
            )
            requireView().findViewById<ListView>(R.id.materialList).adapter = adapter

            // Fast scrolling is enabled above 30 rows, the same threshold as the top level.
            if (requireView().findViewById<ListView>(R.id.materialList).count > 30) {
                requireView().findViewById<ListView>(R.id.materialList).isFastScrollEnabled = true
                requireView().findViewById<ListView>(R.id.materialList).isFastScrollAlwaysVisible =
                    true
            }

            // On tap: choose the list that positions index, set the select button by the inventory
            // settings, append to the breadcrumbs, record the row, and drill one level deeper.
            requireView().findViewById<ListView>(R.id.materialList).setOnItemClickListener { parent: AdapterView<*>?, view: View, position: Int, id: Long ->

                val listElementSet = if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                    ) != null && getTabletSetting(it, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") == "1"
                    && getTabletSetting(it, "FORCE_EMPLOYEE_WAREHOUSE") != null &&
                    getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE"
                    ) == "0"
                ) {
                    // In filtered mode the filtered warehouseList must be used, because a fresh
                    // query would not match the filtered positions.
                    warehouseList
                } else {
                    // Otherwise the children are re-read from the database with the same code that
                    // built the adapter.
                    DatabaseHelper.getSubWarehouses(context, MicroOrm(), code)
                }


                // The current trail is read first so the tapped row can be appended to it.
                val breadCrumbsString = requireView().findViewById<TextView>(R.id.breadcrumbs).text


                if (getTabletSetting(
                        it,
                        "WAREHOUSE_INVENTORY_ENABLED"
                    ) != null && getTabletSetting(it, "WAREHOUSE_INVENTORY_ENABLED") == "1"
                ) {
                    // Only the 0/1 and 1/0 inventory patterns restrict selection here. With both
                    // set to "1", the final else enables the button.
                    if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                        ) != null && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                        ) == "0" &&
                        getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                        ) != null && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                        ) == "1"
                    ) {

                        if (helper.worker.warehouse.isNullOrEmpty()) {
                            requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                true
                            // enable select button
                            requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                .setBackgroundColor(
                                    it.getColor(
                                        R.color.outsmart_primary
                                    )
                                )
                        } else {
                            //only warehouses in the parent chain of the employee warehouse can be selected
                            var employeeWarehouseParentList =
                                getAllWarehousesParent(employeeWarehouse!!.code)
                            // Enabled only when the tapped row is in the employee warehouse's
                            // ancestor chain, compared by code.
                            if (isWarehouseParent(employeeWarehouseParentList, listElementSet[position]!!)) {
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                    true
                                // enable select button
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                    .setBackgroundColor(
                                        it.getColor(
                                            R.color.outsmart_primary
                                        )
                                    )
                            } else {
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                    false // disable select button
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                    .setBackgroundColor(
                                        it.getColor(
                                            R.color.apptheme_color_disabled
                                        )
                                    )
                            }
                        }

                    } else if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                        ) != null && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                        ) == "1" &&
                        getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                        ) != null && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                        ) == "0"
                    ) {
                        if (helper.worker.warehouse.isNullOrEmpty()) {
                            requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                true
                            // enable select button
                            requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                .setBackgroundColor(
                                    it.getColor(
                                        R.color.outsmart_primary
                                    )
                                )
                        } else {

                            //only the employee warehouse and its sub-warehouses can be selected
                            var parentWarehouseOfSelectedWarehouse =
                                getAllWarehousesParent(listElementSet[position]!!.code)
                            // Enabled when the employee warehouse is an ancestor of the tapped row
                            // or is the row itself, the same rule as at the top level.
                            if (employeeWarehouse?.let { employee ->
                                    isWarehouseParent(
                                        parentWarehouseOfSelectedWarehouse,
                                        employee
                                    )
                                } == true || employeeWarehouse!!.code == listElementSet[position]!!.code
                            ) {

                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                    true
                                // enable select button
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                    .setBackgroundColor(
                                        it.getColor(
                                            R.color.outsmart_primary
                                        )
                                    )
                            } else {
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                                    false // disable select button
                                requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                                    .setBackgroundColor(
                                        it.getColor(
                                            R.color.apptheme_color_disabled
                                        )
                                    )
                            }
                        }

                    } else {
                        // Inventory on with any other setting pattern: selection allowed.
                        requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                            true // enable select button
                        requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                            .setBackgroundColor(
                                it.getColor(
                                    R.color.outsmart_primary
                                )
                            )
                    }
                } else {
                    // Inventory off: the select button stays disabled at every sub-level too.
                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse).isEnabled =
                        false // disable select button
                    requireView().findViewById<Button>(R.id.buttonSelectWarehouse)
                        .setBackgroundColor(
                            it.getColor(
                                R.color.apptheme_color_disabled
                            )
                        )
                }

                // Appends " > code description". Example: a trail "A Main" and a tap on B Sub give
                // "A Main > B Sub".
                requireView().findViewById<TextView>(R.id.breadcrumbs).text =
                    breadCrumbsString.toString() + " > " + listElementSet[position]?.code + " " + listElementSet[position]?.description
                requireView().findViewById<TextView>(R.id.breadcrumbs).visibility = View.VISIBLE

                // Drilling into a warehouse with no children leaves an empty list but keeps the
                // breadcrumbs and the selection.
                listElementSet[position]?.code?.let { subCode -> initSubWarehouseList(subCode) }

                // Reads warehouseList at the tapped position; in filtered mode that is the same
                // list as listElementSet.
                selectedWarehouse = warehouseList[position]
                requireView().findViewById<TextView>(R.id.selectedWarehouseText).text =
                    listElementSet[position]?.code + " " + listElementSet[position]?.description
            }

        }
    }

    /**
     * Returns the number of rows produced by the materials query for warehouseCode, as a string.
     * It returns "" when the code is null or no cursor is obtained, which gives labels such as "W1
     * Main ()". Each labelled row costs one query.
     */
    fun getWarehouseItemCount(warehouseCode: String?): String {
        var result = ""
        if (warehouseCode != null) {

            val query = DatabaseHelper.getMaterialsByWarehouseCode(warehouseCode)

            val db: SQLiteDatabase?
            var cursor: Cursor? = null
            // `?.` keeps a missing helper instance or database from throwing; the result then
            // stays "".
            db = DatabaseHelper.getInstance(context)?.readableDatabase
            cursor = db?.rawQuery(query, null)

            // The count is taken without moving the cursor, and the cursor is then closed.
            val itemCount = cursor?.getCount()
            cursor?.close()

            // itemCount is null only when there was no cursor. Zero rows still give "0".
            if (itemCount != null) {
                result = itemCount.toString()
            }

        }

        return result

    }
}
