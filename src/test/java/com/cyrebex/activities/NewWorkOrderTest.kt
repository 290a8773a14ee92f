/*
 * Tests the new-work-order form opened from the agenda or from the menu. The form is built from
 * the intent the agenda recorded, and each field is filled through a picker activity that is
 * itself built from its recorded intent and answered by hand. After a save, the tests check
 * WORKSHEETS through OverviewStart's query helpers and the fake server's store, then run
 * SyncManager to see the order uploaded once. One test clears the work flows and all clients, then
 * starts from the menu to check that picking an administration opens the form. Another checks that
 * a form without a customer is refused.
 */
package com.cyrebex.activities

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.data.SyncManager
import com.cyrebex.fragments.OverviewStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new work order from the agenda's "new work order" button, filled in through its pickers, then its upload. */
@RunWith(RobolectricTestRunner::class)
class NewWorkOrderTest {
    /** Taps [field] in [from], picks the row [match] in the list [listId] of the picker it opens, and hands the result back. */
    private fun pick(from: Activity, field: Int, listId: Int, match: (Any?) -> Boolean) {
        // The pass before the tap lets the form settle, so the field's click starts its picker
        // now.
        TestBackend.pass()
        from.findViewById<View>(field).performClick()
        val started = shadowOf(from).nextStartedActivityForResult
        // The picker's class is read from the recorded intent, so one helper serves every picker.
        // The cast holds because the intent named an activity.
        val picker = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup().get()
        val list = picker.findViewById<ListView>(listId)
        // Picker lists can fill in the background, so the helper waits until a matching row exists
        // before choosing. Items differ by picker (cursor rows, Project, Employee or plain
        // values), which is why match does its own type test.
        TestBackend.idleUntil { list.adapter != null && (0 until list.adapter.count).any { match(list.adapter.getItem(it)) } }
        val pos = (0 until list.adapter.count).first { match(list.adapter.getItem(it)) }
        // A real row view from getView, and the adapter's own item id, are passed so listeners
        // that read either see what a tap would give them.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
        assertTrue(picker.isFinishing)
        // the form closes the app's database as it reads a pick; a download still writing through it would keep its lock
        TestBackend.backgroundDone()
        // Handing the result back is what writes the pick into the form's field.
        shadowOf(from).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /**
     * Reads a column of a cursor row. Any other item gives null, so a column match simply fails on
     * pickers whose items are not cursors.
     */
    private fun col(row: Any?, name: String) = (row as? android.database.Cursor)?.let { it.getString(it.getColumnIndex(name)) }

    /**
     * Fills every picker and saves. The saved row must carry a RAND_ temporary id with the picked
     * address, project and work type, and the form must return the employee's number. A sync must
     * then give the row a server id with the customer's two debtor numbers, and a second sync must
     * post nothing more.
     */
    @Test
    fun newOrderWithCustomerAddressProjectTypeAndEmployeeIsSavedAndUploaded() {
        val main = OverviewStart.startAsJan()
        val gv = main.geschiedenisView!!
        gv.requireView().findViewById<View>(R.id.floatingSubMenuNewWorkorder).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(NewWorkOrderDialog::class.java.name, started.intent.component!!.className)
        val dialog = Robolectric.buildActivity(NewWorkOrderDialog::class.java, started.intent).setup().get()

        // Customer, address, project, work type and employee are picked in this order, one picker
        // at a time.
        pick(dialog, R.id.customer, R.id.customerListView) { col(it, "naam") == "Delft Housing Association" }
        pick(dialog, R.id.workAddressSearch, R.id.workAddressListView) { col(it, "code") == "A2" }
        pick(dialog, R.id.projectSearch, R.id.projectsListView) { (it as? com.cyrebex.objects.Project)?.code == "P-200" }
        pick(dialog, R.id.workType, R.id.selectTypeOfWorkList) { it.toString() == "Maintenance" }
        pick(dialog, R.id.employee, R.id.checkable_employee_list) { (it as? com.cyrebex.objects.Employee)?.number == "102" }
        // Picking employee 102 puts that employee's full name into the field.
        assertEquals("Sanne Bakker", dialog.findViewById<android.widget.EditText>(R.id.employee).text.toString())
        dialog.findViewById<android.widget.EditText>(R.id.workDescriptionInput).setText("Check the pressure vessel")
        TestBackend.pass()
        TestBackend.backgroundDone() // the pickers' downloads are done before the save writes the order
        dialog.findViewById<View>(R.id.addNewWorkorderBtn).performClick()
        // The save writes the order in the background, so the test waits for the one row with this
        // description.
        TestBackend.idleUntil { OverviewStart.orderCount("workDescription='Check the pressure vessel'") == 1 }
        // A new order is kept under a temporaryId starting with RAND_ until a sync fills
        // worksheetid. The query also checks the address, project and work type picked above.
        assertEquals(1, OverviewStart.orderCount("workDescription='Check the pressure vessel' AND temporaryId LIKE 'RAND_%' " +
            "AND typeOfWork='Maintenance' AND projectNr='P-200' AND adr_code='A2'"))
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        // The picked employee goes back to the agenda as the number in the otherEmployee extra.
        assertEquals("102", shadowOf(dialog).resultIntent.getStringExtra("otherEmployee"))

        // the next sync uploads it once: the stand-in holds it for its customer, the device row takes the server id
        SyncManager.startSync(main)
        val store = TestBackend.server.store()
        // The upload is done on the device once the row's worksheetid is no longer empty; the
        // server's record is then read under that id.
        TestBackend.idleUntil { OverviewStart.orderCount("workDescription='Check the pressure vessel' AND worksheetid != ''") == 1 }
        val id = OverviewStart.value("SELECT worksheetid FROM WORKSHEETS WHERE workDescription='Check the pressure vessel'")
        // The server's record must name the customer's debtor, 10004, and its invoice debtor,
        // 10012.
        assertEquals("10004", store.worksheet(id)!!.get("CustomerDebtorNr").asString)
        assertEquals("10012", store.worksheet(id)!!.get("CustomerDebtorNrInvoice").asString)
        // Counting worksheetPosts before and after a second full sync checks the order is posted
        // once. Once it has a server id, a later sync must add no post.
        TestBackend.idleUntil { SyncManager.syncStatus == "done" }
        val posts = store.list("worksheetPosts").size
        SyncManager.startSync(main)
        TestBackend.idleUntil { SyncManager.syncStatus == "done" }
        assertEquals(posts, store.list("worksheetPosts").size)
    }

    /** Menu > Work order with two administrations and no work flows; the picked one has no clients on the device yet. */
    @Test
    fun newOrderFromTheMenuAfterPickingAnAdministrationWithoutClients() {
        val main = OverviewStart.startAsJan()
        // Background downloads are finished first, so none of them writes clients or settings back
        // after the test changes them.
        TestBackend.backgroundDone()
        // An empty flow setting and an empty KLANTEN table give the case under test: no work
        // flows, and no clients on the device for the administration picked next.
        com.cyrebex.data.Helper.setFlows(main, "")
        com.cyrebex.data.DatabaseHelper.getInstance(main)!!.writableDatabase.execSQL("DELETE FROM KLANTEN")
        main.switchFragement(main.getString(R.string.layout_frame_column_position_Work_Order).toInt())
        val gv = main.geschiedenisView!!
        // With two administrations, the Work Order menu first shows the administration list in a
        // child fragment tagged SelectWarehouseDialog. Its rows exist only once its view does.
        TestBackend.idleUntil { gv.childFragmentManager.findFragmentByTag("SelectWarehouseDialog")?.view != null }
        val list = gv.childFragmentManager.findFragmentByTag("SelectWarehouseDialog")!!.requireView().findViewById<ListView>(R.id.administrationList)
        // The row is found by its text, which starts with the administration number 1002 and a
        // space.
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith("1002 ") }
        list.performItemClick(list.adapter.getView(at, null, list), at, 0)
        // everything of that administration is fetched, then the new order opens
        val opened = mutableListOf<String?>()
        // Each pass of the wait drains every activity started so far into opened, because the app
        // may start others before the form. The inner loop breaks on the first null.
        TestBackend.idleUntil {
            while (true) opened += (shadowOf(main).nextStartedActivity ?: break).component?.className
            NewWorkOrderDialog::class.java.name in opened
        }
        // The started classes are the failure message, so a miss shows what opened instead.
        assertTrue(opened.toString(), NewWorkOrderDialog::class.java.name in opened)
    }

    @Test
    fun newOrderWithoutCustomerIsRefused() {
        // Saving an empty form must set the customer field's error, add no order and leave the
        // form open.
        val main = OverviewStart.startAsJan()
        main.geschiedenisView!!.requireView().findViewById<View>(R.id.floatingSubMenuNewWorkorder).performClick()
        val dialog = Robolectric.buildActivity(NewWorkOrderDialog::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        TestBackend.pass()
        val before = OverviewStart.orderCount()
        dialog.findViewById<View>(R.id.addNewWorkorderBtn).performClick()
        // The error text is the app's own message on the customer field.
        assertEquals("Kies een klant", dialog.findViewById<android.widget.EditText>(R.id.customer).error)
        assertEquals(before, OverviewStart.orderCount())
        assertTrue(!dialog.isFinishing)
    }
}
