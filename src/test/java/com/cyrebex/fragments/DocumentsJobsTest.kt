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
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.fragments.OrderSession.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File
import stubserver.CertificateService

/** The Documents tab of a work order: add a file from the device, open it, delete it; fetch a measuring certificate. */
@RunWith(RobolectricTestRunner::class)
class DocumentsJobsTest {
    /** The user picks [name] in the system file picker from the order's Documents tab [detail]. */
    private fun pickFile(detail: android.app.Activity, name: String, content: String) {
        val block = detail.findViewById<LinearLayout>(R.id.documentBlock)
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(content.toByteArray()))
        shadowOf(app.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>(name)))
        })
        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar_top).menu.performIdentifierAction(R.id.action_add_document, 0))
        val pick = shadowOf(detail).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        TestBackend.idleUntil { block.childCount == 1 }
        assertEquals(name, block.getChildAt(0).findViewById<TextView>(R.id.documentName).text)
    }

    /** The device has a PDF viewer. */
    private fun pdfViewer() {
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Pdf")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @Test
    fun addOpenAndDeleteADeviceFile() {
        val mpa = OrderSession.openOrder()
        val detail = OrderSession.openTab(mpa, R.string.documenten)
        val block = detail.findViewById<LinearLayout>(R.id.documentBlock)
        assertEquals(0, block.childCount)

        pickFile(detail, "report.pdf", "%PDF-1.4 report")
        assertEquals("report.pdf", MainActivity.edit.documents.single().name)

        // Tapping it and choosing view opens the file in the device's PDF viewer.
        pdfViewer()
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

    /** Two different files of the same name stay two documents, each with its own content. */
    @Test
    fun twoDeviceFilesOfTheSameNameKeepTheirOwnContent() {
        val mpa = OrderSession.openOrder()
        val detail = OrderSession.openTab(mpa, R.string.documenten)
        pickFile(detail, "report.pdf", "%PDF-1.4 first report")

        // The user picks another file, also called report.pdf.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/8")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream("%PDF-1.4 second report".toByteArray()))
        shadowOf(app.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>("report.pdf")))
        })
        OrderSession.pause()
        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar_top).menu.performIdentifierAction(R.id.action_add_document, 0))
        val pick = shadowOf(detail).nextStartedActivityForResult
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))

        val docs = MainActivity.edit.documents
        assertEquals(listOf("report.pdf", "report.pdf"), docs.map { it.name })
        assertEquals(listOf("%PDF-1.4 first report", "%PDF-1.4 second report"), docs.map { File(it.url).readText() })
    }

    /** A file added on the device goes up with the order; what the office sends back opens from the stand-in. */
    @Test
    fun aSentDocumentOpensFromItsServerUrl() {
        val mpa = OrderSession.openOrder()
        try {
            pickFile(OrderSession.openTab(mpa, R.string.documenten), "site-plan.pdf", "%PDF-1.4 site plan")

            // The user closes the order, starts the app again and refreshes: the order goes up with its file and comes back as the office holds it.
            mpa.finish()
            OrderSession.screen.pause().stop().destroy()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            TestBackend.idleUntil { main.geschiedenisView?.view != null }
            main.geschiedenisView!!.onOptionsItemSelected(RoboMenuItem(R.id.action_vernieuwen))
            fun row() = DatabaseHelper.getWorksheetById(app, "9002")
            fun url() = DatabaseHelper.DatabaseToWorksheet(app, row())?.documents?.singleOrNull()?.url.orEmpty()
            TestBackend.idleUntil { url().startsWith(TestBackend.server.baseUrl()) }
            assertTrue(url(), url().startsWith(TestBackend.server.baseUrl() + "files/"))

            // Opened again, the document downloads from there and opens in the viewer.
            while (shadowOf(app).nextStartedActivity != null) Unit
            main.geschiedenisView!!.openWorksheet(row().toLong(), "1001")
            val again = JobsStart.started(com.cyrebex.activities.MultiPaneActivity::class.java)
            val block = OrderSession.openTab(again, R.string.documenten).findViewById<LinearLayout>(R.id.documentBlock)
            pdfViewer()
            block.getChildAt(0).performClick()
            TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
            assertEquals("%PDF-1.4 site plan", File(MainActivity.edit.documents.single().url).readText())
        } finally {
            // The other tests start from the order without files, on a new device (once this one has saved what it holds).
            TestBackend.idleUntil(3000) { false }
            DatabaseHelper.unsetInstance()
            TestBackend.server.store().worksheet("9002").remove("documents")
        }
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
