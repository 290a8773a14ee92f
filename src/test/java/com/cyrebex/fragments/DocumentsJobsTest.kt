package com.cyrebex.fragments

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.fragments.OrderSession.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File
import stubserver.CertificateService

/** D13: the Documents tab of a work order: add a file from the device, open it, delete it; fetch a measuring certificate. */
@RunWith(RobolectricTestRunner::class)
class DocumentsJobsTest {
    @Test
    fun addOpenAndDeleteADeviceFile() {
        val mpa = OrderSession.openOrder()
        val detail = OrderSession.openTab(mpa, R.string.documenten)
        val toolbar = detail.findViewById<Toolbar>(R.id.toolbar_top)
        val block = detail.findViewById<LinearLayout>(R.id.documentBlock)
        assertEquals(0, block.childCount)

        // The user picks report.pdf in the system file picker.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream("%PDF-1.4 report".toByteArray()))
        shadowOf(app.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>("report.pdf")))
        })
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_add_document, 0))
        val pick = shadowOf(detail).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        TestBackend.idleUntil { block.childCount == 1 }
        assertEquals("report.pdf", block.getChildAt(0).findViewById<TextView>(R.id.documentName).text)
        assertEquals("report.pdf", MainActivity.edit.documents.single().name)

        // Tapping it and choosing view opens the file in the device's PDF viewer.
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Pdf")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        while (shadowOf(app).nextStartedActivity != null) Unit
        block.getChildAt(0).performClick()
        TestBackend.idleUntil { ShadowDialog.getLatestDialog() != null }
        val choice = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        OrderSession.screen.pause().resume() // back from the viewer

        // A long press offers to delete it; yes removes it.
        block.getChildAt(0).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue("the delete question is shown", dialog !== choice)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.idleUntil { block.childCount == 0 }
        assertEquals(0, block.childCount)
        assertTrue(MainActivity.edit.documents.isEmpty())
    }

    @Test
    fun fetchACertificateForTheOrdersObject() {
        // The certificate service (reached under the host names the app names) holds one for the order's object.
        val service = CertificateService.start(80)
        try {
            val mpa = OrderSession.openOrder()
            val company = MainActivity.helper.bedrijfsID
            service.add(company, "10002", "OBJ-1002", "14-12-2026", "flue-gas-14-12.pdf", "%PDF-1.4 certificate".toByteArray())
            val detail = OrderSession.openTab(mpa, R.string.documenten)
            val block = detail.findViewById<LinearLayout>(R.id.documentBlock)

            // The order has one object, so the date picker opens at once; the user picks 14 December 2026.
            assertTrue(detail.findViewById<Toolbar>(R.id.toolbar_top).menu.performIdentifierAction(R.id.action_proheat, 0))
            @Suppress("DEPRECATION") detail.fragmentManager.executePendingTransactions()
            @Suppress("DEPRECATION") val picker = detail.fragmentManager.findFragmentByTag("TESTO_DATE") as com.wdullaer.materialdatetimepicker.date.DatePickerDialog
            picker.onDayOfMonthSelected(2026, 11, 14)
            picker.view!!.findViewById<android.view.View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()

            // The certificate is fetched and attached to the order.
            TestBackend.idleUntil { block.childCount == 1 }
            assertEquals("flue-gas-14-12.pdf", block.getChildAt(0).findViewById<TextView>(R.id.documentName).text)
            assertEquals("%PDF-1.4 certificate", File(MainActivity.edit.documents.single().url).readText())
        } finally { service.stop() }
    }
}
