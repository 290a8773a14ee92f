/*
 * Edits one WorkorderObject in a bottom sheet. The object and an image come from the arguments or,
 * after recreation, from saved state, and fill fixed fields, twenty labelled free fields and typed
 * extra free fields built from Helper.getFieldsForType. Date pickers write back into the field
 * that opened them, which is tracked by temporaryEt and selectedPicker. Saving requires a
 * description, sends each extra free field through UpdateObjectField, copies the form into the
 * object, sends the core columns when a network is connected and always writes them locally
 * through DatabaseHelper. Picked photos are uploaded as Base64, or their path is stored locally
 * when offline.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.UpdateObjectField
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.SaveExternalStorage
import com.cyrebex.extensions.imageCopyToExternalStorage
import com.cyrebex.extensions.imageStorageDir
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Acts as the click listener of the save button through onClick. It is also the DatePickerCallback
 * and TimePickerCallback for the DATE and DATETIME extra free fields, whose pickers are shown on
 * childFragmentManager. The three fixed date fields use a different picker library, with their
 * listeners held in the properties below.
 */
class ClientDetailObjectEditDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener, DatePickerCallback, TimePickerCallback{
    /**
     * Root view, stored at the end of onViewCreated. onSaveObject looks up the extra free field
     * widgets through it by their reflected ids. While it is null the lookup yields null and the
     * cast to the widget type throws, which that loop catches for each field.
     */
    private var viewHolder: View? = null
    /**
     * Set by the host through setListener and cleared in onDetach. It is not kept in the saved
     * state, so a recreated dialog has no listener until setListener is called again.
     */
    private var onSaveObjectListener: OnSaveObjectListener? = null
    /**
     * The DATE or DATETIME free field whose picker was opened last. onDateSet and onTimeSet write
     * the picked value into it, so one picker result is routed at a time, always to the most
     * recently tapped field.
     */
    private var temporaryEt: EditText? = null
    /**
     * Built in onCreateView only when an activity is attached. The camera and gallery paths and
     * onActivityResult all use it, and reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var easyImage: EasyImage
    /**
     * Reset to true at the start of each onSaveObject and cleared when the description is empty.
     */
    private var valid = true
    /**
     * Holds the extra free field values. initEditFields replaces this fresh instance with the
     * object's own freeFields when present, and initExtraFreefields reads it through reflected
     * getVal_value_N getters. onSaveObject writes it through setVal_value_N setters before
     * assigning it to selectedObject.freeFields.
     */
    private var objectFreeField = ObjectFreeField()
    /**
     * Set to "freefield" by the DATE and DATETIME free field click handlers. onDateSet and
     * onTimeSet act only while it holds that value.
     */
    var selectedPicker: String? = null
    /**
     * Image location from the arguments or the saved state. An empty string means none, and
     * initEditFields then falls back to the object's own objImage. Values starting with "http"
     * load as URLs and anything else loads as a local file path.
     */
    var objImage: String? = ""

    /**
     * One Calendar shared by all DATE and DATETIME free fields. The DATETIME picker opens at its
     * time and every pick overwrites it, so a second DATETIME field opens on whatever was picked
     * last in any free field, not on its own value.
     */
    var freeFieldTime = Calendar.getInstance()
    private var selectedObject: WorkorderObject? = null

    /**
     * These three formats use the default locale. For 5 June 2020 at 14:30 they give "05-06-2020"
     * for the date fields and DATE free fields, "2020-06-05 14:30:00" for the obj_modified stamp
     * and "05-06-2020 14:30" for DATETIME free fields.
     */
    var originalDateFormat = SimpleDateFormat("dd-MM-yyyy")
    var originalDateFormatWithTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var originalFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")

    /**
     * Each starts at the current day. Every pick for a fixed date field is written into its
     * Calendar, so the picker reopens on the last pick made in this dialog rather than on the date
     * already shown in the field.
     */
    private var installationCal: Calendar = Calendar.getInstance()
    private var inspectionCal: Calendar = Calendar.getInstance()
    private var warrentyCal: Calendar = Calendar.getInstance()

    /**
     * Assigned in initDateFields after the click handlers that pass them to the picker. The
     * handlers read these properties only when clicked, and by then the listeners are set.
     */
    var installationDate: DatePickerDialog.OnDateSetListener? = null
    var lastInspectionDate: DatePickerDialog.OnDateSetListener? = null
    var warrantyDate: DatePickerDialog.OnDateSetListener? = null
    var modifiedDate: DatePickerDialog.OnDateSetListener? = null

    /**
     * Only inflates the form; all filling happens in onViewCreated once the view exists. The
     * dialog already exists here because onCreateDialog runs first. SOFT_INPUT_ADJUST_RESIZE
     * shrinks the window above the keyboard so the lower fields stay reachable.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Defines the xml file for the fragment
        val view : View = inflater.inflate(R.layout.dialog_client_object_edit, container, false)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // EasyImage copies pictures to a public gallery folder according to
        // imageCopyToExternalStorage and uses imageStorageDir as the folder name. It allows
        // several files per pick, and onActivityResult loops over them.
        activity?.let{
            easyImage = EasyImage.Builder(it)
                .setCopyImagesToPublicGalleryFolder(imageCopyToExternalStorage)
                .setFolderName(imageStorageDir)
                .allowMultiple(true)
                .build()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The sheet is configured each time it is shown. It opens fully expanded, skips the
        // collapsed state and cannot be dragged, so dragging never resizes or hides it.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // design_bottom_sheet is the Material BottomSheetDialog container that wraps the
            // content view, and its behavior is adjusted below.
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)

            BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true
            BottomSheetBehavior.from(bottomSheet).isDraggable = false
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments take precedence over saved state. Once read, they are set to null, so a
        // recreated fragment takes the object from the bundle written by onSaveInstanceState
        // through the second branch. That branch also requires selectedObject to be null, so an
        // instance that survives keeps its current object.
        if (arguments != null)
        {
            selectedObject = arguments?.getSerializable("selectedObject") as WorkorderObject
            objImage = arguments?.getString("imageUrl")
            arguments = null
        } else if (savedInstanceState != null && selectedObject == null) {
            selectedObject = savedInstanceState.getSerializable("selectedObject") as WorkorderObject?
            objImage = savedInstanceState.getString("imageUrl", "")
        }

        // The order matters. initEditFields fills objectFreeField from the object before
        // initExtraFreefields reads it. initFreeFields then relabels and shows the configured free
        // field boxes, and initDateFields wires the pickers last.
        initEditFields()
        initFreeFields()
        initExtraFreefields()
        initDateFields()

        // Closing dismisses without saving and without notifying the listener.
        view.findViewById<ImageView>(R.id.closeBtn).setSafeOnClickListener {
            dismiss()
        }

        // Both the placeholder text and the image view open the same camera-or-gallery chooser.
        view.findViewById<TextView>(R.id.objectImage).setSafeOnClickListener {
            pickPhoto()
        }

        view.findViewById<ImageView>(R.id.objectImageBlock).setSafeOnClickListener {
            pickPhoto()
        }

        // The save button's click arrives in onClick, which validates, saves, notifies and
        // dismisses.
        view.findViewById<TextView>(R.id.saveBtn).setOnClickListener(this)

        // Stored last, so viewHolder is still null during the init calls above, which use
        // requireView instead.
        viewHolder = view
    }

    /**
     * Keeps the object and the image location so a recreated dialog can restore them through the
     * savedInstanceState branch of onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("selectedObject", selectedObject)
        outState.putString("imageUrl", objImage)
    }

    override fun onDetach() {
        super.onDetach()
        onSaveObjectListener = null
    }

    /**
     * The only way to set the listener. onClick notifies it with null after a save that passes
     * validation.
     */
    fun setListener(listener: OnSaveObjectListener) {
        onSaveObjectListener = listener
    }

    /**
     * onItemClick is called with null, so the host learns only that a save happened, not what
     * changed.
     */
    interface OnSaveObjectListener {
        fun onItemClick(item : String?)
    }

    //////////////////////////
    ///Image methods
    //////////////////////////
    private fun pickPhoto(): Boolean {
        (activity)?.requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Pins the activity to its current orientation while the chooser, camera or gallery is
            // open. resetRotation releases it on cancel, on a refused permission and when
            // onActivityResult runs.
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // The order of the options fixes the indexes used below: 0 opens the camera and 1 opens
        // the gallery.
        val options = arrayOf(
            getString(R.string.picture_camera),
            getString(R.string.picture_gallery)
        )

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.picture_how_to_select))
            .setItems(options) { _, them ->
                when (them) {
                    0 -> onTakePhotoClicked()
                    1 -> onPickFromGaleryClicked()
                }
            }
            .create()
        // Cancelling releases the rotation lock. Choosing an option closes the chooser without a
        // cancel, so the lock stays until onActivityResult or a refused permission.
        dialog.setCancelable(true)
        dialog.setOnCancelListener{
            resetRotation()
        }
        dialog.show()
        return true
    }

    private fun onTakePhotoClicked() {
        // permissionsGranted is true when at least one required permission is missing. Up to
        // Android 9 (API 28) the camera path needs both CAMERA and WRITE_EXTERNAL_STORAGE; above
        // that it needs only CAMERA.
        val permissionsGranted: Boolean = if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        }

        // This branch opens the camera directly when everything is already granted. Otherwise
        // Nammu asks first, and the camera opens only from permissionGranted.
        if (!permissionsGranted) {
            easyImage.openCameraForImage(this)
        } else {
           if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // A refusal releases the rotation lock and shows a toast, because no activity
                // result will follow to do so.
                Nammu.askForPermission(activity, arrayOf(
                    android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionCallback {
                    override fun permissionGranted() {
                        easyImage.openCameraForImage(this@ClientDetailObjectEditDialog)
                    }
                    override fun permissionRefused() {
                        resetRotation()
                        ToastHelper.makeText(activity,getString(R.string.camera_permission_refused)).show()
                    }
                })
            } else {
                Nammu.askForPermission(activity, arrayOf(android.Manifest.permission.CAMERA), object : PermissionCallback {
                    override fun permissionGranted() {
                        easyImage.openCameraForImage(this@ClientDetailObjectEditDialog)
                    }
                    override fun permissionRefused() {
                        resetRotation()
                        ToastHelper.makeText(activity,getString(R.string.camera_permission_refused)).show()
                    }
                })
            }
        }
    }

    /**
     * The gallery opens without any permission request.
     */
    private fun onPickFromGaleryClicked() {
        easyImage.openGallery(this)
    }

    /**
     * FULL_USER lets the activity follow the sensor again, within the user's rotation setting.
     */
    private fun resetRotation() {
        (activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }
    //////////////
    ///End Image methods
    //////////////

    private fun isNetworkAvailable(): Boolean {
        // Checks connectivity at the moment of the call. onSaveObject, getLocalUpdate and
        // onPhotoReturned each call it separately, so one save can see different answers if the
        // network changes in between.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return (activeNetwork != null) && (activeNetwork.isConnected)
    }

    private fun initEditFields(){
        // Does nothing without a loaded object, which leaves every field as the layout defines it.
        if (selectedObject != null){
            if (objImage != ""){
                Picasso.get().load(objImage).fit().centerInside().into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                objImage?.let {
                    if (it.startsWith("http")){
                        Picasso.get().load(it).fit().centerInside().into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                    } else {
                        Picasso.get().load("file://$it").fit().centerInside().into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                    }
                }
                // Once an image is shown, the placeholder text that prompts a pick is hidden.
                requireView().findViewById<TextView>(R.id.objectImage).visibility = View.GONE
            } else if (selectedObject?.objImage != ""){
                if (selectedObject!!.objImage.startsWith("http")){
                    Picasso.get().load(selectedObject!!.objImage).fit().centerInside().into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                } else {
                    Picasso.get().load("file://" + selectedObject!!.objImage).fit().centerInside().into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                }
                requireView().findViewById<TextView>(R.id.objectImage).visibility = View.GONE
            } else {
                // Neither source gives an image, so the placeholder stays visible as the prompt to
                // pick one.
                requireView().findViewById<TextView>(R.id.objectImage).visibility = View.VISIBLE
            }
            requireView().findViewById<ClearableEditText>(R.id.objectCode).setText(selectedObject!!.objCode)
            // The code is the key every save below is filed under, locally and on the server, so
            // it is shown but cannot be changed here.
            requireView().findViewById<ClearableEditText>(R.id.objectCode).isEnabled = false
            requireView().findViewById<ClearableEditText>(R.id.objectDescription).setText(selectedObject!!.objDescription)
            requireView().findViewById<ClearableEditText>(R.id.objectBrand).setText(selectedObject!!.objBrand)
            requireView().findViewById<ClearableEditText>(R.id.objectModel).setText(selectedObject!!.objModel)
            requireView().findViewById<ClearableEditText>(R.id.objectSerialnumber).setText(selectedObject!!.objSerialnumber)
            requireView().findViewById<ClearableEditText>(R.id.objectFloor).setText(selectedObject!!.objFloorLevel)
            requireView().findViewById<ClearableEditText>(R.id.objectLocation).setText(selectedObject!!.objLocation)
            requireView().findViewById<ClearableEditText>(R.id.objectPrice).setText(selectedObject!!.objPrice)
            // Dates are stored as yyyy-MM-dd and shown as dd-MM-yyyy, and reformatDate converts
            // them back on save. A null last-inspection date shows as empty.
            requireView().findViewById<ClearableEditText>(R.id.objectInstallationDate).setText(reformatDateToRead(selectedObject!!.objDateInstallation))
            requireView().findViewById<ClearableEditText>(R.id.objectLastInspection).setText(reformatDateToRead(selectedObject!!.objDateLastInspection ?: ""))
            requireView().findViewById<ClearableEditText>(R.id.objectWarranty).setText(reformatDateToRead(selectedObject!!.objDateWarrantyExpires))
            requireView().findViewById<ClearableEditText>(R.id.parentObject).setText(selectedObject!!.objObjCode)
            requireView().findViewById<ClearableEditText>(R.id.objectType).setText(selectedObject!!.objType)
            // All twenty free fields are filled even when their boxes stay hidden. onSaveObject
            // reads the same text back, so hidden values are written unchanged.
            requireView().findViewById<ClearableEditText>(R.id.editFreeField1).setText(selectedObject!!.objFreefield1)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField2).setText(selectedObject!!.objFreefield2)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField3).setText(selectedObject!!.objFreefield3)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField4).setText(selectedObject!!.objFreefield4)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField5).setText(selectedObject!!.objFreefield5)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField6).setText(selectedObject!!.objFreefield6)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField7).setText(selectedObject!!.objFreefield7)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField8).setText(selectedObject!!.objFreefield8)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField9).setText(selectedObject!!.objFreefield9)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField10).setText(selectedObject!!.objFreefield10)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField11).setText(selectedObject!!.objFreefield11)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField12).setText(selectedObject!!.objFreefield12)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField13).setText(selectedObject!!.objFreefield13)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField14).setText(selectedObject!!.objFreefield14)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField15).setText(selectedObject!!.objFreefield15)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField16).setText(selectedObject!!.objFreefield16)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField17).setText(selectedObject!!.objFreefield17)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField18).setText(selectedObject!!.objFreefield18)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField19).setText(selectedObject!!.objFreefield19)
            requireView().findViewById<ClearableEditText>(R.id.editFreeField20).setText(selectedObject!!.objFreefield20)

            // The object's own extra free field values replace the fresh instance. Without them,
            // initExtraFreefields reads the fresh ObjectFreeField.
            if (selectedObject!!.freeFields != null){
                objectFreeField = selectedObject!!.freeFields!!
            }
        }
    }

    private fun initFreeFields(){
        // A box is shown only when Helper.getCustomField returns a label different from the
        // default string resource for that slot, and its title then shows that label. A custom
        // label for obj_freefield_3 makes freeField3Box visible with that title, while a label
        // equal to R.string.obj_freefield_3 leaves the box as the layout defines it. The text was
        // already set by initEditFields and is set again only when non-empty.
        if (selectedObject != null){
            if (Helper.getCustomField(context, "obj_freefield_1") != getString(R.string.obj_freefield_1)) {
                requireView().findViewById<LinearLayout>(R.id.freeField1Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField1).text = Helper.getCustomField(context, "obj_freefield_1")
                if (selectedObject!!.objFreefield1 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField1).setText(selectedObject!!.objFreefield1)
            }

            if (Helper.getCustomField(context, "obj_freefield_2") != getString(R.string.obj_freefield_2)) {
                requireView().findViewById<LinearLayout>(R.id.freeField2Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField2).text = Helper.getCustomField(context, "obj_freefield_2")
                if (selectedObject!!.objFreefield2 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField2).setText(selectedObject!!.objFreefield2)
            }

            if (Helper.getCustomField(context, "obj_freefield_3") != getString(R.string.obj_freefield_3)) {
                requireView().findViewById<LinearLayout>(R.id.freeField3Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField3).text = Helper.getCustomField(context, "obj_freefield_3")
                if (selectedObject!!.objFreefield3 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField3).setText(selectedObject!!.objFreefield3)
            }

            if (Helper.getCustomField(context, "obj_freefield_4") != getString(R.string.obj_freefield_4)) {
                requireView().findViewById<LinearLayout>(R.id.freeField4Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField4).text = Helper.getCustomField(context, "obj_freefield_4")
                if (selectedObject!!.objFreefield4 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField4).setText(selectedObject!!.objFreefield4)
            }

            if (Helper.getCustomField(context, "obj_freefield_5") != getString(R.string.obj_freefield_5)) {
                requireView().findViewById<LinearLayout>(R.id.freeField5Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField5).text = Helper.getCustomField(context, "obj_freefield_5")
                if (selectedObject!!.objFreefield5 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField5).setText(selectedObject!!.objFreefield5)
            }

            if (Helper.getCustomField(context, "obj_freefield_6") != getString(R.string.obj_freefield_6)) {
                requireView().findViewById<LinearLayout>(R.id.freeField6Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField6).text = Helper.getCustomField(context, "obj_freefield_6")
                if (selectedObject!!.objFreefield6 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField6).setText(selectedObject!!.objFreefield6)
            }

            if (Helper.getCustomField(context, "obj_freefield_7") != getString(R.string.obj_freefield_7)) {
                requireView().findViewById<LinearLayout>(R.id.freeField7Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField7).text = Helper.getCustomField(context, "obj_freefield_7")
                if (selectedObject!!.objFreefield7 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField7).setText(selectedObject!!.objFreefield7)
            }

            if (Helper.getCustomField(context, "obj_freefield_8") != getString(R.string.obj_freefield_8)) {
                requireView().findViewById<LinearLayout>(R.id.freeField8Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField8).text = Helper.getCustomField(context, "obj_freefield_8")
                if (selectedObject!!.objFreefield8 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField8).setText(selectedObject!!.objFreefield8)
            }

            if (Helper.getCustomField(context, "obj_freefield_9") != getString(R.string.obj_freefield_9)) {
                requireView().findViewById<LinearLayout>(R.id.freeField9Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField9).text = Helper.getCustomField(context, "obj_freefield_9")
                if (selectedObject!!.objFreefield9 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField9).setText(selectedObject!!.objFreefield9)
            }

            if (Helper.getCustomField(context, "obj_freefield_10") != getString(R.string.obj_freefield_10)) {
                requireView().findViewById<LinearLayout>(R.id.freeField10Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField10).text = Helper.getCustomField(context, "obj_freefield_10")
                if (selectedObject!!.objFreefield10 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField10).setText(selectedObject!!.objFreefield10)
            }

            if (Helper.getCustomField(context, "obj_freefield_11") != getString(R.string.obj_freefield_11)) {
                requireView().findViewById<LinearLayout>(R.id.freeField11Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField11).text = Helper.getCustomField(context, "obj_freefield_11")
                if (selectedObject!!.objFreefield11 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField11).setText(selectedObject!!.objFreefield11)
            }

            if (Helper.getCustomField(context, "obj_freefield_12") != getString(R.string.obj_freefield_12)) {
                requireView().findViewById<LinearLayout>(R.id.freeField12Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField12).text = Helper.getCustomField(context, "obj_freefield_12")
                if (selectedObject!!.objFreefield12 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField12).setText(selectedObject!!.objFreefield12)
            }

            if (Helper.getCustomField(context, "obj_freefield_13") != getString(R.string.obj_freefield_13)) {
                requireView().findViewById<LinearLayout>(R.id.freeField13Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField13).text = Helper.getCustomField(context, "obj_freefield_13")
                if (selectedObject!!.objFreefield13 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField13).setText(selectedObject!!.objFreefield13)
            }

            if (Helper.getCustomField(context, "obj_freefield_14") != getString(R.string.obj_freefield_14)) {
                requireView().findViewById<LinearLayout>(R.id.freeField14Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField14).text = Helper.getCustomField(context, "obj_freefield_14")
                if (selectedObject!!.objFreefield14 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField14).setText(selectedObject!!.objFreefield14)
            }

            if (Helper.getCustomField(context, "obj_freefield_15") != getString(R.string.obj_freefield_15)) {
                requireView().findViewById<LinearLayout>(R.id.freeField15Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField15).text = Helper.getCustomField(context, "obj_freefield_15")
                if (selectedObject!!.objFreefield15 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField15).setText(selectedObject!!.objFreefield15)
            }

            if (Helper.getCustomField(context, "obj_freefield_16") != getString(R.string.obj_freefield_16)) {
                requireView().findViewById<LinearLayout>(R.id.freeField16Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField16).text = Helper.getCustomField(context, "obj_freefield_16")
                if (selectedObject!!.objFreefield16 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField16).setText(selectedObject!!.objFreefield16)
            }

            if (Helper.getCustomField(context, "obj_freefield_17") != getString(R.string.obj_freefield_17)) {
                requireView().findViewById<LinearLayout>(R.id.freeField17Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField17).text = Helper.getCustomField(context, "obj_freefield_17")
                if (selectedObject!!.objFreefield17 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField17).setText(selectedObject!!.objFreefield17)
            }

            if (Helper.getCustomField(context, "obj_freefield_18") != getString(R.string.obj_freefield_18)) {
                requireView().findViewById<LinearLayout>(R.id.freeField18Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField18).text = Helper.getCustomField(context, "obj_freefield_18")
                if (selectedObject!!.objFreefield18 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField18).setText(selectedObject!!.objFreefield18)
            }

            if (Helper.getCustomField(context, "obj_freefield_19") != getString(R.string.obj_freefield_19)) {
                requireView().findViewById<LinearLayout>(R.id.freeField19Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField19).text = Helper.getCustomField(context, "obj_freefield_19")
                if (selectedObject!!.objFreefield19 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField19).setText(selectedObject!!.objFreefield19)
            }

            if (Helper.getCustomField(context, "obj_freefield_20") != getString(R.string.obj_freefield_20)) {
                requireView().findViewById<LinearLayout>(R.id.freeField20Box).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField20).text = Helper.getCustomField(context, "obj_freefield_20")
                if (selectedObject!!.objFreefield20 != "") requireView().findViewById<ClearableEditText>(R.id.editFreeField20).setText(selectedObject!!.objFreefield20)
            }
        }
    }

    private fun reformatDateToRead(dateString : String) : String {
        // Text whose first four characters parse as an integer is read as yyyy-MM-dd, and any
        // other text is returned unchanged. "2020-06-05" becomes "05-06-2020". "2020-06-05
        // 10:00:00" also becomes "05-06-2020", because parse reads only the leading date.
        // "05-06-2020" starts with "05-0", which is not an integer, so it is shown as it stands.
        return if(dateString != "") {
            val result : String?
            if(dateString.take(4).intOrNull() != null){ //2020-06-05 = YEAR
                // The parser is lenient by default, so out-of-range parts roll over: "2020-13-05"
                // is read as 5 January 2021 and shown as "05-01-2021".
                val originalFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                result = try {
                    val originalDate = originalFormat.parse(dateString)
                    // In SimpleDateFormat a three-letter year pattern prints the full year, so
                    // "yyy" gives "2020" just as "yyyy" would.
                    val mSDF = SimpleDateFormat("dd-MM-yyy") //18-06-2020
                    mSDF.format(originalDate!!.time)
                } catch (exception: ParseException) {
                    // A text that is not year-month-day is shown as it stands.
                    dateString
                }
            } else {
                result = dateString
            }
            result
        } else {
            ""
        }
    }

    /**
     * A member extension, usable only inside this class. Both date converters use it to test
     * whether the leading four characters form an integer.
     */
    fun String.intOrNull(): Int? {
        return this.toIntOrNull()
    }

    private fun initExtraFreefields(){
        // For each OBJECT field configured in Helper, the value is read reflectively from
        // objectFreeField by the field's order, and the row widget gets the id of the R.id field
        // with the matching name. Order 3 reads getVal_value_3 and uses R.id.val_value_3. The
        // single try around the loop means the first failure stops the remaining rows and is only
        // logged. Such failures include a missing getter, or a null value failing the String cast.
        val extraFreefields = Helper.getFieldsForType(context, "OBJECT")

        try {
            for (item in extraFreefields){
                val value = ObjectFreeField::class.java
                    .getMethod("getVal_value_${item.order}")
                    .invoke(objectFreeField) as String

                // Rows are appended to objectFreefields in the configured order. onSaveObject
                // later finds each widget again by the same id.
                val freeFieldView = addFreefieldDetail(item.name, getResId("val_value_${item.order}", R.id::class.java), value, item.type, item.values)
                (requireView().findViewById<LinearLayout>(R.id.objectFreefields)).addView(freeFieldView)
            }
        } catch (e: Exception) {
            e.message?.let { Log.d("ObjPartError", it) }
        }
    }

    /**
     * Builds one row from object_freefield_row and reveals only the widget that matches the type.
     * TEXT, DATE and DATETIME use an edit text, NUMBER a numeric edit text, DROPDOWN a spinner and
     * DROPDOWN_MULTIPLE a tappable text. The revealed widget takes the passed id, which is how
     * onSaveObject finds it again. A null or unknown type returns the row with no widget revealed.
     */
    private fun addFreefieldDetail(title: String, id: Int, value: String, type: String?, values: String?): View {
        //Inflate the freefield xml to display the object freefields
        val vi = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //Create the freefield layout
        val v: View = vi.inflate(R.layout.object_freefield_row, null)

        //Freefield was created as label + editfield (or spinner for dropdown)
        //Edittext/spinner contains the id of the freefield
        if (type != null) {
            when (type) {
                "TEXT" -> {
                    val freefieldTitle = v.findViewById<TextView>(R.id.objectFreefieldTitle)
                    val editFreeField = v.findViewById<EditText>(R.id.objectFreefieldEdit)
                    editFreeField.visibility = View.VISIBLE
                    editFreeField.hint = title
                    editFreeField.setText(value)
                    freefieldTitle.text = title
                    editFreeField.id = id
                }
                "DROPDOWN" -> {
                    val freefieldTitle = v.findViewById<TextView>(R.id.objectFreefieldTitle)
                    // The "select option" entry comes first, followed by the configured values
                    val spinnerVals = values?.let { (getString(R.string.select_option) + ";" + it).split(";").toTypedArray() }
                    val spinner = v.findViewById<Spinner>(R.id.objectFreefieldSpinner)
                    spinner.visibility = View.VISIBLE
                    freefieldTitle.text = title
                    val adapter = spinnerVals?.let { ArrayAdapter(requireContext() , R.layout.spinner_item_right,  it) }
                    // Specify the layout to use when the list of choices appears
                    adapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    // Apply the adapter to the spinner
                    spinner.adapter = adapter
                    val spinnerList = spinnerVals?.toList()

                    // A stored value selects its position in that list, and an empty value selects
                    // the select_option entry at index 0.
                    if (value != ""){
                        spinner.setSelection(spinnerList!!.indexOf(value))
                    } else {
                        spinner.setSelection(0)
                    }

                    spinner.id = id

                }
                "DATETIME" -> {
                    val freefieldTitle = v.findViewById<TextView>(R.id.objectFreefieldTitle)
                    val editFreeField = v.findViewById<EditText>(R.id.objectFreefieldEdit)
                    editFreeField.visibility = View.VISIBLE
                    if (value != ""){
                        editFreeField.setText(value)
                    } else {
                        editFreeField.hint = title
                    }
                    freefieldTitle.text = title
                    // TYPE_NULL and a non-focusable field keep the keyboard away, so the text
                    // changes only through the picker callbacks.
                    editFreeField.inputType = InputType.TYPE_NULL;
                    editFreeField.isFocusable = false

                    editFreeField.setOnClickListener {
                        // Remembers this field and marks the picker so that onTimeSet writes the
                        // result back here. The picker shows time in 24-hour form and opens at
                        // freeFieldTime.
                        temporaryEt = editFreeField
                        val dateTimeBuilder = DateTimeBuilder.newInstance().withTime(true).with24Hours(true).withTheme(R.style.PickersTheme).withSelectedDate(freeFieldTime.timeInMillis)
                        val datePickerFragmentDialog = DatePickerFragmentDialog.newInstance(dateTimeBuilder)
                        datePickerFragmentDialog.show(childFragmentManager, "DatePickerFragmentDialog")
                        selectedPicker = "freefield"
                    }
                    editFreeField.id = id
                }
                "DATE" -> {
                    val freefieldTitle = v.findViewById<TextView>(R.id.objectFreefieldTitle)
                    val editFreeField = v.findViewById<EditText>(R.id.objectFreefieldEdit)
                    editFreeField.visibility = View.VISIBLE
                    if (value != ""){
                        editFreeField.setText(value)
                    } else {
                        editFreeField.hint = title
                    }
                    freefieldTitle.text = title
                    editFreeField.inputType = InputType.TYPE_NULL;
                    editFreeField.isFocusable = false

                    editFreeField.setOnClickListener {
                        // The DATE picker opens without a preset date, and onDateSet writes the
                        // chosen day back into this field.
                        temporaryEt = editFreeField
                        val datePickerFragmentDialog = DatePickerFragmentDialog.newInstance()
                        datePickerFragmentDialog.show(childFragmentManager, "DatePickerFragmentDialog")
                        selectedPicker = "freefield"
                    }
                    editFreeField.id = id
                }
                "NUMBER" -> {
                    val freefieldTitle = v.findViewById<TextView>(R.id.objectFreefieldTitle)
                    // NUMBER uses the numeric edit text from the row layout instead of the plain
                    // one.
                    val editFreeField = v.findViewById<EditText>(R.id.objectFreefieldEditNumeric)
                    editFreeField.visibility = View.VISIBLE
                    editFreeField.setText(value)
                    editFreeField.hint = title
                    freefieldTitle.text = title
                    editFreeField.id = id
                }
                "DROPDOWN_MULTIPLE" -> {
                    val freefieldTitle = v.findViewById<TextView>(R.id.objectFreefieldTitle)
                    freefieldTitle.visibility = View.VISIBLE
                    freefieldTitle.text = title
                    //get selected options
                    val dropdownValue = v.findViewById<TextView>(R.id.objectFreeFieldTitleDropdown)
                    var optionsArr: Array<String> = arrayOf()
                    // The separator "; " is tried before ";". A non-empty values string containing
                    // neither is a single option.
                    if (values != null && values.contains("; ")){
                        optionsArr = values.split("; ").toTypedArray()
                    } else if (values != null && values.contains(";")){
                        optionsArr = values.split(";").toTypedArray()
                    } else if (!values.isNullOrEmpty()){
                        optionsArr = arrayOf(values)
                    }

                    if(optionsArr.isNotEmpty()){
                        // Removes a trailing ";" left on the last option when the list ends with
                        // one. "Red; Green;" splits on "; " into "Red" and "Green;", and the last
                        // becomes "Green".
                        optionsArr[optionsArr.lastIndex] = optionsArr.last().replace(";", "")
                    }

                    var selectedOptions: Array<String> = arrayOf<String>()
                    // Stored selections are split by the same separator rules, and a value without
                    // separators is a single selection.
                    if(value.isNotEmpty()){
                        if (value.contains("; ")){
                            selectedOptions = value.split("; ").toTypedArray()
                        } else if (value.contains(";")){
                            selectedOptions = value.split(";").toTypedArray()
                        } else {
                            selectedOptions = listOf(value).toTypedArray()
                        }
                    }

                    if(selectedOptions.isNotEmpty()){
                        selectedOptions[selectedOptions.lastIndex] = selectedOptions.last().replace(";", "")
                    }

                    // Only stored selections that are also options are shown, in stored order.
                    // With options Red, Green and Blue and the stored value "Blue;Pink", the label
                    // shows "Blue".
                    var linkedOptions = mutableListOf<String>()
                    for(i in selectedOptions.indices){
                        for(j in optionsArr.indices){
                            if(selectedOptions[i] == optionsArr[j]){
                                linkedOptions.add(selectedOptions[i])
                            }
                        }
                    }

                    val sb = StringBuilder()
                    for (i in linkedOptions.indices) {
                        sb.append(linkedOptions[i])
                        if (i != linkedOptions.size - 1) {
                            sb.append(";")
                        }
                    }

                    dropdownValue.visibility = View.VISIBLE
                    // The label receives the joined selection unless the row layout already gave
                    // it text.
                    if (dropdownValue.text.isNullOrEmpty())
                        dropdownValue.text = sb

                    // onSaveObject reads this label's text as the saved value for the field.
                    dropdownValue.id = id

                    val items: Array<String> = optionsArr
                    // One tick per option, all false at first. An option is ticked when it equals
                    // any stored selection.
                    val checkedItems = BooleanArray(items.size)
                    val selectedItems = mutableListOf<Int>()

                    if(selectedOptions.isNotEmpty()){
                        for (i in items.indices) {
                            for (j in selectedOptions.indices) {
                                if (items[i] == selectedOptions[j]) {
                                    checkedItems[i] = true
                                    break
                                } else {
                                    checkedItems[i] = false
                                }
                            }
                        }
                    }

                    // The chooser is rebuilt on every tap but shares checkedItems, so ticks
                    // confirmed with OK persist into the next opening.
                    dropdownValue.setSafeOnClickListener {
                        var dialog: AlertDialog? = null
                        val checkedOnOpen = checkedItems.copyOf()

                        context?.let {
                            val builder = AlertDialog.Builder(it).apply {
                                setTitle(getString(R.string.select_option))
                                // The dialog is not cancelable, so it closes only through OK or
                                // Cancel. Cancel restores the ticks held when the dialog opened,
                                // and does not change the shown text.
                                setCancelable(false)
                                // The dialog updates checkedItems in place as rows are ticked, and
                                // this listener also tracks the indexes in selectedItems.
                                setMultiChoiceItems(items, checkedItems) { _, i, isChecked ->
                                    if(isChecked){
                                        selectedItems += i
                                        selectedItems.sort()
                                    } else {
                                        selectedItems.remove(i)
                                    }
                                }
                                setPositiveButton("OK") { dialog, _->
                                    val indexedValue =
                                        checkedItems.withIndex().filter { it.value }.map { it.index }
                                    // OK rebuilds selectedItems from checkedItems and discards the
                                    // listener's list, so the result always matches the ticks on
                                    // screen.
                                    selectedItems.clear()
                                    selectedItems.addAll(indexedValue)
                                    selectedItems.sort()

                                    // Joins the ticked options in option order with ";" and no
                                    // space. Ticking Blue and then Red among Red, Green and Blue
                                    // gives "Red;Blue", and no ticks gives an empty label.
                                    val sb = StringBuilder()
                                    for (i in selectedItems.indices) {
                                        sb.append(items[selectedItems[i]])
                                        if (i != selectedItems.size - 1) {
                                            sb.append(";")
                                        }
                                    }
                                    if (sb.toString() == ""){
                                        dropdownValue.text = ""
                                    } else {
                                        dropdownValue.text = sb.toString()
                                    }

                                    // Every OK reports a change through Helper.setChanged, whether
                                    // or not the ticks differ from before.
                                    Helper.setChanged(this@ClientDetailObjectEditDialog.context, "1")

                                    dialog.dismiss()
                                }
                                setNegativeButton("Cancel") { dialog, _ ->
                                    checkedOnOpen.copyInto(checkedItems)
                                    dialog.dismiss()
                                }
                            }

                            dialog = builder.create()
                        }
                        dialog?.show()
                    }
                }
            }
        }
        return v
    }

    /**
     * Finds a resource id by name through reflection on the given class, normally R.id, so
     * "val_value_3" returns the value of R.id.val_value_3. The field is static, so the object
     * passed to getInt is ignored. A missing name prints the stack trace and returns -1, for which
     * findViewById finds no view.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        return try {
            val idField = c.getDeclaredField(resName)
            idField.getInt(idField)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            -1
        }
    }

    private fun initDateFields(){
        // Each fixed date field opens the wdullaer date picker at its own Calendar, tinted with
        // outsmart_secondary and shown through the activity's platform fragmentManager. The picked
        // day is stored in that Calendar and written as dd-MM-yyyy.
        requireView().findViewById<ClearableEditText>(R.id.objectInstallationDate).setOnClickListener {
            val dpd: com.wdullaer.materialdatetimepicker.date.DatePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                installationDate,
                installationCal.get(Calendar.YEAR),
                installationCal.get(Calendar.MONTH),
                installationCal.get(Calendar.DAY_OF_MONTH)
            )
            dpd.accentColor = ContextCompat.getColor(requireContext(), R.color.outsmart_secondary)
            dpd.show(activity?.fragmentManager, "")
        }

        installationDate = DatePickerDialog.OnDateSetListener{ _, year, monthOfYear, dayOfMonth ->
            installationCal[Calendar.YEAR] = year
            installationCal[Calendar.MONTH] = monthOfYear
            installationCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            requireView().findViewById<ClearableEditText>(R.id.objectInstallationDate).setText(originalDateFormat.format(installationCal.time))
        }

        requireView().findViewById<ClearableEditText>(R.id.objectLastInspection).setOnClickListener {
            val dpd: com.wdullaer.materialdatetimepicker.date.DatePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                lastInspectionDate,
                inspectionCal.get(Calendar.YEAR),
                inspectionCal.get(Calendar.MONTH),
                inspectionCal.get(Calendar.DAY_OF_MONTH)
            )
            dpd.accentColor = ContextCompat.getColor(requireContext(), R.color.outsmart_secondary)

            dpd.show(activity?.fragmentManager, "")
        }

        lastInspectionDate = DatePickerDialog.OnDateSetListener{ _, year, monthOfYear, dayOfMonth ->
            inspectionCal[Calendar.YEAR] = year
            inspectionCal[Calendar.MONTH] = monthOfYear
            inspectionCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            requireView().findViewById<ClearableEditText>(R.id.objectLastInspection).setText(
                originalDateFormat.format(inspectionCal.time))
        }

        requireView().findViewById<ClearableEditText>(R.id.objectWarranty).setOnClickListener {
            val dpd: com.wdullaer.materialdatetimepicker.date.DatePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                warrantyDate,
                warrentyCal.get(Calendar.YEAR),
                warrentyCal.get(Calendar.MONTH),
                warrentyCal.get(Calendar.DAY_OF_MONTH)
            )
            dpd.accentColor = ContextCompat.getColor(requireContext(), R.color.outsmart_secondary)

            dpd.show(activity?.fragmentManager, "")
        }

        warrantyDate = DatePickerDialog.OnDateSetListener{ _, year, monthOfYear, dayOfMonth ->
            warrentyCal[Calendar.YEAR] = year
            warrentyCal[Calendar.MONTH] = monthOfYear
            warrentyCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            requireView().findViewById<ClearableEditText>(R.id.objectWarranty).setText(
                originalDateFormat.format(warrentyCal.time))
        }
    }

    private fun onSaveObject(): Boolean {
        //Perform check for valid workorderinfo
        valid = true
        if(requireView().findViewById<ClearableEditText>(R.id.objectDescription).text.toString() == ""){
            valid = false
            requireView().findViewById<ClearableEditText>(R.id.objectDescription).error = getString(R.string.error_required)
        }
        if (!valid) return false

        var updatedValue: String
        val extraFreefields = Helper.getFieldsForType(context, "OBJECT")

        // The extra free fields are updated after the validity check and independently of the
        // network check. Each one is pushed with UpdateObjectField, keyed by the code
        // currently typed in the code field.
        for (item in extraFreefields) {
            try {
                // The setter is found by the field's order, so order 4 uses setVal_value_4. A
                // missing setter throws and skips only this field.
                val updateFreeFields = ObjectFreeField::class.java
                    .getDeclaredMethod("setVal_value_${item.order}", String::class.java)
                if (item.type == "DROPDOWN") {
                    // The cast fails when the id lookup found no view. That exception skips only
                    // this field.
                    val spinner = viewHolder?.findViewById<View>(getResId("val_value_" + item.order,R.id::class.java)) as Spinner

                    // Leaving the spinner on the select_option entry stores and sends an empty
                    // string.
                    if (spinner.selectedItem.toString() != getString(R.string.select_option)) {
                        updateFreeFields.invoke(objectFreeField, spinner.selectedItem.toString())
                        updatedValue = spinner.selectedItem.toString()

                        // execute runs on AsyncTask's serial executor. The core columns below use
                        // THREAD_POOL_EXECUTOR, so those updates may run in parallel and finish in
                        // any order.
                        UpdateObjectField(context).execute("val_value_" + item.order, updatedValue, requireView().findViewById<ClearableEditText>(R.id.objectCode).text.toString())
                        //Add spinner value to table
                    } else {
                        updateFreeFields.invoke(objectFreeField, "")
                        updatedValue = ""
                        UpdateObjectField(context).execute("val_value_" + item.order, updatedValue, requireView().findViewById<ClearableEditText>(R.id.objectCode).text.toString())
                    }
                } else if (item.type == "DROPDOWN_MULTIPLE") {
                    // DROPDOWN_MULTIPLE saves the label text, which is the ";"-joined selection
                    // built in addFreefieldDetail.
                    val freefieldTitle = viewHolder?.findViewById<View>(getResId("val_value_" + item.order,R.id::class.java)) as TextView
                    updateFreeFields.invoke(objectFreeField, freefieldTitle.text.toString())
                    updatedValue =  freefieldTitle.text.toString()
                    UpdateObjectField(context).execute("val_value_" + item.order, updatedValue, requireView().findViewById<ClearableEditText>(R.id.objectCode).text.toString())
                } else {
                    // TEXT, NUMBER, DATE and DATETIME all come from an EditText and are saved as
                    // shown. DATE and DATETIME therefore keep their dd-MM-yyyy and dd-MM-yyyy
                    // HH:mm form, unlike the fixed date fields.
                    val editText = viewHolder?.findViewById<View>(getResId("val_value_" + item.order,R.id::class.java)) as EditText
                    updateFreeFields.invoke(objectFreeField, editText.text.toString())
                    updatedValue = editText.text.toString()
                    UpdateObjectField(context).execute("val_value_" + item.order, updatedValue, requireView().findViewById<ClearableEditText>(R.id.objectCode).text.toString())
                }
            } catch (e : Exception) {
                e.message?.let { Log.e("ERROR", it) }
            }
        }

        //End check here
        //Update workorder info into object
        if (valid){
            if (selectedObject != null) {
                // The code field is disabled, so objCode keeps its loaded value and stays the key
                // for every update below.
                selectedObject!!.objCode = requireView().findViewById<ClearableEditText>(R.id.objectCode).text.toString()
                selectedObject!!.objDescription = requireView().findViewById<ClearableEditText>(R.id.objectDescription).text.toString()
                selectedObject!!.objBrand = requireView().findViewById<ClearableEditText>(R.id.objectBrand).text.toString()
                selectedObject!!.objModel = requireView().findViewById<ClearableEditText>(R.id.objectModel).text.toString()
                selectedObject!!.objSerialnumber = requireView().findViewById<ClearableEditText>(R.id.objectSerialnumber).text.toString()
                selectedObject!!.objFloorLevel = requireView().findViewById<ClearableEditText>(R.id.objectFloor).text.toString()
                selectedObject!!.objLocation = requireView().findViewById<ClearableEditText>(R.id.objectLocation).text.toString()
                selectedObject!!.objPrice = requireView().findViewById<ClearableEditText>(R.id.objectPrice).text.toString()
                // Dates go back from the shown dd-MM-yyyy to the stored yyyy-MM-dd.
                selectedObject!!.objDateInstallation = reformatDate(requireView().findViewById<ClearableEditText>(R.id.objectInstallationDate).text.toString())
                selectedObject!!.objDateLastInspection = reformatDate(requireView().findViewById<ClearableEditText>(R.id.objectLastInspection).text.toString())
                selectedObject!!.objDateWarrantyExpires = reformatDate(requireView().findViewById<ClearableEditText>(R.id.objectWarranty).text.toString())
                selectedObject!!.objObjCode = requireView().findViewById<ClearableEditText>(R.id.parentObject).text.toString()
                selectedObject!!.objType = requireView().findViewById<ClearableEditText>(R.id.objectType).text.toString()
                // The modification stamp is the device's current time, formatted as yyyy-MM-dd
                // HH:mm:ss.
                val currentDateTime = Calendar.getInstance().time
                val date = originalDateFormatWithTime.format(currentDateTime)
                selectedObject!!.objModified = date
                selectedObject!!.objFreefield1 = requireView().findViewById<ClearableEditText>(R.id.editFreeField1).text.toString()
                selectedObject!!.objFreefield2 = requireView().findViewById<ClearableEditText>(R.id.editFreeField2).text.toString()
                selectedObject!!.objFreefield3 = requireView().findViewById<ClearableEditText>(R.id.editFreeField3).text.toString()
                selectedObject!!.objFreefield4 = requireView().findViewById<ClearableEditText>(R.id.editFreeField4).text.toString()
                selectedObject!!.objFreefield5 = requireView().findViewById<ClearableEditText>(R.id.editFreeField5).text.toString()
                selectedObject!!.objFreefield6 = requireView().findViewById<ClearableEditText>(R.id.editFreeField6).text.toString()
                selectedObject!!.objFreefield7 = requireView().findViewById<ClearableEditText>(R.id.editFreeField7).text.toString()
                selectedObject!!.objFreefield8 = requireView().findViewById<ClearableEditText>(R.id.editFreeField8).text.toString()
                selectedObject!!.objFreefield9 = requireView().findViewById<ClearableEditText>(R.id.editFreeField9).text.toString()
                selectedObject!!.objFreefield10 = requireView().findViewById<ClearableEditText>(R.id.editFreeField10).text.toString()
                selectedObject!!.objFreefield11 = requireView().findViewById<ClearableEditText>(R.id.editFreeField11).text.toString()
                selectedObject!!.objFreefield12 = requireView().findViewById<ClearableEditText>(R.id.editFreeField12).text.toString()
                selectedObject!!.objFreefield13 = requireView().findViewById<ClearableEditText>(R.id.editFreeField13).text.toString()
                selectedObject!!.objFreefield14 = requireView().findViewById<ClearableEditText>(R.id.editFreeField14).text.toString()
                selectedObject!!.objFreefield15 = requireView().findViewById<ClearableEditText>(R.id.editFreeField15).text.toString()
                selectedObject!!.objFreefield16 = requireView().findViewById<ClearableEditText>(R.id.editFreeField16).text.toString()
                selectedObject!!.objFreefield17 = requireView().findViewById<ClearableEditText>(R.id.editFreeField17).text.toString()
                selectedObject!!.objFreefield18 = requireView().findViewById<ClearableEditText>(R.id.editFreeField18).text.toString()
                selectedObject!!.objFreefield19 = requireView().findViewById<ClearableEditText>(R.id.editFreeField19).text.toString()
                selectedObject!!.objFreefield20 = requireView().findViewById<ClearableEditText>(R.id.editFreeField20).text.toString()
                // The extra free field values written into objectFreeField above travel with the
                // object to saveUpdatedObjectToDb.
                selectedObject!!.freeFields = objectFreeField
            }

            // Online, each core column is sent separately, keyed by objCode, and the local save
            // follows. Offline, only the local save runs. In both paths getLocalUpdate sets
            // local_update from the network state at that moment.
            if (isNetworkAvailable()){
                //Update in database
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_description",it.objDescription, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_brand",it.objBrand, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_model",it.objModel, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_serialnumber",it.objSerialnumber, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_floor_level",it.objFloorLevel, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_location",it.objLocation, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_price",it.objPrice, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_modified",it.objModified, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_installation",it.objDateInstallation, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_last_inspection",it.objDateLastInspection, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_warranty_expires",it.objDateWarrantyExpires, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_obj_code",it.objObjCode, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_type",it.objType, it.objCode) }

                // Free fields 1 to 20 are sent whether or not their boxes are visible.
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_1",it.objFreefield1, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_2",it.objFreefield2, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_3",it.objFreefield3, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_4",it.objFreefield4, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_5",it.objFreefield5, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_6",it.objFreefield6, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_7",it.objFreefield7, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_8",it.objFreefield8, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_9",it.objFreefield9, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_10",it.objFreefield10, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_11",it.objFreefield11, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_12",it.objFreefield12, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_13",it.objFreefield13, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_14",it.objFreefield14, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_15",it.objFreefield15, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_16",it.objFreefield16, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_17",it.objFreefield17, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_18",it.objFreefield18, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_19",it.objFreefield19, it.objCode) }
                selectedObject?.let { UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_20",it.objFreefield20, it.objCode) }

                //Update in database
                saveUpdatedObjectToDb()
            } else {
                //Update in database
                saveUpdatedObjectToDb()
            }
        }

        return true
    }

    private fun saveUpdatedObjectToDb(){
        // Writes every core column and free fields 1 to 20 for the row keyed by objCode, then
        // local_update, then the extra free field record. Nothing is written when no object is
        // loaded or no database is returned.
        val databaseHandler = DatabaseHelper.getInstance(context)
        val objectDatabase: SQLiteDatabase? = databaseHandler?.readableDatabase
        if (selectedObject != null && objectDatabase != null){
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_description", selectedObject!!.objDescription)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_brand", selectedObject!!.objBrand)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_model", selectedObject!!.objModel)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_serialnumber", selectedObject!!.objSerialnumber)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_floor_level", selectedObject!!.objFloorLevel)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_location", selectedObject!!.objLocation)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_price", selectedObject!!.objPrice)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_modified", selectedObject!!.objModified)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_date_installation", selectedObject!!.objDateInstallation)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_date_last_inspection", selectedObject!!.objDateLastInspection)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_date_warranty_expires", selectedObject!!.objDateWarrantyExpires)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_obj_code", selectedObject!!.objObjCode)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_type", selectedObject!!.objType)

            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_1", selectedObject!!.objFreefield1)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_2", selectedObject!!.objFreefield2)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_3", selectedObject!!.objFreefield3)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_4", selectedObject!!.objFreefield4)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_5", selectedObject!!.objFreefield5)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_6", selectedObject!!.objFreefield6)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_7", selectedObject!!.objFreefield7)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_8", selectedObject!!.objFreefield8)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_9", selectedObject!!.objFreefield9)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_10", selectedObject!!.objFreefield10)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_11", selectedObject!!.objFreefield11)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_12", selectedObject!!.objFreefield12)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_13", selectedObject!!.objFreefield13)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_14", selectedObject!!.objFreefield14)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_15", selectedObject!!.objFreefield15)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_16", selectedObject!!.objFreefield16)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_17", selectedObject!!.objFreefield17)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_18", selectedObject!!.objFreefield18)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_19", selectedObject!!.objFreefield19)
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_freefield_20", selectedObject!!.objFreefield20)

            // local_update is "1" only when no network is connected and the object is not local.
            DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "local_update", getLocalUpdate(selectedObject!!.isLocalObject) )

            // The extra free field record is updated when one exists for the object and inserted
            // otherwise. freeFields is non-null here because onSaveObject assigns it just before
            // this call.
            val objFieldsExists = DatabaseHelper.checkObjectFreefieldsExists(objectDatabase, selectedObject!!)
            if (objFieldsExists){
                Log.d("TESTMSG ", "Call update")
                DatabaseHelper.updateObjectFreefields(objectDatabase, selectedObject!!.objCode, selectedObject!!.freeFields!!)
            } else {
                DatabaseHelper.addObjectFreefields(objectDatabase, selectedObject!!.objCode, selectedObject!!.freeFields!!)
            }
        }
    }

    private fun reformatDate(dateString : String) : String {
        // Converts shown dates back to storage form. Text whose first four characters do not parse
        // as an integer is read as dd-MM-yyyy, so "18-06-2020" becomes "2020-06-18". Text starting
        // with a year, such as "2020-06-18", passes unchanged, and an empty field saves as "".
        return if(dateString != "") {
            val result : String?
            if(dateString.take(4).intOrNull() == null){ //18-06-2020
                val originalFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
                result = try {
                    val originalDate = originalFormat.parse(dateString)
                    // The output pattern uses the default locale, like the other formats created
                    // without one.
                    val mSDF = SimpleDateFormat("yyyy-MM-dd") //2020-06-05
                    mSDF.format(originalDate!!.time)
                } catch (exception: ParseException) {
                    // A text that is not day-first is stored as it stands, as it was shown.
                    dateString
                }
            } else {
                result = dateString
            }
            result
        } else {
            ""
        }
    }

    private fun getLocalUpdate(localObject : Boolean) : String {
        // Offline with an object that is not local gives "1". Online, or with a local object, the
        // result is "0".
        var result = "0"
        if (!isNetworkAvailable() && !localObject){
            result = "1"
        }
        return result
    }

    private fun onPhotoReturned(photoFile: File, imgMain : ImageView) {
        // Shows the returned file right away. The remaining steps then recompress it, may save a
        // copy, and send or store it.
        Picasso.get().load(photoFile).fit().centerCrop().into(imgMain)

        val baos = ByteArrayOutputStream()
        // The sampled bitmap, not the original file, is what gets compressed, saved to external
        // storage and uploaded.
        val bitmap = CyrebexView.decodeSampledBitmapFromResource(
            photoFile.absolutePath,
            1440
        )

        //Save all photos on external storage
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        // A copy is saved under a random UUID name only when MainActivity.writePermissionGranted
        // is set. Without that permission, or without an activity (which gives null), the failure
        // toast shows.
        val writtenToExternalStorage = if (MainActivity.writePermissionGranted) {
            val ses = SaveExternalStorage()
            activity?.let { ses.savePhotoToExternalStorage(it,UUID.randomUUID().toString(), bitmap) }
        } else false

        if(writtenToExternalStorage != null) {
            if (writtenToExternalStorage) {
                Toast.makeText(context, "Photo saved succesfully", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Failed to save photo", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Failed to save photo", Toast.LENGTH_SHORT).show()
        }

        // Base64.DEFAULT inserts line breaks into the encoded text.
        val imageAsBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        // Online, the image goes up as Base64 in obj_image. Offline, the local row's obj_image
        // stores the file path instead, which the non-"http" branch of initEditFields loads as a
        // file.
        if (isNetworkAvailable()){
            UpdateObjectField(context).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "obj_image",
                imageAsBase64,
                selectedObject?.objCode
            )
        } else {
            val databaseHandler = DatabaseHelper.getInstance(context)
            val objectDatabase: SQLiteDatabase? = databaseHandler?.readableDatabase
            if (selectedObject != null && objectDatabase != null){
                DatabaseHelper.updateObjectValue(objectDatabase, selectedObject!!.objCode, "obj_image", photoFile.absolutePath)
            }
        }

        // With an image in place, the placeholder prompt is hidden.
        requireView().findViewById<TextView>(R.id.objectImage).visibility = View.GONE
    }

    /**
     * The listener is notified and the dialog is dismissed after a save that passes validation;
     * with an empty description the dialog stays open.
     */
    override fun onClick(v: View) {
        if (!onSaveObject()) return
        onSaveObjectListener?.onItemClick(null)
        dismiss()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs for both camera and gallery results, and releases the rotation lock first whatever
        // the outcome. With several files picked, each one goes through onPhotoReturned in turn.
        // The image view ends up showing the last file, and each file is sent or stored separately
        // under obj_image.
        super.onActivityResult(requestCode, resultCode, data)
        resetRotation()
        activity?.let {
            easyImage.handleActivityResult(requestCode, resultCode, data, it, object : DefaultCallback() {
                override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
                    for (file in imageFiles){
                        onPhotoReturned(file.file, requireView().findViewById<ImageView>(R.id.objectImageBlock))
                    }
                }
                // A picker error is only logged, and the image and the stored value stay as they
                // were.
                override fun onImagePickerError(error: Throwable, source: MediaSource) {
                    Log.d("ErrorFoto", error.message.toString())
                }
            })
        }
    }

    // A DATE free field gets the picked day as dd-MM-yyyy.
    override fun onDateSet(date: Long) {
        if (selectedPicker == "freefield") {
            // The pick is kept in freeFieldTime, so the next DATETIME picker opens on this day.
            freeFieldTime.timeInMillis = date
            temporaryEt?.setText(originalDateFormat.format(freeFieldTime.time))
        }
    }

    // A DATETIME free field gets the picked day and time as dd-MM-yyyy HH:mm.
    override fun onTimeSet(timeOnly: Long, dateWithTime: Long) {
        if (selectedPicker == "freefield") {
            // dateWithTime carries both the day and the time. timeOnly is not used here.
            freeFieldTime.timeInMillis = dateWithTime
            temporaryEt?.setText(originalFormat.format(freeFieldTime.time))
        }
    }
}
