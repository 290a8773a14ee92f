/*
 * Shows one worksheet form taken from the intent, builds its field views with CustomViewBuilder
 * inside a scroll container, and keeps the edited form written back into the shared
 * MainActivity.edit worksheet's form list. Toolbar items start barcode scans, a file picker, a URL
 * fetch, a preview sync or validation. Scanner, picker and object-search results come back through
 * onActivityResult, sorted by request code: 1, 2 and 3 for object selection, 400 and 401 for
 * scanned data, and 402 for the file picker. selectedForm, selectedFormPosition and build are
 * shared by every path. saveSelectedForm pulls the current view values into the form, so it runs
 * first in each path that validates, previews or closes. onPause also writes the worksheet to the
 * database when the worksheet has an id.
 */
package com.cyrebex.activities

import android.Manifest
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
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.CompoundButtonCompat

import com.franmontiel.localechanger.LocaleChanger
import com.github.gcacace.signaturepad.views.SignaturePad
import com.cyrebex.R
import com.cyrebex.asynctasks.SearchMaterial
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.CustomForm
import com.cyrebex.custom.CustomViewBuilder
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.ScanProcessHelper
import com.cyrebex.data.SyncManager
import com.cyrebex.data.TestoFilepicker
import com.cyrebex.extensions.setSafeMenuOnClickListener
import com.cyrebex.extensions.getImageCopyToExternalStorage
import com.cyrebex.extensions.getImageStorageDir
import com.cyrebex.fragments.ObjectSearchDialog
import com.cyrebex.layers.SlidingObjects
import com.cyrebex.objects.WorkorderObject

import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executors

import net.cachapa.expandablelayout.ExpandableLayout

import org.chalup.microorm.MicroOrm
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.textColor

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Activity that edits one form of the worksheet held in MainActivity.edit. It relies on that
 * static worksheet for storage, object lookup and database saves, and on CustomViewBuilder for
 * building and reading the field views.
 */
class ShowFormActivity : AppCompatActivity() {

    /**
     * Set in showForm. setMenuItems reads it to decide whether the validate item is shown.
     */
    private var formOpened: Boolean = false
    /**
     * Form being edited, read from the "showForm" extra. Its name, obj_code and data are changed
     * in place, and the same object is put into MainActivity.edit.worksheeT_FORM.
     */
    var selectedForm: CustomForm? = null
    private var builder: CustomViewBuilder? = null
    /**
     * View builder for the current form, created in showForm. saveInstance reads the field values
     * back and onPhotoReturned takes picked photos. It stays null until showForm runs, and request
     * 401 dereferences it with !!.
     */
    var build: CustomViewBuilder? = null
    /**
     * Index of this form in worksheeT_FORM, taken from the optional "formPosition" extra. Null
     * means the form has not been placed in the list yet. Once it is appended, the index comes
     * from indexOf.
     */
    private var selectedFormPosition: Int? = null
    var selectedPhoto: Int = 0
    /**
     * Used only by request 401, to show the parsed key/value pairs against the form builder.
     */
    private val scanProcessHelper: ScanProcessHelper = ScanProcessHelper()
    /**
     * Name field inflated in showForm. Its text watcher copies every change into
     * selectedForm.name, so any setText on it also renames the form. That covers state restore,
     * object titles and the clear button.
     */
    var formName: EditText? = null
    private var created_views: List<LinearLayout> = ArrayList()
    /**
     * Button tagged "formObjectButton". onActivityResult finds it by that tag to relabel it after
     * an object is chosen.
     */
    private var objectButton: Button? = null
    /**
     * Photo picker built in onCreate and handed to CustomViewBuilder. Its results are unpacked at
     * the start of onActivityResult.
     */
    private lateinit var easyImage: EasyImage
    /**
     * Set by focus on text fields of type 4 or 9, and by closeForm when it appends the form.
     * closeForm then flags the worksheet as changed.
     */
    var formChanged: Boolean = false
    /**
     * Objects of the worksheet's klant debtor, loaded by setRawObjects. Request 3 searches them
     * when its own query finds nothing.
     */
    var rawObjects: List<WorkorderObject>? = null
    /**
     * Objects for the klant together with a different opdrachtgever. getExistingObjects prefers
     * this list whenever it is non-empty.
     */
    var allObjects: List<WorkorderObject> = emptyList()
    /**
     * Progress dialog that the user cannot cancel, passed to SyncManager by previewForms.
     */
    lateinit var loading: ProgressDialog
    /**
     * Last EditText that gained focus through EditTextFocusChangeListener. It is lateinit, so
     * reading it before any such focus throws UninitializedPropertyAccessException.
     */
    lateinit var focusedField: EditText

    /**
     * The order matters here. easyImage must exist before showForm, because the builder receives
     * it. focusFormListeners must run after showForm, because it finds field views by their tags
     * in the container.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_show_form)
        // Static activity reference kept on CustomViewBuilder. openCamera's refusal toast uses it
        // as its context.
        CustomViewBuilder.activity = this

        loading = ProgressDialog(this)
        loading.setMessage(getString(R.string.busy_loading))
        loading.setCancelable(false)
        loading.setCanceledOnTouchOutside(false)

        // The menu is inflated before any click listener or setMenuItems call, because both look
        // up items by id in this menu.
        findViewById<Toolbar>(R.id.showFormToolbar).inflateMenu(R.menu.menu_forms_show)

        // Each toolbar item id maps to one action. An unknown id reaches showError, which shows a
        // toast naming the item.
        findViewById<Toolbar>(R.id.showFormToolbar).setSafeMenuOnClickListener { item ->
            when (item.itemId) {
                R.id.action_testo -> openTestoFilePicker()
                R.id.action_input_from_camera -> openBarcodeScanner(400)
                R.id.action_euroindex_item -> openBarcodeScanner(401)
                R.id.action_input_from_cloud -> loadTestoFromUrl()
                R.id.action_preview_form -> previewForms()
                R.id.action_validate -> validateFormMenu()
                else -> showError(item)
            }
        }

        // Picked images may also be copied to the public gallery, depending on
        // getImageCopyToExternalStorage. Multiple selection lets one pick return several files,
        // and onActivityResult loops over them.
        easyImage = EasyImage.Builder(this)
            .setCopyImagesToPublicGalleryFolder(getImageCopyToExternalStorage())// Public dir
            .setFolderName(getImageStorageDir())
            .allowMultiple(true)
            .build()

        // "showForm" carries the serialized CustomForm. "formPosition" is optional, and when it is
        // absent selectedFormPosition stays null.
        selectedForm = intent.extras?.getSerializable("showForm") as CustomForm
        selectedFormPosition = intent?.extras?.get("formPosition") as Int?

        if (selectedForm != null) {
            showForm(selectedForm!!)
        }
        // Loads the object lists before the user can open object selection, which reads rawObjects
        // and allObjects.
        setRawObjects()

        this.focusFormListeners()

        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { closeForm() }


    }

    /**
     * Wraps the base context with LocaleChanger, so strings and resources resolve in the app's
     * chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Setting the text fires the name watcher, so the restored name also lands in
        // selectedForm.name.
        formName?.setText(savedInstanceState.getString("FORM_NAME"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing after super.onSaveInstanceState drops everything the framework saved, view
        // state included. Only FORM_NAME survives.
        outState.clear()
        outState.putString("FORM_NAME", selectedForm?.name)
        Log.d("SavedInstance", "SavedValues")
    }

    /**
     * Leaving the screen, even temporarily, stores the form in the worksheet list. The worksheet
     * is also written to the database when it has a non-empty worksheet_id.
     */
    override fun onPause() {
        super.onPause()
        Log.d("Hallo!", "PAUZE!")
        saveSelectedForm()
        // MutableList.set returns the element that was at that index before. So updated is null
        // when the position is null, the list is absent, or that slot held null. A position
        // outside the list throws instead.
        val updated = selectedFormPosition?.let { MainActivity.edit?.worksheeT_FORM?.set(it, selectedForm) }
        if (updated == null) {
            MainActivity.edit?.worksheeT_FORM?.let { forms ->
                forms.add(selectedForm)
                selectedFormPosition = forms.indexOf(selectedForm)
            }
        }
        if (MainActivity.edit != null) {
            // Without a worksheet_id nothing is written to the database. The form then lives only
            // in the in-memory worksheet.
            if (MainActivity.edit != null && MainActivity.edit?.worksheet_id != null && MainActivity.edit?.worksheet_id != "") {
                Log.d("Hallo!", "BEFORE SAVE WORKSHEET!")
                DatabaseHelper.saveWorksheet(
                    this,
                    MainActivity.edit.status,
                    MainActivity.edit,
                    false
                )
            } else {
                Log.d("Hallo!", "IETS IS NULL!")
            }
        }

    }

    override fun onStop() {
        super.onStop()
        Log.d("Hallo!", "STOP!")

    }

    override fun onBackPressed() {
        // super.onBackPressed finishes the activity, and closeForm then still saves, validates and
        // calls finish itself.
        super.onBackPressed()
        this.closeForm()
    }

    /**
     * Saves the form, validates it when a worksheet is loaded, and places the form in the list. It
     * then flags the worksheet when formChanged is set, hides the keyboard and finishes. Errors do
     * not block closing: both validation branches store the form the same way and only the toast
     * differs. Without MainActivity.edit, only the keyboard is hidden and the activity finishes.
     */
    private fun closeForm() {
        saveSelectedForm()
        if (MainActivity.edit != null) {
            // validateForm saves again and may expand or scroll to error fields. Here its result
            // only chooses the toast.
            if (validateForm()) {
                ToastHelper.makeText(this, this.getString(R.string.form_no_errors_found)).show()

                // Same set-or-append as elsewhere. An append counts as a change, so formChanged is
                // set and the worksheet gets flagged below.
                if (selectedFormPosition != null) {
                    if (MainActivity.edit?.worksheeT_FORM?.set(
                            selectedFormPosition!!,
                            selectedForm
                        ) == null
                    ) {
                        MainActivity.edit?.worksheeT_FORM?.add(selectedForm)
                        formChanged = true
                    }
                } else {
                    MainActivity.edit?.worksheeT_FORM?.add(selectedForm)
                    formChanged = true
                }

                // formChanged may already be true from a focus listener, even when the set above
                // succeeded.
                if (formChanged) {
                    MainActivity.edit?.formsChanged = true
                    MainActivity.edit?.setChanged(true, true, false, applicationContext)
                }
            } else {
                // An invalid form is still written back, so the entered data is kept.
                ToastHelper.makeText(this, this.getString(R.string.form_errors_found)).show()

                if (selectedFormPosition != null) {
                    if (MainActivity.edit?.worksheeT_FORM?.set(
                            selectedFormPosition!!,
                            selectedForm
                        ) == null
                    ) {
                        MainActivity.edit?.worksheeT_FORM?.add(selectedForm)
                        formChanged = true
                    }
                } else {
                    MainActivity.edit?.worksheeT_FORM?.add(selectedForm)
                    formChanged = true
                }

                if (formChanged) {
                    MainActivity.edit?.formsChanged = true
                    MainActivity.edit?.setChanged(true, true, false, applicationContext)
                }
            }
        }

        // Hide keyboard on close
        KeyboardUtils.hideKeyboard(this)

        finish()
    }

    /**
     * Menu handler for validation. It saves, validates and toasts the outcome, and returns true in
     * every case.
     */
    private fun validateFormMenu(): Boolean {
        saveSelectedForm()
        if (validateForm()) {
            ToastHelper.makeText(this, this.getString(R.string.form_no_errors_found)).show()
        } else {
            // A missing required object already shows its own message
            if (selectedForm?.objectRequired != "1" || !selectedForm?.obj_code.isNullOrEmpty()) {
                ToastHelper.makeText(this, this.getString(R.string.form_errors_found)).show()
            }
        }

        return true
    }

    /**
     * Writes the form into MainActivity.edit.worksheeT_FORM and copies the builder's view values
     * into its data. It does nothing when there is no worksheet or no form. With a position and an
     * empty list, the form is added, and add returns true, so no second add follows. Otherwise it
     * replaces the slot, for example position 2 in a five-form list sets index 2. With no
     * position, or when set returned null, the form is appended and its index recorded.
     */
    private fun saveSelectedForm() {
        MainActivity.edit?.let {
            selectedForm?.let { selected ->
                val updated = selectedFormPosition?.let { position ->
                    if (MainActivity.edit?.worksheeT_FORM?.isEmpty()!!) {
                        MainActivity.edit?.worksheeT_FORM?.add(selected)
                    } else {
                        MainActivity.edit?.worksheeT_FORM?.set(position, selected)
                    }
                }
                if (updated == null) {
                    MainActivity.edit?.worksheeT_FORM?.add(selected)
                    selectedFormPosition = MainActivity.edit?.worksheeT_FORM?.indexOf(selected)
                }
                // Flags the worksheet's forms as changed on every save, whether or not any value
                // differs.
                MainActivity.edit?.formsChanged = true
                // The list holds a reference to the same form object, so data assigned after the
                // list update is still seen there. Before showForm creates build, data is left as
                // it was.
                build?.let { build ->
                    selected.data = build.saveInstance()
                }
            }
        } ?: run {
        }
    }

    /**
     * Returns true when the form has no errors, and false when there is no form, a required object
     * is missing, or any field fails. On failure, the failing fields are marked and scrolled into
     * view.
     */
    private fun validateForm(): Boolean {
        // Clearing focus lets the focused field's focus-change listeners run before the values are
        // saved and checked.
        findViewById<LinearLayout>(R.id.contentContainer).clearFocus()
        // validateFormData works on the form's stored data, so the current view values must be
        // saved first.
        saveSelectedForm()
        selectedForm?.let { selected ->
            val errorFieldLayout = selected.validateFormData()

            // A missing required object ends validation at once. No field is marked in that case.
            if (selected.objectRequired != null && selected.objectRequired == "1") {
                if (selected.obj_code.isNullOrEmpty()) {
                    // Object benodigd maar geen object gekozen
                    Toast.makeText(
                        this,
                        getString(R.string.object_required),
                        Toast.LENGTH_LONG
                    ).show()
                    return false
                }
            }

            // Jump to the form field with the error
            var index = 0
            // Every non-null error field is marked and scrolled to in turn. The return fires on
            // the last non-null entry, so the view ends on the last error. If every entry is null, the
            // loop finishes and the method returns true.
            for (cField in errorFieldLayout) {
                if (cField != null) {
                    // Each error field's row is found by its cid tag within the content container.
                    val errorField = findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<View>(cField.cid)

                    // A grandparent ExpandableLayout means the field sits in a collapsible
                    // section. The section is expanded first, so requestChildFocus can bring the
                    // field into view.
                    if ((errorField.parent.parent is ExpandableLayout)) {
                        val dropdownElement = errorField.parent.parent as ExpandableLayout

                        if (!dropdownElement.isExpanded) {
                            dropdownElement.expand()
                        }

                        findViewById<ScrollView>(R.id.scrollContainer).requestChildFocus(dropdownElement, errorField)
                    } else {
                        // Fields outside a collapsible section scroll the container to the row's
                        // top offset.
                        findViewById<ScrollView>(R.id.scrollContainer).smoothScrollTo(
                            0,
                            errorField.top
                        )
                    }

                    // Color required field based on its type
                    when (CustomViewBuilder.getTypeForData(cField.field_type)) {
                        // Types from getTypeForData choose the marker. Types 1, 2, 4 and 9 through
                        // 12 get an error text on their input. Types 3, 5 and 6 get the
                        // empty_signature_border background. Any other type is scrolled to but not
                        // marked.
                        1 -> errorField.findViewById<CheckBox>(R.id.extra_element_checkbox).error = getString(R.string.error_required)
                        2 -> {
                            // Only the first radio button carries the error, and only when the
                            // group has buttons.
                            if (errorField.findViewById<RadioGroup>(R.id.extraElementSubElementContainerRadio).childCount > 0) {
                                (errorField.findViewById<RadioGroup>(R.id.extraElementSubElementContainerRadio).getChildAt(0) as RadioButton).error = getString(R.string.error_required)
                            }
                        }
                        3 -> errorField.findViewById<LinearLayout>(R.id.extraElementSubElementDropdownContainer).background = ContextCompat.getDrawable(this, R.drawable.empty_signature_border)
                        4 -> errorField.findViewById<EditText>(R.id.extraElementEditText).error = getString(R.string.error_required)
                        5 -> errorField.findViewById<SignaturePad>(R.id.signature_pad).background = ContextCompat.getDrawable(this,
                            R.drawable.empty_signature_border
                        )
                        6 -> errorField.findViewById<ImageView>(R.id.thumbnail).background = ContextCompat.getDrawable(this,
                            R.drawable.empty_signature_border
                        )
                        9 -> {
                            errorField.findViewById<EditText>(R.id.extraElementEditText).error = getString(R.string.error_required)
                        }
                        10 -> errorField.findViewById<EditText>(R.id.extraElementEditText).error = getString(R.string.error_required)
                        11 -> errorField.findViewById<EditText>(R.id.extraElementEditText).error = getString(R.string.error_required)
                        12 -> errorField.findViewById<EditText>(R.id.extraElementEditText).error = getString(R.string.error_required)
                    }

                    // The index counts only non-null entries and is compared against the number of
                    // non-null entries, so this return is reached on the last error.
                    if (index == errorFieldLayout.filterNotNull().size - 1) {
                        // For entries [null, A, null, B], A is handled with index 0 and B with
                        // index 1. That equals 2 − 1, so the method returns here after B is
                        // marked.
                        return false
                    }
                    index++
                }
            }
        } ?: run {
            // No form counts as invalid.
            return false
        }
        // Reached only when every entry from validateFormData is null.
        return true
    }

    /**
     * Attaches change tracking to the form's free-text fields by finding each field's view through
     * its cid tag. It needs the views that showForm added, so it runs after showForm.
     */
    private fun focusFormListeners() {
        findViewById<LinearLayout>(R.id.contentContainer).clearFocus()
        selectedForm?.retrieveField()?.forEachIndexed { _, cField ->
            if (cField != null) {
                val fieldView = findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<View>(cField.cid)

                // Mark the form as changed once a text field gets focus
                when (CustomViewBuilder.getTypeForData(cField.field_type)) {
                    // Any focus change, gained or lost, sets formChanged. setOnFocusChangeListener
                    // holds a single listener, so this replaces any focus listener already on that
                    // EditText.
                    4 -> fieldView.findViewById<EditText>(R.id.extraElementEditText).setOnFocusChangeListener { _, _ ->
                        setFormChangedBoolean(true)
                    }
                    9 -> fieldView.findViewById<EditText>(R.id.extraElementEditText).setOnFocusChangeListener { _, _ ->
                        setFormChangedBoolean(true)
                    }
                }
            }
        }
    }

    private fun setFormChangedBoolean(value: Boolean) {
        this.formChanged = value
    }

    /**
     * Fills rawObjects and allObjects from the database for the loaded worksheet. Each list is
     * replaced only when its query returns a non-null result, so an earlier load stays in place
     * otherwise.
     */
    private fun setRawObjects() {
        Log.e("DB CHECK", "DB instance")
        val databaseHelper = DatabaseHelper.getInstance(this)
        val database = databaseHelper?.readableDatabase

        if (MainActivity.edit != null) {
            if (MainActivity.edit?.klant != null) {
                val klantDebtorno = MainActivity.edit?.klant?.debtorno
                // Without a debtor number or a readable database, rawObjects is left untouched.
                if (klantDebtorno != null && database != null) {
                    val objectsFromKlant = DatabaseHelper.getObjects(database, MicroOrm(), klantDebtorno)
                    if (objectsFromKlant != null) {
                        rawObjects = objectsFromKlant
                    }
                }
            }

            if (MainActivity.edit != null && MainActivity.edit?.klant != null && MainActivity.edit?.opdrachtgever != null) {
                val debtorno = MainActivity.edit?.opdrachtgever?.debtorno
                // allObjects is loaded only when the opdrachtgever debtor differs from the klant
                // debtor. For example, klant 100 with opdrachtgever 100 leaves allObjects as it
                // was, and getExistingObjects then uses rawObjects.
                if (debtorno != null && MainActivity.edit?.klant?.debtorno != debtorno) {
                    val objects = if (database != null) DatabaseHelper.getObjectsWithCustomer(database, MicroOrm(), MainActivity.edit.klant.debtorno, debtorno) else null
                    if (objects != null) {
                        allObjects = objects
                    }
                }
            }
        }
    }

    /**
     * Reloads the object lists and returns them filtered by SlidingObjects for the worksheet's
     * klant and opdrachtgever debtors. The combined list is used when it is non-empty, and the
     * klant's own list otherwise.
     */
    private fun getExistingObjects(): List<WorkorderObject>? {
        setRawObjects()
        if (allObjects.isNotEmpty()) {
            return SlidingObjects.filterObjects(this, allObjects, MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever?.debtorno, null)
        }
        return SlidingObjects.filterObjects(this, rawObjects, MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever?.debtorno, null)
    }

    /**
     * Saves the form and makes sure it is in the worksheet list. When the worksheet has an id, it
     * writes the worksheet to the database and starts a single sync shown with the loading dialog.
     * It returns true in every case.
     */
    private fun previewForms(): Boolean {
        saveSelectedForm()

        if (selectedFormPosition != null) {
            val updateExisting = MainActivity.edit?.worksheeT_FORM?.set(selectedFormPosition!!, selectedForm)
            if (updateExisting == null) {
                MainActivity.edit?.worksheeT_FORM?.add(selectedForm)
                selectedFormPosition = MainActivity.edit?.worksheeT_FORM?.indexOf(selectedForm)
            }
        } else {
            MainActivity.edit?.worksheeT_FORM?.add(selectedForm)
            selectedFormPosition = MainActivity.edit?.worksheeT_FORM?.indexOf(selectedForm)
        }
        // Without a worksheet_id there is nothing to save or sync, so only the in-memory list is
        // updated.
        if (MainActivity.edit != null && !MainActivity.edit.worksheet_id.isNullOrEmpty()) {
            DatabaseHelper.saveWorksheet(this, MainActivity.edit.status, MainActivity.edit, false)
            if (selectedForm != null) {
                // The overload that takes the form code is used only when the form has a code. The
                // other calls omit it.
                if (selectedForm!!.code != null) {
                    SyncManager.startSingleSyncWithLoading(
                        this,
                        true,
                        true,
                        selectedForm!!.code,
                        MainActivity.edit.databaseId.toInt(),
                        loading
                    )
                } else {
                    SyncManager.startSingleSyncWithLoading(
                        this,
                        true,
                        MainActivity.edit.databaseId.toInt(),
                        loading
                    )
                }
            } else {
                SyncManager.startSingleSyncWithLoading(this, true, MainActivity.edit.databaseId.toInt(), loading)
            }

        }


        return true
    }

    /**
     * Starts the scan intent under the given request code, 400 or 401, which onActivityResult uses
     * to decide how to read the scanned text. It first checks permissions, or asks for them
     * through Nammu and scans once they are granted. It returns true in every case.
     */
    private fun openBarcodeScanner(scanBarcode: Int): Boolean {
        // Up to API 28 (VERSION_CODES.P), both the camera and external storage write permissions
        // are required. Later versions need only the camera.
        val allowed =
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            }


        if (allowed) {
            try {
                // Throws ActivityNotFoundException when no installed app handles the scan action,
                // which the catch turns into an error toast.
                startActivityForResult(
                    Intent("com.google.zxing.client.android.SCAN"),
                    scanBarcode
                )
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeText(this, getString(R.string.msg_error)).show()
            }
        } else {
            when {
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) -> {
                    // Asks for the same permission set that the check above required, and starts
                    // the same scan on grant.
                    Nammu.askForPermission(
                        this,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        object : PermissionCallback {
                            override fun permissionGranted() {
                                try {
                                    startActivityForResult(
                                        Intent("com.google.zxing.client.android.SCAN"),
                                        scanBarcode
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    ToastHelper.makeText(this@ShowFormActivity, getString(R.string.msg_error)).show()
                                }
                            }

                            override fun permissionRefused() {
                                ToastHelper.makeText(applicationContext, getString(R.string.camera_permission_refused)).show()
                            }
                        })
                }
                else -> {
                    Nammu.askForPermission(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        object : PermissionCallback {
                            override fun permissionGranted() {
                                try {
                                    startActivityForResult(
                                        Intent("com.google.zxing.client.android.SCAN"),
                                        scanBarcode
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    ToastHelper.makeText(this@ShowFormActivity, getString(R.string.msg_error)).show()
                                }
                            }

                            override fun permissionRefused() {
                                ToastHelper.makeText(applicationContext, getString(R.string.camera_permission_refused)).show()
                            }
                        })
                }
            }
        }
        return true
    }

    /**
     * Fetches a text reading from the configured device URL on a background thread and hands it to
     * TestoFileSelectAction on the UI thread. When no device type matches, it only shows a "not
     * set in settings" toast.
     */
    private fun loadTestoFromUrl() {
        // Only one task is ever submitted to this pool.
        val executor = Executors.newScheduledThreadPool(5)
        val progressDialog = ProgressDialog(this)
        if (getTestoUrl() != "") {
            progressDialog.setMessage(getString(R.string.busy_loading))
            progressDialog.setCancelable(false)
            // The cancel button only dismisses the dialog. The background read keeps running, and
            // its result is still delivered.
            progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel)
            ) { dialog, _ -> dialog.dismiss() }
            progressDialog.show()

            doAsync(executorService = executor) {
                try {
                    // The fetched reading goes into the form once the user says which measurement
                    // it is. Any failure, such as no connection, timeout or bad response, ends up in
                    // the catch and shows a generic error toast.
                    val testoData = URL(getTestoUrl()).readText(Charsets.UTF_8)
                    Log.d("Testo", testoData)
                    // The progress dialog is passed along so the action can close it once the
                    // reading has been placed.
                    uiThread(TestoFileSelectAction(progressDialog, this@ShowFormActivity, testoData))
                } catch (e: Exception) {
                    uiThread {
                        progressDialog.dismiss()
                        ToastHelper.makeText(this@ShowFormActivity, getString(R.string.msg_error)).show()
                    }
                }
            }
            // shutdown stops new submissions but lets the submitted fetch finish, after which the
            // pool's threads end.
            executor.shutdown()
        } else {
            val text = getString(R.string.testo_device_not_set_in_settings)
            val duration = Toast.LENGTH_SHORT
            val toast = Toast.makeText(this, text, duration)
            toast.show()
        }
    }

    /**
     * Maps the device type setting to a fixed local data endpoint. An unknown or unset type leaves
     * the result empty, which loadTestoFromUrl treats as no device configured.
     */
    private fun getTestoUrl(): String {
        val testoDeviceType = Helper.testoDeviceType(this, "")
        var finalTestoUrl = ""
        when (testoDeviceType) {
            "Testo 300" -> finalTestoUrl = "http://192.168.43.1:55000/data"
            "Testo 320/330 LX" -> finalTestoUrl = "http://127.0.0.1:55000/data"
            "Testo 330i LX" -> finalTestoUrl = "http://127.0.0.1:53757/data"
        }
        return finalTestoUrl
    }

    /**
     * Fallback for unknown menu ids. It shows the item's text in a toast and returns true.
     */
    private fun showError(item: MenuItem): Boolean {
        Toast.makeText(this, "Don't know $item", Toast.LENGTH_LONG).show()
        return true
    }

    /**
     * Fills the content container for the given form. Field views are placed only when the builder
     * reports an instantiated layout. The name row comes first, then the object row when one
     * applies, then the field layouts. It also marks the form as opened and updates the toolbar
     * items.
     */
    fun showForm(selectedForm: CustomForm) {
        var formbottom: LinearLayout? = null
        formOpened = true
        setMenuItems()
        val inflater = layoutInflater
        findViewById<ScrollView>(R.id.scrollContainer).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
        // The builder receives the content container and easyImage, which is why easyImage is
        // built before this call in onCreate.
        build = CustomViewBuilder(this, inflater, selectedForm, null, findViewById<LinearLayout>(R.id.contentContainer), easyImage)
        if (build!!.isLayoutInstantiated()) {
            // Clears any earlier content, so calling showForm again does not duplicate rows.
            findViewById<LinearLayout>(R.id.contentContainer).removeAllViews()

            // Add form name field to the top of the form
            val formNameElement = layoutInflater.inflate(R.layout.extra_element_text_name, null)
            // The name field is kept in formName, so restore, the clear button and object titles
            // can rewrite it.
            formName = formNameElement.findViewById<EditText>(R.id.extraElementEditText)
            formName?.setText(selectedForm.name)
            val formClearName = formNameElement.findViewById<ImageButton>(R.id.buttonClearTitle)

            // Records the name field as focusedField when it gains focus.
            this.formName?.onFocusChangeListener = EditTextFocusChangeListener()
            this.formName?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    selectedForm.name = s.toString()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // The clear button empties the text, and through the watcher the form name too.
            formName?.let { formClearName.setOnClickListener(OnClearFormNameButtonClickListener(it)) }
            findViewById<LinearLayout>(R.id.contentContainer).addView(formNameElement)

            // A form that already has an object code gets a button showing that object. A form
            // without one gets a selection button, but only when the klant has objects.
            if (selectedForm.obj_code != null && selectedForm.obj_code != "") {
                Log.e("DB CHECK", "DB instance")
                val databaseHelper = DatabaseHelper.getInstance(this)
                val database = databaseHelper?.readableDatabase
                val workorderObject = if (database != null) DatabaseHelper.getObject(
                    database,
                    MicroOrm(),
                    selectedForm.obj_code
                ) else null
                // The tag lets onActivityResult find this button again and relabel it.
                objectButton = Button(this)
                objectButton?.tag = "formObjectButton"
                objectButton?.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.apptheme_color_text_light,
                        null
                    )
                )
                objectButton?.background = ResourcesCompat.getDrawable(resources, R.drawable.bluebutton, null)
                // When the object code is not in the database, the button shows the raw code and a
                // click shows only an error toast.
                if (workorderObject == null) {
                    objectButton?.text = selectedForm.obj_code
                    objectButton?.setOnClickListener { ToastHelper.makeText(this, getString(R.string.msg_error)).show() }
                } else {
                    objectButton?.text = workorderObject.objCode + " " + workorderObject.objDescription
                    // Both dialog buttons have empty handlers. Pressing either one just closes the
                    // dialog.
                    objectButton?.setOnClickListener {
                        (alert(getString(R.string.object_choose_option), getString(R.string.what_to_do_with_object)) {
                            positiveButton(R.string.main_close_app_confirm) { }
                            negativeButton(R.string.main_close_app_cancel) { }
                        }.show() as AlertDialog).apply {
                            // Button colors are set after show, because AlertDialog.getButton
                            // returns null until the dialog has been shown.
                            getButton(AlertDialog.BUTTON_POSITIVE)?.textColor =
                                ContextCompat.getColor(
                                    context,
                                    R.color.outsmart_secondary
                                )
                            getButton(AlertDialog.BUTTON_NEGATIVE)?.textColor =
                                ContextCompat.getColor(
                                    context,
                                    R.color.outsmart_secondary
                                )
                        }
                    }
                }
                findViewById<LinearLayout>(R.id.contentContainer).addView(objectButton)

            } else {
                try {
                    Log.e("DB CHECK", "DB instance")
                    val databaseHelper = DatabaseHelper.getInstance(this)
                    val database = databaseHelper?.readableDatabase
                    // A missing database counts as zero objects, so no selection button is added.
                    val objectCountForUser = if (database != null) DatabaseHelper.getObjectCountByDebtor(database, MainActivity.edit.klant.debtorno) else 0

                    if (objectCountForUser > 0) {
                        objectButton = Button(this)
                        objectButton?.tag = "formObjectButton"
                        objectButton?.setTextColor(
                            ResourcesCompat.getColor(
                                resources,
                                R.color.apptheme_color_text_light,
                                null
                            )
                        )
                        objectButton?.setBackgroundColor(
                            ResourcesCompat.getColor(
                                resources,
                                R.color.outsmart_primary,
                                null
                            )
                        )
                        objectButton?.text = getString(R.string.obj_select)
                        objectButton?.setOnClickListener(SelectObjectOnClickListener())
                        findViewById<LinearLayout>(R.id.contentContainer).addView(objectButton)
                    }
                } catch (e: Exception) {

                    val controllerName = javaClass.simpleName ?: ""
                    // Yields the company id, or an empty string when the helper or the id is
                    // missing.
                    val domain = MainActivity.helper?.bedrijfsID?.let {
                        MainActivity.helper?.bedrijfsID
                    } ?: ""

                    val worksheetId = MainActivity.edit?.worksheet_id ?: ""

                    // Builds "number - firstname lastname" for the logged-in employee, or an empty
                    // string when none is set.
                    val employeeNumber =
                        MainActivity.helper?.authEmployee?.let {
                            MainActivity.helper?.authEmployee?.number + " - " +
                                    MainActivity.helper?.authEmployee?.firstname + " " +
                                    MainActivity.helper?.authEmployee?.lastname
                        } ?: ""
                    CrashReporter.reportCustomCrash(controllerName, domain, worksheetId, employeeNumber)

                }
            }

            // Layouts containing expandable_layout_content are always added. A plain layout is
            // added only while no expandable one has been added yet. For example, [A plain, B
            // expandable, C plain, D expandable] adds A, B and D, and skips C.
            for (layout in build!!.instantiatedLayout) {
                if (layout.findViewById<LinearLayout>(R.id.expandable_layout_content) != null) {
                    findViewById<LinearLayout>(R.id.contentContainer).addView(layout)
                    formbottom = layout
                } else if (formbottom == null) {
                    findViewById<LinearLayout>(R.id.contentContainer).addView(layout)
                }
            }
        }
    }


    /**
     * Hands the current builder to TestoFilepicker. It returns true for the menu listener.
     */
    fun openTestoFilePicker(): Boolean {
        TestoFilepicker().selectFile(build, this)
        return true
    }

    /**
     * Every result is first offered to easyImage, then dispatched by request code. Codes 1 and 2
     * take a chosen object, 3 takes a scanned object reference, 400 and 401 take scanned data, and
     * 402 reopens the file picker. Codes 2, 3, 400 and 401 do not check resultCode, so they act on
     * any returned data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        easyImage.handleActivityResult(requestCode, resultCode, data, this, object: DefaultCallback() {
            override fun onImagePickerError(
                error: Throwable,
                source: MediaSource
            ) {
                error.message?.let { Log.e("Error", it) }
            }


            override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
                // Each picked file is passed to the builder separately, so one multi-select fills
                // in several photos.
                imageFiles.forEach {
                    // Handles fetching and wiring of any multiple image types
                    build?.onPhotoReturned(it.file)
                    MainActivity.edit.imagesChanged = true
                }
            }

        })
        when (requestCode) {
            // Only a successful result replaces the form's object code and the tagged button's
            // label.
            1 -> {
                if (resultCode == RESULT_OK) {
                    val selectedObject = data?.extras?.getSerializable("selectedObject") as WorkorderObject
                    selectedForm?.obj_code = selectedObject.objCode
                    val objectButtonLoc = findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<Button>("formObjectButton")
                    objectButtonLoc.text = selectedObject.objCode + " " + selectedObject.objDescription
                }
            }
            // Result of fromTheCatalog's object search. The form's object is set, the button is
            // relabelled and its click dialog is replaced, and the title preference decides
            // whether the form name gets the object code.
            2 -> {
                if (data != null) {
                    data.extras?.getSerializable("selectedObject")?.let { serializable ->
                        val selectedObject: WorkorderObject = serializable as WorkorderObject
                        selectedForm?.obj_code = selectedObject.objCode
                        val objectButtonLoc = findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<Button>("formObjectButton")
                        objectButtonLoc.text = selectedObject.objCode + " " + selectedObject.objDescription
                        // This dialog defines only a positive button, so the negative getButton
                        // returns null and the ?. skips it.
                        objectButton?.setOnClickListener {
                            (alert(getString(R.string.object_choose_option), getString(R.string.what_to_do_with_object)) {
                                positiveButton(R.string.main_close_app_confirm) { }
                            }.show() as AlertDialog).apply {
                                getButton(AlertDialog.BUTTON_POSITIVE)?.textColor =
                                    ContextCompat.getColor(
                                        context,
                                        R.color.outsmart_secondary
                                    )
                                getButton(AlertDialog.BUTTON_NEGATIVE)?.textColor =
                                    ContextCompat.getColor(
                                        context,
                                        R.color.outsmart_secondary
                                    )
                            }
                        }
                        val context = this
                        // The stored preference is a string. "null" means not chosen yet, so the
                        // user is asked. "1" means append without asking. Any other value, such as
                        // "0", leaves the name alone.
                        if (Helper.objectToFormTitle(context) == "null") {
                            // Add object code to form title
                            val checkBoxAddObjectToFormTitle = CheckBox(context)
                            checkBoxAddObjectToFormTitle.text = getString(R.string.always_apply_choice)
                            checkBoxAddObjectToFormTitle.setPadding(16, 0, 0, 0)
                            // The first state list matches unchecked, because a negative attribute
                            // means that state must be absent. The second matches checked.
                            val colorStates = ColorStateList(
                                arrayOf(
                                    intArrayOf(-android.R.attr.state_checked),
                                    intArrayOf(android.R.attr.state_checked)
                                ),
                                intArrayOf(
                                    Color.parseColor("#ff4802"),
                                    Color.parseColor("#FF7E4F")
                                )
                            )
                            CompoundButtonCompat.setButtonTintList(checkBoxAddObjectToFormTitle, colorStates)
                            val applyBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
                            applyBuilder.setTitle(getString(R.string.object_add_to_form_title))
                            applyBuilder.setMessage(getString(R.string.object_add_to_form_title_content))
                            applyBuilder.setView(checkBoxAddObjectToFormTitle)
                            // Yes appends the object code to the current name. For example,
                            // "Inspection" with object "OBJ1" becomes "Inspection - OBJ1", and a
                            // second pick appends again. With the box ticked, "1" is stored, so
                            // later picks append without asking.
                            applyBuilder.setPositiveButton(getString(R.string.main_close_app_confirm)) { dialog: DialogInterface, _: Int ->
                                dialog.dismiss()
                                formName?.setText(selectedForm?.name + " - " + selectedObject.objCode)
                                if (checkBoxAddObjectToFormTitle.isChecked) {
                                    // Always add from now on
                                    Helper.setObjectToFormTitle(applyBuilder.context, "1")
                                }
                            }
                            // No leaves the name unchanged. With the box ticked, "0" is stored, so
                            // later picks neither ask nor rename.
                            applyBuilder.setNegativeButton(getString(R.string.main_close_app_cancel)) { dialog: DialogInterface, _: Int ->
                                dialog.dismiss()
                                if (checkBoxAddObjectToFormTitle.isChecked) {
                                    // Never add option
                                    Helper.setObjectToFormTitle(applyBuilder.context, "0")
                                }
                            }
                            val alertDialog = applyBuilder.create()
                            // Colors are applied in the show listener, because the dialog's
                            // buttons exist only once it is shown.
                            alertDialog.setOnShowListener {
                                val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                positiveButton.setTextColor(ContextCompat.getColor(context, R.color.outsmart_secondary))
                                val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                negativeButton.setTextColor(ContextCompat.getColor(context, R.color.outsmart_secondary))
                            }
                            alertDialog.show()
                        } else if (Helper.objectToFormTitle(context) == "1") {
                            // Already set to add to form title, add it
                            formName?.setText(selectedForm?.name + " - " +  selectedObject.objCode)
                        }
                    }
                }
            }
            // Result of the scan started by openCamera. It collects candidate objects for the
            // worksheet, pulls a search value out of the scanned text, and links every object
            // whose id, serial number or code equals that value.
            3 -> {
                Log.e("DB CHECK", "DB instance")
                val context = this
                val databaseHelper = DatabaseHelper.getInstance(context)
                val database = databaseHelper?.readableDatabase
                // Candidate list for the scan. With a non-empty opdrachtgever debtor it holds
                // objects for both debtors, and otherwise only the klant's objects.
                var objectList: MutableList<WorkorderObject> = ArrayList()
                var searchValue = ""
                if (MainActivity.edit != null && MainActivity.edit.klant != null) {
                    if (MainActivity.edit.opdrachtgever != null) {
                        // The combined query runs only when the opdrachtgever has a non-empty
                        // debtor number. An empty one falls back to the klant's objects.
                        if (MainActivity.edit.opdrachtgever.debtorno != "" && MainActivity.edit.opdrachtgever.debtorno != null) {
                            val objectsWithCustomer = if (database != null) DatabaseHelper.getObjectsWithCustomer(
                                database,
                                MicroOrm(),
                                MainActivity.edit.klant.debtorno,
                                MainActivity.edit.opdrachtgever.debtorno
                            ) else null
                            objectsWithCustomer?.forEach { workorderObject ->
                                objectList.add(workorderObject)
                                Log.d("OBJECTITEM", workorderObject.objCode)
                            }
                        } else {
                            val objects = if (database != null) DatabaseHelper.getObjects(
                                database,
                                MicroOrm(),
                                MainActivity.edit.klant.debtorno
                            ) else null
                            objects?.forEach { workorderObject ->
                                objectList.add(workorderObject)
                            }
                        }
                    } else if (database != null) {
                        val objects = DatabaseHelper.getObjects(database, MicroOrm(), MainActivity.edit.klant.debtorno)
                        if (objects != null) {
                            // The returned list is used directly as the candidate list instead of
                            // being copied.
                            objectList = objects as MutableList<WorkorderObject>
                        }
                    }
                }
                if (data != null) {
                    // Fall back to the customer's objects when nothing was found
                    val searchList: List<WorkorderObject>? = if (objectList.isEmpty()) rawObjects else objectList
                    // Texts starting with one of the two known QR page prefixes lose the prefix
                    // and parameter name. Other texts containing the QR page path take whatever
                    // follows the parameter. Any other text is the search value itself. For
                    // example, a link ending in "?obj_code=AB12" gives "AB12", and a plain "12345"
                    // stays "12345".
                    data.getStringExtra("SCAN_RESULT")?.let { scanResult ->
                        if (scanResult.startsWith("https://office.formsuite.example/qr.php")) {
                            if (scanResult.contains("obj_serialnumber")) {
                                searchValue = scanResult.replace("https://office.formsuite.example/qr.php?obj_serialnumber=", "")
                            } else if (scanResult.contains("obj_code")) {
                                searchValue = scanResult.replace("https://office.formsuite.example/qr.php?obj_code=", "")
                            }
                        } else if (scanResult.startsWith("https://office.fieldapp.example/qr.php")) {
                            if (scanResult.contains("obj_serialnumber")) {
                                searchValue = scanResult.replace("https://office.fieldapp.example/qr.php?obj_serialnumber=", "")
                            } else if (scanResult.contains("obj_code")) {
                                searchValue = scanResult.replace("https://office.fieldapp.example/qr.php?obj_code=", "")
                            }
                        } else if (scanResult.contains("fieldapp.example/qr.php")) {
                            if (scanResult.contains("obj_serialnumber")) {
                                searchValue = scanResult.substringAfter("obj_serialnumber=", "")
                            } else if (scanResult.contains("obj_code")) {
                                searchValue = scanResult.substringAfter("obj_code=", "")
                            }
                        } else {
                            searchValue = scanResult
                        }
                    }
                    // A null search list, meaning no objects were found and rawObjects was never
                    // loaded, ends here without the "not found" toast.
                    if (searchList != null) {
                        var found = false
                        for (searchObj in searchList) {
                            Log.d("SEARCHOBJ", searchObj.objCode + " is gelijk aan " + searchValue)
                            // An object matches when its id, serial number or code equals the
                            // search value.
                            if (searchObj.objId != searchValue
                                && searchObj.objSerialnumber != searchValue
                                && searchObj.objCode != searchValue
                            ) {
                                continue
                            }
                            // Every matching object is processed, not just the first. With several
                            // matches, the last one decides obj_code and the button label, and one
                            // title dialog may appear per match.
                            MainActivity.edit.workObjects.add(searchObj.objCode)
                            selectedForm?.obj_code = searchObj.objCode
                            val objectButtonLoc = findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<Button>("formObjectButton")
                            objectButtonLoc.text = searchObj.objCode + " " + searchObj.objDescription
                            // Same title-preference handling as request 2, using the matched
                            // object's code.
                            if (Helper.objectToFormTitle(context) == "null") {
                                // Add object code to form title
                                val checkBoxAddObjectToFormTitle = CheckBox(context)
                                checkBoxAddObjectToFormTitle.text = getString(R.string.always_apply_choice)
                                checkBoxAddObjectToFormTitle.setPadding(16, 0, 0, 0)
                                val colorStates = ColorStateList(
                                    arrayOf(
                                        intArrayOf(-android.R.attr.state_checked),
                                        intArrayOf(android.R.attr.state_checked)
                                    ),
                                    intArrayOf(
                                        Color.parseColor("#ff4802"),
                                        Color.parseColor("#FF7E4F")
                                    )
                                )
                                CompoundButtonCompat.setButtonTintList(checkBoxAddObjectToFormTitle, colorStates)
                                val applyBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
                                applyBuilder.setTitle("Object toevoegen aan formulier titel?")
                                applyBuilder.setMessage("Wilt u de object code toevoegen aan de formulier titel?")
                                applyBuilder.setView(checkBoxAddObjectToFormTitle)
                                applyBuilder.setPositiveButton(getString(R.string.main_close_app_confirm)) { dialog: DialogInterface, _: Int ->
                                    dialog.dismiss()
                                    formName?.setText(selectedForm?.name + " - " + searchObj.objCode)
                                    if (checkBoxAddObjectToFormTitle.isChecked) {
                                        // Always add from now on
                                        Helper.setObjectToFormTitle(applyBuilder.context, "1")
                                    }
                                }
                                applyBuilder.setNegativeButton(getString(R.string.main_close_app_cancel)) { dialog: DialogInterface, _: Int ->
                                    dialog.dismiss()
                                    if (checkBoxAddObjectToFormTitle.isChecked) {
                                        // Never add option
                                        Helper.setObjectToFormTitle(applyBuilder.context, "0")
                                    }
                                }
                                val alertDialog = applyBuilder.create()
                                alertDialog.setOnShowListener {
                                    val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    positiveButton.setTextColor(ContextCompat.getColor(context, R.color.outsmart_secondary))
                                    val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    negativeButton.setTextColor(ContextCompat.getColor(context, R.color.outsmart_secondary))
                                }
                                alertDialog.show()
                            } else if (Helper.objectToFormTitle(context) == "1") {
                                // Already set to add to form title, add it
                                formName?.setText(selectedForm?.name + " - " + searchObj.objCode)
                            }
                            // Set after handling a match, so the toast below appears only when
                            // nothing matched.
                            found = true
                        }
                        if (!found) {
                            Toast.makeText(context, "Object niet gevonden!", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // The scanned text goes to the SearchMaterial task. A null intent, such as from a
            // cancelled scan, skips it.
            400 -> {
                if (data != null) {
                    val scanResult: String? = data.getStringExtra("SCAN_RESULT")
                    SearchMaterial(this@ShowFormActivity, applicationContext).execute(scanResult)
                }
            }
            // Reads scanned text as alternating keys and values separated by ";" or line breaks,
            // then shows the pairs through scanProcessHelper. An empty result shows the "no valid
            // QR" toast instead.
            401 -> {
                if (data != null) {
                    val scanResults: MutableMap<String, String?> = HashMap()
                    val strData: String? = data.getStringExtra("SCAN_RESULT")
                    // The regex \n matches a newline, so "A;1\nB;2" becomes "A;1;B;2".
                    val strReplace = strData?.replace("\\n".toRegex(), ";")
                    var items: Array<String> = arrayOf()
                    if (strReplace != null) {
                        // dropLastWhile removes trailing empty pieces, so a closing ";" does not
                        // add a lone key.
                        items = strReplace.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    }
                    try {
                        var i = 0
                        while (i < items.size) {
                            // Items pair up in order, for example [A, 1, B, 2] gives {A=1, B=2},
                            // and a repeated key keeps its last value. An odd count such as [A, 1,
                            // B] throws on the missing value. The catch then shows a toast, but
                            // {A=1} is kept and still shown below.
                            scanResults[items[i]] = items[i + 1]
                            i += 2
                        }
                    } catch (e: Exception) {
                        // Could not retrieve data
                        Toast.makeText(
                            this,
                            getString(R.string.no_valid_qr_found),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Copies the pairs into a new map, which is then passed on as a
                    // HashMap<String, String>.
                    val cleaned: MutableMap<String, String?> = HashMap()
                    for (key in scanResults.keys) {
                        cleaned[key] = scanResults[key]
                    }
                    if (cleaned.size > 0) {
                        // initBuilder must come before showDialog, so the helper has the form
                        // builder to fill with the chosen values.
                        scanProcessHelper.initBuilder(build!!, this@ShowFormActivity)
                        scanProcessHelper.showDialog(cleaned as HashMap<String, String>)
                    } else {
                        Toast.makeText(
                            this,
                            getString(R.string.no_valid_qr_found),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            // Request 402 opens the file picker again with the current builder.
            402 -> TestoFilepicker().selectFile(build, this)
            else -> {

            }
        }
    }

    /**
     * Focus listener that records the view as focusedField when it gains focus. Views that are not
     * EditText fail the cast and are ignored. Losing focus changes nothing.
     */
    inner class EditTextFocusChangeListener : View.OnFocusChangeListener {

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (hasFocus) {
                try {
                    this@ShowFormActivity.focusedField = v as EditText
                } catch (e: Exception) {
                    return
                }
            }
        }
    }

    /**
     * Adjusts toolbar item visibility, and does so only when the inflated menu contains the
     * camera-input item. Both branches hide camera input. Validate is shown only once a form is
     * opened. The device and euroindex items are only ever shown here, when their tablet setting
     * is "1", and preview is only ever hidden here. Otherwise each item keeps the visibility set
     * by the inflated menu.
     */
    fun setMenuItems() {
        val menu = findViewById<Toolbar>(R.id.showFormToolbar).menu
        if (menu != null && menu.findItem(R.id.action_input_from_camera) != null) {
            if (formOpened) {
                findViewById<Toolbar>(R.id.showFormToolbar).menu.findItem(R.id.action_input_from_camera).isVisible = false
                findViewById<Toolbar>(R.id.showFormToolbar).menu.findItem(R.id.action_validate).isVisible = true

                // Turns on both the device file picker and the URL fetch when the device setting
                // is enabled.
                if (Helper.getTabletSetting(this, "TESTO_ENABLED") != null && Helper.getTabletSetting(this, "TESTO_ENABLED") == "1") {
                    findViewById<Toolbar>(R.id.showFormToolbar).menu.findItem(R.id.action_testo).isVisible = true
                    findViewById<Toolbar>(R.id.showFormToolbar).menu.findItem(R.id.action_input_from_cloud).isVisible = true
                }
                if (Helper.getTabletSetting(this, "EUROINDEX_ENABLED") != null && Helper.getTabletSetting(this, "EUROINDEX_ENABLED") == "1") {
                    findViewById<Toolbar>(R.id.showFormToolbar).menu.findItem(R.id.action_euroindex_item).isVisible = true
                }

            } else {
                findViewById<Toolbar>(R.id.showFormToolbar).menu.findItem(R.id.action_input_from_camera).isVisible = false
                findViewById<Toolbar>(R.id.showFormToolbar).menu.findItem(R.id.action_validate).isVisible = false
            }

            // Hides preview whenever PDF previews are disabled, whether or not a form is open.
            if (Helper.getTabletSetting(this, "DISABLE_PDF_PREVIEWS") != null && Helper.getTabletSetting(this, "DISABLE_PDF_PREVIEWS") == "1") {
                findViewById<Toolbar>(R.id.showFormToolbar).menu.findItem(R.id.action_preview_form).isVisible = false
            }
        }
    }

    /**
     * Opens the object search flagged as coming from a form. Its result returns under request code
     * 2.
     */
    fun fromTheCatalog() {
        val goToObjectSearch = Intent(this, ObjectSearchDialog::class.java)
        goToObjectSearch.putExtra("fromForm", 1)
        startActivityForResult(goToObjectSearch, 2)
    }

    /**
     * Starts the object barcode scan, whose result is handled under request code 3.
     */
    fun fromBarcode() {
        openCamera()
    }

    /**
     * Same permission and launch flow as openBarcodeScanner, but with the fixed request code 3
     * used for object scans. It returns true in every case.
     */
    private fun openCamera(): Boolean {
        val allowed =
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            }


        if (allowed) {
            try {
                startActivityForResult(
                    Intent("com.google.zxing.client.android.SCAN"),
                    3
                )
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeText(this, getString(R.string.msg_error)).show()
            }
        } else {

            when {
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) -> {
                    Nammu.askForPermission(
                        this,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        object : PermissionCallback {
                            override fun permissionGranted() {
                                try {
                                    startActivityForResult(
                                        Intent("com.google.zxing.client.android.SCAN"),
                                        3
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    ToastHelper.makeText(this@ShowFormActivity, getString(R.string.msg_error)).show()
                                }
                            }

                            override fun permissionRefused() {
                                // The refusal toast uses the activity reference that onCreate
                                // stored on CustomViewBuilder.
                                ToastHelper.makeText(CustomViewBuilder.activity, getString(R.string.camera_permission_refused)).show()
                            }
                        })
                }
                else -> {
                    Nammu.askForPermission(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        object : PermissionCallback {
                            override fun permissionGranted() {
                                try {
                                    startActivityForResult(
                                        Intent("com.google.zxing.client.android.SCAN"),
                                        3
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    ToastHelper.makeText(this@ShowFormActivity, getString(R.string.msg_error)).show()
                                }
                            }

                            override fun permissionRefused() {
                                ToastHelper.makeText(CustomViewBuilder.activity, getString(R.string.camera_permission_refused)).show()
                            }
                        })
                }
            }
        }
        return true
    }

    /**
     * Click handler for the object selection button. It reloads and filters the object lists, and
     * shows the choice dialog only when the filtered result is not null.
     */
    inner class SelectObjectOnClickListener: View.OnClickListener {
        override fun onClick(v: View) {
            if (getExistingObjects() != null) {
                (this@ShowFormActivity.alert(
                    getString(R.string.object_choose_option),
                    getString(R.string.objecttoevoegen)
                ) {
                    // The only button has an empty handler, so pressing it just closes the dialog.
                    positiveButton(R.string.main_close_app_confirm) {

                    }
                }.show() as AlertDialog).apply {
                    getButton(AlertDialog.BUTTON_POSITIVE)?.textColor =
                        ContextCompat.getColor(
                            context,
                            R.color.outsmart_secondary
                        )
                    // No negative button is defined, so getButton returns null here and the ?.
                    // skips the color change.
                    getButton(AlertDialog.BUTTON_NEGATIVE)?.textColor =
                        ContextCompat.getColor(
                            context,
                            R.color.outsmart_secondary
                        )
                }
            }
        }
    }

    /**
     * Clears the given name field. Through the name watcher, this also sets the form name to an
     * empty string.
     */
    inner class OnClearFormNameButtonClickListener(private var formname: EditText): View.OnClickListener {

        override fun onClick(v: View) {
            formname.setText("")
        }
    }

}
