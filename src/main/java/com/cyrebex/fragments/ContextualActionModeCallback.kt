/*
 * Drives the multi-select contextual action bar on the history list of GeschiedenisView. Checking
 * rows adds their ids as strings to the shared static GeschiedenisView.list_item, and the delete
 * and return-to-adhoc menu items are shown or hidden from each selected item's pickup planning
 * value and the DELETE_WORKORDERS_DISABLED tablet setting. Menu choices act on that list: delete
 * removes ordinary worksheets and starts a return task for adhoc ones, return-to-adhoc hands off
 * to OnCreateViewResetClickListener, and select-all checks rows. onCreateActionMode must run
 * first, because it stores the menu in mMenu, which later check changes dereference; ending the
 * mode empties the selection and refreshes the adapter cursor.
 */
package com.cyrebex.fragments

import android.os.AsyncTask
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.AbsListView

import androidx.appcompat.app.AlertDialog

import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.asynctasks.ReturnPickupWorkorderFromList
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper

class ContextualActionModeCallback(private val geschiedenisView: GeschiedenisView) : AbsListView.MultiChoiceModeListener {
    /**
     * Kept from onCreateActionMode so onItemCheckedStateChanged can toggle item visibility later;
     * it is read with !!, so check changes must arrive after the mode was created.
     */
    var mMenu: Menu? = null
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning false reports that the menu was not changed here; visibility is instead set
        // directly through mMenu when the selection changes.
        return false
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        //Save the current action mode in the fragment
        geschiedenisView.actionMode = mode
        when (item.getItemId()) {
            R.id.item_delete -> {
                val builder = AlertDialog.Builder(geschiedenisView.mActivity!!)
                builder.setTitle(geschiedenisView.getString(R.string.history_delete_worksheet))
                builder.setMessage(geschiedenisView.getString(R.string.history_delete_confirm))
                        .setCancelable(false)
                        .setPositiveButton(geschiedenisView.getString(R.string.history_delete)) { di, id ->
                            var worksheetsDeleted = 0
                            var adhocResetted = 0
                            // Each selected id is handled on its own, so an exception is reported
                            // and the loop moves on; a failed id is counted in neither total.
                            for (worksheet_id in GeschiedenisView.list_item) {
                                try {
                                    geschiedenisView.clearWorksheetIfNeeded(worksheet_id, false)
                                    // A pickup planning of "1" marks an adhoc workorder, which is
                                    // not deleted but handed back through a background task;
                                    // everything else is deleted locally by its numeric id.
                                    if (DatabaseHelper.getPickupPlanning(geschiedenisView.context, worksheet_id) == "1") {
                                        //Adhoc workorder
                                        val worksheetID = DatabaseHelper.getWorksheetIdByDbId(geschiedenisView.context, worksheet_id)
                                        ReturnPickupWorkorderFromList(geschiedenisView.context!!, worksheetID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                                        // Counts a started task, not a finished one, because the
                                        // task runs asynchronously on the thread pool.
                                        adhocResetted++
                                    } else {
                                        DatabaseHelper.deleteCyrebex(geschiedenisView.mActivity!!.appContext, worksheet_id.toInt())
                                        worksheetsDeleted++
                                    }
                                } catch (e: Exception) {
                                    // Builds the crash report context: location is the class name
                                    // plus "5", and the employee reads as "number - firstname
                                    // lastname", with empty strings where data is absent.
                                    val simpleName = this.javaClass.simpleName
                                    var errorLocation = if (simpleName != null) simpleName else ""
                                    val companyId = if (MainActivity.helper.bedrijfsID != null) MainActivity.helper.bedrijfsID else ""
                                    val workorderId = if (MainActivity.edit != null) MainActivity.edit.worksheet_id else ""
                                    var employeeName = ""
                                    if (MainActivity.helper.authEmployee != null) employeeName = java.lang.String.valueOf(MainActivity.helper.authEmployee
                                            .number) + " - " + MainActivity.helper.authEmployee.firstname + " " + (MainActivity
                                            .helper.authEmployee.lastname)
                                    CrashReporter.reportCustomCrash(errorLocation + "5", companyId,
                                            workorderId, employeeName,
                                            e.message.toString())
                                    e.printStackTrace()
                                }
                            }
                            // Picks one toast from the two totals. For example, 1 deleted and 0
                            // reset shows workorder_deleted; 1 deleted and 3 reset falls through
                            // to workorders_deleted_single_and_reset; 4 deleted and 0 reset shows
                            // workorders_deleted. When both totals are 0, no toast is shown.
                            if (worksheetsDeleted == 1 && adhocResetted == 0) {
                                ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorder_deleted)).show()
                            } else if (worksheetsDeleted == 0 && adhocResetted == 1) {
                                ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.adhoc_resetted)).show()
                            } else if (worksheetsDeleted == 1 && adhocResetted == 1) {
                                ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted_and_reset_singles, "" + worksheetsDeleted, "" + adhocResetted)).show()
                            } else if (worksheetsDeleted == 1 && adhocResetted > 0) {
                                ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted_single_and_reset, "" + worksheetsDeleted, "" + adhocResetted)).show()
                            } else if (worksheetsDeleted > 1 && adhocResetted == 1) {
                                ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted_and_reset_single, "" + worksheetsDeleted, "" + adhocResetted)).show()
                            } else if (worksheetsDeleted > 1 && adhocResetted > 1) {
                                ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted_and_reset, "" + worksheetsDeleted, "" + adhocResetted)).show()
                            } else if (worksheetsDeleted > 1) {
                                ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted, "" + worksheetsDeleted)).show()
                            } else if (adhocResetted > 1) {
                                ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_adhoc_reset, "" + adhocResetted)).show()
                            }
                            // Selection is cleared before finishing the mode, and the agenda is
                            // reloaded last so the list reflects the deletions.
                            GeschiedenisView.list_item.clear() //Clear the selection
                            mode.finish() //Close the actionmode
                            di.dismiss() //An remove the dialog
                            geschiedenisView.initAgenda()
                        }
                        .setNegativeButton(geschiedenisView.getString(R.string.history_cancel), OnCreateViewDismissClickListener())
                val alert = builder.create()
                // Skips the dialog when the activity is finishing, since a dialog cannot be
                // attached to a window that is going away.
                if (!geschiedenisView.mActivity!!.isFinishing) alert.show()
            }
            R.id.item_return_adhoc -> run {
                val builder = AlertDialog.Builder(geschiedenisView.mActivity!!)
                builder.setTitle(geschiedenisView.getString(R.string.back_to_adhoc))
                builder.setMessage(geschiedenisView.getString(R.string.back_to_adhoc_are_you_sure))
                // The reset work lives in OnCreateViewResetClickListener. It is given the mode so it can
                // close it.
                val resetClickListener = OnCreateViewResetClickListener(geschiedenisView, mode)
                builder.setCancelable(false)
                        .setPositiveButton(geschiedenisView.getString(R.string.reset), resetClickListener)
                        .setNegativeButton(geschiedenisView.getString(R.string.history_cancel), DismissOnClickListener())
                val alert = builder.create()
                if (!geschiedenisView.mActivity!!.isFinishing) alert.show()
            }
            R.id.item_select_all -> {
                // Checks list positions 1 through the adapter's count; each check goes through
                // onItemCheckedStateChanged, which fills list_item.
                val count = geschiedenisView.listview!!.refreshableView.adapter.count - 0

                for (i in 1..count) {
                    geschiedenisView.listview!!.refreshableView.setItemChecked(i, true)
                }
            }
        }
        return true
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        //Save the current action mode in the fragment
        geschiedenisView.actionMode = mode
        // The menu is inflated on every start, and visibility is then set from the selection at
        // that moment.
        mode.menuInflater.inflate(R.menu.contextual_menu, menu)
        mMenu = menu
        // With exactly one selected item, an adhoc workorder shows only the return option; an
        // ordinary one hides return and shows delete unless the tablet setting is "1". With any
        // other number of items, return is hidden and only the setting decides delete.
        if (GeschiedenisView.list_item.size == 1) {
            //Is it an adhoc workorder?
            if (DatabaseHelper.getPickupPlanning(geschiedenisView.context, GeschiedenisView.list_item[0]) == "1") {
                //Adhoc workorder
                menu.findItem(R.id.item_return_adhoc).isVisible = true
                menu.findItem(R.id.item_delete).isVisible = false //Delete function is disabled
            } else {
                //Workorder
                menu.findItem(R.id.item_return_adhoc).isVisible = false //Adhoc function is disabled
                if (Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") != null
                        && Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") == "1"
                ) {
                    menu.findItem(R.id.item_delete).isVisible = false //Delete function is disabled
                } else {
                    menu.findItem(R.id.item_delete).isVisible = true //Delete function is enabled
                }
            }
        } else {
            menu.findItem(R.id.item_return_adhoc).isVisible = false //Adhoc function is disabled
            if (Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") != null
                    && Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") == "1"
            ) {
                menu.findItem(R.id.item_delete).isVisible = false //Delete function is disabled
            } else {
                menu.findItem(R.id.item_delete).isVisible = true //Delete function is enabled
            }
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        try {
            // Any exception from clearing is swallowed so the adapter refresh below still runs.
            GeschiedenisView.list_item.clear()
        } catch (e: Exception) {
        }
        // Swapping the cursor on the shared adapter instance redraws the list without the
        // selection.
        WerkbonnenAdapter.getInstance(geschiedenisView.mActivity).swapCyrebexCursor()
    }

    override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
        // Rows with an id of 0 or less are ignored and do not change the selection or the title.
        if (id > 0) {
            if (checked) {
                // Adding a worksheet-id
                if (!GeschiedenisView.list_item.contains("" + id)) GeschiedenisView.list_item.add("" + id)
            } else {
                // Removing a worksheet-id
                GeschiedenisView.list_item.remove("" + id)
            }
            // The title shows the current count, e.g. two checked rows give the count "2".
            mode.setTitle(geschiedenisView.getString(R.string.overview_amount_selected, "" + GeschiedenisView.list_item.size))
            // For a single item, a planning value of "1" shows return, while null or any other
            // value hides it; delete follows the tablet setting either way.
            if (GeschiedenisView.list_item.size == 1) {
                //Is it an adhoc workorder?
                val pickupPlanning = DatabaseHelper.getPickupPlanning(geschiedenisView.context, GeschiedenisView.list_item[0])
                if (pickupPlanning != null) {
                    if (pickupPlanning == "1") {
                        //Pickup
                        mMenu!!.findItem(R.id.item_return_adhoc).isVisible = true
                        if (Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") != null
                                && Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") == "1"
                        ) {
                            mMenu!!.findItem(R.id.item_delete).isVisible = false //Delete function is disabled
                        } else {
                            mMenu!!.findItem(R.id.item_delete).isVisible = true //Delete function is enabled
                        }
                    } else {
                        //Workorder
                        mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false //Adhoc function is disabled
                        if (Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") != null
                                && Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") == "1"
                        ) {
                            mMenu!!.findItem(R.id.item_delete).isVisible = false //Delete function is disabled
                        } else {
                            mMenu!!.findItem(R.id.item_delete).isVisible = true //Delete function is enabled
                        }
                    }
                } else {
                    //Workorder
                    mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false //Adhoc function is disabled
                    if (Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") != null
                            && Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") == "1"
                    ) {
                        mMenu!!.findItem(R.id.item_delete).isVisible = false //Delete function is disabled
                    } else {
                        mMenu!!.findItem(R.id.item_delete).isVisible = true //Delete function is enabled
                    }
                }
            } else {
                // Also reached when the last row is unchecked and the list is empty; then the loop
                // below does nothing and return stays hidden.
                if (Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") != null
                        && Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") == "1"
                ) {
                    mMenu!!.findItem(R.id.item_delete).isVisible = false //Delete function is disabled
                } else {
                    mMenu!!.findItem(R.id.item_delete).isVisible = true //Delete function is enabled
                }

                mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false //Adhoc function is disabled by default
                //Enable the adhoc function when any selected workorder is an adhoc workorder
                for (i in GeschiedenisView.list_item.indices) {
                    if (DatabaseHelper.getPickupPlanning(geschiedenisView.context, GeschiedenisView.list_item[i]) != null) {
                        if (DatabaseHelper.getPickupPlanning(geschiedenisView.context, GeschiedenisView.list_item[i]) == "1") {
                            //Pickup
                            if (Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") != null
                                    && Helper.getTabletSetting(geschiedenisView.context, "DELETE_WORKORDERS_DISABLED") == "1"
                            ) {
                                mMenu!!.findItem(R.id.item_delete).isVisible = false //Delete function is disabled
                            } else {
                                mMenu!!.findItem(R.id.item_delete).isVisible = true //Delete function is enabled
                            }
                            mMenu!!.findItem(R.id.item_return_adhoc).isVisible = true //Adhoc function is enabled
                        }
                    }
                }
            }
        }
    }
}
