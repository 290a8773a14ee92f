/*
 * Robolectric tests that drive the object screens of the app against the back end held by
 * TestBackend.server. They cover opening objects from a customer and from a work order, editing
 * objects and parts, paged and changed-only object downloads, the stored object sync time,
 * documents, history, notes, the object picker and creating an object offline. Each test taps
 * through the UI and uses TestBackend.idleUntil to wait for the next fragment, or for a server
 * record, to appear. It then checks the server store and, through JobsStart.count, the local
 * database. Tests that change seeded server records undo those changes in a finally block so that
 * later tests start from the seed.
 */
package com.cyrebex.fragments

import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.GetObjects
import com.cyrebex.asynctasks.UrlManager
import com.cyrebex.data.Helper
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.WorkorderObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Objects, from jan's start in the app. */
@RunWith(RobolectricTestRunner::class)
class ObjectsJobsTest {
    /**
     * Returns whatever fragment currently fills the customer screen's objects container. The list,
     * overview, details and documents screens replace one another there, so callers check the type
     * of this result after each tap.
     */
    private fun inClientObjects(screen: androidx.fragment.app.FragmentActivity) = screen.supportFragmentManager.findFragmentById(R.id.clientObjectsRootContainer)

    /** Customers > Harbour > Objects tab > taps the Boiler; returns the object's overview. */
    private fun openClientObject(main: MainActivity): ClientDetailsObjectsOverviewFragment {
        // The customer is opened through JobsStart.openClient, and the work then moves to the
        // hosting activity, because the objects container is looked up in that activity's
        // supportFragmentManager.
        val screen = JobsStart.openClient(main, "Harbour", 3).requireActivity()
        val objects = inClientObjects(screen) as ClientDetailsObjectsListFragment
        val list = objects.requireView().findViewById<ListView>(R.id.clientObjectsList)
        // The list fills asynchronously. Waiting for a non-null adapter with rows keeps the count
        // and getItem calls below from failing on a null or empty adapter.
        TestBackend.idleUntil { list.adapter != null && list.adapter.count > 0 }
        // The row is picked by object code, not by position, so the order of the customer's
        // objects does not matter. first throws NoSuchElementException if no row has that code.
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as WorkorderObject).objCode == "OBJ-1001" }
        // performItemClick needs the row's view, so one is built from the adapter for that
        // position.
        list.performItemClick(list.adapter.getView(at, null, list), at, 0)
        // The click replaces the list through a fragment transaction, so the method waits until
        // the container holds the overview before casting it.
        TestBackend.idleUntil { inClientObjects(screen) is ClientDetailsObjectsOverviewFragment }
        return inClientObjects(screen) as ClientDetailsObjectsOverviewFragment
    }

    @Test
    fun clientObjectsViewAndEdit() {
        val main = JobsStart.loggedInMain()
        val overview = openClientObject(main)
        // The overview shows the seeded object's description, which confirms the right row was
        // tapped.
        assertEquals("Boiler HR-24", overview.requireView().findViewById<TextView>(R.id.objectDescription).text.toString())
        overview.requireView().findViewById<View>(R.id.checkObjectDetails).performClick()
        // Object details replaces the overview in the same container, so the same inClientObjects
        // lookup now finds the info fragment.
        TestBackend.idleUntil { inClientObjects(overview.requireActivity()) is ClientInfoObjectDetailsInfo }
        val info = inClientObjects(overview.requireActivity())!!
        assertEquals("TQ24-88123", info.requireView().findViewById<TextView>(R.id.objectSerialnumber).text.toString())
        info.requireView().findViewById<View>(R.id.editObjectFloatingBtn).performClick()
        // The edit sheet is added to the info fragment's child fragment manager under this tag.
        // Its view only exists once the dialog has been created, which is why the wait checks view
        // rather than the fragment alone.
        TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")?.view != null }
        val edit = info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")!!.requireView()
        // the code the save is filed under is shown, not open to change
        assertEquals("OBJ-1001", edit.findViewById<EditText>(R.id.objectCode).text.toString())
        assertFalse(edit.findViewById<EditText>(R.id.objectCode).isEnabled)
        // JobsStart.fill takes pairs of view id and text.
        JobsStart.fill(edit, R.id.objectLocation to "Roof")
        edit.findViewById<View>(R.id.saveBtn).performClick()
        // The save reaches the server asynchronously, so the test polls the server's object record
        // until the new location is there.
        TestBackend.idleUntil { TestBackend.server.store().find("objects", "obj_code", "OBJ-1001").get("obj_location").asString == "Roof" }
        assertEquals("Roof", TestBackend.server.store().find("objects", "obj_code", "OBJ-1001").get("obj_location").asString)
        // The change must also be in the local OBJECTEN table, as exactly one row for that code
        // and location.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM OBJECTEN WHERE obj_code = 'OBJ-1001' AND obj_location = 'Roof'"))
    }

    @Test
    fun emptyDescriptionKeepsTheEditOpen() {
        val overview = openClientObject(JobsStart.loggedInMain())
        overview.requireView().findViewById<View>(R.id.checkObjectDetails).performClick()
        TestBackend.idleUntil { inClientObjects(overview.requireActivity()) is ClientInfoObjectDetailsInfo }
        val info = inClientObjects(overview.requireActivity())!!
        info.requireView().findViewById<View>(R.id.editObjectFloatingBtn).performClick()
        TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")?.view != null }
        // Cast to DialogFragment so the test can check isAdded and its dialog after a refused
        // save.
        val sheet = info.childFragmentManager.findFragmentByTag("EditClientAddressDialog") as androidx.fragment.app.DialogFragment
        val edit = sheet.requireView()
        // saving without a description keeps the sheet and the typed location; with it filled in, the save lands
        JobsStart.fill(edit, R.id.objectDescription to "", R.id.objectLocation to "Attic")
        edit.findViewById<View>(R.id.saveBtn).performClick()
        // TestBackend.pass is called before the check so that the assertion does not run ahead of
        // the work the click queued.
        TestBackend.pass()
        // The sheet is still added and its dialog still showing, so the empty description stopped
        // the save.
        assertTrue(sheet.isAdded && sheet.dialog!!.isShowing)
        // Only the description is filled again. The earlier location stays in the form, and the
        // server check below looks for that location.
        JobsStart.fill(edit, R.id.objectDescription to "Boiler HR-24")
        edit.findViewById<View>(R.id.saveBtn).performClick()
        TestBackend.idleUntil { TestBackend.server.store().find("objects", "obj_code", "OBJ-1001").get("obj_location").asString == "Attic" }
        assertEquals("Attic", TestBackend.server.store().find("objects", "obj_code", "OBJ-1001").get("obj_location").asString)
    }

    @Test
    fun objectDateFieldTakesThePickedDate() {
        // the office gives objects a date field (its part field serves as one for this test)
        val field = TestBackend.server.store().find("fields", "fld_id", "2")
        // A deep copy of the seeded field, so that the finally block can write each original
        // property back.
        val asSeeded = field.deepCopy()
        field.apply { addProperty("fld_entity", "OBJECT"); addProperty("fld_name", "Next service"); addProperty("fld_type", "DATE") }
        try {
            val overview = openClientObject(JobsStart.loggedInMain())
            overview.requireView().findViewById<View>(R.id.checkObjectDetails).performClick()
            TestBackend.idleUntil { inClientObjects(overview.requireActivity()) is ClientInfoObjectDetailsInfo }
            val info = inClientObjects(overview.requireActivity())!!
            info.requireView().findViewById<View>(R.id.editObjectFloatingBtn).performClick()
            TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")?.view != null }
            val edit = info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")!!.requireView()
            // jan taps the field, picks 14 March 2027 and saves
            val date = edit.findViewById<EditText>(R.id.val_value_1)
            // The tap on the date field opens a DatePickerDialog. The main looper is idled so the
            // dialog exists before getLatestDialog is read.
            date.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 2, 14) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling again lets the picker's positive-button listener write the chosen date into
            // the field.
            shadowOf(Looper.getMainLooper()).idle()
            // DatePickerDialog months are zero-based, so the month argument 2 appears as 03 in the
            // dd-MM-yyyy text.
            assertEquals("14-03-2027", date.text.toString())
            edit.findViewById<View>(R.id.saveBtn).performClick()
            // The value is saved on the object record under val_value_1, the same name as the form
            // field's id. The safe call covers a record that has no such key until the save lands.
            TestBackend.idleUntil { TestBackend.server.store().find("objects", "obj_code", "OBJ-1001").get("val_value_1")?.asString == "14-03-2027" }
            assertEquals("14-03-2027", TestBackend.server.store().find("objects", "obj_code", "OBJ-1001").get("val_value_1")?.asString)
        } finally {
            // add overwrites each seeded key with its original value, which puts back fld_entity,
            // fld_name and fld_type.
            asSeeded.entrySet().forEach { (key, value) -> field.add(key, value) }
        }
    }

    @Test
    fun objectWithAYearOnlyOrNoDateOpensAndSaves() {
        // the office noted only the year the boiler went in, and "n/a" for its warranty
        val boiler = TestBackend.server.store().find("objects", "obj_code", "OBJ-1001")
        val asSeeded = boiler.deepCopy()
        // The two date properties get texts that are not full dates: a bare year and "n/a".
        boiler.apply { addProperty("obj_date_installation", "2019"); addProperty("obj_date_warranty_expires", "n/a") }
        // Reads both date views from any screen that uses these ids, so the same helper checks the
        // info screen and the edit sheet.
        fun shown(screen: View) = listOf(R.id.objectInstallationDate, R.id.objectWarranty).map { screen.findViewById<TextView>(it).text.toString() }
        try {
            val overview = openClientObject(JobsStart.loggedInMain())
            overview.requireView().findViewById<View>(R.id.checkObjectDetails).performClick()
            TestBackend.idleUntil { inClientObjects(overview.requireActivity()) is ClientInfoObjectDetailsInfo }
            val info = inClientObjects(overview.requireActivity())!!
            // The info screen shows both texts exactly as stored, without reformatting them.
            assertEquals(listOf("2019", "n/a"), shown(info.requireView()))
            info.requireView().findViewById<View>(R.id.editObjectFloatingBtn).performClick()
            TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")?.view != null }
            val edit = info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")!!.requireView()
            // The edit sheet shows the same texts, so opening the form does not change them
            // either.
            assertEquals(listOf("2019", "n/a"), shown(edit))
            // a save keeps both as they stand
            JobsStart.fill(edit, R.id.objectLocation to "Cellar")
            edit.findViewById<View>(R.id.saveBtn).performClick()
            // store.find returns the live record, so polling boiler itself sees the save arrive.
            TestBackend.idleUntil { boiler.get("obj_location").asString == "Cellar" }
            // After the save, both date fields on the server still hold their original texts. This
            // shows the save wrote them back unchanged.
            assertEquals(listOf("2019", "n/a"), listOf("obj_date_installation", "obj_date_warranty_expires").map { boiler.get(it).asString })
        } finally {
            asSeeded.entrySet().forEach { (key, value) -> boiler.add(key, value) }
        }
    }

    /** Work order 9002 > Objects > taps its boiler; returns the object's detail. */
    private fun openOrderObject(): Pair<androidx.fragment.app.FragmentActivity, ObjectDetailsOverview> {
        // JobsStart.openOrderObjects opens the objects activity for work order 9002.
        val detail = JobsStart.openOrderObjects("9002")
        val list = detail.findViewById<ListView>(R.id.objectsOverviewList)
        TestBackend.idleUntil { list.adapter != null && list.adapter.count > 0 }
        // The order's first listed object must be OBJ-1002. Every caller relies on this, so a
        // change in the seed fails here first.
        assertEquals("OBJ-1002", (list.adapter.getItem(0) as WorkorderObject).objCode)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // The tap places the overview in object_root_frame through a transaction, so the method
        // waits before returning.
        TestBackend.idleUntil { detail.supportFragmentManager.findFragmentById(R.id.object_root_frame) is ObjectDetailsOverview }
        // Returns the activity as well, because callers look up other frames of that activity.
        return detail to detail.supportFragmentManager.findFragmentById(R.id.object_root_frame) as ObjectDetailsOverview
    }

    /** A row of the object's overview as the user sees it: shown, tall enough to tap, labelled [label]. */
    private fun row(overview: androidx.fragment.app.Fragment, id: Int, label: String): View {
        val row = overview.requireView().findViewById<View>(id)
        // isShown and a positive height mean the row is visible and laid out, so a row that is
        // hidden or zero-height fails before the tap.
        assertTrue(row.isShown && row.height > 0)
        // The label is read from the row's first child, which must be a TextView, or the cast
        // throws.
        assertEquals(label, ((row as android.view.ViewGroup).getChildAt(0) as TextView).text.toString())
        return row
    }

    @Test
    fun workOrderObjectDetailAndEdit() {
        // the object was inspected 380 days ago, within the office's range: opening it shows so and sends nothing
        val settings = TestBackend.server.store().`object`("tabletSettings").apply { addProperty("OBJECT_MAINTENANCE_PERFORMED_DAYS", "400") }
        // Reads the server's last-inspection value on each call. Comparing it before and after
        // opening shows whether the device sent an update.
        fun inspected() = TestBackend.server.store().find("objects", "obj_code", "OBJ-1002").get("obj_date_last_inspection").asString
        val lastInspection = inspected()
        val (detail, overview) = openOrderObject()
        // The setting is removed once the object is open, so later tests do not see the office's
        // range.
        settings.remove("OBJECT_MAINTENANCE_PERFORMED_DAYS")
        // Waits for background work, so any inspection update started by opening has reached the
        // server before the check below.
        TestBackend.backgroundDone()
        // The inspect switch is on and cannot be changed, which is how the screen shows an
        // inspection within range.
        assertTrue(overview.requireView().findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.objectInspectSwitch).run { isChecked && !isEnabled })
        assertEquals(lastInspection, inspected())
        assertEquals("Combi boiler C-30", overview.requireView().findViewById<TextView>(R.id.objectDescription).text.toString())
        // outside a workflow the object's screens open over the overview, one at a time
        fun shownIn(frame: Int) = detail.supportFragmentManager.findFragmentById(frame)
        row(overview, R.id.checkObjectDetails, "Object details").performClick()
        // Object details opens in obj_details_root_frame, over the overview.
        TestBackend.idleUntil { shownIn(R.id.obj_details_root_frame) is ObjectDetailsInfo }
        val info = shownIn(R.id.obj_details_root_frame)!!
        info.requireView().findViewById<View>(R.id.objectDetailsEditBtn).performClick()
        // The edit screen goes into a different frame, multi_pane_objects_frame.
        TestBackend.idleUntil { shownIn(R.id.multi_pane_objects_frame) is ObjectDetailsEdit }
        val editScreen = shownIn(R.id.multi_pane_objects_frame)!!
        // Waits until the edit view has been laid out, so its height can be compared. The elvis
        // operator counts a missing view as height 0.
        TestBackend.idleUntil { editScreen.view?.height ?: 0 > 0 }
        val edit = editScreen.requireView()
        // the edit form takes the whole object screen and holds the object's texts for editing
        assertEquals(overview.requireView().height, edit.height)
        assertEquals("Combi boiler C-30", edit.findViewById<EditText>(R.id.objectDescription).text.toString())
        // the code the save is filed under is shown, not open to change
        assertEquals("OBJ-1002", edit.findViewById<EditText>(R.id.objectCode).text.toString())
        assertFalse(edit.findViewById<EditText>(R.id.objectCode).isEnabled)
        JobsStart.fill(edit, R.id.objectLocation to "Basement")
        // In this flow the save button is editObjectBtn, not the saveBtn of the customer-side
        // sheet.
        edit.findViewById<View>(R.id.editObjectBtn).performClick()
        TestBackend.idleUntil { TestBackend.server.store().find("objects", "obj_code", "OBJ-1002").get("obj_location").asString == "Basement" }
        assertEquals("Basement", TestBackend.server.store().find("objects", "obj_code", "OBJ-1002").get("obj_location").asString)
        // The local OBJECTEN table holds exactly one row with the new location.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM OBJECTEN WHERE obj_code = 'OBJ-1002' AND obj_location = 'Basement'"))
    }

    @Test
    fun workOrderObjectWithNoWarrantyOrInspectionDateOpens() {
        // the office noted "n/a" for the boiler's warranty and last inspection
        val boiler = TestBackend.server.store().find("objects", "obj_code", "OBJ-1002")
        // A deep copy, so that finally can put back both date fields.
        val asSeeded = boiler.deepCopy()
        boiler.addProperty("obj_date_warranty_expires", "n/a")
        boiler.addProperty("obj_date_last_inspection", "n/a")
        try {
            val (detail, overview) = openOrderObject()
            fun shownIn(frame: Int) = detail.supportFragmentManager.findFragmentById(frame)
            row(overview, R.id.checkObjectDetails, "Object details").performClick()
            TestBackend.idleUntil { shownIn(R.id.obj_details_root_frame) is ObjectDetailsInfo }
            val info = shownIn(R.id.obj_details_root_frame)!!
            // The info screen shows "n/a" as stored, instead of failing to open.
            assertEquals("n/a", info.requireView().findViewById<TextView>(R.id.objectWarranty).text.toString())
            info.requireView().findViewById<View>(R.id.objectDetailsEditBtn).performClick()
            // Waits only for a view in the edit frame, because the fragment's type is not what
            // this test checks.
            TestBackend.idleUntil { shownIn(R.id.multi_pane_objects_frame)?.view != null }
            // The edit screen also shows the warranty as "n/a".
            assertEquals("n/a", shownIn(R.id.multi_pane_objects_frame)!!.requireView().findViewById<TextView>(R.id.objectWarranty).text.toString())
            // Background work from opening the screens finishes before the finally block restores
            // the record.
            TestBackend.backgroundDone()
        } finally {
            asSeeded.entrySet().forEach { (key, value) -> boiler.add(key, value) }
        }
    }

    @Test
    fun objectParts() {
        val (detail, overview) = openOrderObject()
        // The parts list and later the documents screen share obj_details_root_frame.
        fun shown() = detail.supportFragmentManager.findFragmentById(R.id.obj_details_root_frame)
        row(overview, R.id.objectParts, "Parts").performClick()
        TestBackend.idleUntil { shown() is ObjectDetailsParts }
        val list = shown()!!.requireView().findViewById<ListView>(R.id.objectPartList)
        TestBackend.idleUntil { list.adapter != null && list.adapter.count > 0 }
        // Before the edit, the boiler's parts list holds exactly one part, with this serial.
        assertEquals(listOf("P-9120"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as ObjectPart).oprSerialNumber })
        // a part's details > edit > new serial > save: the table and the list hold the new serial at once
        fun inFrame(id: Int) = detail.supportFragmentManager.findFragmentById(id)
        // Part details open in object_details_frame and its edit screen in job_root_frame, so each
        // wait below watches a different frame.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        TestBackend.idleUntil { inFrame(R.id.object_details_frame) is ObjectPartDetailsInfo }
        inFrame(R.id.object_details_frame)!!.requireView().findViewById<View>(R.id.objectDetailsEditBtn).performClick()
        TestBackend.idleUntil { inFrame(R.id.job_root_frame) is ObjectPartDetailsEdit }
        val partEdit = inFrame(R.id.job_root_frame)!!.requireView()
        JobsStart.fill(partEdit, R.id.objectPartSerial to "P-9121")
        partEdit.findViewById<View>(R.id.editObjectPartBtn).performClick()
        // The part is identified on the server by opr_id "3". The test waits until the new serial
        // is stored there.
        TestBackend.idleUntil { TestBackend.server.store().find("parts", "opr_id", "3").get("opr_serial_number").asString == "P-9121" }
        TestBackend.backgroundDone()
        // After the background work, the local OBJECT_PARTS_NEW table holds exactly one row with
        // the new serial.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM OBJECT_PARTS_NEW WHERE opr_id = '3' AND opr_serial_number = 'P-9121'"))
        // back to the object, Parts again: the list, read from the table, shows the new serial
        detail.onBackPressed()
        detail.onBackPressed()
        TestBackend.idleUntil { shown() == null }
        // Lets queued work run before the Parts row is tapped again.
        TestBackend.pass()
        row(overview, R.id.objectParts, "Parts").performClick()
        TestBackend.idleUntil { shown() is ObjectDetailsParts }
        val again = shown()!!.requireView().findViewById<ListView>(R.id.objectPartList)
        TestBackend.idleUntil { again.adapter != null }
        // The reopened list is read from the local table, so it shows the new serial with no
        // further edit.
        assertEquals(listOf("P-9121"), (0 until again.adapter.count).map { (again.adapter.getItem(it) as ObjectPart).oprSerialNumber })
        // the first download also stored the parts of the other objects, e.g. the two of Harbour's boiler
        assertEquals(2, JobsStart.count("SELECT count(*) FROM OBJECT_PARTS_NEW WHERE opr_obj_code = 'OBJ-1001' AND opr_serial_number IN ('P-7781', 'EV-100')"))
        shown()!!.requireView().findViewById<View>(R.id.addObjectPartFloatingButton).performClick()
        // The add button starts AddNewObjectPartDialog as an activity, and JobsStart.started
        // returns that activity.
        val add = JobsStart.started(AddNewObjectPartDialog::class.java)
        // The form comes prefilled with the current object's code.
        assertEquals("OBJ-1002", add.findViewById<EditText>(R.id.objectCode).text.toString())
        // the form shows the office's part field Batch, not the twenty free fields the code never labels
        assertTrue(add.findViewById<View>(R.id.val_value_1).isShown && !add.findViewById<View>(R.id.editFreeField1).isShown)
        add.findViewById<EditText>(R.id.objectPartCode).setText("CV-002")
        add.findViewById<EditText>(R.id.objectPartSerial).setText("EV-200")
        add.findViewById<View>(R.id.addNewObjectBtn).performClick()
        // The new part has no known id, so the test scans every server part for its serial. The
        // safe call skips parts that have no serial.
        TestBackend.idleUntil { TestBackend.server.store().parts().any { it.get("opr_serial_number")?.asString == "EV-200" } }
        val part = TestBackend.server.store().parts().first { it.get("opr_serial_number")?.asString == "EV-200" }
        // The server links the part to the object and material codes that were typed.
        assertEquals("OBJ-1002", part.get("opr_obj_code").asString)
        assertEquals("CV-002", part.get("opr_prt_code").asString)
        TestBackend.backgroundDone()
        // The new part is also stored locally, once.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM OBJECT_PARTS_NEW WHERE opr_obj_code = 'OBJ-1002' AND opr_serial_number = 'EV-200'"))
        // the office changes the boiler and adds an object (stamped after the device's last download, whose clock runs ahead
        // while tests idle); the next start downloads only those, stores both and keeps the parts of every object
        TestBackend.server.store().find("objects", "obj_code", "OBJ-1002").apply { addProperty("obj_modified", "2099-01-01 00:00:00"); addProperty("obj_location", "Loft") }
        TestBackend.server.store().addObject(com.google.gson.JsonParser.parseString(
            """{"adm":"1001","obj_code":"OBJ-1098","obj_debiteur_nummer":"10002","obj_description":"Heat pump","obj_modified":"2099-01-01 00:00:00"}""").asJsonObject)
        // Records the request count, so only requests made by the next start are inspected.
        val before = TestBackend.server.store().requests().size
        // Building and setting up a new MainActivity plays out a fresh app start, which runs the
        // object download again.
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        // A request to objects.php that carries obj_modified is a download limited to changed
        // objects.
        TestBackend.idleUntil { TestBackend.server.store().requests().drop(before).any { "objects.php" in it && "obj_modified" in it } }
        TestBackend.backgroundDone()
        // The parts of the other objects stored by the first download are still there after the
        // changed-only download.
        assertEquals(2, JobsStart.count("SELECT count(*) FROM OBJECT_PARTS_NEW WHERE opr_obj_code = 'OBJ-1001' AND opr_serial_number IN ('P-7781', 'EV-100')"))
        // In SQL, AND binds tighter than OR, so the count takes OBJ-1002 rows with location Loft
        // plus any OBJ-1098 row. A count of 2 means both objects arrived.
        assertEquals(2, JobsStart.count("SELECT count(*) FROM OBJECTEN WHERE obj_code = 'OBJ-1002' AND obj_location = 'Loft' OR obj_code = 'OBJ-1098'"))
    }

    @Test
    fun partEditWithACodeNotAmongTheMaterials() {
        val (detail, overview) = openOrderObject()
        fun inFrame(id: Int) = detail.supportFragmentManager.findFragmentById(id)
        row(overview, R.id.objectParts, "Parts").performClick()
        TestBackend.idleUntil { inFrame(R.id.obj_details_root_frame) is ObjectDetailsParts }
        val list = inFrame(R.id.obj_details_root_frame)!!.requireView().findViewById<ListView>(R.id.objectPartList)
        TestBackend.idleUntil { list.adapter != null && list.adapter.count > 0 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        TestBackend.idleUntil { inFrame(R.id.object_details_frame) is ObjectPartDetailsInfo }
        inFrame(R.id.object_details_frame)!!.requireView().findViewById<View>(R.id.objectDetailsEditBtn).performClick()
        TestBackend.idleUntil { inFrame(R.id.job_root_frame) is ObjectPartDetailsEdit }
        // the pump was swapped for a valve the device has no material for: the save still reaches the office
        val code = TestBackend.server.store().find("parts", "opr_id", "3").get("opr_prt_code").asString
        try {
            val partEdit = inFrame(R.id.job_root_frame)!!.requireView()
            JobsStart.fill(partEdit, R.id.objectPartCode to "VALVE-22")
            partEdit.findViewById<View>(R.id.editObjectPartBtn).performClick()
            TestBackend.idleUntil { TestBackend.server.store().find("parts", "opr_id", "3").get("opr_prt_code").asString == "VALVE-22" }
            TestBackend.backgroundDone()
            // The server holds the code even though no local material matches it.
            assertEquals("VALVE-22", TestBackend.server.store().find("parts", "opr_id", "3").get("opr_prt_code").asString)
            // The local table has the new code as well.
            assertEquals(1, JobsStart.count("SELECT count(*) FROM OBJECT_PARTS_NEW WHERE opr_id = '3' AND opr_prt_code = 'VALVE-22'"))
        } finally {
            // Only opr_prt_code is put back. Nothing else on the part was changed.
            TestBackend.server.store().find("parts", "opr_id", "3").addProperty("opr_prt_code", code)
        }
    }

    @Test
    fun objectsComeInPagesOfAThousand() {
        // the office holds over a thousand objects; they leave the stand-in at the end, for the tests after this one
        val store = TestBackend.server.store()
        // One thousand radiators are added on top of the seeded objects. The total is more than
        // one page of a thousand, so a second request with offset=1000 is needed.
        val radiators = (1..1000).map { store.addObject(com.google.gson.JsonParser.parseString(
            """{"adm":"1001","obj_code":"RAD-$it","obj_debiteur_nummer":"10002","obj_description":"Radiator $it"}""").asJsonObject) }
        try {
            // the first download takes them in two pages and keeps the parts of the first page's objects
            JobsStart.loggedInMain()
            // The download is done only once a request asks for the page at offset=1000.
            TestBackend.idleUntil { store.requests().any { "objects.php" in it && "offset=1000" in it } }
            TestBackend.backgroundDone()
            // Parts for the seeded boiler, which comes in the first page, are kept after the paged
            // download.
            assertEquals(2, JobsStart.count("SELECT count(*) FROM OBJECT_PARTS_NEW WHERE opr_obj_code = 'OBJ-1001' AND opr_serial_number IN ('P-7781', 'EV-100')"))
            // the office changes all the radiators: the next start asks for changed objects only, on every page
            radiators.forEach { it.addProperty("obj_modified", "2099-01-01 00:00:00") }
            val before = store.requests().size
            org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
            TestBackend.idleUntil { store.requests().drop(before).any { "objects.php" in it && "offset=1000" in it } }
            TestBackend.backgroundDone()
            // Every objects.php request after the restart must carry obj_modified, and the
            // offset=1000 page must be among them. The request list is the failure message.
            val pages = store.requests().drop(before).filter { "objects.php" in it }
            assertTrue(pages.toString(), pages.any { "offset=1000" in it } && pages.all { "obj_modified" in it })
        } finally {
            // The radiators stay in the store, but their adm moves away from 1001, the value the
            // other records here use.
            radiators.forEach { it.addProperty("adm", "retired") }
        }
    }

    /** An object download that fails, or asks for one customer's objects only, leaves the last object sync time as it was. */
    @Test
    fun failedOrFilteredObjectDownloadKeepsTheSyncTime() {
        val main = JobsStart.loggedInMain()
        TestBackend.pass(21000) // the start's own downloads are done
        TestBackend.backgroundDone()
        // Reads the stored sync time for the "object" key and administration "1001".
        fun synced() = Helper.getSuccesfullSyncTime(main, "object", "1001")
        // Runs the task on the thread pool with the given params and waits for background work to
        // finish before returning.
        fun download(task: GetObjects, vararg params: String) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *params); TestBackend.backgroundDone() }
        // Sets a known time beforehand, so any change the download makes shows in synced.
        Helper.setSuccesfullSyncTime(main, "2020-01-01 00:00:00", "object", "1001")
        // the network is down
        val url = UrlManager.OBJECTS
        // UrlManager.OBJECTS is shared by all later downloads, so it is changed only inside try
        // and put back in finally.
        UrlManager.OBJECTS = "http://127.0.0.1:1/objects/objects.php"
        try { download(GetObjects(main, false, false)) } finally { UrlManager.OBJECTS = url }
        assertEquals("2020-01-01 00:00:00", synced())
        // an order's objects: that customer's only
        download(GetObjects(main, true, false), "debtor", "10001")
        assertEquals("2020-01-01 00:00:00", synced())
        // the first page of a thousand arrives, the second holds an object the app cannot read
        val store = TestBackend.server.store()
        val added = (1..1000).map { store.addObject(com.google.gson.JsonParser.parseString(
            """{"adm":"1001","obj_code":"RAD-$it","obj_debiteur_nummer":"10002","obj_description":"Radiator $it"}""").asJsonObject) } +
            store.addObject(com.google.gson.JsonParser.parseString("""{"adm":"1001","obj_code":"BAD-1","obj_description":{"nl":"Ketel"}}""").asJsonObject)
        try {
            val before = store.requests().size
            download(GetObjects(main, false, false))
            // The second page was requested, so the failure happens after a full first page has
            // arrived.
            assertTrue(store.requests().drop(before).any { "objects.php" in it && "offset=1000" in it })
            // A partly read download leaves the sync time where it was.
            assertEquals("2020-01-01 00:00:00", synced())
        } finally {
            // The records stay in the store. Moving their adm and giving them a plain description
            // string means later readers do not meet the unreadable description.
            added.forEach { it.addProperty("adm", "retired"); it.addProperty("obj_description", "Radiator") }
        }
    }

    @Test
    fun objectDocumentsAndHistory() {
        // Customers > Harbour > its boiler > Documents: both of the boiler's documents are listed; the second opens
        val boiler = openClientObject(JobsStart.loggedInMain())
        boiler.requireView().findViewById<View>(R.id.objectDocuments).performClick()
        TestBackend.idleUntil { inClientObjects(boiler.requireActivity()) is ClientObjectDetailsDocuments }
        // The documents fragment puts its list into this box as the first child, once it has
        // loaded.
        val box = inClientObjects(boiler.requireActivity())!!.requireView().findViewById<ViewGroup>(R.id.objectDocument)
        // childCount counts rows laid out in the ListView, so the wait needs at least two rows.
        TestBackend.idleUntil { box.childCount > 0 && (box.getChildAt(0) as ListView).childCount > 1 }
        val docs = box.getChildAt(0) as ListView
        assertEquals(2, docs.childCount)
        val app = boiler.requireActivity().application
        // A viewer activity that handles ACTION_VIEW for application/pdf in the default category
        // is registered, so the document tap can resolve to an activity.
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Pdf")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Clears activities started earlier, so the next started activity is the one from the tap.
        while (shadowOf(app).nextStartedActivity != null) Unit
        docs.performItemClick(docs.getChildAt(1), 1, 0)
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The started intent's data URI ends with the document's file name.
        assertEquals("obj-1001-inspection.pdf", shadowOf(app).nextStartedActivity.data!!.lastPathSegment)

        // The same checks then run from the work-order side, for OBJ-1002.
        val (detail, overview) = openOrderObject()
        fun shown() = detail.supportFragmentManager.findFragmentById(R.id.obj_details_root_frame)
        row(overview, R.id.objectDocuments, "Documents").performClick()
        TestBackend.idleUntil { shown() is ObjectDetailsDocuments }
        // the back office holds no documents for this boiler: the screen says so
        val empty = shown()!!.requireView().findViewById<View>(R.id.objectDocumentsEmptyView)
        TestBackend.idleUntil { empty.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, empty.visibility)
        // The screen did ask the server for OBJ-1002's documents, so the empty view follows an
        // answer with no documents.
        assertTrue(TestBackend.server.store().requests().any { "object_documents" in it && "OBJ-1002" in it })

        detail.supportFragmentManager.popBackStackImmediate()
        // A condition that never holds makes idleUntil run for its whole given span, letting the
        // pop settle.
        TestBackend.idleUntil(1500) { false }
        row(overview, R.id.objectHistory, "History").performClick()
        TestBackend.idleUntil { shown() is ObjectDetailsHistory }
        val history = shown()!!.requireView().findViewById<ListView>(R.id.objectHistoryList)
        TestBackend.idleUntil { history.adapter != null && history.adapter.count > 0 }
        // The boiler has exactly one history entry.
        assertEquals(1, history.adapter.count)

        // the Notes row opens the object's notes
        detail.supportFragmentManager.popBackStackImmediate()
        // The same pause is taken after popping the history screen.
        TestBackend.idleUntil(1500) { false }
        row(overview, R.id.objectNotes, "Notes").performClick()
        TestBackend.idleUntil { shown() is ObjectDetailsNotes }
        assertTrue(shown() is ObjectDetailsNotes)
    }

    @Test
    fun objectPickerSearch() {
        val detail = JobsStart.openOrderObjects("9002")
        detail.findViewById<View>(R.id.addObjectsFloatingButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val picker = JobsStart.started(ObjectSearchDialog::class.java)
        val list = picker.findViewById<ListView>(R.id.objectList)
        picker.findViewById<EditText>(R.id.searchObjectInput).setText("C-30")
        // Typing filters the picker. The wait ends when exactly one object matches the search
        // text.
        TestBackend.idleUntil { list.adapter.count == 1 }
        assertEquals("OBJ-1002", (list.adapter.getItem(0) as WorkorderObject).objCode)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // the boiler is on this order already, so the picker says so and adds nothing
        assertEquals(picker.getString(R.string.object_already_added), ShadowToast.getTextOfLatestToast())
        // workObjects still holds OBJ-1002 once.
        assertEquals(1, MainActivity.edit.workObjects.count { it == "OBJ-1002" })
    }

    @Test
    fun createObjectOffline() {
        val detail = JobsStart.openOrderObjects("9006")
        detail.findViewById<View>(R.id.addObjectsFloatingButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val add = JobsStart.started(AddNewObjectDialog::class.java)
        // A null active network makes the dialog's connectivity manager report no connection.
        shadowOf(add.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        add.findViewById<EditText>(R.id.objectDescription).setText("Water softener")
        add.findViewById<View>(R.id.addNewObjectBtn).performClick()
        // The dialog finishes once the object has been handled.
        TestBackend.idleUntil { add.isFinishing }
        // offline the object gets a temporary code, is kept on the device and linked to the order
        val code = MainActivity.edit.workObjects.single()
        assertTrue(code.startsWith("RAND_"))
        // The ? placeholder is bound to the temporary code. The object is stored locally with its
        // description.
        assertEquals(1, JobsStart.count("SELECT count(*) FROM OBJECTEN WHERE obj_code = ? AND obj_description = 'Water softener'", code))
        // No object with that description reached the server.
        assertTrue(TestBackend.server.store().objects().none { it.get("obj_description")?.asString == "Water softener" })
    }
}
