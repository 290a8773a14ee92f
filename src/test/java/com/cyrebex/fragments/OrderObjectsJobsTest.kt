package com.cyrebex.fragments

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.fragments.OrderSession.app
import com.cyrebex.objects.WorkorderObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Objects tab: the object-required check at finish, create a new object, add an existing one, open one. */
@RunWith(RobolectricTestRunner::class)
class OrderObjectsJobsTest {
    private val settings get() = TestBackend.server.store().`object`("tabletSettings")

    @After
    fun restore() { settings.remove("OBJECT_REQUIRED") }

    private fun items(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) as WorkorderObject }

    @Test
    fun requiredObjectIsCreatedAddedAndOpened() {
        TestBackend.pointApp(app)
        settings.addProperty("OBJECT_REQUIRED", "1")
        val mpa = OrderSession.openOrder("9003")

        // Finishing an order without an object is refused.
        mpa.findViewById<Button>(R.id.finishBtn).performClick()
        assertEquals(app.getString(R.string.object_required_add_object), ShadowToast.getTextOfLatestToast())

        val detail = OrderSession.openTab(mpa, R.string.secondary_menu_objects)
        val list = detail.findViewById<ListView>(R.id.objectsOverviewList)
        assertEquals(0, list.adapter.count)

        // New object: the user fills in the form; it is sent to the back office and linked to the order.
        detail.findViewById<View>(R.id.addObjectsFloatingButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val add = JobsStart.started(AddNewObjectDialog::class.java)
        add.findViewById<EditText>(R.id.objectCode).setText("TH-1")
        add.findViewById<EditText>(R.id.objectDescription).setText("Wireless thermostat")
        add.findViewById<Button>(R.id.addNewObjectBtn).performClick()
        TestBackend.idleUntil { add.isFinishing }
        assertNotNull(TestBackend.server.store().find("objects", "obj_code", "TH-1"))
        assertEquals(listOf("TH-1"), MainActivity.edit.workObjects)
        shadowOf(detail).receiveResult(add.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("TH-1"), items(list).map { it.objCode })

        // Open: tapping it shows the object's details.
        list.performItemClick(null, 0, 0)
        detail.supportFragmentManager.executePendingTransactions()
        assertTrue(detail.supportFragmentManager.findFragmentById(R.id.object_root_frame) is ObjectDetailsOverview)
        detail.supportFragmentManager.popBackStackImmediate()

        // Existing object: the customer's objects in the catalogue; the one already on the order is not added twice.
        OrderSession.pause()
        detail.findViewById<View>(R.id.addObjectsFloatingButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val search = JobsStart.started(ObjectSearchDialog::class.java)
        val found = search.findViewById<ListView>(R.id.objectList)
        assertEquals(listOf("TH-1"), items(found).map { it.objCode })
        found.performItemClick(null, 0, 0)
        assertEquals(app.getString(R.string.object_already_added), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("TH-1"), MainActivity.edit.workObjects)

        // Finishing is no longer held back by the missing object.
        ShadowToast.reset()
        mpa.findViewById<Button>(R.id.finishBtn).performClick()
        assertTrue(!ShadowToast.showedToast(app.getString(R.string.object_required_add_object)))
    }
}
