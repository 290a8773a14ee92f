/*
 * Checks equipment booking on one work order through its Resources tab, against the worksheet kept
 * in the local database. Adding goes through MaterieelSearchDialog, which the tab starts for a
 * result. The test builds that screen with the same intent and, after the pick, hands its result
 * back to the host with receiveResult. Each booking or removal is then checked in two places:
 * MainActivity.edit.workResources in memory, and the WorkResources column of the WORKSHEETS row
 * for worksheet "9002", which stored() reads. The search result has to be delivered before the
 * tab's overview list can show the booked item.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MaterialHoursStart
import com.cyrebex.activities.MaterialHoursStart.app
import com.cyrebex.data.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Resources tab of an order: book the pipe press tool on it, open it and delete it there, book it and take it off again. */
@RunWith(RobolectricTestRunner::class)
class ResourcesJobsTest {
    @Test
    fun addOpenAndRemoveAResource() {
        // Signs in through MaterialHoursStart.loginJan(), opens the order, and then opens its
        // equipment tab by the menu string; the returned host is a FragmentActivity.
        val order = MaterialHoursStart.openOrder(MaterialHoursStart.loginJan())
        val host = MaterialHoursStart.openTab(order, R.string.secondary_menu_materieel) as FragmentActivity
        // The floating button does not open the search itself; it starts an activity for result,
        // which is read back from the shadow on the next line.
        host.findViewById<View>(R.id.addMaterieelFloatingButton).performClick()
        val searchIntent = shadowOf(host).nextStartedActivityForResult
        val search = Robolectric.buildActivity(MaterieelSearchDialog::class.java, searchIntent.intent).setup().get()
        val found = search.findViewById<ListView>(R.id.materieelList)
        // The adapter items are WorkorderObject instances, so the search list is compared by
        // objCode; exactly one code is expected.
        val codes = (0 until found.adapter.count).map { (found.adapter.getItem(it) as com.cyrebex.objects.WorkorderObject).objCode }
        assertEquals(listOf("RES-01"), codes)
        // Tapping row 0 books the resource at once: memory and database both hold it before the
        // search result reaches the tab.
        found.performItemClick(null, 0, 0)
        assertEquals(listOf("RES-01"), MainActivity.edit.workResources)
        // The worksheet's id, as text, is the _id that stored() queries.
        val row = DatabaseHelper.getWorksheetById(app, "9002").toString()
        assertTrue(stored(row).contains("RES-01"))
        // Without this hand-back the overview list would not learn of the booking and would stay
        // empty.
        shadowOf(host).receiveResult(searchIntent.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)

        val list = host.findViewById<ListView>(R.id.materieelOverviewList)
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        // Runs the fragment transaction the row tap queued, so the detail view exists before its
        // code field is read.
        host.supportFragmentManager.executePendingTransactions()
        assertEquals("RES-01", host.findViewById<TextView>(R.id.materieelDetailCode).text.toString())
        // Delete equipment in the details: they close, and the tab's list no longer shows it
        host.findViewById<View>(R.id.deleteMaterialContainer).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the main-thread work queued by the confirm button run before the results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MainActivity.edit.workResources.isEmpty())
        // After the delete the adapter can be null, which counts here as zero rows.
        assertEquals(0, list.adapter?.count ?: 0)
        // booked again, then taken off with a long press
        TestBackend.pass()
        host.findViewById<View>(R.id.addMaterieelFloatingButton).performClick()
        val again = shadowOf(host).nextStartedActivityForResult
        val secondSearch = Robolectric.buildActivity(MaterieelSearchDialog::class.java, again.intent).setup().get()
        secondSearch.findViewById<ListView>(R.id.materieelList).performItemClick(null, 0, 0)
        shadowOf(host).receiveResult(again.intent, shadowOf(secondSearch).resultCode, shadowOf(secondSearch).resultIntent)
        assertEquals(1, list.adapter.count)
        // Calls the long-press listener directly for position 0, the only booked row.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MainActivity.edit.workResources.isEmpty())
        // The same _id is read again; the column must no longer hold the code.
        assertTrue(!stored(row).contains("RES-01"))
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.materieelEmptyView).visibility)
    }

    /**
     * Reads the raw WorkResources text for one _id; moveToFirst assumes the row exists, orEmpty
     * turns a null column into "", and use closes the cursor.
     */
    private fun stored(row: String): String =
        DatabaseHelper.getInstance(app)!!.readableDatabase.rawQuery("SELECT WorkResources FROM WORKSHEETS WHERE _id = ?", arrayOf(row))
            .use { it.moveToFirst(); it.getString(0).orEmpty() }
}
