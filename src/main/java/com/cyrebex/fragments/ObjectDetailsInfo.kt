/*
 * Shows one object record read-only. onCreate picks the record from the arguments. onViewCreated
 * binds the clicks, starts a background sync and fills the screen from that record. The sync
 * callback reloads the record and its free fields from the database by code, then fills the screen
 * again. selectedItem and objectFreeField hold the state that initDetailInfo, initFreeFields and
 * the edit button share, so they are set before either renderer runs. The edit button opens the
 * edit fragment in one of two containers chosen by isFlow. Dates are rewritten day-first, and
 * coordinate taps open a map query.
 */
package com.cyrebex.fragments

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.asynctasks.GetObjects
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.FullScreenImage
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Also acts as MultiPaneActivity.OnBackPressedListener through onBackPressed at the end of the
 * class. Most of its work runs in onViewCreated and in the GetObjects callbacks inside
 * syncObjects.
 */
class ObjectDetailsInfo : Fragment(), MultiPaneActivity.OnBackPressedListener {

    /**
     * True when the host is MultiPaneWorkflowActivity or WorkflowDetailActivity. Set in onCreate
     * and read by every edit-button listener to choose object_root_frame over
     * multi_pane_objects_frame.
     */
    var isFlow = false
    /**
     * True when the host is MultiPaneActivity. It is assigned only at the end of onViewCreated, so
     * it stays false when that method returns early because MainActivity.edit is null.
     */
    var isMultiPane = false
    /**
     * The object on screen. It starts from the arguments in onCreate and is replaced by the stored
     * copy in the sync callback. Every renderer null-checks it before reading it.
     */
    var selectedItem: WorkorderObject? = null
    /**
     * Free-field values that initFreeFields reads by reflection. It starts as an empty
     * ObjectFreeField and is replaced only by a non-null freeFields, so a record without free
     * fields keeps the values held before.
     */
    private var objectFreeField = ObjectFreeField()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both record keys are optional. With neither, selectedItem stays null and initDetailInfo
        // leaves every view as inflated.
        if (arguments != null) {
            val data: WorkorderObject? = arguments!!.getSerializable("selectedItem") as WorkorderObject?
            if (data != null) {
                // Only the code of the passed object is used. The displayed record is read from
                // the database by that code, so it shows stored values rather than the serialized
                // copy.
                selectedItem = DatabaseHelper.getObjectByCode(data.objCode, context)
            }
            // An updatedSelectedItem argument overrides the lookup above and is used exactly as
            // passed, with no database read.
            val updateData: WorkorderObject? = arguments!!.getSerializable("updatedSelectedItem") as WorkorderObject?
            if (updateData != null) {
                selectedItem = updateData
            }
            // getBoolean gives false for a missing key, so negativeAllowed defaults to false. It
            // is forwarded unchanged to the edit fragment.
            negativeAllowed = arguments!!.getBoolean("negative")
        }
        // Workflow hosts send the edit screen to object_root_frame. Any other host sends it to
        // multi_pane_objects_frame.
        isFlow = if (activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity) {
            true
        } else {
            false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only inflates the layout. All view binding waits for onViewCreated, where requireView()
        // is valid.
        return inflater.inflate(R.layout.fragment_object_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back, coordinate and image listeners are bound once here. The edit button is bound below
        // and bound again after each sync finishes.
        initClickListener()
        Log.d("TESTMSG", "Refresh called onviewcreated")
        // initDetailInfo and initFreeFields run once from selectedItem below and again from the
        // sync callback. Without a connection the stored fields stay shown with the no-internet dialog.
        refreshObjects()

        // This bundle captures selectedItem as it is at this moment. When the sync replaces the
        // record, the callback builds a new bundle and rebinds the button, so edits start from the
        // refreshed copy.
        val args = Bundle()
        args.putSerializable("selectedItem", selectedItem)
        args.putBoolean("negative", negativeAllowed)
        args.putString("imageUrl", selectedItem?.objImage)

        // The same TextView is looked up again in the sync callback and given a new listener
        // there.
        val editButton: TextView = requireView().findViewById(R.id.objectDetailsEditBtn)
        editButton.setSafeOnClickListener {
            Log.d("TESTMSG", "Click to Details 1")
            // Define fragment
            val objectDetailsEdit = ObjectDetailsEdit()

            // Switch fragment
            if (isFlow) {
                // Both branches pass the same bundle and differ only in the target container.
                // addToBackStack lets back return to this screen.
                objectDetailsEdit.arguments = args

                activity!!.supportFragmentManager.beginTransaction()
                    .replace(R.id.object_root_frame, objectDetailsEdit,"findThisFragment")
                    .addToBackStack(null)
                    .commit()
            } else {
                objectDetailsEdit.arguments = args

                activity!!.supportFragmentManager.beginTransaction()
                    .replace(R.id.multi_pane_objects_frame, objectDetailsEdit,"findThisFragment")
                    .addToBackStack(null)
                    .commit()
            }
        }

        // The sync started above keeps running even when this returns early; its callback checks
        // view before touching the layout. The status test below reads MainActivity.edit, so the
        // screen is not shown without it.
        if(MainActivity.edit == null){
            activity?.finish()
            return
        }

        // Renders from the record chosen in onCreate right away, so stored data is visible while
        // the sync is still running.
        initDetailInfo()
        initFreeFields()

        // If the setting is missing, the button keeps its layout visibility. A value of "1" shows
        // it unless the current edit's status is one of the four listed values. Any other value
        // hides it.
        if (Helper.getTabletSetting(context, "EDIT_OBJECTS_ENABLED") != null) {
            if (Helper.getTabletSetting(context, "EDIT_OBJECTS_ENABLED") != null) {
                if (Helper.getTabletSetting(context, "EDIT_OBJECTS_ENABLED") == "1") {
                    // For example, with the setting at "1" and status "Compleet" the button is
                    // hidden. Any status outside the four shows it.
                    if (MainActivity.edit.status == "Verzonden" || MainActivity.edit.status == "Compleet" || MainActivity.edit.status == "Nog te verzenden" || MainActivity.edit.status == "Afgehandeld") {
                        requireView().findViewById<TextView>(R.id.objectDetailsEditBtn).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.objectDetailsEditBtn).visibility =
                            View.VISIBLE
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.objectDetailsEditBtn).visibility =
                        View.GONE
                }
            }
        }
        isMultiPane = if (activity is MultiPaneActivity) {
            true
        } else {
            false
        }
    }

    /**
     * Adds nothing to the base behaviour. The refresh is started from onViewCreated, not on every
     * resume.
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * Every lookup goes through requireView(), so this must run after the view exists.
     * onViewCreated calls it first.
     */
    private fun initClickListener() {
        // Click on back button
        val backButton: TextView = requireView().findViewById(R.id.materialDetailsBackButton)

        backButton.setSafeOnClickListener {
            // Hands the tap to the hosting activity's own back handling. With no activity
            // attached, the tap does nothing.
            activity?.onBackPressed()
        }

        // Click on latitude
        val latitude: TextView = requireView().findViewById(R.id.objectLat)
        // Both coordinate labels share one handler. showObjectRoute ignores taps when either value
        // is blank or "0.000000".
        latitude.setSafeOnClickListener {
            showObjectRoute()
        }

        // Click on longitude
        val longitude: TextView = requireView().findViewById(R.id.objectLong)
        longitude.setSafeOnClickListener {
            showObjectRoute()
        }

        requireView().findViewById<ImageView>(R.id.objectImageBlock).setOnClickListener {
            // A new FullScreenImage is built on each tap from the image view, and its onClick is
            // called directly with that same view.
            FullScreenImage(context,requireView().findViewById(R.id.objectImageBlock)).onClick(requireView().findViewById(R.id.objectImageBlock))
        }
    }

    /**
     * Copies each scalar field of selectedItem into its TextView, then reveals the fixed
     * free-field rows whose labels are customised. A null selectedItem leaves every view
     * untouched. It runs again after each sync, so each step must be safe to repeat on the same
     * views.
     */
    private fun initDetailInfo() {
        if (selectedItem != null) {
            // Object image
            if (selectedItem!!.objImage != null) {
                if (selectedItem!!.objImage!!.startsWith("http")) {
                    Picasso.get().load(selectedItem!!.objImage).into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                } else {
                    Picasso.get().load("file://" + selectedItem!!.objImage).into(requireView().findViewById<ImageView>(R.id.objectImageBlock))
                }
            }

            // Object code
            requireView().findViewById<TextView>(R.id.objectCode).text = selectedItem!!.objCode

            // Object description (name)
            requireView().findViewById<TextView>(R.id.objectDescription).text = selectedItem!!.objDescription

            // Object brand
            requireView().findViewById<TextView>(R.id.objectBrand).text = selectedItem!!.objBrand

            // Object model
            requireView().findViewById<TextView>(R.id.objectModel).text = selectedItem!!.objModel

            // Object serial number
            requireView().findViewById<TextView>(R.id.objectSerialnumber).text = selectedItem!!.objSerialnumber

            // Object floor level
            requireView().findViewById<TextView>(R.id.objectFloor).text = selectedItem!!.objFloorLevel

            // Object location (name)
            requireView().findViewById<TextView>(R.id.objectLocation).text = selectedItem!!.objLocation

            // Object price
            requireView().findViewById<TextView>(R.id.objectPrice).text = selectedItem!!.objPrice

            // Object latitude
            requireView().findViewById<TextView>(R.id.objectLat).text = selectedItem!!.objectLatitude

            // Object longitude
            requireView().findViewById<TextView>(R.id.objectLong).text = selectedItem!!.objectLongitude

            // Object created date
            requireView().findViewById<TextView>(R.id.objectCreatedDate).text = getFormattedDate(selectedItem!!.objCreated)

            // Object modified date
            requireView().findViewById<TextView>(R.id.objectModifiedDate).text = getFormattedDate(selectedItem!!.objModified)

            // Installation date
            requireView().findViewById<TextView>(R.id.objectInstallationDate).text = reformatDateToRead(selectedItem!!.objDateInstallation)

            // Last inspection
            requireView().findViewById<TextView>(R.id.objectLastInspection).text = reformatDateToRead(selectedItem!!.objDateLastInspection ?: "")

            // Warranty date
            requireView().findViewById<TextView>(R.id.objectWarranty).text = reformatDateToRead(selectedItem!!.objDateWarrantyExpires)

            // Parent Object
            requireView().findViewById<TextView>(R.id.parentObject).text = selectedItem!!.objObjCode

            // Object Type
            requireView().findViewById<TextView>(R.id.objectType).text = selectedItem!!.objType

            // Keeps objectFreeField in step with the record for initFreeFields. A null freeFields
            // keeps the earlier value instead of clearing it.
            val freefields = selectedItem!!.freeFields
            if (freefields != null) {
                objectFreeField = selectedItem!!.freeFields!!
            }

            // Show latitude and longitude in black when no coordinates are set
            if ((selectedItem!!.objectLatitude == "") || (selectedItem!!.objectLatitude == "0.000000") || (selectedItem!!.objectLongitude == "") || (selectedItem!!.objectLongitude == "0.000000")) {
                // A blank or "0.000000" value in either coordinate counts as no location. The same
                // test blocks showObjectRoute, so black labels do nothing when tapped. Otherwise
                // the labels keep their layout colour.
                requireView().findViewById<TextView>(R.id.objectLat).setTextColor(resources.getColor(R.color.black))
                requireView().findViewById<TextView>(R.id.objectLong).setTextColor(resources.getColor(R.color.black))
            }

            // Object free fields (optional)
            if (Helper.getCustomField(context, "obj_freefield_1") != getString(R.string.obj_freefield_1)) {
                // Each of the 20 blocks below follows one rule. getCustomField gives the label
                // configured for obj_freefield_N, and the row is shown only when that label
                // differs from the app's default string for the same key. The label becomes the
                // row title.
                requireView().findViewById<LinearLayout>(R.id.freeField1Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField1).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField1).text = Helper.getCustomField(context, "obj_freefield_1")
                // Set text
                if (selectedItem!!.objFreefield1 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField1).text =
                        selectedItem!!.objFreefield1
                }
            }

            // Same rule as field 1. These fixed rows come from objFreefieldN on the record,
            // separate from the dynamic list initFreeFields builds from ObjectFreeField.
            if (Helper.getCustomField(context, "obj_freefield_2") != getString(R.string.obj_freefield_2)) {
                requireView().findViewById<LinearLayout>(R.id.freeField2Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField2).text = Helper.getCustomField(context, "obj_freefield_2")
                // Set text
                if (selectedItem!!.objFreefield2 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField2).text =
                        selectedItem!!.objFreefield2
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_3") != getString(R.string.obj_freefield_3)) {
                requireView().findViewById<LinearLayout>(R.id.freeField3Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField3).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField3).text = Helper.getCustomField(context, "obj_freefield_3")
                // Set text
                if (selectedItem!!.objFreefield3 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField3).text =
                        selectedItem!!.objFreefield3
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_4") != getString(R.string.obj_freefield_4)) {
                requireView().findViewById<LinearLayout>(R.id.freeField4Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField4).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField4).text = Helper.getCustomField(context, "obj_freefield_4")
                // Set text
                if (selectedItem!!.objFreefield4 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField4).text =
                        selectedItem!!.objFreefield4
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_5") != getString(R.string.obj_freefield_5)) {
                requireView().findViewById<LinearLayout>(R.id.freeField5Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField5).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField5).text = Helper.getCustomField(context, "obj_freefield_5")
                // Set text
                if (selectedItem!!.objFreefield5 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField5).text =
                        selectedItem!!.objFreefield5
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_6") != getString(R.string.obj_freefield_6)) {
                requireView().findViewById<LinearLayout>(R.id.freeField6Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField6).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField6).text = Helper.getCustomField(context, "obj_freefield_6")
                // Set text
                if (selectedItem!!.objFreefield6 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField6).text =
                        selectedItem!!.objFreefield6
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_7") != getString(R.string.obj_freefield_7)) {
                requireView().findViewById<LinearLayout>(R.id.freeField7Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField7).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField7).text = Helper.getCustomField(context, "obj_freefield_7")
                // Set text
                if (selectedItem!!.objFreefield7 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField7).text =
                        selectedItem!!.objFreefield7
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_8") != getString(R.string.obj_freefield_8)) {
                requireView().findViewById<LinearLayout>(R.id.freeField8Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField8).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField8).text = Helper.getCustomField(context, "obj_freefield_8")
                // Set text
                if (selectedItem!!.objFreefield8 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField8).text =
                        selectedItem!!.objFreefield8
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_9") != getString(R.string.obj_freefield_9)) {
                requireView().findViewById<LinearLayout>(R.id.freeField9Box).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField9).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField9).text = Helper.getCustomField(context, "obj_freefield_9")
                // Set text
                if (selectedItem!!.objFreefield9 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField9).text =
                        selectedItem!!.objFreefield9
                }
            }

            // From field 10 on, only the line wrapping differs; the visibility, title and
            // non-empty value rules are the same as field 1.
            if (Helper.getCustomField(context, "obj_freefield_10") != getString(R.string.obj_freefield_10)) {
                requireView().findViewById<LinearLayout>(R.id.freeField10Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField10).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField10).text =
                    Helper.getCustomField(context, "obj_freefield_10")
                // Set text
                if (selectedItem!!.objFreefield10 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField10).text =
                        selectedItem!!.objFreefield10
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_11") != getString(R.string.obj_freefield_11)) {
                requireView().findViewById<LinearLayout>(R.id.freeField11Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField11).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField11).text =
                    Helper.getCustomField(context, "obj_freefield_11")
                // Set text
                if (selectedItem!!.objFreefield11 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField11).text =
                        selectedItem!!.objFreefield11
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_12") != getString(R.string.obj_freefield_12)) {
                requireView().findViewById<LinearLayout>(R.id.freeField12Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField12).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField12).text =
                    Helper.getCustomField(context, "obj_freefield_12")
                // Set text
                if (selectedItem!!.objFreefield12 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField12).text =
                        selectedItem!!.objFreefield12
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_13") != getString(R.string.obj_freefield_13)) {
                requireView().findViewById<LinearLayout>(R.id.freeField13Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField13).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField13).text =
                    Helper.getCustomField(context, "obj_freefield_13")
                // Set text
                if (selectedItem!!.objFreefield13 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField13).text =
                        selectedItem!!.objFreefield13
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_14") != getString(R.string.obj_freefield_14)) {
                requireView().findViewById<LinearLayout>(R.id.freeField14Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField14).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField14).text =
                    Helper.getCustomField(context, "obj_freefield_14")
                // Set text
                if (selectedItem!!.objFreefield14 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField14).text =
                        selectedItem!!.objFreefield14
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_15") != getString(R.string.obj_freefield_15)) {
                requireView().findViewById<LinearLayout>(R.id.freeField15Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField15).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField15).text =
                    Helper.getCustomField(context, "obj_freefield_15")
                // Set text
                if (selectedItem!!.objFreefield15 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField15).text =
                        selectedItem!!.objFreefield15
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_16") != getString(R.string.obj_freefield_16)) {
                requireView().findViewById<LinearLayout>(R.id.freeField16Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField16).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField16).text =
                    Helper.getCustomField(context, "obj_freefield_16")
                // Set text
                if (selectedItem!!.objFreefield16 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField16).text =
                        selectedItem!!.objFreefield16
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_17") != getString(R.string.obj_freefield_17)) {
                requireView().findViewById<LinearLayout>(R.id.freeField17Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField17).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField17).text =
                    Helper.getCustomField(context, "obj_freefield_17")
                // Set text
                if (selectedItem!!.objFreefield17 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField17).text =
                        selectedItem!!.objFreefield17
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_18") != getString(R.string.obj_freefield_18)) {
                requireView().findViewById<LinearLayout>(R.id.freeField18Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField18).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField18).text =
                    Helper.getCustomField(context, "obj_freefield_18")
                // Set text
                if (selectedItem!!.objFreefield18 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField18).text =
                        selectedItem!!.objFreefield18
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_19") != getString(R.string.obj_freefield_19)) {
                requireView().findViewById<LinearLayout>(R.id.freeField19Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField19).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField19).text =
                    Helper.getCustomField(context, "obj_freefield_19")
                // Set text
                if (selectedItem!!.objFreefield19 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField19).text =
                        selectedItem!!.objFreefield19
                }
            }

            // The last fixed block. A further field would need its own block here, with matching
            // box, line, title and edit view ids in the layout.
            if (Helper.getCustomField(context, "obj_freefield_20") != getString(R.string.obj_freefield_20)) {
                requireView().findViewById<LinearLayout>(R.id.freeField20Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField20).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField20).text =
                    Helper.getCustomField(context, "obj_freefield_20")
                // Set text
                if (selectedItem!!.objFreefield20 != "") {
                    requireView().findViewById<TextView>(R.id.editFreeField20).text =
                        selectedItem!!.objFreefield20
                }
            }
        }
    }

    /**
     * Opens the object's position through an ACTION_VIEW intent on a web map query. Example:
     * latitude 52.1 and longitude 4.3 give the query text "52.1,4.3". Nothing happens when
     * selectedItem is null or either coordinate is blank or "0.000000".
     */
    private fun showObjectRoute() {
        if (selectedItem != null) {
            if ((selectedItem!!.objectLatitude != "") && (selectedItem!!.objectLatitude != "0.000000") && (selectedItem!!.objectLongitude != "") && (selectedItem!!.objectLongitude != "0.000000")) {
                val lat = selectedItem!!.objectLatitude
                val lng = selectedItem!!.objectLongitude
                val label = "$lat,$lng"
                // Launch google maps
                val intent = Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps?q=$label"))
                // Uses activity?, so a tap that arrives while the fragment is detached starts
                // nothing.
                activity?.startActivity(intent)
            }
        }
    }

    /**
     * Rebuilds the dynamic free-field list each call. Emptying the container first stops the
     * second call, after a sync, from adding the same rows twice.
     */
    private fun initFreeFields() {
        // Field definitions for the OBJECT type. Each definition's order picks which val_value_
        // getter is read, and its name becomes the row title.
        val fields = Helper.getFieldsForType(context, "OBJECT")

        requireView().findViewById<LinearLayout>(R.id.objectFreefields).removeAllViews()

        // Each field has its own try block. A failing field is skipped and only logged, while the
        // other fields are still shown.
        for (field in fields) {
            try {
                // Free field values are read through their generated getters
                val method = ObjectFreeField::class.java.getMethod("getVal_value_" + field.order)
                // Example: a field with order 3 reads getVal_value_3. A missing getter or a null
                // value, which fails the String cast, throws and is caught below.
                val value = method.invoke(objectFreeField) as String
                // Empty values get no row at all.
                if (value != "") {
                    // Rows are appended in the order getFieldsForType returns the fields.
                    requireView().findViewById<LinearLayout>(R.id.objectFreefields).addView(
                        addFreefieldDetail(requireView(), field.name, ObjectPartFragment.getResId("val_value_" + field.order, R.id::class.java), value, field.type, field.values)
                    )
                }
            } catch (e: Exception) {
                // Only the exception message is logged. The field is dropped from the list without
                // telling the user.
                Log.d("ObjPartError", e.message.toString())
            }
        }
    }

    /**
     * Turns a stored timestamp into day-first text for the created and modified labels. Input of
     * 10 characters or fewer is parsed as date only; longer input is parsed as date plus time.
     * After a successful parse the output always includes a time, so date-only input shows
     * 00:00:00. Null gives an empty string, and an unparseable value is returned as it came in.
     */
    private fun getFormattedDate(date: String?): String? {
        if (date != null) {
            // Both input patterns and the output pattern use the device's default locale.
            var simpleDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            if (date.length <= 10) {
                simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            }
            val newDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
            var newDateStr: String? = date
            try {
                // parse reads from the start of the string and may ignore trailing text, so extra
                // characters after the expected pattern do not make it fail.
                newDateStr = newDateFormat.format(simpleDateFormat.parse(date)!!)
                Log.d("FormattedDate", newDateStr)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // Holds the original string when parsing threw, or the reformatted text otherwise.
            return newDateStr
        } else {
            return ""
        }
    }

    /**
     * Turns a year-first date into day-month-year for the installation, last inspection and
     * warranty labels. Empty input comes back unchanged. So does input whose first four characters
     * are not an integer, which lets an already day-first value starting with "05-0" pass straight
     * through. Dash-separated input is tried first, then slash-separated.
     */
    private fun reformatDateToRead(date: String): String {
        var finalDateString = date
        if (date != "") {
            // take(4) uses the whole string when it is shorter than four characters, so "98"
            // counts as an integer and goes on to the parsers.
            val firstDigits = date.take(4).intOrNull()
            if(firstDigits == null){
                return finalDateString
            }else{
                try{
                    // The English locale keeps parsing independent of the device language.
                    // Trailing text such as a time part is ignored by parse.
                    val srcDf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    val date = srcDf.parse(finalDateString)

                    val destDf = SimpleDateFormat("dd-MM-yyy")
                    finalDateString = destDf.format(date!!.time)
                } catch(ex1: Exception){
                    try{
                        // Second attempt, for slash-separated year/month/day input.
                        val srcDf2 = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
                        val date = srcDf2.parse(finalDateString)

                        val destDf2 = SimpleDateFormat("dd-MM-yyy")
                        finalDateString = destDf2.format(date!!.time)
                    } catch(ex1: Exception){
                        // Both patterns failed. A custom crash report is sent with the class name,
                        // company id, worksheet id and the signed-in employee's number and name.
                        // The user sees a toast and the label is left empty. This reads
                        // MainActivity.helper and MainActivity.edit, so both must be set whenever
                        // this runs.
                        val filename = this::class.java.simpleName
                        val companyId = MainActivity.helper.bedrijfsID
                        val number = MainActivity.edit.worksheet_id
                        val name = MainActivity.helper.getAuthEmployee().number + " - " + MainActivity.helper.getAuthEmployee().firstname + " " + MainActivity.helper.getAuthEmployee().lastname
                        CrashReporter.reportCustomCrash(filename, companyId, number, name)
                        Toast.makeText(context, "Date format invalid", Toast.LENGTH_LONG).show()
                        finalDateString = ""
                    }
                }
            }
        }
        return finalDateString
    }

    /**
     * Returns null for any text that toIntOrNull rejects: "12a3" gives null and "1234" gives 1234.
     * A leading minus sign is accepted.
     */
    public fun String.intOrNull(): Int?{
        return this?.toIntOrNull()
    }

    /**
     * Public entry point that syncs with the dialog flag on. onViewCreated calls it once each time
     * the view is created.
     */
    fun refreshObjects() {
        syncObjects(true)
    }

    /**
     * Runs GetObjects on the thread pool. When it finishes, the callback reloads this object and
     * its free fields from the database, renders again and rebinds the edit button. The dialog
     * flag only changes GetObjects' third constructor argument; the two branches are otherwise
     * identical.
     */
    private fun syncObjects(dialog: Boolean) {
        // checkInternet(true) shows the no-internet alert whenever the device is offline, whatever
        // the dialog flag here. In that case no sync starts.
        if (checkInternet(true)) {
            if (dialog) {
                GetObjects(activity, false, true, this, false, object : AsyncResponse {
                    override fun processFinish(callbackResponse: String?) {
                        // The callback can arrive after the view is destroyed. Returning early
                        // keeps requireView() below from throwing.
                        if (view == null) return
                        Log.d("TESTMSG (vr) code ","" + selectedItem?.objCode)
                        Log.d("TESTMSG (vr) ","" + selectedItem?.freeFields?.val_value_2)

                        // Looks up by the current code, so the refresh follows the same object
                        // even when it came from updatedSelectedItem.
                        val updatedObject = DatabaseHelper.getObjectByCode(selectedItem?.objCode, context)
                        if (updatedObject != null) {
                            // An empty code counts as not found and leaves the current display as
                            // it is.
                            if (updatedObject.objCode != "") {
                                // Free fields are loaded separately by code and attached before
                                // the swap, so initDetailInfo copies them into objectFreeField as
                                // well.
                                updatedObject.freeFields = DatabaseHelper.getObjectFreefieldsByCode(context,updatedObject.objCode)
                                val updatedFreeFields = updatedObject.freeFields
                                if (updatedFreeFields != null) {
                                    objectFreeField = updatedFreeFields
                                }
                                // The record is replaced before rendering, because both renderers
                                // read selectedItem and objectFreeField.
                                selectedItem = updatedObject

                                initDetailInfo()
                                initFreeFields()
                            }
                        }

                        Log.d("TESTMSG (nr) ","" + selectedItem?.freeFields?.val_value_2)
                        Log.d("TESTMSG (nr) (new) ","" + updatedObject?.freeFields?.val_value_2)

                        // Click on edit button
                        val args = Bundle()
                        // Built from the refreshed record. The listener set below replaces the one
                        // bound in onViewCreated.
                        args.putSerializable("selectedItem", selectedItem)
                        args.putBoolean("negative", negativeAllowed)
                        args.putString("imageUrl", selectedItem?.objImage)

                        val editButton: TextView = requireView().findViewById(R.id.objectDetailsEditBtn)
                        editButton.setSafeOnClickListener {
                            Log.d("TESTMSG", "Click to Details 2")
                            // Define fragment
                            val objectDetailsEdit = ObjectDetailsEdit()

                            // Switch fragment
                            if (isFlow) {
                                objectDetailsEdit.arguments = args

                                activity!!.supportFragmentManager.beginTransaction()
                                    .replace(R.id.object_root_frame, objectDetailsEdit,"findThisFragment")
                                    .addToBackStack(null)
                                    .commit()
                            } else {
                                objectDetailsEdit.arguments = args

                                activity!!.supportFragmentManager.beginTransaction()
                                    .replace(R.id.multi_pane_objects_frame, objectDetailsEdit,"findThisFragment")
                                    .addToBackStack(null)
                                    .commit()
                            }
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                // Same callback as the branch above, including the reload, the render and the
                // rebinding of the edit button.
                GetObjects(activity, false, false, this, false, object : AsyncResponse {
                    override fun processFinish(callbackResponse: String?) {
                        if (view == null) return

                        Log.d("TESTMSG (vr) code ","" + selectedItem?.objCode)
                        Log.d("TESTMSG (vr) ","" + selectedItem?.freeFields?.val_value_2)

                        // An empty or unknown code again leaves the screen as first rendered.
                        val updatedObject = DatabaseHelper.getObjectByCode(selectedItem?.objCode, context)
                        if (updatedObject != null) {
                            if (updatedObject.objCode != "") {
                                updatedObject.freeFields = DatabaseHelper.getObjectFreefieldsByCode(context,updatedObject.objCode)
                                val updatedFreeFields = updatedObject.freeFields
                                if (updatedFreeFields != null) {
                                    objectFreeField = updatedFreeFields
                                }
                                selectedItem = updatedObject

                                initDetailInfo()
                                initFreeFields()
                            }
                        }

                        Log.d("TESTMSG (nr) ","" + selectedItem?.freeFields?.val_value_2)
                        Log.d("TESTMSG (nr) (new) ","" + updatedObject?.freeFields?.val_value_2)

                        // Click on edit button
                        val args = Bundle()
                        args.putSerializable("selectedItem", selectedItem)
                        args.putBoolean("negative", negativeAllowed)
                        args.putString("imageUrl", selectedItem?.objImage)

                        val editButton: TextView = requireView().findViewById(R.id.objectDetailsEditBtn)
                        editButton.setSafeOnClickListener {
                            Log.d("TESTMSG", "Click to Details 2")
                            // Define fragment
                            val objectDetailsEdit = ObjectDetailsEdit()

                            // Switch fragment
                            if (isFlow) {
                                objectDetailsEdit.arguments = args

                                activity!!.supportFragmentManager.beginTransaction()
                                    .replace(R.id.object_root_frame, objectDetailsEdit,"findThisFragment")
                                    .addToBackStack(null)
                                    .commit()
                            } else {
                                objectDetailsEdit.arguments = args

                                activity!!.supportFragmentManager.beginTransaction()
                                    .replace(R.id.multi_pane_objects_frame, objectDetailsEdit,"findThisFragment")
                                    .addToBackStack(null)
                                    .commit()
                            }
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Reports whether the active network is connected. When it is not and dialog is true, it shows
     * an alert that cannot be cancelled and is closed only by its button. A null context returns
     * false with no alert.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        context?.let {
            val cm = it
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when no network is active, which falls through to the
            // offline path.
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isConnected) {
                return true
            } else if (dialog) {
                AlertDialog.Builder(it)
                    .setMessage(getString(R.string.no_internet_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.main_close)) { dialog, which -> dialog.dismiss() }
                    .create().show()
            }
        }
        return false
    }

    /**
     * Inflates one free-field row, fills its title and value, and returns it for the caller to
     * add. For CHECKBOX fields only "1" shows the yes string; any other value, including empty,
     * shows no.
     */
    private fun addFreefieldDetail(inflater: View, title: String, id: Int, value: String, type: String, values: String): View {
        // If the fragment is detached, activity is null and this cast throws. initFreeFields
        // catches that for each field.
        val vi = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = vi.inflate(R.layout.object_freefield_details_row, null)
        val titleTextView: TextView = view.findViewById<TextView>(R.id.objectFreeFieldTitle)
        val answerTextView: TextView = view.findViewById<TextView>(R.id.objectFreeField)
        titleTextView.text = title
        if (type == "CHECKBOX") {
            answerTextView.text = if(value == "1"){
                resources.getString(R.string.provider_settings_yes)
            }else{
                resources.getString(R.string.provider_settings_no)
            }
        } else {
            answerTextView.text = value
        }

        return view
    }

    /**
     * Always returns false and takes no other action.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Read from the "negative" argument in onCreate and forwarded under the same key to every edit
     * fragment this screen opens.
     */
    var negativeAllowed: Boolean = false
}
