/*
 * Posts the selected employees as Gson JSON, together with the worksheet id, and stores that same
 * JSON locally only after an HTTP 200 reply. onPostExecute then runs on the main thread and tells
 * the job details fragment that the save worked.
 */
package com.cyrebex.asynctasks

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import androidx.fragment.app.FragmentManager
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.fragments.EmployeeShadowSelectorDialog
import com.cyrebex.fragments.WorksheetJobDetailsEditFragment
import com.cyrebex.objects.ShadowEmployee
import com.google.gson.Gson
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import cz.msebera.android.httpclient.message.BasicNameValuePair
import java.net.HttpURLConnection

/**
 * Sends the chosen shadow-planned employees of one worksheet; on success the plan is stored and
 * the job details fragment gets result 226633, which reloads the names.
 */
class SyncShadowPlannedEmployees(
    private val context: Context?,
    private val worksheetId: String?,
    private val fragmentManager: FragmentManager?,
    private val selected: List<ShadowEmployee>,
    private val dialog: EmployeeShadowSelectorDialog?,
    private val fragment: WorksheetJobDetailsEditFragment?
) : AsyncTask<Void, Void, Boolean>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            // The JSON is built once and used both for the request and for local storage, so the
            // stored plan matches what was sent.
            val employees = Gson().toJson(selected)
            val httpPost = HttpPost(UrlManager.SHADOW_PLANNING_PUT + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID)
            httpPost.entity = UrlEncodedFormEntity(listOf(BasicNameValuePair("worksheet_id", worksheetId), BasicNameValuePair("employees", employees)), "UTF-8")
            val response = DefaultHttpClient().execute(httpPost)
            // The body is read and thrown away; only the status code decides the result.
            response.entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Only exactly 200 counts, so another 2xx code returns false and nothing is stored.
            if (response.statusLine.statusCode != HttpURLConnection.HTTP_OK) return false
            // Without a context the plan is still sent and reported as a success, but it is not
            // stored.
            if (context != null) Helper.setShadowPlannedEmployees(context, employees)
            return true
        } catch (ignored: Exception) {
        }
        // Reached only through a caught exception, such as a network failure.
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: Boolean) {
        val target = fragment ?: return
        // isAdded skips a fragment that was detached while the request ran; the fragment's handler
        // is called directly, with no intent.
        if (result && target.isAdded) target.onActivityResult(226633, Activity.RESULT_OK, null)
    }
}
