/*
 * Shows a bottom sheet where the user walks down a warehouse hierarchy and confirms one warehouse,
 * whose code goes to the host activity through OnWarehouseSelectedListener. onAttach binds the
 * host as listener. onViewCreated wires the buttons and calls initWarehouseList, which fills one
 * ListView with a top-level list chosen by tablet settings. Tapping a row updates the breadcrumbs
 * and selectedWarehouse, then calls initSubWarehouseList, which refills the same ListView with
 * that row's children and repeats one level deeper on each tap. Tablet settings and the worker's
 * warehouse code from MainActivity.helper decide which rows show item counts and when the
 * view-products button is enabled.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper.Companion.getAllWarehouses
import com.cyrebex.data.DatabaseHelper.Companion.getInstance
import com.cyrebex.data.DatabaseHelper.Companion.getMaterialsByWarehouseCode
import com.cyrebex.data.DatabaseHelper.Companion.getParentWarehouses
import com.cyrebex.data.DatabaseHelper.Companion.getSubWarehouses
import com.cyrebex.data.Helper.getTabletSetting
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Warehouse

import org.chalup.microorm.MicroOrm

/**
 * Shared state lives in the fields below and in the views found by id on every use (materialList,
 * breadcrumbs, selectedWarehouseText, buttonViewProducts, clearFilter, closeWarehouseDialog). List
 * clicks write selectedWarehouse, and onClick reads it. Every level of the drill-down reuses the
 * same ListView, so only the adapter and click handler bound most recently are live.
 */
class SelectWarehouseDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener {
    /**
     * The row tapped most recently at any level. onClick sends its code. It stays null until a row
     * is tapped, and the clear-filter button sets it back to null, so confirming without a
     * selection only dismisses.
     */
    private var selectedWarehouse: Warehouse? = null
    /**
     * Set in onAttach and cleared in onDetach. Every call goes through ?., so nothing is sent
     * while detached.
     */
    private var onWareHouseSelectedListener: OnWarehouseSelectedListener? = null
    /**
     * The stored Warehouse whose code equals the worker's warehouse code. initWarehouseList
     * resolves it before any label branch reads it. It is null when no record matches or the
     * worker's code is null. Branches that run when the worker's code is non-empty dereference it
     * with !!, so they need that code to match a stored warehouse.
     */
    private var employeeWarehouse: Warehouse? = null
    /**
     * Read from the "activeFilter" argument. When true, the dialog opens with clear-filter shown
     * and close hidden.
     */
    private var activeFilter = false

    /**
     * Contract the host activity must implement; onAttach enforces it.
     */
    interface OnWarehouseSelectedListener {
        /**
         * Receives the chosen warehouse code. It is called from onClick, and also directly from
         * the top-level list when, in forced-parent mode, the user taps the worker's own
         * warehouse.
         */
        fun onWareHouseSelectedListener(warehouseCode: String)
        /**
         * Called by the clear-filter button before the list is rebuilt from the top level.
         */
        fun clearWarehouseFilter()
    }

    /**
     * Only inflates the layout and sets the dialog window to resize for the soft keyboard. Lists
     * and listeners are set up later in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_select_warehouses, container, false)

        // The dialog property is read through a local. It can be null when the fragment is not
        // shown as a dialog, and then the soft-input mode is not touched.
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        return view
    }

    /**
     * Builds the dialog and, once it is shown, sets its sheet container to open fully expanded.
     * With skipCollapsed and hideable on, dragging it down hides it instead of stopping at a
     * collapsed height.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast throws if the superclass returns a dialog that is not a BottomSheetDialog.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // The sheet container is looked up by the Material library's design_bottom_sheet id;
            // the cast throws if it is missing.
            BottomSheetBehavior.from(bottomSheet as FrameLayout)
                .setState(BottomSheetBehavior.STATE_EXPANDED)
            BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true)
            BottomSheetBehavior.from(bottomSheet).setHideable(true)
        }
        return dialog
    }

    /**
     * Wires the three buttons and then fills the list. initWarehouseList runs last, so the button
     * visibility set here is already in place when the list appears.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments, activeFilter keeps its false default and the close button stays
        // visible.
        arguments?.let {
            activeFilter = it.getBoolean("activeFilter")
        }
        if (activeFilter) {
            requireView().findViewById<Button>(R.id.closeWarehouseDialog).visibility =
                View.GONE
            requireView().findViewById<Button>(R.id.clearFilter).visibility =
                View.VISIBLE
        }
        // The fragment itself handles this button through onClick, which confirms the current
        // selection.
        requireView().findViewById<Button>(R.id.buttonViewProducts)
            .setOnClickListener(this)
        // Undoes a filter. It restores the view-products button, tells the host to clear its
        // filter, empties the breadcrumb and selection text, drops selectedWarehouse and swaps
        // back to the close button.
        requireView().findViewById<Button>(R.id.clearFilter).setSafeOnClickListener {
            resetButtonViewProducts()
            onWareHouseSelectedListener?.clearWarehouseFilter()
            requireView().findViewById<TextView>(R.id.breadcrumbs).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.selectedWarehouseText).text = ""
            selectedWarehouse = null
            // The list may be showing a sub-warehouse level, so it is rebuilt from the top-level
            // rules.
            initWarehouseList()
            requireView().findViewById<Button>(R.id.closeWarehouseDialog).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.clearFilter).visibility = View.GONE

        }
        // Closing swaps the buttons and re-enables view-products before dismiss, leaving no
        // disabled state from an earlier tap.
        requireView().findViewById<Button>(R.id.closeWarehouseDialog).setSafeOnClickListener {
            requireView().findViewById<Button>(R.id.closeWarehouseDialog).visibility = View.GONE
            requireView().findViewById<Button>(R.id.clearFilter).visibility =
                View.VISIBLE
            resetButtonViewProducts()
            dismiss()
        }
        initWarehouseList()
    }

    /**
     * Attaching to a context that does not implement OnWarehouseSelectedListener throws, so the
     * listener field is set only from a context that implements it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is OnWarehouseSelectedListener) {
            throw RuntimeException(context.toString() + " must implement ItemClickListener")
        }
        onWareHouseSelectedListener = context
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference means the fragment holds no activity after detach.
        onWareHouseSelectedListener = null
    }

    /**
     * Only buttonViewProducts is registered with this listener. Any selected code is sent to the
     * host, and the dialog is dismissed even when nothing was selected.
     */
    override fun onClick(view: View) {
        selectedWarehouse?.code?.let {
            onWareHouseSelectedListener?.onWareHouseSelectedListener(
                it
            )
        }
        dismiss()
    }

    /**
     * Builds the top level in three steps. It picks the warehouse list from
     * FORCE_EMPLOYEE_WAREHOUSE and FORCE_EMPLOYEE_PARENT_WAREHOUSE, builds one label per warehouse
     * from the inventory settings, then binds the labels and a click handler to materialList.
     * Nothing happens when the fragment has no context.
     */
    private fun initWarehouseList() {
        context?.let { it ->

            val warehouses: List<Warehouse?>

            // Settings are compared as the strings "1" and "0". A missing setting or any other
            // value matches none of the three explicit combinations and falls through to the final
            // else.
            if (getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_WAREHOUSE"
                ) != null && getTabletSetting(it, "FORCE_EMPLOYEE_WAREHOUSE") == "1" && getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                ) == "1"
            ) {
                // With both forced settings on, the list is getParentWarehouses(it, MicroOrm())
                // whether or not the worker has a warehouse code.
                warehouses = if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                    getParentWarehouses(it, MicroOrm())
                } else {
                    getParentWarehouses(it, MicroOrm())
                }

            } else {
                if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE"
                    ) == "0" && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                    ) == "1"
                ) {
                    // Forced-parent mode. A worker with a warehouse code sees only the topmost
                    // ancestor of that warehouse.
                    warehouses = if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                        getParentWarehouses(it, MicroOrm())
                    } else {
                        // Example: worker warehouse C with parent B, and B with parent A at the
                        // top. getWarehouseParent collects B and A, reverses them to A, B and
                        // keeps [A]. A top-level C gives [C], and an unknown code gives an empty
                        // list.
                        getWarehouseParent(MainActivity.helper.worker.warehouse)
                    }


                } else {
                    if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE"
                        ) == "1" && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                        ) == "0"
                    ) {
                        // Forced-warehouse mode. A worker with a warehouse code gets
                        // getParentWarehouses called with false and that code.
                        warehouses = if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                            getParentWarehouses(it, MicroOrm())
                        } else {
                            getParentWarehouses(
                                it,
                                MicroOrm(),
                                false,
                                MainActivity.helper.worker.warehouse
                            )
                        }


                    } else {
                        warehouses = if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                            getParentWarehouses(it, MicroOrm())
                        } else {
                            getParentWarehouses(it, MicroOrm())
                        }
                    }
                }
            }
            // Sized to match warehouses. Every branch below writes each index, so position i in
            // the adapter is always warehouses[i].
            val warehouseCodeDesc: Array<String?> = arrayOfNulls(warehouses.size)
            // employeeWarehouse is resolved on every rebuild, before the label branches that read
            // it. A null worker leaves the earlier value in place.
            if (MainActivity.helper.worker != null) {
                if (MainActivity.helper.worker.warehouse != null) {
                    employeeWarehouse =
                        getWarehouse(MainActivity.helper.worker.warehouse)
                } else {
                    employeeWarehouse = null
                }
            }
            // Labels are "code description" with an optional "(count)". Example: code W1,
            // description Main and 12 material rows give "W1 Main (12)". With warehouse inventory
            // off, no label gets a count.
            if (getTabletSetting(it, "WAREHOUSE_INVENTORY_ENABLED") == "1") {
                // Both inventory-forcing settings on: every row shows its count.
                if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1" && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1"
                ) {
                    for (i in 0 until warehouses.size) {
                        warehouseCodeDesc[i] =
                            "${warehouses[i]?.code} ${warehouses[i]?.description} (${getWarehouseItemCount(warehouses[i]?.code)})"
                    }
                } else {
                    // Parent-inventory mode. A worker with no warehouse code sees counts
                    // everywhere. Otherwise, counts appear only on rows in the employee
                    // warehouse's ancestor chain, and on a root row whose description matches the
                    // employee warehouse.
                    if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                        ) == "0" && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                        ) == "1"
                    ) {
                        if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                            for (i in 0 until warehouses.size) {
                                warehouseCodeDesc[i] =
                                    "${warehouses[i]?.code} ${warehouses[i]?.description} (${getWarehouseItemCount(warehouses[i]?.code)})"

                            }
                        } else {
                            // For C under B under A this chain is [A, B], which excludes C. A root
                            // warehouse's chain is just itself.
                            val allWHParent = getAllWarehousesParent(employeeWarehouse!!.code)
                            for (i in 0 until warehouses.size) {
                                val isParent = warehouses[i]?.let { it1 ->
                                    isWarehouseParent(
                                        allWHParent,
                                        it1
                                    )
                                }
                                // Matching is by description, not code, and only root rows
                                // qualify. Any root with the same description as the employee
                                // warehouse gets a count.
                                if (warehouses[i]!!.description == employeeWarehouse!!.description && warehouses[i]!!.parentWarehouseCode == "") {
                                    warehouseCodeDesc[i] =
                                        "${warehouses[i]!!.code} ${warehouses[i]!!.description} (${getWarehouseItemCount(warehouses[i]!!.code)})"
                                } else {
                                    // isParent is null for a null row, and only true adds the
                                    // count.
                                    if (isParent == true) {
                                        warehouseCodeDesc[i] =
                                            "${warehouses[i]!!.code} ${warehouses[i]!!.description} (${getWarehouseItemCount(warehouses[i]!!.code)})"
                                    } else {
                                        warehouseCodeDesc[i] =
                                            "${warehouses[i]!!.code} ${warehouses[i]!!.description}"
                                    }
                                }

                            }
                        }

                    } else {
                        // Employee-inventory mode. A worker with a warehouse code sees a count
                        // only on rows whose description equals the employee warehouse's
                        // description.
                        if (getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1" && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "0"
                        ) {
                            if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                                for (i in 0 until warehouses.size) {
                                    warehouseCodeDesc[i] =
                                        "${warehouses[i]?.code} ${warehouses[i]?.description} (${getWarehouseItemCount(warehouses[i]?.code)})"

                                }
                            } else {
                                for (i in 0 until warehouses.size) {
                                    if (warehouses[i]!!.description == employeeWarehouse!!.description) {
                                        warehouseCodeDesc[i] =
                                            "${warehouses[i]!!.code} ${warehouses[i]!!.description} (${getWarehouseItemCount(warehouses[i]!!.code)})"
                                    } else {
                                        warehouseCodeDesc[i] =
                                            "${warehouses[i]!!.code} ${warehouses[i]!!.description}"
                                    }
                                }
                            }
                        } else {
                            // Any other combination of the two inventory-forcing settings,
                            // including both missing, shows counts on all rows.
                            for (i in 0 until warehouses.size) {
                                warehouseCodeDesc[i] =
                                    "${warehouses[i]?.code} ${warehouses[i]?.description} (${getWarehouseItemCount(warehouses[i]?.code)})"

                            }
                        }

                    }
                }
            } else {
                // Warehouse inventory off or missing: plain "code description" labels.
                for (i in 0 until warehouses.size) {
                    warehouseCodeDesc[i] = "${warehouses[i]?.code} ${warehouses[i]?.description}"
                }
            }
            // The adapter shows labels by position, and the click handler reads warehouses at the
            // same position. The two arrays must keep the same order and length.
            val arrayAdapter = ArrayAdapter(
                it,
                android.R.layout.simple_list_item_1,
                warehouseCodeDesc
            )

            requireView().findViewById<ListView>(R.id.materialList).adapter = arrayAdapter
            // Lists longer than 30 rows get a fast-scroll thumb that stays visible.
            if (requireView().findViewById<ListView>(R.id.materialList).count > 30) {
                requireView().findViewById<ListView>(R.id.materialList).isFastScrollEnabled = true
                requireView().findViewById<ListView>(R.id.materialList).isFastScrollAlwaysVisible =
                    true
            }

            // A tap swaps close for clear-filter and sets the view-products button. It then
            // updates breadcrumbs and selection and either descends into sub-warehouses or, in one
            // case, confirms at once.
            requireView().findViewById<ListView>(R.id.materialList)
                .setOnItemClickListener { _, _, i, _ ->
                    requireView().findViewById<Button>(R.id.closeWarehouseDialog).visibility =
                        View.GONE
                    requireView().findViewById<Button>(R.id.clearFilter).visibility =
                        View.VISIBLE
                    // View-products is enabled only while warehouse inventory is "1". Which rows
                    // enable it depends on the same two inventory-forcing settings used for
                    // labels.
                    if (getTabletSetting(
                            it,
                            "WAREHOUSE_INVENTORY_ENABLED"
                        ) != null && getTabletSetting(
                            it,
                            "WAREHOUSE_INVENTORY_ENABLED"
                        ) == "1"
                    ) {
                        // Both inventory-forcing settings on: every row enables the button.
                        if (getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1" && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1"
                        ) {

                            requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                true
                            requireView().findViewById<Button>(R.id.buttonViewProducts)
                                .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                        } else {
                            // Parent-inventory mode enables the button for rows in the employee
                            // warehouse's ancestor chain. Unlike the labels, a root row that only
                            // matches the employee warehouse's description does not enable it.
                            if (getTabletSetting(
                                    it,
                                    "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                                ) == "0" && getTabletSetting(
                                    it,
                                    "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                                ) == "1"
                            ) {
                                if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {

                                    requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                        true
                                    requireView().findViewById<Button>(R.id.buttonViewProducts)
                                        .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                                } else {
                                    val allWHParent =
                                        getAllWarehousesParent(employeeWarehouse!!.code)
                                    val isParent = isWarehouseParent(allWHParent, warehouses[i]!!)
                                    if (isParent) {
                                        requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                            true
                                        requireView().findViewById<Button>(R.id.buttonViewProducts)
                                            .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))

                                    } else {
                                        requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                            false
                                        requireView().findViewById<Button>(R.id.buttonViewProducts)
                                            .setBackgroundColor(context!!.getColor(R.color.apptheme_color_disabled))
                                    }
                                }

                            } else {
                                // Employee-inventory mode checks the tapped row's own ancestor
                                // chain.
                                if (getTabletSetting(
                                        it,
                                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                                    ) == "1" && getTabletSetting(
                                        it,
                                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                                    ) == "0"
                                ) {
                                    if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                                        requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                            true
                                        requireView().findViewById<Button>(R.id.buttonViewProducts)
                                            .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                                    } else {
                                        // Example: employee B, and tapped C sits under B, which
                                        // sits under A. C's chain [A, B] contains B, so the button
                                        // is enabled.
                                        val allWHParent = getAllWarehousesParent(warehouses[i]!!.code)
                                        val isParent = employeeWarehouse?.let { it1 ->
                                            isWarehouseParent(
                                                allWHParent,
                                                it1
                                            )
                                        }
                                        // The code comparison covers tapping the employee
                                        // warehouse itself, which is not in its own ancestor chain
                                        // unless it is a root.
                                        if (isParent == true || employeeWarehouse!!.code == warehouses[i]!!.code) {
                                            requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                                true
                                            requireView().findViewById<Button>(R.id.buttonViewProducts)
                                                .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))

                                        } else {
                                            requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                                false
                                            requireView().findViewById<Button>(R.id.buttonViewProducts)
                                                .setBackgroundColor(context!!.getColor(R.color.apptheme_color_disabled))
                                        }
                                    }

                                } else {
                                    // Any other combination of inventory-forcing settings keeps
                                    // the button enabled.
                                    requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                        true
                                    requireView().findViewById<Button>(R.id.buttonViewProducts)
                                        .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                                }

                            }
                        }
                    } else {
                        // Warehouse inventory off: the button is disabled and greyed for every
                        // row.
                        requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled = false
                        requireView().findViewById<Button>(R.id.buttonViewProducts)
                            .setBackgroundColor(context!!.getColor(R.color.apptheme_color_disabled))
                    }


                    // Forced-parent mode. Breadcrumbs restart at the tapped row, because this is
                    // the top level. initSubWarehouseList later appends " > " segments to them.
                    if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                        ) == "1" && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE"
                        ) == "0"
                    ) {
                        requireView().findViewById<TextView>(R.id.breadcrumbs).text =
                            "${warehouses[i]?.code} ${warehouses[i]?.description}"
                        requireView().findViewById<TextView>(R.id.breadcrumbs).visibility =
                            View.VISIBLE
                        selectedWarehouse = warehouses[i]
                        requireView().findViewById<TextView>(R.id.selectedWarehouseText).text =
                            "${warehouses[i]?.code} ${warehouses[i]?.description}"

                        // With no worker warehouse code, the tap always descends into the tapped
                        // row's children.
                        if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                            warehouses[i]?.code?.let { code -> initSubWarehouseList(code) }
                        } else {
                            // Tapping the worker's own warehouse reports it to the host and
                            // dismisses without showing its children. Any other row descends.
                            if (warehouses[i]?.code == MainActivity.helper.worker.warehouse) {
                                // The cast holds because selectedWarehouse was just set to this
                                // row, and its code equals the non-empty worker code.
                                val selectedWarehouse: Warehouse =
                                    selectedWarehouse as Warehouse
                                selectedWarehouse.code?.let { it1 ->
                                    onWareHouseSelectedListener?.onWareHouseSelectedListener(
                                        it1
                                    )
                                }
                                dismiss()
                            } else {
                                warehouses[i]?.code?.let { code -> initSubWarehouseList(code) }
                            }
                        }

                    } else {
                        // Forced-warehouse mode and the default branch behave the same. The
                        // breadcrumb restarts, the tap descends into the children and the row
                        // becomes the selection.
                        if (getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                            ) == "0" && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE"
                            ) == "1"
                        ) {

                            requireView().findViewById<TextView>(R.id.breadcrumbs).text =
                                "${warehouses[i]?.code} ${warehouses[i]?.description}"
                            requireView().findViewById<TextView>(R.id.breadcrumbs).visibility =
                                View.VISIBLE
                            warehouses[i]?.code?.let { code -> initSubWarehouseList(code) }
                            selectedWarehouse = warehouses[i]
                            requireView().findViewById<TextView>(R.id.selectedWarehouseText).text =
                                "${warehouses[i]?.code} ${warehouses[i]?.description}"

                        } else {
                            requireView().findViewById<TextView>(R.id.breadcrumbs).text =
                                "${warehouses[i]?.code} ${warehouses[i]?.description}"
                            requireView().findViewById<TextView>(R.id.breadcrumbs).visibility =
                                View.VISIBLE
                            warehouses[i]?.code?.let { code -> initSubWarehouseList(code) }
                            selectedWarehouse = warehouses[i]
                            requireView().findViewById<TextView>(R.id.selectedWarehouseText).text =
                                "${warehouses[i]?.code} ${warehouses[i]?.description}"
                        }

                    }


                }
        }
    }

    /**
     * Linear scan over every stored warehouse, reloaded on each call. With repeated codes the last
     * match wins. It returns null when no code equals the argument, and a null argument matches a
     * stored null code. Entries must be non-null because of the !!.
     */
    private fun getWarehouse(warehouseCode: String?): Warehouse? {
        var warehouse: Warehouse? = null
        for (wareHouse in getAllWarehouses(context, MicroOrm())) {
            if (wareHouse!!.code == warehouseCode) {
                warehouse = wareHouse
            }
        }
        return warehouse
    }

    /**
     * Builds a list of at most one element for the forced-parent setting, which initWarehouseList
     * shows as the only top-level entry.
     */
    private fun getWarehouseParent(warehouseCode: String?): List<Warehouse> {
        // An unknown code yields an empty list.
        val warehouse = getWarehouse(warehouseCode)
        val whList = ArrayList<Warehouse>()
        if (warehouse != null) {

            // A warehouse with a parent code is replaced by its ancestors; the warehouse itself is
            // not added.
            if (warehouse.parentWarehouseCode != "") {
                var parent: Warehouse = warehouse
                // The loop over all warehouses only caps the walk. It stops at a root, at an
                // unknown parent or after as many steps as there are warehouses, so a parent cycle
                // cannot loop forever.
                for (wareHouse in getAllWarehouses(context, MicroOrm())) {
                    if (parent.parentWarehouseCode != "") {
                        // A parent code with no stored warehouse ends the walk and keeps the
                        // ancestors collected so far.
                        parent = getWarehouse(parent.parentWarehouseCode) ?: break
                        whList.add(parent)
                    } else {
                        break
                    }
                }
            } else {
                // A root warehouse stands for itself.
                warehouse.let {
                    whList.add(
                        warehouse
                    )
                }
            }
        }


        // take(1) keeps only the first element of the reversed view, if there is one.
        return whList.asReversed().take(1)
    }

    /**
     * Returns true when any entry's code equals warehouse's code, and false for an empty list.
     * Callers pass ancestor chains from getAllWarehousesParent, so this tests whether a warehouse
     * lies on such a chain.
     */
    private fun isWarehouseParent(warehouseList: List<Warehouse>, warehouse: Warehouse): Boolean {
        var res = false
        for (i in warehouseList.indices) {
            if (warehouseList[i].code == warehouse.code) {
                res = true
                break
            }
        }
        return res
    }

    /**
     * Returns the ancestors of the given warehouse ordered from the root down, or the warehouse
     * itself when it is a root. Example: C under B under A gives [A, B]. Both the code and every
     * parent code on the chain must resolve to stored warehouses, or the !! or the cast throws.
     */
    private fun getAllWarehousesParent(warehouseCode: String?): List<Warehouse> {
        var warehouse = getWarehouse(warehouseCode)
        val whList = ArrayList<Warehouse>()
        if (warehouse!!.parentWarehouseCode != "") {
            // Same iteration cap as in getWarehouseParent: at most as many steps as there are
            // stored warehouses.
            for (wareHouse in getAllWarehouses(context, MicroOrm())) {
                if (warehouse!!.parentWarehouseCode != "") {
                    warehouse = getWarehouse(warehouse!!.parentWarehouseCode)
                    whList.add(warehouse as Warehouse)
                } else {
                    break
                }
            }
        } else {
            warehouse.let {
                whList.add(
                    warehouse as Warehouse
                )
            }
        }

        // asReversed returns a reversed view, so the root comes first.
        return whList.asReversed()
    }

    /**
     * Shows the children of code, using the label rules of initWarehouseList with different
     * parent-inventory details. In forced-parent mode it narrows the children to the employee
     * warehouse's ancestor chain. A tap appends to the breadcrumbs, selects the row and calls this
     * method again for that row, so each tap goes one level deeper.
     */
    private fun initSubWarehouseList(code: String) {
        context?.let { it ->
            var subWarehouses: List<Warehouse?> = getSubWarehouses(context, MicroOrm(), code)
            var warehouseCodeDesc: Array<String?> = arrayOfNulls(subWarehouses.size)

            if (getTabletSetting(it, "WAREHOUSE_INVENTORY_ENABLED") == "1") {

                // Both inventory-forcing settings on: counts on every child.
                if (getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1" && getTabletSetting(
                        it,
                        "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                    ) == "1"
                ) {
                    for (i in 0 until subWarehouses.size) {
                        warehouseCodeDesc[i] =
                            "${subWarehouses[i]?.code} ${subWarehouses[i]?.description} (${
                                getWarehouseItemCount(
                                    subWarehouses[i]?.code
                                )
                            })"
                    }
                } else {
                    // Parent-inventory mode. Unlike the top level, a child whose description
                    // equals the employee warehouse's gets no count. Counts appear only on
                    // children in the employee warehouse's ancestor chain.
                    if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                        ) == "0" && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                        ) == "1"
                    ) {
                        if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                            for (i in 0 until subWarehouses.size) {
                                warehouseCodeDesc[i] =
                                    "${subWarehouses[i]?.code} ${subWarehouses[i]?.description} (${
                                        getWarehouseItemCount(
                                            subWarehouses[i]?.code
                                        )
                                    })"

                            }
                        } else {
                            // Requires employeeWarehouse to be resolved, because the worker's code
                            // is non-empty here.
                            val allWHParent = getAllWarehousesParent(employeeWarehouse!!.code)
                            for (i in 0 until subWarehouses.size) {
                                val isParent = subWarehouses[i]?.let { it1 ->
                                    isWarehouseParent(
                                        allWHParent,
                                        it1
                                    )
                                }
                                if (subWarehouses[i]!!.description == employeeWarehouse!!.description) {
                                    warehouseCodeDesc[i] =
                                        "${subWarehouses[i]!!.code} ${subWarehouses[i]!!.description}"
                                } else {
                                    if (isParent == true) {
                                        warehouseCodeDesc[i] =
                                            "${subWarehouses[i]!!.code} ${subWarehouses[i]!!.description} (${
                                                getWarehouseItemCount(
                                                    subWarehouses[i]!!.code
                                                )
                                            })"
                                    } else {
                                        warehouseCodeDesc[i] =
                                            "${subWarehouses[i]!!.code} ${subWarehouses[i]!!.description}"
                                    }
                                }


                            }
                        }

                    } else {
                        // Employee-inventory mode. A child gets a count when its description
                        // matches the employee warehouse's, or when the employee warehouse is one
                        // of the child's ancestors.
                        if (getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1" && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "0"
                        ) {

                            if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                                for (i in 0 until subWarehouses.size) {
                                    warehouseCodeDesc[i] =
                                        "${subWarehouses[i]?.code} ${subWarehouses[i]?.description} (${
                                            getWarehouseItemCount(
                                                subWarehouses[i]?.code
                                            )
                                        })"

                                }
                            } else {
                                for (i in 0 until subWarehouses.size) {
                                    // Each row runs its own ancestor walk, and each step of that
                                    // walk reloads the full warehouse list through getWarehouse.
                                    val allWHParent = getAllWarehousesParent(subWarehouses[i]!!.code)
                                    val isParent = employeeWarehouse?.let { it1 ->
                                        isWarehouseParent(
                                            allWHParent,
                                            it1
                                        )
                                    }
                                    if (subWarehouses[i]!!.description == employeeWarehouse!!.description || isParent == true) {
                                        warehouseCodeDesc[i] =
                                            "${subWarehouses[i]!!.code} ${subWarehouses[i]!!.description} (${
                                                getWarehouseItemCount(
                                                    subWarehouses[i]!!.code
                                                )
                                            })"

                                    } else {
                                        warehouseCodeDesc[i] =
                                            "${subWarehouses[i]!!.code} ${subWarehouses[i]!!.description}"

                                    }
                                }
                            }

                        } else {
                            // Any other combination of inventory-forcing settings shows counts on
                            // every child.
                            for (i in 0 until subWarehouses.size) {
                                warehouseCodeDesc[i] =
                                    "${subWarehouses[i]?.code} ${subWarehouses[i]?.description} (${
                                        getWarehouseItemCount(
                                            subWarehouses[i]?.code
                                        )
                                    })"

                            }
                        }

                    }
                }


            } else {
                for (i in 0 until subWarehouses.size) {
                    warehouseCodeDesc[i] =
                        "${subWarehouses[i]?.code} ${subWarehouses[i]?.description}"
                }
            }

            // Forced-parent mode with a worker warehouse code. Labels and warehouses are filtered
            // in step, so positions still line up for the click handler. Example: employee D under
            // C under B under A has the chain [A, B, C]. Children B and X of A shrink to [B].
            if (getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                ) == "1" && getTabletSetting(
                    it,
                    "FORCE_EMPLOYEE_WAREHOUSE"
                ) == "0"
            ) {
                if (!MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                    // Keep only the sub-warehouses on the employee warehouse's parent chain
                    var list: MutableList<String?> = warehouseCodeDesc.toMutableList()
                    val reslist: MutableList<String?> = ArrayList()
                    val wlist: MutableList<Warehouse?> = subWarehouses.toMutableList()
                    val reswlist: MutableList<Warehouse> = ArrayList()
                    val allWHParent = getAllWarehousesParent(employeeWarehouse!!.code)

                    // A child is kept when its code is in the chain. The null checks skip null
                    // labels or warehouses without failing.
                    for (i in 0 until subWarehouses.size) {
                        if (subWarehouses[i]?.let { it1 -> isWarehouseParent(allWHParent, it1) } == true) {
                            if (list[i] != null) {
                                reslist.add(list[i] as String)
                            }
                            if (wlist[i] != null) {
                                reswlist.add(wlist[i] as Warehouse)
                            }
                        }
                        // Once the worker's own warehouse is reached among the children, list is
                        // replaced with an empty list for the rest of the loop. This needs the
                        // worker's code to resolve to a stored warehouse.
                        if (subWarehouses[i]!!.code == getWarehouse(MainActivity.helper.worker.warehouse)!!.code) {
                            list = ArrayList()
                        }
                    }
                    warehouseCodeDesc = reslist.toTypedArray()
                    subWarehouses = reswlist
                }
            }
            // Binding a new adapter and click handler replaces the previous level's, so the
            // ListView only reacts to the level just shown.
            val aAdapter = ArrayAdapter(it, android.R.layout.simple_list_item_1, warehouseCodeDesc)

            requireView().findViewById<ListView>(R.id.materialList).adapter = aAdapter
            if (requireView().findViewById<ListView>(R.id.materialList).count > 30) {
                requireView().findViewById<ListView>(R.id.materialList).isFastScrollEnabled = true
                requireView().findViewById<ListView>(R.id.materialList).isFastScrollAlwaysVisible =
                    true
            }
            // Handles a tap on a child row. It re-derives which list the positions refer to, sets
            // the view-products button, extends the breadcrumbs and descends one more level.
            requireView().findViewById<ListView>(R.id.materialList)
                .setOnItemClickListener { _, _, i, _ ->


                    val warehouseList: List<Warehouse?>

                    // In forced-parent mode, positions refer to the filtered subWarehouses.
                    // Otherwise the children of code are queried again, in the order used to build
                    // the unfiltered labels.
                    if (getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                        ) == "1" && getTabletSetting(
                            it,
                            "FORCE_EMPLOYEE_WAREHOUSE"
                        ) == "0"
                    ) {

                        warehouseList = subWarehouses
                    } else {
                        warehouseList = getSubWarehouses(context, MicroOrm(), code)
                    }

                    // The current trail is captured before it is overwritten, so the new segment
                    // is appended. Example: "A Main" becomes "A Main > B Store".
                    val breadCrumbs = requireView().findViewById<TextView>(R.id.breadcrumbs).text
                    // Same gate as the top level: the button is enabled only while warehouse
                    // inventory is "1". There is no separate branch for both inventory-forcing
                    // settings on; that combination reaches the final else, which enables the
                    // button.
                    if (getTabletSetting(
                            it,
                            "WAREHOUSE_INVENTORY_ENABLED"
                        ) != null && getTabletSetting(
                            it,
                            "WAREHOUSE_INVENTORY_ENABLED"
                        ) == "1"
                    ) {
                        if (getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "1" && getTabletSetting(
                                it,
                                "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                            ) == "0"
                        ) {
                            if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                                requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                    true
                                requireView().findViewById<Button>(R.id.buttonViewProducts)
                                    .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                            } else {
                                // The tapped child's ancestor chain must contain the employee
                                // warehouse, or the child must be the employee warehouse itself.
                                val allWHParent = getAllWarehousesParent(warehouseList[i]!!.code)
                                val isParent = employeeWarehouse?.let { it1 ->
                                    isWarehouseParent(
                                        allWHParent,
                                        it1
                                    )
                                }
                                if (isParent == true || employeeWarehouse!!.code == warehouseList[i]!!.code) {
                                    requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                        true
                                    requireView().findViewById<Button>(R.id.buttonViewProducts)
                                        .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                                } else {
                                    requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                        false
                                    requireView().findViewById<Button>(R.id.buttonViewProducts)
                                        .setBackgroundColor(context!!.getColor(R.color.apptheme_color_disabled))
                                }

                            }

                        } else {
                            if (getTabletSetting(
                                    context,
                                    "FORCE_EMPLOYEE_WAREHOUSE_INVENTORY_ENABLED"
                                ) == "0" && getTabletSetting(
                                    context,
                                    "FORCE_EMPLOYEE_PARENT_WAREHOUSE_INVENTORY_ENABLED"
                                ) == "1"
                            ) {
                                if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                                    requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                        true
                                    requireView().findViewById<Button>(R.id.buttonViewProducts)
                                        .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                                } else {
                                    // Parent-inventory mode enables the button for children on the
                                    // employee warehouse's ancestor chain.
                                    val allWHParent =
                                        getAllWarehousesParent(employeeWarehouse!!.code)
                                    val isParent = isWarehouseParent(allWHParent, warehouseList[i]!!)
                                    if (isParent) {
                                        requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                            true
                                        requireView().findViewById<Button>(R.id.buttonViewProducts)
                                            .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                                    } else {
                                        requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                            false
                                        requireView().findViewById<Button>(R.id.buttonViewProducts)
                                            .setBackgroundColor(context!!.getColor(R.color.apptheme_color_disabled))
                                    }
                                }

                            } else {
                                requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled =
                                    true
                                requireView().findViewById<Button>(R.id.buttonViewProducts)
                                    .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
                            }
                        }
                    } else {
                        requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled = false
                        requireView().findViewById<Button>(R.id.buttonViewProducts)
                            .setBackgroundColor(context!!.getColor(R.color.apptheme_color_disabled))
                    }

                    // Each descent adds a " > code description" segment. Clearing the filter or
                    // tapping at the top level restarts the trail.
                    requireView().findViewById<TextView>(R.id.breadcrumbs).text =
                        "$breadCrumbs > ${warehouseList[i]?.code} ${warehouseList[i]?.description}"
                    requireView().findViewById<TextView>(R.id.breadcrumbs).visibility =
                        View.VISIBLE
                    // The list is replaced by the tapped row's children. If it has none, the list
                    // shows no rows, but the selection below still takes effect.
                    warehouseList[i]?.code?.let { it1 -> initSubWarehouseList(it1) }

                    // The selection is read from subWarehouses as captured for this level, so
                    // position i refers to the list this level bound.
                    selectedWarehouse = subWarehouses[i]
                    requireView().findViewById<TextView>(R.id.selectedWarehouseText).text =
                        "${warehouseList[i]?.code} ${warehouseList[i]?.description}"

                }
        }
    }

    /**
     * Re-enables view-products and restores its primary color, undoing a disabled state left by an
     * earlier tap. The clear-filter and close buttons call it.
     */
    private fun resetButtonViewProducts() {
        requireView().findViewById<Button>(R.id.buttonViewProducts).isEnabled = true
        requireView().findViewById<Button>(R.id.buttonViewProducts)
            .setBackgroundColor(context!!.getColor(R.color.outsmart_primary))
    }

    /**
     * Runs the query string from getMaterialsByWarehouseCode and returns its row count as text,
     * for example "12". It returns an empty string when the code is null or no database or cursor
     * is available, so the label shows empty parentheses.
     */
    private fun getWarehouseItemCount(warehouseCode: String?): String {
        var warehouseItemCount = ""

        if (warehouseCode != null) {
            val countQuery: String = getMaterialsByWarehouseCode(warehouseCode)
            val db: SQLiteDatabase? = getInstance(context)?.readableDatabase
            // Every call runs a full query only to count its rows. The cursor is closed once
            // counted.
            val cursor = db?.rawQuery(countQuery, null)
            if (cursor != null) {
                warehouseItemCount = cursor.count.toString()
                cursor.close()
            }
        }
        return warehouseItemCount
    }

}
