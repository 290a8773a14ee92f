/*
 * Lets the user pick a project for the order held in MainActivity.edit, shows its number, name,
 * external number and description, and copies edits of the two number fields straight back into
 * that shared object. onCreateView reads the required flag and step title from the fragment
 * arguments. onViewCreated sets up the back button and the picker, fills the fields, attaches the
 * text watchers, and disables everything when the order is locked. Tapping the project number
 * opens ProjectListDialog with request code 1, and onActivityResult fills the fields from the
 * returned Project. verifyStep stops the flow when a project is required but the number is empty.
 */
package com.cyrebex.fragments.flowsteps

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.ProjectListDialog
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.CyrebexView
import com.cyrebex.fragments.flowsteps.interfaces.ProjectSelectedCallback
import com.cyrebex.objects.Project
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class ProjectStepFragment : BaseWorkflowFragment(), ProjectSelectedCallback {

    /**
     * True only when argument flowStepParameter1 is exactly "1"; an absent or different value
     * leaves it false.
     */
    private var projectRequired = false

    private var stepTitle: String = ""

    var dialogSelectProject: AlertDialog? = null

    private var isFlowMultiPane: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_step_project, container, false)
        ButterKnife.bind(this, view)

        // A multi-pane host handles its own navigation, so the step's back button is shown only
        // when this is false.
        isFlowMultiPane = activity is MultiPaneWorkflowActivity

        if(arguments != null) {
            if(arguments!!.getString("flowStepParameter1") != null) {
                projectRequired = arguments!!.getString("flowStepParameter1") == "1"
            }
        }

        if(arguments != null) {
            if(arguments!!.getString("flowStepTitle") != null) {
                stepTitle = arguments!!.getString("flowStepTitle")!!
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val edit = MainActivity.edit

        if(!isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.projectBackButton).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.projectBackButton).setOnClickListener { activity!!.onBackPressed() }
        }

        // An empty title keeps the toolbar text from the layout.
        if(stepTitle != "") {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }

        requireView().findViewById<TextView>(R.id.projectNumber).setSafeOnClickListener { showProjectListDialog() }

        // setFieldValues posts its work, so the watchers added next are already attached when the
        // fields are filled, and those fills pass through afterTextChanged into MainActivity.edit.
        setFieldValues()
        addTextWatchers()

        // The order is read-only when its status is one of these four values, or when it is a
        // shadow order ("1") owned by an employee number other than the current worker's.
        if(edit.status == "Verzonden" || edit.status == "Compleet" ||
                edit.status == "Nog te verzenden" || edit.status == "Afgehandeld" ||
                (edit.shadowOrder == "1" && edit.worksheetOwner != MainActivity.helper.worker.employeeNr)) {
            disableFields()
        }
    }

    /**
     * Only a required step with an empty project number fails; the snackbar explains why the flow
     * did not advance.
     */
    override fun verifyStep(): Boolean {
        if(projectRequired) {
            if(requireView().findViewById<TextView>(R.id.projectNumber).text.toString() == "") {
                Snackbar.make(requireView(), getString(R.string.error_project_required), Snackbar.LENGTH_LONG).show()
                return false
            }
        }

        return true
    }

    fun setFieldValues() {
        // Deferred to a later pass of the looper, after addTextWatchers has run.
        Handler().post {
            if (MainActivity.edit != null) {
                // An order without a number gets a generated one before any field is shown.
                if(MainActivity.edit.orderNr == null) {
                    MainActivity.edit.orderNr = CyrebexView.generateBonnummer()
                }

                requireView().findViewById<TextView>(R.id.projectNumber).text = MainActivity.edit.projectNr
                requireView().findViewById<TextView>(R.id.projectName).text = DatabaseHelper.getProjectName(MainActivity.edit.projectNr, context)
                requireView().findViewById<TextView>(R.id.projectExternNumber).text = MainActivity.edit.externProjectNr

                // Must come after the number fields are set, because the description lookup reads
                // both numbers from the views.
                setProjectDescriptions()
            }
        }
    }

    /**
     * Every change, typed or set in code, overwrites projectNr or externProjectNr with the field's
     * text, so the shared edit mirrors the fields.
     */
    fun addTextWatchers() {
        requireView().findViewById<TextView>(R.id.projectNumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable) {
                MainActivity.edit.projectNr = s.toString()
            }
        })

        requireView().findViewById<TextView>(R.id.projectExternNumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable) {
                MainActivity.edit.externProjectNr = s.toString()
            }
        })
    }

    /**
     * Setting these texts also fires the watchers, so the selection is copied into
     * MainActivity.edit; the description is not refreshed here.
     */
    override fun setProjectNumberFields(code: String, code_ext: String) {
        requireView().findViewById<TextView>(R.id.projectNumber).text = code
        requireView().findViewById<TextView>(R.id.projectName).text = DatabaseHelper.getProjectName(code, context)
        requireView().findViewById<TextView>(R.id.projectExternNumber).text = code_ext
    }

    fun disableFields() {
        requireView().findViewById<TextView>(R.id.projectNumber).isEnabled = false
        requireView().findViewById<TextView>(R.id.projectName).isEnabled = false
        requireView().findViewById<TextView>(R.id.projectExternNumber).isEnabled = false
        requireView().findViewById<TextView>(R.id.projectDescription).isEnabled = false

        // Without this, tapping the disabled number would still open the project picker.
        requireView().findViewById<TextView>(R.id.projectNumber).setOnClickListener(null)
    }

    /**
     * Looks the project up by both numbers; if none is found or the lookup throws, the previous
     * description stays.
     */
    override fun setProjectDescriptions() {
        try {
            val project = Helper.getProject(context, requireView().findViewById<TextView>(R.id.projectNumber).text.toString(), requireView().findViewById<TextView>(R.id.projectExternNumber).text.toString())
            if (project != null) {
                requireView().findViewById<TextView>(R.id.projectDescription).text = project.description
            }
        } catch (e: Exception) { }
    }

    /**
     * Does nothing for a null debtorNr or an unknown customer; the two flags apply independently,
     * and setting klant also clears workObjects.
     */
    fun setProjectCustomerAndClient(client: Boolean, customer: Boolean, debtorNr: String?) {
        if (debtorNr != null) {
            val customerClient = DatabaseHelper.getCustomerClient(context, debtorNr)
            if (client && customerClient != null) {
                MainActivity.edit.workObjects = null
                MainActivity.edit.klant = customerClient
            }
            if (customer && customerClient != null) {
                MainActivity.edit.opdrachtgever = customerClient
            }
        }
    }

    fun showProjectListDialog(): Boolean {
        // An order without a klant passes an empty customerDebtor extra.
        val customerDebtor: String = if(MainActivity.edit.klant != null) {
            MainActivity.edit.klant.debtorno!!
        } else {
            ""
        }

        val intent = Intent(activity, ProjectListDialog::class.java)
        intent.putExtra("customerDebtor", customerDebtor)
        intent.putExtra("from", "projectStep")
        // Request code 1 is the one handled in onActivityResult.
        startActivityForResult(intent, 1)

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1 -> when (resultCode) {
                RESULT_OK -> {
                    // Runs only for code 1 with RESULT_OK; a cancelled dialog leaves the fields
                    // unchanged.
                    val project: Project = data!!.getSerializableExtra("selectedProject") as Project
                    requireView().findViewById<TextView>(R.id.projectNumber).text = project.code
                    // A project without a code leaves the name empty.
                    requireView().findViewById<TextView>(R.id.projectName).text = project.code?.let { DatabaseHelper.getProjectName(it, context) }
                    requireView().findViewById<TextView>(R.id.projectExternNumber).text = project.codeExt
                    setProjectDescriptions()

                    // Marks the data as changed through Helper.setChanged with "1".
                    Helper.setChanged(context, "1")
                }
            }
        }
    }
}
