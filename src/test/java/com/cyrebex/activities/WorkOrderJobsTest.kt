package com.cyrebex.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.WorkOrderStart.app
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.Employee
import com.cyrebex.fragments.EmployeeShadowSelectorDialog
import com.cyrebex.fragments.OmegaFragment
import com.cyrebex.fragments.SelectErrorDialog
import com.cyrebex.fragments.WorksheetClientInfoEditFragment
import com.cyrebex.fragments.WorksheetJobDetailsEditFragment
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterialsOverviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter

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

    /** On a phone (single pane) a tapped item opens in a DetailActivity; on a tablet it shows beside the menus. */
    private var shown: DetailActivity? = null
    private fun host(mpa: MultiPaneActivity): FragmentActivity = shown ?: mpa

    /** The fragment the user sees after the last tap. */
    private fun detail(mpa: MultiPaneActivity): Fragment? {
        if (shadowOf(app).peekNextStartedActivity()?.component?.className == DetailActivity::class.java.name)
            shown = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shown?.let { return it.supportFragmentManager.findFragmentById(R.id.detailFragment) }
        return mpa.supportFragmentManager.findFragmentById(R.id.detail_container)
    }

    @Test
    fun d1OpenOrderAndMoveBetweenTabs() = d1(tablet = false)

    /** On a tablet the screen is dual pane: the customer info shows beside the menus, a tap replaces it in place. */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun d1OnATablet() = d1(tablet = true)

    private fun d1(tablet: Boolean) {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        assertEquals(MainActivity.edit.klant.name, mpa.findViewById<TextView>(R.id.toolbar_title).text.toString())
        if (tablet) assertTrue(detail(mpa) is OmegaFragment)
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_customer_info))
        assertTrue(detail(mpa) is OmegaFragment)
        assertEquals("single pane opens DetailActivity", !tablet, shown != null)
        val tabs = WorkOrderStart.tabs(mpa)
        assertEquals("0", tabs[mpa.getString(R.string.secondary_menu_materials)])
        assertEquals("1", tabs[mpa.getString(R.string.secondary_menu_objects)])
        clickText(mpa.findViewById(R.id.secondMenu), mpa.getString(R.string.secondary_menu_materials))
        assertTrue(detail(mpa) is WorksheetMaterialsOverviewFragment)
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_job_details))
        assertTrue(detail(mpa) is WorksheetJobDetailsOverviewFragment)
    }

    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun d2CustomerInfoAndEditCustomer() {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_customer_info))
        val info = detail(mpa) as OmegaFragment
        assertTrue(texts(info.requireView()).contains(MainActivity.edit.klant.name))
        info.requireView().findViewById<View>(R.id.clientInfoEditBtn).performClick()
        TestBackend.idleUntil(500) { false }
        val editor = host(mpa).supportFragmentManager.findFragmentByTag("findThisFragment") as WorksheetClientInfoEditFragment
        val fields = editor.requireView().findViewById<ViewGroup>(R.id.clientInfoEditContainer)
        val phone = (0 until fields.childCount).map { fields.getChildAt(it) }
            .first { it is EditText && it.hint == mpa.getString(R.string.client_edit_phone) } as EditText
        phone.setText("010-7654321")
        host(mpa).onBackPressed()
        TestBackend.idleUntil(500) { false }
        val row = DatabaseHelper.getWorksheetById(app, "9002")
        assertEquals("010-7654321", DatabaseHelper.DatabaseToWorksheet(app, row)!!.klant.phone)
    }

    @Test
    fun d3EditJobDetailsAndPickAnError() {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_job_details))
        detail(mpa)!!.requireView().findViewById<View>(R.id.jobDetailsEditBtn).performClick()
        TestBackend.idleUntil(500) { false }
        val edit = detail(mpa) as WorksheetJobDetailsEditFragment
        edit.requireView().findViewById<View>(R.id.errorCodeSearch).performClick()
        val asked = shadowOf(host(mpa)).nextStartedActivityForResult
        assertEquals(SelectErrorDialog::class.java.name, asked.intent.component!!.className)
        val picker = Robolectric.buildActivity(SelectErrorDialog::class.java, asked.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.selectErrorList)
        list.performItemClick(null, 1, 1)
        assertTrue(picker.isFinishing)
        shadowOf(host(mpa)).receiveResult(asked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        TestBackend.idleUntil(300) { false }
        assertEquals("E02", edit.requireView().findViewById<EditText>(R.id.errorCodeEdit).text.toString())
        assertEquals("Low water pressure", edit.requireView().findViewById<EditText>(R.id.errorDescription).text.toString())
    }

    @Test
    fun d4PlanCoWorkerOnOrder() {
        val settings = TestBackend.server.store().`object`("tabletSettings")
        settings.addProperty("CHANGE_SHADOW_EMPLOYEES", "1")
        try {
            val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9001")
            clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_job_details))
            detail(mpa)!!.requireView().findViewById<View>(R.id.jobDetailsEditBtn).performClick()
            TestBackend.idleUntil(500) { false }
            (detail(mpa) as WorksheetJobDetailsEditFragment).requireView().findViewById<View>(R.id.shadowEmployeeLabel).performClick()
            TestBackend.idleUntil { host(mpa).supportFragmentManager.findFragmentByTag("EmployeeShadowSelectorDialog") != null }
            val dialog = host(mpa).supportFragmentManager.findFragmentByTag("EmployeeShadowSelectorDialog") as EmployeeShadowSelectorDialog
            val list = dialog.requireView().findViewById<ListView>(R.id.employeeList)
            val colleague = list.adapter.getItem(0) as Employee
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            dialog.requireView().findViewById<View>(R.id.addEmployees).performClick()
            val ws = TestBackend.server.store().worksheet("9001")
            TestBackend.idleUntil { ws.getAsJsonArray("shadow")?.size() == 1 }
            assertEquals(colleague.number, ws.getAsJsonArray("shadow")[0].asString)
        } finally {
            settings.remove("CHANGE_SHADOW_EMPLOYEES")
        }
    }

    @Test
    fun d5RescheduleOrder() {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        mpa.findViewById<View>(R.id.workOrderStartDate).performClick()
        val asked = shadowOf(mpa).nextStartedActivityForResult
        assertEquals(ChangeWorksheetDateActivity::class.java.name, asked.intent.component!!.className)
        val dlg = Robolectric.buildActivity(ChangeWorksheetDateActivity::class.java, asked.intent).setup().get()
        val day = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        dlg.findViewById<EditText>(R.id.changeDateEdit).setText(day)
        dlg.findViewById<EditText>(R.id.changeTimeEdit).setText("14:00")
        dlg.findViewById<View>(R.id.changeDateBtn).performClick()
        shadowOf(mpa).receiveResult(asked.intent, shadowOf(dlg).resultCode, Intent())
        assertEquals(day, mpa.findViewById<TextView>(R.id.workOrderStartDate).text.toString())
        val ws = TestBackend.server.store().worksheet("9002")
        TestBackend.idleUntil(10000) { ws.get("WorkDate").asString == day }
        assertEquals(day, ws.get("WorkDate").asString)
        assertEquals("14:00", ws.get("WorkTime").asString)
    }

    @Test
    fun d6WorkTimerStartsAndSendsInterim() {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        val store = TestBackend.server.store()
        fun posts() = store.list("worksheetPosts").count { it.get("id").asString == "9002" }
        val before = posts()
        mpa.findViewById<View>(R.id.timerProgressBar).performClick()
        assertEquals(View.VISIBLE, mpa.findViewById<View>(R.id.buttonTimerWork).visibility)
        mpa.findViewById<View>(R.id.buttonTimerWork).performClick()
        assertEquals(mpa.getString(R.string.work), mpa.findViewById<TextView>(R.id.timerStatusText).text.toString())
        TestBackend.idleUntil { posts() > before }
        assertEquals(before + 1, posts())
        assertEquals("Bewaard", store.worksheet("9002").get("status").asString)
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
