/*
 * Lists the forms attached to the worksheet in MainActivity.edit. It shows either all of them or,
 * for a PREDEFINED_FORM flow step, only the form whose code equals the step parameter, and lets
 * the user add, preview and open forms. onCreateView reads the arguments, then onViewCreated
 * builds the toolbar, loading dialog, edit permissions and back button, and onResume rebuilds the
 * list each time the fragment returns. Adding a form goes through AddFormOverviewActivity with
 * request code 1, and the returned form opens in ShowFormActivity. verifyStep lets the enclosing
 * workflow refuse to advance while worksheet forms fail validation.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.cyrebex.R
import com.cyrebex.activities.AddFormOverviewActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.ShowFormActivity
import com.cyrebex.adapters.FormsListAdapter
import com.cyrebex.custom.CustomForm
import com.cyrebex.custom.EmptyRecyclerView
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.SyncManager
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.extensions.setSafeMenuOnClickListener
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.fragments.flowsteps.interfaces.FormSelectedListener
import com.cyrebex.workflow.MultiPaneWorkflowActivity

/**
 * Acts as both a workflow step and the FormSelectedListener handed to its own FormsListAdapter, so
 * the adapter calls back into buildForm and the selected-form accessors.
 */
class WorksheetFormsOverviewFragment : BaseWorkflowFragment(), FormSelectedListener {


    private var isMultiPane: Boolean = false
    private var isFlowMultiPane: Boolean = false
    /**
     * Empty means the toolbar keeps the title from the layout; onViewCreated replaces it only with
     * a non-empty flowStepTitle argument.
     */
    private var stepTitle : String = ""
    private var formType: String? = ""
    /**
     * In PREDEFINED_FORM mode this holds the form code to show; it is null when the argument key
     * is absent.
     */
    private var formParam1: String? = ""
    var formsChanged = false
    /**
     * Form shown in PREDEFINED_FORM mode, found by code in initRecyclerView and also read and
     * written through getSelectedForm and setSelectedForm.
     */
    private var selectedForm: CustomForm? = null
    /**
     * Created in onViewCreated and only handed to SyncManager in previewForms, which can only be
     * reached from the toolbar set up after it.
     */
    lateinit var loading: ProgressDialog

    init {
        isMultiPane = activity is MultiPaneActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enable menu callbacks
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        // Inflate the layout for this fragment
        if(this.arguments != null) {
            // When arguments exist, both fields are overwritten and missing keys become null, so
            // the "" defaults survive only when there are no arguments at all.
            formType = requireArguments().getString("formType")
            formParam1 = requireArguments().getString("flowStepParameter1")
        }
        return inflater.inflate(R.layout.fragment_worksheet_forms_overview, container, false)
    }

    override fun onViewCreated(view : View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The menu is inflated straight into the toolbar, so its clicks are handled by the
        // listener set below.
        requireView().findViewById<Toolbar>(R.id.toolbar_top).inflateMenu(R.menu.menu_forms_overview)
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_top)

        toolbar.setSafeMenuOnClickListener { item ->
            when (item.itemId) {
                R.id.action_add_forms -> {
                    showAddFormsDialog()
                }

                R.id.action_preview_form -> {
                    previewForms()
                }

                else -> showError(item)
            }
        }

        // Not cancellable by back or outside touch, so the preview sync decides when it closes.
        loading = ProgressDialog(activity)
        loading.setMessage(getString(R.string.busy_loading))
        loading.setCancelable(false)
        loading.setCanceledOnTouchOutside(false)

        // With no worksheet being edited, the host closes and setup stops, since everything below
        // dereferences MainActivity.edit.
        if(MainActivity.edit == null) {
            activity?.finish()
            return
        }

        // Preview is hidden only when the tablet setting is exactly "1".
        if(Helper.getTabletSetting(context,"DISABLE_PDF_PREVIEWS") != null && Helper.getTabletSetting(context,"DISABLE_PDF_PREVIEWS") == "1") {
            requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_preview_form).setVisible(false)
        }

        // Read-only case: any of the four listed statuses, or a shadow order owned by another
        // worker; && binds tighter than ||, so the owner comparison qualifies only the shadowOrder
        // test.
        if (MainActivity.edit.status == "Verzonden" ||
            MainActivity.edit.status == "Compleet" ||
            MainActivity.edit.status == "Nog te verzenden" ||
            MainActivity.edit.status == "Afgehandeld" ||
            MainActivity.edit.shadowOrder == "1" &&
            MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr) {
            requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_add_forms).setVisible(false)
            // The empty view gets a no-op click so it no longer opens the add dialog.
            requireView().findViewById<LinearLayout>(R.id.formsEmptyView).setSafeOnClickListener {}
            requireView().findViewById<TextView>(R.id.emptyViewSubtitle).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.addFormsFloatingButton).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.formsEmptyView).setSafeOnClickListener {
                showAddFormsDialog()
            }
        }

        // initialize the recyclerview
        initRecyclerView()

        // Recomputed here, once the fragment is attached to its activity.
        isMultiPane = activity is MultiPaneActivity
        if (isMultiPane) {
            (activity as MultiPaneActivity).onChangeTotals()
            requireView().findViewById<TextView>(R.id.formsBackBtn).visibility = View.GONE
        }
        else if (isFlowMultiPane){
            requireView().findViewById<TextView>(R.id.formsBackBtn).visibility = View.GONE
        }
        else {
            requireView().findViewById<TextView>(R.id.formsBackBtn).visibility = View.VISIBLE
        }

        // Runs after the pane checks, so a flow step outside MultiPaneWorkflowActivity shows the
        // back button even inside MultiPaneActivity.
        if (this.arguments?.getBoolean("isFlow") == true && !isFlowMultiPane){
            requireView().findViewById<TextView>(R.id.formsBackBtn).visibility = View.VISIBLE
        }

        if (this.arguments?.getString("flowStepTitle") != null){
            stepTitle = this.arguments?.getString("flowStepTitle").toString()
        }

        if (stepTitle != ""){
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }

        requireView().findViewById<TextView>(R.id.formsBackBtn).setSafeOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<FloatingActionButton>(R.id.addFormsFloatingButton).setSafeOnClickListener {
            showAddFormsDialog()
        }


    }

    /**
     * Rebuilds the list on every resume so forms added or edited in ShowFormActivity appear;
     * checkFormsIsEmpty runs first and initRecyclerView may only turn the empty view on.
     */
    override fun onResume() {
        super.onResume()
        if(MainActivity.edit == null) {
            activity?.finish()
            return
        }

        if(MainActivity.edit != null) {
            checkFormsIsEmpty()
            initRecyclerView()
        }
    }

    /**
     * A worksheet without forms always passes; otherwise the validation gets formParam1 when set,
     * and a failure shows a snackbar with invalidFormName.
     */
    override fun verifyStep(): Boolean {
        var verify = true

        if (MainActivity.edit.WORKSHEET_FORM.size > 0){
            verify = if(formParam1 != null) MainActivity.edit.worksheetFormsValidated(formParam1) else MainActivity.edit.worksheetFormsValidated()
        }

        if (!verify) {
            Snackbar.make(requireView(), getString(R.string.invalid_form, MainActivity.edit.invalidFormName), Snackbar.LENGTH_SHORT).show()
        }

        return verify
    }

    /**
     * In PREDEFINED_FORM mode the worksheet is searched for the first form with code formParam1;
     * e.g. forms with codes B, A and formParam1 A select the second one without touching the
     * database. With no match, the form is fetched with Helper.getForm, appended and the worksheet
     * is saved.
     */
    fun initRecyclerView() {
        if (formType == "PREDEFINED_FORM" && formParam1 != null && formParam1 != "") {
            var formAlreadyExists = false
            //Check if form already exists
            for(woForm in MainActivity.edit.WORKSHEET_FORM ?: emptyList<CustomForm>()) {
                if(woForm != null && woForm.code == formParam1) {
                    selectedForm = woForm
                    formAlreadyExists = true
                    break
                }
            }

            if (!formAlreadyExists && (selectedForm== null || selectedForm?.code != formParam1)) {
                val selectedForm = Helper.getForm(context, formParam1)
                MainActivity.edit.WORKSHEET_FORM.add(selectedForm)
                DatabaseHelper.WorksheetToDatabase(context, MainActivity.edit)
            }

            //hide addbutton when only selected form
            requireView().findViewById<FloatingActionButton>(R.id.addFormsFloatingButton).visibility = View.GONE
            requireView().findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_add_forms).setVisible(false)
        }

        requireView().findViewById<EmptyRecyclerView>(R.id.overviewFormsList).visibility = View.VISIBLE

        if(MainActivity.edit != null) {
            // In PREDEFINED_FORM mode with no selectedForm, no adapter is attached.
            if (formType == "PREDEFINED_FORM" && formParam1 != null && formParam1 != "") {
                if (selectedForm != null) {
                    val selectedFormList = ArrayList<CustomForm>()
                    selectedFormList.add(selectedForm!!)

                    val myAdapter = FormsListAdapter(requireContext(), selectedFormList, this, this)

                    // set the layout and adapter to recyclerview
                    requireView().findViewById<EmptyRecyclerView>(R.id.overviewFormsList)?.apply {
                        layoutManager = LinearLayoutManager(context)
                        adapter = myAdapter
                    }

                    if (myAdapter.itemCount == 0) {
                        requireView().findViewById<LinearLayout>(R.id.formsEmptyView).visibility = View.VISIBLE
                    }
                }
            } else {
                // The adapter gets the worksheet's own list, so adds made elsewhere show after the
                // next rebuild.
                val myAdapter = FormsListAdapter(requireContext(), MainActivity.edit.WORKSHEET_FORM, this, this)

                // set the layout and adapter to recyclerview
                requireView().findViewById<EmptyRecyclerView>(R.id.overviewFormsList)?.apply {
                    layoutManager = LinearLayoutManager(context)
                    adapter = myAdapter
                }

                // This only switches the empty view on; checkFormsIsEmpty is what hides it again.
                if (myAdapter.itemCount == 0) {
                    requireView().findViewById<LinearLayout>(R.id.formsEmptyView).visibility = View.VISIBLE
                }
            }

            ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.overviewFormsList), false)
        }

    }

    /**
     * Decides from the whole worksheet list, not from what the adapter shows.
     */
    private fun checkFormsIsEmpty() {
        if (MainActivity.edit.WORKSHEET_FORM.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.formsEmptyView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.formsEmptyView).visibility = View.GONE
        }
    }

    /**
     * Always returns true. Without a worksheet id it does nothing; otherwise it saves the
     * worksheet with its current status and starts a single sync for its database id with the
     * loading dialog.
     */
    private fun previewForms(): Boolean {
        if(MainActivity.edit == null || MainActivity.edit.worksheet_id == null || MainActivity.edit.worksheet_id.isEmpty()) {
            return true
        } else {
            DatabaseHelper.saveWorksheet(requireContext(), MainActivity.edit.status, MainActivity.edit, false)
            SyncManager.startSingleSyncWithLoading(requireContext(), true, MainActivity.edit.databaseId.toInt(), loading)
        }


        return true
    }

    private fun showAddFormsDialog(): Boolean {
        // The picker opens only when at least one form is available; otherwise a toast explains
        // why.
        val forms = Helper.getForms(activity)

        if(forms.size > 0) {
            val intent = Intent(context, AddFormOverviewActivity::class.java)
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(intent, 1)
        } else {
            Toast.makeText(context, getString(R.string.preview_no_forms), Toast.LENGTH_SHORT).show()
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val form = data?.extras?.getSerializable("form") as CustomForm
                // A newly picked form is opened without a position, so no formPosition extra is
                // sent.
                showCreateForm(form, null)
            }
        }
    }

    /**
     * Push a activity to the create form screen
     *
     * @param form The Form to show
     * @param formPosition Position in Worksheet, may be null
     */
    private fun showCreateForm(form: CustomForm, formPosition: Int?) {
        val intent = Intent(context, ShowFormActivity::class.java)
        intent.putExtra("showForm", form)
        // The extra is left out for null, so ShowFormActivity sees no formPosition at all.
        if(formPosition != null) intent.putExtra("formPosition", formPosition)
        startActivity(intent)
    }

    /**
     * Fallback for unhandled menu ids; it shows the item in a toast and reports it as handled.
     */
    private fun showError(item: MenuItem): Boolean {
        Toast.makeText(context, "Don't know $item", Toast.LENGTH_LONG).show()
        return true
    }

    override fun onFormSelectedListener() {
        Toast.makeText(context,"onFormSelectedListener", Toast.LENGTH_SHORT).show()
    }

    override fun getSelectedForm(): CustomForm? {
        return selectedForm
    }

    override fun setSelectedForm(form: CustomForm?) {
        selectedForm = form
    }

    /**
     * With formParam1 set, every worksheet form that equals form or has that code is opened, one
     * activity per match. For example, [X with code A] and formParam1 A opens X at position 0.
     * With no match, the form is fetched, appended, saved and opened.
     */
    override fun buildForm(form: CustomForm?) {
        if(formParam1 != null){
            var formExist = false

            for((index, woForm) in MainActivity.edit.WORKSHEET_FORM.withIndex()){
                if(form == woForm || woForm?.code == formParam1){
                    formExist = true
                    showCreateForm(woForm, index)
                }
            }

            if(!formExist){
                val selectedForm = Helper.getForm(context, formParam1)
                MainActivity.edit.WORKSHEET_FORM.add(selectedForm)
                DatabaseHelper.WorksheetToDatabase(context, MainActivity.edit)
                // Position of the appended form in the worksheet, passed on as formPosition.
                val selFormPosition = MainActivity.edit.WORKSHEET_FORM.indexOf(selectedForm)
                showCreateForm(selectedForm as CustomForm, selFormPosition)
            }
        } else{
            // Without formParam1, forms match by rowId; a null form opens nothing.
            for((index, woForm) in MainActivity.edit.WORKSHEET_FORM.withIndex()){
                if(form != null && form.rowId == woForm.rowId){
                    showCreateForm(woForm, index)
                }
            }
        }
    }

    override fun addNeededFields() {
        Toast.makeText(context,"addNeededFields", Toast.LENGTH_SHORT).show()
    }

}
