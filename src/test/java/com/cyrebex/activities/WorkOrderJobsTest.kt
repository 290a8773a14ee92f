package com.cyrebex.activities

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.WorkOrderStart.app
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.fragments.OmegaFragment
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterialsOverviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs D1-D6 and D14: the work-order screen of jan's order, opened from the agenda. */
@RunWith(RobolectricTestRunner::class)
class WorkOrderJobsTest {
    private fun clickText(root: View, text: String) {
        root.measure(0, 0); root.layout(0, 0, 1000, 3000)
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v = find(root) ?: error("no view with text $text")
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        TestBackend.idleUntil(500) { false }
    }

    private fun detail(mpa: MultiPaneActivity) = mpa.supportFragmentManager.findFragmentById(R.id.detail_container)

    @Test
    fun d1OpenOrderAndMoveBetweenTabs() {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        assertEquals(MainActivity.edit.klant.name, mpa.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertTrue(detail(mpa) is OmegaFragment)
        val tabs = WorkOrderStart.tabs(mpa)
        assertEquals("0", tabs[mpa.getString(R.string.secondary_menu_materials)])
        assertEquals("1", tabs[mpa.getString(R.string.secondary_menu_objects)])
        clickText(mpa.findViewById(R.id.secondMenu), mpa.getString(R.string.secondary_menu_materials))
        assertTrue(detail(mpa) is WorksheetMaterialsOverviewFragment)
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_job_details))
        assertTrue(detail(mpa) is WorksheetJobDetailsOverviewFragment)
    }

    @Test
    fun d14FinishOrderThroughTheRecap() {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9001")
        val recap = WorkOrderStart.finish(mpa, R.id.recapSendBtn)
        assertTrue(recap.isFinishing)
        val row = DatabaseHelper.getWorksheetById(app, "9001")
        assertEquals("Nog te verzenden", DatabaseHelper.DatabaseToWorksheet(app, row)!!.status)
    }
}
