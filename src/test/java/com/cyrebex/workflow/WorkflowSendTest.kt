package com.cyrebex.workflow

import android.view.View
import android.widget.Button
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.CustomViewPager
import com.cyrebex.data.Helper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The seeded Maintenance order opened from the Overview, walked through its flow with Next up to SEND. */
@RunWith(RobolectricTestRunner::class)
class WorkflowSendTest {
    @Test
    fun seededOrderWalksItsFlowToSend() {
        val wf = WorkflowSetup.openFlow("9001")
        val pager = wf.findViewById<CustomViewPager>(R.id.workflowViewPager)
        val steps = Helper.getFlow(wf, MainActivity.edit.typeOfWork).steps
        fun next() { wf.findViewById<View>(R.id.workflowNextButton).performClick(); TestBackend.idleUntil(1500) { false } }
        for (i in 0 until steps.size - 1) {
            println("STEP $i ${steps[i].type} page=${pager.currentItem}")
            next()
            println("  after next page=${pager.currentItem}")
        }
        assertEquals("SEND", steps[pager.currentItem].type)
        val send = WorkflowSetup.page(wf, "SEND")
        send.requireView().findViewById<Button>(R.id.buttonEchtVerzenden).performClick()
        TestBackend.idleUntil(1000) { wf.isFinishing }
        println("STATUS " + MainActivity.edit?.status + " finishing=" + wf.isFinishing)
    }
}
