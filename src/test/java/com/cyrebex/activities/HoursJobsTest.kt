/*
 * Drives the hours flow of an order through the real activities under Robolectric. Each test logs
 * in through MaterialHoursStart and opens an order's hours tab. It then builds AddHoursActivity
 * from the intent that the tab's floating button started, and fills it with enterTimes. Results
 * are checked in three places: MainActivity.edit.uren in memory, the WORKSHEET_UREN rows counted
 * by hoursInDb, and the detail screen's views once the add screen's result is handed back. Work
 * posted to the main looper or to the test backend runs only when the test idles it, so every save
 * or dialog-opening click is followed by an idle or TestBackend.idleUntil before any assertion.
 */
package com.cyrebex.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MaterialHoursStart.app
import com.cyrebex.fragments.JobsStart
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.DashboardFragment
import com.cyrebex.fragments.EmployeeSelectorStandardDialog
import com.cyrebex.fragments.HoursFragment
import com.cyrebex.objects.Employee
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Hours tab of an order: book hours, see them listed and saved, delete them. */
@RunWith(RobolectricTestRunner::class)
class HoursJobsTest {
    @Test
    fun bookHoursOnAnOrderAndDeleteThem() {
        // The order number here is the same one hoursInDb looks up, so the database counts below
        // refer to this order's worksheet.
        val order = MaterialHoursStart.openOrder(MaterialHoursStart.loginJan(), "9002")
        val detail = MaterialHoursStart.openTab(order, R.string.secondary_menu_hours)
        detail.findViewById<FloatingActionButton>(R.id.addHoursFloatingButton).performClick()
        // The tab starts the add screen for a result; this intent is kept so the add screen can be
        // built from it and its result later handed back under the same request.
        val addIntent = shadowOf(detail).nextStartedActivityForResult.intent
        // setup() runs create, start and resume, so the add screen's views and listeners exist
        // before any field is filled.
        val add = Robolectric.buildActivity(AddHoursActivity::class.java, addIntent).setup().get()

        // The hours 9 and 11 become 9:30 to 11:30 on the date the picker opens with.
        enterTimes(add, 9, 11)
        add.findViewById<EditText>(R.id.hoursBreak).setText("15")
        add.findViewById<EditText>(R.id.hoursRemark).setText("Replaced valve")
        add.findViewById<Button>(R.id.hoursSaveBtn).performClick()
        // Saving completes asynchronously, so the test waits for the in-memory list to hold the
        // row instead of asserting at once.
        TestBackend.idleUntil { MainActivity.edit.uren.size == 1 }

        val row = MainActivity.edit.uren[0]
        // No colleague was chosen, so the row is expected to carry the signed-in worker's number,
        // 101.
        assertEquals("101", row.employeeNr)
        assertEquals("Replaced valve", row.opmerking)
        // The break typed as "15" comes back as the same string, not as a number.
        assertEquals("15", row.breakTime)
        assertEquals(1, hoursInDb())
        // a second hour; the first is deleted again by a tap on the Delete its row shows in this screen
        enterTimes(add, 13, 14)
        add.findViewById<Button>(R.id.hoursSaveBtn).performClick()
        TestBackend.idleUntil { hoursInDb() == 2 }
        // The assertions below show that the row at position 0 is the first hour, the one with the
        // remark; its delete button is the one tapped.
        val delete = add.findViewById<ListView>(R.id.hoursList).getChildAt(0).findViewById<View>(R.id.deleteHoursBtn)
        // The tap is a down/up pair at the button's centre on screen, so it goes to whatever lies
        // on top there; a button at (100, 400) sized 48x48 is touched at (124, 424).
        val at = IntArray(2).also { delete.getLocationOnScreen(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            add.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + delete.width / 2f, at[1] + delete.height / 2f, 0))
        // Idling lets the delete confirmation dialog appear before it is looked up as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the second hour remains, and its remark is an empty string.
        assertEquals(listOf(""), MainActivity.edit.uren.map { it.opmerking })
        assertEquals(1, hoursInDb())
        // Closing finishes the add screen with a result code, which is then passed to the detail
        // screen under the original intent so the tab shows the saved hours.
        add.findViewById<View>(R.id.closeDialogBtn).performClick()
        assertTrue(add.isFinishing)
        shadowOf(detail).receiveResult(addIntent, shadowOf(add).resultCode, null)
        val shown = detail.findViewById<ListView>(R.id.hoursOverviewList)
        // The overview holds one row, matching the single database row counted above.
        assertEquals(1, shown.adapter.count)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.hoursEmptyView).visibility)

        // The long press is raised by calling the listener directly with position 0; it opens a
        // confirmation dialog that is accepted on the next line.
        shown.onItemLongClickListener.onItemLongClick(shown, null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, MainActivity.edit.uren.size)
        assertEquals(0, hoursInDb())
        // With no hours left, the empty view is shown again.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.hoursEmptyView).visibility)
    }

    @Test
    fun hoursEndingBeforeTheyStartAreRefused() {
        val detail = MaterialHoursStart.openTab(MaterialHoursStart.openOrder(MaterialHoursStart.loginJan()), R.string.secondary_menu_hours)
        detail.findViewById<FloatingActionButton>(R.id.addHoursFloatingButton).performClick()
        val add = Robolectric.buildActivity(AddHoursActivity::class.java, shadowOf(detail).nextStartedActivityForResult.intent).setup().get()
        // The end, 9:30, lies before the start, 11:30. The save is refused with the app's error
        // string in a dialog, and nothing reaches memory or the database.
        enterTimes(add, 11, 9)
        add.findViewById<Button>(R.id.hoursSaveBtn).performClick()
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        // The text is read from the dialog's standard message view.
        assertEquals(add.getString(R.string.cyrebex_error_end_before_start), error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(0, MainActivity.edit.uren.size)
        assertEquals(0, hoursInDb())
    }

    @Test
    fun coWorkerTappedOffAndOnAgainGetsTheHours() {
        // the office lets hours be booked for colleagues too
        val settings = TestBackend.server.store().`object`("tabletSettings").apply { addProperty("HOURS_EMPLOYEES", "1") }
        try {
            val main = MaterialHoursStart.loginJan()
            // The hours screen is opened only once the app's stored copy of the setting reads "1".
            TestBackend.idleUntil { Helper.getTabletSetting(app, "HOURS_EMPLOYEES") == "1" }
            val detail = MaterialHoursStart.openTab(MaterialHoursStart.openOrder(main), R.string.secondary_menu_hours)
            detail.findViewById<FloatingActionButton>(R.id.addHoursFloatingButton).performClick()
            val add = Robolectric.buildActivity(AddHoursActivity::class.java, shadowOf(detail).nextStartedActivityForResult.intent).setup().get()
            add.findViewById<Button>(R.id.hoursSelectEmployeesBtn).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The selector is found by its fragment tag after idling, since showing it is
            // asynchronous.
            val dialog = add.supportFragmentManager.findFragmentByTag("employees") as EmployeeSelectorStandardDialog
            val list = dialog.requireView().findViewById<ListView>(R.id.checkable_employee_list)
            // The list position of employee 102 is searched for rather than assumed.
            val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Employee).number == "102" }
            // jan ticks a colleague, unticks him, ticks him again and adds
            repeat(3) { list.performItemClick(list.adapter.getView(at, null, list), at, 0) }
            dialog.requireView().findViewById<View>(R.id.addEmployees).performClick()
            enterTimes(add, 9, 11)
            add.findViewById<Button>(R.id.hoursSaveBtn).performClick()
            // The wait ends at the first row. The sorted check then needs exactly one row for 101
            // and one for 102, in any order.
            TestBackend.idleUntil { MainActivity.edit.uren.size > 0 }
            assertEquals(listOf("101", "102"), MainActivity.edit.uren.map { it.employeeNr }.sorted())
        } finally {
            settings.remove("HOURS_EMPLOYEES")
        }
    }

    /** The hours screen left within its first 250 ms, before its tutorial starts: the tutorial's turn passes without a crash. */
    @Test
    fun hoursScreenLeftBeforeItsTutorialStarts() {
        val main = MaterialHoursStart.loginJan()
        // The test relies on the hour tutorial not being finished yet, so the tutorial's delayed
        // start is still pending.
        assertTrue(!Helper.isHourTutorialFinished(app))
        // commitNow puts HoursFragment in the frame at once, which schedules its tutorial.
        main.supportFragmentManager.beginTransaction().replace(R.id.frame_container, HoursFragment()).commitNow()
        // Switching to the dashboard replaces the hours fragment before that delay passes.
        main.switchFragement(app.getString(R.string.layout_frame_column_position_help_Dashboard).toInt())
        main.supportFragmentManager.executePendingTransactions()
        // Advancing 300 ms moves the clock past the 250 ms delay, so the tutorial's turn runs
        // after its fragment is gone. The test passes only if this does not throw and the
        // dashboard is still in the frame.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frame_container) is DashboardFragment)
    }

    /** Picks today in the date picker and [from]:30 to [to]:30 in the time pickers, as the user does. */
    private fun enterTimes(add: AddHoursActivity, from: Int, to: Int) {
        // Tapping the date field opens a DatePickerDialog; confirming it unchanged keeps the date
        // it opened with.
        add.findViewById<EditText>(R.id.hoursDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The start field and then the end field, each paired with its hour.
        for ((id, hour) in listOf(R.id.hoursStart to from, R.id.hoursEnd to to)) {
            add.findViewById<EditText>(id).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, 30) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Counts rows for the worksheet id that DatabaseHelper returns for order 9002; the id is bound
     * as a string parameter.
     */
    private fun hoursInDb() = JobsStart.count("SELECT COUNT(*) FROM WORKSHEET_UREN WHERE worksheet_id = ?",
        DatabaseHelper.getWorksheetById(app, "9002").toString())
}
