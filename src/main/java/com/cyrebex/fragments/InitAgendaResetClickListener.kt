/*
 * Handles the confirm button of the reset dialog for events selected in
 * GeschiedenisView.event_list. For each event whose pickup planning is "1" and that has a
 * worksheet id, it starts a ReturnPickupWorkorderFromList task. Afterwards it clears the static
 * selection, finishes the action mode and dismisses the dialog. It then calls initAgenda followed
 * by refreshAgenda.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import android.os.AsyncTask
import android.view.ActionMode

import com.cyrebex.R
import com.cyrebex.asynctasks.ReturnPickupWorkorderFromList
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper

class InitAgendaResetClickListener(private val geschiedenisView: GeschiedenisView, private val mode: ActionMode) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        val lasCount = GeschiedenisView.event_list.size
        for (i in 0 until lasCount) {
            if (DatabaseHelper.getPickupPlanning(geschiedenisView.context, "${GeschiedenisView.event_list[i]?.id}") != null) {
                if (DatabaseHelper.getPickupPlanning(geschiedenisView.context, "${GeschiedenisView.event_list[i]?.id}") == "1") {
                    // Events that are not pickups, or that have no worksheet id, are skipped
                    // silently.
                    val worksheetId = DatabaseHelper.getWorksheetIdByDbId(geschiedenisView.context, "${GeschiedenisView.event_list[i]?.id}")
                    if (worksheetId != null) {
                        ReturnPickupWorkorderFromList(geschiedenisView.context!!, worksheetId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                }
            }
        }
        // The reset toast is shown regardless of how many tasks, if any, were started.
        ToastHelper.makeText(geschiedenisView.context, geschiedenisView.getString(R.string.adhoc_resetted)).show()
        GeschiedenisView.event_list.clear()
        mode.finish()
        dialog.dismiss()
        geschiedenisView.initAgenda()
        geschiedenisView.refreshAgenda()
    }
}
