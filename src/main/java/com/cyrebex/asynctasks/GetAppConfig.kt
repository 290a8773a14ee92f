/*
 * Downloads the application configuration JSON in the background with a plain HTTP GET and parses
 * it with Gson into an AppConfigList. The parsed object is stored in the shared
 * UrlManager.appConfig and is not handed to the caller. Afterwards the AsyncResponse delegate is
 * notified on the main thread. Failures are only logged, so callers must check
 * UrlManager.appConfig themselves.
 */
package com.cyrebex.asynctasks

import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse
import com.cyrebex.objects.AppConfigList
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class GetAppConfig(private val delegate: AsyncResponse) : AsyncTask<Unit, Unit, Unit>() {
    var appConfigList: AppConfigList? = null

    override fun doInBackground(vararg params: Unit) {
        try {
            // Create a URL for the request
            val url = URL("https://cdn.dev.appconfig.example/application_config.json")

            // Open a connection to the URL
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"

            // Check the response code
            val responseCode = urlConnection.responseCode
            // Only a 200 body is parsed; any other status leaves UrlManager.appConfig as it was
            // and only logs the code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Read the response from the input stream
                val reader = BufferedReader(InputStreamReader(urlConnection.inputStream, "UTF-8"))
                val response = StringBuilder()
                var line: String?
                line = reader.readLine()
                // Lines are joined without separators, which JSON tolerates because line breaks
                // are only whitespace there.
                while (line != null) {
                    response.append(line)
                    line = reader.readLine()
                }
                reader.close()
                val gson = Gson()
                val responseType = object : TypeToken<AppConfigList>() {}.type
                // The result goes into the shared UrlManager.appConfig rather than being returned,
                // since doInBackground returns Unit.
                UrlManager.appConfig = gson.fromJson(response.toString(), responseType)
            } else {
                // Handle non-200 response codes
                Log.e("GetAppConfig", "HTTP request failed with response code: $responseCode")
            }

            // Close the connection
            urlConnection.disconnect()
        } catch (e: Exception) {
            // Handle exceptions
            Log.e("GetAppConfig", "Error: " + e.message)
        }
    }

    override fun onPostExecute(result: Unit) {
        // This runs for success, non-200 responses and exceptions alike, always with null, so the
        // argument never tells the delegate whether loading worked.
        delegate.processFinish(null)
    }
}
