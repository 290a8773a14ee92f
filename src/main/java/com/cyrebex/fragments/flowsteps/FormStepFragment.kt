/*
 * Shows one workflow step in which a worksheet form is either picked from a list or filled in,
 * then validated and saved into the shared form cache on MainActivity.edit. Arguments read in
 * onCreateView decide the path: onResume opens a predefined form by its code, while
 * addNeededFields shows either the forms already on the worksheet or the forms that can be added.
 * buildForm renders the chosen form through a CustomViewBuilder into extraElementenContainer and
 * switches the menu into edit mode. Field values flow from the builder's saveInstance into
 * selectedForm.data, then into the cache and a sync, on pause, stop, preview and validation. An
 * object can be linked to the form through a catalogue search (request 2) or a barcode scan
 * (request 3); onActivityResult applies the result to obj_code, the object button and, depending
 * on a stored preference, the form title.
 */
package com.cyrebex.fragments.flowsteps

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.CompoundButtonCompat

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.snackbar.Snackbar
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.FormsAddAdapter
import com.cyrebex.adapters.FormsListAdapter
import com.cyrebex.custom.CustomForm
import com.cyrebex.custom.CustomViewBuilder
import com.cyrebex.custom.EmptyRecyclerView
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.SyncManager
import com.cyrebex.extensions.imageCopyToExternalStorage
import com.cyrebex.extensions.imageStorageDir
import com.cyrebex.fragments.ObjectSearchDialog
import com.cyrebex.fragments.flowsteps.interfaces.FormSelectedListener
import com.cyrebex.layers.SlidingObjects
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity

import net.cachapa.expandablelayout.ExpandableLayout

import org.chalup.microorm.MicroOrm
import org.jetbrains.anko.support.v4.alert

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Besides being a workflow step, implements FormSelectedListener so list adapters handed `this`
 * can read and set the form being edited through the two accessors below.
 */
class FormStepFragment : BaseWorkflowFragment(), FormSelectedListener {
    /**
     * Assigned from activity in onViewCreated. Many methods dereference it with !!, so they may
     * only run after onViewCreated.
     */
    var hostActivity: Activity? = null
    /**
     * The form being edited; null while a list is shown. Every save copies the builder's state
     * into it before it is merged into the worksheet form cache.
     */
    private var selectedForm: CustomForm? = null
    override fun getSelectedForm(): CustomForm? = selectedForm
    override fun setSelectedForm(form: CustomForm?) { selectedForm = form }
    /**
     * Set true by buildForm and never set back to false in this class. setMenuItems uses it to
     * pick the edit menu over the list menu.
     */
    var inEditMode = false
    /**
     * Created by the first buildForm call only, while it is null; later calls reuse that instance.
     * Its saveInstance output is what every save writes into selectedForm.data.
     */
    var build: CustomViewBuilder? = null
    /**
     * Built in onCreateView and handed to the builder. onActivityResult passes every result to it
     * before looking at the request code.
     */
    private lateinit var easyImage: EasyImage
    /**
     * Assigned in onViewCreated and passed to SyncManager by saveSelectedForm. As a lateinit, it
     * must exist before any save that starts a sync with the loading dialog.
     */
    lateinit var loading: ProgressDialog
    private val PERMISSION_REQUEST = 10
    /**
     * isFlow comes from the arguments, and isFlowMultiPane is true when the host is a
     * MultiPaneWorkflowActivity. Only the combination of a flow that is not multi-pane shows the
     * back button in onViewCreated.
     */
    private var isFlow: Boolean = false
    private var isFlowMultiPane = false

    /**
     * The "" defaults hold only until onCreateView, where Bundle.getString replaces them with null
     * for any absent key. onResume needs formType "PREDEFINED_FORM" and a form code in formParam1,
     * and verifyStep dereferences formParam1 with !!.
     */
    private var formType: String? = ""
    private var formParam1: String? = ""
    private var stepTitle: String? = ""
    /**
     * Filled by setRawObjects only when the workorder's opdrachtgever has a debtorno that differs
     * from the klant's. While it stays empty, getExistingObjects falls back to rawObjects.
     */
    var allObjects = listOf<WorkorderObject>()

    private var menu: Menu? = null
    /**
     * The object button added by buildForm and tagged "formObjectButton", so onActivityResult can
     * find it again by that tag.
     */
    var objectButton: Button? = null
    /**
     * Objects of the klant's debtor, loaded by setRawObjects. Barcode matching in request 3 also
     * falls back to this list when no other objects were found.
     */
    var rawObjects: List<WorkorderObject>? = null

    /**
     * Looked up through requireView on every access, so any use before the view exists, or after
     * it is destroyed, throws.
     */
    private val extraElementenContainer: LinearLayout
        get() = requireView().findViewById(R.id.extraElementenContainer)

    private val recyclerView: EmptyRecyclerView
        get() = requireView().findViewById(R.id.recyclerView)


    /**
     * Only reads configuration here; view lookups and dialogs wait for onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_step_form, container, false)

        // setup easyimage
        easyImage = EasyImage.Builder(requireContext())
                .setCopyImagesToPublicGalleryFolder(imageCopyToExternalStorage)
                .setFolderName(imageStorageDir)
                .allowMultiple(true)
                .build()

        // requireArguments throws when the fragment was created without a bundle. getBoolean
        // yields false for an absent key.
        isFlow = requireArguments().getBoolean("isFlow")

        // get flow parameters
        formType = requireArguments().getString("formType")
        formParam1 = requireArguments().getString("flowStepParameter1")
        stepTitle = requireArguments().getString("flowStepTitle")

        // enable flow flag
        isFlowMultiPane = activity is MultiPaneWorkflowActivity

        // Needed for onCreateOptionsMenu to be called on this fragment at all.
        setHasOptionsMenu(true)

        return rootView
    }

    /**
     * Inflates into the host's options menu. setMenuItems works on the menu handed over through
     * setMenu, not on this one.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_forms_show, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Also runs when a dialog or another activity covers the screen, so the builder's values reach
     * the form and a sync before the user leaves.
     */
    override fun onPause() {
        super.onPause()

        // update selected form
        if (selectedForm != null && build != null) {
            selectedForm!!.data = build!!.saveInstance()
        }

        // save selected form
        saveSelectedFormWithoutLoading(true, false)
    }

    /**
     * Repeats the save. With a selected form, each of onPause and onStop starts its own sync.
     */
    override fun onStop() {
        super.onStop()

        // save selected form
        saveSelectedFormWithoutLoading(true, false)
    }

    /**
     * For a predefined form, first searches the worksheet form cache for the first entry whose
     * code equals formParam1 and only then loads it from the database. For example, with
     * formParam1 "F1" and a cache without "F1", the form is loaded and appended, so the next
     * resume finds it in the cache. The whole lookup is skipped when the cache list itself is
     * null, and buildForm runs again on every resume.
     */
    override fun onResume() {
        super.onResume()

        // predefined form selected?
        if (formType == "PREDEFINED_FORM" && formParam1 != "") {
            // select predefined form from local cache
            if (MainActivity.edit.getWORKSHEET_FORM() != null) {
                for (i in MainActivity.edit.getWORKSHEET_FORM().indices) {
                    if (MainActivity.edit.getWORKSHEET_FORM()[i] != null && MainActivity.edit.getWORKSHEET_FORM()[i].code == formParam1) {
                        selectedForm = MainActivity.edit.getWORKSHEET_FORM()[i]
                        break
                    }
                }

                // Reached only when the cache loop matched nothing, or when selectedForm was
                // already null before the search.
                if (selectedForm == null) {
                    // not in the local cache, load the original form from the local database
                    selectedForm = Helper.getForm(context, formParam1)

                    // add selected form to local cache
                    MainActivity.edit.getWORKSHEET_FORM()!!.add(selectedForm)
                }
            }

            // open selected form
            if (selectedForm != null) {
                buildForm(selectedForm!!)
            }
        }
    }

    /**
     * Sets up the fragment's own toolbar, captures the host activity and prepares the
     * non-cancellable loading dialog used by saveSelectedForm.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Adds the overview menu and hides its add item. Only the preview item reacts, and the
        // listener always returns false, so the click is not reported as consumed.
        view.findViewById<Toolbar>(R.id.toolbar_top).inflateMenu(R.menu.menu_forms_overview)
        view.findViewById<Toolbar>(R.id.toolbar_top).menu.findItem(R.id.action_add_forms).isVisible = false
        view.findViewById<Toolbar>(R.id.toolbar_top).setOnMenuItemClickListener { item -> if (item.itemId == R.id.action_preview_form) { previewForms() } ; false }

        // Only a step title other than "" replaces the layout's default toolbar title.
        if (stepTitle != "") {
            view.findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }

        // get host activity
        hostActivity = activity

        // set menu item visibility
        try {
            // Exceptions are swallowed here and in buildForm, so a menu without one of the
            // expected items leaves the visibility unchanged instead of crashing.
            setMenuItems()
        } catch (e: Exception) {
        }

        // The back button delegates to the activity's back handling and only appears in a
        // single-pane flow.
        if (isFlow && !isFlowMultiPane) {
            view.findViewById<TextView>(R.id.formBackBtn).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.formBackBtn).setOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        loading = ProgressDialog(activity)
        loading.setMessage(getString(R.string.busy_loading))
        loading.setCancelable(false)
        loading.setCanceledOnTouchOutside(false)
    }

    /**
     * Has two modes. When the step names a form code and a form is selected, validateForm marks
     * missing fields and decides the result. Otherwise every cached form is checked with
     * validateData: an empty cache counts as valid, and with three forms where the second fails,
     * the result is false with one snackbar.
     */
    override fun verifyStep(): Boolean {
        var valid = false
        if (formParam1!!.isNotEmpty() && selectedForm != null) {
            if (!validateForm()) {
                valid = false

                // show error snackbar
                Snackbar.make(requireView(), getString(R.string.form_errors_found), Snackbar.LENGTH_LONG).show()
            } else {
                valid = true
            }
        } else {
            // The loop does not stop at the first failure, so one snackbar is shown for each
            // failing form.
            if (MainActivity.edit.getWORKSHEET_FORM()!!.size > 0) {
                valid = true

                // validate fields
                for (form in MainActivity.edit.getWORKSHEET_FORM()!!) {
                    if (form != null && !form.validateData()) {
                        valid = false

                        // show error snackbar
                        Snackbar.make(requireView(), getString(R.string.form_errors_found), Snackbar.LENGTH_LONG).show()
                    }
                }

            } else {
                valid = true
            }
        }

        // Runs whatever the result, so even a failed verification marks the worksheet forms as
        // changed.
        MainActivity.edit.formsChanged = true
        MainActivity.edit.setChanged(true, true, false, context)
        return valid
    }

    /**
     * setMenuItems does nothing until a menu has been supplied here.
     */
    fun setMenu(menu: Menu?) {
        this.menu = menu
    }

    /**
     * Selects one of three menu states: read-only, editing a form, or browsing the form list.
     * Since && binds tighter than ||, the owner check applies only to the shadowOrder condition,
     * and any of the four listed statuses alone makes the menu read-only.
     */
    fun setMenuItems() {
        // make sure menu is set
        if (menu != null) {
            // menu item visibility
            if (MainActivity.edit.status == "Verzonden" || MainActivity.edit.status == "Compleet" || MainActivity.edit.status == "Nog te verzenden" || MainActivity.edit.status == "Afgehandeld" || MainActivity.edit.shadowOrder == "1" && MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr) {
                menu!!.findItem(R.id.action_input_from_camera).isVisible = false
                menu!!.findItem(R.id.action_select_form).isVisible = false
                menu!!.findItem(R.id.action_add_form).isVisible = false
                menu!!.findItem(R.id.action_refresh_forms).isVisible = false
                menu!!.findItem(R.id.action_validate).isVisible = false
                menu!!.findItem(R.id.action_return_to_list).isVisible = true
            } else if (inEditMode) {
                menu!!.findItem(R.id.action_input_from_camera).isVisible = true
                menu!!.findItem(R.id.action_select_form).isVisible = false
                menu!!.findItem(R.id.action_add_form).isVisible = false
                menu!!.findItem(R.id.action_refresh_forms).isVisible = false
                menu!!.findItem(R.id.action_validate).isVisible = true
                menu!!.findItem(R.id.action_return_to_list).isVisible = true
                // Only the edit state touches action_testo, and it only ever makes it visible,
                // when the tablet setting TESTO_ENABLED equals "1".
                if (Helper.getTabletSetting(hostActivity, "TESTO_ENABLED") != null) {
                    if (Helper.getTabletSetting(hostActivity, "TESTO_ENABLED") == "1") {
                        menu!!.findItem(R.id.action_testo).isVisible = true
                    }
                }
            } else {
                menu!!.findItem(R.id.action_input_from_camera).isVisible = false
                menu!!.findItem(R.id.action_select_form).isVisible = true
                menu!!.findItem(R.id.action_add_form).isVisible = true
                menu!!.findItem(R.id.action_refresh_forms).isVisible = true
                menu!!.findItem(R.id.action_validate).isVisible = false
                menu!!.findItem(R.id.action_return_to_list).isVisible = false
            }
        }
    }

    /**
     * Copies the builder's state into the form without touching the cache or starting a sync. It
     * is used after photos come back.
     */
    fun saveSelectedData() {
        if (selectedForm != null && build != null) {
            selectedForm!!.data = build!!.saveInstance()
        }
    }

    // forceSave marks the forms as changed and starts a sync with loading dialog, preview is passed on to the sync
    fun saveSelectedForm(forceSave: Boolean, preview: Boolean?) {
        // get updated form from dynamic form layout
        if (selectedForm != null && build != null) {
            selectedForm!!.data = build!!.saveInstance()
        }

        // add updated or new form to forms cache
        if (MainActivity.edit.getWORKSHEET_FORM()!!.size != 0) {
            for (i in MainActivity.edit.getWORKSHEET_FORM()!!.indices) {
                if (MainActivity.edit.getWORKSHEET_FORM()!![i] != null) {
                    if (MainActivity.edit.getWORKSHEET_FORM()!![i].code == selectedForm!!.code) {
                        MainActivity.edit.getWORKSHEET_FORM()!![i] = selectedForm
                        break
                    }
                }
            }

        } else {
            MainActivity.edit.getWORKSHEET_FORM()!!.add(selectedForm)
        }

        // save changes
        if (forceSave && selectedForm != null) {
            MainActivity.edit.formsChanged = true
            MainActivity.edit.setChanged(true, true, true, context)
            // Passes the form's rowId and the worksheet's databaseId along with the loading
            // dialog, so the sync can show progress while it runs.
            SyncManager.startSingleSyncWithLoading(requireContext(), true, preview, selectedForm!!.code, selectedForm!!.rowId, MainActivity.edit.databaseId.toInt(), loading)
        }
    }

    // forceSave marks the forms as changed and starts a sync, preview is passed on to the sync
    fun saveSelectedFormWithoutLoading(forceSave: Boolean, preview: Boolean?) {
        // get updated form from dynamic form layout
        if (selectedForm != null && build != null) {
            selectedForm!!.data = build!!.saveInstance()
        }

        // add updated or new form to forms cache
        if (MainActivity.edit.getWORKSHEET_FORM()!!.size != 0) {
            // Unlike saveSelectedForm, this comparison tolerates a null selectedForm, which lets
            // the lifecycle callbacks call it while a list is shown. With an empty cache, however,
            // the current value of selectedForm is appended even when it is null.
            for (i in MainActivity.edit.getWORKSHEET_FORM()!!.indices) {
                if (MainActivity.edit.getWORKSHEET_FORM()!![i] != null) {
                    if (selectedForm != null && MainActivity.edit.getWORKSHEET_FORM()!![i].code == selectedForm!!.code) {
                        MainActivity.edit.getWORKSHEET_FORM()!![i] = selectedForm
                        break
                    }
                }
            }

        } else {
            MainActivity.edit.getWORKSHEET_FORM()!!.add(selectedForm)
        }

        // save changes
        if (forceSave && selectedForm != null) {
            MainActivity.edit.formsChanged = true
            MainActivity.edit.setChanged(true, true, true, context)
            // Same sync as saveSelectedForm but without the rowId and the loading dialog, so it
            // can run from onPause and onStop without blocking the screen.
            SyncManager.startSingleSync(requireContext(), true, preview, selectedForm!!.code, MainActivity.edit.databaseId.toInt())
        }
    }

    /**
     * Saves first without syncing, so validateFormData reads current values. It then checks the
     * object requirement and marks every required field, returning false once the last one is
     * marked. The result is true when no field is required and false when no form is selected.
     */
    fun validateForm(): Boolean {
        // save form data
        saveSelectedForm(false, false)

        val extraContainer = requireView().findViewById(R.id.extraElementenContainer) as LinearLayout
        // Clearing focus here means no field keeps focus while the errors are being marked.
        extraContainer.clearFocus()

        if (selectedForm != null) {
            var i: Int

            // get required fields
            val requiredFields = selectedForm!!.validateFormData()

            // object required?
            if (selectedForm?.objectRequired != null) {
                // An object is required only when objectRequired is exactly "1"; an empty or null
                // obj_code fails this check.
                if (selectedForm?.objectRequired == "1") {
                    if (selectedForm?.obj_code.isNullOrEmpty()) {
                        Toast.makeText(context, getString(R.string.object_required), Toast.LENGTH_LONG).show()
                        return false
                    }
                }
            }

            // Counts only non-null fields and drives the early return at the end of the loop.
            i = 0
            for (field in requiredFields) {
                if (field != null) {
                    Log.d("FIELDREQUIRE", "YES! " + field.label + "(" + field.field_type + ")")

                    // get element container
                    val extraContainer = requireView().findViewById(R.id.extraElementenContainer) as LinearLayout
                    // Each field's view container is found by its cid tag, so a field with no
                    // rendered view leaves container null and the when block below skips it.
                    val container = extraContainer.findViewWithTag<View>(field.cid)
                    if (container != null) {
                        // get collapsable
                        val nestingContainer = container.parent?.parent
                        if (nestingContainer is ExpandableLayout) {
                            // expand if not expanded
                            if (!nestingContainer.isExpanded) {
                                nestingContainer.expand()
                            }
                            // focus on element container
                            requireView().findViewById<ScrollView>(R.id.scrollContainer).requestChildFocus(nestingContainer, container)
                        } else {
                            // scroll to element container
                            requireView().findViewById<ScrollView>(R.id.scrollContainer).smoothScrollTo(0, container.top)
                        }
                    }

                    // display error message, depending on the element type
                    if (container != null) when (CustomViewBuilder.getTypeForData(field.field_type)) {
                        1 -> {
                            val checkbox = container.findViewById(R.id.extra_element_checkbox) as AppCompatCheckBox
                            checkbox.setError(hostActivity!!.getString(R.string.error_required))
                        }
                        2 -> {
                            val radioContainer = container.findViewById(R.id.extraElementSubElementContainerRadio) as RadioGroup
                            // Only the first radio button carries the error; an empty group gets
                            // none.
                            if (radioContainer.childCount > 0) {
                                val firstRadioButton = radioContainer.getChildAt(0) as RadioButton
                                firstRadioButton.setError(hostActivity!!.getString(R.string.error_required))
                            }
                        }
                        3 -> {
                            val dropdownContainer = container.findViewById(R.id.extraElementSubElementDropdownContainer) as LinearLayout
                            dropdownContainer.background = ContextCompat.getDrawable(requireContext(), R.drawable.empty_signature_border)
                        }
                        4, 9, 10, 11, 12 -> {
                            val editText = container.findViewById(R.id.extraElementEditText) as EditText
                            editText.setError(hostActivity!!.getString(R.string.error_required))
                        }
                        5 -> {
                            val signaturePad = container.findViewById(R.id.signature_pad) as SignaturePad
                            signaturePad.background = ContextCompat.getDrawable(requireContext(), R.drawable.empty_signature_border)
                        }
                        6 -> {
                            val thumbnail = container.findViewById(R.id.thumbnail) as ImageView
                            thumbnail.background = ContextCompat.getDrawable(requireContext(), R.drawable.empty_signature_border)
                        }
                        else -> {
                        }
                    }

                    // Returns once the last field is marked. With three required fields, i is
                    // compared at 0, 1 and 2; at the third, 2 equals size - 1, so all three are
                    // marked before false is returned.
                    if (i++ == requiredFields.size - 1) {
                        return false
                    }
                }
            }

            // Reached when the form requires no fields at all.
            return true
        }

        return false
    }

    /**
     * Forces a save with preview set to true, which is passed on to the sync. The toolbar listener
     * ignores the returned value.
     */
    private fun previewForms(): Boolean {
        // save form data
        saveSelectedForm(true, true)
        return true
    }

    /**
     * Swaps the form view for a list of the forms already on this worksheet, with this fragment as
     * the listener that receives the selection.
     */
    fun showCurrentList() {
        // clear view
        extraElementenContainer.removeAllViews()

        extraElementenContainer.visibility = View.GONE
        view!!.findViewById<ScrollView>(R.id.scrollContainer).visibility = View.GONE
        recyclerView.visibility = View.VISIBLE

        // fill list
        recyclerView.adapter = FormsListAdapter(hostActivity!!, MainActivity.edit.getWORKSHEET_FORM()!!, this)
        // The list does not take part in nested scrolling with its parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
    }

    /**
     * Shows every available form as a candidate to add, except those whose fields list is empty.
     */
    fun showListToAdd() {
        // clear view
        extraElementenContainer.removeAllViews()

        extraElementenContainer.visibility = View.GONE
        view!!.findViewById<ScrollView>(R.id.scrollContainer).visibility = View.GONE
        recyclerView.visibility = View.VISIBLE

        // fill list
        val forms = Helper.getForms(hostActivity)

        // keep only forms that have fields
        val formsToAdd = ArrayList<CustomForm>()
        for (form in forms) {
            // A plain substring test: data holding exactly {"fields":[]} is skipped, but a variant
            // with different spacing, such as {"fields": []}, is kept.
            if (!form.data.contains("{\"fields\":[]}")) {
                formsToAdd.add(form)
            }
        }

        // fill list
        recyclerView.adapter = FormsAddAdapter(hostActivity!!, formsToAdd, this, true)
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
    }

    /**
     * Decides what the step shows: a selected form is rendered directly. Otherwise, with forms
     * enabled, the worksheet's own forms are listed when the cache has any, and the addable forms
     * when the cache is empty but forms exist. In any other case the container simply stays empty.
     */
    override fun addNeededFields() {
        // clear view
        extraElementenContainer.removeAllViews()

        // get list of available forms
        val forms = Helper.getForms(hostActivity)

        // use selected form
        if (selectedForm != null) {
            buildForm(selectedForm!!)
        } else {
            // forms module enabled?
            if (Helper.isFormsEnabled(hostActivity)) {

                // show list with current forms
                if (Helper.isFormsEnabled(hostActivity) && MainActivity.edit.getWORKSHEET_FORM()!!.size > 0) {
                    showCurrentList()
                }
                // show list with available forms to add to worksheet
                else if (Helper.isFormsEnabled(hostActivity) && MainActivity.edit.getWORKSHEET_FORM()!!.size == 0 && forms.size > 0) {
                    showListToAdd()
                }
            }
        }
    }

    /**
     * Rebuilds the form screen: the name header, the object button, then the field containers
     * taken from the builder. When the builder's layout is not instantiated, only the visibility
     * switch and the menu update happen.
     */
    override fun buildForm(form: CustomForm) {
        // put activity into editmode
        this.inEditMode = true

        // show form
        view!!.findViewById<ScrollView>(R.id.scrollContainer).visibility = View.VISIBLE
        extraElementenContainer.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE

        // construct form layout
        if (build == null) {
            // Created only when none exists; later calls with another form reuse this instance.
            build = CustomViewBuilder(activity, layoutInflater, form, this, extraElementenContainer, easyImage)
        }
        if (build!!.isLayoutInstantiated) {
            // clear layout
            extraElementenContainer.removeAllViews()

            // add form name header
            val objectNameHeader = layoutInflater.inflate(R.layout.extra_element_text_name, null)
            // Kept in formName so onActivityResult can later append an object code to the title.
            formName = objectNameHeader.findViewById(R.id.extraElementEditText) as EditText?
            formName?.setText(form.name)
            val clearBtn = objectNameHeader.findViewById(R.id.buttonClearTitle) as ImageButton
            // Every edit of the header text is written straight into form.name, so the title needs
            // no separate save step.
            formName?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    form.name = s.toString()
                }
            })
            clearBtn.visibility = View.GONE
            extraElementenContainer.addView(objectNameHeader)

            // check if object is found with the saved object code from the form
            if (form.obj_code != null && form.obj_code != "") {
                var objectFromForm: WorkorderObject? = null

                val helper = DatabaseHelper.getInstance(hostActivity)
                val db = helper?.readableDatabase
                val microOrm = MicroOrm()

                if (db != null) {
                    objectFromForm = DatabaseHelper.getObject(db, microOrm, form.obj_code)
                }

                // create object button
                objectButton = Button(hostActivity!!)
                objectButton!!.tag = "formObjectButton"
                objectButton!!.setTextColor(ResourcesCompat.getColor(hostActivity!!.resources, R.color.apptheme_color_text_light, null))
                objectButton!!.background = ResourcesCompat.getDrawable(hostActivity!!.resources, R.drawable.bluebutton, null)

                // An unknown code still gets a button, but clicking it only shows the error toast.
                if (objectFromForm == null) {
                    // object not found, show the saved code
                    objectButton!!.text = form.obj_code
                    objectButton!!.setOnClickListener {
                        ToastHelper.makeText(hostActivity, hostActivity!!.getString(R.string.msg_error)).show()
                    }
                } else {
                    // found object
                    objectButton!!.setText(objectFromForm.objCode + " " + objectFromForm.objDescription)
                    // Offers three choices: remove the object, search the catalogue (request 2) or
                    // scan a barcode (request 3). Removing clears obj_code and, after OK, rebuilds
                    // the screen, which then takes the branch without an object code.
                    objectButton!!.setOnClickListener {
                        (alert(getString(R.string.object_choose_option), getString(R.string.what_to_do_with_object)) {
                            positiveButton(R.string.object_verwijder, onClicked = {
                                // remove object reference in the form button
                                selectedForm!!.obj_code = ""

                                // setup alert view
                                alert(getString(R.string.info), getString(R.string.object_removed)) {
                                    positiveButton("OK", onClicked = {
                                        // load new layout
                                        buildForm(selectedForm!!)
                                    })
                                }.show()
                            })
                            neutralPressed(R.string.zoeken_object_catalogus){
                                val intent = Intent(hostActivity, ObjectSearchDialog::class.java)
                                intent.putExtra("fromForm", 1)
                                startActivityForResult(intent, 2)
                            }
                            negativeButton(R.string.zoeken_object_barcode){
                                fromBarcode()
                            }
                        }.show() as AlertDialog).let {
                            // Dialog buttons exist only after show(), so their colours are set on
                            // the shown dialog.
                            it.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(it.context, R.color.outsmart_secondary))
                            it.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(it.context, R.color.outsmart_secondary))
                        }
                    }
                }

                extraElementenContainer.addView(objectButton)

            } else {
                // Without an object code, a select button is added only when the klant's debtor
                // has at least one object in the local database. Any exception is logged and
                // leaves the button out.
                try {
                    val helper = DatabaseHelper.getInstance(hostActivity)
                    val db = helper?.readableDatabase
                    if (db != null) {
                        if (DatabaseHelper.getObjectCountByDebtor(db, MainActivity.edit.klant.debtorno) > 0) {
                            // create button
                            objectButton = Button(hostActivity!!)
                            objectButton!!.tag = "formObjectButton"
                            objectButton!!.setTextColor(ResourcesCompat.getColor(hostActivity!!.resources, R.color.apptheme_color_text_light, null))
                            objectButton!!.setBackgroundColor(ResourcesCompat.getColor(hostActivity!!.resources, R.color.outsmart_primary, null))
                            objectButton!!.text = hostActivity!!.getString(R.string.obj_select)
                            objectButton!!.setOnClickListener(SelectObjectOnClickListener())

                            // add button to screen
                            extraElementenContainer.addView(objectButton)
                        }
                    }
                } catch (e: Exception) {
                    Log.d("error", e.message.toString())
                }
            }

            // load forms containers
            var previousForm: LinearLayout? = null
            for (extraElementContainer in build!!.instantiatedLayout!!) {
                // remove existing parent from layout
                val parent = extraElementContainer.parent
                if (parent is ViewGroup) {
                    val parentGroup = parent as ViewGroup
                    parentGroup.removeView(extraElementContainer)
                }

                val expList: View? = extraElementContainer.findViewById(R.id.expandable_layout_content)
                if (expList != null) {
                    // add element to form container
                    extraElementenContainer.addView(extraElementContainer)
                    previousForm = extraElementContainer
                } else {
                    // add element to form container
                    if (previousForm == null) {
                        extraElementenContainer.addView(extraElementContainer)
                    }
                }
            }
        }

        // set menu items
        try {
            setMenuItems()
        } catch (e: Exception) {
        }

    }


    /**
     * Fills rawObjects from the klant's debtor. It fills allObjects through getObjectsWithCustomer
     * only when the opdrachtgever's debtorno is set and differs from the klant's. Neither list is
     * cleared when its condition fails, so values from an earlier call remain.
     */
    private fun setRawObjects() {
        // get databasehelper from context
        val helper = DatabaseHelper.getInstance(context)
        val db = helper?.readableDatabase

        // debtorno set?
        if (MainActivity.edit != null && MainActivity.edit.klant != null) {
            val debtorno = MainActivity.edit.klant.debtorno

            if (debtorno != null) {
                // get objects for current workorder debtor (klant)
                val objectsFromDebtor = db?.let { DatabaseHelper.getObjects(it, MicroOrm(), debtorno) }

                if (objectsFromDebtor != null) {
                    rawObjects = objectsFromDebtor
                }
            }
        }

        // debtorno set?
        if (MainActivity.edit != null && MainActivity.edit.klant != null && MainActivity.edit.opdrachtgever != null) {
            val debtorno = MainActivity.edit.opdrachtgever!!.debtorno

            if (debtorno != null && MainActivity.edit.klant.debtorno != debtorno) {
                // get objects for current workorder opdrachtgever
                val objectsFromClient = db?.let { DatabaseHelper.getObjectsWithCustomer(it, MicroOrm(), MainActivity.edit.klant.debtorno, debtorno) }

                if (objectsFromClient != null) {
                    allObjects = objectsFromClient
                }
            }
        }
    }

    /**
     * Reloads both lists and filters the combined klant/opdrachtgever list when there is one,
     * otherwise the klant's own list.
     */
    private fun getExistingObjects(): List<WorkorderObject> {
        // get all objects from database
        setRawObjects()

        // return all objects if opdrachtgever is set
        return if (allObjects.isNotEmpty()) {
            // The first branch assumes opdrachtgever is set and throws when it is null.
            SlidingObjects.filterObjects(context, allObjects, MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever!!.debtorno, null)
        } else {
            // get all objects from database when opdrachtgever was not found
            SlidingObjects.filterObjects(context, rawObjects, MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever?.debtorno, null)
        }
    }

    /**
     * Reloads the objects on every click before offering the barcode scan (positive) or the
     * catalogue search (negative).
     */
    inner class SelectObjectOnClickListener : View.OnClickListener {

        override fun onClick(v: View) {

            // get existing objects
            if (getExistingObjects() != null) {
                (alert(getString(R.string.object_choose_option), getString(R.string.objecttoevoegen)) {
                    positiveButton(R.string.zoeken_object_barcode, onClicked = {
                        fromBarcode()
                    })

                    negativeButton(R.string.zoeken_object_catalogus){
                        fromTheCatalog()
                    }
                }.show() as AlertDialog).let {
                    it.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(it.context, R.color.outsmart_secondary))
                    it.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(it.context, R.color.outsmart_secondary))
                }
            }

        }
    }

    /**
     * Uses request code 2, the same one as the catalogue choice in buildForm, so both end in the
     * same onActivityResult branch.
     */
    internal fun fromTheCatalog(){
        val intent = Intent(context, ObjectSearchDialog::class.java)
        intent.putExtra("fromForm", 1)
        startActivityForResult(intent, 2)
    }

    internal fun fromBarcode(){
        openCamera()
    }

    /**
     * Up to API 28 the scan needs both the camera and external storage permissions; later versions
     * need only the camera. When the permissions are granted, the barcode scanner intent is
     * started with request 3, and a device with no app to handle it gets an error toast. Otherwise
     * the permissions are requested, and the grant callback starts the same scan. The method
     * always returns true.
     */
    private fun openCamera(): Boolean {
        // Check if we have permission
        if (if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                } else {
                    (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                }
        ) {
            // Open the barcode scanner
            try {
                startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), 3)
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeText(activity, getString(R.string.msg_error)).show()
            }
        } else {
            // Ask for the needed permissions
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                Nammu.askForPermission(activity, arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionCallback {
                    override fun permissionGranted() {
                        val intent = Intent("com.google.zxing.client.android.SCAN")
                        try {
                            startActivityForResult(intent, 3)
                        } catch (e: ActivityNotFoundException) {
                            ToastHelper.makeText(activity, getString(R.string.msg_error)).show()
                        }
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(activity, getString(R.string.camera_permission_refused)).show()
                    }
                })
            } else {
                Nammu.askForPermission(activity, arrayOf(android.Manifest.permission.CAMERA), object : PermissionCallback {
                    override fun permissionGranted() {
                        val intent = Intent("com.google.zxing.client.android.SCAN")
                        try {
                            startActivityForResult(intent, 3)
                        } catch (e: ActivityNotFoundException) {
                            ToastHelper.makeText(activity, getString(R.string.msg_error)).show()
                        }
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(activity, getString(R.string.camera_permission_refused)).show()
                    }
                })
            }
        }
        return true
    }

    /**
     * Returns false as soon as any permission in the array is reported denied; for example, a
     * granted camera and a denied storage permission give false. Without a context the comparison
     * is null, so that permission is not counted as denied.
     */
    private fun checkPermission(permissionArray: Array<String>): Boolean {
        var allSuccess = true
        var i = 0
        while (i < permissionArray.size) {
            if (this@FormStepFragment.context?.checkCallingOrSelfPermission(permissionArray[i]) == PackageManager.PERMISSION_DENIED) {
                allSuccess = false
            }
            i++
        }
        return allSuccess
    }

    /**
     * Every result first goes to EasyImage, which handles its own request codes. Picked photos are
     * handed to the builder one by one and then written into the form data. After that, the
     * request code selects the object handling below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (activity != null) {
            easyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
                override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
                    for (file in imageFiles) {
                        build!!.onPhotoReturned(file.file)
                    }
                    saveSelectedData()
                }

                override fun onImagePickerError(error: Throwable, source: MediaSource) {
                    Log.e("Error", error.message.toString())
                }
            })
        }

        when (requestCode) {
            // Acts only on RESULT_OK. It reads the serialized selectedObject extra, stores its
            // code in the form and updates the button found by its tag.
            1 -> if (resultCode == Activity.RESULT_OK) {
                // get selected object
                val returnedObj = data?.extras?.getSerializable("selectedObject") as WorkorderObject

                // update form data
                if (selectedForm != null) {
                    selectedForm!!.obj_code = returnedObj.objCode
                }

                // update button text
                view!!.findViewById<LinearLayout>(R.id.extraElementenContainer).findViewWithTag<Button>("formObjectButton").text = "${returnedObj.objCode} ${returnedObj.objDescription}"
            }
            // Does not check resultCode: any result carrying a selectedObject extra sets the
            // form's object, relabels the button and replaces its click handler with the
            // remove/search dialog.
            2 -> if (data != null) {
                // get selected object
                val serializable = data.extras?.getSerializable("selectedObject")
                if (serializable != null) {
                    val returnedObj = serializable as WorkorderObject

                    // update form data
                    if (selectedForm != null) {
                        selectedForm!!.obj_code = returnedObj.objCode
                    }

                    // update button text
                    view!!.findViewById<LinearLayout>(R.id.extraElementenContainer).findViewWithTag<Button>("formObjectButton").text = "${returnedObj.objCode} ${returnedObj.objDescription}"

                    // set on click behaviour
                    objectButton?.setOnClickListener {
                        (alert(getString(R.string.object_choose_option), getString(R.string.what_to_do_with_object)) {
                            positiveButton(R.string.object_verwijder, onClicked = {
                                // remove object reference in the form button
                                selectedForm!!.obj_code = ""

                                // setup alert view
                                alert(getString(R.string.info), getString(R.string.object_removed)) {
                                    positiveButton("OK", onClicked = {
                                        // load new layout
                                        buildForm(selectedForm!!)
                                    })
                                }.show()
                            })
                            neutralPressed(R.string.zoeken_object_catalogus) {
                                val intent = Intent(hostActivity, ObjectSearchDialog::class.java)
                                intent.putExtra("fromForm", 1)
                                startActivityForResult(intent, 2)
                            }
                            neutralPressed(R.string.zoeken_object_barcode){
                                fromBarcode()
                            }
                            negativeButton(R.string.stoppen) { v1 ->
                                v1.dismiss()
                            }
                        }.show() as AlertDialog).let {
                            it.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(it.context, R.color.outsmart_secondary))
                            it.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(it.context, R.color.outsmart_secondary))
                        }
                    }


                    // The stored preference decides whether the object code is appended to the
                    // form title. The string "null" means no choice has been made, so the user is
                    // asked. With "Always apply" checked, yes stores "1" and no stores "0". With
                    // "1" the code is appended silently, so name "Inspection" and code "OBJ1" give
                    // "Inspection - OBJ1"; with "0" nothing changes.
                    if (Helper.objectToFormTitle(context) == "null") {
                        // check box
                        val checkBox = CheckBox(context)
                        checkBox.text = getString(R.string.always_apply_choice)
                        checkBox.setPadding(16, 0, 0, 0)

                        // set color
                        val colorStateList = ColorStateList(
                                arrayOf(
                                        intArrayOf(-android.R.attr.state_checked),
                                        intArrayOf(android.R.attr.state_checked)

                                ), intArrayOf(

                                Color.parseColor("#ff4802"),
                                Color.parseColor("#FF7E4F")))


                        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList)

                        // create dialog
                        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                        builder.setTitle(getString(R.string.object_add_to_form_title))
                        builder.setMessage(getString(R.string.object_add_to_form_title_content))
                        builder.setView(checkBox)

                        // Reads selectedForm's name when clicked, not when the dialog was built.
                        builder.setPositiveButton(getString(R.string.main_close_app_confirm)) { dialog, i ->
                            dialog.dismiss()

                            // update formname
                            formName?.setText("${selectedForm?.name} - ${returnedObj.objCode}")

                            if (checkBox.isChecked) {
                                Helper.setObjectToFormTitle(builder.context, "1")
                            }
                        }

                        builder.setNegativeButton(getString(R.string.main_close_app_cancel)) { dialog, i ->
                            dialog.dismiss()

                            if (checkBox.isChecked) {
                                Helper.setObjectToFormTitle(builder.context, "0")
                            }
                        }

                        // show dialog
                        val alertDialog = builder.create()
                        // getButton returns the buttons only once the dialog is shown, so their
                        // colours are set in the show listener.
                        alertDialog.setOnShowListener {
                            val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            positiveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))

                            val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))
                        }
                        alertDialog.show()

                    } else if (Helper.objectToFormTitle(requireContext()) == "1") {
                        // update formname
                        formName?.setText("${selectedForm?.name} - ${returnedObj.objCode}")
                    }
                }
            }

            // Collects candidate objects: with an opdrachtgever that has a debtorno, the combined
            // klant/opdrachtgever objects; with an opdrachtgever lacking one, or with no
            // opdrachtgever, the klant's objects. When the list ends up empty, matching uses
            // rawObjects as last loaded by setRawObjects.
            3 -> {
                // get database
                val helper = DatabaseHelper.getInstance(requireContext())
                val db = helper?.readableDatabase

                // init variables
                var pdaObjects = mutableListOf<WorkorderObject>()
                var objFound = false

                // update list
                if (MainActivity.edit != null) {
                    // Obtain all work objects for the selected debtor
                    if (MainActivity.edit.klant != null) {
                        // opdrachtgever set?
                        if (MainActivity.edit.opdrachtgever != null) {
                            // opdrachtgever different than empty or null?
                            if (MainActivity.edit.opdrachtgever.debtorno != "" && MainActivity.edit.opdrachtgever.debtorno != null) {
                                // get objects for current workorder opdrachtgever
                                val objects = db?.let { DatabaseHelper.getObjectsWithCustomer(it, MicroOrm(), MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever.debtorno) }
                                if (objects != null) {
                                    for (`object` in objects) {
                                        pdaObjects.add(`object`)
                                        Log.d("OBJECTITEM", `object`.objCode)
                                    }

                                }
                            } else {
                                // get objects for current workorder debtor (klant)
                                val objects = db?.let { DatabaseHelper.getObjects(it, MicroOrm(), MainActivity.edit.klant.debtorno) }
                                if (objects != null) {
                                    for (`object` in objects) {
                                        pdaObjects.add(`object`)
                                    }
                                }
                            }
                        } else {
                            if (db != null) {
                                val objects = DatabaseHelper.getObjects(db, MicroOrm(), MainActivity.edit.klant.debtorno)
                                if (objects != null) {
                                    pdaObjects = objects as MutableList<WorkorderObject>
                                }
                            }
                        }
                    }
                }

                if (data != null) {
                    var workorderObjects: List<WorkorderObject>? = listOf<WorkorderObject>()
                    workorderObjects = pdaObjects

                    if (workorderObjects.isEmpty()) {
                        workorderObjects = rawObjects
                    }

                    // Each of the two known portal prefixes has its fixed query prefix stripped,
                    // leaving only the value; for example, a first-portal address ending in
                    // obj_code=AB12 leaves AB12. Any other text is used as scanned unless it holds
                    // the second portal's obj_code address.
                    val scanResult = data.getStringExtra("SCAN_RESULT")
                    var objectCode = ""

                    if (scanResult != null) {
                        // remove the key name from the code, there is a generic barcode and a specific code which includes the path, we don't want to include this in our search
                        if (scanResult.startsWith("https://portal-a.example/qr.php")) {
                            if (scanResult.contains("obj_serialnumber")) {
                                // get with obj_serialnumber
                                objectCode = scanResult.replace("https://portal-a.example/qr.php?obj_serialnumber=", "")
                            } else if (scanResult.contains("obj_code")) {
                                // get with obj_code
                                objectCode = scanResult.replace("https://portal-a.example/qr.php?obj_code=", "")
                            }
                        } else if (scanResult.startsWith("https://portal-b.example/qr.php")) {
                            if (scanResult.contains("obj_serialnumber")) {
                                // get with obj_serialnumber
                                objectCode = scanResult.replace("https://portal-b.example/qr.php?obj_serialnumber=", "")
                            } else if (scanResult.contains("obj_code")) {
                                // get with obj_code
                                objectCode = scanResult.replace("https://portal-b.example/qr.php?obj_code=", "")
                            }
                        }
                        else {
                            // Other barcodes are parsed when they hold the portal-b obj_code
                            // address; any other scan is taken as the object code itself.
                            if (scanResult.contains("portal-b.example/qr.php?obj_code=")) {
                                // The serial number key is tested first, so a scan holding both
                                // keys yields everything after "obj_serialnumber=".
                                if (scanResult.contains("obj_serialnumber")) {
                                    // get with obj_serialnumber
                                    objectCode = scanResult.substringAfter("obj_serialnumber=", "")
                                } else if (scanResult.contains("obj_code")) {
                                    // get with obj_code
                                    objectCode = scanResult.substringAfter("obj_code=", "")
                                }
                            } else {
                                objectCode = scanResult
                            }
                        }
                    }

                    // An object matches when its objId, objSerialnumber or objCode equals the
                    // scanned value. The loop does not stop at a match, so every match is added to
                    // workObjects, the last one decides obj_code and the button text, and each
                    // match can open its own title prompt.
                    if (workorderObjects != null) {
                        if (workorderObjects.isNotEmpty()) {
                            for (obj in workorderObjects) {
                                Log.d("SEARCHOBJ", obj.objCode + " is gelijk aan " +  objectCode)
                                if (obj.objId == objectCode || obj.objSerialnumber == objectCode || obj.objCode == objectCode) {
                                    objFound = true

                                    // add object to edit object list
                                    MainActivity.edit.workObjects.add(obj.objCode)

                                    // update form data
                                    if (selectedForm != null) {
                                        selectedForm!!.obj_code = obj.objCode
                                    }

                                    // update button text
                                    view!!.findViewById<LinearLayout>(R.id.extraElementenContainer).findViewWithTag<Button>("formObjectButton").text = "${obj.objCode} ${obj.objDescription}"


                                    // Same title preference handling as the catalogue result, but
                                    // with fixed dialog texts.
                                    if (Helper.objectToFormTitle(requireContext()) == "null") {
                                        // check box
                                        val checkBox = CheckBox(requireContext())
                                        checkBox.text = getString(R.string.always_apply_choice)
                                        checkBox.setPadding(16, 0, 0, 0)

                                        // set color
                                        val colorStateList = ColorStateList(
                                                arrayOf(
                                                        intArrayOf(-android.R.attr.state_checked),
                                                        intArrayOf(android.R.attr.state_checked)

                                                ), intArrayOf(

                                                Color.parseColor("#ff4802"),
                                                Color.parseColor("#FF7E4F")))


                                        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList)

                                        // create dialog
                                        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                                        builder.setTitle("Object toevoegen aan formulier titel?")
                                        builder.setMessage("Wilt u de object code toevoegen aan de formulier titel?")
                                        builder.setView(checkBox)

                                        builder.setPositiveButton(getString(R.string.main_close_app_confirm)) { dialog, i ->
                                            dialog.dismiss()

                                            // update formname
                                            formName?.setText("${selectedForm?.name} - ${obj.objCode}")

                                            if (checkBox.isChecked) {
                                                Helper.setObjectToFormTitle(builder.context, "1")
                                            }
                                        }

                                        builder.setNegativeButton(getString(R.string.main_close_app_cancel)) { dialog, i ->
                                            dialog.dismiss()

                                            if (checkBox.isChecked) {
                                                Helper.setObjectToFormTitle(builder.context, "0")
                                            }
                                        }

                                        // show dialog
                                        val alertDialog = builder.create()
                                        alertDialog.setOnShowListener {
                                            val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                            positiveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))

                                            val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                            negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))
                                        }
                                        alertDialog.show()

                                    } else if (Helper.objectToFormTitle(context) == "1") {
                                        // update formname
                                        formName?.setText("${selectedForm?.name} - ${obj.objCode}")
                                    }
                                }
                            }
                        }

                        // Shown only after a non-null candidate list was searched without any
                        // match.
                        if (!objFound) {
                            // no matching object
                            Toast.makeText(context, "Object niet gevonden!", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Null until buildForm renders the name header; until then, the title updates written through
     * ?. in onActivityResult do nothing.
     */
    var formName: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onFormSelectedListener() {

    }
}
