/*
 * Picks the content fragment for one workflow step from its "flowStepType" argument, puts it in
 * inner_container, then puts a NavigationFragment in navigation_container. An unmatched type keeps
 * the default CustomerFlowStepFragment and shows a toast naming the type. The chosen fragment gets
 * parameter2 and parameter3 as "param2" and "param3", parameter1 as "param1" only when it is a
 * FormStepFragment, and "formType" for the two form step types.
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.cyrebex.R
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment

class FlowStepWithNavigationFragment : Fragment() {
    private lateinit var fragment: Fragment
    private var parameter1 = ""
    private var parameter2 = ""
    private var parameter3 = ""
    /**
     * Stays empty unless a form step type matches; only then is it added to the child's arguments.
     */
    private var formType = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_step_with_navigation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument becomes "", which matches no branch and so reaches the toast.
        val flowStepType = arguments?.get("flowStepType") as String? ?: ""
        // These casts assume String arguments; any other value throws ClassCastException.
        if (arguments?.get("parameter1") != null)
            parameter1 = arguments?.get("parameter1") as String
        if (arguments?.get("parameter2") != null)
            parameter2 = arguments?.get("parameter2") as String

        fragment = CustomerFlowStepFragment()
        when {
            flowStepType == "Documenten" -> fragment = DocumentStep()
            flowStepType == "Handtekening" -> fragment = SignatureStepFragment()
            flowStepType == "Materiaal" -> fragment = MaterialStepFragment()
            flowStepType == "Overzicht" -> fragment = OverviewStepFragment()
            flowStepType == "Project" -> fragment = ProjectStepFragment()
            // Both form types use FormStepFragment; only formType ("PREDEFINED_FORM" or "FORMS")
            // tells them apart.
            flowStepType == "Vast formulier" -> {
                fragment = FormStepFragment()
                formType = "PREDEFINED_FORM"
            }
            flowStepType == "Verzenden" -> fragment = SendStepFragment()
            flowStepType == "Formulieren" -> {
                fragment = FormStepFragment()
                formType = "FORMS"
            }
            flowStepType == "Uren" -> fragment = HourStepFragment()
            flowStepType == "Werkomschrijving" -> fragment = WorkDescriptionStepFragment()
            flowStepType == "Klant" -> fragment = CustomerFlowStepFragment()
            flowStepType == "Commentaar" -> fragment = CommentStepFragment()
            flowStepType == "Foto(s)" -> fragment = PictureStepFragment()
            flowStepType == "Objecten" -> fragment = WorksheetObjectsOverviewFragment()
            flowStepType == "Cyrebex status" -> fragment = WorkstatusStepFragment()
            flowStepType == "Freefields" -> fragment = FreefieldsStepFragment()
            flowStepType == "Timer" -> fragment = TimerFlowStepFragment()
            flowStepType == "E-mail" -> fragment = EmailStepFragment()
            else -> {
                // Example: type "Agenda" keeps CustomerFlowStepFragment and toasts "Geen Agenda".
                val toast = Toast.makeText(requireActivity(), "Geen $flowStepType", Toast.LENGTH_SHORT)
                toast.show()
                toast.show()
            }
        }
        val bundle = Bundle()
        // Without braces, this condition covers only the param1 line; param2 and param3 are put
        // for every fragment.
        if(fragment is FormStepFragment)
            bundle.putString("param1", parameter1)
        bundle.putString("param2", parameter2)
        bundle.putString("param3", parameter3)
        if(formType != "") {
            bundle.putString("formType", formType)
        }
        fragment.arguments = bundle
        // Each replace removes whatever fragment already occupies that container, so reopening a
        // step does not stack fragments.
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.inner_container, fragment)?.commit()

        val navigationFragment = NavigationFragment()
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.navigation_container, navigationFragment)?.commit()
    }
}
