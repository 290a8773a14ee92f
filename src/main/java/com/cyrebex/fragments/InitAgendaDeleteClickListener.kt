/*
 * Handles the confirm button of the delete dialog for the events selected in
 * GeschiedenisView.event_list. Each event is first cleared through clearWorksheetIfNeeded. If its
 * pickup planning is "1", the event is handed back with ReturnPickupWorkorderFromList and counted
 * as reset. Otherwise it is deleted from the database and counted as deleted. The two counts
 * choose the toast text. After that, the shared selection is cleared, the action mode finished,
 * the dialog dismissed and the agenda rebuilt.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import android.os.AsyncTask
import android.view.ActionMode

import com.cyrebex.R
import com.cyrebex.asynctasks.ReturnPickupWorkorderFromList
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper

class InitAgendaDeleteClickListener(private val geschiedenisView: GeschiedenisView, private val mode: ActionMode) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        var deleted = 0
        var reset = 0
        for (event in GeschiedenisView.event_list) {
            try {
                // A null event turns into the id string "null". In the delete branch, toInt then
                // throws, and the catch below skips that event without counting it.
                geschiedenisView.clearWorksheetIfNeeded(event?.id , false)
                val pickUp = DatabaseHelper.getPickupPlanning(geschiedenisView.context, "${event?.id}")
                if ( pickUp == "1") {
                    val worksheetId = DatabaseHelper.getWorksheetIdByDbId(geschiedenisView.context, "${event?.id}")
                    // A pickup event counts as reset even when no worksheet id is found and no
                    // return task is started.
                    if (worksheetId != null) {
                        ReturnPickupWorkorderFromList(geschiedenisView.context!!, worksheetId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    reset++
                } else {
                    DatabaseHelper.deleteCyrebex(geschiedenisView.mActivity!!.appContext, "${event?.id}".toInt())
                    deleted++
                }
            } catch (e: Exception) {
                // A failure on one event is only logged, and the loop continues. The counts
                // therefore include only events whose steps completed without throwing.
                e.printStackTrace()
            }
        }
        // The branch order decides the message. For example, deleted 1 with reset 1 matches here
        // before the next case, deleted 2 with reset 0 falls through to the deleted > 1 case, and
        // deleted 0 with reset 0 shows no toast.
        if (deleted == 1 && reset == 0) {
            ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorder_deleted)).show()
        } else if (deleted == 0 && reset == 1) {
            ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.adhoc_resetted)).show()
        } else if (deleted == 1 && reset == 1) {
            ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted_and_reset_singles,"" + deleted, "" + reset)).show()
        } else if (deleted == 1 && reset > 0) {
            ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted_single_and_reset,"" + deleted, "" + reset)).show()
        } else if (deleted > 1 && reset == 1) {
            ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted_and_reset_single,"" + deleted, "" + reset)).show()
        } else if (deleted > 1 && reset > 1) {
            ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted_and_reset,"" + deleted, "" + reset)).show()
        } else if (deleted > 1) {
            ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_deleted,"" + deleted)).show()
        } else if (reset > 1) {
            ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.workorders_adhoc_reset,"" + reset)).show()
        }
        // event_list is static, so it must be emptied here or the next selection would still
        // contain these events. initAgenda runs while the ReturnPickupWorkorderFromList tasks may
        // still be running on the pool.
        GeschiedenisView.event_list.clear()
        mode.finish()
        dialog.dismiss()
        geschiedenisView.initAgenda()
    }
}
