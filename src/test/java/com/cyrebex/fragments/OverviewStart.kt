package com.cyrebex.fragments

import android.view.View
import android.widget.ImageView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.calendar.DrawableCalendarEvent
import com.cyrebex.data.DatabaseHelper
import com.github.tibolte.agendacalendarview.agenda.AgendaView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Shared start for the overview tests: jan signs in, the first sync runs, then the app is started again. */
object OverviewStart {
    fun count(table: String, where: String = "1=1") = orderCount(where, table)

    fun orderCount(where: String = "1=1", table: String = "WORKSHEETS"): Int =
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())!!.readableDatabase
            .rawQuery("SELECT COUNT(*) FROM $table WHERE $where", null).use { it.moveToFirst(); it.getInt(0) }

    fun value(sql: String): String? =
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())!!.readableDatabase
            .rawQuery(sql, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /** Local row id of the downloaded work order [worksheetId]. */
    fun rowId(worksheetId: String): Long = value("SELECT _id FROM WORKSHEETS WHERE worksheetid='$worksheetId'")!!.toLong()

    /** Signs jan in and returns the MainActivity of the next app start, showing the Overview. */
    fun startAsJan(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.pointApp(app)
        MainActivity.edit = null
        val first = LoginSteps.signedIn()
        TestBackend.idleUntil { MainActivity.helper.IsWorkerAndCompanyCompleted() && count("KLANTEN") > 0 }
        first.finish()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idleUntil { main.geschiedenisView?.view != null }
        while (shadowOf(app).nextStartedActivity != null) Unit
        return main
    }

    /** Starts as jan and taps refresh until the seeded order 9001 is on the device. */
    fun startWithOrders(): MainActivity {
        val main = startAsJan()
        main.geschiedenisView!!.onOptionsItemSelected(RoboMenuItem(R.id.action_vernieuwen))
        TestBackend.idleUntil { orderCount("worksheetid IN ('9001','9002','9003')") == 3 }
        main.geschiedenisView!!.refreshAgenda()
        TestBackend.idleUntil(500) { false }
        return main
    }

    /** The agenda event of local work order [rowId] and its row, rendered as the user sees it. */
    fun agendaEvent(gv: GeschiedenisView, rowId: Long): Pair<DrawableCalendarEvent, View>? {
        val list = gv.requireView().findViewById<AgendaView>(R.id.agenda_view).agendaListView
        val adapter = list.adapter
        for (i in 0 until adapter.count) {
            val e = adapter.getItem(i)
            if (e is DrawableCalendarEvent && e.id == rowId) return e to adapter.getView(i, null, list.wrappedList)
        }
        return null
    }

    /** What an item of the agenda row's ⋮ menu runs: the row's callback with its id and administration. */
    fun agendaMenu(gv: GeschiedenisView, rowId: Long, action: GeschiedenisView.(Long, String) -> Unit) {
        val (event, row) = agendaEvent(gv, rowId)!!
        check(row.findViewById<ImageView>(R.id.view_agenda_event_action_menu).visibility == View.VISIBLE)
        event.callback.action(event.id, event.administration)
        TestBackend.idleUntil(300) { false }
    }
}
