/*
 * Builds one pager page per step of a Flow, picking the fragment class from the step's type string
 * and handing it the step's values through an arguments Bundle. The pager asks getCount for the
 * number of pages, then calls getItem with a position that indexes straight into flow.steps, so
 * step order is page order. Each branch copies the step's title and numbered parameters under
 * fixed keys such as "flowStepTitle" and "flowStepParameter1", and the fragments read those keys
 * back. Context is used only by the TIMER branch, to reach the hosting activity's alert when a
 * timer step lacks its first two parameters.
 */
package unnamed

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.data.TimerController
import com.cyrebex.fragments.WorksheetClientInfoEditFragment
import com.cyrebex.fragments.WorksheetFormsOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewFragment
import com.cyrebex.fragments.flowsteps.CommentStepFragment
import com.cyrebex.fragments.flowsteps.DocumentStep
import com.cyrebex.fragments.flowsteps.EmailStepFragment
import com.cyrebex.fragments.flowsteps.FreefieldsStepFragment
import com.cyrebex.fragments.flowsteps.HistoryStepFragment
import com.cyrebex.fragments.flowsteps.MaterialRootStepFragment
import com.cyrebex.fragments.flowsteps.ObjectRootStepFragment
import com.cyrebex.fragments.flowsteps.OverviewStepFragment
import com.cyrebex.fragments.flowsteps.PhotoRootStepFragment
import com.cyrebex.fragments.flowsteps.ProjectStepFragment
import com.cyrebex.fragments.flowsteps.ReviewStepFragment
import com.cyrebex.fragments.flowsteps.SendStepFragment
import com.cyrebex.fragments.flowsteps.SignatureStepFragment
import com.cyrebex.fragments.flowsteps.TimerStepFragment
import com.cyrebex.fragments.flowsteps.WorkDescriptionStepFragment
import com.cyrebex.fragments.flowsteps.WorkFinishedStepFragment
import com.cyrebex.fragments.flowsteps.WorkstatusStepFragment
import com.cyrebex.objects.Flow
import com.cyrebex.workflow.MultiPaneWorkflowActivity

/**
 * Keeps the Flow and the Context for the adapter's whole life; neither is reassigned here, so
 * every page is built from the same step list that was passed in. The FragmentManager goes to
 * FragmentPagerAdapter, which keeps the created fragments and calls getItem only for a position
 * that has no fragment yet.
 */
class WorkflowViewPagerAdapter (fm: FragmentManager, private var flow: Flow, private var context: Context) :
    FragmentPagerAdapter(fm) {

    /**
     * One page per step, so a flow with 3 steps gives pages 0, 1 and 2; an empty step list gives
     * no pages and getItem is never called.
     */
    override fun getCount(): Int {
        return flow.steps.size
    }

    /**
     * Builds a new fragment for the step at position, which must lie in 0 until getCount(); a
     * position outside that range makes the steps lookup throw. The fragment gets a fresh Bundle
     * as its arguments before it is returned, so it can read them once it is attached.
     */
    override fun getItem(position: Int) : Fragment {
            // The step type decides both the fragment class and which keys go into its Bundle. The
            // match is exact and case-sensitive, and any type not listed falls through to the last
            // branch.
            when (flow.steps[position].type) {
                "PROJECT" -> {
                    val bundle = Bundle()
                    // PROJECT passes its first parameter only when it is not empty, so a fragment
                    // reading "flowStepParameter1" has to handle the key being absent.
                    if (flow.steps[position].parameter1 != "") {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    // A non-empty title is copied, and an empty one is stored as "", so
                    // "flowStepTitle" is always present for this step. Most of the branches below
                    // repeat this same pattern.
                    if (flow.steps[position].title != ""){
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }
                    val projectStep = ProjectStepFragment()
                    projectStep.arguments = bundle

                    return projectStep
                }
                "CUSTOMER" -> {
                    val bundle = Bundle()
                    // The "isFlow" flag is set to true here and in the HISTORY, TIMER, FORMS,
                    // PREDEFINED_FORM and fallback branches, which lets those fragments tell that
                    // they are running inside a flow.
                    bundle.putBoolean("isFlow", true)
                    if (flow.steps[position].title != ""){
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }
                    val customerFragment = WorksheetClientInfoEditFragment()
                    customerFragment.arguments = bundle

                    return customerFragment
                }
                "WORKSTATUS" -> {
                    val bundle = Bundle()
                    // WORKSTATUS tests parameter1 against null rather than against "", so an empty
                    // string is still passed on under "flowStepParameter1".
                    if (flow.steps[position].parameter1 != null) {
                        bundle.putString(
                            "flowStepParameter1",
                            flow.steps[position].parameter1
                        )
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString(
                            "flowStepTitle",
                            flow.steps[position].title
                        )
                    } else {
                        bundle.putString("flowStepTitle", "")
                    }
                    // Only WORKSTATUS receives its own page index, under "stepPos", so that
                    // fragment knows which pager position it sits at.
                    bundle.putInt("stepPos", position)


                    val workstatusFragment = WorkstatusStepFragment()
                    workstatusFragment.arguments = bundle

                    return workstatusFragment

                }
                "MATERIAL" -> {
                    val bundle = Bundle()
                    // MATERIAL tests parameters 1 and 2 for null but tests parameter 3 for "", so
                    // an empty third parameter is left out while empty first and second ones are
                    // passed on.
                    if (flow.steps[position].parameter1 != null) {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].parameter2 != null) {
                        bundle.putString("flowStepParameter2", flow.steps[position].parameter2)
                    }
                    if (flow.steps[position].parameter3 != "") {
                        // Parameter 3 is stored under "flowStepParameter", without a digit. The
                        // receiving fragment has to read that exact key.
                        bundle.putString("flowStepParameter", flow.steps[position].parameter3)
                    }
                    if (flow.steps[position].title != ""){
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }
                    val materialStep = MaterialRootStepFragment()
                    materialStep.arguments = bundle

                    return materialStep
                }
                "PICTURE" -> {
                    val bundle = Bundle()
                    // PICTURE skips any parameter that is an empty string, so each of the three
                    // keys may be absent from the Bundle.
                    if (flow.steps[position].parameter1 != "") {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].parameter2 != ""){
                        bundle.putString("flowStepParameter2", flow.steps[position].parameter2)
                    }
                    if (flow.steps[position].parameter3 != "") {
                        bundle.putString("flowStepParameter3", flow.steps[position].parameter3)
                    }
                    // The step order is passed only when it is not zero, so a fragment that finds
                    // no "flowStepOrder" key is looking at a step whose order is 0.
                    if (flow.steps[position].order != 0){
                        bundle.putInt("flowStepOrder", flow.steps[position].order)
                    }
                    // PICTURE is the only branch that passes the whole Flow, and putSerializable
                    // accepts it only because Flow is Serializable. PICTURE is also the only
                    // branch that sends no title at all.
                    bundle.putSerializable("flowStepFlow", flow)
                    val objectFragment = PhotoRootStepFragment()
                    objectFragment.arguments = bundle

                    return objectFragment
                }
                "WORKDESCRIPTION" -> {
                    val bundle = Bundle()
                    // WORKDESCRIPTION passes parameter1 only when it is not empty, and always
                    // passes a title key.
                    if (flow.steps[position].parameter1 != ""){
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val workDescriptionStep = WorkDescriptionStepFragment()
                    workDescriptionStep.arguments = bundle

                    return workDescriptionStep
                }
                "WORK_FINISHED" -> {
                    // WORK_FINISHED passes only the title, so its fragment gets no step
                    // parameters.
                    val bundle = Bundle()
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val workFinishedStep = WorkFinishedStepFragment()
                    workFinishedStep.arguments = bundle

                    return workFinishedStep
                }
                "OVERVIEW" -> {
                    val bundle = Bundle()
                    // OVERVIEW tests all four parameters for null, so empty strings are passed on
                    // under their numbered keys.
                    if (flow.steps[position].parameter1 != null) {
                        bundle.putString(
                            "flowStepParameter1",
                            flow.steps[position].parameter1
                        )
                    }
                    if (flow.steps[position].parameter2 != null) {
                        bundle.putString(
                            "flowStepParameter2",
                            flow.steps[position].parameter2
                        )
                    }
                    // OVERVIEW passes parameter 3 under "flowStepParameter3". This is the numbered
                    // key, unlike MATERIAL.
                    if (flow.steps[position].parameter3 != null) {
                        bundle.putString(
                            "flowStepParameter3",
                            flow.steps[position].parameter3
                        )
                    }
                    // Along with EMAIL, TIMER and FREEFIELDS, this is one of the few branches that
                    // passes a fourth parameter.
                    if (flow.steps[position].parameter4 != null) {
                        bundle.putString(
                            "flowStepParameter4",
                            flow.steps[position].parameter4
                        )
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString(
                            "flowStepTitle",
                            flow.steps[position].title
                        )
                    } else {
                        bundle.putString("flowStepTitle", "")
                    }

                    val overviewStepFragment = OverviewStepFragment()
                    overviewStepFragment.arguments = bundle

                    return overviewStepFragment
                }
                "SIGNATURE" -> {
                    val bundle = Bundle()
                    // SIGNATURE, OBJECT, SEND and DOCUMENTS all follow this title-only pattern,
                    // each with its own fragment class.
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val signatureStep = SignatureStepFragment()
                    signatureStep.arguments = bundle

                    return signatureStep
                }
                "COMMENT" -> {
                    val bundle = Bundle()
                    // COMMENT drops an empty parameter1, so "flowStepParameter1" appears only when
                    // the step has a value for it.
                    if (flow.steps[position].parameter1 != "") {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val commentStep = CommentStepFragment()
                    commentStep.arguments = bundle

                    return commentStep
                }
                "EMAIL" -> {
                    val bundle = Bundle()
                    // EMAIL checks all four parameters against "", so each key is present only for
                    // a non-empty value.
                    if (flow.steps[position].parameter1 != "") {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].parameter2 != "") {
                        bundle.putString("flowStepParameter2", flow.steps[position].parameter2)
                    }
                    if (flow.steps[position].parameter3 != "") {
                        bundle.putString("flowStepParameter3", flow.steps[position].parameter3)
                    }
                    if (flow.steps[position].parameter4 != "") {
                        bundle.putString("flowStepParameter4", flow.steps[position].parameter4)
                    }

                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val emailStep = EmailStepFragment()
                    emailStep.arguments = bundle

                    return emailStep
                }
                "OBJECT" -> {
                    // OBJECT passes only the title to ObjectRootStepFragment.
                    val bundle = Bundle()
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val objectFragment = ObjectRootStepFragment()
                    objectFragment.arguments = bundle

                    return objectFragment
                }
                "HISTORY" -> {
                    val bundle = Bundle()
                    // HISTORY tests parameter1 for null, so an empty string still reaches the
                    // fragment. The isFlow flag is set next.
                    if (flow.steps[position].parameter1 != null) {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    bundle.putBoolean("isFlow", true)
                    if (flow.steps[position].title != ""){
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }
                    val historyStepFragment = HistoryStepFragment()
                    historyStepFragment.arguments = bundle

                    return historyStepFragment
                }
                "HOUR" -> {
                    val bundle = Bundle()
                    // HOUR passes parameters 1 and 2, tested for null, to the hours overview
                    // fragment along with a title that is always present.
                    if (flow.steps[position].parameter1 != null) {
                        bundle.putString(
                            "flowStepParameter1",
                            flow.steps[position].parameter1
                        )
                    }
                    if (flow.steps[position].parameter2 != null) {
                        bundle.putString(
                            "flowStepParameter2",
                            flow.steps[position].parameter2
                        )
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString(
                            "flowStepTitle",
                            flow.steps[position].title
                        )
                    } else {
                        bundle.putString("flowStepTitle", "")
                    }

                    val worksheetHoursOverviewFragment = WorksheetHoursOverviewFragment()
                    worksheetHoursOverviewFragment.arguments = bundle

                    return worksheetHoursOverviewFragment
                }
                "TIMER" -> {
                    val bundle = Bundle()
                    bundle.putBoolean("isFlow", true)
                    // TIMER stores the title under "flowStepTimerTitle", not "flowStepTitle", and
                    // only when it is non-empty, so no title key is added for an empty title.
                    if (flow.steps[position].title != "") bundle.putString("flowStepTimerTitle", flow.steps[position].title)

                    // A timer step without its first two parameters is misconfigured
                    if (flow.steps[position].parameter1 == "" || flow.steps[position].parameter2 == ""){
                        // The alert is reached only through the concrete activity types. A Context
                        // that is neither of the two activities gets no alert and leaves the timer
                        // running. Either way the fragment is still built and returned.
                        if (context is WorkflowDetailActivity) {
                            (context as WorkflowDetailActivity).showWrongTimerAlert()
                            // The timer is stopped through the shared TimerController right after
                            // the alert, so a misconfigured step does not leave a running timer
                            // behind.
                            TimerController.stopTimer()
                        } else if (context is MultiPaneWorkflowActivity) {
                            (context as MultiPaneWorkflowActivity).showWrongTimerAlert()
                            TimerController.stopTimer()
                        }
                    }

                    // After the check, an empty parameter1 or parameter2 is left out of the Bundle
                    // rather than set to a default.
                    if (flow.steps[position].parameter1 != "") {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].parameter2 != "") {
                        bundle.putString("flowStepParameter2", flow.steps[position].parameter2)
                    }
                    // Parameters 3 to 5 always reach the fragment. An empty value is replaced by
                    // "0", so a step with parameter3 "" and parameter4 "15" gives "0" and "15".
                    if (flow.steps[position].parameter3 != "") {
                        bundle.putString("flowStepParameter3", flow.steps[position].parameter3)
                    } else {
                        bundle.putString("flowStepParameter3", "0")
                    }
                    if (flow.steps[position].parameter4 != "") {
                        bundle.putString("flowStepParameter4", flow.steps[position].parameter4)
                    } else {
                        bundle.putString("flowStepParameter4", "0")
                    }
                    if (flow.steps[position].parameter5 != "") {
                        bundle.putString("flowStepParameter5", flow.steps[position].parameter5)
                    } else {
                        bundle.putString("flowStepParameter5", "0")
                    }

                    val timerStepFragment = TimerStepFragment()
                    timerStepFragment.arguments = bundle
                    // onShowFragment is called on the new fragment right after its arguments are
                    // set and before the fragment is returned to the pager.
                    timerStepFragment.onShowFragment()

                    return timerStepFragment
                }
                "FORMS" -> {
                    val bundle = Bundle()
                    // FORMS and PREDEFINED_FORM both build WorksheetFormsOverviewFragment and
                    // differ only in the "formType" string, which is how that fragment tells the
                    // two modes apart.
                    bundle.putString("formType", "FORMS")
                    bundle.putBoolean("isFlow", true)
                    if (flow.steps[position].parameter1 != "") {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].parameter2 != "") {
                        bundle.putString("flowStepParameter2", flow.steps[position].parameter2)
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }


                    val worksheetFormsOverviewFragment = WorksheetFormsOverviewFragment()
                    worksheetFormsOverviewFragment.arguments = bundle

                    return worksheetFormsOverviewFragment
                }
                "PREDEFINED_FORM" -> {
                    val bundle = Bundle()
                    // Apart from formType, this branch copies the same keys under the same
                    // empty-string checks as FORMS.
                    bundle.putString("formType","PREDEFINED_FORM")
                    bundle.putBoolean("isFlow", true)

                    if (flow.steps[position].parameter1 != "") {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].parameter2 != "") {
                        bundle.putString("flowStepParameter2", flow.steps[position].parameter2)
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val worksheetFormsOverviewFragment = WorksheetFormsOverviewFragment()
                    worksheetFormsOverviewFragment.arguments = bundle

                    return worksheetFormsOverviewFragment
                }
                "KTO_INTERNAL" -> {
                    val bundle = Bundle()
                    if (flow.steps[position].parameter1 != "") {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    // KTO_INTERNAL is shown with ReviewStepFragment, given parameter1 when it is
                    // non-empty and a title that is always present.
                    val kto_internal = ReviewStepFragment()
                    kto_internal.arguments = bundle

                    return kto_internal
                }
                "SEND" -> {
                    val bundle = Bundle()
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val sendStepFragment = SendStepFragment()
                    sendStepFragment.arguments = bundle

                    return sendStepFragment
                }
                "DOCUMENTS" -> {
                    val bundle = Bundle()
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val documentStepFragment = DocumentStep()
                    documentStepFragment.arguments = bundle

                    return documentStepFragment
                }
                "FREEFIELDS" -> {
                    val bundle = Bundle()
                    // FREEFIELDS tests all five parameters for null, so empty strings are passed
                    // on. It is the only branch besides TIMER that sends a fifth parameter.
                    if (flow.steps[position].parameter1 != null) {
                        bundle.putString("flowStepParameter1", flow.steps[position].parameter1)
                    }
                    if (flow.steps[position].parameter2 != null) {
                        bundle.putString("flowStepParameter2", flow.steps[position].parameter2)
                    }
                    if (flow.steps[position].parameter3 != null) {
                        bundle.putString("flowStepParameter3", flow.steps[position].parameter3)
                    }
                    if (flow.steps[position].parameter4 != null) {
                        bundle.putString("flowStepParameter4", flow.steps[position].parameter4)
                    }
                    if (flow.steps[position].parameter5 != null) {
                        bundle.putString("flowStepParameter5",flow.steps[position].parameter5)
                    }
                    if (flow.steps[position].title != "") {
                        bundle.putString("flowStepTitle", flow.steps[position].title)
                    } else {
                        bundle.putString("flowStepTitle","")
                    }

                    val freefieldsStepFragmentFragment = FreefieldsStepFragment()
                    freefieldsStepFragmentFragment.arguments = bundle

                    return freefieldsStepFragmentFragment
                }

                else -> {
                    // Any step type not matched above gets the client info edit fragment, with
                    // isFlow set but no title or parameters. An unknown or misspelled type
                    // therefore still fills its page rather than failing.
                    val bundle = Bundle()
                    bundle.putBoolean("isFlow", true)
                    val errorFragment = WorksheetClientInfoEditFragment()
                    errorFragment.arguments = bundle

                    return errorFragment
                }
            }
        }

}
