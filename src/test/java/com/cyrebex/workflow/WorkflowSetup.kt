package com.cyrebex.workflow

import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.custom.CustomViewPager
import androidx.fragment.app.Fragment
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.activities.WorkflowDetailActivity
import org.robolectric.android.controller.ActivityController
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared start of the workflow tests: jan signs in, the first sync runs, he opens an order from the Overview. */
object WorkflowSetup {
    val app get() = RuntimeEnvironment.getApplication()
    /** The MainActivity the last [openFlow] went through (the Overview). */
    lateinit var main: MainActivity

    /** Opens seeded order [orderId] from the Overview; its type of work has a flow, so the workflow screen opens. */
    fun openFlow(orderId: String): MultiPaneWorkflowActivity {
        TestBackend.pointApp(app)
        com.cyrebex.fragments.JobsStart.picasso() // Picasso's provider, as the app starts it on a device
        main = LoginSteps.signedIn()
        TestBackend.idleUntil { DatabaseHelper.getKlantCount(app) > 0 }
        main.switchFragement(app.getString(R.string.layout_frame_column_position_Overview).toInt())
        TestBackend.idleUntil { DatabaseHelper.getWorksheetById(app, orderId) > 0 }
        return open(orderId)
    }

    /** Opens order [orderId] from the Overview as a tap on it does; returns the workflow screen that opens. */
    fun open(orderId: String): MultiPaneWorkflowActivity {
        shadowOf(app).clearNextStartedActivities()
        main.getGeschiedenisView().openWorksheet(DatabaseHelper.getWorksheetById(app, orderId).toLong(), "1001")
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MultiPaneWorkflowActivity::class.java.name, next.component!!.className)
        screen = Robolectric.buildActivity(MultiPaneWorkflowActivity::class.java, next).setup()
        return screen.get()
    }

    /** The workflow screen [open] opened last; pause().resume() is the user coming back from another app. */
    lateinit var screen: ActivityController<MultiPaneWorkflowActivity>

    /** The step screen [stepScreen] opened last on a phone; null on a tablet. */
    var steps: ActivityController<WorkflowDetailActivity>? = null

    /**
     * The screen showing the steps: on a tablet the workflow screen itself (dual pane); on a phone the user taps
     * step [i] in the step list and WorkflowDetailActivity opens on it. A later step is one he reached before:
     * the list unlocks it when he comes back to it.
     */
    fun stepScreen(wf: MultiPaneWorkflowActivity, i: Int = 0): AppCompatActivity {
        steps = null
        if (wf.findViewById<View>(R.id.workflowViewPager) != null) return wf
        if (i > 0) {
            Helper.setUnlockedSteps(wf, "$i", MainActivity.edit.worksheet_id)
            screen.pause().resume()
        }
        shadowOf(app).clearNextStartedActivities()
        val list = wf.findViewById<ListView>(R.id.workflowMenu)
        list.performItemClick(list.adapter.getView(i, null, list), i, 0)
        val next = shadowOf(wf).nextStartedActivityForResult
        assertEquals(WorkflowDetailActivity::class.java.name, next.intent.component!!.className)
        steps = Robolectric.buildActivity(WorkflowDetailActivity::class.java, next.intent).setup()
        return steps!!.get()
    }

    /** The workflow page of the first step of [type], brought up in the pager (on a phone: tapped in the step list). */
    fun page(wf: AppCompatActivity, type: String): Fragment {
        val i = Helper.getFlow(wf, MainActivity.edit.typeOfWork).steps.indexOfFirst { it.type == type }
        val host = if (wf is MultiPaneWorkflowActivity) stepScreen(wf, i) else wf
        host.findViewById<CustomViewPager>(R.id.workflowViewPager).setCurrentItem(i, false)
        val tag = "android:switcher:${R.id.workflowViewPager}:$i"
        TestBackend.idleUntil { host.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return host.supportFragmentManager.findFragmentByTag(tag)!!
    }
}
