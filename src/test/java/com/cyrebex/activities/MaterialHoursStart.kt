package com.cyrebex.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Start of the hours/materials/resources tests: jan signs in, the first download runs, he opens an order from Overview. */
object MaterialHoursStart {
    val app get() = RuntimeEnvironment.getApplication()

    /** The screen showing the tab last opened (the work-order screen when wide), to bring it back to the front after another screen closes. */
    var orderScreen: ActivityController<out Activity>? = null
    private var requestsBefore = 0

    /** Logs jan in; returns MainActivity once the first download has stored clients and hour types. */
    fun loginJan(orderId: String = "9002"): MainActivity {
        TestBackend.pointApp(app)
        com.cyrebex.fragments.JobsStart.picasso() // Picasso's provider, as the app starts it on a device
        requestsBefore = TestBackend.server.store().requests().size
        val main = LoginSteps.signedIn()
        TestBackend.idleUntil {
            MainActivity.helper.IsWorkerAndCompanyCompleted() && DatabaseHelper.getKlantCount(app) > 0 &&
                Helper.getHourTypes(app).isNotEmpty()
        }
        return main
    }

    /** From Overview, refreshes the orders and opens [orderId] the way the agenda does; returns the work-order screen. */
    fun openOrder(main: MainActivity, orderId: String = "9002"): MultiPaneActivity {
        main.switchFragement(app.getString(R.string.layout_frame_column_position_Overview).toInt())
        main.supportFragmentManager.executePendingTransactions()
        main.getGeschiedenisView().fetchOrders()
        TestBackend.idleUntil { DatabaseHelper.getWorksheetById(app, orderId) > 0 }
        // The app re-syncs the order numbers 20 s after its start and stores the orders again; the user opens one after that.
        TestBackend.idleUntil { TestBackend.server.store().requests().drop(requestsBefore).any { "sync_ordernr" in it } }
        TestBackend.idleUntil(1000) { false }
        while (shadowOf(app).nextStartedActivity != null) Unit
        main.getGeschiedenisView().openWorksheet(DatabaseHelper.getWorksheetById(app, orderId).toLong(), "1001")
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MultiPaneActivity::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(MultiPaneActivity::class.java, next).setup()
        orderScreen = screen
        return screen.get()
    }

    /** Taps the tab named [name] in the order's second menu; returns the screen showing it (the order itself when wide). */
    fun openTab(order: MultiPaneActivity, name: Int): Activity {
        val menu = order.findViewById<RecyclerView>(R.id.secondMenu)
        menu.measure(0, 0); menu.layout(0, 0, 1000, 3000)
        val text = order.getString(name)
        while (shadowOf(app).nextStartedActivity != null) Unit
        clickable((0 until menu.childCount).map { menu.getChildAt(it) }.first { hasText(it, text) })!!.performClick()
        TestBackend.pass(300) // the tab opens at once: beside the menu (wide) or as a screen of its own
        val next = shadowOf(app).nextStartedActivity ?: return order
        val detail = Robolectric.buildActivity(DetailActivity::class.java, next).setup()
        orderScreen = detail
        return detail.get()
    }

    private fun clickable(v: View): View? =
        if (v.hasOnClickListeners()) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }

    private fun hasText(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { hasText(v.getChildAt(it), text) })
}
