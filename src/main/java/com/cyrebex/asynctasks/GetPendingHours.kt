/*
 * Fetches an employee's pending hours for one week and year and copies them into a list supplied
 * by the caller. doInBackground reads week and year from its first two Int arguments and builds a
 * GET query from values held by MainActivity.helper. It parses the reply as a JSON array of Hour,
 * appends every entry to timeSheetHours and returns the parsed list; the other hooks only call the
 * base class.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.Hour
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import cz.msebera.android.httpclient.client.methods.HttpGet
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class GetPendingHours (private var context: Context, var timeSheetHours:MutableList<Hour>) : AsyncTask<Int, Void, ArrayList<Hour>>() {

    /**
     * Starts empty, so any failure before parsing yields an empty list from the catch branch.
     */
    var hourList = ArrayList<Hour>()

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Int?): ArrayList<Hour> {
        var `is`: InputStream? = null
        var line: String
        try {

            // get the URL and take care of extra spaces in URLs

            // make GET request to the given URL
            val url = URL(UrlManager.HOURS_PENDING_GET + "?DEVICEID=" + MainActivity.helper.udid +
                    "&CUID=" + MainActivity.helper.bedrijfsID + "&employeeNr=" + MainActivity.helper.authEmployee.number +
                    "&week=" + params[0].toString() + "&year=" + params[1].toString())
            val httpclient = DefaultHttpClient()
            // The multi-argument URI constructor quotes characters that are illegal in a URI, such
            // as spaces inside the query values.
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val response = httpclient.execute(HttpGet(uri))
            `is` = response.entity.content



            // This is where you get the content of the HTTP response
            val reader = BufferedReader(
                    InputStreamReader(`is`, "UTF-8"), 8)
            // Only the first line is read, so the JSON array must arrive on a single line; an
            // empty body makes readLine return null, the !! throws, and control ends in the catch.
            line = reader.readLine()!! + "\n"
            var result = ""
            // keep the first line of the response as the result
            result = result + line

            val gsonBuilder = GsonBuilder()
            val gson = gsonBuilder.create()
            hourList = gson.fromJson(result,object : TypeToken<ArrayList<Hour>>() {}.type)

            for (current in hourList)
            {
                // Entries are appended to whatever the list already holds; it is not cleared
                // first.
                timeSheetHours.add(current)
            }

            return hourList


        } catch (e: Exception) {
            return hourList
        } finally {
            try { `is`?.close() } catch (e: Exception) { }
        }
    }
    override fun onPostExecute(result: ArrayList<Hour>) {
        super.onPostExecute(result)
    }
}
