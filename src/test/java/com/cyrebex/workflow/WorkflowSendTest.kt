package com.cyrebex.workflow

import android.app.Activity
import android.content.Intent
import com.cyrebex.activities.WorkflowDetailActivity
import android.view.View
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.AddHoursActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.CustomViewPager
import com.cyrebex.data.Helper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * The seeded Maintenance order, opened from the Overview, walked with Next through its flow (each step's check
 * first), the work timer started and stopped on the way, handed in at SEND (read-only when opened again) and
 * found sent in the stand-in after the Overview's refresh.
 */
@RunWith(RobolectricTestRunner::class)
class WorkflowSendTest {
    @Test
    fun seededOrderWalksItsFlowToSend() {
        val list = WorkflowSetup.openFlow("9001")
        val wf = WorkflowSetup.stepScreen(list)
        val pager = wf.findViewById<CustomViewPager>(R.id.workflowViewPager)
        val steps = Helper.getFlow(wf, MainActivity.edit.typeOfWork).steps
        fun next() { wf.findViewById<View>(R.id.workflowNextButton).performClick(); TestBackend.pass(1500) }
        fun timerBar() = WorkflowSetup.page(wf, "TIMER").requireView().findViewById<View>(R.id.timerProgressBar)
        while (steps[pager.currentItem].type != "SEND") {
            val page = pager.currentItem
            if (steps[page].type == "TIMER") {
                next()
                assertEquals("the timer step holds until the timer is used", page, pager.currentItem)
                if (steps[page].parameter1 == "START") {
                    timerBar().performClick()
                } else {
                    wf.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.workflowViewPager}:$page")!!
                        .requireView().findViewById<View>(R.id.timerProgressBar).performClick()
                    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                    TestBackend.pass(500)
                    // Stopping opens the hours screen; the user books the hours and comes back.
                    val hours = generateSequence { shadowOf(wf).nextStartedActivityForResult }
                        .first { it.intent.component!!.className == AddHoursActivity::class.java.name }
                    shadowOf(wf).receiveResult(hours.intent, Activity.RESULT_OK, null)
                }
                TestBackend.pass(1500)
            } else if (steps[page].type == "SIGNATURE") {
                next()
                assertEquals("the work-done choice is asked first", page, pager.currentItem)
                WorkflowSetup.page(wf, "SIGNATURE").requireView().findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner).setSelection(1)
                next()
            } else next()
            assertEquals("Next leaves ${steps[page].type}", page + 1, pager.currentItem)
        }
        WorkflowSetup.page(wf, "SEND").requireView().findViewById<Button>(R.id.buttonEchtVerzenden).performClick()
        TestBackend.idleUntil { wf.isFinishing }
        assertTrue(wf.isFinishing)
        // On a phone the step screen tells the workflow screen to close the order.
        if (wf !== list) shadowOf(list).receiveResult(Intent(list, WorkflowDetailActivity::class.java), shadowOf(wf).resultCode, shadowOf(wf).resultIntent)
        assertTrue(list.isFinishing)
        assertEquals("Nog te verzenden", MainActivity.edit.status)
        // Opened again, the handed-in order is read-only.
        val again = WorkflowSetup.open("9001")
        assertFalse(WorkflowSetup.page(again, "SEND").requireView().findViewById<Button>(R.id.buttonEchtVerzenden).isEnabled)

        // Back on the Overview the user refreshes: the app uploads the handed-in order.
        WorkflowSetup.main.geschiedenisView.onOptionsItemSelected(RoboMenuItem(R.id.action_vernieuwen))
        TestBackend.idleUntil { TestBackend.server.store().worksheet("9001")?.get("status")?.asString == "Compleet" }
        assertEquals("Compleet", TestBackend.server.store().worksheet("9001").get("status").asString)
    }
}
