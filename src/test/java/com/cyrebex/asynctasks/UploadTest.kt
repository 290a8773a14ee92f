/*
 * Drives the upload of a finished work order under Robolectric, end to end. A logged-in main
 * screen opens order 9003, and hours and material are added to the shared MainActivity.edit lists.
 * The order is then finished and a sync is started. The test checks what the backend's store
 * received and what the local WORKSHEETS row holds afterwards. The second case queues single-order
 * syncs while one is running and counts store posts per order id. Every assertion comes after a
 * TestBackend.idleUntil wait on the state it reads.
 */
package com.cyrebex.asynctasks

import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.WorkOrderStart
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.SyncManager
import com.cyrebex.fragments.OverviewStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** A finished order with booked hours and material goes up through the SyncManager, once. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @Test
    fun finishedOrderIsUploadedWithHoursMaterialsAndStatus() {
        val main = WorkOrderStart.loggedInMain()
        val mpa = WorkOrderStart.open(main, "9003")
        // begin is 13:00 today and end is two hours later, at 15:00. begin is passed both as the
        // day and as the start time of the hours row.
        val begin = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 13); set(Calendar.MINUTE, 0) }
        val end = (begin.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 15) }
        // Hours and material go into MainActivity.edit, so they are added after open has loaded
        // order 9003 and before finish uses them.
        MainActivity.edit.uren.add(UrenListItem(0, begin, begin, end, "Thermostat fitted", "0", ""))
        MainActivity.edit.materials.add(MaterialListItem("CV-003", "Thermostat, wireless", 1.0, 89.0, "pcs"))
        WorkOrderStart.finish(mpa, R.id.recapSendBtn)
        SyncManager.startSync(main)
        val ws = TestBackend.server.store().worksheet("9003")
        // The store's status is polled before it is asserted, because startSync returns before the
        // upload has reached the store.
        TestBackend.idleUntil { ws.get("status").asString == "Compleet" }
        assertEquals("Compleet", ws.get("status").asString)
        assertEquals("Mr. Visser", ws.get("SignatureContactperson")?.asString ?: ws.toString())
        assertEquals(1, ws.getAsJsonArray("WorkPeriods").size())
        assertEquals("CV-003", ws.getAsJsonArray("WorkMaterials")[0].asJsonObject.get("MaterialCode").asString)

        // the app read the reply: the order is sent, no longer changed, and the next sync leaves it alone
        val row = "SELECT %s FROM WORKSHEETS WHERE worksheetid = '9003'"
        // The local row is read only after syncStatus is "done", so the assertions below see what
        // the app made of the server's reply.
        TestBackend.idleUntil(10000) { SyncManager.syncStatus == "done" }
        assertEquals("Verzonden", OverviewStart.value(row.format("status")))
        assertEquals("0", OverviewStart.value(row.format("changed")))
        // The count taken here is compared after a second sync; equal counts mean the second sync
        // posted nothing for the already sent order.
        val posts = TestBackend.server.store().list("worksheetPosts").size
        SyncManager.startSync(main)
        TestBackend.idleUntil(10000) { SyncManager.syncStatus == "done" }
        assertEquals(posts, TestBackend.server.store().list("worksheetPosts").size)
    }

    /** One order at a time: an order asked for while another is going up is sent once that one is done, each time. */
    @Test
    fun orderAskedForWhileBusyIsTheOneSent() {
        val main = WorkOrderStart.loggedInMain()
        fun id(ws: String): Int { TestBackend.idleUntil { DatabaseHelper.getWorksheetById(main, ws) > 0 }; return DatabaseHelper.getWorksheetById(main, ws) }
        fun posts(ws: String) = TestBackend.server.store().list("worksheetPosts").count { it.get("id").asString == ws }
        val before = posts("9005") to posts("9002")
        SyncManager.startSingleSync(main, false, id("9001"))
        // 9005 is asked for while 9001 is still going up; the wait below expects it to reach the
        // store anyway, one post more than before.
        SyncManager.startSingleSync(main, false, id("9005")) // busy: tried again 5 s later
        TestBackend.idleUntil { posts("9005") > before.first && SyncManager.syncStatus == "done" }
        SyncManager.startSingleSync(main, false, id("9001"))
        SyncManager.startSingleSync(main, false, id("9002")) // busy again
        TestBackend.idleUntil { posts("9002") > before.second && SyncManager.syncStatus == "done" }
        // Each order asked for while busy gained exactly one post, so the retried request is sent
        // once and not twice.
        assertEquals(before.first + 1 to before.second + 1, posts("9005") to posts("9002"))
    }
}
