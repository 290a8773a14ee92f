package com.cyrebex.fragments

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.squareup.picasso.Picasso
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject
import java.text.SimpleDateFormat
import java.util.Calendar

class ObjectDetailsEdit : Fragment(),
    DatePickerCallback,
    TimePickerCallback,
    MultiPaneActivity.OnBackPressedListener {

    // Main Vars
    private var selectedItem: WorkorderObject? = null

    // Date/Time
    private var warrantyDate: DatePickerDialog.OnDateSetListener? = null
    private var warrentyCal = Calendar.getInstance()
    /**
     * The pattern is given without a Locale, so formatting uses the device default locale.
     * dd-MM-yyyy produces, for example, "05-03-2024".
     */
    private var originalDateFormat = SimpleDateFormat("dd-MM-yyyy")
    private var objImage: String? = ""
    private var objectFreeField = ObjectFreeField()

    // Set up the warranty date picker
    private fun initDateFields() {

        view?.findViewById<EditText>(R.id.objectWarranty)?.setOnClickListener {
            // The picker opens on warrentyCal's date, which is the current date until one is
            // picked. It does not open on the date already shown in the field.
            val now = DatePickerDialog.newInstance(
                warrantyDate,
                warrentyCal.get(Calendar.YEAR),
                warrentyCal.get(Calendar.MONTH),
                warrentyCal.get(Calendar.DAY_OF_MONTH)
            )
            now.setAccentColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.outsmart_secondary
                )
            )
            // The dialog is shown through the activity's framework fragmentManager, not
            // childFragmentManager, and is given an empty tag.
            now.show(this.activity?.fragmentManager, "")
        }

        // The listener is assigned after the click handler is installed. This still works because
        // the handler reads warrantyDate only when it is clicked, so initDateFields must run
        // before the user can tap the field.
        warrantyDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            warrentyCal[Calendar.YEAR] = year
            warrentyCal[Calendar.MONTH] = month
            warrentyCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            // This callback runs after the dialog closes. The !! throws if the fragment's view has
            // been destroyed by then.
            view!!.findViewById<EditText>(R.id.objectWarranty)
                .setText(originalDateFormat.format(warrentyCal.time))
        }
    }

    // Save the edited object to the database
    private fun saveUpdatedObjectToDb(selectObj: WorkorderObject?): Boolean {

        Log.d("TESTMSG", "Save to DB")

        // The database is obtained through readableDatabase but is used for updates. If the helper
        // returns null, no update runs and the method still returns true.
        val readableDatabase = DatabaseHelper.getInstance(context)?.readableDatabase
        // This throws when selectObj is null, so callers must pass a non-null object.
        selectObj!!
        readableDatabase?.let { db ->

            // Update Data
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_description", selectObj.objDescription)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_brand", selectObj.objBrand)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_model", selectObj.objModel)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_serialnumber", selectObj.objSerialnumber)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_floor_level", selectObj.objFloorLevel)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_location", selectObj.objLocation)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_price", selectObj.objPrice)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_modified", selectObj.objModified)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_date_installation", selectObj.objDateInstallation)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_date_last_inspection", selectObj.objDateLastInspection)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_date_warranty_expires", selectObj.objDateWarrantyExpires)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_obj_code", selectObj.objObjCode)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_type", selectObj.objType)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_1", selectObj.objFreefield1)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_2", selectObj.objFreefield2)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_3", selectObj.objFreefield3)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_4", selectObj.objFreefield4)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_5", selectObj.objFreefield5)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_6", selectObj.objFreefield6)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_7", selectObj.objFreefield7)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_8", selectObj.objFreefield8)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_9", selectObj.objFreefield9)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_10", selectObj.objFreefield10)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_11", selectObj.objFreefield11)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_12", selectObj.objFreefield12)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_13", selectObj.objFreefield13)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_14", selectObj.objFreefield14)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_15", selectObj.objFreefield15)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_16", selectObj.objFreefield16)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_17", selectObj.objFreefield17)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_18", selectObj.objFreefield18)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_19", selectObj.objFreefield19)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_freefield_20", selectObj.objFreefield20)

            // Local Update
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "local_update", getLocalUpdate(selectObj.isLocalObject))

            // Check Freefields
            if (DatabaseHelper.checkObjectFreefieldsExists(db, selectObj)) {
                Log.d("TESTMSG ", "Call update")
                DatabaseHelper.updateObjectFreefields(db, selectObj.objCode, selectObj.freeFields)
            } else {
                DatabaseHelper.addObjectFreefields(db, selectObj.objCode, selectObj.freeFields)
            }
        }
        // This returns true on every path that does not throw, including when no database was
        // available.
        return true
    }

    // "1" when there is no network and the object is not local, otherwise "0"
    private fun getLocalUpdate(localObject: Boolean): String {
        // "1" is stored only when the network is down and the object is not local. Every other
        // combination stores "0", so a later online save resets the flag.
        return if (!isNetworkAvailable() && !localObject) {
            "1"
        } else {
            "0"
        }
    }

    // Mark the object as changed
    fun objectUpdated() {
        // This delegates the changed state to a static edit holder on MainActivity. The three
        // flags are passed as given.
        MainActivity.edit.setChanged(true, true, false, context)
    }

    // Fill the edit form from the selected object
    private fun initEditFields() {

        // When selectedItem is null, the form is left untouched.
        selectedItem?.let { object_item ->

            // Prefer the image held by the fragment
            if (objImage.toString() != "" && object_item.objImage != "img/no-image.png") {
                // Picasso loads the fragment's own image once here without a scheme prefix, and
                // the when block below then issues a second load into the same ImageView. The
                // later request replaces the earlier one, so the scheme-aware load decides what is
                // shown.
                Picasso.get().load(objImage).fit().centerInside().into(view!!.findViewById<ImageView>(R.id.objectImageBlock))
                objImage?.let { image ->
                    when {
                        image.startsWith("http") -> {
                            //Downloaded Web image
                            Picasso.get().load(image).fit().centerInside().into(view!!.findViewById<ImageView>(R.id.objectImageBlock))
                        }
                        else -> {
                            Picasso.get().load("file://" + image).fit().centerInside().into(view!!.findViewById<ImageView>(R.id.objectImageBlock))
                        }
                    }
                }
                view!!.findViewById<TextView>(R.id.objectImage).visibility = View.GONE
            } else if (object_item.objImage != "" && object_item.objImage != "img/no-image.png") {
                // Fall back to the object's own image
                when {
                    object_item.objImage.startsWith("http") -> {
                        //Downloaded Web image
                        Picasso.get().load(object_item.objImage).fit().centerInside().into(view!!.findViewById<ImageView>(R.id.objectImageBlock))
                    }
                    else -> {
                        Picasso.get().load("file://" + object_item.objImage).fit().centerInside().into(view!!.findViewById<ImageView>(R.id.objectImageBlock))
                    }
                }
                view!!.findViewById<TextView>(R.id.objectImage).visibility = View.GONE
            } else {
                // No image to show
                view!!.findViewById<TextView>(R.id.objectImage).visibility = View.VISIBLE
            }

            // Set Fields
            view!!.findViewById<EditText>(R.id.objectCode).setText(object_item.objCode)
            view!!.findViewById<EditText>(R.id.objectDescription).setText(object_item.objDescription)
            view!!.findViewById<EditText>(R.id.objectBrand).setText(object_item.objBrand)
            view!!.findViewById<EditText>(R.id.objectModel).setText(object_item.objModel)
            view!!.findViewById<EditText>(R.id.objectSerialnumber).setText(object_item.objSerialnumber)
            view!!.findViewById<EditText>(R.id.objectFloor).setText(object_item.objFloorLevel)
            view!!.findViewById<EditText>(R.id.objectLocation).setText(object_item.objLocation)
            view!!.findViewById<EditText>(R.id.objectPrice).setText(object_item.objPrice)
            // The three stored dates go through reformatDateToRead before display. initDateFields
            // writes the warranty field as dd-MM-yyyy, so the two formats must agree.
            view!!.findViewById<EditText>(R.id.objectInstallationDate).setText(reformatDateToRead(object_item.objDateInstallation))
            view!!.findViewById<EditText>(R.id.objectLastInspection).setText(reformatDateToRead(object_item.objDateLastInspection))
            view!!.findViewById<EditText>(R.id.objectWarranty).setText(reformatDateToRead(object_item.objDateWarrantyExpires))

            // The latitude and longitude boxes are only made visible here and never hidden again.
            // A box shown for an earlier object stays visible if this method runs again for an
            // object with an empty coordinate.
            if (object_item.getObjectLatitude() != "") {
                view!!.findViewById<TextView>(R.id.objectLat).text = object_item.getObjectLatitude()
                view!!.findViewById<LinearLayout>(R.id.objectLatBox).visibility = View.VISIBLE
            }
            if (object_item.getObjectLongitude() != "") {
                view!!.findViewById<TextView>(R.id.objectLong).text = object_item.getObjectLongitude()
                view!!.findViewById<LinearLayout>(R.id.objectLongBox).visibility = View.VISIBLE
            }

            // The parentObject field holds objObjCode, which the save writes to obj_obj_code.
            view!!.findViewById<EditText>(R.id.parentObject).setText(object_item.objObjCode)
            view!!.findViewById<EditText>(R.id.objectType).setText(object_item.objType)
            view!!.findViewById<EditText>(R.id.editFreeField1).setText(object_item.objFreefield1)
            view!!.findViewById<EditText>(R.id.editFreeField2).setText(object_item.objFreefield2)
            view!!.findViewById<EditText>(R.id.editFreeField3).setText(object_item.objFreefield3)
            view!!.findViewById<EditText>(R.id.editFreeField4).setText(object_item.objFreefield4)
            view!!.findViewById<EditText>(R.id.editFreeField5).setText(object_item.objFreefield5)
            view!!.findViewById<EditText>(R.id.editFreeField6).setText(object_item.objFreefield6)
            view!!.findViewById<EditText>(R.id.editFreeField7).setText(object_item.objFreefield7)
            view!!.findViewById<EditText>(R.id.editFreeField8).setText(object_item.objFreefield8)
            view!!.findViewById<EditText>(R.id.editFreeField9).setText(object_item.objFreefield9)
            view!!.findViewById<EditText>(R.id.editFreeField10).setText(object_item.objFreefield10)
            view!!.findViewById<EditText>(R.id.editFreeField11).setText(object_item.objFreefield11)
            view!!.findViewById<EditText>(R.id.editFreeField12).setText(object_item.objFreefield12)
            view!!.findViewById<EditText>(R.id.editFreeField13).setText(object_item.objFreefield13)
            view!!.findViewById<EditText>(R.id.editFreeField14).setText(object_item.objFreefield14)
            view!!.findViewById<EditText>(R.id.editFreeField15).setText(object_item.objFreefield15)
            view!!.findViewById<EditText>(R.id.editFreeField16).setText(object_item.objFreefield16)
            view!!.findViewById<EditText>(R.id.editFreeField17).setText(object_item.objFreefield17)
            view!!.findViewById<EditText>(R.id.editFreeField18).setText(object_item.objFreefield18)
            view!!.findViewById<EditText>(R.id.editFreeField19).setText(object_item.objFreefield19)
            view!!.findViewById<EditText>(R.id.editFreeField20).setText(object_item.objFreefield20)

            // The fragment's free-field holder is replaced only when the object carries one. A
            // null freeFields leaves the previous ObjectFreeField in place, starting from a fresh
            // empty instance.
            object_item.freeFields?.let {
                objectFreeField = it
            }
        }

    }

}
