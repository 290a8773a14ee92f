package com.cyrebex.fragments

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.WorkorderObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs F1-F7: objects, from jan's start in the app. */
@RunWith(RobolectricTestRunner::class)
class ObjectsJobsTest {
    private fun inClientObjects(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.clientObjectsRootContainer)

    /** Customers > Harbour > Objects tab > taps the Boiler; returns the object's overview. */
    private fun openClientObject(main: MainActivity): ClientDetailsObjectsOverviewFragment {
        JobsStart.openClient(main, "Harbour", 3)
        val objects = inClientObjects(main) as ClientDetailsObjectsListFragment
        val list = objects.requireView().findViewById<ListView>(R.id.clientObjectsList)
        TestBackend.idleUntil { list.adapter != null && list.adapter.count > 0 }
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as WorkorderObject).objCode == "OBJ-1001" }
        list.performItemClick(list.adapter.getView(at, null, list), at, 0)
        TestBackend.idleUntil { inClientObjects(main) is ClientDetailsObjectsOverviewFragment }
        return inClientObjects(main) as ClientDetailsObjectsOverviewFragment
    }

    @Test
    fun f1ClientObjectsViewAndEdit() {
        val main = JobsStart.loggedInMain()
        val overview = openClientObject(main)
        assertEquals("Boiler HR-24", overview.requireView().findViewById<TextView>(R.id.objectDescription).text.toString())
        overview.requireView().findViewById<View>(R.id.checkObjectDetails).performClick()
        TestBackend.idleUntil { inClientObjects(main) is ClientInfoObjectDetailsInfo }
        val info = inClientObjects(main)!!
        assertEquals("TQ24-88123", info.requireView().findViewById<TextView>(R.id.objectSerialnumber).text.toString())
        info.requireView().findViewById<View>(R.id.editObjectFloatingBtn).performClick()
        TestBackend.idleUntil { info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")?.view != null }
        val edit = info.childFragmentManager.findFragmentByTag("EditClientAddressDialog")!!.requireView()
        fill(edit, R.id.objectLocation to "Roof")
        edit.findViewById<View>(R.id.saveBtn).performClick()
        TestBackend.idleUntil { TestBackend.server.store().find("objects", "obj_code", "OBJ-1001").get("obj_location").asString == "Roof" }
        assertEquals("Roof", TestBackend.server.store().find("objects", "obj_code", "OBJ-1001").get("obj_location").asString)
        assertEquals(1, JobsStart.count("SELECT count(*) FROM OBJECTEN WHERE obj_code = 'OBJ-1001' AND obj_location = 'Roof'"))
    }

    /** Work order 9002 > Objects > taps its boiler; returns the object's detail. */
    private fun openOrderObject(): Pair<androidx.fragment.app.FragmentActivity, ObjectDetailsOverview> {
        val detail = JobsStart.openOrderObjects(JobsStart.loggedInMain(), "9002")
        val list = detail.findViewById<ListView>(R.id.objectsOverviewList)
        TestBackend.idleUntil { list.adapter != null && list.adapter.count > 0 }
        assertEquals("OBJ-1002", (list.adapter.getItem(0) as WorkorderObject).objCode)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        TestBackend.idleUntil { detail.supportFragmentManager.findFragmentById(R.id.object_root_frame) is ObjectDetailsOverview }
        return detail to detail.supportFragmentManager.findFragmentById(R.id.object_root_frame) as ObjectDetailsOverview
    }

    @Test
    fun f2WorkOrderObjectDetail() {
        val (_, overview) = openOrderObject()
        assertEquals("Combi boiler C-30", overview.requireView().findViewById<TextView>(R.id.objectDescription).text.toString())
    }
}
