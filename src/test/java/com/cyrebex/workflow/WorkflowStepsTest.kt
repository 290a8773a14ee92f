package com.cyrebex.workflow

import android.content.ComponentName
import android.content.Intent
import android.widget.EditText
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.ListView
import com.cyrebex.adapters.UrenListItem
import android.text.InputType
import android.widget.CheckBox
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.AddHoursActivity
import com.cyrebex.data.Helper
import com.cyrebex.data.TimerController
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import com.cyrebex.TestBackend
import org.robolectric.Robolectric
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.custom.CustomViewPager
import com.cyrebex.fragments.WorksheetClientInfoEditFragment
import com.cyrebex.fragments.WorksheetFormsOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewFragment
import com.cyrebex.fragments.flowsteps.*
import com.cyrebex.objects.WorksheetImage
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import org.robolectric.annotation.Config

/**
 * One test per step type the workflow maps: the seeded Maintenance order (9001) and Inspection order (9004)
 * open in the workflow screen; the step's page shows the right screen with the step's title.
 */
@RunWith(RobolectricTestRunner::class)
class WorkflowStepsTest {
    private val app get() = WorkflowSetup.app

    private inline fun <reified T : Fragment> step(order: String, type: String, title: String? = null): T {
        val f = WorkflowSetup.page(WorkflowSetup.openFlow(order), type)
        assertTrue("$type shows ${T::class.simpleName}, got ${f.javaClass.simpleName}", f is T)
        if (title != null) assertEquals(title, (f.requireView().findViewById<TextView>(R.id.toolbar_title)
            ?: f.requireView().findViewById(R.id.toolbarTitle)).text.toString())
        return f as T
    }

    /** The user types the external project number; the order goes to the stand-in with it (the Overview's preview sends it). */
    @Test fun project() {
        step<ProjectStepFragment>("9004", "PROJECT", "Project").requireView().findViewById<EditText>(R.id.projectExternNumber).setText("EXT-4411")
        WorkflowSetup.page(WorkflowSetup.steps?.get() ?: WorkflowSetup.screen.get(), "OVERVIEW").requireView().findViewById<View>(R.id.summaryPreviewWorkorder).performClick()
        TestBackend.idleUntil { com.cyrebex.data.SyncManager.syncStatus == "done" } // the app has its reply, as the next test needs
        assertEquals("EXT-4411", TestBackend.server.store().worksheet("9004").get("ExternProjectNr").asString)
    }
    @Test fun customer() { step<WorksheetClientInfoEditFragment>("9004", "CUSTOMER") }
    @Test fun workstatus() {
        val spinner = step<WorkstatusStepFragment>("9004", "WORKSTATUS", "Work status").requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)
        assertTrue("the seeded statuses are offered", (0 until spinner.adapter.count).any { spinner.adapter.getItem(it).toString().contains("Done") })
    }
    @Test fun workFinished() { step<WorkFinishedStepFragment>("9004", "WORK_FINISHED", "Work finished") }
    /** The preview sends the order and opens the back office's PDF of it, which shows the order's customer and description. */
    @Test fun overview() {
        val page = step<OverviewStepFragment>("9004", "OVERVIEW", "Overview")
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Pdf")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataType("application/pdf") })
        shadowOf(app).clearNextStartedActivities()
        page.requireView().findViewById<View>(R.id.summaryPreviewWorkorder).performClick()
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val pdf = String(URL(shadowOf(app).nextStartedActivity.dataString).readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdf, pdf.startsWith("%PDF-1.4") && "Delft Housing Association" in pdf && "Inspect distribution board, flats Van Foreestweg" in pdf)
    }
    /** The work description cleared meanwhile: back on the overview, its description box is gone (tablet, where the pager reloads the overview). */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun overviewDropsAClearedDescription() {
        val wf = WorkflowSetup.openFlow("9004")
        assertEquals(View.VISIBLE, WorkflowSetup.page(wf, "OVERVIEW").requireView().findViewById<View>(R.id.overviewWorkDescriptionBox).visibility)
        WorkflowSetup.page(wf, "COMMENT")
        MainActivity.edit.workDescription = ""
        assertEquals(View.GONE, WorkflowSetup.page(wf, "OVERVIEW").requireView().findViewById<View>(R.id.overviewWorkDescriptionBox).visibility)
    }
    @Test fun comment() { assertFalse("a comment under 10 characters is refused", step<CommentStepFragment>("9004", "COMMENT", "Closing comment").verifyStep()) }
    /** The receiver boxes carry no label as text; the own address the user typed is the one the order is mailed to. */
    @Test fun email() {
        val f = step<EmailStepFragment>("9004", "EMAIL", "E-mail")
        f.requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).isChecked = true
        f.requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).setText("jan@example.test")
        f.verifyStep()
        assertEquals(listOf("jan@example.test"), MainActivity.edit.recievers.filter { it.name == "Email_zelf" }.map { it.email })
    }
    @Test fun history() { step<HistoryStepFragment>("9004", "HISTORY", "History") }
    @Test fun predefinedForm() { step<WorksheetFormsOverviewFragment>("9004", "PREDEFINED_FORM", "Delivery note") }
    /** The seeded flow asks for the customer's rating: Next is refused until the customer rated on the survey page the step links to. */
    @Test fun ktoInternal() {
        val page = step<ReviewStepFragment>("9004", "KTO_INTERNAL", "Customer rating")
        TestBackend.idleUntil { MainActivity.edit.ktoResult != null }
        assertFalse("no rating yet", page.verifyStep())
        page.requireView().findViewById<View>(R.id.ktoContainer).performClick()
        val shown = WorkflowSetup.steps ?: WorkflowSetup.screen
        val survey = shadowOf(shown.get()).nextStartedActivityForResult.intent
        URL(survey.dataString + "?rating=9").readText() // the customer picks 9 and sends it
        shown.pause().resume() // back from the browser
        TestBackend.idleUntil { MainActivity.edit.ktoResult?.rating != null }
        assertEquals("9", page.requireView().findViewById<TextView>(R.id.ktoResult).text.toString())
        assertTrue(page.verifyStep())
    }
    @Test fun documents() { step<DocumentStep>("9004", "DOCUMENTS", "Documents") }
    /** The step shows the order's free fields that its parameter names; the access code is required. */
    @Test fun freefields() {
        val f = step<FreefieldsStepFragment>("9004", "FREEFIELDS", "Order fields")
        val rows = f.requireView().findViewById<ViewGroup>(R.id.workflowFreefields)
        assertEquals(listOf("Access code", "Next inspection"), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.workflowFreeFieldTitle).text.toString() })
        assertFalse("the access code is required", f.verifyStep())
        f.requireView().findViewById<EditText>(R.id.val_value_1).setText("Gate 4711")
        assertTrue(f.verifyStep())
        assertEquals("Gate 4711", MainActivity.edit.freeFields.val_value_1)
    }

    /** A field the step cannot build (a dropdown the office gave no options, sent as null) does not let the empty required access code through. */
    @Test fun freefieldsWithAFieldNotShownStillRequireTheAccessCode() {
        val wf = WorkflowSetup.openFlow("9004")
        Helper.setFields(app, """[{"fld_entity":"WORKORDER","fld_reference_name":"val_value_2","fld_order":2,"fld_name":"Next inspection","fld_type":"DROPDOWN","fld_values":null},
            {"fld_entity":"WORKORDER","fld_reference_name":"val_value_1","fld_order":1,"fld_name":"Access code","fld_type":"TEXT","fld_values":""}]""")
        assertFalse((WorkflowSetup.page(wf, "FREEFIELDS") as FreefieldsStepFragment).verifyStep())
    }

    /** The customer step shows the address the order is mailed to (its work-order mail); leaving it untouched keeps that address. */
    @Test fun customerStepShowsAndKeepsTheOrdersMailAddress() {
        val wf = WorkflowSetup.openFlow("9004")
        MainActivity.edit.klant.werkbonmailto = "orders@housing.example"
        val step = CustomerFlowStepFragment()
        wf.supportFragmentManager.beginTransaction().add(android.R.id.content, step).commitNow()
        assertEquals("orders@housing.example", step.requireView().findViewById<EditText>(R.id.customerMail).text.toString())
        wf.supportFragmentManager.beginTransaction().remove(step).commitNow()
        assertEquals("orders@housing.example", MainActivity.edit.klant.werkbonmailto)
        TestBackend.backgroundDone()
    }

    @Test fun workDescription() { step<WorkDescriptionStepFragment>("9001", "WORKDESCRIPTION") }
    @Test fun timer() { assertFalse("the work timer must be started first", step<TimerStepFragment>("9001", "TIMER", "Start work").verifyStep()) }
    /** The user starts the work timer and leaves the order within the second before the flow moves on. */
    @Test fun timerStartThenLeave() {
        step<TimerStepFragment>("9001", "TIMER", "Start work").requireView().findViewById<View>(R.id.timerProgressBar).performClick()
        (WorkflowSetup.steps ?: WorkflowSetup.screen).pause().stop().destroy()
        TestBackend.pass(1500)
        assertTrue("the started timer stays", Helper.getTimer(app, MainActivity.edit.worksheet_id, TimerController.TIMER_WORKING) != null)
    }
    /** A skill was chosen for the work timer: stopping it books the hours under that skill. */
    @Test fun timerStopBooksTheTimerSkill() {
        val host = tapStopStepOfStartedTimer(AlertDialog.BUTTON_POSITIVE) { Helper.setTimerSkill(app, "ELEC", MainActivity.edit.worksheet_id) }
        val hours = generateSequence { shadowOf(host).nextStartedActivityForResult }
            .first { it.intent.component!!.className == AddHoursActivity::class.java.name }
        assertEquals("ELEC", hours.intent.getStringExtra("selectedSkill"))
    }
    /** A break chosen on the stop step runs its break time. */
    @Test fun timerBreakFromTheStopStepRuns() {
        tapStopStepOfStartedTimer(AlertDialog.BUTTON_NEGATIVE) { TimerController.breakElapsedTime = 0 }
        TestBackend.pass(1500)
        assertTrue("the break time runs", TimerController.breakElapsedTime > 0)
    }
    /**
     * A travel timer that books by itself: its stop opens the hours screen with the road distance, and the app goes on
     * answering while that distance is on its way over a slow network.
     */
    @Test fun travelTimerStopFetchesTheDistanceWithoutHoldingTheApp() {
        val timers = TestBackend.server.store().list("flows").flatMap { it["steps"].asJsonArray }.map { it.asJsonObject }
            .filter { it["type"].asString == "TIMER" }
        timers.forEach { it.addProperty("parameter2", "TRAVEL"); it.addProperty("parameter3", "1") }
        val start = try { step<TimerStepFragment>("9001", "TIMER", "Start work") }
            finally { timers.forEach { it.addProperty("parameter2", "WORKING"); it.addProperty("parameter3", "") } }
        val release = java.util.concurrent.CountDownLatch(1)
        val answered = java.util.concurrent.atomic.AtomicBoolean()
        val slow = java.net.ServerSocket(0)
        kotlin.concurrent.thread {
            slow.accept().use { s ->
                val request = s.getInputStream().bufferedReader()
                while (!request.readLine().isNullOrEmpty()) {}
                release.await(20, java.util.concurrent.TimeUnit.SECONDS)
                answered.set(true)
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n42".toByteArray())
            }
        }
        val url = com.cyrebex.asynctasks.UrlManager.TRAVEL
        try {
            com.cyrebex.asynctasks.UrlManager.TRAVEL = "http://127.0.0.1:${slow.localPort}/trace/distance.php"
            val host = tapStopStepOfStartedTimer(null, start) {
                Helper.setStartLocationFromTimerAddress(app, "Kerkstraat 5 Rotterdam")
                Helper.setStopLocationFromTimerAddress(app, "Wilhelminakade 91 Rotterdam")
            }
            assertFalse("the stop returns before the distance is in", answered.get())
            release.countDown()
            TestBackend.backgroundDone()
            val hours = generateSequence { shadowOf(host).nextStartedActivityForResult }
                .first { it.intent.component!!.className == AddHoursActivity::class.java.name }
            assertEquals("42", hours.intent.getStringExtra("distanceKm"))
        } finally {
            com.cyrebex.asynctasks.UrlManager.TRAVEL = url
            release.countDown()
            slow.close()
        }
    }
    /** Starts the timer of [start], runs [before], taps the flow's stop timer step and then [button] of its choice, if it asks one. */
    private fun tapStopStepOfStartedTimer(button: Int?, start: TimerStepFragment = step("9001", "TIMER", "Start work"), before: () -> Unit): androidx.appcompat.app.AppCompatActivity {
        start.requireView().findViewById<View>(R.id.timerProgressBar).performClick()
        TestBackend.pass(1500)
        before()
        val host = WorkflowSetup.steps?.get() ?: WorkflowSetup.screen.get()
        val stop = Helper.getFlow(host, MainActivity.edit.typeOfWork).steps.indexOfLast { it.type == "TIMER" }
        host.findViewById<CustomViewPager>(R.id.workflowViewPager).setCurrentItem(stop, false)
        val tag = "android:switcher:${R.id.workflowViewPager}:$stop"
        TestBackend.idleUntil { host.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        host.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<View>(R.id.timerProgressBar).performClick()
        if (button != null) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        TestBackend.pass(500)
        return host
    }
    @Test fun objects() { step<ObjectRootStepFragment>("9001", "OBJECT") }
    @Test fun forms() { step<WorksheetFormsOverviewFragment>("9001", "FORMS") }
    @Test fun material() { step<MaterialRootStepFragment>("9001", "MATERIAL") }
    /** On a phone: a photo's own page hides the step's Previous and Next; Back returns to the step with them. */
    @Test fun picture() {
        assertFalse("this step asks for at least 1 photo", step<PhotoRootStepFragment>("9004", "PICTURE").verifyStep())
        MainActivity.edit.images.add(WorksheetImage().apply { title = "Meter cupboard"; image = "" })
        val steps = WorkflowSetup.steps!!.pause().resume().get()
        val bar = steps.findViewById<View>(R.id.workflowNextButton).parent as View
        steps.findViewById<RecyclerView>(R.id.overviewPhotoList).apply { measure(0, 0); layout(0, 0, 320, 2000) }.getChildAt(0).performClick()
        steps.supportFragmentManager.executePendingTransactions()
        assertFalse("the step bar is hidden under the photo's page", bar.isShown)
        steps.onBackPressed()
        assertTrue("Back shows the step with its bar", bar.isShown)
    }
    /** Photos picked from the gallery at once, more than the step allows, are added only up to its maximum (2). */
    @Test fun pictureGalleryPickStopsAtTheMaximum() {
        step<PhotoRootStepFragment>("9004", "PICTURE")
        val host = WorkflowSetup.steps?.get() ?: WorkflowSetup.screen.get()
        val png = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uris = (1..3).map { android.net.Uri.parse("content://com.example.gallery/images/$it") }
        uris.forEach { shadowOf(app.contentResolver).registerInputStream(it, java.io.ByteArrayInputStream(png)) }
        val before = MainActivity.edit.images.size
        TestBackend.pass()
        host.findViewById<View>(R.id.addPhotosFloatingButton).performClick()
        host.findViewById<View>(R.id.floatingSubMenuGallery).performClick()
        val gallery = shadowOf(host).nextStartedActivityForResult.intent
        val picked = android.content.ClipData.newRawUri("", uris[0]).apply { addItem(android.content.ClipData.Item(uris[1])); addItem(android.content.ClipData.Item(uris[2])) }
        shadowOf(host).receiveResult(gallery, android.app.Activity.RESULT_OK, Intent().apply { clipData = picked })
        TestBackend.backgroundDone()
        assertEquals(before + 2, MainActivity.edit.images.size)
    }
    @Test fun hour() { step<WorksheetHoursOverviewFragment>("9001", "HOUR") }
    /** The step list's hours total takes the order's minimum (1 h) once, over the sum of its entries: two half hours give 01:00. */
    @Test fun hourTotalTakesTheMinimumOnce() {
        val wf = WorkflowSetup.openFlow("9001")
        MainActivity.edit.minimumHours = 1.0
        MainActivity.edit.roundingAmount = 0.0
        MainActivity.edit.uren = mutableListOf(UrenListItem().apply { totaal = "00:30" }, UrenListItem().apply { totaal = "00:30" })
        val list = wf.findViewById<ListView>(R.id.workflowMenu)
        val i = (list.adapter as WorkflowStepsAdapter).items.indexOfFirst { it.type == "HOUR" }
        assertEquals("01:00", list.adapter.getView(i, null, list).findViewById<TextView>(R.id.workflowStepTotal).text.toString())
    }
    @Test fun signature() { step<SignatureStepFragment>("9001", "SIGNATURE") }
    @Test fun send() { step<SendStepFragment>("9001", "SEND") }

    /** On a tablet, where the steps show in the workflow screen: Previous, then the screen comes back (from the camera or a form): the flow stays on the step Previous went to. */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun previousThenReturnStaysOnTheStep() = previousThenReturn {}

    /** Opens 9001, runs [before], taps Previous on MATERIAL, rebuilds the screen and checks it is on the same step. */
    private fun previousThenReturn(before: () -> Unit) {
        val wf = WorkflowSetup.openFlow("9001")
        before()
        WorkflowSetup.page(wf, "MATERIAL")
        wf.findViewById<TextView>(R.id.workflowPreviousButton).performClick()
        TestBackend.idleUntil(1200) { false }
        val step = wf.findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem
        val back = Robolectric.buildActivity(MultiPaneWorkflowActivity::class.java, wf.intent).setup().get()
        TestBackend.idleUntil(500) { false }
        assertEquals(step, back.findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem)
    }

    /** An order made on the device and not yet uploaded (a temporary id, no worksheet id): the screen comes back on the step he went to. */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun newOrderReturnStaysOnTheStep() = previousThenReturn {
        MainActivity.edit.worksheet_id = ""
        MainActivity.edit.temporaryId = "RAND_77"
    }

    /** The flow has fewer steps than the step he was last on: the screen opens on the flow's last step. */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun stepPastTheFlowOpensTheLastStep() {
        val wf = WorkflowSetup.openFlow("9001")
        val steps = com.cyrebex.data.Helper.getFlow(wf, MainActivity.edit.typeOfWork).steps.size
        com.cyrebex.data.Helper.setStep(wf, "${steps + 2}", MainActivity.edit.worksheet_id)
        WorkflowSetup.screen.pause().resume()
        TestBackend.idleUntil(500) { false }
        assertEquals(steps - 1, wf.findViewById<CustomViewPager>(R.id.workflowViewPager).currentItem)
    }

    /** On a tablet (dual pane) the steps page beside the step list, in the workflow screen itself. */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun tabletShowsTheStepBesideTheList() {
        val wf = WorkflowSetup.openFlow("9001")
        assertTrue("dual pane", WorkflowSetup.stepScreen(wf) === wf)
        assertTrue(WorkflowSetup.page(wf, "OBJECT") is ObjectRootStepFragment)
        assertEquals(null, shadowOf(wf).peekNextStartedActivity())
    }
}
