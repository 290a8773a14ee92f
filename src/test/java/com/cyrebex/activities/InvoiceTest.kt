/*
 * Exercises the invoice screen end to end. invoiceScreen finishes an order with one material as to
 * be invoiced, runs a sync, waits for the app to start InvoiceActivity, and walks the first-use
 * tour with real taps. Assertions read both the screen and the backend store's record of the same
 * invoice, which shown() finds by the invoice id the activity holds. tap sends touches through the
 * window, so whatever lies on top receives them, and inDialogs searches from the decor view rather
 * than the content view. payWith builds on invoiceScreen: it sends the invoice and picks an entry
 * of the payment grid by position.
 */
package com.cyrebex.activities

import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.data.Helper
import com.cyrebex.data.SyncManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The invoice screen the app opens after an order is handed in as to be invoiced. */
@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    /**
     * A getter, so each use reads the backend's current store.
     */
    private val store get() = TestBackend.server.store()

    /** jan finishes order [id] with one material as "to be invoiced"; the upload generates the invoice. */
    private fun invoiceScreen(id: String): InvoiceActivity {
        val main = WorkOrderStart.loggedInMain()
        val mpa = WorkOrderStart.open(main, id)
        // The material is added to the shared edit state before finishing, so the order carries
        // one line of 2 × 25.0.
        MainActivity.edit.materials.add(MaterialListItem("CV-002", "Pressure relief valve 3 bar", 2.0, 25.0, "pcs"))
        WorkOrderStart.finish(mpa, R.id.recapInvoiceBtn)
        // The invoice exists only after the sync uploads the finished order; the test waits for
        // the app to start InvoiceActivity and builds it from that same intent.
        SyncManager.startSync(main)
        val app = WorkOrderStart.app
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == InvoiceActivity::class.java.name }
        val a = Robolectric.buildActivity(InvoiceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // First use: the tour points at the title, the balance, the buttons and the lines in turn; the user taps each.
        TestBackend.pass(1000)
        // The title is the first TextView found in the toolbar's tree, searched depth first.
        val title = find(a.findViewById(R.id.toolbar)) { it is TextView }!!
        // invoiceLines appears twice in the steps, so the tour is expected to return to it. Each
        // tap lands on whatever lies on top at that view's centre.
        for (v in listOf(title) + listOf(R.id.totalBalance, R.id.addLine, R.id.invoiceLines, R.id.sendInvoice, R.id.registerTransaction, R.id.invoiceLines).map { a.findViewById<View>(it) }) tap(a, v)
        assertTrue("the tour ends after a tap on each step", Helper.isInvoiceTutorialFinished(a))
        return a
    }

    /** A finger on the screen at the middle of [v]: whatever lies on top there gets the tap, as on a device. */
    private fun tap(a: InvoiceActivity, v: View) {
        // These are screen coordinates of the view's top-left corner; adding half the size gives
        // the centre, so a view at (20, 300) sized 200x50 is touched at (120, 325).
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
        // One second passes after every tap so the next tour step or dialog can show.
        TestBackend.pass(1000)
    }

    /** The stand-in's record of the invoice on screen. */
    private fun shown() = store.invoices().first { it.get("inv_id").asString == InvoiceActivity.invoice.invId }

    /**
     * T is inferred at the call site, so a view of another type fails only where it is used.
     */
    private fun <T : View> inDialogs(a: InvoiceActivity, id: Int): T = a.window.decorView.findViewById(id)

    /**
     * Fills each field, taps the confirm button, then waits until done holds.
     */
    private fun confirm(a: InvoiceActivity, fields: Map<Int, String>, done: () -> Boolean) {
        fields.forEach { (id, v) -> inDialogs<EditText>(a, id).setText(v) }
        tap(a, inDialogs(a, R.id.footer_confirm_button))
        TestBackend.idleUntil(done = done)
    }

    @Test
    fun invoiceLinesTotalsAddLineAndSend() {
        val a = invoiceScreen("9002")
        val inv = shown()
        assertEquals(1, a.findViewById<LinearLayout>(R.id.invoiceLines).childCount)
        // Both decimal separators are accepted, so the check holds whichever locale formats the
        // total.
        assertTrue(a.findViewById<TextView>(R.id.totalBalance).text.contains("60.50") || a.findViewById<TextView>(R.id.totalBalance).text.contains("60,50"))
        tap(a, a.findViewById(R.id.addLine))
        // A line's quantity field only accepts whole numbers.
        assertEquals("whole quantity only", InputType.TYPE_CLASS_NUMBER, inDialogs<EditText>(a, R.id.iln_amount).inputType)
        confirm(a, mapOf(R.id.iln_description to "Call-out fee", R.id.iln_amount to "1", R.id.iln_price to "40", R.id.iln_vatpercentage to "21", R.id.iln_discount to "0")) {
            a.findViewById<LinearLayout>(R.id.invoiceLines).childCount == 2
        }
        // inv was read before the line was added, so this check relies on the store updating that
        // same object in place.
        assertEquals(2, inv.getAsJsonArray("iln_lines").size())
        tap(a, a.findViewById(R.id.sendInvoice))
        // The register-payment button becoming visible marks the send as done.
        TestBackend.idleUntil { a.findViewById<View>(R.id.registerTransaction).visibility == View.VISIBLE }
        assertEquals("sent", inv.get("inv_status").asString)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.registerTransaction).visibility)
    }

    /** Sends the invoice of order [id], then picks payment type [type] from the register-payment grid. */
    private fun payWith(id: String, type: Int): Pair<InvoiceActivity, com.google.gson.JsonObject> {
        val a = invoiceScreen(id)
        val inv = shown()
        a.findViewById<View>(R.id.sendInvoice).performClick()
        TestBackend.idleUntil { a.findViewById<View>(R.id.registerTransaction).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.registerTransaction).performClick()
        // A condition that is never true just lets 500 ms pass, so the payment grid can appear.
        TestBackend.idleUntil(500) { false }
        // The grid is the first AbsListView found in the window's tree.
        val grid = find(a.window.decorView) { it is AbsListView } as AbsListView
        // type serves as both position and id; in these tests 1 is the entry recorded as CASH and
        // 2 the card entry.
        grid.performItemClick(grid.adapter.getView(type, null, grid), type, type.toLong())
        TestBackend.idleUntil(1000) { false }
        return a to inv
    }

    @Test
    fun manualPaymentOnASentInvoice() {
        val (a, inv) = payWith("9006", 1)
        // Unlike a line's quantity, the payment amount accepts decimals.
        assertEquals("decimal number only", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, inDialogs<EditText>(a, R.id.int_amount).inputType)
        // The wait ends once the backend has recorded one transaction on this invoice.
        confirm(a, mapOf(R.id.int_amount to "60.50", R.id.int_description to "Paid in cash")) { inv.getAsJsonArray("transactions").size() == 1 }
        assertEquals("CASH", inv.getAsJsonArray("transactions")[0].asJsonObject.get("int_type").asString)
        assertEquals("PAYED", inv.get("inv_status").asString)
        TestBackend.idleUntil { a.findViewById<View>(R.id.invoicePayed).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.invoicePayed).visibility)
    }

    @Test
    fun cardPaymentWithoutReaderLeavesInvoiceUnpaid() {
        val (a, inv) = payWith("9003", 2)
        // Without a card reader the app reports through a toast; the wait ends at the first toast
        // shown.
        TestBackend.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not made"))
        // No transaction is recorded, the invoice stays sent, and registering a payment is still
        // offered.
        assertEquals(0, inv.getAsJsonArray("transactions").size())
        assertEquals("sent", inv.get("inv_status").asString)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.registerTransaction).visibility)
    }

    /**
     * Depth first: returns the view itself if it matches, otherwise the first match among its
     * children in order. It gives null when nothing matches or a non-matching view is not a group.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }
}
