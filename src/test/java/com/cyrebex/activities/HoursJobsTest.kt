package com.cyrebex.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MaterialHoursStart.app
import com.cyrebex.data.DatabaseHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** D7: the Hours tab of an order: book hours, see them listed and saved, delete them. */
@RunWith(RobolectricTestRunner::class)
class HoursJobsTest {
    @Test
    fun bookHoursOnAnOrderAndDeleteThem() {
        val order = MaterialHoursStart.openOrder(MaterialHoursStart.loginJan(), "9002")
        val tab = MaterialHoursStart.openTab(order, R.string.secondary_menu_hours)
        val detail = tab.get()
        detail.findViewById<FloatingActionButton>(R.id.addHoursFloatingButton).performClick()
        val add = Robolectric.buildActivity(AddHoursActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        add.findViewById<EditText>(R.id.hoursDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        for ((id, hour) in listOf(R.id.hoursStart to 9, R.id.hoursEnd to 11)) {
            add.findViewById<EditText>(id).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, 30) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        add.findViewById<EditText>(R.id.hoursBreak).setText("15")
        add.findViewById<EditText>(R.id.hoursRemark).setText("Replaced valve")
        add.findViewById<Button>(R.id.hoursSaveBtn).performClick()
        TestBackend.idleUntil { MainActivity.edit.uren.size == 1 }

        val row = MainActivity.edit.uren[0]
        assertEquals("101", row.employeeNr)
        assertEquals("Replaced valve", row.opmerking)
        assertEquals("15", row.breakTime)
        assertEquals(1, hoursInDb())
        add.findViewById<View>(R.id.closeDialogBtn).performClick()
        tab.pause().resume()
        val shown = detail.findViewById<ListView>(R.id.hoursOverviewList)
        assertEquals(1, shown.adapter.count)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.hoursEmptyView).visibility)

        shown.onItemLongClickListener.onItemLongClick(shown, null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(0, MainActivity.edit.uren.size)
        assertEquals(0, hoursInDb())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.hoursEmptyView).visibility)
    }

    private fun hoursInDb() = MaterialHoursStart.count("SELECT COUNT(*) FROM WORKSHEET_UREN WHERE worksheet_id = ?",
        DatabaseHelper.getWorksheetById(app, "9002").toString())
}
