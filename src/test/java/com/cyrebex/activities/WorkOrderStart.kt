package com.cyrebex.activities

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.SyncManager
import com.cyrebex.fragments.JobsStart
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared start of the work-order tests: jan signs in, the first sync fills the agenda, an order is opened. */
object WorkOrderStart {
    val app get() = RuntimeEnvironment.getApplication()

    /** Logs jan in from the login screen and returns the MainActivity it opens, once the work orders are stored. */
    fun loggedInMain(): MainActivity {
        TestBackend.pointApp(app)
        val main = LoginSteps.signedIn()
        TestBackend.idleUntil { MainActivity.helper.IsWorkerAndCompanyCompleted() && JobsStart.count("SELECT count(*) FROM KLANTEN") > 0 }
        main.switchFragement(main.getString(R.string.layout_frame_column_position_Overview).toInt())
        main.supportFragmentManager.executePendingTransactions()
        // an earlier test of the class may have finished any one order, which the stand-in then no longer hands out
        TestBackend.idleUntil { JobsStart.count("SELECT count(*) FROM WORKSHEETS") > 0 && SyncManager.syncStatus == "done" }
        return main
    }

    /**
     * Opens the stored order with this server id the way the agenda does; returns the work-order screen.
     * Only an order whose type of work has no flow opens it (Maintenance and Inspection open the workflow screen).
     */
    fun open(main: MainActivity, id: String): MultiPaneActivity {
        TestBackend.idleUntil { DatabaseHelper.getWorksheetById(app, id) > 0 }
        main.geschiedenisView.openWorksheet(DatabaseHelper.getWorksheetById(app, id).toLong(), "1001")
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MultiPaneActivity::class.java.name, next.component!!.className)
        val mpa = Robolectric.buildActivity(MultiPaneActivity::class.java, next).setup().get()
        TestBackend.pass(2500)
        return mpa
    }

    /** Name -> count of the rows in the work-order screen's second menu. */
    fun tabs(mpa: MultiPaneActivity): Map<String, String> {
        val rv = mpa.findViewById<RecyclerView>(R.id.secondMenu)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        return (0 until rv.childCount).associate { i ->
            val v = rv.getChildAt(i)
            v.findViewById<android.widget.TextView>(R.id.txtName).text.toString() to v.findViewById<android.widget.TextView>(R.id.txtExtra).text.toString()
        }
    }

    /** Finishes the open order: Finish, then the recap's button [button] (send or invoice); returns the recap. */
    fun finish(mpa: MultiPaneActivity, button: Int): WorkorderRecapActivity {
        mpa.findViewById<Button>(R.id.finishBtn).performClick()
        val recap = Robolectric.buildActivity(WorkorderRecapActivity::class.java, shadowOf(mpa).nextStartedActivity).setup().get()
        recap.findViewById<EditText>(R.id.recapContactPerson).setText("Mr. Visser")
        recap.findViewById<Button>(button).performClick()
        return recap
    }
}
