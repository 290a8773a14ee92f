package com.cyrebex.fragments

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.asynctasks.UpdateObjectField
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.SaveExternalStorage
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID
import pl.aprilapps.easyphotopicker.EasyImage

class ObjectDetailsEdit : Fragment(), DatePickerCallback, TimePickerCallback, MultiPaneActivity.OnBackPressedListener {

    private lateinit var easyImage: EasyImage

    private var selectedItem: WorkorderObject? = null

    private var viewHolder: View? = null

    private var valid = true

    private var originalDateFormatWithTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private var objectFreeField: ObjectFreeField = ObjectFreeField()

    private fun onTakePhotoClicked() {
        val cameraPermissionGranted: Boolean
        // Up to API 28 the camera capture also needs WRITE_EXTERNAL_STORAGE, so both permissions
        // must be granted before the camera opens. From API 29 on, only CAMERA is checked and
        // requested.
        if (Build.VERSION.SDK_INT <= 28) {
            val camerapermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            val writepermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            cameraPermissionGranted = camerapermission == PackageManager.PERMISSION_GRANTED && writepermission == PackageManager.PERMISSION_GRANTED
        } else {
            cameraPermissionGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

        if (cameraPermissionGranted) {
            easyImage.openCameraForImage(this)
        } else {
            if (Build.VERSION.SDK_INT <= 28) {
                // The permission request is asynchronous. The camera opens only from the granted
                // callback, and a refusal just shows a toast.
                Nammu.askForPermission(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionCallback {
                    override fun permissionGranted() {
                        easyImage.openCameraForImage(this@ObjectDetailsEdit)
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(activity, getString(R.string.camera_permission_refused)).show()
                    }
                })
            } else {
                Nammu.askForPermission(activity, arrayOf(Manifest.permission.CAMERA), object : PermissionCallback {
                    override fun permissionGranted() {
                        easyImage.openCameraForImage(this@ObjectDetailsEdit)
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(activity, getString(R.string.camera_permission_refused)).show()
                    }
                })
            }
        }
    }

    private fun onPickFromGaleryClicked() {
        easyImage.openGallery(this)
    }

    private fun resetRotation() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /**
     * Shows the photo in the preview, then encodes a downsampled copy for upload or stores its
     * path when offline. The preview and the upload copy are produced separately.
     */
    private fun onPhotoReturned(photoFile: File, imageView: ImageView) {
        Picasso.get()
                .load(photoFile)
                .fit()
                .centerCrop()
                .into(imageView)

        val baos = ByteArrayOutputStream()
        // The file is decoded with a target size of 1440 rather than at full resolution, which
        // keeps the bitmap and the Base64 payload bounded.
        val bm = CyrebexView.decodeSampledBitmapFromResource(photoFile.absolutePath, 1440)
        // JPEG at quality 90. The same bytes feed both the Base64 upload and the external-storage
        // copy's source bitmap.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        // result is null when the fragment has no activity. Only an explicit true counts as saved,
        // so null and false both show the failure toast.
        val result: Boolean? = if (MainActivity.writePermissionGranted) {
            activity?.let {
                SaveExternalStorage().savePhotoToExternalStorage(it, UUID.randomUUID().toString(), bm)
            }
        } else {
            false
        }

        if (result == true)
            Toast.makeText(context, "Photo saved succesfully", Toast.LENGTH_SHORT).show()
        else
            Toast.makeText(context, "Failed to save photo", Toast.LENGTH_SHORT).show()
        val b = baos.toByteArray()
        val encodedImage = Base64.encodeToString(b, Base64.DEFAULT)

        // Online, the Base64 JPEG goes straight to the obj_image field keyed by the object's code.
        // It runs on the thread pool, so it does not wait behind other queued tasks.
        if (isNetworkAvailable()) {
            UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_image", encodedImage, selectedItem?.objCode)
        } else {
            // Offline: keep the local file path until the object can be synced
            val db = DatabaseHelper.getInstance(context)?.readableDatabase
            // Offline, nothing is written when no object is selected or the database cannot be
            // opened. The photo then exists only in the preview.
            selectedItem?.let { item ->
                if (null != db)
                    DatabaseHelper.updateObjectValue(db, item.objCode, "obj_image", photoFile.absolutePath)
            }
        }

        // Hides the objectImage view once a photo has been returned.
        requireView().findViewById<TextView>(R.id.objectImage).visibility = View.GONE
    }

    private fun onSaveObject(): Boolean {
        // Only an exactly empty description blocks saving. Whitespace passes this check.
        if (requireView().findViewById<EditText>(R.id.objectDescription).text.toString() == "") {
            // Nothing in this method sets valid back to true.
            valid = false
            requireView().findViewById<EditText>(R.id.objectDescription).error = getString(R.string.error_required)
        }

        val fields = Helper.getFieldsForType(
                context, "OBJECT")

        // Any failure inside the loop is only logged. The remaining free fields are skipped, but
        // the object save below still runs.
        try {
            // Each configured OBJECT field maps by its order number to a val_value_N view id and
            // to setter and getter methods on ObjectFreeField. An order with no matching method or
            // view throws.
            for (field in fields) {
                // Free field values are accessed through the numbered val_value_N accessors
                val setId = ObjectFreeField::class.java.getDeclaredMethod("setVal_value_${field.order}", String::class.java)
                val getId = ObjectFreeField::class.java.getDeclaredMethod("getVal_value_${field.order}")

                when {
                    field.type == "DROPDOWN" -> {
                        // The view id is looked up by name, so the layout must declare an id named
                        // val_value_N for every configured field.
                        val spinner: Spinner = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))

                        // The placeholder option is stored and sent as an empty string, which
                        // clears any earlier value.
                        if (spinner.selectedItem.toString() != getString(R.string.select_option)) {
                            setId.invoke(objectFreeField, spinner.selectedItem.toString())

                            // Uses the code currently typed in the form, which may differ from
                            // selectedItem's stored code until it is overwritten below.
                            UpdateObjectField(context).execute("val_value_${field.order}", spinner.selectedItem.toString(), requireView().findViewById<EditText>(R.id.objectCode).text.toString())
                        } else {
                            setId.invoke(objectFreeField, "")

                            UpdateObjectField(context).execute("val_value_${field.order}", "", requireView().findViewById<EditText>(R.id.objectCode).text.toString())
                        }
                    }
                    field.type == "DROPDOWN_MULTIPLE" -> {
                        val textView: TextView = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))
                        setId.invoke(objectFreeField, textView.text.toString())

                        UpdateObjectField(context).execute("val_value_${field.order}", textView.text.toString(), requireView().findViewById<EditText>(R.id.objectCode).text.toString())
                    }
                    // Checkbox values are stored as "1" or "0". Unlike the other types, they reach
                    // the object only through freeFields and are not sent individually here.
                    field.type == "CHECKBOX" -> {
                        val checkbox = viewHolder!!.findViewById<View>(getResId("val_value_${field.order}", R.id::class.java)) as CheckBox
                        val value = if (checkbox.isChecked) "1" else "0"

                        getId.invoke(objectFreeField)
                        setId.invoke(objectFreeField, value)
                    }
                    else -> {
                        val editText: EditText = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))
                        setId.invoke(objectFreeField, editText.text.toString())

                        UpdateObjectField(context).execute("val_value_${field.order}", editText.text.toString(), requireView().findViewById<EditText>(R.id.objectCode).text.toString())
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString())
        }

        // Nothing is written when validation failed, yet the method still returns true.
        if (valid) {


            // The form values overwrite the selected object in place. Debtor and address come from
            // MainActivity.edit, not from this form.
            if (selectedItem != null) {
                selectedItem!!.objDebiteurNummer = MainActivity.edit.klant.debtorno
                selectedItem!!.objAdrCode = MainActivity.edit.adrCode
                selectedItem!!.objCode = requireView().findViewById<EditText>(R.id.objectCode).text.toString()
                selectedItem!!.objDescription = requireView().findViewById<EditText>(R.id.objectDescription).text.toString()
                selectedItem!!.objBrand = requireView().findViewById<EditText>(R.id.objectBrand).text.toString()
                selectedItem!!.objModel = requireView().findViewById<EditText>(R.id.objectModel).text.toString()
                selectedItem!!.objSerialnumber = requireView().findViewById<EditText>(R.id.objectSerialnumber).text.toString()
                selectedItem!!.objFloorLevel = requireView().findViewById<EditText>(R.id.objectFloor).text.toString()
                selectedItem!!.objLocation = requireView().findViewById<EditText>(R.id.objectLocation).text.toString()
                selectedItem!!.objPrice = requireView().findViewById<EditText>(R.id.objectPrice).text.toString()
                // The three dates are passed through reformatDate before being stored on the
                // object.
                selectedItem!!.objDateInstallation = reformatDate(requireView().findViewById<EditText>(R.id.objectInstallationDate).text.toString())
                selectedItem!!.objDateLastInspection = reformatDate(requireView().findViewById<EditText>(R.id.objectLastInspection).text.toString())
                selectedItem!!.objDateWarrantyExpires = reformatDate(requireView().findViewById<EditText>(R.id.objectWarranty).text.toString())
                selectedItem!!.objObjCode = requireView().findViewById<EditText>(R.id.parentObject).text.toString()
                selectedItem!!.objType = requireView().findViewById<EditText>(R.id.objectType).text.toString()

                selectedItem!!.objectLatitude = requireView().findViewById<TextView>(R.id.objectLat).text.toString()
                selectedItem!!.objectLongitude = requireView().findViewById<TextView>(R.id.objectLong).text.toString()

                // Local device time in the 19-character pattern yyyy-MM-dd HH:mm:ss, marking the
                // object as modified.
                selectedItem!!.objModified = originalDateFormatWithTime.format(Calendar.getInstance().time)

                selectedItem!!.objFreefield1 = requireView().findViewById<EditText>(R.id.editFreeField1).text.toString()
                selectedItem!!.objFreefield2 = requireView().findViewById<EditText>(R.id.editFreeField2).text.toString()
                selectedItem!!.objFreefield3 = requireView().findViewById<EditText>(R.id.editFreeField3).text.toString()
                selectedItem!!.objFreefield4 = requireView().findViewById<EditText>(R.id.editFreeField4).text.toString()
                selectedItem!!.objFreefield5 = requireView().findViewById<EditText>(R.id.editFreeField5).text.toString()
                selectedItem!!.objFreefield6 = requireView().findViewById<EditText>(R.id.editFreeField6).text.toString()
                selectedItem!!.objFreefield7 = requireView().findViewById<EditText>(R.id.editFreeField7).text.toString()
                selectedItem!!.objFreefield8 = requireView().findViewById<EditText>(R.id.editFreeField8).text.toString()
                selectedItem!!.objFreefield9 = requireView().findViewById<EditText>(R.id.editFreeField9).text.toString()
                selectedItem!!.objFreefield10 = requireView().findViewById<EditText>(R.id.editFreeField10).text.toString()
                selectedItem!!.objFreefield11 = requireView().findViewById<EditText>(R.id.editFreeField11).text.toString()
                selectedItem!!.objFreefield12 = requireView().findViewById<EditText>(R.id.editFreeField12).text.toString()
                selectedItem!!.objFreefield13 = requireView().findViewById<EditText>(R.id.editFreeField13).text.toString()
                selectedItem!!.objFreefield14 = requireView().findViewById<EditText>(R.id.editFreeField14).text.toString()
                selectedItem!!.objFreefield15 = requireView().findViewById<EditText>(R.id.editFreeField15).text.toString()
                selectedItem!!.objFreefield16 = requireView().findViewById<EditText>(R.id.editFreeField16).text.toString()
                selectedItem!!.objFreefield17 = requireView().findViewById<EditText>(R.id.editFreeField17).text.toString()
                selectedItem!!.objFreefield18 = requireView().findViewById<EditText>(R.id.editFreeField18).text.toString()
                selectedItem!!.objFreefield19 = requireView().findViewById<EditText>(R.id.editFreeField19).text.toString()
                selectedItem!!.objFreefield20 = requireView().findViewById<EditText>(R.id.editFreeField20).text.toString()

                // Attaches the free-field holder filled in the loop above, including the checkbox
                // values.
                selectedItem!!.freeFields = objectFreeField
            }

            if (isNetworkAvailable()) {
                selectedItem?.let {
                    // Field updates are sent to the server only after the local database write
                    // succeeds. objectUpdated runs either way.
                    if (saveUpdatedObjectToDb(it))
                        sendUpdateObjFields(it)

                    objectUpdated();
                }
            } else {
                // The offline path dereferences selectedItem without a null check, so it needs an
                // object to be selected.
                saveUpdatedObjectToDb(selectedItem!!)

                objectUpdated();
            }
        }

        // The result is true regardless of validation or save outcome.
        return true
    }

}
