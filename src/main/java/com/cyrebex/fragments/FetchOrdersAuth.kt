/*
 * Runs the Auth task and, on success, clears the search filter and starts the worksheet sync for a
 * GeschiedenisView. It mirrors FetchOrderWithShadowAuth with two differences. First, the completed
 * work orders are read before the company id check. Second, shadow orders are fetched only when
 * the "shadowOrdersUpdated" timestamp in the view's settings is more than 10 seconds old.
 * Otherwise SyncWorksheets gets only the GetWerkbonnen task. SyncOrderNrs and fetchNotes follow as
 * in the other auth class, and mActivity, searchBar and settings must all be non-null.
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

import java.util.Date

class FetchOrdersAuth(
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
    private val showMessages: Boolean
    private val geschiedenisView: GeschiedenisView
    
    init {
        this.setRefreshing = setRefreshing
        this.geschiedenisView = geschiedenisView
        this.showMessages = showMessages
    }

    /**
     * Any result other than "io_failed" proceeds. "io_failed" only invalidates the options menu.
     */
    override fun onPostExecute(result: String) {
        if (result != "io_failed") {
            //reset filters on fetch
            geschiedenisView.searchBar!!.setText("")
            if (geschiedenisView.mActivity!!.checkInternet(false)) {
                if (setRefreshing) {
                    geschiedenisView.listview
                }
                val fetchWorkorders = GetWerkbonnen(
                    geschiedenisView.mActivity!!,
                    geschiedenisView.listview,
                    geschiedenisView.mAgendaCalendarView,
                    geschiedenisView,
                    showMessages
                )
                // The stored value is a millisecond timestamp. A missing key gives 0, the epoch,
                // so the first check after install always counts as stale.
                val saved = geschiedenisView.settings!!.getLong("shadowOrdersUpdated", 0)
                val shadowDate = Date(saved)

                val current_admin: String?

                val fetchShadowWorkorders = GetShadowWerkbonnen(
                    geschiedenisView.mActivity!!,
                    geschiedenisView.listview!!,
                    geschiedenisView.mAgendaCalendarView!!,
                    geschiedenisView
                )
                // This query runs whenever the connection check passes, even when the company id
                // check below then skips every sync. The active administration is saved around it
                // and restored.
                val list_pre_Sync: java.util.ArrayList<Worksheet>
                list_pre_Sync = java.util.ArrayList<Worksheet>()
                current_admin = MainActivity.helper.getActiveAdministration()

                list_pre_Sync.addAll(DatabaseHelper.getCompletedWorkorders(geschiedenisView.mActivity))
                MainActivity.helper.setActiveAdministration(current_admin)

                if (MainActivity.helper.getBedrijfsID() != null && !MainActivity.helper.getBedrijfsID()
                        .equals("") && !(MainActivity.helper.getBedrijfsID() == "null")
                ) {
                    // shadow orders are only fetched again when their last update is older than 10 seconds
                    if (shadowDate.time < System.currentTimeMillis() - 10000) {
                        // The shadow data is stale here, so SyncWorksheets receives both fetch
                        // tasks, plus the completed list when it is non-empty.
                        if (list_pre_Sync.size > 0) {
                            SyncWorksheets(
                                geschiedenisView.mActivity as Activity, geschiedenisView,
                                fetchWorkorders, fetchShadowWorkorders, GeschiedenisView.UDIDval, list_pre_Sync
                            ).executeOnExecutor(THREAD_POOL_EXECUTOR)
                        } else {
                            SyncWorksheets(
                                geschiedenisView.mActivity as Activity, geschiedenisView,
                                fetchWorkorders, fetchShadowWorkorders, GeschiedenisView.UDIDval
                            ).executeOnExecutor(THREAD_POOL_EXECUTOR)
                        }
                    } else {
                        // This branch runs when the shadow data was updated within the last 10
                        // seconds. For example, saved = now minus 4000 ms is not below now minus
                        // 10000, so this branch runs. These overloads omit fetchShadowWorkorders,
                        // so the shadow task built above never runs.
                        if (list_pre_Sync.size > 0) {
                            SyncWorksheets(
                                geschiedenisView.mActivity as Activity,
                                geschiedenisView,
                                fetchWorkorders,
                                GeschiedenisView.UDIDval,
                                list_pre_Sync
                            )
                                .executeOnExecutor(THREAD_POOL_EXECUTOR)
                        } else {
                            SyncWorksheets(
                                geschiedenisView.mActivity as Activity,
                                geschiedenisView,
                                fetchWorkorders,
                                GeschiedenisView.UDIDval
                            )
                                .executeOnExecutor(THREAD_POOL_EXECUTOR)
                        }
                    }
                    // SyncOrderNrs starts on the same pool whichever SyncWorksheets variant was
                    // chosen.
                    SyncOrderNrs(geschiedenisView.mActivity).executeOnExecutor(THREAD_POOL_EXECUTOR)
                }
                // Notes are fetched whenever the connection check passed, even without a company
                // id.
                geschiedenisView.fetchNotes()
            }
        } else {
            geschiedenisView.mActivity!!.supportInvalidateOptionsMenu()
        }
    }
}
