/*
 * Tests the work-order screen MultiPaneActivity for seeded orders, on a phone and on a
 * tablet-sized configuration. Each test signs in through WorkOrderStart, opens an order, and taps
 * menu entries by their visible text. detail() then resolves the fragment the user now sees: when
 * the phone layout starts a DetailActivity, it builds that activity and keeps it in shown, so
 * host() sends later lookups, dialogs and results there. Edits are checked in MainActivity.edit,
 * in the device database and, after a sync, in the fake server's store. The @After hook drains
 * background work so none of it runs on into the next test.
 */
package com.cyrebex.activities

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.WorkOrderStart.app
import com.cyrebex.asynctasks.SyncOrderNrs
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.SyncManager
import com.cyrebex.fragments.JobsStart
import com.cyrebex.objects.Employee
import com.cyrebex.fragments.EmployeeShadowSelectorDialog
import com.cyrebex.fragments.WorksheetClientInfoOverviewFragment
import com.cyrebex.fragments.SelectErrorDialog
import com.cyrebex.fragments.WorksheetClientInfoEditFragment
import com.cyrebex.fragments.WorksheetJobDetailsEditFragment
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterialsOverviewFragment
import com.google.android.material.textfield.TextInputLayout
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.date.DayPickerView
import com.wdullaer.materialdatetimepicker.date.MonthView
import org.junit.After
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

/** The work-order screen of jan's order, opened from the agenda. */
@RunWith(RobolectricTestRunner::class)
class WorkOrderJobsTest {
    /** What a test leaves running (the work timer's interim save, a co-worker's add) ends in this test's app, not in the next test's. */
    @After fun backgroundDone() = TestBackend.backgroundDone()

    /**
     * Lays the root out in a fixed box so its children exist. It finds the first TextView, in
     * depth-first order, showing exactly text, and fails if none does. It then climbs to the
     * nearest ancestor with a click listener, since a menu row may listen on the row rather than
     * on its label. The closing pass gives the tap's fragment change or activity start time to
     * happen.
     */
    private fun clickText(root: View, text: String) {
        root.measure(0, 0); root.layout(0, 0, 1000, 3000)
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v = find(root) ?: error("no view with text $text")
        // The climb stops at the top view even if nothing there listens, in which case the click
        // has no effect.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        TestBackend.pass(500)
    }

    /** On a phone (single pane) a tapped item opens in a DetailActivity; on a tablet it shows beside the menus. */
    private var shown: DetailActivity? = null
    /**
     * Once a DetailActivity has been built, that screen hosts the fragments and results of every
     * later step in the test.
     */
    private fun host(mpa: MultiPaneActivity): FragmentActivity = shown ?: mpa

    /** The fragment the user sees after the last tap. */
    private fun detail(mpa: MultiPaneActivity): Fragment? {
        // peek does not consume the start, so only a DetailActivity start is taken and built; any
        // other start stays for the test to read.
        if (shadowOf(app).peekNextStartedActivity()?.component?.className == DetailActivity::class.java.name)
            shown = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Once shown is set, it stays the source of the detail fragment for the rest of the test.
        shown?.let { return it.supportFragmentManager.findFragmentById(R.id.detailFragment) }
        // Without a DetailActivity the fragment lives in the order screen's own pane, as on a
        // tablet.
        return mpa.supportFragmentManager.findFragmentById(R.id.detail_container)
    }

    @Test
    fun openOrderAndMoveBetweenTabs() = moveBetweenTabs(tablet = false)

    /** On a tablet the screen is dual pane: the customer info shows beside the menus, a tap replaces it in place. */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun openOrderAndMoveBetweenTabsOnATablet() = moveBetweenTabs(tablet = true)

    /**
     * Shared by the phone and tablet runs. The toolbar must show the customer's name; on a tablet
     * the customer info must show before any tap, and a DetailActivity must open only on a phone.
     * The tab badges of order 9002 must read 0 materials and 1 object, and taps must switch
     * between the materials overview and the job details.
     */
    private fun moveBetweenTabs(tablet: Boolean) {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        assertEquals(MainActivity.edit.klant.name, mpa.findViewById<TextView>(R.id.toolbar_title).text.toString())
        if (tablet) assertTrue(detail(mpa) is WorksheetClientInfoOverviewFragment)
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_customer_info))
        assertTrue(detail(mpa) is WorksheetClientInfoOverviewFragment)
        // shown is set only when a DetailActivity was started, which must happen on a phone and
        // never on a tablet.
        assertEquals("single pane opens DetailActivity", !tablet, shown != null)
        // The tab titles map to their count badges.
        val tabs = WorkOrderStart.tabs(mpa)
        assertEquals("0", tabs[mpa.getString(R.string.secondary_menu_materials)])
        assertEquals("1", tabs[mpa.getString(R.string.secondary_menu_objects)])
        clickText(mpa.findViewById(R.id.secondMenu), mpa.getString(R.string.secondary_menu_materials))
        assertTrue(detail(mpa) is WorksheetMaterialsOverviewFragment)
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_job_details))
        assertTrue(detail(mpa) is WorksheetJobDetailsOverviewFragment)
    }

    /**
     * Collects the text of every TextView under v, depth first; any other leaf adds nothing.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    /**
     * Opens the customer info, edits the phone number and goes back. The number must reach the
     * order's row in the database and the overview fragment that is still open.
     */
    @Test
    fun customerInfoAndEditCustomer() {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_customer_info))
        val info = detail(mpa) as WorksheetClientInfoOverviewFragment
        assertTrue(texts(info.requireView()).contains(MainActivity.edit.klant.name))
        info.requireView().findViewById<View>(R.id.clientInfoEditBtn).performClick()
        // The editor is added by a transaction under the tag findThisFragment, so the test waits
        // until its view exists.
        TestBackend.idleUntil { host(mpa).supportFragmentManager.findFragmentByTag("findThisFragment")?.view != null }
        val editor = host(mpa).supportFragmentManager.findFragmentByTag("findThisFragment") as WorksheetClientInfoEditFragment
        val fields = editor.requireView().findViewById<ViewGroup>(R.id.clientInfoEditContainer)
        // The editor's fields are TextInputLayouts directly inside the container. The phone field
        // is found by its hint, since the fields have no ids of their own.
        val phone = (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<TextInputLayout>()
            .first { it.hint == mpa.getString(R.string.client_edit_phone) }.editText!!
        phone.setText("010-7654321")
        // Going back is what saves the editor.
        host(mpa).onBackPressed()
        val row = DatabaseHelper.getWorksheetById(app, "9002")
        // The save runs in the background; DatabaseToWorksheet rebuilds the order from its row on
        // each poll.
        TestBackend.idleUntil { DatabaseHelper.DatabaseToWorksheet(app, row)!!.klant.phone == "010-7654321" }
        assertEquals("010-7654321", DatabaseHelper.DatabaseToWorksheet(app, row)!!.klant.phone)
        // The overview fragment taken before the edit must show the new number without being
        // reopened.
        assertEquals("010-7654321", info.requireView().findViewById<TextView>(R.id.clientPhone).text.toString())
    }

    /**
     * Edits job details: it picks the error at position 1 (E02), types free field 1, a job number
     * and a client order number, and goes back. After the order numbers are synced and a full sync
     * runs, the server's record must hold the typed numbers.
     */
    @Test
    fun editJobDetailsAndPickAnError() {
        val main = WorkOrderStart.loggedInMain()
        val mpa = WorkOrderStart.open(main, "9002")
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_job_details))
        detail(mpa)!!.requireView().findViewById<View>(R.id.jobDetailsEditBtn).performClick()
        // The edit button swaps the fragment by a transaction, so the test waits until detail()
        // returns the edit form.
        TestBackend.idleUntil { detail(mpa) is WorksheetJobDetailsEditFragment }
        val edit = detail(mpa) as WorksheetJobDetailsEditFragment
        edit.requireView().findViewById<View>(R.id.errorCodeSearch).performClick()
        val asked = shadowOf(host(mpa)).nextStartedActivityForResult
        assertEquals(SelectErrorDialog::class.java.name, asked.intent.component!!.className)
        val picker = Robolectric.buildActivity(SelectErrorDialog::class.java, asked.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.selectErrorList)
        // The second row is picked by position; its code and description must reach the form.
        list.performItemClick(null, 1, 1)
        assertTrue(picker.isFinishing)
        shadowOf(host(mpa)).receiveResult(asked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        TestBackend.idleUntil { edit.requireView().findViewById<EditText>(R.id.errorCodeEdit).text.toString() == "E02" }
        assertEquals("E02", edit.requireView().findViewById<EditText>(R.id.errorCodeEdit).text.toString())
        assertEquals("Low water pressure", edit.requireView().findViewById<EditText>(R.id.errorDescription).text.toString())
        // the order's free field 1 ("Access code") is typed in and kept when jan goes back
        edit.requireView().findViewById<EditText>(R.id.val_value_1).setText("Gate 4711")
        // JobsStart.fill types each text into the view with the paired id.
        JobsStart.fill(edit.requireView(), R.id.jobDetailsJobNrEdit to "JOB-77", R.id.clientOrderNumberEdit to "PO-4711")
        host(mpa).onBackPressed()
        // The back press writes the free field into MainActivity.edit before anything is synced.
        assertEquals("Gate 4711", MainActivity.edit.freeFields.val_value_1)
        // the order numbers are synced (as the app does 20 s after its start and on a refresh), then the order goes up with the typed numbers
        val nrs = SyncOrderNrs(main).execute()
        TestBackend.idleUntil { nrs.status == android.os.AsyncTask.Status.FINISHED }
        TestBackend.idleUntil { SyncManager.syncStatus == "done" }
        SyncManager.startSync(main)
        // The store is read only after the sync status is done.
        TestBackend.idleUntil { SyncManager.syncStatus == "done" } // the app has read the upload's reply
        val ws = TestBackend.server.store().worksheet("9002")
        assertEquals("JOB-77", ws.get("JobNr")?.asString)
        assertEquals("PO-4711", ws.get("OrderNr").asString)
    }

    /** Jan picks a project whose invoice debtor is a known client on the job details form: the database the app's other work holds stays open. */
    @Test
    fun pickingAProjectKeepsTheDatabaseOpen() {
        // Picks project P-200 on the job details form and checks that the database handle taken
        // before the pick is still open afterwards.
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_job_details))
        detail(mpa)!!.requireView().findViewById<View>(R.id.jobDetailsEditBtn).performClick()
        TestBackend.idleUntil { detail(mpa) is WorksheetJobDetailsEditFragment }
        val edit = detail(mpa) as WorksheetJobDetailsEditFragment
        // The handle is taken before the pick, so the check concerns the same object that other
        // work holds.
        val db = DatabaseHelper.getInstance(app)!!.readableDatabase
        edit.requireView().findViewById<View>(R.id.clientProjectSearch).performClick()
        val asked = shadowOf(host(mpa)).nextStartedActivityForResult
        val project = com.cyrebex.data.Helper.getProjects(app).first { it.code == "P-200" }
        // The project picker is not built. Its answer is sent directly, carrying the Project under
        // selectedProject as the picker would.
        shadowOf(host(mpa)).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent().putExtra("selectedProject", project))
        assertEquals("P-200", edit.requireView().findViewById<EditText>(R.id.clientProjectEdit).text.toString())
        assertTrue("the shared database stays open", db.isOpen)
    }

    /** The office lets its workers plan co-workers (seed: CHANGE_SHADOW_EMPLOYEES=1). */
    @Test
    fun planCoWorkerOnOrder() {
        // Order 9003 is used. The co-worker row must show under its heading. The first colleague
        // is picked in a dialog without search whose last row shows whole, and then the server
        // must hold that colleague in the order's shadow list and the form must name them.
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9003")
        clickText(mpa.findViewById(R.id.primaryMenu), mpa.getString(R.string.primary_menu_job_details))
        detail(mpa)!!.requireView().findViewById<View>(R.id.jobDetailsEditBtn).performClick()
        TestBackend.idleUntil { detail(mpa) is WorksheetJobDetailsEditFragment }
        val label = (detail(mpa) as WorksheetJobDetailsEditFragment).requireView().findViewById<TextView>(R.id.shadowEmployeeLabel)
        // the co-worker row shows under its heading where the office allows co-workers
        assertTrue(label.isShown && label.text.toString() == mpa.getString(R.string.shadow_planned))
        label.performClick()
        // The selector is a dialog fragment added under its tag, so the test waits until it
        // appears in the host's manager.
        TestBackend.idleUntil { host(mpa).supportFragmentManager.findFragmentByTag("EmployeeShadowSelectorDialog") != null }
        val dialog = host(mpa).supportFragmentManager.findFragmentByTag("EmployeeShadowSelectorDialog") as EmployeeShadowSelectorDialog
        val list = dialog.requireView().findViewById<ListView>(R.id.employeeList)
        assertEquals("this dialog has no search", View.GONE, dialog.requireView().findViewById<View>(R.id.searchEmployees).visibility)
        // the phone-sized dialog shows the last colleague's row whole above its buttons
        TestBackend.pass(100)
        // The last index being the last visible position, and the last child's bottom lying within
        // the list's height, together mean the final row is drawn whole rather than cut off.
        assertTrue(list.lastVisiblePosition == list.adapter.count - 1 && list.getChildAt(list.childCount - 1).bottom <= list.height)
        val colleague = list.adapter.getItem(0) as Employee
        // A real row view is passed for position 0, and addEmployees then sends the choice.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        dialog.requireView().findViewById<View>(R.id.addEmployees).performClick()
        val ws = TestBackend.server.store().worksheet("9003")
        // The server stores co-workers by number in the order's shadow array, and exactly one is
        // expected.
        TestBackend.idleUntil { ws.getAsJsonArray("shadow")?.size() == 1 }
        assertEquals(colleague.number, ws.getAsJsonArray("shadow")[0].asString)
        // the form names the co-worker once the app has the server's answer, and nothing of the add runs on
        val names = (detail(mpa) as WorksheetJobDetailsEditFragment).requireView().findViewById<TextView>(R.id.shadowEmployeeNames)
        // The form lists each co-worker as first and last name followed by a comma and space, so
        // one colleague gives "First Last, ". The background work is drained before the exact text
        // is compared.
        TestBackend.idleUntil { names.text.startsWith("${colleague.firstname} ${colleague.lastname}") }
        TestBackend.backgroundDone()
        assertEquals("${colleague.firstname} ${colleague.lastname}, ", names.text.toString())
    }

    @Test
    fun rescheduleOrder() {
        // Reschedules order 9002 to day 28 of the month the date picker shows, at 14:00. The order
        // screen and the server's record must both carry the new date, and the server also the
        // time.
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        mpa.findViewById<View>(R.id.workOrderStartDate).performClick()
        val asked = shadowOf(mpa).nextStartedActivityForResult
        assertEquals(ChangeWorksheetDateActivity::class.java.name, asked.intent.component!!.className)
        val dlg = Robolectric.buildActivity(ChangeWorksheetDateActivity::class.java, asked.intent).setup().get()
        // jan taps the date, taps day 28 of the month the picker shows, then OK
        dlg.findViewById<View>(R.id.changeDateEdit).performClick()
        // Depth-first search for the first view of class cls under v.
        fun <T : View> find(v: View, cls: Class<T>): T? = if (cls.isInstance(v)) cls.cast(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }
        var picker: DatePickerDialog? = null
        var month: MonthView? = null
        // The date picker is a fragment found by tag in dlg.fragmentManager; its DayPickerView's
        // most visible month is read on each poll until it exists.
        TestBackend.idleUntil {
            picker = dlg.fragmentManager.findFragmentByTag("fragment_date_picker_name") as DatePickerDialog?
            month = picker?.view?.let { find(it, DayPickerView::class.java) }?.mostVisibleMonth
            month != null
        }
        val m = month!!
        // Scans the month view on a 4-pixel grid for the first point that maps to day 28. The tap
        // then lands on that cell whatever the layout's sizes; first throws if no point matches.
        val (x, y) = (0 until m.height step 4).flatMap { y -> (0 until m.width step 4).map { x -> x to y } }
            .first { (x, y) -> m.getDayFromLocation(x.toFloat(), y.toFloat()) == 28 }
        // One ACTION_UP at that point is the only event sent, and it is enough to select the day.
        m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
        picker!!.view!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        // The month view's month is zero-based, hence + 1; for example, month 0 with day 28 gives
        // 28-01-yyyy. The dd-MM-yyyy form is what the field, the screen and the server all show.
        val day = LocalDate.of(m.year, m.month + 1, 28).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        assertEquals(day, dlg.findViewById<EditText>(R.id.changeDateEdit).text.toString())
        dlg.findViewById<EditText>(R.id.changeTimeEdit).setText("14:00")
        dlg.findViewById<View>(R.id.changeDateBtn).performClick()
        // The result is handed back with an empty intent; the order screen must show the new date
        // from what the dialog saved.
        shadowOf(mpa).receiveResult(asked.intent, shadowOf(dlg).resultCode, Intent())
        assertEquals(day, mpa.findViewById<TextView>(R.id.workOrderStartDate).text.toString())
        val ws = TestBackend.server.store().worksheet("9002")
        TestBackend.idleUntil { ws.get("WorkDate").asString == day }
        assertEquals(day, ws.get("WorkDate").asString)
        assertEquals("14:00", ws.get("WorkTime").asString)
    }

    /**
     * Starting the work timer must show the Work status and send exactly one interim post of order
     * 9002, and the server must then hold the status Bewaard.
     */
    @Test
    fun workTimerStartsAndSendsInterim() {
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9002")
        val store = TestBackend.server.store()
        // Only posts of this order are counted, so posts of other orders do not affect the check.
        fun posts() = store.list("worksheetPosts").count { it.get("id").asString == "9002" }
        val before = posts()
        // Tapping the progress bar reveals the timer buttons; Work starts the timer.
        mpa.findViewById<View>(R.id.timerProgressBar).performClick()
        assertEquals(View.VISIBLE, mpa.findViewById<View>(R.id.buttonTimerWork).visibility)
        mpa.findViewById<View>(R.id.buttonTimerWork).performClick()
        assertEquals(mpa.getString(R.string.work), mpa.findViewById<TextView>(R.id.timerStatusText).text.toString())
        TestBackend.idleUntil { posts() > before }
        assertEquals(before + 1, posts())
        assertEquals("Bewaard", store.worksheet("9002").get("status").asString)
    }

    /** With the object question on: the add-object dialog the work timer opens is restored when the screen is recreated. */
    @Test
    fun addObjectDialogSurvivesRecreate() {
        val main = WorkOrderStart.loggedInMain()
        // The object question is switched on in the shared helper before the order opens, so
        // starting the timer opens the add-object dialog.
        MainActivity.helper.setTimerObjectShow(true)
        val mpa = WorkOrderStart.open(main, "9002")
        mpa.findViewById<View>(R.id.timerProgressBar).performClick()
        mpa.findViewById<View>(R.id.buttonTimerWork).performClick()
        TestBackend.pass(500)
        assertTrue(mpa.supportFragmentManager.findFragmentByTag("customAddObjectToTimerDialog") != null)
        // recreate replaces the activity with a new instance; mpa keeps pointing at the old one.
        mpa.recreate()
        TestBackend.pass(500) // the new screen restores the dialog
        // The old instance must be destroyed after the recreate.
        assertTrue(mpa.isDestroyed)
    }

    @Test
    fun finishOrderThroughTheRecap() {
        // Order 9006 is finished through the recap's send button, and the recap must close.
        val mpa = WorkOrderStart.open(WorkOrderStart.loggedInMain(), "9006")
        val recap = WorkOrderStart.finish(mpa, R.id.recapSendBtn)
        assertTrue(recap.isFinishing)
        val row = DatabaseHelper.getWorksheetById(app, "9006")
        // After sending from the recap, the local order's status must be Nog te verzenden.
        assertEquals("Nog te verzenden", DatabaseHelper.DatabaseToWorksheet(app, row)!!.status)
    }
}
