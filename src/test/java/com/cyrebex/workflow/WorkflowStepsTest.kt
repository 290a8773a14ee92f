package com.cyrebex.workflow

import android.widget.Spinner
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import com.cyrebex.activities.MainActivity
import android.widget.TextView
import com.cyrebex.TestBackend
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.fragments.WorksheetClientInfoEditFragment
import com.cyrebex.fragments.WorksheetFormsOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewFragment
import com.cyrebex.fragments.flowsteps.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * One test per step type the workflow maps: the seeded Maintenance order (9001) and Inspection order (9004)
 * open in the workflow screen; the step's page shows the right screen with the step's title.
 */
@RunWith(RobolectricTestRunner::class)
class WorkflowStepsTest {
    private inline fun <reified T : Fragment> step(order: String, type: String, title: String? = null): T {
        val f = WorkflowSetup.page(WorkflowSetup.openFlow(order), type)
        assertTrue("$type shows ${T::class.simpleName}, got ${f.javaClass.simpleName}", f is T)
        if (title != null) assertEquals(title, (f.requireView().findViewById<TextView>(R.id.toolbar_title)
            ?: f.requireView().findViewById(R.id.toolbarTitle)).text.toString())
        return f as T
    }

    @Test fun project() { step<ProjectStepFragment>("9004", "PROJECT", "Project") }
    @Test fun customer() { step<WorksheetClientInfoEditFragment>("9004", "CUSTOMER") }
    @Test fun workstatus() {
        val spinner = step<WorkstatusStepFragment>("9004", "WORKSTATUS", "Work status").requireView().findViewById<Spinner>(R.id.workFlowWorkStatus)
        assertTrue("the seeded statuses are offered", (0 until spinner.adapter.count).any { spinner.adapter.getItem(it).toString().contains("Done") })
    }
    @Test fun workFinished() { step<WorkFinishedStepFragment>("9004", "WORK_FINISHED", "Work finished") }
    @Test fun overview() { step<OverviewStepFragment>("9004", "OVERVIEW", "Overview") }
    @Test fun comment() { assertFalse("a comment under 10 characters is refused", step<CommentStepFragment>("9004", "COMMENT", "Closing comment").verifyStep()) }
    /** C12: the receiver boxes carry no label as text; the own address the user typed is the one the order is mailed to. */
    @Test fun email() {
        val f = step<EmailStepFragment>("9004", "EMAIL", "E-mail")
        f.requireView().findViewById<CheckBox>(R.id.summaryOwnEmail).isChecked = true
        f.requireView().findViewById<EditText>(R.id.summaryOwnEmailInput).setText("jan@example.test")
        f.verifyStep()
        assertEquals(listOf("jan@example.test"), MainActivity.edit.recievers.filter { it.name == "Email_zelf" }.map { it.email })
    }
    @Test fun history() { step<HistoryStepFragment>("9004", "HISTORY", "History") }
    @Test fun predefinedForm() { step<WorksheetFormsOverviewFragment>("9004", "PREDEFINED_FORM", "Delivery note") }
    /** C8: with the tablet setting CHECK_KTO=1 the rating page builds and shows the customer's rating box. */
    @Test fun ktoInternal() {
        val settings = TestBackend.server.store().`object`("tabletSettings")
        settings.addProperty("CHECK_KTO", "1")
        try {
            val box = step<ReviewStepFragment>("9004", "KTO_INTERNAL", "Customer rating").requireView().findViewById<View>(R.id.ktoContainer)
            TestBackend.idleUntil { box.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, box.visibility)
        } finally {
            settings.remove("CHECK_KTO")
        }
    }
    @Test fun documents() { step<DocumentStep>("9004", "DOCUMENTS", "Documents") }
    /** C7: a text free field shows its name and one text box, not a number box, checkbox or list as well. */
    @Test fun freefields() {
        val ff = TestBackend.server.store().list("flows").flatMap { it.getAsJsonArray("steps").map { s -> s.asJsonObject } }
            .first { it.get("type").asString == "FREEFIELDS" }
        ff.addProperty("parameter1", """[{"FreeFieldNameReference":"val_value_1","RequiresValue":"0"}]""")
        try {
            val rows = step<FreefieldsStepFragment>("9004", "FREEFIELDS", "Order fields").requireView().findViewById<ViewGroup>(R.id.workflowFreefields)
            val row = rows.getChildAt(0) as ViewGroup
            val shown = (0 until row.childCount).map { row.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
            assertEquals("Access code", (shown[0] as TextView).text.toString())
            assertEquals(2, shown.size)
            assertTrue(shown[1] is EditText && (shown[1] as EditText).inputType and InputType.TYPE_CLASS_NUMBER == 0)
        } finally {
            ff.addProperty("parameter1", "")
        }
    }

    @Test fun workDescription() { step<WorkDescriptionStepFragment>("9001", "WORKDESCRIPTION") }
    @Test fun timer() { assertFalse("the work timer must be started first", step<TimerStepFragment>("9001", "TIMER", "Start work").verifyStep()) }
    @Test fun objects() { step<ObjectRootStepFragment>("9001", "OBJECT") }
    @Test fun forms() { step<WorksheetFormsOverviewFragment>("9001", "FORMS") }
    @Test fun material() { step<MaterialRootStepFragment>("9001", "MATERIAL") }
    @Test fun picture() { assertFalse("this step asks for at least 1 photo", step<PhotoRootStepFragment>("9004", "PICTURE").verifyStep()) }
    @Test fun hour() { step<WorksheetHoursOverviewFragment>("9001", "HOUR") }
    @Test fun signature() { step<SignatureStepFragment>("9001", "SIGNATURE") }
    @Test fun send() { step<SendStepFragment>("9001", "SEND") }

    /** On a tablet (dual pane) the steps page beside the step list, in the workflow screen itself. */
    @Test @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun tabletShowsTheStepBesideTheList() {
        val wf = WorkflowSetup.openFlow("9001")
        assertTrue("dual pane", WorkflowSetup.stepScreen(wf) === wf)
        assertTrue(WorkflowSetup.page(wf, "OBJECT") is ObjectRootStepFragment)
        assertEquals(null, shadowOf(wf).peekNextStartedActivity())
    }
}
