package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.view.ActionMode
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.ScannedObjectWorkorderOverviewDialog
import com.cyrebex.asynctasks.Auth
import com.cyrebex.asynctasks.GetAdhocWorkorders
import com.cyrebex.asynctasks.GetClientAddresses
import com.cyrebex.asynctasks.GetClients
import com.cyrebex.asynctasks.GetContacts
import com.cyrebex.asynctasks.GetCustomFields
import com.cyrebex.asynctasks.GetEmployees
import com.cyrebex.asynctasks.GetErrors
import com.cyrebex.asynctasks.GetFields
import com.cyrebex.asynctasks.GetFlows
import com.cyrebex.asynctasks.GetForms
import com.cyrebex.asynctasks.GetHourTypes
import com.cyrebex.asynctasks.GetInfo
import com.cyrebex.asynctasks.GetInvoiceTransactionTypes
import com.cyrebex.asynctasks.GetMaterial
import com.cyrebex.asynctasks.GetMaterialCategories
import com.cyrebex.asynctasks.GetMaterialTypes
import com.cyrebex.asynctasks.GetPaymentMethods
import com.cyrebex.asynctasks.GetPriorities
import com.cyrebex.asynctasks.GetProjects
import com.cyrebex.asynctasks.GetSkills
import com.cyrebex.asynctasks.GetSnippets
import com.cyrebex.asynctasks.GetSolutions
import com.cyrebex.asynctasks.GetTabletDataMessage
import com.cyrebex.asynctasks.GetTabletSettings
import com.cyrebex.asynctasks.GetVat
import com.cyrebex.asynctasks.GetWarehouses
import com.cyrebex.asynctasks.GetWorkStatus
import com.cyrebex.asynctasks.GetWorkTypes
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse
import com.cyrebex.interfaces.AgendaRefreshListener

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class GeschiedenisView : Fragment(), CalendarPickerController, AgendaRefreshListener, SelectAdministration.OnAdministrationSelectedListener {

    class RefreshMessage

    private var mActivity: MainActivity? = null

    private var actionMode: ActionMode? = null

    companion object {
        var minDate: Calendar? = null
        var maxDate: Calendar? = null
        @JvmField
        var UDIDval: String? = null
        /**
         * event_list and list_item live in the companion, so every instance of this fragment
         * shares them.
         */
        var event_list = ArrayList<CalendarEvent>()
        var list_item = ArrayList<String>()
        private var selectedCalendar: Calendar? = null

        fun setUDID(udid: String?) {
            UDIDval = udid
        }

        @JvmStatic
        fun cloneStartCalendar(input: Calendar): Calendar {
            val newWorktimeStart = input.clone() as Calendar
            newWorktimeStart.add(Calendar.MINUTE, 15)
            return newWorktimeStart
        }

        @JvmStatic
        fun cloneStartWithWorktypeMinutesCalendar(input: Calendar, worktypeMinutes: Int): Calendar {
            val newWorktimeStart = input.clone() as Calendar
            newWorktimeStart.add(Calendar.MINUTE, worktypeMinutes)
            return newWorktimeStart
        }
    }

    /**
     * Full sync: authenticates first, then starts every download in parallel on the thread pool.
     * onFinish runs when GetFlows completes, not when all downloads have finished.
     */
    private fun syncAllFromAdministration(onFinish: () -> Unit) {
        Auth(activity, null, false, null, null, false, object : AsyncResponse {
            override fun processFinish(authResponse: String) {
                // Passes the UDID from MainActivity.helper rather than the UDIDval field in this
                // class.
                GetInfo(activity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.helper.getUDID())

                activity?.let {
                    // Runs only while the fragment is attached; if activity is null by the time
                    // Auth returns, these downloads are skipped.
                    GetMaterial(it, null, null, null, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                activity?.let {
                    GetClients(it, null, null, null, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                // These downloads take the activity as nullable and run even if the fragment has
                // been detached.
                GetTabletDataMessage(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetEmployees(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetHourTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPaymentMethods(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkStatus(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPriorities(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetErrors(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                activity?.let {
                    GetSkills(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                activity?.let {
                    GetAdhocWorkorders(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                activity?.let {
                    GetWarehouses(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                GetSolutions(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetInvoiceTransactionTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetFlows(activity, object : AsyncResponse {
                    override fun processFinish(flowsResponse: String) {
                        onFinish()
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetSnippets(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetVat(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetProjects(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetTabletSettings(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetCustomFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetForms(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialCategories(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetClientAddresses(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetContacts(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // The sync time is stored as soon as the downloads are started, not after they
                // succeed.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                Helper.setSuccesfullSyncTime(activity, format)
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Lighter sync run after Auth: it leaves out GetInfo, materials, clients, the tablet data
     * message, adhoc workorders and forms, and it does not record a sync time.
     */
    private fun syncBasicFromAdministration(onFinish: () -> Unit) {
        Auth(activity, null, false, null, null, false, object : AsyncResponse {
            override fun processFinish(authResponse: String) {
                GetEmployees(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetHourTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPaymentMethods(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetWorkStatus(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetPriorities(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetErrors(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                activity?.let {
                    GetSkills(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                activity?.let {
                    GetWarehouses(it).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                GetSolutions(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetInvoiceTransactionTypes(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // onFinish is tied only to GetFlows; the other downloads may still be running when
                // it is called.
                GetFlows(activity, object : AsyncResponse {
                    override fun processFinish(flowsResponse: String) {
                        onFinish()
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetSnippets(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetVat(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetProjects(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetTabletSettings(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetCustomFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetMaterialCategories(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // false is passed here where the full sync passes true, which changes the request
                // GetClientAddresses makes.
                GetClientAddresses(activity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetContacts(activity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                GetFields(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    override fun onScrollToDate(calendar: Calendar) {
        println("ScrolledToDate")
    }

    override fun onEventLongClick(event: CalendarEvent) {
    }

    fun setActionBarTitle(cal: Calendar?, selectedMonth: Calendar?) {
        // The static selectedCalendar is stored even when the fragment is not attached, so it
        // outlives this instance.
        selectedCalendar = cal
        if (isAdded) {
            // Both cal and selectedMonth must be non-null in this branch, or the unwrap throws.
            if (Helper.useNewAgenda(mActivity)) {
                // The title reads, for example, "<title> - 03-05-2024", and the subtitle is the
                // full month name in the device locale.
                mActivity!!.setActionBarTitle(
                        mActivity!!.getString(R.string.fragment_GeschiedenisView_title) + " - " + SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(cal!!.time),
                        SimpleDateFormat("MMMM", Locale.getDefault()).format(selectedMonth!!.time), true)
            } else {
                // The old agenda clears the title and subtitle and passes false in place of true.
                mActivity!!.setActionBarTitle("", "", false)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Log.d("Huh?", "Fix")
            }
            // A scanned object QR code opens the workorder overview of that object
            if (requestCode == 2 && data != null) {
                // Throws if the scanner returns no SCAN_RESULT extra, since the value is unwrapped
                // without a check.
                val scanResult = data.getStringExtra("SCAN_RESULT")
                // The fieldsheet prefix is removed as a whole, so any extra query parameter after
                // the code stays part of the looked-up value.
                if (scanResult!!.startsWith("https://portal.fieldsheet.example/qr.php")) {
                    // Stays empty when the URL has neither parameter, and the empty code is still
                    // passed to the lookup below.
                    var code: String? = ""
                    if (scanResult.contains("obj_serialnumber")) {
                        // Only the obj_serialnumber form is stripped here; a URL carrying both
                        // parameters is treated as a serial number.
                        code = scanResult.replace("https://portal.fieldsheet.example/qr.php?obj_serialnumber=", "")
                    } else if (scanResult.contains("obj_code")) {
                        code = scanResult.replace("https://portal.fieldsheet.example/qr.php?obj_code=", "")
                    }
                    var objectbool = false
                    val objectheld = DatabaseHelper.getObjectBySerialNr(code, context)
                    if (objectheld != null) {
                        objectbool = true
                    }
                    if (!objectbool) {
                        Toast.makeText(context, "Object niet gevonden", Toast.LENGTH_LONG).show()
                    } else {
                        // Adhoc workorders are fetched in the background while the overview opens,
                        // so the dialog may first show the stored list.
                        GetAdhocWorkorders(mActivity!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        val intent = Intent(mActivity, ScannedObjectWorkorderOverviewDialog::class.java)
                        intent.putExtra("objectCode", objectheld!!.getObjCode())
                        // Request code 3 has no branch in onActivityResult, so the dialog's result
                        // is ignored.
                        startActivityForResult(intent, 3)
                        if (actionMode != null) {
                            // Closes any open action mode so it does not stay active behind the
                            // overview dialog.
                            actionMode!!.finish()
                        }
                    }
                } else if (scanResult.contains("scan-host.example/qr.php")) {
                    var code: String? = ""
                    if (scanResult.contains("obj_serialnumber")) {
                        // replaceBefore drops any scheme or subdomain in front of the host, so
                        // http, https and prefixed hosts all reduce to the same code.
                        code = scanResult.replaceBefore("scan-host.example/qr.php?obj_serialnumber=", "").replace("scan-host.example/qr.php?obj_serialnumber=", "")
                    } else if (scanResult.contains("obj_code")) {
                        code = scanResult.replaceBefore("scan-host.example/qr.php?obj_code=", "").replace("scan-host.example/qr.php?obj_code=", "")
                    }
                    var objectbool = false
                    // Both obj_serialnumber and obj_code values go to the serial number lookup; an
                    // object is found only when the scanned value matches its serial number.
                    val objectheld = DatabaseHelper.getObjectBySerialNr(code, context)
                    if (objectheld != null) {
                        objectbool = true
                    }
                    if (!objectbool) {
                        Toast.makeText(context, "Object niet gevonden of gekoppeld aan huidige klant", Toast.LENGTH_LONG).show()
                    } else {
                        GetAdhocWorkorders(mActivity!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        val intent = Intent(mActivity, ScannedObjectWorkorderOverviewDialog::class.java)
                        intent.putExtra("objectCode", objectheld!!.getObjCode())
                        startActivityForResult(intent, 3)
                        if (actionMode != null) {
                            actionMode!!.finish()
                        }
                    }
                }
            }
        }


    }

    private fun checkGeneralDialogShow() {
    }

}
