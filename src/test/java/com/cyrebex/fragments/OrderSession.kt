package com.cyrebex.fragments

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.activities.DetailActivity
import android.widget.EditText
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginActivity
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

    fun openOrder(orderId: String = "9002"): MultiPaneActivity {
        TestBackend.pointApp(app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameInput).setText("jan")
        login.findViewById<EditText>(R.id.passwordInput).setText("welkom01")
        login.findViewById<Button>(R.id.btn_login).performClick()
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val first = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        TestBackend.idleUntil(30000) { MainActivity.helper.IsWorkerAndCompanyCompleted() && DatabaseHelper.getKlantCount(app) > 0 }
        first.finish()
        // The next start of the app opens the Overview; the user taps refresh to download the orders.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idleUntil { main.geschiedenisView?.view != null }
        while (shadowOf(app).nextStartedActivity != null) Unit
        main.geschiedenisView!!.onOptionsItemSelected(RoboMenuItem(R.id.action_vernieuwen))
        TestBackend.idleUntil(30000) { DatabaseHelper.getWorksheetById(app, orderId) > 0 }
        val row = DatabaseHelper.getWorksheetById(app, orderId)
        assertTrue("order $orderId downloaded " + TestBackend.server.store().requests().joinToString("\n").takeLast(2500), row > 0)
        main.getGeschiedenisView().openWorksheet(row.toLong(), "1001")
        TestBackend.idleUntil(20000) { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MultiPaneActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MultiPaneActivity::class.java, next).setup().get()
    }

    /** Taps the row [tab] (its name) in the work-order screen's second menu; returns the tab's screen. */
    fun openTab(mpa: MultiPaneActivity, tab: Int): DetailActivity {
        val list = mpa.findViewById<RecyclerView>(R.id.secondMenu)
        val name = app.getString(tab)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtName).text == name }
        row.findViewById<View>(R.id.secondaryBtn).performClick()
        return started(DetailActivity::class.java)
    }

    /** The next activity the app started, built the way Android would start it. */
    fun <T : Activity> started(cls: Class<T>): T {
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }
}
