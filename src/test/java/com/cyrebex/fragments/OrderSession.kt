package com.cyrebex.fragments

import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.activities.DetailActivity
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.data.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** jan signs in, the first sync runs, he opens Overview and taps work order [orderId]: the work-order screen. */
object OrderSession {
    val app get() = RuntimeEnvironment.getApplication()

    /** The app's tap guard ignores a second tap on the same control within a second: the user waits. */
    fun pause() = TestBackend.pass()

    fun openOrder(orderId: String = "9002"): MultiPaneActivity {
        // a new app process: no open order, no database left open by the previous test (the JVM keeps statics)
        MainActivity.edit = null
        DatabaseHelper.unsetInstance()
        TestBackend.pointApp(app)
        JobsStart.picasso() // Picasso's provider, as the app starts it on a device
        // FileProvider keeps its roots in a static cache; each test has its own files directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val first = LoginSteps.signedIn()
        TestBackend.idleUntil { MainActivity.helper.IsWorkerAndCompanyCompleted() && DatabaseHelper.getKlantCount(app) > 0 }
        first.finish()
        // The next start of the app opens the Overview; the user taps refresh to download the orders.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idleUntil { main.geschiedenisView?.view != null }
        if (main.geschiedenisView == null) { // not the first screen when an earlier test left app state behind: the user opens Overview
            main.switchFragement(app.getString(R.string.layout_frame_column_position_Overview).toInt())
            main.supportFragmentManager.executePendingTransactions()
            TestBackend.idleUntil { main.geschiedenisView?.view != null }
        }
        while (shadowOf(app).nextStartedActivity != null) Unit
        main.geschiedenisView!!.onOptionsItemSelected(RoboMenuItem(R.id.action_vernieuwen))
        TestBackend.idleUntil { DatabaseHelper.getWorksheetById(app, orderId) > 0 }
        val row = DatabaseHelper.getWorksheetById(app, orderId)
        assertTrue("order $orderId downloaded", row > 0)
        main.getGeschiedenisView().openWorksheet(row.toLong(), "1001")
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MultiPaneActivity::class.java.name, next.component!!.className)
        screen = Robolectric.buildActivity(MultiPaneActivity::class.java, next).setup()
        return screen.get()
    }

    /** The work-order screen opened last; pause().resume() is the user coming back from another app. */
    lateinit var screen: org.robolectric.android.controller.ActivityController<MultiPaneActivity>

    /** Taps the row [tab] (its name) in the work-order screen's second menu; returns the screen showing the tab. */
    fun openTab(mpa: MultiPaneActivity, tab: Int): FragmentActivity {
        val list = mpa.findViewById<RecyclerView>(R.id.secondMenu)
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        val name = app.getString(tab)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtName).text == name }
        row.findViewById<View>(R.id.secondaryBtn).performClick()
        mpa.supportFragmentManager.executePendingTransactions()
        TestBackend.pass(300)
        // Dual pane shows the tab beside the menu; single pane starts DetailActivity.
        return if (shadowOf(app).peekNextStartedActivity() == null) mpa else JobsStart.started(DetailActivity::class.java)
    }
}
