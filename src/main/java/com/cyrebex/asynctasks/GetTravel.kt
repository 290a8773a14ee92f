/*
 * Fetches a week's travel entries from the server and shows them in a sorted list, together with a
 * kilometre total. onPreExecute shows a blocking spinner, doInBackground builds the query URL,
 * reads the response and parses it with Gson into the travelList field, and onPostExecute
 * dismisses the spinner. It then sorts and binds that list, sums distances for status 1 and 2,
 * toggles the empty view and, if the fragment is still attached, updates its total. The travelList
 * field is written on the background thread and read on the UI thread after it.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.TimeSheetTravelAdapter
import com.cyrebex.fragments.TimesheetTravelFragment
import com.cyrebex.objects.Travel
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import devs.mulham.horizontalcalendar.HorizontalCalendar
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import kotlin.comparisons.compareBy

class GetTravel(context: Context, listView: ListView?, calendar: HorizontalCalendar?, emptyView: LinearLayout, recyclerView: RecyclerView, fragment: TimesheetTravelFragment) : AsyncTask<Int, Void, ArrayList<Travel>>() {
    var progDialog: ProgressDialog? = null

    private var travelAdapter: TimeSheetTravelAdapter? = null
    private val calendar: HorizontalCalendar?
    var emptyView: LinearLayout
    var recyclerView: RecyclerView
    var fragment: TimesheetTravelFragment

    var context: Context
    private var listView: ListView?

    var handler: Handler? = null
    var snackBarRunnable: Runnable? = null

    var amount: Double = 0.0
    /**
     * Starts empty and is replaced only by a successful parse, so every failure path returns and
     * shows an empty list.
     */
    var travelList: ArrayList<Travel>

    init {
        this.context = context
        this.listView = listView
        this.calendar = calendar
        travelList = ArrayList()
        this.emptyView = emptyView
        this.recyclerView = recyclerView
        this.fragment = fragment
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // Any exception while building or showing the dialog is ignored, so loading goes on
        // without a spinner.
        try {
            progDialog = ProgressDialog(context)
            progDialog?.setMessage(context.getString(R.string.busy_loading))
            progDialog?.setIndeterminate(false)
            progDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progDialog?.setCancelable(false)
            progDialog?.show()
        } catch (ex: Exception) {

        }
    }

    override fun doInBackground(vararg params: Int?): ArrayList<Travel> {
        var client: DefaultHttpClient? = null
        try {
            var jsonString = ""
            // params[0] is the week and params[1] the year; values are joined into the query
            // without encoding.
            val url = UrlManager.TRAVEL_GET + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID() + "&week=" + params[0] + "&year=" + params[1]
            client = DefaultHttpClient()
            val urlURL = URL(url)
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, which turns the raw string into a valid request URI.
            val uri = URI(urlURL.protocol, urlURL.userInfo, urlURL.host, urlURL.port, urlURL.path, urlURL.query, urlURL.ref)
            val response = client.execute(HttpGet(uri))
            val instream = response.entity.content
            val reader = BufferedReader(InputStreamReader(instream, "UTF-8"), 8)
            val sb = StringBuilder()
            var line: String?
            reader.use {
                // Each line gets a trailing "\n", the last one included; Gson ignores this
                // whitespace.
                while ((reader.readLine()).also { line = it } != null)
                    sb.append(line + "\n")
            }
            jsonString += sb.toString()

            val gson = Gson()
            val listType = object: TypeToken<List<Travel>>() {}.type
            // Gson returns null for an empty body, and the elvis turns that into an empty list.
            travelList = gson.fromJson(jsonString, listType) ?: ArrayList()

            return travelList
        } catch (e: Exception) { Log.d("ERROR", e.message.toString()) } finally { client?.connectionManager?.shutdown() }
        return travelList
    }

    override fun onPostExecute(result: ArrayList<Travel>) {
        super.onPostExecute(result)
        // Dismisses only a dialog that was created and is still showing, since creation may have
        // failed in onPreExecute.
        if (progDialog != null) {
            if (progDialog?.isShowing() == true) {
                progDialog?.dismiss()
            }
        }

        travelAdapter = TimeSheetTravelAdapter(context)

        // Sorts the field rather than result; here they are the same list. compareBy puts entries
        // with a null tra_date first.
        travelList.sortWith(compareBy({ it.tra_date  }))

        travelAdapter!!.items = travelList


        // This local hides the Double property and adds whole kilometres: the travel form takes
        // digits only, and toInt() throws on any other distance.
        var amount = 0
        // Sum the distance of travels with status 1 or 2
        for (i in 0..travelList.size - 1) {
            // With statuses 1, 2 and 3 and distances 12, none and 40, only the first two count,
            // giving 12 + 0 = 12.
            if (travelList.get(i).tra_status == 1 || travelList.get(i).tra_status == 2) {
                // A counted entry with no distance adds nothing.
                amount+=travelList.get(i).tra_distance?.toInt() ?: 0
            }
        }
        recyclerView!!.setAdapter(travelAdapter)
       recyclerView?.adapter?.notifyDataSetChanged()


        // Shows the empty view only when the parsed list has no entries, failures included.
        if (travelList.size == 0) {
            emptyView?.setVisibility(View.VISIBLE)
        } else {
            emptyView?.setVisibility(View.GONE)
        }

            // Skips the update once the fragment is detached, so a late result does not touch a
            // fragment that is gone.
            if (fragment?.isAdded == true) {
                fragment?.stopRefreshing()
                fragment?.setTotalPrice(formatTotalPrice(amount))
            }
    }

    private fun getTotalPrice(amount: Double?, price: Double?): Double =
        if (amount != null && price != null) (amount * price) else 0.0

    /**
     * Puts the km count into total_km, then places that text into the submitted/approved total, so
     * 12 is shown inside both strings.
     */
    private fun formatTotalPrice(price: Int) =
        context.getString(R.string.timesheet_total_submitted_approved, context.resources?.getString(
            R.string.total_km, price.toString()))
}
