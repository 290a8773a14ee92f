/*
 * Exercises the Overview screen under Robolectric the way a signed-in user drives it: refresh from
 * the options menu or toolbar, agenda and list modes, search and column sort, the agenda row's
 * menu actions, and scan results. Each test starts from OverviewStart, which signs the test user
 * in and restarts MainActivity; most then refresh so the user's orders are downloaded into the
 * local WORKSHEETS table. Assertions read that table through OverviewStart's SQL helpers, the test
 * server's store, or the activities Robolectric records as started. Each check waits with
 * TestBackend.idleUntil first, because syncs and screen updates finish after the triggering call
 * returns.
 */
package com.cyrebex.fragments

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.ScannedObjectWorkorderOverviewDialog
import com.cyrebex.adapters.WerkbonnenAdapter
import com.github.tibolte.agendacalendarview.CalendarManager
import com.github.tibolte.agendacalendarview.agenda.AgendaView
import com.handmark.pulltorefresh.library.PullToRefreshListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Tests from the Overview screen a signed-in user starts on. */
@RunWith(RobolectricTestRunner::class)
class OverviewJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A refresh's sync ends in this test's app, not in the next test's (it starts the upload from its result). */
    @After fun syncDone() = TestBackend.backgroundDone()

    /**
     * A refresh must store all three orders 9001 to 9003, while 9009 and 8001 must not be stored
     * at all.
     */
    @Test
    fun refreshDownloadsTheOrdersOfTheUser() {
        val main = OverviewStart.startAsJan()
        main.geschiedenisView!!.onOptionsItemSelected(RoboMenuItem(R.id.action_vernieuwen))
        TestBackend.idleUntil { OverviewStart.orderCount("worksheetid IN ('9001','9002','9003')") == 3 }
        assertEquals(3, OverviewStart.orderCount("worksheetid IN ('9001','9002','9003')"))
        assertEquals(0, OverviewStart.orderCount("worksheetid IN ('9009','8001')"))
    }

    @Test
    fun refreshFromTheToolbarMenuDownloadsTheOrders() {
        val main = OverviewStart.startAsJan()
        // The month header starts folded away under the toolbar.
        val bar = main.findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appBarLayout)
        // A fully folded AppBarLayout has its top at minus its total scroll range. The next line
        // rules out a range of 0, where top 0 would equal -0 and the check would pass without
        // anything being folded.
        assertEquals(-bar.totalScrollRange, bar.top)
        assertTrue(bar.totalScrollRange > 0)
        val toolbar = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // Waits until the refresh item is present in the toolbar's own menu before reading its
        // icon or running it.
        TestBackend.idleUntil { toolbar.menu.findItem(R.id.action_vernieuwen) != null }
        assertTrue(toolbar.menu.findItem(R.id.action_vernieuwen).icon is android.graphics.drawable.Animatable)
        // performIdentifierAction is true only when the item is found and run. This proves the
        // toolbar path reaches the refresh handler, not just that the item exists.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_vernieuwen, 0))
        // This sync gets an explicit limit of 20000 instead of the default one.
        TestBackend.idleUntil(20000) { OverviewStart.orderCount("worksheetid IN ('9001','9002','9003')") == 3 }
        assertEquals(3, OverviewStart.orderCount("worksheetid IN ('9001','9002','9003')"))
    }

    @Test
    fun agendaShowsTodaysOrderWithItsCustomer() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        // agendaEvent renders the order's row through the agenda adapter. texts flattens every
        // TextView in that row, so containsAll matches the type and address lines in any order.
        val (event, row) = OverviewStart.agendaEvent(gv, OverviewStart.rowId("9001"))!!
        assertTrue(texts(row).containsAll(listOf("Type: Maintenance", "Industrieweg 40  3044 AS Rotterdam")))
        // The administration stored on the event is what agendaMenu passes to each row callback as
        // its second argument.
        assertEquals("1001", event.administration)
    }

    @Test
    fun listModeSearchesTheOrders() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        // Switches from agenda to list. The wait needs the list to be shown, laid out with a real
        // height, and holding at least four orders in the shared adapter.
        gv.onOptionsItemSelected(RoboMenuItem(R.id.action_show_list))
        val list = gv.requireView().findViewById<PullToRefreshListView>(R.id.GeschiedenisList)
        TestBackend.idleUntil { list.isShown && list.height > 0 && WerkbonnenAdapter.getInstance(gv.activity).count >= 4 }
        assertTrue(list.isShown && list.height > 0)
        assertTrue(!gv.requireView().findViewById<android.view.View>(R.id.agenda_calendar_view).isShown)
        val all = WerkbonnenAdapter.getInstance(gv.activity).count
        assertTrue(all >= 4)
        // The search box filters the same adapter. With the downloaded data, exactly one order
        // matches this word.
        gv.requireView().findViewById<EditText>(R.id.searchWorkorderInput).setText("thermostat")
        TestBackend.idleUntil { WerkbonnenAdapter.getInstance(gv.activity).count == 1 }
        assertEquals(1, WerkbonnenAdapter.getInstance(gv.activity).count)
        // Clearing the search brings back every order, which the count check after the sort taps
        // confirms.
        gv.requireView().findViewById<EditText>(R.id.searchWorkorderInput).setText("")
        val header = gv.requireView().findViewById<android.widget.LinearLayout>(R.id.GeschiedenisHeaderRow).getChildAt(0)
        // right < left + 1 means the first header cell ends at or before the point where the
        // second one starts. For example, right 200 and left 200 passes, but right 201 fails, so
        // the cells must not overlap.
        assertTrue(header.isShown && header.right < gv.requireView().findViewById<android.widget.LinearLayout>(R.id.GeschiedenisHeaderRow).getChildAt(1).left + 1)
        // Each header tap flips the sort kept in MainActivity.helper.orderClause: the first tap
        // gives ASC, the second DESC, and the row count stays the same.
        header.performClick()
        assertTrue(MainActivity.helper.orderClause.endsWith(" ASC"))
        header.performClick()
        assertTrue(MainActivity.helper.orderClause.endsWith(" DESC"))
        assertEquals(all, WerkbonnenAdapter.getInstance(gv.activity).count)
        // tapping the first row opens that row's order (the list counts its loading header)
        val first = WerkbonnenAdapter.getInstance(gv.activity).getItem(0) as android.database.Cursor
        val firstRow = first.getLong(first.getColumnIndex("_id"))
        // The ListView counts its header views before the adapter rows. Adapter row 0 therefore
        // sits at position headerViewsCount, so the click uses that count as its position.
        list.refreshableView.performItemClick(null, list.refreshableView.headerViewsCount, 0)
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // MainActivity.edit holds the order being opened. Its worksheet_id must map back to the
        // _id read from the first adapter row.
        assertEquals(firstRow, OverviewStart.rowId(MainActivity.edit.worksheet_id))
    }

    @Test
    fun typeAndCommentColumnsCarryTheirOwnHeaders() {
        // The first start signs in and is finished, so the table config below is set before the
        // next MainActivity builds its header row.
        OverviewStart.startAsJan().finish()
        // Keeps only the type and comment entries of the full table list as the default column
        // config.
        MainActivity.helper.setDefaultTableConfig(com.cyrebex.objects.TableListRow.getTableList(app).filter { it.databaseName in listOf("work.typeOfWork", "work.comment") })
        val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idleUntil { main.geschiedenisView?.view != null }
        val header = main.geschiedenisView!!.requireView().findViewById<android.widget.LinearLayout>(R.id.GeschiedenisHeaderRow)
        // texts returns the header's TextViews in child order, so both headers must appear in
        // exactly this order.
        assertEquals(listOf(app.getString(R.string.tableType), app.getString(R.string.Comment)), texts(header))
    }

    @Test
    fun searchTypedWithALeadingSpaceStillFindsTheOrder() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        gv.onOptionsItemSelected(RoboMenuItem(R.id.action_show_list))
        TestBackend.idleUntil { WerkbonnenAdapter.getInstance(gv.activity).count >= 4 }
        val search = gv.requireView().findViewById<EditText>(R.id.searchWorkorderInput)
        // A lone space is entered first, then the word with that space in front, as if typed. The
        // filter must still find the one matching order.
        search.setText(" ")
        search.setText(" thermostat")
        TestBackend.idleUntil { WerkbonnenAdapter.getInstance(gv.activity).count == 1 }
        assertEquals(1, WerkbonnenAdapter.getInstance(gv.activity).count)
    }

    @Test
    fun openingAnOrderFromTheAgendaLoadsIt() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        // agendaMenu runs the row's callback just as its ⋮ menu item would. Opening the order sets
        // MainActivity.edit and starts MultiPaneActivity.
        OverviewStart.agendaMenu(gv, OverviewStart.rowId("9002")) { id, adm -> openWorksheet(id, adm) }
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("9002", MainActivity.edit.worksheet_id)
        assertEquals(com.cyrebex.activities.MultiPaneActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletingAnOrderRemovesItFromTheDevice() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        // Deleting asks for confirmation first. The positive button of the latest dialog confirms
        // it.
        OverviewStart.agendaMenu(gv, OverviewStart.rowId("9003")) { id, adm -> deleteWorksheet(id, adm) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.idleUntil { OverviewStart.orderCount("worksheetid='9003'") == 0 }
        assertEquals(0, OverviewStart.orderCount("worksheetid='9003'"))
    }

    @Test
    fun aNewSelectionDeletesOnlyTheOrdersSelectedThen() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        val list = gv.requireView().findViewById<AgendaView>(R.id.agenda_view).agendaListView
        // Turns an order id into its index in the calendar's event list, which is the position
        // setItemChecked expects.
        fun select(id: String) = list.setItemChecked(CalendarManager.getInstance().events.indexOfFirst { it.id == OverviewStart.rowId(id) }, true)
        select("9002")
        // Finishing the action mode ends the first selection. Only 9003 is selected when delete
        // runs, so 9002 must remain stored.
        gv.actionMode!!.finish()
        select("9003")
        gv.actionMode!!.menu.performIdentifierAction(R.id.item_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.idleUntil { OverviewStart.orderCount("worksheetid='9003'") == 0 }
        assertEquals(0, OverviewStart.orderCount("worksheetid='9003'"))
        assertEquals(1, OverviewStart.orderCount("worksheetid='9002'"))
    }

    @Test
    fun callingTheCustomerOpensTheDialer() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        // Calling starts the dialer without a dialog, with a tel: URI as its data.
        OverviewStart.agendaMenu(gv, OverviewStart.rowId("9001")) { id, adm -> callWorksheet(id, adm) }
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertTrue(dial.data.toString().startsWith("tel:"))
    }

    @Test
    fun navigatingToTheCustomerOpensTheRoute() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        // Routing shows a dialog first. Its negative button here leads to a navigation intent for
        // the customer's address.
        OverviewStart.agendaMenu(gv, OverviewStart.rowId("9001")) { id, adm -> routeWorksheet(id, adm) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val route = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        assertTrue(route.data.toString().startsWith("google.navigation:q=Industrieweg 40"))
    }

    @Test
    fun returningAnOrderHandsItBackToTheAdhocPool() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        // A later order of this week that the agenda lists
        TestBackend.idleUntil { OverviewStart.orderCount("worksheetid IN ('9004','9005','9006')") == 3 }
        // agendaEvent returns null for orders the agenda does not list, so first picks one of 9004
        // to 9006 that it shows.
        val order = listOf("9004", "9005", "9006").first { OverviewStart.agendaEvent(gv, OverviewStart.rowId(it)) != null }
        OverviewStart.agendaMenu(gv, OverviewStart.rowId(order)) { id, adm -> setBackToAdhoc(id, adm) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The order is read back from the test server's store. Returning it to the pool must clear
        // its EmployeeNr there and show the confirmation toast.
        val ws = TestBackend.server.store().worksheet(order)
        TestBackend.idleUntil { ws.get("EmployeeNr").asString == "" && org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.adhoc_resetted)) }
        assertEquals("", ws.get("EmployeeNr").asString)
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(app.getString(R.string.adhoc_resetted)))
    }

    @Test
    fun descriptionIsShownAndInternalMemoIsSaved() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        val row = OverviewStart.rowId("9001")
        OverviewStart.agendaMenu(gv, row) { id, adm -> openWorksheetDescription(id, adm) }
        // The description and the memo open as dialog fragments under the same tag
        // WorkDescriptionFragment.
        val desc = gv.parentFragmentManager.findFragmentByTag("WorkDescriptionFragment") as DialogFragment
        assertTrue(texts(desc.dialog!!.window!!.decorView).any { it.contains("Annual maintenance of the boiler") })
        desc.dismiss()
        // The condition is never true, so this waits out the full 300 limit. That lets the
        // dismissed dialog go away before the memo opens under the same tag.
        TestBackend.idleUntil(300) { false }
        OverviewStart.agendaMenu(gv, row) { id, adm -> openInternalWorksheetDescription(id, adm) }
        val memo = gv.parentFragmentManager.findFragmentByTag("WorkDescriptionFragment") as DialogFragment
        val dialog = memo.dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.internalWorkDescription)!!.setText("Spare pump is in the van")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button saves the typed text into InternalWorkDescription of order 9001.
        TestBackend.idleUntil { OverviewStart.value("SELECT InternalWorkDescription FROM WORKSHEETS WHERE worksheetid='9001'") == "Spare pump is in the van" }
        assertEquals("Spare pump is in the van", OverviewStart.value("SELECT InternalWorkDescription FROM WORKSHEETS WHERE worksheetid='9001'"))
    }

    /** The memo dialog keeps its order when the screen is turned: the text is saved on that order, not on the open order. */
    @Test
    fun internalMemoTypedBeforeTurningTheScreenIsSavedOnItsOrder() {
        val main = OverviewStart.startWithOrders()
        OverviewStart.agendaMenu(main.geschiedenisView!!, OverviewStart.rowId("9001")) { id, adm -> openInternalWorksheetDescription(id, adm) }
        // recreate rebuilds the activity as a screen turn does. The dialog is then taken as the
        // latest one shown, not through the fragment found before.
        main.recreate()
        TestBackend.idleUntil(500) { false }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.internalWorkDescription)!!.setText("Key at the reception")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.idleUntil { OverviewStart.value("SELECT InternalWorkDescription FROM WORKSHEETS WHERE worksheetid='9001'") == "Key at the reception" }
        assertEquals("Key at the reception", OverviewStart.value("SELECT InternalWorkDescription FROM WORKSHEETS WHERE worksheetid='9001'"))
    }

    @Test
    fun scanningAnObjectsQrOpensItsOrders() {
        val gv = OverviewStart.startWithOrders().geschiedenisView!!
        // Delivers a scan as a result for request code 2 with RESULT_OK. The serial is looked up,
        // and the started dialog gets objectCode OBJ-1002.
        gv.onActivityResult(2, android.app.Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "https://scan-host.example/qr.php?obj_serialnumber=TQ30-11002"))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ScannedObjectWorkorderOverviewDialog::class.java.name, next.component!!.className)
        assertEquals("OBJ-1002", next.getStringExtra("objectCode"))
        // The dialog activity is built from the captured intent, and its list must show exactly
        // one order for that object.
        val dialog = org.robolectric.Robolectric.buildActivity(ScannedObjectWorkorderOverviewDialog::class.java, next).setup().get()
        TestBackend.idleUntil { dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.workOrderRecyclerView).adapter?.itemCount == 1 }
        assertEquals(1, dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.workOrderRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun scanningAnUnknownObjectSaysItIsNotFound() {
        val gv = OverviewStart.startAsJan().geschiedenisView!!
        // An unknown serial shows this toast and starts no activity.
        gv.onActivityResult(2, android.app.Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "https://scan-host.example/qr.php?obj_serialnumber=NO-SUCH-1"))
        assertEquals("Object niet gevonden of gekoppeld aan huidige klant", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    /**
     * Collects the text of every TextView under v, depth first in child order. Views that are
     * neither TextViews nor groups add nothing.
     */
    private fun texts(v: android.view.View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
