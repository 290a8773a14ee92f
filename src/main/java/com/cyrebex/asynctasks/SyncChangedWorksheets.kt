package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.SyncManager

/**
 * Uploads every local worksheet that has no server id yet or is flagged as changed, one after the
 * other through SaveWorksheet. It holds the SyncManager gate while running and does nothing when
 * another sync holds it. Returns how many worksheets got a reply.
 */
class SyncChangedWorksheets(private val context: Context?) : AsyncTask<Void, Void, Int>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Int {
        if (SyncManager.syncStatus != "done") return 0
        SyncManager.syncStatus = "syncing"
        var sent = 0
        try {
            for (id in DatabaseHelper.checkForNotSyncedWorksheets(context) ?: emptyList()) {
                val worksheet = DatabaseHelper.DatabaseToWorksheet(context, id.toIntOrNull() ?: continue) ?: continue
                if (SaveWorksheet().doInBackground(worksheet) != "false") sent++
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            SyncManager.syncStatus = "done"
        }
        return sent
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: Int) {
        if (result > 0) try { MainActivity.getInstance().geschiedenisView.initAgenda() } catch (ignored: Exception) { }
    }
}
