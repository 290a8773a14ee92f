/*
 * Handles the confirm button of a reset dialog, working from GeschiedenisView.list_item instead of
 * event_list. Each entry is passed directly as the database id. Entries whose pickup planning is
 * "1" get a ReturnPickupWorkorderFromList task. Then list_item is cleared and the agenda rebuilt
 * and refreshed.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import android.os.AsyncTask
import android.view.ActionMode

import com.cyrebex.R
import com.cyrebex.asynctasks.ReturnPickupWorkorderFromList
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper

class OnCreateViewResetClickListener(private val geschiedenisView: GeschiedenisView, private val mode: ActionMode) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        val lasCount = GeschiedenisView.list_item.size
        for (i in 0 until lasCount) {
            if (DatabaseHelper.getPickupPlanning(geschiedenisView.context, GeschiedenisView.list_item[i]) != null) {
                if (DatabaseHelper.getPickupPlanning(geschiedenisView.context, GeschiedenisView.list_item[i]) == "1") {
                    val worksheetId = DatabaseHelper.getWorksheetIdByDbId(geschiedenisView.context, GeschiedenisView.list_item[i])
                    ReturnPickupWorkorderFromList(geschiedenisView.context!!, worksheetId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
        // The toast is shown whether or not any entry was a pickup.
        ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.adhoc_resetted)).show()
        // Only list_item is cleared here, so event_list keeps its contents.
        GeschiedenisView.list_item.clear()
        mode.finish()
        dialog.dismiss()
        geschiedenisView.initAgenda()
        geschiedenisView.refreshAgenda()
    }
}
