/*
 * Checks background work after a sign-in: pushing offline-made rows when connectivity returns, the
 * track-and-trace alarm, push registration and the version check. Most tests edit the app's SQLite
 * database directly, hand a CONNECTIVITY_ACTION intent to every receiver registered for it, and
 * then wait on TestBackend until the backend's store holds the expected records. Settings changed
 * on the shared store are put back in finally blocks, and backgroundDone runs after each test.
 */
package com.cyrebex.asynctasks

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.OverviewStart
import com.cyrebex.services.GpsReadingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the app does in the background once jan is signed in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    /**
     * A getter rather than a stored value, so it reads the application Robolectric sets up for the
     * running test each time.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TestBackend.server.store()
    /**
     * The !! makes the test fail at once with a NullPointerException if the helper has no
     * instance.
     */
    private fun db() = DatabaseHelper.getInstance(app)!!.writableDatabase
    /**
     * Returns the first column of the first row as text, or null if there are no rows; a COUNT
     * therefore comes back as a string such as "0". The cursor is closed by use.
     */
    private fun value(sql: String): String? = db().rawQuery(sql, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /** The pushes a reconnect starts end in this test's app, not in the next test's. */
    @After fun backgroundDone() = TestBackend.backgroundDone()

    @Test
    fun offlineMadeDataIsPushedOnReconnect() {
        OverviewStart.startAsJan()
        // The start's own downloads (5 s and 20 s after it) finish first, so they don't overwrite the offline edits.
        TestBackend.idleUntil(8000) { false }
        // The seeded contact C1 and address A1 must be stored before the UPDATEs below, which
        // would otherwise match no row and change nothing.
        TestBackend.idleUntil { value("SELECT COUNT(*) FROM KLANT_CONTACT WHERE code='C1'") != "0" && value("SELECT COUNT(*) FROM KLANT_ADDRESSES WHERE code='A1'") != "0" }
        // What the offline screens left behind: a new client, a changed address and contact, a new object, a status.
        db().execSQL("INSERT INTO KLANTEN(naam,debtorno,staat,straatnr,postcode,plaats,local_contact) VALUES(?,?,?,?,?,?,1)",
            arrayOf("Offline Bakery", "RAND_4321", "Dorpsstraat", "1", "2611 AA", "Delft"))
        // Setting the local flag to '1' marks the row as edited on the device; the last assertion
        // expects no contact still flagged once the push is done.
        db().execSQL("UPDATE KLANT_ADDRESSES SET local_address='1', opmerking='Gate code 12' WHERE code='A1'")
        db().execSQL("UPDATE KLANT_CONTACT SET local_contact='1', telefoon='06-99999999' WHERE code='C1'")
        db().execSQL("INSERT INTO OBJECTEN(obj_code,obj_debiteur_nummer,obj_description,obj_image,local_object) VALUES(?,?,?,?,'1')",
            arrayOf("RAND_555", "10001", "Offline water heater", ""))
        // Records a status for order 9001 while offline; the pushed entry must carry this status
        // and timestamp unchanged.
        Helper.addOfflineWorkstatus(app, "9001", "Underway", "2026-01-05 09:15:00")

        // The network comes back: the app's connectivity receiver (registered in onResume) gets the broadcast.
        val change = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        // onReceive is called directly on each receiver whose filter has the action, rather than
        // sending a broadcast; the filter leaves receivers for other actions out.
        shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(change.action) }.forEach { it.broadcastReceiver.onReceive(app, change) }
        // A single wait covers all five pushes, so the assertions below run only once every record
        // has reached the store; contacts, addresses and statuses are matched anywhere in their
        // JSON text.
        TestBackend.idleUntil {
            store.clients().any { it.get("name")?.asString == "Offline Bakery" } && store.objects().any { it.get("obj_description")?.asString == "Offline water heater" }
                    && store.contacts().any { it.toString().contains("06-99999999") } && store.addresses().any { it.toString().contains("Gate code 12") }
                    && store.list("statusUpdates").any { it.toString().contains("9001") }
        }
        val client = store.clients().first { it.get("name")?.asString == "Offline Bakery" }
        // The client was stored with a RAND_ debtor number, and the backend must have given it a
        // number of its own.
        assertFalse(client.get("debtorno").asString.startsWith("RAND_"))
        assertTrue(store.objects().any { it.get("obj_description")?.asString == "Offline water heater" })
        assertTrue(store.contacts().any { it.toString().contains("06-99999999") })
        assertTrue(store.addresses().any { it.toString().contains("Gate code 12") })
        // last takes the newest entry for order 9001, since the list can hold more than one.
        val status = store.list("statusUpdates").last { it.get("id").asString == "9001" }
        assertEquals("Underway", status.get("WorkStatus").asString)
        assertEquals("2026-01-05 09:15:00", status.get("timestamp").asString)
        // The local client can keep its temporary number for a while after the store already has
        // the client, so the wait ends only when no RAND_ number is left.
        TestBackend.idleUntil { value("SELECT COUNT(*) FROM KLANTEN WHERE debtorno LIKE 'RAND_%'") == "0" }
        assertEquals("0", value("SELECT COUNT(*) FROM KLANTEN WHERE debtorno LIKE 'RAND_%'"))
        assertEquals("0", value("SELECT COUNT(*) FROM KLANT_CONTACT WHERE local_contact='1'"))
    }

    /** An offline-made object on the order that is open gets the office's code in that open order too. */
    @Test
    fun offlineObjectOnTheOpenOrderGetsTheOfficesCode() {
        OverviewStart.startAsJan()
        TestBackend.idleUntil(8000) { false }
        TestBackend.idleUntil { DatabaseHelper.getWorksheetById(app, "9001") > 0 }
        db().execSQL("INSERT INTO OBJECTEN(obj_code,obj_debiteur_nummer,obj_description,obj_image,local_object) VALUES(?,?,?,?,'1')",
            arrayOf("RAND_556", "10001", "Offline boiler", ""))
        // WorkObject holds a JSON array of object codes, here only the offline object's temporary
        // code.
        db().execSQL("UPDATE WORKSHEETS SET WorkObject=? WHERE worksheetid='9001'", arrayOf("[\"RAND_556\"]"))
        // The order kept in memory is rebuilt from this row, so it too refers to RAND_556; the
        // assertions below check this copy, not the database.
        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(app, DatabaseHelper.getWorksheetById(app, "9001"))

        val change = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(change.action) }.forEach { it.broadcastReceiver.onReceive(app, change) }
        TestBackend.idleUntil { value("SELECT COUNT(*) FROM OBJECTEN WHERE obj_code='RAND_556'") == "0" }
        // Other tests of this JVM may have left offline-made objects on the stand-in that the sync brings along; what counts
        // here is that the boiler's temporary code gave way to a code the office gave it.
        val codes = store.objects().filter { it.get("obj_description")?.asString == "Offline boiler" }.map { it.get("obj_code").asString }
        assertFalse(MainActivity.edit.workObjects.contains("RAND_556"))
        // Exactly one of the open order's object codes must be a code the store holds for the
        // boiler.
        assertEquals(1, MainActivity.edit.workObjects.count { it in codes })
    }

    /** A part added offline, then a part changed offline: the changed part takes the office's answer, not the new one's placeholder. */
    @Test
    fun offlineChangedPartAfterAnOfflineNewPartTakesTheOfficesAnswer() {
        OverviewStart.startAsJan()
        TestBackend.idleUntil(8000) { false }
        TestBackend.idleUntil { value("SELECT COUNT(*) FROM OBJECT_PARTS_NEW WHERE opr_id='4'") == "1" }
        // Lets the start-up downloads finish first, so they cannot overwrite the offline edits
        // below.
        TestBackend.backgroundDone()
        // What the offline part screens left behind: a new part, then part 4 stored again with a new amount.
        db().execSQL("INSERT INTO OBJECT_PARTS_NEW(opr_id,opr_obj_code,opr_prt_code,opr_amount,is_local) VALUES('RAND_4711','OBJ-1003','EL-001','2','1')")
        db().execSQL("DELETE FROM OBJECT_PARTS_NEW WHERE opr_id='4'")
        db().execSQL("INSERT INTO OBJECT_PARTS_NEW(opr_id,opr_obj_code,opr_prt_code,opr_amount,opr_serial_number,opr_warranty_months,opr_timestamp_create,is_local) " +
            "VALUES('4','OBJ-1003','EL-001','6','','0','2018-02-20 12:00:00','1')")

        val change = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(change.action) }.forEach { it.broadcastReceiver.onReceive(app, change) }
        // Waits both for the new amount of 6 in the store and for the new part's RAND_ id to be
        // replaced locally.
        TestBackend.idleUntil { store.find("parts", "opr_id", "4").get("opr_amount").asString == "6" && value("SELECT COUNT(*) FROM OBJECT_PARTS_NEW WHERE opr_id LIKE 'RAND_%'") == "0" }
        TestBackend.backgroundDone()
        assertEquals("0", value("SELECT COUNT(*) FROM OBJECT_PARTS_NEW WHERE opr_id LIKE 'RAND_%'"))
        // The local mutate timestamp of part 4 must equal the store's, so part 4 took the answer
        // given to it, not one meant for the new part.
        assertEquals(store.find("parts", "opr_id", "4").get("opr_timestamp_mutate").asString,
            value("SELECT opr_timestamp_mutate FROM OBJECT_PARTS_NEW WHERE opr_id='4'"))
    }

    /** Objects changed offline, one with a photo taken offline and one without any photo: both changes reach the office. */
    @Test
    fun offlineChangedObjectsArePushedOnReconnectWithTheirPhoto() {
        OverviewStart.startAsJan()
        TestBackend.idleUntil(8000) { false }
        TestBackend.idleUntil { value("SELECT COUNT(*) FROM OBJECTEN WHERE obj_code IN ('OBJ-1002','OBJ-1003')") == "2" }
        TestBackend.backgroundDone()
        // Writes a real 200 by 150 JPEG so the path stored in obj_image points at a file that can
        // be read and sent.
        val photo = java.io.File(app.cacheDir, "boiler.jpg")
        java.io.FileOutputStream(photo).use { android.graphics.Bitmap.createBitmap(200, 150, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        db().execSQL("UPDATE OBJECTEN SET obj_image=?, local_update='1' WHERE obj_code='OBJ-1002'", arrayOf(photo.absolutePath))
        db().execSQL("UPDATE OBJECTEN SET obj_floor_level='-2', local_update='1' WHERE obj_code='OBJ-1003'")
        // The store is shared by the tests in this JVM, so finally removes the photo and sets the
        // floor level back to -1 even when an assertion fails.
        try {
            val change = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(change.action) }.forEach { it.broadcastReceiver.onReceive(app, change) }
            TestBackend.idleUntil { store.find("objects", "obj_code", "OBJ-1003").get("obj_floor_level").asString == "-2" }
            TestBackend.backgroundDone()
            assertEquals("-2", store.find("objects", "obj_code", "OBJ-1003").get("obj_floor_level").asString)
            val sent = store.list("objectUpdates").last { it.get("object")?.asString == "OBJ-1002" && it.get("field")?.asString == "obj_image" }
            // Content of more than 100 characters shows that a real photo payload reached the
            // backend.
            assertTrue(sent.get("content").asString.length > 100)
        } finally {
            store.find("objects", "obj_code", "OBJ-1002").remove("obj_image")
            store.find("objects", "obj_code", "OBJ-1003").addProperty("obj_floor_level", "-1")
        }
    }

    @Test
    fun trackAndTraceSendsThePositionOnTheAlarm() {
        val settings = store.`object`("tabletSettings")
        // Keeps the earlier values, null for those absent, so finally can remove or restore each
        // one.
        val before = listOf("GPS_TRACKER_START", "GPS_TRACKER_END", "GPS_TRACKER_DAYS", "GPS_TRACKER_INTERVAL").associateWith { settings.get(it) }
        try {
            // Start 0, end 24 and all seven days, with an interval of 5, which the alarm must turn
            // into 5 × 60 × 1000 = 300000 ms.
            settings.addProperty("GPS_TRACKER_START", "0"); settings.addProperty("GPS_TRACKER_END", "24")
            settings.addProperty("GPS_TRACKER_DAYS", "1;2;3;4;5;6;7"); settings.addProperty("GPS_TRACKER_INTERVAL", "5")
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // A simulated GPS fix gives the service a position; its latitude 51.92 must appear in
            // the trace sent.
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.92; longitude = 4.47 })
            OverviewStart.startAsJan()
            val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.last()
            assertEquals(5 * 60 * 1000L, alarm.interval)
            val fired = shadowOf(alarm.operation).savedIntent
            assertEquals(GpsReadingService::class.java.name, fired.component!!.className)
            assertEquals(arrayListOf(1, 2, 3, 4, 5, 6, 7), fired.getIntegerArrayListExtra("workingDays"))
            // Calls the receiver directly with the alarm's intent instead of waiting for the alarm
            // to fire.
            GpsReadingService().onReceive(app, fired)
            TestBackend.idleUntil { store.list("traces").isNotEmpty() }
            val trace = store.list("traces").last().toString()
            assertTrue(trace, trace.contains("51.92") && trace.contains(MainActivity.helper.udid))
        } finally {
            for ((k, v) in before) if (v == null) settings.remove(k) else settings.add(k, v)
        }
    }

    @Test
    fun startRegistersTheDeviceForPush() {
        // Counting first means registrations left by earlier tests cannot end the wait.
        val before = store.list("pushRegistrations").size
        OverviewStart.startAsJan()
        TestBackend.idleUntil { store.list("pushRegistrations").size > before }
        val reg = store.list("pushRegistrations").last().toString()
        assertTrue(reg, reg.contains("company_1001") && reg.contains(MainActivity.helper.udid))
    }

    @Test
    fun currentVersionAsksNothing() {
        LoginSteps.signedIn()
        TestBackend.idleUntil { store.requests().any { it.contains("currentversion") } }
        // Waits another 500 ms so that any dialog shown in answer to the check has time to appear
        // before the assertion.
        TestBackend.idleUntil(500) { false }
        assertTrue(store.requests().any { it.contains("currentversion") })
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()
            .none { shadowOf(it).title?.toString() == app.getString(R.string.version_upgrade) })
    }

    @Test
    fun newerVersionForcesTheUpdateDialog() {
        val version = store.`object`("currentVersion")
        try {
            // A version code above the 1007 restored in finally, so the app must treat it as a
            // newer version.
            version.addProperty("version_code", 1008)
            version.addProperty("content", "<p>Version 2.6.6 is available.</p>")
            LoginSteps.signedIn()
            TestBackend.idleUntil { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.version_upgrade), shadowOf(dialog).title.toString())
            assertFalse(shadowOf(dialog).isCancelable)
            // Clears earlier starts so the peek below sees only the start caused by the positive
            // button.
            shadowOf(app).clearNextStartedActivities()
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals("market://details?id=com.cyrebex", shadowOf(app).nextStartedActivity.dataString)
        } finally {
            version.addProperty("version_code", 1007)
            version.addProperty("content", "<p>You are using the latest version.</p>")
        }
    }
}
