/*
 * Displays one work-order object's stored details in a bottom sheet. The object's code arrives in
 * the fragment arguments under "objectCode". onViewCreated looks the object up through
 * DatabaseHelper, then initDetailInfo copies its image, text fields, dates and up to twenty
 * configurable extra fields into the inflated layout. The two date helpers turn stored year-first
 * strings into day-first text and leave anything they cannot parse as it was. onCreateDialog makes
 * the sheet open fully expanded, and onClick closes it.
 */
package com.cyrebex.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The fragment arguments must carry "objectCode" before the sheet is shown. The lookup runs on
 * every view creation, so a recreated view reloads the object from the database rather than
 * reusing selectedItem.
 */
class ObjectInfoDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener {
    /**
     * Overwritten by the lookup in onViewCreated. It is null before that, and stays null whenever
     * the lookup returns null, in which case initDetailInfo writes nothing.
     */
    var selectedItem: WorkorderObject? = null
    /**
     * Starts as a new ObjectFreeField and is replaced by the loaded object's freeFields when those
     * are non-null. The twenty free-field rows are filled from the objFreefieldN properties, not
     * from this field.
     */
    private var objectFreeField: ObjectFreeField = ObjectFreeField()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // dialog itself.
        val view: View = inflater.inflate(R.layout.dialog_object_info,
                container, false)
        // In a DialogFragment, onCreateDialog runs before onCreateView, so the dialog normally
        // exists here. SOFT_INPUT_ADJUST_RESIZE makes its window shrink when a keyboard opens
        // instead of being covered by it.
        if(dialog != null) {
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        return view
    }

    /**
     * Suppresses lint's RestrictedApi check for this method, which uses the material library's
     * design_bottom_sheet id.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast assumes the superclass returns a BottomSheetDialog; any other dialog type
        // throws ClassCastException here.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Runs on every show of the dialog, so the sheet is re-expanded each time it appears, not
        // only the first time.
        dialog.setOnShowListener { di: DialogInterface? ->
            val d = di as BottomSheetDialog
            // If no design_bottom_sheet container is found, the !! on the next line throws
            // NullPointerException inside the show listener.
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
            BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheet!!).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet!!).isHideable = true
        }
        // Returned before the show listener has run; the expansion settings take effect only when
        // the dialog is actually shown.
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null when there are no arguments or no objectCode entry. The null is still passed on to
        // the lookup.
        val code: String? = arguments?.getString("objectCode")

        selectedItem = DatabaseHelper.getObjectByCode(code, context)

        // Must come after the view exists, because initDetailInfo finds every widget through
        // requireView(), which throws until onCreateView has returned a view.
        initDetailInfo()

    }

    private fun initDetailInfo() {
        // With no object, nothing is written and every widget keeps what the layout inflated.
        if(selectedItem != null){
            selectedItem?.objImage?.let { path ->
                if(path.startsWith("http")) {
                    // fit() delays the request until the ImageView has been laid out, then resizes
                    // the image to its bounds. centerInside scales it to show the whole image
                    // without cropping.
                    requireView().findViewById<ImageView>(R.id.objectImageBlock).let { img ->
                        Picasso.get()
                            .load(path)
                            .fit()
                            .centerInside()
                            .into(img)
                    }
                }else{
                    requireView().findViewById<ImageView>(R.id.objectImageBlock).let { img ->
                        Picasso.get()
                            .load("file://$path")
                            .fit()
                            .centerInside()
                            .into(img)
                    }
                }
            }



            // Plain text fields are copied exactly as stored; only the five date fields below are
            // reformatted.
            requireView().findViewById<TextView>(R.id.objectCode).text = selectedItem?.objCode
            requireView().findViewById<TextView>(R.id.objectDescription).text = selectedItem?.objDescription
            requireView().findViewById<TextView>(R.id.objectBrand).text = selectedItem?.objBrand
            requireView().findViewById<TextView>(R.id.objectModel).text = selectedItem?.objModel
            requireView().findViewById<TextView>(R.id.objectSerialnumber).text = selectedItem?.objSerialnumber
            requireView().findViewById<TextView>(R.id.objectFloor).text = selectedItem?.objFloorLevel
            requireView().findViewById<TextView>(R.id.objectLocation).text = selectedItem?.objLocation
            requireView().findViewById<TextView>(R.id.objectPrice).text = selectedItem?.objPrice
            // Created and modified dates go through getFormattedDate, which accepts null and may
            // carry a time. The three dates after them use reformatDateToRead, which takes a
            // non-null String; the !! there relies on the null check at the top of this method.
            requireView().findViewById<TextView>(R.id.objectCreatedDate).text = getFormattedDate(selectedItem?.objCreated)
            requireView().findViewById<TextView>(R.id.objectModifiedDate).text = getFormattedDate(selectedItem?.objModified)
            requireView().findViewById<TextView>(R.id.objectInstallationDate).text = reformatDateToRead(selectedItem!!.objDateInstallation)
            requireView().findViewById<TextView>(R.id.objectLastInspection).text = reformatDateToRead(selectedItem!!.objDateLastInspection)
            requireView().findViewById<TextView>(R.id.objectWarranty).text = reformatDateToRead(selectedItem!!.objDateWarrantyExpires)
            requireView().findViewById<TextView>(R.id.parentObject).text = selectedItem?.objObjCode
            requireView().findViewById<TextView>(R.id.objectType).text = selectedItem?.objType


            selectedItem?.let {item ->
                item.freeFields?.let {
                    objectFreeField = it
                }
            }

            // Each free-field row follows one rule. It is made visible only when
            // Helper.getCustomField returns a label different from the app's string resource of
            // the same name, and that label becomes the row title. Otherwise the box, divider and
            // title keep their layout state. The value is written only when it is not the empty
            // string, so an empty value leaves whatever text the layout gives.
            if(Helper.getCustomField(context, "obj_freefield_1") != getString(R.string.obj_freefield_1)){
                requireView().findViewById<LinearLayout>(R.id.freeField1Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField1).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField1).text = Helper.getCustomField(context, "obj_freefield_1")
                if(selectedItem?.objFreefield1 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField1).text = selectedItem?.objFreefield1
                }
            }
            // Rows 2 to 20 repeat row 1 with only the number changed. That number appears in the
            // key string, the string resource, all four view ids and the objFreefieldN property,
            // and all of them must agree, or a label or value lands in the wrong row.
            if(Helper.getCustomField(context, "obj_freefield_2") != getString(R.string.obj_freefield_2)){
                requireView().findViewById<LinearLayout>(R.id.freeField2Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField2).text = Helper.getCustomField(context, "obj_freefield_2")
                if(selectedItem?.objFreefield2 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField2).text = selectedItem?.objFreefield2
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_3") != getString(R.string.obj_freefield_3)){
                requireView().findViewById<LinearLayout>(R.id.freeField3Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField3).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField3).text = Helper.getCustomField(context, "obj_freefield_3")
                if(selectedItem?.objFreefield3 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField3).text = selectedItem?.objFreefield3
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_4") != getString(R.string.obj_freefield_4)){
                requireView().findViewById<LinearLayout>(R.id.freeField4Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField4).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField4).text = Helper.getCustomField(context, "obj_freefield_4")
                if(selectedItem?.objFreefield4 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField4).text = selectedItem?.objFreefield4
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_5") != getString(R.string.obj_freefield_5)){
                requireView().findViewById<LinearLayout>(R.id.freeField5Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField5).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField5).text = Helper.getCustomField(context, "obj_freefield_5")
                if(selectedItem?.objFreefield5 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField5).text = selectedItem?.objFreefield5
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_6") != getString(R.string.obj_freefield_6)){
                requireView().findViewById<LinearLayout>(R.id.freeField6Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField6).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField6).text = Helper.getCustomField(context, "obj_freefield_6")
                if(selectedItem?.objFreefield6 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField6).text = selectedItem?.objFreefield6
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_7") != getString(R.string.obj_freefield_7)){
                requireView().findViewById<LinearLayout>(R.id.freeField7Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField7).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField7).text = Helper.getCustomField(context, "obj_freefield_7")
                if(selectedItem?.objFreefield7 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField7).text = selectedItem?.objFreefield7
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_8") != getString(R.string.obj_freefield_8)){
                requireView().findViewById<LinearLayout>(R.id.freeField8Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField8).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField8).text = Helper.getCustomField(context, "obj_freefield_8")
                if(selectedItem?.objFreefield8 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField8).text = selectedItem?.objFreefield8
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_9") != getString(R.string.obj_freefield_9)){
                requireView().findViewById<LinearLayout>(R.id.freeField9Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField9).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField9).text = Helper.getCustomField(context, "obj_freefield_9")
                if(selectedItem?.objFreefield9 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField9).text = selectedItem?.objFreefield9
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_10") != getString(R.string.obj_freefield_10)){
                requireView().findViewById<LinearLayout>(R.id.freeField10Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField10).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField10).text = Helper.getCustomField(context, "obj_freefield_10")
                if(selectedItem?.objFreefield10 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField10).text = selectedItem?.objFreefield10
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_11") != getString(R.string.obj_freefield_11)){
                requireView().findViewById<LinearLayout>(R.id.freeField11Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField11).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField11).text = Helper.getCustomField(context, "obj_freefield_11")
                if(selectedItem?.objFreefield11 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField11).text = selectedItem?.objFreefield11
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_12") != getString(R.string.obj_freefield_12)){
                requireView().findViewById<LinearLayout>(R.id.freeField12Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField12).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField12).text = Helper.getCustomField(context, "obj_freefield_12")
                if(selectedItem?.objFreefield12 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField12).text = selectedItem?.objFreefield12
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_13") != getString(R.string.obj_freefield_13)){
                requireView().findViewById<LinearLayout>(R.id.freeField13Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField13).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField13).text = Helper.getCustomField(context, "obj_freefield_13")
                if(selectedItem?.objFreefield13 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField13).text = selectedItem?.objFreefield13
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_14") != getString(R.string.obj_freefield_14)){
                requireView().findViewById<LinearLayout>(R.id.freeField14Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField14).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField14).text = Helper.getCustomField(context, "obj_freefield_14")
                if(selectedItem?.objFreefield14 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField14).text = selectedItem?.objFreefield14
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_15") != getString(R.string.obj_freefield_15)){
                requireView().findViewById<LinearLayout>(R.id.freeField15Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField15).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField15).text = Helper.getCustomField(context, "obj_freefield_15")
                if(selectedItem?.objFreefield15 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField15).text = selectedItem?.objFreefield15
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_16") != getString(R.string.obj_freefield_16)){
                requireView().findViewById<LinearLayout>(R.id.freeField16Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField16).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField16).text = Helper.getCustomField(context, "obj_freefield_16")
                if(selectedItem?.objFreefield16 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField16).text = selectedItem?.objFreefield16
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_17") != getString(R.string.obj_freefield_17)){
                requireView().findViewById<LinearLayout>(R.id.freeField17Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField17).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField17).text = Helper.getCustomField(context, "obj_freefield_17")
                if(selectedItem?.objFreefield17 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField17).text = selectedItem?.objFreefield17
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_18") != getString(R.string.obj_freefield_18)){
                requireView().findViewById<LinearLayout>(R.id.freeField18Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField18).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField18).text = Helper.getCustomField(context, "obj_freefield_18")
                if(selectedItem?.objFreefield18 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField18).text = selectedItem?.objFreefield18
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_19") != getString(R.string.obj_freefield_19)){
                requireView().findViewById<LinearLayout>(R.id.freeField19Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField19).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField19).text = Helper.getCustomField(context, "obj_freefield_19")
                if(selectedItem?.objFreefield19 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField19).text = selectedItem?.objFreefield19
                }
            }
            if(Helper.getCustomField(context, "obj_freefield_20") != getString(R.string.obj_freefield_20)){
                requireView().findViewById<LinearLayout>(R.id.freeField20Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField20).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField20).text = Helper.getCustomField(context, "obj_freefield_20")
                if(selectedItem?.objFreefield20 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField20).text = selectedItem?.objFreefield20
                }
            }

        }


    }




    /**
     * Returns "" for null. Otherwise the pattern is chosen by length alone: more than 10
     * characters means date with time, 10 or fewer means date only. A 19-character yyyy-MM-dd
     * HH:mm:ss value comes back as dd-MM-yyyy HH:mm:ss. A 10-character yyyy-MM-dd value comes back
     * with 00:00:00 added, because the output pattern always prints a time.
     */
    private fun getFormattedDate(date: String?) : String {
        var returnString : String =  ""

        date?.let { unwrappedDate ->
            // an unparsable date is shown unchanged
            returnString = unwrappedDate

            // Both patterns use the default locale and are lenient, and parse reads only a leading
            // match. Text after the seconds is ignored, and an out-of-range field such as month 13
            // rolls over into January of the next year instead of failing.
            val format :SimpleDateFormat = if(unwrappedDate.length > 10){
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            }else{
                SimpleDateFormat("yyyy-MM-dd")
            }

            // Parsing and formatting both use the default time zone, so the clock fields come out
            // as they went in.
            val format2 = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")

            try {
                // parse throws ParseException when the start of the string does not match; it does
                // not return null, so the !! never fires.
                val dt: Date = format.parse(unwrappedDate)!!

                val formatted: String = format2.format(dt)

                Log.d("FormattedDate", formatted)
                returnString = formatted

            } catch (exception: ParseException) {
                // The stack trace goes to standard error and the method still returns normally.
                exception.printStackTrace()
            }
        }

        return returnString
    }

    /**
     * Turns a year-first date into day-first text and never adds a time. The empty string is
     * returned as is, with no parse attempted. Unlike getFormattedDate, parsing here uses
     * Locale.ENGLISH.
     */
    private fun reformatDateToRead(date : String) : String {
        var returnDate = date
        if(date != ""){
            // Only the first four characters (fewer in a shorter string) are checked for a number;
            // if they parse as an Int, the whole string is read as yyyy-MM-dd. A string that does
            // not match is shown unchanged, as getFormattedDate does.
            val yearCheck = date.take(4).intOrNull()
            // A value such as N/A gives null at this check and is returned untouched without a
            // parse.
            if(yearCheck != null){
                val `in` = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                // In SimpleDateFormat, a year field of any length other than two prints the full
                // number. So yyy writes a four-digit year whole, and the result reads as
                // dd-MM-yyyy.
                val out = SimpleDateFormat("dd-MM-yyy")
                try {
                    // parse gives a Date, .time turns it into epoch milliseconds, and
                    // DateFormat.format accepts that Number as the same instant. Only the leading
                    // yyyy-MM-dd is read, so any trailing time is dropped from the output.
                    val shortDate = out.format(`in`.parse(date).time)
                    returnDate = shortDate
                } catch (exception: ParseException) {
                    exception.printStackTrace()
                }
            }
        }
        return returnDate
    }
    /**
     * Declared inside the class, so this extension is visible only to code in ObjectInfoDialog. It
     * returns null for any string that is not a whole integer.
     */
    fun String.intOrNull() : Int? = this.toIntOrNull()

    /**
     * Any view that has this fragment as its click listener closes the sheet; which view was
     * clicked is not checked.
     */
    override fun onClick(view: View?) {
        this.dismiss()

    }
}
