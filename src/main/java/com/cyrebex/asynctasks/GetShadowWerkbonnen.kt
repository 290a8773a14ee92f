/*
 * Fetches the shadow-planned work orders for this device from a server on a background thread,
 * then merges them into the local worksheet database on the UI thread. doInBackground reduces the
 * first line of the response to a result string: "true", "false", a status JSON passed through
 * whole, or "error". onPostExecute picks its branch from that string. The raw body reaches
 * onPostExecute through jsonresult. settings and editor are only assigned in doInBackground, so
 * setLaatstBijgewerkt works only after that has run. After writing, the task refreshes the adapter
 * and agenda, stores an update time and toasts how many orders are new.
 */
package com.cyrebex.asynctasks

import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.tibolte.agendacalendarview.AgendaCalendarView
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.LocationHelper
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.objects.Worksheet
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.util.Calendar
import java.util.Date

class GetShadowWerkbonnen (activity: MainActivity, listview: PullToRefreshListView, agendaCalendarView: AgendaCalendarView, geschiedenisView: GeschiedenisView) : AsyncTask<String, Void, String>() {
    var mActivity: AppCompatActivity
    /**
     * Assigned only in doInBackground. Reading it earlier, as setLaatstBijgewerkt does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var editor : SharedPreferences.Editor
    lateinit var settings : SharedPreferences
    /**
     * Nullable and used only to end the pull-to-refresh animation.
     */
    var listview : PullToRefreshListView? = null
    var mAgendaCalendarView : AgendaCalendarView
    var geschiedenisView: GeschiedenisView
    /**
     * Holds the first response line with a newline appended. It is written in doInBackground and
     * parsed by Gson in onPostExecute.
     */
    internal var jsonresult: String? = null


    init {
        this.mActivity = activity
        this.listview = listview
        this.mAgendaCalendarView = agendaCalendarView
        this.geschiedenisView = geschiedenisView
    }

    override fun doInBackground(vararg params: String): String? {
        var result = "false"
        settings = mActivity.getSharedPreferences("MyPrefsFile", 0)
        editor = settings.edit()
        val httpclient = DefaultHttpClient()
        val cururl = UrlManager.GETSHADOWWORKORDERS + "?DEVICEID=" + MainActivity.helper.udid + LocationHelper.getLocationQuery(mActivity)
        var iStream: InputStream? = null
        try {
            val url = URL(cururl)
            // The multi-argument URI constructor percent-encodes characters that are illegal in a
            // URI, such as a space in the query, which the concatenated string may contain.
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val httpGet = HttpGet(uri)
            val response = httpclient.execute(httpGet)
            val entity = response.entity
            iStream = entity.content
            val reader = BufferedReader(
                InputStreamReader(iStream!!, "UTF-8"), 8)
            // Only the first line of the response body is read. The payload is expected as a
            // single JSON line, and an empty body throws here, which ends in the error result.
            var line = reader.readLine()!!
            line += "\n"
            jsonresult = line
            // A body starting with "false" leaves result as "false". One starting with {"status is
            // returned whole. Anything else, for example "[{...}]", becomes "true".
            if (!jsonresult!!.startsWith("false") && !jsonresult!!.startsWith("{\"status")) {
                result = "true"
            } else if (jsonresult!!.startsWith("{\"status")) {
                result = jsonresult!!
            }
        } catch (e: Exception) {
            // Any failure, including a malformed URL, a network error or an empty body, gives
            // "error". onPostExecute has no branch for "error", so only the refresh stop and the
            // menu invalidation run.
            Log.e("WorksheetSP", "Shadow worksheets request failed", e)
            result = "error"
        } finally {
            // The stream is closed on both paths, and a failure while closing is ignored.
            if (iStream != null) {
                try {
                    iStream.close()
                } catch (ee: Exception) {
                }

            }
        }

        return result
    }

    override fun onProgressUpdate(vararg values: Void?) {

    }


    /**
     * Runs on the UI thread with the string returned by doInBackground.
     */
    override fun onPostExecute(result: String) {
        val handler : Handler  = Handler()
        // The pull-to-refresh spinner is stopped one second later, whatever the result.
        handler.postDelayed({
            if (listview != null) {
                listview!!.onRefreshComplete()
            }
        },1000)

        if (result.equals("true")) {



            val gson = GsonBuilder().setPrettyPrinting().create()
            val itemType = object : TypeToken<ArrayList<Worksheet>?>() {}.type
            var records: ArrayList<Worksheet>? = null


            // Gson treats the trailing newline as whitespace. On a parse failure the method
            // returns early, so no rows are written and setLaatstBijgewerkt is not called.
            try {
                records = gson.fromJson<ArrayList<Worksheet>>(jsonresult, itemType)
            } catch (ex: Exception) {
                ex.printStackTrace()
                this.mActivity.supportInvalidateOptionsMenu()
                return
            }

            // A null parse result is treated as an empty list. With stored shadow orders
            // present, that falls into the branch below that marks every stored one for deletion.
            if (records == null) {
                records = ArrayList<Worksheet>()
            }

            // This list is changed below: rejected entries are removed from it, and it is cleared
            // at the end.
            val eerderOpgehaaldeShadowWorkorders = DatabaseHelper.getShadowWorkorders(mActivity)
            val geweigerde :ArrayList<Worksheet> = ArrayList()
            // A record with the same worksheet id and shadow start and end as a stored one, but
            // with a different mutationDate, is added to geweigerde. The stored row matching its
            // times is replaced when the new records are written.
            for(record : Worksheet in records) {
                for(eerderOpgehaald : Worksheet in eerderOpgehaaldeShadowWorkorders) {
                    if(record.worksheet_id.equals(eerderOpgehaald.worksheet_id)
                            && record.shadowWorkDate.equals(eerderOpgehaald.shadowWorkDate)
                            && record.shadowWorkTime.equals(eerderOpgehaald.shadowWorkTime)
                            && record.shadowWorkEndDate.equals(eerderOpgehaald.shadowWorkEndDate)
                            && record.shadowWorkEndTime.equals(eerderOpgehaald.shadowWorkEndTime)
                            && !record.mutationDate.equals(eerderOpgehaald.mutationDate)) {
                        Log.d("WorksheetSP",record.mutationDate + " === "+eerderOpgehaald.mutationDate)
                        geweigerde.add(record)

                    }

                }
            }

            // Set to true when the stored shadow orders change enough that the agenda is rebuilt
            // before the writes.
            var aanpassen = false

            // There are three cases. With no new records, every stored order is rejected. With
            // both new and stored orders, a stored order is kept only if a new record matches it
            // exactly. Any other case only sets aanpassen.
            if (records.size == 0 && eerderOpgehaaldeShadowWorkorders.size > 0) {
                for(eerderOpgehaald : Worksheet in eerderOpgehaaldeShadowWorkorders) {

                    geweigerde.add(eerderOpgehaald)
                }
                aanpassen = true
            } else if(records.size > 0 && eerderOpgehaaldeShadowWorkorders.size > 0 ) {



                // overgebleven is iterated while overgebleven2 is modified, so removing an entry
                // does not disturb the loop.
                val overgebleven : ArrayList<Worksheet>  = ArrayList()
                val overgebleven2 : ArrayList<Worksheet>  = ArrayList()

                for(eerderOpgehaald : Worksheet in eerderOpgehaaldeShadowWorkorders) {
                    overgebleven.add(eerderOpgehaald)
                }
                for(eerderOpgehaald : Worksheet in eerderOpgehaaldeShadowWorkorders) {
                    overgebleven2.add(eerderOpgehaald)
                }
                // The outer loop only requires that a stored row with the record's worksheet id
                // exists. A match found again through another row calls remove on an entry that is
                // already gone, which changes nothing.
                val allShadow = DatabaseHelper.getShadowWorkorders(mActivity)
                for(check : Worksheet in allShadow) {
                    for(record : Worksheet in records) {
                        if(check.worksheet_id.equals(record.worksheet_id)) {
                            for (overgeb : Worksheet in overgebleven) {
                                if(overgeb.worksheet_id.equals(record.worksheet_id)) {
                                    // Example: stored A has id 5 and times T1, and stored B has id
                                    // 5 and times T2. A new record with id 5 and T1 in all eight
                                    // fields keeps A. B has no such record, so it stays in
                                    // overgebleven2 and is rejected.
                                    if(  overgeb.workDate.equals(record.workDate)
                                            && overgeb.workTime.equals(record.workTime)
                                            && overgeb.workEndDate.equals(record.workEndDate)
                                            && overgeb.workEndTime.equals(record.workEndTime)
                                            && overgeb.shadowWorkDate.equals(record.shadowWorkDate)
                                            && overgeb.shadowWorkTime.equals(record.shadowWorkTime)
                                            && overgeb.shadowWorkEndDate.equals(record.shadowWorkEndDate)
                                            && overgeb.shadowWorkEndTime.equals(record.shadowWorkEndTime)) {

                                        overgebleven2.remove(overgeb)
                                        aanpassen = true

                                    }
                                }
                            }
                        }
                    }
                }
                for (overgeb : Worksheet in overgebleven2) {
                    geweigerde.add(overgeb)
                }


            } else {
                // Reached when there are new records but none stored, or when both lists are
                // empty.
                aanpassen = true
            }

            // Removal uses Worksheet.equals. Entries removed here no longer count as previously
            // fetched in the pasAangepast check below.
            for(weiger : Worksheet in geweigerde) {
                eerderOpgehaaldeShadowWorkorders.remove(weiger)
            }

            if(aanpassen) {
                geschiedenisView.initAgenda()
            }

            for (record in records) {

                // A null or empty status gets the default "Klaargezet", and a missing order number
                // gets a generated one.
                if (record.status == "" || record.status == null) {
                    record.status = "Klaargezet"
                }

                if (record.orderNr == null || record.orderNr == "") {
                    record.orderNr = generateBonnummer()
                }

                record.shadowOrder = "1"

                // Looks up an existing row by worksheet id and all eight date and time fields,
                // with -1 meaning none. A found row is deleted before the insert, so a record
                // fetched again replaces its row and does not duplicate it. worksheet_id must
                // parse as an Int, because toInt throws otherwise.
                val id = DatabaseHelper.getWorksheetByIdStartEnd(mActivity.applicationContext, record.worksheet_id.toInt(), record.workDate, record.workEndDate, record.workTime, record.workEndTime, record.shadowWorkDate, record.shadowWorkEndDate, record.shadowWorkTime, record.shadowWorkEndTime)
                if (id != -1) {
                    DatabaseHelper.deleteCyrebex(mActivity.applicationContext, id)
                    // MainActivity.edit is reset to null when it holds the same worksheet id as
                    // the replaced row.
                    if (MainActivity.edit != null && MainActivity.edit.worksheet_id != null) {
                        val idActive = MainActivity.edit.worksheet_id
                        if (idActive.length !== 0 && MainActivity.edit.worksheet_id == record.worksheet_id) {
                            MainActivity.edit = null
                        }
                    }
                }
                DatabaseHelper.WorksheetToDatabase(mActivity.applicationContext, record)
            }
            // These deletes run after the inserts above, and they match rows by worksheet id and
            // all eight time fields. Records that were just written are skipped.
            if(geweigerde.size > 0) {
                for(geweig : Worksheet in geweigerde) {
                    if (records.contains(geweig)) continue
                    val id =  DatabaseHelper.getWorksheetByIdStartEnd(mActivity.applicationContext, geweig.worksheet_id.toInt(),geweig.workDate,geweig.workEndDate,geweig.workTime,geweig.workEndTime, geweig.shadowWorkDate,geweig.shadowWorkEndDate,geweig.shadowWorkTime,geweig.shadowWorkEndTime)
                    DatabaseHelper.deleteCyrebex(mActivity.applicationContext, id)
                }
            }
            // The cursor is swapped only after all inserts and deletes, so the list shows the
            // final state.
            WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            setLaatstBijgewerkt()

            // A record whose worksheet id and shadow times match an entry still in the stored
            // snapshot counts as already known. After these are removed, records holds only new
            // orders for the toast. Example: 3 records with 2 known gives a count of 1 and the
            // singular string.
            val pasAangepast : ArrayList<Worksheet>  = ArrayList()

            for(record : Worksheet in records) {
                for(eerderOpgehaald : Worksheet in eerderOpgehaaldeShadowWorkorders) {
                    if(record.worksheet_id.equals(eerderOpgehaald.worksheet_id)
                            && record.shadowWorkDate.equals(eerderOpgehaald.shadowWorkDate)
                            && record.shadowWorkTime.equals(eerderOpgehaald.shadowWorkTime)
                            && record.shadowWorkEndDate.equals(eerderOpgehaald.shadowWorkEndDate)
                            && record.shadowWorkEndTime.equals(eerderOpgehaald.shadowWorkEndTime)) {
                        pasAangepast.add(record)
                    }
                }
            }
            for(pas : Worksheet in pasAangepast) {
                // This runs after the database writes, so known records are still written and are
                // only left out of the count.
                records.remove(pas)

            }


            // Exceptions while showing the toast or rebuilding the agenda are swallowed.
            try {
                if (records.size > 0) {
                    if (records.size == 1) {
                        val numberwithoutnew = records.size.toString()
                        ToastHelper.makeText(mActivity, mActivity.getString(R.string.new_shadowplanned_order, numberwithoutnew))
                    } else {
                        val numberwithoutnew = records.size.toString()
                        ToastHelper.makeText(mActivity, mActivity.getString(R.string.new_shadowplanned_order_multiple, numberwithoutnew))
                    }

                    geschiedenisView.initAgenda()
                }
            } catch (ex: Exception) {

            }
            eerderOpgehaaldeShadowWorkorders.clear()
        } else if (result.startsWith("false")) {
            // This branch calls the helper's setLaatstBijgewerkt, not this class's method, so
            // "shadowOrdersUpdated" is not written here.
            MainActivity.helper.setLaatstBijgewerkt()
            ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_no_new_worksheet)).show()


        } else if (result.startsWith("{\"status")) {
            // A status response opens a dialog that cannot be cancelled and closes only through
            // its button.
            val builder = AlertDialog.Builder(mActivity)
            builder.setTitle(mActivity.getString(R.string.history_not_connected))
            builder.setMessage(mActivity.getString(R.string.history_not_connected_message))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.history_close)) { dialog, id -> dialog.dismiss() }
            val alert = builder.create()
            alert.show()
        }
        // Reached on every branch except the early return after a parse failure, which makes the
        // same call itself.
        this.mActivity.supportInvalidateOptionsMenu()
    }

    /**
     * Builds an order number from the device id and a random, time-based suffix. Example: the id
     * "123e4567-e89b-12d3-a456-426614174000" loses its dashes and becomes 32 characters. Indices
     * 8–9 give "e8" and indices 25–27 give "417". With the letters "QK", minute 5, second 9 and
     * millisecond 42, the result is "e8417QK5942".
     */
    fun generateBonnummer(): String {
        var id = MainActivity.helper.udid

        // Strip whitespace from both ends of the device id
        var first = 0
        var start = 0
        var last = id.length - 1
        var end = last
        var breaker = false
        do {
            // The loop stops when start passes end, which happens for an all-blank id and then
            // yields an empty string. It also stops when a non-blank character is found at end.
            if (start > end) {
                break
            }
            var c: Char
            if (first == 0) {
                c = id.get(start)
            } else {
                c = id.get(end)
            }

            // A character at or below ' ' counts as blank. This covers spaces and control
            // characters.
            val moveOn = c <= ' '
            if (first == 0) {
                if (!moveOn) {
                    first = 1
                } else {
                    start++
                }
            } else if (!moveOn) {
                breaker = true
            } else {
                end--
            }
            if (breaker) {
                break
            }

        } while (true)
        id = id.subSequence(start, end + 1).toString()
        id = id.replace("-", "")

        // An id longer than 30 characters shrinks to 5 characters, and one longer than 20 shrinks
        // to 4. Any shorter id is kept whole.
        if (id.length > 30) {
            val part1 = id.substring(8, 10)
            val part2 = id.substring(25, 28)
            id = part1 + part2
        } else if (id.length > 20) {
            id = id.substring(6, 10)
        }
        // Zeros are removed after shortening, so the prefix can end up shorter than 5 or 4
        // characters.
        id = id.replace("0", "")
        // Math.random() * 26 lies in [0, 26), so toInt gives an index from 0 to 25 into the
        // alphabet.
        val secondLetterIndex = (Math.random() * 26).toInt()
        val firstLetterIndex = (Math.random() * 26).toInt()
        val now = Calendar.getInstance()
        // Two random letters followed by the current minute, second and millisecond
        val suffix = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(firstLetterIndex, firstLetterIndex + 1)
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(secondLetterIndex, secondLetterIndex + 1)
                + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) + Calendar.getInstance().get(Calendar.MILLISECOND))
        // The minute, second and millisecond are appended without zero padding, so the suffix
        // length varies. For example, minute 5, second 9 and millisecond 42 give "5942".
        id  += suffix

        return id
    }

    /**
     * Stores the current phone time under "shadowOrdersUpdated". It relies on editor having been
     * assigned in doInBackground, and commit writes synchronously on the calling thread.
     */
    fun setLaatstBijgewerkt() {
        // Get phone time and save in settings
        val phoneMillis = Date(System.currentTimeMillis()).time
        editor.putLong("shadowOrdersUpdated", phoneMillis)
        editor.commit()
    }

}
