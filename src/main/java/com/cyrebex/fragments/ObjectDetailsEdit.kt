/*
 * Edits one work-order object. The form is filled from the selected WorkorderObject, including
 * twenty fixed free fields and a configurable list of extra free-field rows built by reflection.
 * On save, every value is copied back into the object and written to the local database. When a
 * network is up, each column is also sent to the server through its own UpdateObjectField task.
 * Saving runs from the edit button and again on every onStop. Location updates run between
 * onResume and onPause so the GPS switch can copy the latest fix, and photos picked through
 * EasyImage are shown, stored and uploaded as Base64.
 */
package com.cyrebex.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.squareup.picasso.Picasso
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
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
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import kotlinx.android.synthetic.main.fragment_object_edit_details.*
import org.chalup.microorm.MicroOrm
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Implements the picker callbacks used by the free-field DATE and DATETIME rows, and the
 * multi-pane back listener. Its fields hold the object under edit, the date calendars, the dynamic
 * free-field values and the location state that the lifecycle callbacks share.
 */
class ObjectDetailsEdit : Fragment(), DatePickerCallback, TimePickerCallback, MultiPaneActivity.OnBackPressedListener {
    var isMultiPane: Boolean = false
    /**
     * The object being edited. onCreate restores it from saved state or from the "selectedItem"
     * argument, onSaveObject fills it from the form, and onSaveInstanceState stores it under
     * SELECTED_OBJECT.
     */
    var selectedItem: WorkorderObject? = null
    /**
     * Date-set listeners for the three fixed date fields. initDateFields assigns them after
     * registering the click handlers that use them. This works because each handler reads its
     * property only when the field is tapped.
     */
    var installationDate: DatePickerDialog.OnDateSetListener? = null
    var modifiedDate: DatePickerDialog.OnDateSetListener? = null
    var lastInspectionDate: DatePickerDialog.OnDateSetListener? = null
    var warrantyDate: DatePickerDialog.OnDateSetListener? = null
    /**
     * Result of the required-field check in onSaveObject, where only the description is required.
     * When it is false nothing is copied into selectedItem or saved. By then the free-field loop
     * has already started its server tasks.
     */
    private var valid: Boolean = true
    /**
     * Each calendar starts at the moment the fragment is created and is changed only by its own
     * picker. A picker therefore opens on that initial day until a date is chosen in it, whatever
     * date the field text already shows.
     */
    private var installationCal: Calendar = Calendar.getInstance()
    private var modifiedCal: Calendar = Calendar.getInstance()
    private var inspectionCal: Calendar = Calendar.getInstance()
    private var warrentyCal: Calendar = Calendar.getInstance()
    /**
     * Day-first pattern shown in the three fixed date fields and in free-field DATE rows; on save,
     * reformatDate turns the fixed fields back into year-first text.
     */
    var originalDateFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
    /**
     * Objects of the current customer, read by setRawObjects; a null database result leaves the
     * previous list in place.
     */
    var rawObjects: List<WorkorderObject> = emptyList()
    /**
     * Filled by setRawObjects only when the opdrachtgever has a debtor number different from the
     * klant's.
     */
    var allObjects: List<WorkorderObject> = emptyList()
    var objImage: String? = ""
    /**
     * Pattern of the timestamp written to objModified on every save.
     */
    var originalDateFormatWithTime: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Day-first date with hours and minutes, used by onTimeSet for DATETIME free-field rows.
     */
    var originalFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")
    /**
     * Set to "freefield" when a free-field picker opens; onDateSet and onTimeSet ignore a result
     * unless it holds that value. This class only ever assigns "freefield".
     */
    var selectedPicker: String? = null
    /**
     * True when the host is one of the two workflow activities; computed in onCreateView.
     */
    var isFlow: Boolean = false
    private var negativeAllowed: Boolean = false
    /**
     * The free-field EditText that the next picker result is written into; replaced each time a
     * DATE or DATETIME row is tapped.
     */
    private var temporaryEt: EditText? = null
    /**
     * Built in onCreateView only when the fragment has an activity. pickPhoto, onTakePhotoClicked
     * and onActivityResult use it, so they rely on onCreateView having run with an activity.
     */
    private lateinit var easyImage: EasyImage
    /**
     * Root view stored at the end of onViewCreated. onSaveObject looks up the dynamic free-field
     * inputs in it by their val_value ids.
     */
    private var viewHolder: View? = null
    /**
     * Last location fix. A value of 0.0 in either means no fix yet, and setLocationToObject then
     * writes nothing.
     */
    private var objectLocationLat: Double? = 0.0
    private var objectLocationLong: Double? = 0.0
    /**
     * Values of the configurable free fields. initEditFields replaces it with
     * selectedItem.freeFields when present, and initExtraFreefields reads it to prefill the rows.
     * onSaveObject writes the form values into it and then attaches it to selectedItem.freeFields.
     */
    private var objectFreeField: ObjectFreeField = ObjectFreeField()
    /**
     * Shared by all free-field DATE and DATETIME rows. Every picker result overwrites it, and the
     * DATETIME picker opens preselected on it, so a second row starts at the moment last chosen
     * for any row.
     */
    var freeFieldTime = Calendar.getInstance()

    /**
     * The client comes from onAttach, and the request and callback from onCreate; all three must
     * exist before onResume starts updates.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest

    /**
     * Gets the fused location client as soon as a context exists, ahead of onResume and onPause,
     * which use it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Prepares the location request and callback, then restores the object. The argument bundle is
     * read after saved state, so on first creation it wins. Clearing the arguments means a
     * recreated fragment has no bundle: it keeps the saved SELECTED_OBJECT, while negativeAllowed
     * and objImage fall back to their defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize the location request with high accuracy
        createLocationRequest()

        // Initialize the location callback to keep the latest location
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Every location in the batch is applied in turn, so the last one in the list is
                // the one kept.
                for (location in locationResult.locations) {
                    updateLocationUI(location)
                }
            }
        }
        if (savedInstanceState != null) {
            // The object saved in onSaveInstanceState; the block below replaces it whenever
            // arguments are still present.
            selectedItem = savedInstanceState.get("SELECTED_OBJECT") as WorkorderObject
        }
        if (arguments != null) {
            // The "selectedItem" entry must hold a WorkorderObject. A missing "negative" gives
            // false, and a missing "imageUrl" gives null.
            selectedItem = requireArguments().getSerializable("selectedItem") as WorkorderObject
            negativeAllowed = requireArguments().getBoolean("negative")
            objImage = requireArguments().getString("imageUrl")
            arguments = null
        }
    }

    /**
     * Checks the host activity for workflow mode and builds the EasyImage picker. The picker
     * stores into imageStorageDir, copies to the public gallery as imageCopyToExternalStorage
     * decides, and allows several images per pick; each one later reaches onPhotoReturned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
        activity?.let {
            val builder = EasyImage.Builder(it)
                .setCopyImagesToPublicGalleryFolder(imageCopyToExternalStorage)
                .setFolderName(imageStorageDir)
                .allowMultiple(true)
            easyImage = builder.build()
        }
        return inflater.inflate(R.layout.fragment_object_edit_details, container, false)
    }



    /**
     * Without MainActivity.edit the host activity is finished and no field is set up. The init
     * order matters: initEditFields sets objectFreeField, which initExtraFreefields reads to
     * prefill the dynamic rows, and initFreeFields only adds titles and visibility to texts
     * initEditFields has already set.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }
        isMultiPane = activity is MultiPaneActivity
        initEditFields()
        initFreeFields()
        initExtraFreefields()
        initDateFields()
        initClickListeners()
        initSwitch()
        requireView().findViewById<TextView>(R.id.materialDetailsBackButton).setSafeOnClickListener {
            // The layout's own back button acts like the system back key, through the activity.
            activity?.onBackPressed()
        }
        // Stored last, after the dynamic rows were added, so the ids those rows were given can be
        // found through it on save.
        viewHolder = v
    }

    /**
     * Only the edited object survives recreation; initEditFields refills the form texts from it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("SELECTED_OBJECT", selectedItem)
    }


    /**
     * Location updates run only while the fragment is resumed; onPause removes the same callback
     * again.
     */
    override fun onResume() {
        super.onResume()
        startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    /**
     * Asks for high-accuracy fixes about every 10000 ms, and accepts them as often as every 5000
     * ms.
     */
    private fun createLocationRequest() {
        locationRequest = LocationRequest.create().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    private fun updateLocationUI(location: Location) {
        // Remember the latest coordinates.
        objectLocationLat = location.latitude
        objectLocationLong = location.longitude
    }

    /**
     * Only the GPS provider is checked. When it is off, the switch is unchecked, which calls
     * coordinateSwitch(false) and hides the coordinate rows again. When it is on, the last fix is
     * shown only if both values are non-zero, so before the first update nothing changes and an
     * exact 0.0 coordinate is never shown.
     */
    private fun setLocationToObject() {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(context, getString(R.string.turn_on_location), Toast.LENGTH_SHORT).show()
            requireView().findViewById<SwitchCompat>(R.id.saveGPSCoordinates).isChecked = false
        } else {
            if (objectLocationLat != 0.0 && objectLocationLong != 0.0) {
                requireView().findViewById<TextView>(R.id.objectLat).text = objectLocationLat.toString()
                requireView().findViewById<TextView>(R.id.objectLong).text = objectLocationLong.toString()
            }
        }
    }


    /**
     * Either the fine or the coarse permission is enough. Without both, this only returns and
     * requests nothing, so the stored fix stays at 0.0.
     */
    private fun startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without a location permission no updates are requested.
            return
        }
        // A null looper makes the callback run on the calling thread's looper, which here is the
        // main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }


    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Wires the three fixed date fields. A tap opens the day picker on that field's calendar, and
     * the chosen day is written back as day-first text. Months are zero-based on both sides, so
     * December travels as 11 with no conversion.
     */
    private fun initDateFields() {
        requireView().findViewById<EditText>(R.id.objectInstallationDate).setOnClickListener {
            val dpd: DatePickerDialog = DatePickerDialog.newInstance(installationDate,
                    installationCal.get(Calendar.YEAR),
                    installationCal.get(Calendar.MONTH),
                    installationCal.get(Calendar.DAY_OF_MONTH))
            dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))
            dpd.show(activity?.fragmentManager,"")
        }

        installationDate = DatePickerDialog.OnDateSetListener { dialog, year, monthOfYear, dayOfMonth ->
            installationCal.set(Calendar.YEAR, year)
            installationCal.set(Calendar.MONTH, monthOfYear)
            installationCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // Only the text changes here. The date reaches selectedItem when onSaveObject reads
            // this field and reformatDate converts it.
            requireView().findViewById<EditText>(R.id.objectInstallationDate).setText(originalDateFormat.format(installationCal.time))
        }

        requireView().findViewById<EditText>(R.id.objectLastInspection).setOnClickListener {
            val dpd: DatePickerDialog = DatePickerDialog.newInstance(lastInspectionDate,
                    inspectionCal.get(Calendar.YEAR),
                    inspectionCal.get(Calendar.MONTH),
                    inspectionCal.get(Calendar.DAY_OF_MONTH))
            dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))
            dpd.show(activity?.fragmentManager,"")
        }

        lastInspectionDate = DatePickerDialog.OnDateSetListener { dialog, year, monthOfYear, dayOfMonth ->
            inspectionCal.set(Calendar.YEAR, year)
            inspectionCal.set(Calendar.MONTH, monthOfYear)
            inspectionCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            requireView().findViewById<EditText>(R.id.objectLastInspection).setText(originalDateFormat.format(inspectionCal.time))
        }

        requireView().findViewById<EditText>(R.id.objectWarranty).setOnClickListener {
            val dpd: DatePickerDialog = DatePickerDialog.newInstance(warrantyDate,
                    warrentyCal.get(Calendar.YEAR),
                    warrentyCal.get(Calendar.MONTH),
                    warrentyCal.get(Calendar.DAY_OF_MONTH))
            dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))
            dpd.show(activity?.fragmentManager,"")
        }

        warrantyDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            warrentyCal.set(Calendar.YEAR, year)
            warrentyCal.set(Calendar.MONTH, monthOfYear)
            warrentyCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            requireView().findViewById<EditText>(R.id.objectWarranty).setText(originalDateFormat.format(warrentyCal.time))
        }
    }

    // Save the edited object to the database
    private fun saveUpdatedObjectToDb(selectObj: WorkorderObject?): Boolean {

        // Writes each edited column of selectObj, keyed by its objCode, then the local_update flag
        // and the free-field record. selectObj must be non-null, because the !! below throws
        // otherwise. When no database instance exists nothing is written, and the method returns
        // true in both cases.
        Log.d("TESTMSG", "Save to DB")

        val readableDatabase = DatabaseHelper.getInstance(context)?.readableDatabase
        selectObj!!
        // Thirty-five columns are written, one call each: fifteen standard ones plus
        // obj_freefield_1 to 20. This is the same set that sendUpdateObjFields sends to the
        // server.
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
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_latitude", selectObj.objectLatitude)
            DatabaseHelper.updateObjectValue(db, selectObj.objCode, "obj_longitude", selectObj.objectLongitude)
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
                // A free-field record already exists for this object, so its values are replaced.
                Log.d("TESTMSG ", "Call update")
                DatabaseHelper.updateObjectFreefields(db, selectObj.objCode, selectObj.freeFields)
            } else {
                // No record yet, so the first save of an object inserts one.
                DatabaseHelper.addObjectFreefields(db, selectObj.objCode, selectObj.freeFields)
            }
        }
        return true
    }

    // "1" when there is no network and the object is not local, otherwise "0"
    private fun getLocalUpdate(localObject: Boolean): String {
        // Connectivity is checked again at write time, so an online save normally stores "0" here,
        // and onSaveObject then sends the fields to the server.
        return if (!isNetworkAvailable() && !localObject) {
            "1"
        } else {
            "0"
        }
    }

    // Mark the object as changed
    fun objectUpdated() {
        // Flags the shared edit as changed through MainActivity.edit.setChanged. It is called
        // after every save that passed validation, online or offline.
        MainActivity.edit.setChanged(true, true, false, context)
    }

    // Fill the edit form from the selected object
    private fun initEditFields() {

        // Copies selectedItem into the form. The argument image wins when it is set and the
        // object's own image is not the placeholder "img/no-image.png". Otherwise the object's
        // image is used unless it is empty or the placeholder. The objectImage text is shown only
        // when neither is used.
        selectedItem?.let { object_item ->

            // Prefer the image held by the fragment
            if (objImage.toString() != "" && object_item.objImage != "img/no-image.png") {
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
                // The objectImage text is hidden as soon as loading starts; Picasso loads in the
                // background, so this does not wait for the image to arrive.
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
            // The code is the key every save below is filed under, locally and on the server, so
            // it is shown but cannot be changed here.
            view!!.findViewById<EditText>(R.id.objectCode).isEnabled = false
            view!!.findViewById<EditText>(R.id.objectDescription).setText(object_item.objDescription)
            view!!.findViewById<EditText>(R.id.objectBrand).setText(object_item.objBrand)
            view!!.findViewById<EditText>(R.id.objectModel).setText(object_item.objModel)
            view!!.findViewById<EditText>(R.id.objectSerialnumber).setText(object_item.objSerialnumber)
            view!!.findViewById<EditText>(R.id.objectFloor).setText(object_item.objFloorLevel)
            view!!.findViewById<EditText>(R.id.objectLocation).setText(object_item.objLocation)
            view!!.findViewById<EditText>(R.id.objectPrice).setText(object_item.objPrice)
            // Stored dates are year-first, and reformatDateToRead shows them day-first; a null
            // last-inspection date is shown as empty text.
            view!!.findViewById<EditText>(R.id.objectInstallationDate).setText(reformatDateToRead(object_item.objDateInstallation))
            view!!.findViewById<EditText>(R.id.objectLastInspection).setText(reformatDateToRead(object_item.objDateLastInspection ?: ""))
            view!!.findViewById<EditText>(R.id.objectWarranty).setText(reformatDateToRead(object_item.objDateWarrantyExpires))

            // Non-empty stored coordinates open their rows here. initSwitch arranges the GPS
            // switch and reset button later.
            if (object_item.getObjectLatitude() != "") {
                view!!.findViewById<TextView>(R.id.objectLat).text = object_item.getObjectLatitude()
                view!!.findViewById<LinearLayout>(R.id.objectLatBox).visibility = View.VISIBLE
            }
            if (object_item.getObjectLongitude() != "") {
                view!!.findViewById<TextView>(R.id.objectLong).text = object_item.getObjectLongitude()
                view!!.findViewById<LinearLayout>(R.id.objectLongBox).visibility = View.VISIBLE
            }

            // objObjCode holds the parent object's code; a choice in the parent picker overwrites
            // this text through onActivityResult.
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

            // Replaced only when the object has a free-field record; otherwise the ObjectFreeField
            // created with the fragment stays in use.
            object_item.freeFields?.let {
                objectFreeField = it
            }
        }

    }

    /**
     * Each fixed free field is shown only when Helper.getCustomField returns a label different
     * from the default string resource for that field, and that label becomes its title. Hidden
     * fields keep their EditTexts, and onSaveObject reads all twenty regardless of visibility, so
     * a hidden field saves back the value initEditFields loaded.
     */
    private fun initFreeFields() {
        if (selectedItem != null) {
            // Field 1 sets the pattern all twenty blocks follow; they differ only in their number.
            // The setText repeats what initEditFields did and skips empty values.
            if (Helper.getCustomField(context, "obj_freefield_1") != getString(R.string.obj_freefield_1)) {
                requireView().findViewById<LinearLayout>(R.id.freeField1Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField1).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField1).text =
                    Helper.getCustomField(context, "obj_freefield_1")
                if (selectedItem?.objFreefield1 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField1)
                        .setText(selectedItem?.objFreefield1)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_2") != getString(R.string.obj_freefield_2)) {
                requireView().findViewById<LinearLayout>(R.id.freeField2Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField2).text =
                    Helper.getCustomField(context, "obj_freefield_2")
                if (selectedItem?.objFreefield2 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField2)
                        .setText(selectedItem?.objFreefield2)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_3") != getString(R.string.obj_freefield_3)) {
                requireView().findViewById<LinearLayout>(R.id.freeField3Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField3).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField3).text =
                    Helper.getCustomField(context, "obj_freefield_3")
                if (selectedItem?.objFreefield3 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField3)
                        .setText(selectedItem?.objFreefield3)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_4") != getString(R.string.obj_freefield_4)) {
                requireView().findViewById<LinearLayout>(R.id.freeField4Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField4).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField4).text =
                    Helper.getCustomField(context, "obj_freefield_4")
                if (selectedItem?.objFreefield4 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField4)
                        .setText(selectedItem?.objFreefield4)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_5") != getString(R.string.obj_freefield_5)) {
                requireView().findViewById<LinearLayout>(R.id.freeField5Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField5).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField5).text =
                    Helper.getCustomField(context, "obj_freefield_5")
                if (selectedItem?.objFreefield5 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField5)
                        .setText(selectedItem?.objFreefield5)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_6") != getString(R.string.obj_freefield_6)) {
                requireView().findViewById<LinearLayout>(R.id.freeField6Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField6).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField6).text =
                    Helper.getCustomField(context, "obj_freefield_6")
            if (selectedItem?.objFreefield6 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField6)
                    .setText(selectedItem?.objFreefield6)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_7") != getString(R.string.obj_freefield_7)) {
                requireView().findViewById<LinearLayout>(R.id.freeField7Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField7).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField7).text =
                    Helper.getCustomField(context, "obj_freefield_7")
            if (selectedItem?.objFreefield7 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField7)
                    .setText(selectedItem?.objFreefield7)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_8") != getString(R.string.obj_freefield_8)) {
                requireView().findViewById<LinearLayout>(R.id.freeField8Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField8).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField8).text =
                    Helper.getCustomField(context, "obj_freefield_8")
            if (selectedItem?.objFreefield8 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField8)
                    .setText(selectedItem?.objFreefield8)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_9") != getString(R.string.obj_freefield_9)) {
                requireView().findViewById<LinearLayout>(R.id.freeField9Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField9).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField9).text =
                    Helper.getCustomField(context, "obj_freefield_9")
            if (selectedItem?.objFreefield9 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField9)
                    .setText(selectedItem?.objFreefield9)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_10") != getString(R.string.obj_freefield_10)) {
                requireView().findViewById<LinearLayout>(R.id.freeField10Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField10).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField10).text =
                    Helper.getCustomField(context, "obj_freefield_10")
            if (selectedItem?.objFreefield10 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField10)
                    .setText(selectedItem?.objFreefield10)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_11") != getString(R.string.obj_freefield_11)) {
                requireView().findViewById<LinearLayout>(R.id.freeField11Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField11).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField11).text =
                    Helper.getCustomField(context, "obj_freefield_11")
            if (selectedItem?.objFreefield11 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField11)
                    .setText(selectedItem?.objFreefield11)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_12") != getString(R.string.obj_freefield_12)) {
                requireView().findViewById<LinearLayout>(R.id.freeField12Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField12).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField12).text =
                    Helper.getCustomField(context, "obj_freefield_12")
            if (selectedItem?.objFreefield12 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField12)
                    .setText(selectedItem?.objFreefield12)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_13") != getString(R.string.obj_freefield_13)) {
                requireView().findViewById<LinearLayout>(R.id.freeField13Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField13).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField13).text =
                    Helper.getCustomField(context, "obj_freefield_13")
            if (selectedItem?.objFreefield13 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField13)
                    .setText(selectedItem?.objFreefield13)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_14") != getString(R.string.obj_freefield_14)) {
                requireView().findViewById<LinearLayout>(R.id.freeField14Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField14).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField14).text =
                    Helper.getCustomField(context, "obj_freefield_14")
            if (selectedItem?.objFreefield14 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField14)
                    .setText(selectedItem?.objFreefield14)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_15") != getString(R.string.obj_freefield_15)) {
                requireView().findViewById<LinearLayout>(R.id.freeField15Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField15).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField15).text =
                    Helper.getCustomField(context, "obj_freefield_15")
            if (selectedItem?.objFreefield15 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField15)
                    .setText(selectedItem?.objFreefield15)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_16") != getString(R.string.obj_freefield_16)) {
                requireView().findViewById<LinearLayout>(R.id.freeField16Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField16).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField16).text =
                    Helper.getCustomField(context, "obj_freefield_16")
            if (selectedItem?.objFreefield16 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField16)
                    .setText(selectedItem?.objFreefield16)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_17") != getString(R.string.obj_freefield_17)) {
                requireView().findViewById<LinearLayout>(R.id.freeField17Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField17).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField17).text =
                    Helper.getCustomField(context, "obj_freefield_17")
            if (selectedItem?.objFreefield17 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField17)
                    .setText(selectedItem?.objFreefield17)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_18") != getString(R.string.obj_freefield_18)) {
                requireView().findViewById<LinearLayout>(R.id.freeField18Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField18).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField18).text =
                    Helper.getCustomField(context, "obj_freefield_18")
            if (selectedItem?.objFreefield18 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField18)
                    .setText(selectedItem?.objFreefield18)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_19") != getString(R.string.obj_freefield_19)) {
                requireView().findViewById<LinearLayout>(R.id.freeField19Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField19).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField19).text =
                    Helper.getCustomField(context, "obj_freefield_19")
            if (selectedItem?.objFreefield19 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField19)
                    .setText(selectedItem?.objFreefield19)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_20") != getString(R.string.obj_freefield_20)) {
                requireView().findViewById<LinearLayout>(R.id.freeField20Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField20).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField20).text =
                    Helper.getCustomField(context, "obj_freefield_20")
            if (selectedItem?.objFreefield20 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField20)
                    .setText(selectedItem?.objFreefield20)
            }
        }
        }
    }

    /**
     * Adds one row per configured OBJECT field to the objectFreefields container. For a field with
     * order 3, the value comes from getVal_value_3 and the row's input gets the id
     * R.id.val_value_3, which is how onSaveObject finds it again. An exception, such as a missing
     * getter or a null value failing the String cast, ends the loop, and the remaining fields get
     * no row.
     */
    private fun initExtraFreefields() {
        val objectFields = Helper.getFieldsForType(context, "OBJECT")
        try {
        for (field in objectFields) {
            // Each value is read through its getter, named after the field's order
            val fieldValue =
                ObjectFreeField::class.java.getMethod("getVal_value_" + field.order)
                    .invoke(objectFreeField) as String

            // getResId gives -1 when R.id has no such name; the input then carries -1, which no
            // lookup on save finds.
            requireView().findViewById<LinearLayout>(R.id.objectFreefields).addView(
                addFreefieldDetail(
                    field.name,
                    getResId(
                        "val_value_" + field.order,
                        R.id::class.java
                    ),
                    fieldValue,
                    field.type,
                    field.values
                )
            )
        }
        } catch (ex: Exception){
            Log.d("ObjPartError", ex.message.toString())
        }
    }

    /**
     * Builds one free-field row from a shared layout that holds every input kind. Each type makes
     * its own input visible and gives it the id passed in, so onSaveObject can read it back by
     * that id. A type not named here returns the inflated row with none of its inputs changed and
     * no id assigned.
     */
    @SuppressLint("CutPasteId", "SetTextI18n")
    private fun addFreefieldDetail(title: String?, id: Int, value: String?, type: String?, values: String?): View?
    {
        //**Layout inflation of a row in the freefield listview**/
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val freefieldRow: View = inflater.inflate(R.layout.object_freefield_row, null)
        val freefieldTitle: TextView
        val freefieldEditText: EditText
        var optionArray: Array<String> = arrayOf()
        var selectedValueArray: Array<String> = arrayOf()
        //** Where the inputs (edittexts, checboxes etc...) are set to each listview row (according to their type)**/
        when (type) {
            "TEXT" -> {
                // TEXT shows the title as both label and hint, with the stored value as text.
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldEditText = freefieldRow.findViewById(R.id.objectFreefieldEdit)
                freefieldEditText.visibility = View.VISIBLE
                freefieldEditText.hint = title
                freefieldEditText.setText(value)
                freefieldTitle.text = title
                // Replacing the layout id with the val_value id is what ties this input to the
                // field's setter on save; every type below does the same.
                freefieldEditText.id = id
            }
            "CHECKBOX" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                val freefieldCheckbox: CheckBox = freefieldRow.findViewById(R.id.objectFreeFieldCheckbox)
                freefieldTitle.visibility = View.VISIBLE
                freefieldTitle.text = title
                freefieldCheckbox.visibility = View.VISIBLE
                freefieldCheckbox.id = id
                freefieldCheckbox.buttonTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.outsmart_secondary))
                // Only the exact text "1" counts as checked. Because onSaveObject writes back "1"
                // or "0", any other stored value becomes "0" after a save.
                freefieldCheckbox.isChecked = value == "1"
            }
            "DROPDOWN" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                // The prompt string comes first, so index 0 means nothing chosen. With values
                // "a;b" the options are the prompt, a and b, and a stored "b" selects index 2. The
                // values are split on ";" only, so "a; b" yields " b" with its leading space, and
                // values must be non-null here.
                val addNewOption = getString(R.string.select_option) + ";"
                val newValues = addNewOption + values!!
                optionArray = newValues.split(";").toTypedArray()
                val freefieldSpinner: Spinner = freefieldRow.findViewById(R.id.objectFreefieldSpinner)
                freefieldSpinner.visibility = View.VISIBLE
                freefieldTitle.text = title
                val adapter = ArrayAdapter(requireContext(), R.layout.spinner_item_right, optionArray)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                freefieldSpinner.adapter = adapter
                val list: List<String> = optionArray.toList()
                // A stored value not among the options makes indexOf return -1. A null value also
                // takes this branch, since null differs from the empty string.
                if (value != "") {
                    freefieldSpinner.setSelection(list.indexOf(value))
                }
                else
                    freefieldSpinner.setSelection(0)
                freefieldSpinner.id = id
            }
            "DROPDOWN_MULTIPLE" -> {
                // Shows the chosen options as ";"-joined text in a TextView; tapping it opens a
                // multi-choice dialog over the same option list.
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldTitle.visibility = View.VISIBLE
                freefieldTitle.text = title
                val freefieldMultipleDropdown: TextView = freefieldRow.findViewById(R.id.objectFreeFieldTitleDropdown)

                //If there are multiple values then create an array from the string
                if (values != null) {
                    // The "; " separator is tried before ";" so that "a; b; c" gives "a", "b", "c"
                    // without leading spaces. Plain ";" is used only when no "; " occurs, and a
                    // non-empty string with neither separator is a single option.
                    if(values.contains("; ")){
                        optionArray = values.split("; ").toTypedArray()
                    } else if(values.contains(";")){
                        optionArray = values.split(";").toTypedArray()
                    } else if(values.isNotEmpty()){
                        optionArray = arrayOf(values)
                    }
                }

                //remove Forbidden symbol
                if (optionArray.isNotEmpty()) {
                    // After a split on "; ", a trailing ";" stays on the last option: "a; b;"
                    // gives "a" and "b;", and this turns the last one into "b". After a plain ";"
                    // split the last piece is empty and unaffected.
                    optionArray[optionArray.lastIndex] = optionArray[optionArray.lastIndex].replace(";", "")
                }

                if(!value.isNullOrEmpty()){
                    //If there are multiple values then create an array from the string
                    if(value.contains("; ")){
                        selectedValueArray = value.split("; ").toTypedArray()
                    } else if(value.contains(";")){
                        selectedValueArray = value.split(";").toTypedArray()
                    } else{
                        selectedValueArray = arrayOf(value)
                    }
                }

                //remove Forbidden symbol
                if (selectedValueArray.isNotEmpty()) {
                    // Same cleanup for the stored selection, which is split by the same separator
                    // rules as the options.
                    selectedValueArray[selectedValueArray.lastIndex] = selectedValueArray[selectedValueArray.lastIndex].replace(";", "")
                }

                // Keeps only stored values that are also options, in stored order. With options a,
                // b and c and a stored "c;x;a", the prefill is "c;a".
                val abovePrefillValue = mutableListOf<String>()
                for (p in selectedValueArray){
                    for (ao in optionArray){
                        if (p == ao){
                            abovePrefillValue.add(p)
                        }
                    }
                }
                val prefillvalue = abovePrefillValue.joinToString(";")
                freefieldMultipleDropdown.visibility = View.VISIBLE
                // The text is set only while the TextView is still empty, so the prefill is
                // applied once, when the row is built.
                if (freefieldMultipleDropdown.text.isNullOrEmpty()){
                    freefieldMultipleDropdown.text = prefillvalue
                }
                freefieldMultipleDropdown.id = id

                // One flag per option, ticked when the option equals any stored value. The inner
                // loop breaks on the first match and otherwise leaves the flag false, so a flag is
                // true exactly when some stored value matches that option.
                val selectedOption = BooleanArray(optionArray.size)
                // Starts empty even when flags are already set. OK rebuilds it from the flags, so
                // the adds and removes made per click matter only until then.
                val selectedOptionList = ArrayList<Int>()
                if(selectedValueArray.isNotEmpty()) {
                    for(i in optionArray.indices){
                        for (j in selectedValueArray.indices){
                            if (optionArray[i] == selectedValueArray[j])
                            {
                                selectedOption[i] = true
                                break
                            } else
                                selectedOption[i] = false
                        }
                    }
                }

                freefieldMultipleDropdown.setSafeOnClickListener {
                    // The dialog writes each tick straight into selectedOption, so a copy is taken
                    // first and copied back on Cancel to undo the ticks.
                    val checkedBefore = selectedOption.copyOf()
                    val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
                    builder?.setTitle(getString(R.string.select_option))
                    builder?.setCancelable(false)
                            ?.setMultiChoiceItems(optionArray, selectedOption)
                            { dialog, which, isChecked ->
                                if (isChecked) {
                                    selectedOptionList.add(which)
                                    selectedOptionList.sort()
                                } else {
                                    selectedOptionList.remove(which)
                                }
                            }
                            ?.setPositiveButton("OK") { dialog, _ ->
                                selectedOptionList.clear()
                                // The text follows option order, not tick order: ticking c and
                                // then a, with options a, b and c, gives "a;c". Helper.setChanged
                                // is then called with "1".
                                selectedOptionList.addAll(selectedOption.withIndex()
                                        .filter { it.value }
                                        .map { it.index })
                                selectedOptionList.sort()
                                val selectedText = selectedOptionList.joinToString(separator = ";") { optionArray[it] }
                                freefieldMultipleDropdown.text = selectedText
                                Helper.setChanged(context,"1")
                                dialog.dismiss()
                            }
                            ?.setNegativeButton("Cancel") { dialog, _ ->
                                checkedBefore.copyInto(selectedOption)
                                dialog.dismiss()
                            }

                    val dialog = builder?.create()
                    dialog?.show()
                }
            }
            "NUMBER" -> {
                // Same as TEXT, but on the numeric EditText of the layout.
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldEditText = freefieldRow.findViewById(R.id.objectFreefieldEditNumeric)
                freefieldEditText.visibility = View.VISIBLE
                freefieldEditText.hint = title
                freefieldEditText.setText(value)
                freefieldTitle.text = title
                freefieldEditText.id = id
            }
            "DATETIME" -> {
                // The input takes no typing and no focus, so only the picker changes it. The title
                // is set in every case, and only the hint depends on the value being empty. Picked
                // values arrive through onTimeSet as day-first date and time.
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldEditText = freefieldRow.findViewById(R.id.objectFreefieldEdit)
                freefieldEditText.visibility = View.VISIBLE
                if (value != "") {
                    freefieldEditText.setText(value)
                }
                else
                    freefieldEditText.hint = title
                    freefieldTitle.text = title
                freefieldEditText.inputType = InputType.TYPE_NULL
                freefieldEditText.isFocusable = false
                freefieldEditText.setOnClickListener {
                    openDateTimePicker(freefieldEditText, it)
                }
                freefieldEditText.id = id
            }
            "DATE" -> {
                // Same as DATETIME, but it opens the day-only picker, whose result onDateSet
                // writes day-first without a time.
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldEditText = freefieldRow.findViewById(R.id.objectFreefieldEdit)
                freefieldEditText.visibility = View.VISIBLE
                if (value != "") {
                    freefieldEditText.setText(value)
                }
                else
                    freefieldEditText.hint = title
                freefieldTitle.text = title
                freefieldEditText.inputType = InputType.TYPE_NULL
                freefieldEditText.isFocusable = false
                freefieldEditText.setOnClickListener {
                    openDatePicker(freefieldEditText, it)
                }
                freefieldEditText.id = id
            }
        }
        return freefieldRow
    }

    /**
     * Looks up a static int field by name on the given class through reflection; here that class
     * is R.id. For a static field, the object passed to getInt is ignored. A null name or a
     * missing field is caught and gives -1, which matches no view, so the typed lookup in
     * onSaveObject fails and its catch ends the free-field loop.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        try {
            val idField = resName?.let { c.getDeclaredField(it) }!!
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

        // The placeholder text and the image itself both open the photo chooser.
        objectImage.setSafeOnClickListener {
            pickPhoto()
        }
        objectImageBlock.setSafeOnClickListener {
            pickPhoto()
        }

        // Saves first, then pops the whole back stack and replaces object_root_frame with a new
        // WorksheetObjectsOverviewFragment whose fromEdit argument is true. Both isFlow branches
        // run the same steps. The screen is left even when the description check fails, and in
        // that case nothing is saved.
        editObjectBtn.setOnClickListener {
            onSaveObject()
            val bundle = Bundle()
            bundle.putBoolean("fromEdit", true)
                if (isFlow){
                    val object_fragment = WorksheetObjectsOverviewFragment()
                    object_fragment.arguments = bundle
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
                    .replace(R.id.object_root_frame, object_fragment, "findThisFragment")
                    .addToBackStack(null).commit()
                }
        }

        // Opens the parent-object picker; the chosen object's code comes back in onActivityResult
        // under request code 1.
        parentObject.setSafeOnClickListener {
            showObjectSearchDialog(getExistingObjects() as ArrayList<WorkorderObject>)
        }
    }

    /**
     * When both stored latitude and longitude are non-empty, the reset button replaces the switch.
     * In every other case, including latitude alone, the switch is shown and the reset button
     * hidden.
     */
    private fun initSwitch() {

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

        // Each change of the switch, including one made in code by setLocationToObject, goes
        // through coordinateSwitch.
        saveGPSCoordinates.setOnCheckedChangeListener { _, isChecked ->
            coordinateSwitch(isChecked)
        }
    }

    /**
     * Checking the switch shows the coordinate rows and fills them. When the customer (klant)
     * lacks a latitude or a longitude, the current fix is used directly. Otherwise a
     * non-cancelable dialog chooses between the customer's coordinates and the current fix.
     * Unchecking only hides the rows; their text stays, and onSaveObject still saves it.
     */
    private fun coordinateSwitch(isChecked: Boolean) {
        if (isChecked) {
            objectLatBox.visibility = View.VISIBLE
            objectLongBox.visibility = View.VISIBLE
            gpsLatDivider.visibility = View.VISIBLE
            gpsLongDivider.visibility = View.VISIBLE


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
            gpsLatDivider.visibility = View.GONE
            gpsLongDivider.visibility = View.GONE
            objectLatBox.visibility = View.GONE
            objectLongBox.visibility = View.GONE
        }
    }

    private fun getGPSCustomer() {
        // Copies the customer's coordinate strings as they are; a null one leaves its text
        // unchanged.
        MainActivity.edit.klant.latitude?.let { objectLat.text = it }
        MainActivity.edit.klant.longitude?.let { objectLong.text = it }


    }

    /**
     * The picker activity gets fromForm=1 and the current object's code. It is started with
     * request code 1, which onActivityResult treats as the parent choice.
     */
    private fun showObjectSearchDialog(existingWorkorderObjects: ArrayList<WorkorderObject>) {
        val intent = Intent(context, ObjectSearchDialog::class.java)
        intent.putExtra("fromForm", 1)
        intent.putExtra("objCode",selectedItem?.objCode)
        startActivityForResult(intent, 1)
    }

    private fun pickPhoto() : Boolean {
        // Fixes the activity to its current orientation before the chooser opens. resetRotation
        // releases it on cancel, on a refused camera permission, and in onActivityResult. In the
        // chooser, position 0 opens the camera and position 1 the gallery.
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
     * Clears both coordinate texts and hides their rows. Since onSaveObject copies those texts,
     * the next save stores empty latitude and longitude.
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

    /**
     * Up to API 28 (Build.VERSION_CODES.P) the camera needs CAMERA and WRITE_EXTERNAL_STORAGE;
     * later versions need only CAMERA. If granted, the camera opens at once. Otherwise
     * Nammu.askForPermission asks, and the callback either opens the camera or, on refusal,
     * releases the rotation lock and shows a toast.
     */
    private fun onTakePhotoClicked() {
        val cameraPermissionGranted: Boolean
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val camerapermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            val writepermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            cameraPermissionGranted = camerapermission == PackageManager.PERMISSION_GRANTED && writepermission == PackageManager.PERMISSION_GRANTED
        } else {
            cameraPermissionGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

        if (cameraPermissionGranted) {
            // The camera result comes back through onActivityResult, where easyImage hands each
            // file to onPhotoReturned.
            easyImage.openCameraForImage(this)
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Nammu.askForPermission(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionCallback {
                    override fun permissionGranted() {
                        easyImage.openCameraForImage(this@ObjectDetailsEdit)
                    }

                    override fun permissionRefused() {
                        resetRotation()
                        ToastHelper.makeText(activity, getString(R.string.camera_permission_refused)).show()
                    }
                })
            } else {
                Nammu.askForPermission(activity, arrayOf(Manifest.permission.CAMERA), object : PermissionCallback {
                    override fun permissionGranted() {
                        easyImage.openCameraForImage(this@ObjectDetailsEdit)
                    }

                    override fun permissionRefused() {
                        resetRotation()
                        ToastHelper.makeText(activity, getString(R.string.camera_permission_refused)).show()
                    }
                })
            }
        }
    }

    private fun onPickFromGaleryClicked() {
        // The gallery choice also returns through onActivityResult; with allowMultiple, several
        // files may come back at once.
        easyImage.openGallery(this)
    }

    private fun resetRotation() {
        // FULL_USER lets the activity rotate again as the user's rotation setting allows.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    private fun onPhotoReturned(photoFile: File, imageView: ImageView) {
        // The new photo is cropped to fill the view, while images loaded in initEditFields are
        // fitted inside it.
        Picasso.get()
                .load(photoFile)
                .fit()
                .centerCrop()
                .into(imageView)

        // A downsampled bitmap is re-encoded as JPEG at quality 90. The same bitmap is saved to
        // external storage, and its bytes are uploaded.
        val baos = ByteArrayOutputStream()
        val bm = CyrebexView.decodeSampledBitmapFromResource(photoFile.absolutePath, 1440)
        bm.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        // The copy is saved under a random UUID name only when MainActivity.writePermissionGranted
        // is true. Without an activity the result is null, so missing permission and a missing
        // activity both end in the failure toast.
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
        // Base64.DEFAULT inserts line breaks into the output, and the text is sent with them.
        val encodedImage = Base64.encodeToString(b, Base64.DEFAULT)

        if (isNetworkAvailable()) {
            // Runs on the thread pool, so it has no fixed order relative to the field tasks that a
            // save starts. With several picked images, each one is sent in turn and the view ends
            // on the last.
            UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_image", encodedImage, selectedItem?.objCode)
        } else {
            // Offline: keep the local file path until the object can be synced
            val db = DatabaseHelper.getInstance(context)?.readableDatabase
            selectedItem?.let { item ->
                if (null != db)
                    // Offline, the absolute path of the picked file is stored rather than the
                    // encoded bytes.
                    DatabaseHelper.updateObjectValue(db, item.objCode, "obj_image", photoFile.absolutePath)
            }
        }

        requireView().findViewById<TextView>(R.id.objectImage).visibility = View.GONE
    }

    /**
     * Validates the form, collects the configurable free fields, copies the form into selectedItem
     * and saves it. The free fields are sent to the server inside the loop, before validation is
     * looked at, and whether or not a network is up. CHECKBOX values are not sent here; they are
     * stored only through objectFreeField and the free-field record.
     */
    private fun onSaveObject(): Boolean {
        valid = true
        if (requireView().findViewById<EditText>(R.id.objectDescription).text.toString() == "") {
            // valid is reset to true at the start of every save.
            valid = false
            requireView().findViewById<EditText>(R.id.objectDescription).error = getString(R.string.error_required)
        }

        val fields = Helper.getFieldsForType(
                context, "OBJECT")

        try {
            // For order 4, the setter setVal_value_4 is used and the input is found by
            // R.id.val_value_4 in viewHolder. An exception at any field, such as a missing method
            // or view, is logged and skips all later fields, while the rest of the save still
            // runs.
            for (field in fields) {
                // Free field values are accessed through the numbered val_value_N accessors
                val valueSetMethod = ObjectFreeField::class.java.getDeclaredMethod("setVal_value_${field.order}", String::class.java)
                val valueGetMethod = ObjectFreeField::class.java.getDeclaredMethod("getVal_value_${field.order}")

                // These tasks use execute, which runs them one after another on AsyncTask's serial
                // executor, unlike the thread-pool tasks started by sendUpdateObjFields.
                when {
                    field.type == "DROPDOWN" -> {
                        val spinner: Spinner = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))

                        // The prompt entry counts as no choice and is stored and sent as an empty
                        // string.
                        if (spinner.selectedItem.toString() != getString(R.string.select_option)) {
                            valueSetMethod.invoke(objectFreeField, spinner.selectedItem.toString())

                            // Uses the code shown in the form, which is selectedItem's code.
                            UpdateObjectField(context).execute("val_value_${field.order}", spinner.selectedItem.toString(), requireView().findViewById<EditText>(R.id.objectCode).text.toString())
                        } else {
                            valueSetMethod.invoke(objectFreeField, "")

                            UpdateObjectField(context).execute("val_value_${field.order}", "", requireView().findViewById<EditText>(R.id.objectCode).text.toString())
                        }
                    }
                    field.type == "DROPDOWN_MULTIPLE" -> {
                        val textView: TextView = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))
                        valueSetMethod.invoke(objectFreeField, textView.text.toString())

                        // The TextView holds the ";"-joined choice from the dialog, and that text
                        // is stored as it is shown.
                        UpdateObjectField(context).execute("val_value_${field.order}", textView.text.toString(), requireView().findViewById<EditText>(R.id.objectCode).text.toString())
                    }
                    field.type == "CHECKBOX" -> {
                        val checkbox: CheckBox = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))
                        // Checked is stored as "1" and unchecked as "0"; no server task is started
                        // for checkboxes here.
                        val value = if (checkbox.isChecked) "1" else "0"

                        valueGetMethod.invoke(objectFreeField)
                        valueSetMethod.invoke(objectFreeField, value)
                    }
                    else -> {
                        // TEXT, NUMBER, DATE, DATETIME and any other type are read as an EditText.
                        // DATE and DATETIME text is stored day-first as shown, without going
                        // through reformatDate.
                        val editText: EditText = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))
                        valueSetMethod.invoke(objectFreeField, editText.text.toString())

                        UpdateObjectField(context).execute("val_value_${field.order}", editText.text.toString(), requireView().findViewById<EditText>(R.id.objectCode).text.toString())
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString())
        }

        // When the description was empty, nothing below runs and the error stays on the field.
        if (valid) {


            if (selectedItem != null) {
                // The debtor number and address code come from the current MainActivity.edit, not
                // from the form.
                selectedItem!!.objDebiteurNummer = MainActivity.edit.klant.debtorno
                selectedItem!!.objAdrCode = MainActivity.edit.adrCode
                // Re-read from the disabled code field, which initEditFields filled from this same
                // object, so the key used by both saves stays the same.
                selectedItem!!.objCode = requireView().findViewById<EditText>(R.id.objectCode).text.toString()
                selectedItem!!.objDescription = requireView().findViewById<EditText>(R.id.objectDescription).text.toString()
                selectedItem!!.objBrand = requireView().findViewById<EditText>(R.id.objectBrand).text.toString()
                selectedItem!!.objModel = requireView().findViewById<EditText>(R.id.objectModel).text.toString()
                selectedItem!!.objSerialnumber = requireView().findViewById<EditText>(R.id.objectSerialnumber).text.toString()
                selectedItem!!.objFloorLevel = requireView().findViewById<EditText>(R.id.objectFloor).text.toString()
                selectedItem!!.objLocation = requireView().findViewById<EditText>(R.id.objectLocation).text.toString()
                selectedItem!!.objPrice = requireView().findViewById<EditText>(R.id.objectPrice).text.toString()
                // The fixed dates go back to year-first: day-first text becomes yyyy-MM-dd, text
                // already starting with a four-digit number stays as it is, and empty stays empty.
                selectedItem!!.objDateInstallation = reformatDate(requireView().findViewById<EditText>(R.id.objectInstallationDate).text.toString())
                selectedItem!!.objDateLastInspection = reformatDate(requireView().findViewById<EditText>(R.id.objectLastInspection).text.toString())
                selectedItem!!.objDateWarrantyExpires = reformatDate(requireView().findViewById<EditText>(R.id.objectWarranty).text.toString())
                selectedItem!!.objObjCode = requireView().findViewById<EditText>(R.id.parentObject).text.toString()
                selectedItem!!.objType = requireView().findViewById<EditText>(R.id.objectType).text.toString()

                // Coordinates are copied from the text even when their rows are hidden, so
                // unchecking the switch does not clear them; only resetCoordinates does.
                selectedItem!!.objectLatitude = requireView().findViewById<TextView>(R.id.objectLat).text.toString()
                selectedItem!!.objectLongitude = requireView().findViewById<TextView>(R.id.objectLong).text.toString()

                // The modification time is set on every save that passes validation, in the
                // yyyy-MM-dd HH:mm:ss pattern.
                selectedItem!!.objModified = originalDateFormatWithTime.format(Calendar.getInstance().time)

                // All twenty fixed free fields are read, whether shown or not.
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

                // The same ObjectFreeField instance is attached, so later changes to
                // objectFreeField also show through selectedItem.
                selectedItem!!.freeFields = objectFreeField
            }

            // Online, the local write comes first, and the server tasks start only once it returns
            // true. Offline, only the local write happens, and getLocalUpdate marks the object
            // with local_update. The offline branch dereferences selectedItem with !!, so it must
            // be set by then.
            if (isNetworkAvailable()) {
                selectedItem?.let {
                    if (saveUpdatedObjectToDb(it))
                        sendUpdateObjFields(it)

                    objectUpdated();
                }
            } else {
                saveUpdatedObjectToDb(selectedItem!!)

                objectUpdated();
            }
        }

        return true
    }

    /**
     * Starts one UpdateObjectField task per column on AsyncTask's thread pool, covering the same
     * thirty-five columns that saveUpdatedObjectToDb writes, each keyed by objCode. The tasks run
     * concurrently, so they may finish in any order. Neither local_update nor the free-field
     * record is part of this set.
     */
    private fun sendUpdateObjFields(obj: WorkorderObject) {
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_description", obj.objDescription, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_brand", obj.objBrand, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_model", obj.objModel, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_serialnumber", obj.objSerialnumber, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_floor_level", obj.objFloorLevel, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_location", obj.objLocation, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_price", obj.objPrice, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_modified", obj.objModified, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_installation", obj.objDateInstallation, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_last_inspection", obj.objDateLastInspection, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_warranty_expires", obj.objDateWarrantyExpires, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_obj_code", obj.objObjCode, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_type", obj.objType, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_latitude", obj.objectLatitude, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_longitude", obj.objectLongitude, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_1", obj.objFreefield1, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_2", obj.objFreefield2, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_3", obj.objFreefield3, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_4", obj.objFreefield4, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_5", obj.objFreefield5, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_6", obj.objFreefield6, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_7", obj.objFreefield7, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_8", obj.objFreefield8, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_9", obj.objFreefield9, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_10", obj.objFreefield10, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_11", obj.objFreefield11, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_12", obj.objFreefield12, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_13", obj.objFreefield13, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_14", obj.objFreefield14, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_15", obj.objFreefield15, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_16", obj.objFreefield16, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_17", obj.objFreefield17, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_18", obj.objFreefield18, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_19", obj.objFreefield19, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_20", obj.objFreefield20, obj.objCode)
    }

    /**
     * Counts as available when an active network exists and reports isConnected; it does not test
     * whether the server can be reached. The fragment needs an activity here, because the cast has
     * no null fallback.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager : ConnectivityManager  = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo : NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    // Converts "dd-MM-yyyy" to "yyyy-MM-dd"; a date that already starts with a year is returned as is.
    private fun reformatDate(date: String): String {
        // The year test looks only at the first four characters. For text starting "31-12-" they
        // are "31-1", which is not an integer, so the text is parsed day-first. Text whose first
        // four characters form an integer is returned unchanged. SimpleDateFormat is lenient by
        // default, so a day of 32 rolls into the next month instead of failing; a parse error
        // gives empty text and a toast.
        var result = date
        if (date != "") {
            val optYear = (date.take(4))
            val hasYear: Int? = optYear.intOrNull()
            // The double negation means this runs only when hasYear is null, that is, when the
            // text does not start with four digits.
            if (!(hasYear !== null)) {
                try {
                    val currFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(date)
                    result = SimpleDateFormat("yyyy-MM-dd").format(currFormat.time)
                } catch (e : Exception) {
                    result = ""
                    Toast.makeText(context, "DateFormat Error: " + e.message, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            result = ""
        }
        return result
    }

    // Converts a date that starts with a year ("yyyy-MM-dd" or "yyyy/MM/dd") to the readable day-first form.
    private fun reformatDateToRead(date: String): String {
        // Text starting with four digits is tried as yyyy-MM-dd first, then as yyyy/MM/dd. Parsing
        // reads only a prefix, so a trailing time, as in a yyyy-MM-dd HH:mm:ss value, is dropped.
        // The pattern "dd-MM-yyy" still prints all four digits of the year, because only a
        // two-letter year pattern is shortened. Other text is returned as is, and failure of both
        // patterns gives empty text and a toast.
        var result = date
        if (date != "") {
            val optYear = (date.take(4))
            val hasYear: Int? = optYear.intOrNull()
            if ((hasYear !== null)) {
                try {
                    val currFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date)
                    result = SimpleDateFormat("dd-MM-yyy").format(currFormat.time)
                } catch (e : Exception) {
                    try {
                        val currFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).parse(date)
                        result = SimpleDateFormat("dd-MM-yyy").format(currFormat.time)
                    } catch (e : Exception) {
                        result = ""
                        Toast.makeText(context, "Date format invalid", Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            result = ""
        }
        return result
    }

    /**
     * Forwards to toIntOrNull: "1234" gives 1234, while "31-1" gives null.
     */
    fun String.intOrNull(): Int? {
        return this.toIntOrNull()
    }

    /**
     * Reloads rawObjects and keeps the current customer's objects that pass the configured object
     * filters. The klant's debtor number is passed as both the debtor and the invoice debtor, with
     * no text filter. Returns null when the fragment has no context.
     */
    private fun getExistingObjects(): List<WorkorderObject>? {
        setRawObjects()
        var list : List<WorkorderObject>? = null
        if (context != null) {
            list = filterObjects(
                    context!!,
                    rawObjects,
                    MainActivity.edit.klant.debtorno,
                    MainActivity.edit.klant.debtorno,
                    null
            )
        }
        return list
    }

    /**
     * rawObjects gets the klant's objects. allObjects gets the result of getObjectsWithCustomer
     * for both debtor numbers, read only when the opdrachtgever's debtor number differs from the
     * klant's. A missing database or a null result keeps the previous list.
     */
    fun setRawObjects() {
        val instance = DatabaseHelper.getInstance(context)
        val readableDatabase: SQLiteDatabase? = instance?.readableDatabase
        if (MainActivity.edit != null && MainActivity.edit.klant != null) {
            val debtorno = MainActivity.edit.klant.debtorno
            if (debtorno != null && readableDatabase != null) {
                val list = DatabaseHelper.getObjects(readableDatabase, MicroOrm(), debtorno)
                if (list != null) {
                    rawObjects = list
                }
            }
        }

        if (MainActivity.edit != null && MainActivity.edit.klant != null && MainActivity.edit.opdrachtgever != null) {
            val debtorno = MainActivity.edit.opdrachtgever.debtorno
            if (debtorno != null && MainActivity.edit.klant.debtorno != debtorno)
                if (readableDatabase != null) {
                    var list = DatabaseHelper.getObjectsWithCustomer(
                        readableDatabase,
                        MicroOrm(),
                        MainActivity.edit.klant.debtorno,
                        debtorno
                    )
                    if (list != null) {
                        allObjects = list
                    }
                }
        }
    }

    /**
     * Shorthand for the full filter with no parent object.
     */
    private fun filterObjects(
        context: Context,
        rawObjects: List<WorkorderObject>?,
        customerDebtorNr: String,
        customerDebtorNrInvoice: String,
        filter: String?
    ): List<WorkorderObject> {
        return filterObjects(context, rawObjects, customerDebtorNr, customerDebtorNrInvoice, filter, null)
    }

    /**
     * Keeps objects whose debtor number equals either given number. With parentObject set, only
     * objects whose objObjCode equals it are kept, and neither the configured filters nor the text
     * filter applies. Otherwise an object must pass matchObjectFilters and, when filter is
     * non-null, contain that filter in its toString, ignoring case. A null input list gives an
     * empty result.
     */
    private fun filterObjects(
        context: Context,
        rawObjects: List<WorkorderObject>?,
        customerDebtorNr: String,
        customerDebtorNrInvoice: String,
        filter: String?,
        parentObject: String?
    ): List<WorkorderObject>{
        val filteredObjects = ArrayList<WorkorderObject>()
        val objectFilterValues = Helper.getObjectFilterValues(context)
        if (rawObjects != null) {
            for (o in rawObjects) {
                if (o.objDebiteurNummer != null && (o.objDebiteurNummer == customerDebtorNr || o.objDebiteurNummer == customerDebtorNrInvoice)) {
                    if (parentObject !=null) {
                        if (o.objObjCode != null && o.objObjCode == parentObject) {
                            filteredObjects.add(o)
                        }
                    }
                    else if (matchObjectFilters(o, objectFilterValues)) {
                        if (filter !== null) {
                            // Matching runs against toString, so the fields that count here are
                            // whatever WorkorderObject.toString includes.
                            if (o.toString().lowercase(Locale.getDefault()).contains(filter.lowercase(Locale.getDefault()))) {
                                filteredObjects.add(o)
                            }
                        } else {
                            filteredObjects.add(o)
                        }
                    }
                }
            }
        }
        return filteredObjects
    }

    // An object matches only when every filter entry compares as a match.
    private fun matchObjectFilters(
        o: WorkorderObject,
        filters: HashMap<String, String>
    ): Boolean {
        // An empty filter map gives 0 == 0 and matches every object. An exception from
        // compareObject, such as a null column hit by !!, adds nothing, so that object fails. With
        // filters obj_brand="ab" and obj_type="pump", brand "ABC" and type "Heat pump" score 2 of
        // 2 and match.
        val filterSize = filters.size
        var filterNumber = 0
        for (filter in filters) {
            try {
                filterNumber += compareObject(filter, o)
            } catch (e: Exception) {
            }
        }
        return filterSize == filterNumber
    }

    // Returns 1 when the object matches the given search entry, otherwise 0.
    // An address code filter that is missing or empty matches every object.
    private fun compareObject(typeAndName: Map.Entry<String, String>, objectWo: WorkorderObject): Int {
        if (typeAndName.key == "obj_adr_code") {
            // The filter comes from MainActivity.edit, not from the entry's value, which this
            // branch never reads. The codes are compared ignoring case. A null object code never
            // equals a non-empty filter, so that object is rejected here.
            if (MainActivity.edit?.adrCode != null && MainActivity.edit?.adrCode!!.isNotEmpty()
                && objectWo.objAdrCode?.lowercase(Locale.getDefault()).equals(MainActivity.edit?.adrCode, ignoreCase = true)
            ) {
                return 1
            }
            // True only when the filter is empty; a set filter that did not match falls through to
            // return 0.
            if (MainActivity.edit?.adrCode == null || MainActivity.edit?.adrCode!!.isEmpty()) {
                return 1
            }
        } else {
            // Other keys are substring tests after lowercasing both sides, so an empty filter
            // value is contained in any non-null text. A key not listed here returns 0, so a map
            // holding an unknown key rejects every object. A null column throws at !!, and
            // matchObjectFilters counts that as 0.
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
        return 0
    }

    /**
     * Request code 1 is the parent-object picker; its result sets only the parent field text,
     * which the next onSaveObject saves. Every result, including code 1, is also handed to
     * easyImage, whose callback passes each picked file to onPhotoReturned.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // Any result but the object picker's comes from the photo pick, which locked the rotation.
        if (requestCode != 1) resetRotation()
        when (requestCode) {
            // Parent object chosen in the object picker
            1 -> {
                // Only a confirmed pick changes the parent field, and its intent must carry a
                // WorkorderObject under "selectedObject".
                if (resultCode == Activity.RESULT_OK) {
                    @Suppress("DEPRECATION")
                    val workOrderObject: WorkorderObject = imageReturnedIntent?.getSerializableExtra("selectedObject") as WorkorderObject
                    view!!.findViewById<EditText>(R.id.parentObject).setText(workOrderObject.objCode)
                }
            }
        }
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

    /**
     * The chosen day, in milliseconds, is stored in freeFieldTime and written day-first into the
     * row last opened.
     */
    override fun onDateSet(date: Long) {
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = date
            val formatted = originalDateFormat.format(freeFieldTime.time)
            temporaryEt?.setText(formatted)
        }
    }

    /**
     * Uses dateWithTime, which holds date and time together, and writes it as dd-MM-yyyy HH:mm;
     * timeOnly is only printed.
     */
    override fun onTimeSet(timeOnly: Long, dateWithTime: Long) {
        println("$timeOnly $dateWithTime")
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = dateWithTime
            val formatted = originalFormat.format(freeFieldTime.time)
            temporaryEt?.setText(formatted)
        }
    }

    /**
     * Runs a full save whenever the fragment stops. Leaving the screen or moving the app to the
     * background saves the form and, when online, sends every field again.
     */
    override fun onStop() {
        onSaveObject()
        super.onStop()
    }

    override fun onBackPressed(): Boolean {
        return false }

    // Free-field DATETIME row: the picker result lands in onTimeSet via temporaryEt.
    private fun openDateTimePicker(editText: EditText, v: View) {
        // Opens on freeFieldTime with a 24-hour clock. selectedPicker is set after show, which is
        // fine because the result arrives only after the user picks.
        temporaryEt = editText
        DatePickerFragmentDialog.newInstance(
            DateTimeBuilder.newInstance()
                .withTime(true)
                .with24Hours(true)
                .withTheme(R.style.PickersTheme)
                .withSelectedDate(freeFieldTime.timeInMillis)
        ).show(childFragmentManager, "DatePickerFragmentDialog")
        selectedPicker = "freefield"
    }

    // Free-field DATE row: the picker result lands in onDateSet via temporaryEt.
    private fun openDatePicker(editText: EditText, v: View) {
        // Unlike the DATETIME picker, no preselected date is passed here.
        temporaryEt = editText
        DatePickerFragmentDialog.newInstance()
            .show(childFragmentManager, "DatePickerFragmentDialog")
        selectedPicker = "freefield"
    }
}
