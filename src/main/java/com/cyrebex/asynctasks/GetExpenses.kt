/*
 * Loads one week's expenses from the server in the background and shows them in a RecyclerView
 * with a price total. onPreExecute opens a blocking spinner, doInBackground fetches and parses the
 * JSON array into expenseList, and onPostExecute sorts that same list, binds it to a new adapter,
 * toggles the empty view and passes the formatted total to the fragment. expenseList is the state
 * shared between the background and UI steps; the result parameter of onPostExecute is not read.
 * Any network or parse failure is swallowed, which leaves an empty list and shows the empty view.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.TimeSheetExpenseAdapter
import com.cyrebex.fragments.TimesheetExpensesFragment
import com.cyrebex.objects.Expense

import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient

import devs.mulham.horizontalcalendar.HorizontalCalendar

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.util.Locale

/**
 * Must be executed with two integers, week first and year second, because doInBackground reads
 * weeknumber[0] and weeknumber[1]. With fewer, the index error is caught and an empty list is
 * shown.
 */
class GetExpenses(
        var context: Context,
        private var listView: ListView?,
        private val calendar: HorizontalCalendar?,
        var emptyView: LinearLayout,
        var recyclerView: RecyclerView,
        var fragment: TimesheetExpensesFragment
): AsyncTask<Int, Void, ArrayList<Expense>>() {

    var progDialog: ProgressDialog? = null
    var snackBarRunnable: Runnable? = null
    var handler: Handler? = null
    private var expenseAdapter: TimeSheetExpenseAdapter ?= null
    /**
     * doInBackground replaces this list with the parsed one. It keeps its empty start value when
     * the request or parsing fails, and a null result from Gson is also turned into an empty list.
     */
    var expenseList: ArrayList<Expense> = ArrayList()
    var amount: Double = 0.0

    override fun onPreExecute() {
        super.onPreExecute()
        try
        {
            progDialog = ProgressDialog(context)

            progDialog?.setMessage(context.getString(R.string.busy_loading))
            progDialog?.isIndeterminate = false
            progDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // Because the dialog is not cancelable, the spinner stays up until onPostExecute
            // dismisses it. Any failure while building or showing it is ignored, so onPostExecute
            // checks both for null and isShowing.
            progDialog?.setCancelable(false)
            progDialog?.show()

        }
        catch (exception: Exception) { }
    }

    override fun doInBackground(vararg weeknumber: Int?): ArrayList<Expense> {
        try {
            var urlString = UrlManager.EXPENSES_GET + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&week=" + weeknumber[0] + "&year=" + weeknumber[1]

            val builder = StringBuilder()
            val client = DefaultHttpClient()
            val url = URL(urlString)
            // Rebuilding the URI from the parsed URL parts lets the multi-argument URI constructor
            // quote characters that are illegal in a URI, such as spaces, before the request is
            // sent.
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val httpGet = HttpGet(uri)
            try {
                val response = client.execute(httpGet)

                val content = response.entity.content
                val reader = BufferedReader(InputStreamReader(content, "UTF-8"), 8)
                try {
                    var line = reader.readLine()
                    while (line != null) {
                        // Lines are joined again with newlines, so a JSON body spread over several
                        // lines still parses as one document.
                        builder.append(line + "\n")
                        line = reader.readLine()
                    }
                } finally {
                    reader.close()
                }
            } finally {
                // Runs in finally, so the connection is released whether reading succeeded or
                // threw.
                client.connectionManager.shutdown()
            }

            val json = builder.toString()
            val type = object : TypeToken<List<Expense>>() {}.type
            expenseList = Gson().fromJson(json, type) ?: ArrayList()

            for (expense in expenseList)
            {
                if (expense.pre_status != 3)
                {
                    amount += expense.pre_status.toDouble()
                }
            }
        }
        catch (e: Exception) {}

        return expenseList
    }

    override fun onPostExecute(result: ArrayList<Expense>?) {
        super.onPostExecute(result)
        if (progDialog != null ) {
            if (progDialog!!.isShowing) {
                progDialog?.dismiss()
            }
        }
        // The list is sorted on the UI thread before binding, so rows appear in pre_date order.
        expenseList.sortWith(compareBy { it.pre_date })
        expenseAdapter = TimeSheetExpenseAdapter(context)
        expenseAdapter!!.setItems(expenseList)
        val expenseCount = expenseList.size
        var price = 0.0
        // Only rows with status 1 or 2 count toward the total. For example, a row with pre_amount
        // 3 and pre_sale_price 15.5 adds 46.5, while a status 3 row adds nothing.
        for(i in 0 until expenseCount) {
            if(expenseList[i].pre_status == 1 || expenseList[i].pre_status == 2){
                price += getTotalPrice(expenseList[i].pre_amount?.toDouble(),expenseList[i].pre_sale_price?.toDouble())
            }
        }
        recyclerView.setAdapter(expenseAdapter)
        recyclerView.adapter!!.notifyDataSetChanged()
        //checking if RecyclerView is empty
        if (expenseList.size == 0)
            emptyView.visibility = View.VISIBLE
        else
            emptyView.visibility = View.GONE

        // Skipped when the fragment is no longer attached, so its refresh indicator and total are
        // only touched while it is added.
        if (fragment.isAdded) {
            fragment.stopRefreshing()
            fragment.setTotalPrice(formatTotalPrice(price))
        }
    }


    private fun getTotalPrice(pre_amount: Double?, price: Double?): Double
    {
        // Returns 0.0 when either value is null, so a row missing an amount or a price adds
        // nothing instead of failing.
        var total = 0.0
        if (pre_amount != null) {
            if (price != null) {
                total += pre_amount * price
            }
        }

        return total
    }

    private fun formatTotalPrice(price: Double): String {
        // Locale.US forces a dot as the decimal separator, which is then swapped for a comma. For
        // example, 46.5 becomes "46.50" and then "46,50". That text goes into the total_price
        // string, and that string goes into the timesheet summary string.
        var formattedPrice = String.format(Locale.US, "%.2f", price)
        val totalPrice = context.resources?.getString(R.string.total_price, formattedPrice.replace(".", ","))
        formattedPrice = context.getString(R.string.timesheet_total_submitted_approved, totalPrice)

        return formattedPrice
    }

}
