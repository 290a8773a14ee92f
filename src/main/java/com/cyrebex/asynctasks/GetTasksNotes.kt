/*
 * Downloads task notes page by page into the local database and chains a new task while each reply
 * is a full page. Nullable constructor arguments override the defaults only when they are
 * non-null, so passing nulls starts at offset 0, page 0. doInBackground parses the JSON list and
 * sets resultCount. onPostExecute stores the rows and, based on resultCount, starts the next
 * instance with offset raised by 100 and count raised by one.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.TaskNoteItem
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class GetTasksNotes(
    private val context: Context,
    var listView: PullToRefreshListView?,
    offset: Int?,
    count: Int?,
    modified: Boolean?
) :
    AsyncTask<String, Void, List<TaskNoteItem>>() {
    private var taskNoteList: List<TaskNoteItem> = emptyList()
    var offset = 0
    var count = 0
    var modified = true
    var resultCount = 0


    init {
        if (modified != null) {
            this.modified = modified
        }
        if (count != null) {
            this.count = count
        }
        if (offset != null) {
            this.offset = offset
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: String): List<TaskNoteItem>? {
        var retrieveNotes = UrlManager.RETRIEVE_NOTES
        val defaultHttpClient = DefaultHttpClient()
        return try {
            var builtUri = Uri.parse(retrieveNotes).buildUpon()

            builtUri.appendQueryParameter("DEVICEID", MainActivity.helper.getUDID())
            builtUri.appendQueryParameter("CUID", MainActivity.helper.getBedrijfsID())
            // count, not offset, is sent as the page number. offset only decides whether stored
            // notes are cleared, and it is advanced alongside count.
            builtUri.appendQueryParameter("page", "" + count)

            val url = URL(retrieveNotes)
            val urlToRequest = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val httpGet = HttpGet(builtUri.build().toString())
            val httpResponse = defaultHttpClient.execute(httpGet)

            var response = ""
            var line: String? = ""
            val bufferedReader = BufferedReader(InputStreamReader(httpResponse.getEntity().content, "UTF-8"), 8)
            while (bufferedReader.readLine().also{line = it} != null) {
                response += line + "\n"
            }
            bufferedReader.close()

            val listType = object : TypeToken<List<TaskNoteItem>>() {}.type
            // Gson returns null for an empty body, so it is replaced by an empty list and size()
            // never sees null.
            taskNoteList = Gson().fromJson(response, listType) ?: ArrayList()
            resultCount = taskNoteList.size
            taskNoteList

        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            taskNoteList
        } finally {
            defaultHttpClient.close()
        }
    }

    override fun onPostExecute(list: List<TaskNoteItem>?) {
        super.onPostExecute(list)
        if (list != null) {
            val dbHelper = DatabaseHelper.getInstance(this.context)!!
            val db = dbHelper.writableDatabase

            if (list.isNotEmpty()) {
                // Only the first page (offset 0) replaces the stored notes, and only when it
                // returned rows. An empty or failed first fetch therefore leaves the old notes in
                // place.
                if (offset == 0) {
                    DatabaseHelper.clearNoteList(db)
                }
                list.forEach { DatabaseHelper.addOverviewNote(db, it) }
            }
        }
        // A reply of 100 or more rows counts as a full page. Example: pages 0 to 9 chain
        // immediately. After page 10 returns 100 rows, the next call waits 30000 ms and then
        // requests page 11 at offset 1100.
        if (resultCount > 99) {
            Log.d("TaskCountMaterial", "Aantal keer: $count Offset $offset resultCount$resultCount")
            offset += 100
            // Bij pagina 10, 20, 30, 40 en 50 eerst 30 seconden wachten
            if(count != 10 && count != 20 && count != 30 && count != 40 && count != 50) {
                count++
                GetTasksNotes(context, null, offset, count, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                // Handler() binds to the looper of the current thread, which is the main thread
                // here because onPostExecute runs there.
                Handler().postDelayed({
                    Log.d("TaskCountMaterial", "DELAYED")
                    count++
                    GetTasksNotes(context, null, offset, count, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }, 30000)
            }
        } else {
            Log.d("TaskCountMaterial", "Aantal keer: $count Offset $offset resultCount$resultCount")
            // A short or failed page ends the chain, and no further task is started.
            offset = 0
            resultCount = 0
        }
    }
}
