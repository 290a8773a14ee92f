package com.cyrebex.fragments

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkorderObject
import kotlinx.android.synthetic.main.fragment_object_details_edit.*
import java.util.ArrayList
import java.util.Calendar

class ObjectDetailsEdit : Fragment(), DatePickerCallback, TimePickerCallback, MultiPaneActivity.OnBackPressedListener {


    private var isFlow = false
    private var selectedItem: WorkorderObject? = null
    private var selectedPicker : String? = null
    private var temporaryEt: EditText? = null
    private var freeFieldTime = Calendar.getInstance()

    fun getResId(resName: String?, c: Class<*>): Int {
        try {
            // A null resName makes the !! throw, which the catch turns into -1 like a missing
            // field; callers must treat -1 as "not found".
            val idField = resName?.let { c.getDeclaredField(it) }!!
            // Static int fields ignore the receiver argument, so passing the Field itself works; a
            // non-static or non-int field throws and yields -1.
            return idField.getInt(idField)
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
    }



    private fun initClickListeners() {

        resetCoordinatesBtn.setSafeOnClickListener {
            resetCoordinates()
        }

        objectImage.setSafeOnClickListener {
            pickPhoto()
        }
        objectImageBlock.setSafeOnClickListener {
            pickPhoto()
        }

        editObjectBtn.setOnClickListener {
            onSaveObject()
            val bundle = Bundle()
            bundle.putBoolean("fromEdit", true)
                // Both branches build the same overview with "fromEdit" set; they differ only in
                // the container the fragment replaces.
                if (isFlow){
                    val object_fragment = WorksheetObjectsOverviewFragment()
                    object_fragment.arguments = bundle
                    // Clears the entire back stack before adding the overview, so Back from the
                    // overview cannot return to this edit screen or anything before it.
                    requireActivity().supportFragmentManager.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    requireActivity().supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                        .replace(R.id.object_root_frame, object_fragment, "findThisFragment")
                        .addToBackStack(null).commit()
                } else {
                val object_fragment = WorksheetObjectsOverviewFragment()
                object_fragment.arguments = bundle
                requireActivity().supportFragmentManager.popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE)
                requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(2131428480, object_fragment, "findThisFragment")
                    .addToBackStack(null).commit()
                }
        }

        parentObject.setSafeOnClickListener {
            showObjectSearchDialog(getExistingObjects() as ArrayList<WorkorderObject>)
        }
    }

    private fun initSwitch() {

        // Coordinates count as saved only when both latitude and longitude are non-null and
        // non-empty; a lone latitude is treated the same as no coordinates.
        if (selectedItem?.objectLatitude != null && selectedItem?.objectLatitude != "" && selectedItem?.objectLongitude != null && selectedItem?.objectLongitude != "") {
            resetCoordinatesBtn.visibility = View.VISIBLE
            saveGPSCoordinates.visibility = View.GONE
        } else if (selectedItem?.objectLatitude != null && selectedItem?.objectLatitude != ""){
            resetCoordinatesBtn.visibility = View.GONE
            saveGPSCoordinates.visibility = View.VISIBLE
        } else {
            resetCoordinatesBtn.visibility = View.GONE
            saveGPSCoordinates.visibility = View.VISIBLE
        }

        saveGPSCoordinates.setOnCheckedChangeListener { _, isChecked ->
            coordinateSwitch(isChecked)
        }
    }

    private fun coordinateSwitch(isChecked: Boolean) {
        if (isChecked) {
            objectLatBox.visibility = View.VISIBLE
            objectLongBox.visibility = View.VISIBLE
            gpsLatDivider.visibility = View.VISIBLE
            gpsLongDivider.visibility = View.VISIBLE


            // An empty customer latitude or longitude leaves nothing to offer, so the current
            // location is used without asking; the dialog appears only when both customer values
            // are non-empty.
            if (MainActivity.edit.klant.latitude == "" || MainActivity.edit.klant.longitude == "") {
                setLocationToObject()

            } else {
                context?.let {
                    val builder = AlertDialog.Builder(it)
                    builder.setTitle(getString(R.string.add_gps_to_object))
                    builder.setMessage(getString(R.string.choice_gps_coordinates_object))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.gps_from_client)) { _, _ ->
                            getGPSCustomer()
                        }
                        .setNegativeButton(getString(R.string.gps_from_current_location)) { _, _ ->

                            setLocationToObject()
                        }
                    val alert = builder.create()
                    alert.show()
                }
            }
        } else {
            // Hiding the boxes keeps any text already in objectLat and objectLong; only
            // resetCoordinates clears it.
            gpsLatDivider.visibility = View.GONE
            gpsLongDivider.visibility = View.GONE
            objectLatBox.visibility = View.GONE
            objectLongBox.visibility = View.GONE
        }
    }

    private fun getGPSCustomer() {
        // A null customer value leaves the field's existing text unchanged instead of clearing it.
        MainActivity.edit.klant.latitude?.let { objectLat.text = it }
        MainActivity.edit.klant.longitude?.let { objectLong.text = it }


    }

    private fun showObjectSearchDialog(existingWorkorderObjects: ArrayList<WorkorderObject>) {
        val intent = Intent(context, ObjectSearchDialog::class.java)
        intent.putExtra("fromForm", 1)
        intent.putExtra("objCode",selectedItem?.objCode)
        // Request code 1 identifies the object search result; objCode is passed so the dialog
        // knows the object being edited.
        startActivityForResult(intent, 1)
    }

    private fun pickPhoto() : Boolean {
        // Locks the current orientation while the picker is open, so a rotation cannot recreate
        // the fragment mid-selection; cancelling the dialog calls resetRotation to release the
        // lock.
        this.activity?.requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT } else { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
        val photoSelectionDialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.picture_how_to_select))
            .setItems(arrayOf(getString(R.string.picture_camera), getString(R.string.picture_gallery))) { _, position ->
                when(position) {
                    0 -> onTakePhotoClicked()
                    1 -> onPickFromGaleryClicked()
                }
            }.create()
        photoSelectionDialog.apply {
            setCancelable(true)
            setOnCancelListener { resetRotation() }
        }
        photoSelectionDialog.show()
        return true
    }

    /**
     * Restores the no-coordinates state from initSwitch: fields cleared and hidden, the switch
     * shown again and the reset button hidden.
     */
    private fun resetCoordinates() {
        objectLat.text = ""
        objectLong.text = ""
        objectLatBox.visibility = View.GONE
        objectLongBox.visibility = View.GONE
        gpsLatDivider.visibility = View.GONE
        gpsLongDivider.visibility = View.GONE
        resetCoordinatesBtn.visibility = View.GONE
        saveGPSCoordinates.visibility = View.VISIBLE
    }

}
