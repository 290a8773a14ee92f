/*
 * The secondary constructors choose the follow-up. The five-argument one sets fragmentManager and
 * the three-argument one leaves it null, and onPostExecute branches on that. doInBackground stores
 * the trimmed reply only when it looks like a JSON array. onPostExecute then works from what
 * Helper holds, not from the reply itself.
 */
package com.cyrebex.asynctasks

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import androidx.fragment.app.FragmentManager
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.fragments.EmployeeShadowSelectorDialog
import com.cyrebex.fragments.WorksheetJobDetailsEditFragment
import com.cyrebex.objects.Employee
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.net.URI
import java.net.URL

/**
 * Fetches the shadow-planned employees of one worksheet (array of {employee_nr}) into prefs.
 * With a fragment manager it then opens the selector dialog on the job details fragment; with
 * only the fragment it hands the fragment result 223331 so the names are shown.
 */
class GetShadowPlannedEmployees(private val context: Context?, private val worksheetId: String?) : AsyncTask<Void, Void, Boolean>() {
    private var fragmentManager: FragmentManager? = null
    private var loggedInEmployee: Employee? = null
    private var fragment: WorksheetJobDetailsEditFragment? = null

    constructor(context: Context?, worksheetId: String?, fragmentManager: FragmentManager?, loggedInEmployee: Employee?, fragment: WorksheetJobDetailsEditFragment) : this(context, worksheetId) {
        this.fragmentManager = fragmentManager
        this.loggedInEmployee = loggedInEmployee
        this.fragment = fragment
    }

    constructor(context: Context?, worksheetId: String?, fragment: WorksheetJobDetailsEditFragment) : this(context, worksheetId) {
        this.fragment = fragment
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            val url = URL(UrlManager.SHADOW_PLANNING_GET + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&worksheet_id=" + worksheetId)
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val output = DefaultHttpClient().execute(HttpGet(uri)).entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A reply that does not start with "[", such as an error text, or a missing context
            // leaves the stored plan untouched and reports false.
            if (context == null || !output.trim().startsWith("[")) return false
            Helper.setShadowPlannedEmployees(context, output.trim())
            return true
        } catch (ignored: Exception) {
        }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: Boolean) {
        // Runs only when a fragment was given and is still attached; a task built with the primary
        // constructor does nothing here.
        val target = fragment ?: return
        if (!target.isAdded) return
        val manager = fragmentManager
        if (manager != null) {
            // The dialog starts from the stored plan, also when this fetch failed.
            val dialog = EmployeeShadowSelectorDialog.newInstance(target.getString(R.string.uren_werknemers_selecteren))
            dialog.setEmployees(Helper.getShadowPlannedEmployees(context))
            // Makes the job details fragment the dialog's target under request code 226633, which
            // the dialog can use to hand back its selection.
            dialog.setTargetFragment(target, 226633)
            dialog.show(manager, "EmployeeShadowSelectorDialog")
        } else {
            // Calls onActivityResult directly on the main thread with null data, so the fragment
            // must handle request 223331 without an Intent.
            target.onActivityResult(223331, Activity.RESULT_OK, null)
        }
    }
}
