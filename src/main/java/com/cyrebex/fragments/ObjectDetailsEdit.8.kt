package com.cyrebex.fragments

import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.objects.WorkorderObject
import java.util.Locale

/**
 * Besides being a fragment, this class takes date and time picker results and is told about back
 * presses by MultiPaneActivity, through the interfaces it implements.
 */
class ObjectDetailsEdit : Fragment(), DatePickerCallback, TimePickerCallback, MultiPaneActivity.OnBackPressedListener {
    // Returns 1 when the object matches the given search entry, otherwise 0.
    // An address code filter that is missing or empty matches every object.
    private fun compareObject(typeAndName: Map.Entry<String, String>, objectWo: WorkorderObject): Int {
        // The address code key is checked first and handled apart from the other keys. Its match
        // rule is exact equality, not a substring match, and the rule is not tied to the entry's
        // value.
        if (typeAndName.key == "obj_adr_code") {
            // The filter comes from MainActivity.edit, not from the entry's value, which this
            // branch never reads. The object's code is lowercased but the filter is compared as
            // stored, so a filter with any upper-case letter matches no object. A null object code
            // never equals a non-empty filter, so that object is rejected here.
            if (MainActivity.edit?.adrCode != null && MainActivity.edit?.adrCode!!.isNotEmpty()
                && objectWo.objAdrCode?.lowercase(Locale.getDefault()) == MainActivity.edit?.adrCode
            ) {
                return 1
            }
            // Without this check, a non-empty filter that does not match would fall through and
            // return 0. A missing or empty filter always returns 1, whatever the object's code is.
            if (MainActivity.edit?.adrCode == null || MainActivity.edit?.adrCode!!.isEmpty()) {
                return 1
            }
        } else {
            // Each branch does a case-insensitive substring match of the entry's value against one
            // field, using the default locale for both sides. For example, value "ABC" matches a
            // field "xabcx". An empty value matches any non-null field, because every string
            // contains the empty string. When the key names a field that is null on this object,
            // the !! throws a NullPointerException instead of returning 0, so callers must supply
            // objects whose searched fields are set. Only the field named by the key is
            // dereferenced, because && stops at a non-matching key.
            if (typeAndName.key == "obj_code" && objectWo.objCode?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_description" && objectWo.objDescription?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_type" && objectWo.objType?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_model" && objectWo.objModel?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_brand" && objectWo.objBrand?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_serialnumber" && objectWo.objSerialnumber?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_created" && objectWo.objCreated?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_modified" && objectWo.objModified?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_date_installation" && objectWo.objDateInstallation?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_date_last_inspection" && objectWo.objDateLastInspection?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_date_warranty_expires" && objectWo.objDateWarrantyExpires?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_floor_level" && objectWo.objFloorLevel?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_location" && objectWo.objLocation?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_price" && objectWo.objPrice?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_type" && objectWo.objType?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_1" && objectWo.objFreefield1?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_2" && objectWo.objFreefield2?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_3" && objectWo.objFreefield3?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_4" && objectWo.objFreefield4?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_5" && objectWo.objFreefield5?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_6" && objectWo.objFreefield6?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_7" && objectWo.objFreefield7?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_8" && objectWo.objFreefield8?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_9" && objectWo.objFreefield9?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_10" && objectWo.objFreefield10?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_11" && objectWo.objFreefield11?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_12" && objectWo.objFreefield12?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_13" && objectWo.objFreefield13?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_14" && objectWo.objFreefield14?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_15" && objectWo.objFreefield15?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_16" && objectWo.objFreefield16?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_17" && objectWo.objFreefield17?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_18" && objectWo.objFreefield18?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_19" && objectWo.objFreefield19?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            } else if (typeAndName.key == "obj_freefield_20" && objectWo.objFreefield20?.lowercase(Locale.getDefault())!!
                    .contains(typeAndName.value.lowercase(Locale.getDefault()))
            ) {
                return 1
            }
        }
        // This return covers three cases: an unknown key, a known key whose field does not contain
        // the value, and a non-empty address filter that differs from the object's address code.
        return 0
    }

}
