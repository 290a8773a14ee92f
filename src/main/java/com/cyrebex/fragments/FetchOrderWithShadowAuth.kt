/*
 * Runs the Auth task and, when it completes, starts the worksheet sync for a GeschiedenisView.
 * onPostExecute checks the result and the connection, then builds a GetWerkbonnen and a
 * GetShadowWerkbonnen task for the view's list and calendar. Both tasks go to SyncWorksheets,
 * together with the completed work orders from DatabaseHelper when there are any. SyncOrderNrs is
 * started alongside it. Notes are fetched whenever the connection check passes, even when no
 * company id is set. The view's mActivity must be non-null, because every path dereferences it
 * with !!.
 */
package com.cyrebex.fragments

import android.app.Activity

import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.Auth
import com.cyrebex.asynctasks.GetShadowWerkbonnen
import com.cyrebex.asynctasks.GetWerkbonnen
import com.cyrebex.asynctasks.SyncOrderNrs
import com.cyrebex.asynctasks.SyncWorksheets
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.Worksheet

class FetchOrderWithShadowAuth(
    geschiedenisView: GeschiedenisView,
    setRefreshing: Boolean,
    showMessages: Boolean,
    activity: MainActivity?,
    currentActivity: MainActivity?,
    ) :
    Auth(
        activity, null, true,
        null, currentActivity, true, false
    ) {
    private val setRefreshing: Boolean
    private val geschiedenisView: GeschiedenisView
    private val showMessages: Boolean

    init {
        this.setRefreshing = setRefreshing
        this.geschiedenisView = geschiedenisView
        this.showMessages = showMessages
    }

    /**
     * A result of "io_failed" only refreshes the options menu. Any other result continues only
     * when checkInternet(false) reports a connection.
     */
    override fun onPostExecute(result: String) {
        if (result != "io_failed") {
            if (geschiedenisView.mActivity!!.checkInternet(false)) {
                if (setRefreshing) {
                    if (geschiedenisView.listview != null)
                        geschiedenisView.listview
                            ?.setRefreshing()
                }
                val fetchWorkorders = GetWerkbonnen(
                    geschiedenisView.mActivity!!,
                    geschiedenisView.listview,
                    geschiedenisView.mAgendaCalendarView,
                    geschiedenisView,
                    showMessages
                )
                // Unlike the GetWerkbonnen call above, this one forces listview and
                // mAgendaCalendarView non-null, so it throws if either view is missing.
                val fetchShadowWorkorders = GetShadowWerkbonnen(
                    geschiedenisView.mActivity!!,
                    geschiedenisView.listview!!,
                    geschiedenisView.mAgendaCalendarView!!,
                    geschiedenisView
                )
                // Sync runs only when a company id is set. Null, the empty string and the literal
                // text "null" all count as unset.
                if (MainActivity.helper.getBedrijfsID() != null && !MainActivity.helper.getBedrijfsID()
                        .equals("") && !(MainActivity.helper.getBedrijfsID() == "null")
                ) {
                    val presync: java.util.ArrayList<Worksheet>
                    presync = java.util.ArrayList<Worksheet>()
                    // The active administration is read before getCompletedWorkorders and written
                    // back after it, so the value that was active before the query is active again
                    // afterwards.
                    val current_admin: String?
                    current_admin = MainActivity.helper.getActiveAdministration()
                    presync.addAll(DatabaseHelper.getCompletedWorkorders(geschiedenisView.mActivity))
                    MainActivity.helper.setActiveAdministration(current_admin)
                    // With no completed work orders, the SyncWorksheets constructor without a
                    // worksheet list is used instead.
                    if (presync.size > 0) {
                        SyncWorksheets(geschiedenisView.mActivity as Activity, geschiedenisView,  fetchWorkorders, fetchShadowWorkorders, GeschiedenisView.UDIDval, presync)
                            .executeOnExecutor(THREAD_POOL_EXECUTOR)
                    } else {
                        SyncWorksheets(
                            geschiedenisView.mActivity as Activity,
                            geschiedenisView,
                            fetchWorkorders,
                            fetchShadowWorkorders,
                            GeschiedenisView.UDIDval
                        )
                            .executeOnExecutor(THREAD_POOL_EXECUTOR)
                    }
                    // SyncOrderNrs is queued on the same pool right after SyncWorksheets, and
                    // nothing here orders the two tasks.
                    SyncOrderNrs(geschiedenisView.mActivity).executeOnExecutor(THREAD_POOL_EXECUTOR)
                }
                geschiedenisView.fetchNotes()
            }
        } else {
            // On "io_failed" no fetch starts, and invalidating the options menu makes it be
            // rebuilt.
            geschiedenisView.mActivity!!.supportInvalidateOptionsMenu()

        }
    }
}
