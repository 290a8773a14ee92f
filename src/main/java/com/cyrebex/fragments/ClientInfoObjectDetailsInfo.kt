/*
 * Shows the details of one work-order object and lets the user edit it or go back to the object
 * overview. onCreate takes the object from the arguments. refreshObjects runs from onViewCreated,
 * onResume and the save callback: it starts a background GetObjects sync when online, then
 * re-reads the object and its free fields from DatabaseHelper and redraws. Drawing has two stages.
 * initDetailInfo fills the fixed fields and the twenty configurable free-field slots.
 * initFreeFields then builds rows for the free-field definitions of type OBJECT. selectedItem and
 * objectFreeField are the shared state: refreshObjects sets them first, and both drawing methods
 * read them afterwards.
 */
package com.cyrebex.fragments

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.net.ConnectivityManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.asynctasks.GetObjects
import com.cyrebex.custom.FullScreenImage
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject
import java.lang.reflect.Method
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implements OnSaveObjectListener, so the edit dialog started in editObject can hand control back
 * through onItemClick. GetObjects also receives this fragment.
 */
class ClientInfoObjectDetailsInfo : Fragment(), ClientDetailObjectEditDialog.OnSaveObjectListener {

    /**
     * The object on screen. refreshObjects replaces it with the stored copy whenever the database
     * returns one with a non-empty code, so later edits elsewhere show up here.
     */
    var selectedItem: WorkorderObject? = null
    private var customerObject: WorkorderObject? = null
    var isFlow = false
    /**
     * Read from the "negative" argument and put again into each bundle the fragment builds.
     */
    var negativeAllowed = false
    /**
     * True only when the hosting activity is a MultiPaneActivity; it is checked once the view
     * exists.
     */
    var isMultiPane = false
    /**
     * Free-field values that initFreeFields reads by reflection. It starts as an empty instance
     * and is replaced only when an object carries non-null freeFields, so otherwise the previous
     * values stay.
     */
    private var objectFreeField = ObjectFreeField()

    /**
     * The argument order matters. "selectedItem" is read and then swapped for the database copy
     * found by its objCode. A present "updatedSelectedItem" then overrides both and is used as
     * passed, with no database lookup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            if (args.getSerializable("selectedItem") != null) {
                // The serialized object only supplies the code for the lookup on the next line;
                // the database result replaces it completely.
                selectedItem = args.getSerializable("selectedItem") as WorkorderObject?
                selectedItem =
                    DatabaseHelper.getObjectByCode(selectedItem?.objCode, context)
            }
            if (args.getSerializable("updatedSelectedItem") != null) {
                selectedItem = args.getSerializable("updatedSelectedItem") as WorkorderObject?
            }
            // Bundle.getBoolean gives false when the key is missing.
            negativeAllowed = args.getBoolean("negative")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_client_object_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are bound before the first refresh. Both need requireView(), which only works
        // from this callback onwards.
        initClickListener()
        Log.d("TESTMSG", "Refresh called onviewcreated")
        // On first display this refresh and the one in onResume both run. When online, each one
        // starts its own GetObjects sync.
        refreshObjects()
        val bundle = Bundle()
        bundle.putSerializable("selectedItem", selectedItem)
        bundle.putBoolean("negative", negativeAllowed)
        bundle.putString("imageUrl", selectedItem?.objImage)
        // The activity type is checked here because the activity is attached by this point in the
        // lifecycle.
        isMultiPane = activity is MultiPaneActivity
    }

    override fun onResume() {
        super.onResume()
        Log.d("TESTMSG", "Refresh called onresume")
        // Running again on resume reloads the object from the database, so changes made while the
        // fragment was paused are shown.
        refreshObjects()
    }


    /**
     * Binds the edit and back buttons through the project's setSafeOnClickListener extension. The
     * image uses a plain click listener.
     */
    private fun initClickListener() {
        val editBtn = requireView().findViewById<FloatingActionButton>(R.id.editObjectFloatingBtn)

        editBtn.setSafeOnClickListener {
            editObject()
        }

        val backBtn = requireView().findViewById<Button>(R.id.clientObjectInfoBack)

        backBtn.setSafeOnClickListener {
            goBackToOverview()
        }

        // Each tap builds a new FullScreenImage around the current image view and calls its
        // onClick at once, so the image shown is whatever Picasso last loaded.
        requireView().findViewById<ImageView>(R.id.objectImageBlock).setOnClickListener {
            FullScreenImage(context, requireView().findViewById<ImageView>(R.id.objectImageBlock)).onClick(
                requireView().findViewById<ImageView>(R.id.objectImageBlock)
            )

        }
    }

    /**
     * Does nothing when selectedItem is null. A null objImage leaves the image view as it was.
     */
    private fun initDetailInfo() {
        selectedItem?.let { obj ->

            // The image can now be local or normal image
            obj.objImage?.let { imageUrl ->
                if (imageUrl.startsWith("http")) {
                    // It can be a normal, non local, image
                    Picasso.get()
                        .load(imageUrl)
                        .fit()
                        .centerInside()
                        .into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                } else {
                    // We must load it local, else we don't retrieve the image
                    Picasso.get()
                        .load("file://" + imageUrl)
                        .fit()
                        .centerInside()
                        .into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                }
            }

            // The plain text fields are copied straight from the object, with no formatting.
            requireView().findViewById<TextView>(R.id.objectCode).text = obj.objCode
            requireView().findViewById<TextView>(R.id.objectDescription).text = obj.objDescription

            requireView().findViewById<TextView>(R.id.objectBrand).text = obj.objBrand
            requireView().findViewById<TextView>(R.id.objectModel).text = obj.objModel

            requireView().findViewById<TextView>(R.id.objectSerialnumber).text = obj.objSerialnumber
            requireView().findViewById<TextView>(R.id.objectFloor).text = obj.objFloorLevel

            requireView().findViewById<TextView>(R.id.objectLocation).text = obj.objLocation
            requireView().findViewById<TextView>(R.id.objectPrice).text = obj.objPrice

            // Created and modified dates go through getFormattedDate, which also accepts null and
            // adds a time part.
            requireView().findViewById<TextView>(R.id.objectCreatedDate).text =
                getFormattedDate(obj.objCreated)
            requireView().findViewById<TextView>(R.id.objectModifiedDate).text =
                getFormattedDate(obj.objModified)

            // Installation, last inspection and warranty dates use reformatDateToRead and show
            // only the date. A null last-inspection value is turned into "" first, so it shows as
            // empty.
            requireView().findViewById<TextView>(R.id.objectInstallationDate).text =
                reformatDateToRead(obj.objDateInstallation)
            requireView().findViewById<TextView>(R.id.objectLastInspection).text =
                reformatDateToRead(obj.objDateLastInspection ?: "")
            requireView().findViewById<TextView>(R.id.objectWarranty).text =
                reformatDateToRead(obj.objDateWarrantyExpires)
            requireView().findViewById<TextView>(R.id.parentObject).text = obj.objObjCode

            requireView().findViewById<TextView>(R.id.objectType).text = obj.objType

            // This keeps objectFreeField in step with the object drawn here before initFreeFields
            // reads it.
            obj.freeFields?.let { objectFreeField = it }
            // Slot 1 is shown only when its configured name differs from the default string
            // resource, and the configured name becomes its title. Slots that still have the
            // default name are not hidden here, so they keep the layout's visibility.
            if (Helper.getCustomField(context, "obj_freefield_1") != getString(R.string.obj_freefield_1)) {
                requireView().findViewById<LinearLayout>(R.id.freeField1Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField1).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField1).text = Helper.getCustomField(context, "obj_freefield_1")

                // An empty value clears the view's previous text.
                if (obj.objFreefield1 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField1).text = obj.objFreefield1
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField1).text = ""
                }
            }
            // Slots 2 to 20 follow the same pattern as slot 1, each with its own key, string
            // resource and view ids.
            if (Helper.getCustomField(context, "obj_freefield_2") != getString(R.string.obj_freefield_2)) {
                requireView().findViewById<LinearLayout>(R.id.freeField2Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField2).text = Helper.getCustomField(context, "obj_freefield_2")

                if (obj.objFreefield2 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField2).text = obj.objFreefield2
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField2).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_3") != getString(R.string.obj_freefield_3)) {
                requireView().findViewById<LinearLayout>(R.id.freeField3Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField3).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField3).text = Helper.getCustomField(context, "obj_freefield_3")

                if (obj.objFreefield3 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField3).text = obj.objFreefield3
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField3).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_4") != getString(R.string.obj_freefield_4)) {
                requireView().findViewById<LinearLayout>(R.id.freeField4Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField4).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField4).text = Helper.getCustomField(context, "obj_freefield_4")

                if (obj.objFreefield4 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField4).text = obj.objFreefield4
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField4).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_5") != getString(R.string.obj_freefield_5)) {
                requireView().findViewById<LinearLayout>(R.id.freeField5Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField5).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField5).text = Helper.getCustomField(context, "obj_freefield_5")

                if (obj.objFreefield5 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField5).text = obj.objFreefield5
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField5).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_6") != getString(R.string.obj_freefield_6)) {
                requireView().findViewById<LinearLayout>(R.id.freeField6Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField6).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField6).text = Helper.getCustomField(context, "obj_freefield_6")

                if (obj.objFreefield6 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField6).text = obj.objFreefield6
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField6).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_7") != getString(R.string.obj_freefield_7)) {
                requireView().findViewById<LinearLayout>(R.id.freeField7Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField7).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField7).text = Helper.getCustomField(context, "obj_freefield_7")

                if (obj.objFreefield7 !="") {
                    requireView().findViewById<TextView>(R.id.editFreeField7).text = obj.objFreefield7
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField7).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_8") != getString(R.string.obj_freefield_8)) {
                requireView().findViewById<LinearLayout>(R.id.freeField8Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField8).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField8).text = Helper.getCustomField(context, "obj_freefield_8")

                if (obj.objFreefield8 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField8).text = obj.objFreefield8
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField8).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_9") != getString(R.string.obj_freefield_9)) {
                requireView().findViewById<LinearLayout>(R.id.freeField9Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField9).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField9).text = Helper.getCustomField(context, "obj_freefield_9")

                if (obj.objFreefield9 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField9).text = obj.objFreefield9
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField9).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_10") != getString(R.string.obj_freefield_10)) {
                requireView().findViewById<LinearLayout>(R.id.freeField10Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField10).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField10).text = Helper.getCustomField(context, "obj_freefield_10")

                if (obj.objFreefield10 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField10).text = obj.objFreefield10
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField10).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_11") != getString(R.string.obj_freefield_11)) {
                requireView().findViewById<LinearLayout>(R.id.freeField11Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField11).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField11).text = Helper.getCustomField(context, "obj_freefield_11")

                if (obj.objFreefield11 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField11).text = obj.objFreefield11
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField11).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_12") != getString(R.string.obj_freefield_12)) {
                requireView().findViewById<LinearLayout>(R.id.freeField12Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField12).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField12).text = Helper.getCustomField(context, "obj_freefield_12")

                if (obj.objFreefield12 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField12).text = obj.objFreefield12
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField12).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_13") != getString(R.string.obj_freefield_13)) {
                requireView().findViewById<LinearLayout>(R.id.freeField13Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField13).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField13).text = Helper.getCustomField(context, "obj_freefield_13")

                if (obj.objFreefield13 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField13).text = obj.objFreefield13
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField13).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_14") != getString(R.string.obj_freefield_14)) {
                requireView().findViewById<LinearLayout>(R.id.freeField14Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField14).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField14).text = Helper.getCustomField(context, "obj_freefield_14")

                if (obj.objFreefield14 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField14).text = obj.objFreefield14
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField14).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_15") != getString(R.string.obj_freefield_15)) {
                requireView().findViewById<LinearLayout>(R.id.freeField15Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField15).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField15).text = Helper.getCustomField(context, "obj_freefield_15")

                if (obj.objFreefield15 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField15).text = obj.objFreefield15
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField15).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_16") != getString(R.string.obj_freefield_16)) {
                requireView().findViewById<LinearLayout>(R.id.freeField16Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField16).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField16).text = Helper.getCustomField(context, "obj_freefield_16")

                if (obj.objFreefield16 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField16).text = obj.objFreefield16
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField16).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_17") != getString(R.string.obj_freefield_17)) {
                requireView().findViewById<LinearLayout>(R.id.freeField17Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField17).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField17).text = Helper.getCustomField(context, "obj_freefield_17")

                if (obj.objFreefield17 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField17).text = obj.objFreefield17
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField17).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_18") != getString(R.string.obj_freefield_18)) {
                requireView().findViewById<LinearLayout>(R.id.freeField18Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField18).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField18).text = Helper.getCustomField(context, "obj_freefield_18")

                if (obj.objFreefield18 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField18).text = obj.objFreefield18
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField18).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_19") != getString(R.string.obj_freefield_19)) {
                requireView().findViewById<LinearLayout>(R.id.freeField19Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField19).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField19).text = Helper.getCustomField(context, "obj_freefield_19")

                if (obj.objFreefield19 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField19).text = obj.objFreefield19
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField19).text = ""
                }
            }
            if (Helper.getCustomField(context, "obj_freefield_20") != getString(R.string.obj_freefield_20)) {
                requireView().findViewById<LinearLayout>(R.id.freeField20Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField20).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField20).text = Helper.getCustomField(context, "obj_freefield_20")

                if (obj.objFreefield20 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField20).text = obj.objFreefield20
                } else {
                    requireView().findViewById<TextView>(R.id.editFreeField20).text = ""
                }
            }
        }
    }

    // Show Freefields to the Object
    private fun initFreeFields(){
        // Loads the free-field definitions for objects. Each definition supplies an order, name,
        // type and values list.
        var objFreeTypes = Helper.getFieldsForType(context,"OBJECT")
        val freefieldsContainer = requireView().findViewById<LinearLayout>(R.id.objectFreefields)

        // The container is cleared first so that repeated refreshes (view creation, resume, save)
        // do not stack duplicate rows.
        freefieldsContainer.removeAllViews()

        // Each field has its own try block. A single failing field is skipped, while the other
        // fields are still shown.
        for (objFreefield in objFreeTypes) {
            try {
                // The getter name is built from the definition's order; order 3, for example,
                // calls getVal_value_3. An order with no matching getter throws
                // NoSuchMethodException, which the catch below handles.
                val method: Method = ObjectFreeField::class.java.getMethod("getVal_value_"+objFreefield.order)
                // The cast assumes the getter returns a String. A null result fails the cast and
                // skips this field through the catch.
                val value = method.invoke(objectFreeField) as String

                // Fields with an empty value get no row, so only filled-in fields are listed.
                if (value != "") {
                    // Looks up the R.id entry named after the same val_value_ key.
                    val id: Int = ObjectPartFragment.getResId("val_value_"+objFreefield.order, R.id::class.java)
                    // The row shows only the title and value; addFreefieldDetail does not apply
                    // the id, type or values passed here.
                    freefieldsContainer.addView(addFreefieldDetail(requireView(), objFreefield.name,id, value,objFreefield.type, objFreefield.values))
                }
            } catch (e: Exception){
                // Only the exception message is logged, and only when it is non-null; the loop
                // then goes on to the next definition.
                e.message?.let { Log.d("ObjPartError", it) }
            }
        }
    }

    // Format the incoming date to a more readable date
    private fun getFormattedDate(date: String?): String {
        // Return empty date if object has no date
        if (date == null) {
            // Null input returns "", so a missing created or modified date shows as an empty text.
            return ""
        }

        // Initialize the simple date formatter
        val simpleDateFormat = if (date.length > 10) {
            // The pattern is chosen by length. A value longer than 10 characters is parsed with a
            // time part, and anything shorter with the date only. Both use the default locale and
            // time zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        } else {
            SimpleDateFormat("yyyy-MM-dd")
        }

        // Initialize the new date formatter with other format
        val simpleDateFormatNew = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        // The raw input is the fallback. If parsing fails, the text is shown exactly as it came
        // in.
        var result = date

        try {
            // Parse the old date format to a valid new date format
            result = simpleDateFormatNew.format(simpleDateFormat.parse(date))
            Log.d("FormattedDate", result)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return  result
    }

    /**
     * Empty input stays empty. A shorter input is checked on the characters it has.
     */
    private fun reformatDateToRead(date: String): String {
        var result = date
        if (date != "") {
            // take(4) returns the whole string when it is shorter than four characters, so "12" is
            // checked as "12".
            val yearDateCheck = date.take(4)
            // Only input whose first four characters form an integer is parsed as yyyy-MM-dd.
            // Anything else, or input that does not match, is returned as it came in.
            if (yearDateCheck.intOrNull() != null) {
                try {
                    val dateResult =
                        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date)
                    // In SimpleDateFormat, any year pattern other than two letters prints the full
                    // year, so "yyy" still gives four digits. The pattern's parse(String) ignores
                    // trailing text, so input that carries a time after the date also comes out
                    // date-only. The Long from time is accepted because DateFormat.format takes a
                    // Number as milliseconds.
                    result = SimpleDateFormat("dd-MM-yyy").format(dateResult.time)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        } else {
            result = ""
        }
        return result
    }

    /**
     * Member extension, usable only inside this fragment. It returns null for text that is not a
     * whole number, such as "20ab".
     */
    fun String.intOrNull(): Int? = this.toIntOrNull()

    /**
     * Called from onViewCreated, onResume and onItemClick. It only redraws when the database
     * returns an object whose code is non-empty; otherwise the screen keeps showing what it showed
     * before.
     */
    fun refreshObjects() {
        // The sync runs on a thread pool and is not awaited, so the read below sees the database
        // as it is at this moment, not after the sync.
        syncObjects(false)

        Log.d("TESTMSG (vr) code ", "${selectedItem?.objCode}")
        Log.d("TESTMSG (vr) ", "${selectedItem?.freeFields?.val_value_2}")

        // When selectedItem is null, a null code is passed to the lookup.
        val storedObject = DatabaseHelper.getObjectByCode(selectedItem?.objCode, context)


        if (storedObject != null) {
            if (storedObject.objCode != "") {
                // Free fields are stored apart from the object, so they are loaded and attached
                // before drawing. objectFreeField has to be set before initFreeFields reflects on
                // it.
                storedObject.freeFields = DatabaseHelper.getObjectFreefieldsByCode(context, storedObject.objCode)
                storedObject.freeFields?.let { objectFreeField = it }
                selectedItem = storedObject
                // initDetailInfo runs before initFreeFields and reads the new selectedItem, which
                // was just assigned.
                initDetailInfo()
                initFreeFields()
            }
        }

        Log.d("TESTMSG (nr) ", "${selectedItem?.freeFields?.val_value_2}")
        Log.d("TESTMSG (nr) (new) ", "${storedObject?.freeFields?.val_value_2}")

        val bundle = Bundle()
        bundle.putSerializable("selectedItem", selectedItem)
        bundle.putBoolean("negative", negativeAllowed)
        bundle.putString("imageUrl", selectedItem?.objImage)
    }

    /**
     * Does nothing when offline, and checkInternet(false) shows no dialog. showDialog only decides
     * the third GetObjects constructor flag. THREAD_POOL_EXECUTOR lets the task run alongside
     * other AsyncTasks instead of waiting in the serial queue.
     */
    private fun syncObjects(showDialog : Boolean) {
        if (checkInternet(false)) {
            if (showDialog) {
                GetObjects(activity, false, true, this, false).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
                )
            } else {
                GetObjects(activity, false, false, this, false).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
                )
            }
        }
    }

    /**
     * Returns false when the fragment has no context, for example after it is detached, and then
     * shows no dialog. The connection check uses the active network's isConnected state.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        context?.let {
            val connectivityManager =
                it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                return true
            } else {
                // Check if object dialog must appear
                if (dialog) {
                    // Shown only when offline and the caller asked for it. It cannot be cancelled,
                    // so the close button is the only way out.
                    val alertDialog = AlertDialog.Builder(it)
                        .setMessage(getString(R.string.no_internet_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.main_close)) { dialog, _ ->
                            dialog.dismiss()
                        }

                    alertDialog.create().show()
                }
                return false
            }
        }

        return false
    }

    /**
     * Opens the edit dialog with this fragment as its save listener. When selectedItem is null the
     * dialog gets an empty bundle, with no object or image URL.
     */
    private fun editObject() {
        val editDialog = ClientDetailObjectEditDialog()
        editDialog.setListener(this)
        val bundle = Bundle()
        if (selectedItem != null) {
            bundle.putSerializable("selectedObject", selectedItem)
            bundle.putString("imageUrl", selectedItem?.objImage)
        }
        editDialog.arguments = bundle
        // The tag is the name under which the dialog is registered in childFragmentManager.
        editDialog.show(childFragmentManager, "EditClientAddressDialog")
        val dialog = editDialog.dialog
        if (dialog != null) {
            dialog.setOnDismissListener {
                Toast.makeText(context, "HOIOI", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Inflates one title/value row for initFreeFields. The root is null, so the row takes its
     * layout params from the container that adds it.
     */
    private fun addFreefieldDetail(parentView: View?, title: String, id: Int, value: String,type: String, values:String): View {
        val inflater: LayoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val detail = inflater.inflate(com.cyrebex.R.layout.object_freefield_details_row, null)

        val titleDetail : TextView = detail.findViewById(R.id.objectFreeFieldTitle)
        val detailText : TextView = detail.findViewById(R.id.objectFreeField)

        titleDetail.text = title
        detailText.text = value

        return detail
    }

    private fun goBackToOverview() {
        val clientObjectsDetailFragment = ClientDetailsObjectsOverviewFragment()
        // The overview receives the same arguments this fragment got, including "negative" and the
        // original selection keys.
        clientObjectsDetailFragment.arguments = this.arguments
        // The transaction replaces the content of clientObjectsRootContainer and slides in from
        // the left. It is not added to the back stack, so the system back button does not return
        // to this detail view.
        requireActivity().supportFragmentManager //Get support fragment manager
            .beginTransaction() //Start transaction
            .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
            .replace(
                R.id.clientObjectsRootContainer,  //Add the fragment in FrameLayout
                clientObjectsDetailFragment,
                "findThisFragment"
            )
            .commit()
    }

    /**
     * Runs when the edit dialog reports a save. The item string is ignored, and the fragment
     * simply reloads the object from the database to show the saved values.
     */
    override fun onItemClick(item: String?) {
        refreshObjects()
    }
}
