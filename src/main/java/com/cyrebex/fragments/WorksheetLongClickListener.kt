/*
 * Responds to a long press on a history row by asking for confirmation and then deleting that
 * worksheet. The row's position is shifted down by one to find the adapter's cursor, whose "_id"
 * column gives the worksheet id. Confirming clears the worksheet through GeschiedenisView, deletes
 * it from the database, refreshes the shared adapter cursor and closes the dialog; cancelling only
 * closes the dialog.
 */
package com.cyrebex.fragments

import android.database.Cursor
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.app.AlertDialog

import com.cyrebex.R
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.data.DatabaseHelper

/**
 * Listener that listen to a long click on a Workorder or AdHoc workorder. When executed, the user can delete the worksheet.
 */
class WorksheetLongClickListener(private val geschiedenisView: GeschiedenisView) : AdapterView.OnItemLongClickListener {
    /**
     * Written on each long press and read when the confirm button is clicked, so the dialog
     * deletes the id from the most recent long press.
     */
    var worksheet_id = 0
    override fun onItemLongClick(arg0: AdapterView<*>?, arg1: View, arg2: Int, arg3: Long): Boolean {
        // Position arg2 maps to adapter item arg2 - 1, so list position 3 reads adapter row 2.
        val item = WerkbonnenAdapter.getInstance(geschiedenisView.mActivity).getItem(arg2 - 1) as Cursor
        worksheet_id = item.getInt(item.getColumnIndex("_id"))
        val builder = AlertDialog.Builder(geschiedenisView.mActivity!!)
        builder.setTitle(geschiedenisView.getString(R.string.history_delete_worksheet))
        builder.setMessage(geschiedenisView.getString(R.string.history_delete_confirm))
                .setCancelable(false)
                .setPositiveButton(geschiedenisView.getString(R.string.history_delete)) { dialog, id ->
                    geschiedenisView.clearWorksheetIfNeeded(worksheet_id, false)
                    DatabaseHelper.deleteCyrebex(geschiedenisView.mActivity!!.appContext, worksheet_id)
                    WerkbonnenAdapter.getInstance(geschiedenisView.mActivity).swapCyrebexCursor()
                    dialog.dismiss()
                }
                .setNegativeButton(geschiedenisView.getString(R.string.history_cancel)) { dialog, id ->
                    dialog.dismiss()
                }
        val alert = builder.create()


        if (!geschiedenisView.mActivity!!.isFinishing) {
            alert.show()
        }

        // Returning true marks the long press as consumed.
        return true
    }
}
