package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.objects.WorkorderObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

class ObjectDetailsEdit
    : Fragment(), DatePickerCallback, TimePickerCallback, MultiPaneActivity.OnBackPressedListener {

    private val originalDateFormat = SimpleDateFormat("dd-MM-yyyy")
    private val originalFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")
    private lateinit var easyImage: EasyImage
    private var temporaryEt: EditText? = null
    private var selectedPicker: String? = null
    private val freeFieldTime: Calendar = Calendar.getInstance()

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        when (requestCode) {
            // Parent object chosen in the object picker
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    @Suppress("DEPRECATION")
                    val workOrderObject: WorkorderObject = imageReturnedIntent?.getSerializableExtra("selectedObject") as WorkorderObject
                    // The parent object field shows only the picked object's objCode, not the
                    // whole object.
                    view!!.findViewById<EditText>(R.id.parentObject).setText(workOrderObject.objCode)
                }
            }
        }
        // Every result, including the object-picker result handled above, is also passed to
        // EasyImage, so camera or gallery results are recognised by that library itself rather
        // than by a request code here.
        activity?.let {
            easyImage.handleActivityResult(requestCode, resultCode, imageReturnedIntent, it, object : DefaultCallback() {
                override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
                    imageFiles.forEach {
                        onPhotoReturned(it.file, view!!.findViewById<ImageView>(R.id.objectImageBlock))
                    }
                }

                override fun onImagePickerError(error: Throwable, source: MediaSource) { Log.d("ErrorFoto", error.message.toString()) }
            }) }
    }

    override fun onDateSet(date: Long) {
        // Picker results are applied only while selectedPicker is "freefield"; any other value
        // leaves temporaryEt untouched.
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = date
            // Date-only picks are written as dd-MM-yyyy, e.g. 05-03-2024, without a time part.
            val formatted = originalDateFormat.format(freeFieldTime.time)
            temporaryEt?.setText(formatted)
        }
    }

    override fun onTimeSet(timeOnly: Long, dateWithTime: Long) {
        println("$timeOnly $dateWithTime")
        if (selectedPicker == "freefield") {
            // Uses dateWithTime rather than timeOnly so the stored calendar keeps the chosen day,
            // formatted as dd-MM-yyyy HH:mm.
            freeFieldTime.timeInMillis = dateWithTime
            val formatted = originalFormat.format(freeFieldTime.time)
            temporaryEt?.setText(formatted)
        }
    }

    override fun onStop() {
        // Saving runs before super.onStop() on every stop, so edits persist when the fragment
        // leaves the screen.
        onSaveObject()
        super.onStop()
    }

    // Returning false leaves back navigation to the activity.
    override fun onBackPressed(): Boolean {
        return false }

}
