/*
 * Checks three screens under Robolectric. The first is the Dashboard, whose week planning count is
 * worked out again from the local database. The second is the notes on a client or on a work
 * order, with a save that fails and is then repeated. The third is the history of an order's
 * customer, which opens a PDF. Screens are reached through JobsStart or OverviewStart and checked
 * through view ids, the texts helper and the backend's store. Every read of a list that loads or
 * saves asynchronously comes after a TestBackend.idleUntil wait.
 */
package com.cyrebex.fragments

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.HistoryClientOverviewActivity
import com.cyrebex.asynctasks.UrlManager
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.fragments.OverviewStart.rowId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/** The Dashboard, notes on a client, and the history of a work order's customer. */
@RunWith(RobolectricTestRunner::class)
class DashboardNotesHistoryTest {
    /**
     * The application is fetched on each use, so it is the one Robolectric set up for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Collects the text of every TextView under v, depth first in child order; a row with a title
     * and a date gives two strings, and views of other kinds give none.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun dashboardShowsWorkerCompanyAndThisWeeksPlanning() {
        val main = OverviewStart.startWithOrders()
        JobsStart.picasso()
        assertTrue(JobsStart.open(main, R.string.layout_frame_column_position_help_Dashboard) is DashboardFragment)
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        assertEquals("Jan", text(R.id.dashboardCompanyInfoEmployeeName))
        assertEquals("Northwind Installations", text(R.id.dashboardCompanyInfoName))
        // this week's planning: the orders of this (Monday-based) week that have not started yet
        val now = LocalDateTime.now(ZoneOffset.UTC)
        val monday = TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)
        // Only worksheet rows joined to a customer row of type "klant" count, each giving one
        // workDate and workTime pair.
        val ahead = DatabaseHelper.getInstance(app)!!.readableDatabase.rawQuery("SELECT workDate, workTime FROM WORKSHEETS w, " +
            "WORKSHEET_KLANTEN k WHERE w._id = k.worksheet_id AND k.klanttype = ?", arrayOf("klant")).use { c ->
            generateSequence { if (c.moveToNext()) LocalDateTime.parse(c.getString(0) + " " + c.getString(1), DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")) else null }
                .count { it > now && it.year == now.year && it.with(monday).toLocalDate() == now.with(monday).toLocalDate() }
        }
        val week = main.findViewById<RecyclerView>(R.id.dashboardWeekPlanningList)
        // With orders ahead the list must be shown with exactly that many items; with none, the
        // empty view must be shown instead.
        if (ahead > 0) assertTrue(week.isShown && week.adapter!!.itemCount == ahead)
        else assertTrue(main.findViewById<View>(R.id.dashboardWeekPlanningEmpty).isShown)
        assertTrue(text(R.id.dashboardPlanningNextStarttime).isNotEmpty())
        assertTrue(text(R.id.dashboardHoursCurrentWeekHours).isNotEmpty())
        // The licence stand-in refuses the device, so the connect panel is offered.
        TestBackend.idleUntil { main.findViewById<View>(R.id.dashboardAccountStatusConnect).isShown }
        assertTrue(main.findViewById<View>(R.id.dashboardAccountStatusConnect).isShown)
        assertTrue(texts(main.findViewById(R.id.dashboardAccountStatusConnect)).contains(app.getString(R.string.mw_dashboard_status_not_connected)))
        assertTrue(main.findViewById<View>(R.id.dashboardAccountStatusConnectButton).isShown)
        assertTrue(!main.findViewById<View>(R.id.dashboardAccountStatusConnectedButton).isShown)
    }

    @Test
    fun clientNotesAreReadAndANoteIsAdded() {
        val main = JobsStart.loggedInMain()
        val details = JobsStart.openClient(main, "Harbour Offices", 4)
        val notes = JobsStart.child<ClientDetailsNotesFragment>(details)
        val list = notes.requireView().findViewById<ListView>(R.id.notesList)
        // The seeded client has exactly one note, so the wait is for a count of 1 before its text
        // is checked.
        TestBackend.idleUntil { list.adapter?.count == 1 }
        assertTrue(texts(list.adapter.getView(0, null, list)).contains("Parking behind the building"))

        notes.requireView().findViewById<View>(R.id.btnAddNote).performClick()
        // Adding a note gives an empty row at position 0, which is the row filled and saved next.
        TestBackend.idleUntil { list.adapter.count == 2 }
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        row.findViewById<EditText>(R.id.noteContentEditText).setText("Key at the reception")
        row.findViewById<View>(R.id.saveImage).performClick()
        TestBackend.idleUntil { TestBackend.server.store().notes().any { it.get("nte_content")?.asString == "Key at the reception" } }
        val saved = TestBackend.server.store().notes().first { it.get("nte_content")?.asString == "Key at the reception" }
        // A note on a client is stored with the client's debtor number in nte_primary.
        assertEquals("10001", saved.get("nte_primary").asString)
        TestBackend.idleUntil { texts(list.adapter.getView(0, null, list)).contains("Key at the reception") }
        assertTrue(texts(list.adapter.getView(0, null, list)).contains("Key at the reception"))
    }

    /** Rule: a note the server does not get is reported as not saved and stays in its box, to be saved again. */
    @Test
    fun unsentNoteIsReportedAndSavedAgain() {
        val notes = JobsStart.child<ClientDetailsNotesFragment>(JobsStart.openClient(JobsStart.loggedInMain(), "Schiedam Bakery", 4))
        val list = notes.requireView().findViewById<ListView>(R.id.notesList)
        TestBackend.idleUntil { list.adapter != null }
        notes.requireView().findViewById<View>(R.id.btnAddNote).performClick()
        val row = list.adapter.getView(0, null, list)
        row.findViewById<EditText>(R.id.noteContentEditText).setText("Alarm code at the desk")
        // ServerSocket(0) takes a free port and is closed at once, so ADD_NOTE points at a port
        // with nothing listening and the save fails.
        UrlManager.ADD_NOTE = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort } + "/API/10/notes/add_note.php"
        try {
            ShadowToast.reset()
            row.findViewById<View>(R.id.saveImage).performClick()
            TestBackend.idleUntil { ShadowToast.showedToast(app.getString(R.string.save_note_failed)) }
            assertTrue(ShadowToast.showedToast(app.getString(R.string.save_note_failed)))
        } finally { UrlManager.refreshEndpoints() }
        // The same row is saved again with the usual endpoint; exactly one stored note with that
        // text shows the failed try left nothing behind.
        row.findViewById<View>(R.id.saveImage).performClick()
        TestBackend.idleUntil { texts(list.adapter.getView(0, null, list)).contains("Alarm code at the desk") }
        assertEquals(1, TestBackend.server.store().notes().count { it.get("nte_content")?.asString == "Alarm code at the desk" })
    }

    @Test
    fun aNoteOnAWorkOrderStaysOnThatOrder() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        fun openNotes(order: String): NotesFragment {
            // agendaMenu is given the order's row id and a call to openWorksheetNotes, and the
            // notes dialog is then found by its tag.
            OverviewStart.agendaMenu(gv, rowId(order)) { id, adm -> openWorksheetNotes(id, adm) }
            val notes = gv.parentFragmentManager.findFragmentByTag("NotesFragment") as NotesFragment
            TestBackend.idleUntil { notes.requireView().findViewById<ListView>(R.id.notes_listview).adapter != null }
            return notes
        }
        val notes = openNotes("9001")
        notes.requireView().findViewById<View>(R.id.add_note_button).performClick()
        val list = notes.requireView().findViewById<ListView>(R.id.notes_listview)
        val row = list.adapter.getView(0, null, list)
        row.findViewById<EditText>(R.id.noteContentEditText).setText("Gate code 4411")
        row.findViewById<View>(R.id.saveImage).performClick()
        TestBackend.idleUntil { TestBackend.server.store().notes().any { it.get("nte_content")?.asString == "Gate code 4411" } }
        val saved = TestBackend.server.store().notes().first { it.get("nte_content")?.asString == "Gate code 4411" }
        // A note on a work order is stored with "WO" and the order number in nte_primary, where a
        // client note holds the debtor number.
        assertEquals("WO9001", saved.get("nte_primary").asString)
        notes.dismiss()
        // The condition never holds, so this wait only lets time pass after the dismiss before the
        // dialog for another order is opened.
        TestBackend.idleUntil(300) { false }

        // another of jan's orders does not show it
        val other = openNotes("9002").requireView().findViewById<ListView>(R.id.notes_listview)
        // The list for order 9002 must be empty, so the note on 9001 is not shown there.
        assertEquals(0, other.adapter.count)
    }

    @Test
    fun historyOfTheOrdersCustomerOpensThePdf() {
        val main = OverviewStart.startWithOrders()
        OverviewStart.agendaMenu(main.geschiedenisView!!, rowId("9001")) { id, adm -> openWorksheetHistory(id, adm) }
        // Opening the history starts an activity through the application; its intent is taken here
        // and checked by class name.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(HistoryClientOverviewActivity::class.java.name, next.component!!.className)
        // The activity is built from the captured intent, so it gets the same extras the app sent.
        val history = Robolectric.buildActivity(HistoryClientOverviewActivity::class.java, next).setup().get()
        val list = history.findViewById<ListView>(R.id.historyOverviewList)
        TestBackend.idleUntil { (list.adapter?.count ?: 0) > 0 }
        val row = list.adapter.getView(0, null, list)
        assertTrue(texts(row).contains("Maintenance boiler, replaced relief valve"))
        list.performItemClick(row, 0, 0)
        // Clicking a history row starts a view intent for a PDF, whose URL must end in the file of
        // order 8001.
        val pdf = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertEquals("application/pdf", pdf.type)
        assertTrue(pdf.dataString!!.endsWith("worksheet-8001.pdf"))
        // The back office's PDF of that order: its customer, description and material.
        val text = String(java.net.URL(pdf.dataString).readBytes(), Charsets.ISO_8859_1)
        assertTrue(text, listOf("Harbour Offices BV", "Maintenance boiler, replaced relief valve", "Pressure relief valve 3 bar").all { it in text })
    }
}
