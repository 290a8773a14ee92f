package com.cyrebex.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.AddFormOverviewActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.ShowFormActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.OrderSession.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.TestoDevice
import com.github.angads25.filepicker.controller.DialogSelectionListener
import com.github.angads25.filepicker.view.FilePickerDialog
import java.io.File

/** The Forms tab: add a form, fill it, validate its required fields, save it, preview its PDF, import measurements from the device and from a file. */
@RunWith(RobolectricTestRunner::class)
class FormsJobsTest {
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun field(form: ShowFormActivity, cid: String): View = form.findViewById<ViewGroup>(R.id.contentContainer).findViewWithTag<View>(cid)

    /** The Forms tab of order 9002, where the user adds the form [title] from the forms the back office sent. */
    private fun addForm(title: String): Pair<androidx.fragment.app.FragmentActivity, ShowFormActivity> {
        val mpa = OrderSession.openOrder()
        val detail = OrderSession.openTab(mpa, R.string.secondary_menu_forms)
        detail.findViewById<View>(R.id.addFormsFloatingButton).performClick()
        val pick = JobsStart.started(AddFormOverviewActivity::class.java)
        rows(pick.findViewById(R.id.overviewAddFormsList)).first { it.findViewById<android.widget.TextView>(R.id.title).text == title }.performClick()
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        return detail to JobsStart.started(ShowFormActivity::class.java)
    }

    /** The app asks which measurement the reading is; the user ticks the first and confirms. */
    private fun firstMeasurement() {
        TestBackend.idleUntil { ShadowDialog.getLatestDialog().let { it is android.app.AlertDialog && it !is android.app.ProgressDialog } }
        val chooser = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        chooser.listView.performItemClick(chooser.listView.getChildAt(0), 0, 0)
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.idleUntil { !chooser.isShowing }
    }

    @Test
    fun addFillValidateSaveAndPreviewAForm() {
        // Add: the user picks the service checklist.
        val (detail, form) = addForm("Boiler service checklist")
        val menu = form.findViewById<Toolbar>(R.id.showFormToolbar).menu

        // Validate: the required fields are still empty.
        menu.performIdentifierAction(R.id.action_validate, 0)
        assertEquals(app.getString(R.string.form_errors_found), ShadowToast.getTextOfLatestToast())

        // Fill in: the required yes/no question answered Yes, CO2 read from the analyser over Wi-Fi, a remark.
        buttons(field(form, "c2")).first { it.text == "Yes" }.performClick()
        val device = TestoDevice.start(55000)
        try {
            Helper.testoDeviceType(app, "Testo 320/330 LX")
            OrderSession.pause()
            menu.performIdentifierAction(R.id.action_input_from_cloud, 0)
            TestBackend.idleUntil { device.fetched.get() > 0 }
            firstMeasurement()
            assertEquals(1, device.fetched.get())
        } finally { device.stop() }
        assertEquals("9.1", field(form, "CO2_1").findViewById<EditText>(R.id.extraElementEditText).text.toString())
        field(form, "c4").findViewById<EditText>(R.id.extraElementEditText).setText("Flue checked")
        OrderSession.pause()
        menu.performIdentifierAction(R.id.action_validate, 0)
        assertEquals(app.getString(R.string.form_no_errors_found), ShadowToast.getTextOfLatestToast())

        // Save: closing the form stores it on the order.
        form.onBackPressed()
        val saved = MainActivity.edit.WORKSHEET_FORM.single()
        assertEquals("SERVICE", saved.code)
        assertTrue(saved.data.contains("Flue checked"))
        val stored = DatabaseHelper.DatabaseToWorksheet(app, MainActivity.edit.databaseId.toInt())
        assertTrue(stored!!.WORKSHEET_FORM.single().data.contains("9.1"))

        // Preview: the order is sent and the back office's PDF of the form opens.
        OrderSession.pause()
        while (shadowOf(app).nextStartedActivity != null) Unit
        detail.findViewById<Toolbar>(R.id.toolbar_top).menu.performIdentifierAction(R.id.action_preview_form, 0)
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val pdf = shadowOf(app).nextStartedActivity
        assertEquals("application/pdf", pdf.type)
        assertTrue(pdf.data.toString(), pdf.data.toString().startsWith(TestBackend.server.baseUrl() + "files/"))
        val text = String(java.net.URL(pdf.dataString).readBytes(), Charsets.ISO_8859_1)
        assertTrue(text, "Boiler service checklist" in text && "Burner cleaned: Yes" in text && "9.1" in text && "Remarks: Flue checked" in text)
    }

    /** A device without a PDF viewer: the preview of an order's form says it cannot be shown, and the app stays open. */
    @Test
    fun previewWithoutAPdfViewerSaysSo() {
        val main = com.cyrebex.activities.LoginSteps.signedIn()
        TestBackend.backgroundDone()
        val store = TestBackend.server.store()
        val order = store.worksheet("9003")
        synchronized(store) { order.add("Form", com.google.gson.JsonParser.parseString("""[{"row_id":"1","code":"SERVICE","name":"Boiler service checklist"}]""")) }
        try {
            shadowOf(app).checkActivities(true)
            com.cyrebex.asynctasks.GetPDFPreview(main, true, null, "9003").execute()
            TestBackend.idleUntil { ShadowToast.showedToast(app.getString(R.string.preview_cant_shown)) }
            assertTrue(ShadowToast.showedToast(app.getString(R.string.preview_cant_shown)))
        } finally {
            shadowOf(app).checkActivities(false)
            synchronized(store) { order.remove("Form") }
        }
    }

    /** Previewing one form of an order that holds several opens that form's PDF only. */
    @Test
    fun previewOfOneFormOpensOnlyThatForm() {
        val main = com.cyrebex.activities.LoginSteps.signedIn()
        TestBackend.backgroundDone()
        val store = TestBackend.server.store()
        val order = store.worksheet("9003")
        synchronized(store) { order.add("Form", com.google.gson.JsonParser.parseString("""[{"row_id":"1","code":"SERVICE","name":"Boiler service checklist"},{"row_id":"2","code":"DELIVERY","name":"Delivery note"}]""")) }
        try {
            while (shadowOf(app).nextStartedActivity != null) Unit
            com.cyrebex.asynctasks.GetPDFPreview(main, true, "DELIVERY", "9003").execute()
            TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val opened = generateSequence { shadowOf(app).nextStartedActivity }.map { it.dataString }.toList()
            assertEquals(listOf(TestBackend.server.baseUrl() + "files/form-9003-1-DELIVERY.pdf"), opened)
        } finally {
            synchronized(store) { order.remove("Form") }
        }
    }

    /** The radio buttons of a form field. */
    private fun buttons(v: View): List<android.widget.RadioButton> = when (v) {
        is android.widget.RadioButton -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts the form screen shows. */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is android.widget.TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    @Test
    fun everyFieldKindIsBuiltAndARequiredChoiceMustBeMade() {
        val form = addForm("Installation record").second

        val shown = texts(form.findViewById(R.id.contentContainer)).joinToString("|")
        for (label in listOf("Installation", "Tested under pressure", "Installed on", "Handed over at", "Start time", "Check the flue before use",
                "Gas type", "Readings", "Photo of the type plate", "Customer signature", "Pressure (bar)", "Serial number", "Valve"))
            assertTrue("$label shown in $shown", shown.contains(label))
        assertTrue(shown.contains("Hall"))

        // The radio choice is required: without it the form has errors; with it, none.
        val menu = form.findViewById<Toolbar>(R.id.showFormToolbar).menu
        menu.performIdentifierAction(R.id.action_validate, 0)
        assertEquals(app.getString(R.string.form_errors_found), ShadowToast.getTextOfLatestToast())
        buttons(field(form, "a2")).first { it.text == "Yes" }.performClick()
        OrderSession.pause()
        menu.performIdentifierAction(R.id.action_validate, 0)
        assertEquals(app.getString(R.string.form_no_errors_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importMeasurementsFromAFile() {
        // The analyser's export lies in the app's Testo folder.
        val export = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Testo/reading.json")
        export.parentFile!!.mkdirs()
        export.writeText(TestoDevice.READING.replace("9.1", "8.754"))
        val form = addForm("Boiler service checklist").second

        // The user opens the file picker and picks the export, then says it is the first measurement.
        form.findViewById<Toolbar>(R.id.showFormToolbar).menu.performIdentifierAction(R.id.action_testo, 0)
        val picker = ShadowDialog.getLatestDialog() as FilePickerDialog
        (FilePickerDialog::class.java.getDeclaredField("callbacks").apply { isAccessible = true }.get(picker) as DialogSelectionListener)
            .onSelectedFilePaths(arrayOf("/mnt/sdcard/Testo/reading.json"))
        firstMeasurement()

        // The CO2 value lands in the form's CO2 field for measurement 1, cut to two decimals.
        assertEquals("8.75", field(form, "CO2_1").findViewById<EditText>(R.id.extraElementEditText).text.toString())
    }
}
