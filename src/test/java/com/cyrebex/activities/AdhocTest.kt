/*
 * Drives the ad-hoc flow end to end against the shared test server. The first test opens the map
 * from the agenda and checks its camera. It claims an open order from a marker's dialog, puts it
 * back, claims it again from the list, and then checks that the agenda shows it. The second test
 * scans an object with two open orders and checks that a reused row shows each order's own claim
 * state. Both tests change records in the server's store, which lives for the whole JVM, and undo
 * those changes afterwards.
 */
package com.cyrebex.activities

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.adapters.WorkOrderAdhocObjectOverviewRecyclerAdapter
import com.cyrebex.asynctasks.GetMaps
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.OverviewStart
import com.cyrebex.objects.Worksheet
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The ad-hoc map (the maps stand-in) and its list, where an open order is picked up; the agenda then shows it. */
@RunWith(RobolectricTestRunner::class)
class AdhocTest {
    @Test
    fun adhocListShowsOpenOrdersAndPicksOneUp() {
        val app = RuntimeEnvironment.getApplication()
        // The radius is set on the server's settings only for the start and removed straight
        // after, so later tests get the settings as they were.
        val settings = TestBackend.server.store().`object`("tabletSettings").apply { addProperty("MAP_MAX_RADIUS", "10") }
        val main = OverviewStart.startAsJan()
        settings.remove("MAP_MAX_RADIUS")
        // The play-services meta-data that a Gradle manifest merge brings in from play-services-basement
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        // Robolectric's package info may have no meta-data, so the bundle is created first and the
        // version entry can then be added.
        if (info.metaData == null) info.metaData = android.os.Bundle()
        info.metaData.putInt("com.google.android.gms.version", app.resources.getInteger(
            app.resources.getIdentifier("google_play_services_version", "integer", app.packageName)))
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Gives the LocationManager a GPS fix at 51.92, 4.47, the point the camera check below
        // expects.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.92; longitude = 4.47 })

        main.geschiedenisView!!.onOptionsItemSelected(RoboMenuItem(R.id.action_show_adhoc))
        val mapIntent = shadowOf(app).nextStartedActivity
        assertEquals(AdHocMapActivity::class.java.name, mapIntent.component!!.className)
        val map = Robolectric.buildActivity(AdHocMapActivity::class.java, mapIntent).setup().get()
        assertEquals("Filter", shadowOf(map).optionsMenu.findItem(R.id.action_scan).title.toString())
        // the map opens at the phone's location, zoomed to the office's 10 km radius round it
        var camera: CameraPosition? = null
        (map.supportFragmentManager.findFragmentById(R.id.mapFrag) as SupportMapFragment).getMapAsync { camera = it.cameraPosition }
        TestBackend.idleUntil { camera != null }
        // Each value is rounded to two decimals as Math.round(x * 100) / 100.0, so 51.92001
        // becomes 51.92 and the zoom compares as 10.2.
        assertEquals(listOf(51.92, 4.47, 10.2), camera!!.run { listOf(target.latitude, target.longitude, zoom.toDouble()) }.map { Math.round(it * 100) / 100.0 })
        // on the map the open order is a marker; tapping it, then its info window, opens the order, whose pick-up hands it to jan
        TestBackend.idleUntil { GetMaps.hashMap?.containsValue("9007") == true }
        val marker = GetMaps.hashMap.entries.first { it.value == "9007" }.key
        val mapView = map.supportFragmentManager.findFragmentById(R.id.mapFrag)!!.requireView() as ViewGroup
        // The view is looked up again before each click, so the second click reaches whichever
        // view carrying the marker's tag is last at that moment.
        repeat(2) { mapView.children.last { it.tag == marker }.performClick() }
        val order = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("M. de Groot", order.findViewById<TextView>(R.id.companyName).text.toString())
        order.findViewById<View>(R.id.retrieveAdhoc).performClick()
        // The store returns the live record, so the wait below sees the server's change as soon as
        // the claim request lands.
        val ws = TestBackend.server.store().worksheet("9007")
        TestBackend.idleUntil { ws.get("EmployeeNr").asString == "101" }
        assertEquals("101", ws.get("EmployeeNr").asString)
        // the office puts it back in the pool for the list
        ws.addProperty("EmployeeNr", "")
        // Clears earlier toasts so the toast check after the list claim can only be met by that
        // claim.
        ShadowToast.reset()
        // With a condition that never holds, this runs the main looper for the full 500 ms and
        // then idles it.
        TestBackend.idleUntil(500) { false }
        map.onOptionsItemSelected(RoboMenuItem(R.id.action_adhoc_list))
        val listIntent = shadowOf(app).nextStartedActivity
        assertEquals(AdhocListActivity::class.java.name, listIntent.component!!.className)

        val adhoc = Robolectric.buildActivity(AdhocListActivity::class.java, listIntent).setup().get()
        val list = adhoc.findViewById<ListView>(R.id.adhocOverviewList)
        TestBackend.idleUntil { list.adapter != null && list.adapter.count > 0 }
        // first throws if order 9007 is not in the list, which fails the test at this point.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Worksheet).worksheet_id == "9007" }
        // getView builds a new row view for that position, and its claim button is clicked there
        // directly.
        list.adapter.getView(pos, null, list).findViewById<Button>(R.id.claimAdhocBtn).performClick()
        TestBackend.idleUntil { ws.get("EmployeeNr").asString == "101" && org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.adhoc_workorder_added)) }
        assertEquals("101", ws.get("EmployeeNr").asString)
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.adhoc_workorder_added)))

        // back in the agenda after a refresh, the picked-up order shows beside the co-worker's order jan helps on that day
        val gv = main.geschiedenisView!!
        gv.onOptionsItemSelected(RoboMenuItem(R.id.action_vernieuwen))
        // Waits until both orders are rows in the local database before looking at the agenda.
        TestBackend.idleUntil { OverviewStart.orderCount("worksheetid IN ('9007','9008')") == 2 }
        // the agenda redraws at most every 30 s
        fun shown(id: String) = OverviewStart.agendaEvent(gv, OverviewStart.rowId(id)) != null
        // refreshAgenda is called on each round, because a redraw can be held back, until both
        // events appear.
        TestBackend.idleUntil { gv.refreshAgenda(); shown("9007") && shown("9008") }
        assertTrue(OverviewStart.agendaEvent(gv, OverviewStart.rowId("9008")) != null)
        assertTrue(OverviewStart.agendaEvent(gv, OverviewStart.rowId("9007")) != null)
    }

    @Test
    fun scannedObjectsOpenOrdersEachShowTheirOwnClaim() {
        // the office has two open orders on the boiler OBJ-1002 (serial TQ30-11002)
        val app = RuntimeEnvironment.getApplication()
        val open = TestBackend.server.store().worksheet("9007")
        // Links order 9007 to OBJ-1002. The copy made below inherits that link, giving two open
        // orders on the same object.
        open.add("WorkObjects", com.google.gson.JsonParser.parseString("[\"OBJ-1002\"]"))
        // The copy drops id and OrderNr so it is stored as a separate order, and it gets its own
        // description.
        val second = TestBackend.server.store().addWorksheet(open.deepCopy().apply { remove("id"); remove("OrderNr"); addProperty("WorkDescription", "Boiler loses pressure") })
        try {
            val gv = OverviewStart.startAsJan().geschiedenisView!!
            // Waits until both orders are known as ad-hoc orders with the object, and the object
            // can be found by its serial, which is what the scan looks it up by.
            TestBackend.idleUntil { Helper.getAdhocWorkorders(app).count { "OBJ-1002" in it.workObjects } == 2 && DatabaseHelper.getObjectBySerialNr("TQ30-11002", app) != null }
            // Feeds in a scan result as if it had been returned to the agenda; the URL carries the
            // serial in obj_serialnumber.
            gv.onActivityResult(2, android.app.Activity.RESULT_OK,
                android.content.Intent().putExtra("SCAN_RESULT", "https://scan-host.example/qr.php?obj_serialnumber=TQ30-11002"))
            val dialog = Robolectric.buildActivity(ScannedObjectWorkorderOverviewDialog::class.java, shadowOf(app).nextStartedActivity).setup().get()
            val list = dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.adhocWorkOrderRecyclerView)
            val adapter = list.adapter as WorkOrderAdhocObjectOverviewRecyclerAdapter
            TestBackend.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
            val row = list.findViewHolderForAdapterPosition(0) as WorkOrderAdhocObjectOverviewRecyclerAdapter.ViewHolder
            // jan claims the first; its row, reused for the second while scrolling, still offers the second for claiming
            row.claimBtn.performClick()
            // Binding the same holder to position 1 mimics reuse while scrolling, and the second
            // order must still be claimable.
            adapter.bindViewHolder(row, 1)
            assertEquals(listOf(true, app.getString(R.string.mw_adhoc_claim)), listOf(row.claimBtn.isEnabled, row.claimBtn.text.toString()))
            adapter.bindViewHolder(row, 0)
            assertEquals(listOf(false, app.getString(R.string.claimed)), listOf(row.claimBtn.isEnabled, row.claimBtn.text.toString()))
            // Lets the claim's background work finish while these screens still exist, so it does
            // not spill into the next test.
            TestBackend.backgroundDone()
        } finally {
            // The finally block undoes the changes in the shared store even when an assertion
            // failed: the object link is removed, the order is unclaimed and the copy has adm set
            // to retired.
            open.remove("WorkObjects")
            open.addProperty("EmployeeNr", "")
            second.addProperty("adm", "retired")
        }
    }
}
