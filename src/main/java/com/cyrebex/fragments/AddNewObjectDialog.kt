/*
 * Collects the data for one new workorder object and stores it either by sending it as JSON
 * through AddObject when a network is available or by writing it to the local database. The data
 * comes from fixed fields, up to twenty labelled free fields, and extra free-field rows built at
 * runtime from Helper.getFieldsForType. Sub-screens feed values back through onActivityResult:
 * request code 1 returns a parent object, request code 2 returns a template, and EasyImage returns
 * photos. newObject and objectFreeField are filled step by step by the photo, template and save
 * handlers. Most handlers read the shared edit from MainActivity, and onCreate closes the screen
 * when it is null.
 */
package com.cyrebex.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.franmontiel.localechanger.LocaleChanger
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.AddTemplateDialog
import com.cyrebex.activities.MainActivity.edit
import com.cyrebex.activities.MainActivity.writePermissionGranted
import com.cyrebex.asynctasks.AddObject
import com.cyrebex.asynctasks.UpdateObjectField
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.SaveExternalStorage
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.extensions.getImageCopyToExternalStorage
import com.cyrebex.extensions.getImageStorageDir
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.WorksheetImage
import org.chalup.microorm.MicroOrm
import org.droidparts.Injector
import org.jetbrains.anko.alert
import org.jetbrains.anko.textColor
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.UUID

class AddNewObjectDialog : AppCompatActivity(), DatePickerCallback, TimePickerCallback {

    /**
     * Built in onCreate before any click handler can open the camera or gallery. onActivityResult
     * passes every result to it, so it has to be initialised before the first result arrives.
     */
    private lateinit var easyImage : EasyImage

    /**
     * Each of these listeners is handed to DatePickerDialog.newInstance by the matching
     * show...DatePicker method. initDateFields assigns the installation, last-inspection and
     * warranty listeners, and each one forwards year, zero-based month and day to its on...DateSet
     * method.
     */
    var createdDate: DatePickerDialog.OnDateSetListener? = null
    var installationDate: DatePickerDialog.OnDateSetListener? = null
    var modifiedDate: DatePickerDialog.OnDateSetListener? = null
    var lastInspectionDate: DatePickerDialog.OnDateSetListener? = null
    var warrantyDate: DatePickerDialog.OnDateSetListener? = null

    /**
     * This single instance gathers data across several calls. onPhotoReturned and
     * prefillFieldsFromTemplate set its image fields, and addNewObjectClicked fills the rest and
     * serialises it. If the duplicate-code dialog stops a save and the user tries again, the same
     * instance is reused, so the image values set earlier are kept.
     */
    var newObject = WorkorderObject()
    var image = WorksheetImage()
    /**
     * Holds the values of the extra free-field rows. initExtraFreefields reads it through
     * reflective getVal_value_N calls, and addNewObjectClicked writes it through setVal_value_N
     * calls. prefillFieldsFromTemplate replaces it with the template's instance, so the rows have
     * to be rebuilt afterwards to show the new values.
     */
    private var objectFreeField = ObjectFreeField()

    /**
     * Both formats use the default locale. This one gives day, month and four-digit year joined by
     * hyphens, and is used for date fields and DATE free fields. The next one adds hours and
     * minutes on a 24-hour clock, and is used for objCreated, objModified and DATETIME free
     * fields.
     */
    var originalDateFormat = SimpleDateFormat("dd-MM-yyyy")
    var originalFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")

    /**
     * These calendars start at the moment the screen is created. Each picker opens on its
     * calendar, and the matching on...DateSet method writes the chosen day back into it, so
     * reopening a picker shows the last chosen day. The time-of-day part is never changed.
     */
    private var createdCal: Calendar = Calendar.getInstance()
    private var installationCal: Calendar = Calendar.getInstance()
    private var modifiedCal: Calendar = Calendar.getInstance()
    private var inspectionCal: Calendar = Calendar.getInstance()
    private var warrentyCal: Calendar = Calendar.getInstance()

    /**
     * setRawObjects fills these from the database. When a lookup returns null they keep their
     * previous value, which starts as an empty list.
     */
    var rawObjects: List<WorkorderObject> = listOf()
    var allObjects: List<WorkorderObject> = listOf()
    /**
     * These come from intent extras in onCreate. Empty strings mean the extra was absent. A
     * non-empty objParentCode makes addNewObjectClicked use objParentAdrCode as the address code
     * and pass true to AddObject.
     */
    var barcode: String = ""
    var objParentCode: String = ""
    var objParentAdrCode: String = ""
    /**
     * Elapsed-realtime timestamp of the last save attempt, used by the three-second guard on the
     * add button.
     */
    private var mLastClickTime: Long = 0
    /**
     * Filled by getLocation. The two Location fields keep the latest fix from each provider, and
     * the listener fields let getLocation and onDestroy unregister the listeners they registered.
     */
    private var hasGps: Boolean = false
    private var hasNetwork: Boolean = false
    private var locationGps: Location? = null
    private var locationNetwork: Location? = null
    lateinit var locationManager: LocationManager
    private var gpsListener: LocationListener? = null
    private var networkListener: LocationListener? = null

    //Freefields Datetime
    var freeFieldTime = Calendar.getInstance()
    /**
     * The free-field EditText whose picker is open. onDateSet and onTimeSet write the formatted
     * result into it, so it has to be set before the picker is shown.
     */
    private var temporaryEt: EditText? = null

    /**
     * The only value the shown code assigns is "freefield". The date and time callbacks ignore
     * results when it holds anything else, including null.
     */
    var selectedPicker: String? = null

    /**
     * The init calls must run after setContentView because they all look up views.
     * initExtraFreefields gives the dynamic rows their val_value_N ids, and addNewObjectClicked
     * later finds the rows by those ids. Each extra is cast to String, so a non-string value under
     * one of these keys throws a ClassCastException.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_object)

        // The builder's storage options come from the getImageCopyToExternalStorage and
        // getImageStorageDir extensions. Because several images can be picked at once,
        // onActivityResult may call onPhotoReturned more than once, and the last photo overwrites
        // the image values of the earlier ones.
        easyImage = EasyImage.Builder(this)
                .setCopyImagesToPublicGalleryFolder(getImageCopyToExternalStorage())
                .setFolderName(getImageStorageDir())
                // Allow multiple picking
                .allowMultiple(true)
                .build()

        initDateFields()
        initFreeFields()
        initExtraFreefields()
        initOnClickListeners()
        initSwitch()

        val extras = intent.extras
        extras?.let {
            // A scanned barcode fills both the object code and the serial number. Both fields stay
            // editable.
            it.get("barcode")?.let {
                barcode = it as String
                findViewById<EditText>(R.id.objectCode).setText(barcode)
                findViewById<EditText>(R.id.objectSerialnumber).setText(barcode)
            }
            // A given parent code is locked into the parent field and the parent block is shown.
            // The field's click listener still exists, but a disabled view does not receive
            // clicks, so the search dialog cannot replace the code.
            it.get("objParentCode")?.let {
                objParentCode = it as String
                findViewById<EditText>(R.id.parentObject).setText(objParentCode)
                findViewById<LinearLayout>(R.id.objParentBlock).visibility = View.VISIBLE
                findViewById<EditText>(R.id.parentObject).isEnabled = false
            }
            it.get("objParentAdrCode")?.let {
                objParentAdrCode = it as String
            }
        }

        // The template button becomes visible only when at least one template is stored. Otherwise
        // it keeps whatever visibility the layout gives it.
        if (DatabaseHelper.getTemplateCount(this) > 0) {
            findViewById<Button>(R.id.useTemplateBtn).visibility = View.VISIBLE
        }
        // The screen closes after setup when the shared edit is absent. The save, filter and GPS
        // paths all dereference edit, so they must not be reachable without it.
        if(edit == null){
            finish()
        }
    }

    /**
     * Sets language for this activity
     */
    override fun attachBaseContext(newBase: Context) {
        //Change language here
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * locationManager is only assigned in getLocation, so the isInitialized check keeps this from
     * failing when no location was ever requested. Removing both listeners stops location updates
     * from arriving after the screen is gone.
     */
    override fun onDestroy() {
        if (::locationManager.isInitialized) {
            gpsListener?.let { locationManager.removeUpdates(it) }
            networkListener?.let { locationManager.removeUpdates(it) }
        }
        super.onDestroy()
    }

    private fun initOnClickListeners() {
        findViewById<Button>(R.id.addNewObjectBtn).setSafeOnClickListener{
            // The timestamp is taken after addNewObjectClicked returns, so a failed validation
            // also starts the three-second window. Example: an attempt that ends at 10050 ms
            // elapsed ignores a click at 12000 (a gap of 1950) but accepts one at 13100 (a gap of
            // 3050).
            if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
                return@setSafeOnClickListener
            }
            addNewObjectClicked()
            mLastClickTime = SystemClock.elapsedRealtime()
        }

        findViewById<TextView>(R.id.objectImage).setSafeOnClickListener{
            pickPhoto()
        }

        findViewById<EditText>(R.id.parentObject).setSafeOnClickListener{
            showObjectSearchDialog()
        }

        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener{
            finish()
        }

        findViewById<Button>(R.id.useTemplateBtn).setSafeOnClickListener{
            showTemplateDialog()
        }

        Helper.getCustomField(this,"obj_freefield_1")
    }

    /**
     * Turning the switch on shows the latitude and longitude rows. It asks where to take the
     * coordinates from only when edit.klant has both a non-empty latitude and a non-empty
     * longitude; otherwise it reads the device location at once. Turning the switch off only hides
     * the rows: the text in objLat and objLong stays and is still copied into newObject on save.
     */
    private fun initSwitch() {
        findViewById<SwitchCompat>(R.id.saveGPSCoordinates).setOnCheckedChangeListener { _, checked ->

            if (checked) {
                findViewById<LinearLayout>(R.id.objLatitudeBox).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.objLongitudeBox).visibility = View.VISIBLE
                findViewById<View>(R.id.gpsLatDivider).visibility = View.VISIBLE
                findViewById<View>(R.id.gpsLongDivider).visibility = View.VISIBLE

                if (edit.klant.latitude != "" && edit.klant.longitude != "") {
                    val dialogBuilder = AlertDialog.Builder(this)
                    dialogBuilder.setTitle(getString(R.string.add_gps_to_object))
                    dialogBuilder.setMessage(getString(R.string.choice_gps_coordinates_object))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.gps_from_client)) { _, _ ->
                                getGPSCustomer()
                            }
                            .setNegativeButton(getString(R.string.gps_from_current_location)) { _, _ ->
                                getGPSCurrentLocation()
                            }

                    val alert = dialogBuilder.create()
                    alert.show()
                } else {
                    getGPSCurrentLocation()
                }
            } else {
                findViewById<View>(R.id.gpsLatDivider).visibility = View.GONE
                findViewById<View>(R.id.gpsLongDivider).visibility = View.GONE
                findViewById<LinearLayout>(R.id.objLatitudeBox).visibility = View.GONE
                findViewById<LinearLayout>(R.id.objLongitudeBox).visibility = View.GONE
            }
        }
    }

    /**
     * Copies the stored strings unchanged. A null coordinate leaves that view as it was.
     */
    private fun getGPSCustomer() {
        edit.klant.latitude?.let { findViewById<TextView>(R.id.objLat).text = it }
        edit.klant.longitude?.let { findViewById<TextView>(R.id.objLong).text = it }
    }

    /**
     * Asks for fine location only when it is missing. A refusal does nothing, so the switch stays
     * on and the coordinate views keep their previous text.
     */
    private fun getGPSCurrentLocation() {
        //Get the current device location
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocation()
        } else {
            Nammu.askForPermission(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), object : PermissionCallback {
                override fun permissionGranted() {
                    getLocation()
                }

                override fun permissionRefused() {}
            })
        }
    }

    /**
     * A numbered free field is shown only when its configured label differs from the default
     * string resource, and that label becomes its title and hint. The hidden fields still exist,
     * and addNewObjectClicked reads all twenty of them. A hidden field therefore saves an empty
     * string, or any text a template put into it.
     */
    private fun initFreeFields() {
        //Show the free fields whose label differs from the default, using the label from settings
        if (Helper.getCustomField(this, "obj_freefield_1") != getString(R.string.obj_freefield_1)) {
            findViewById<LinearLayout>(R.id.freeField1Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField1).text = Helper.getCustomField(this, "obj_freefield_1")
            findViewById<EditText>(R.id.editFreeField1).hint = Helper.getCustomField(this, "obj_freefield_1")
        }

        if (Helper.getCustomField(this, "obj_freefield_2") != getString(R.string.obj_freefield_2)) {
            findViewById<LinearLayout>(R.id.freeField2Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField2).text = Helper.getCustomField(this, "obj_freefield_2")
            findViewById<EditText>(R.id.editFreeField2).hint = Helper.getCustomField(this, "obj_freefield_2")
        }

        if (Helper.getCustomField(this, "obj_freefield_3") != getString(R.string.obj_freefield_3)) {
            findViewById<LinearLayout>(R.id.freeField3Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField3).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField3).text = Helper.getCustomField(this, "obj_freefield_3")
            findViewById<EditText>(R.id.editFreeField3).hint = Helper.getCustomField(this, "obj_freefield_3")
        }

        if (Helper.getCustomField(this, "obj_freefield_4") != getString(R.string.obj_freefield_4)) {
            findViewById<LinearLayout>(R.id.freeField4Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField4).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField4).text = Helper.getCustomField(this, "obj_freefield_4")
            findViewById<EditText>(R.id.editFreeField4).hint = Helper.getCustomField(this, "obj_freefield_4")
        }

        if (Helper.getCustomField(this, "obj_freefield_5") != getString(R.string.obj_freefield_5)) {
            findViewById<LinearLayout>(R.id.freeField5Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField5).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField5).text = Helper.getCustomField(this, "obj_freefield_5")
            findViewById<EditText>(R.id.editFreeField5).hint = Helper.getCustomField(this, "obj_freefield_5")
        }

        if (Helper.getCustomField(this, "obj_freefield_6") != getString(R.string.obj_freefield_6)) {
            findViewById<LinearLayout>(R.id.freeField6Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField6).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField6).text = Helper.getCustomField(this, "obj_freefield_6")
            findViewById<EditText>(R.id.editFreeField6).hint = Helper.getCustomField(this, "obj_freefield_6")
        }

        if (Helper.getCustomField(this, "obj_freefield_7") != getString(R.string.obj_freefield_7)) {
            findViewById<LinearLayout>(R.id.freeField7Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField7).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField7).text = Helper.getCustomField(this, "obj_freefield_7")
            findViewById<EditText>(R.id.editFreeField7).hint = Helper.getCustomField(this, "obj_freefield_7")
        }

        if (Helper.getCustomField(this, "obj_freefield_8") != getString(R.string.obj_freefield_8)) {
            findViewById<LinearLayout>(R.id.freeField8Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField8).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField8).text = Helper.getCustomField(this, "obj_freefield_8")
            findViewById<EditText>(R.id.editFreeField8).hint = Helper.getCustomField(this, "obj_freefield_8")
        }

        if (Helper.getCustomField(this, "obj_freefield_9") != getString(R.string.obj_freefield_9)) {
            findViewById<LinearLayout>(R.id.freeField9Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField9).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField9).text = Helper.getCustomField(this, "obj_freefield_9")
            findViewById<EditText>(R.id.editFreeField9).hint = Helper.getCustomField(this, "obj_freefield_9")
        }

        if (Helper.getCustomField(this, "obj_freefield_10") != getString(R.string.obj_freefield_10)) {
            findViewById<LinearLayout>(R.id.freeField10Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField10).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField10).text = Helper.getCustomField(this, "obj_freefield_10")
            findViewById<EditText>(R.id.editFreeField10).hint = Helper.getCustomField(this, "obj_freefield_10")
        }

        if (Helper.getCustomField(this, "obj_freefield_11") != getString(R.string.obj_freefield_11)) {
            findViewById<LinearLayout>(R.id.freeField11Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField11).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField11).text = Helper.getCustomField(this, "obj_freefield_11")
            findViewById<EditText>(R.id.editFreeField11).hint = Helper.getCustomField(this, "obj_freefield_11")
        }

        if (Helper.getCustomField(this, "obj_freefield_12") != getString(R.string.obj_freefield_12)) {
            findViewById<LinearLayout>(R.id.freeField12Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField12).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField12).text = Helper.getCustomField(this, "obj_freefield_12")
            findViewById<EditText>(R.id.editFreeField12).hint = Helper.getCustomField(this, "obj_freefield_12")
        }

        if (Helper.getCustomField(this, "obj_freefield_13") != getString(R.string.obj_freefield_13)) {
            findViewById<LinearLayout>(R.id.freeField13Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField13).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField13).text = Helper.getCustomField(this, "obj_freefield_13")
            findViewById<EditText>(R.id.editFreeField13).hint = Helper.getCustomField(this, "obj_freefield_13")
        }

        if (Helper.getCustomField(this, "obj_freefield_14") != getString(R.string.obj_freefield_14)) {
            findViewById<LinearLayout>(R.id.freeField14Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField14).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField14).text = Helper.getCustomField(this, "obj_freefield_14")
            findViewById<EditText>(R.id.editFreeField14).hint = Helper.getCustomField(this, "obj_freefield_14")
        }

        if (Helper.getCustomField(this, "obj_freefield_15") != getString(R.string.obj_freefield_15)) {
            findViewById<LinearLayout>(R.id.freeField15Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField15).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField15).text = Helper.getCustomField(this, "obj_freefield_15")
            findViewById<EditText>(R.id.editFreeField15).hint = Helper.getCustomField(this, "obj_freefield_15")
        }

        if (Helper.getCustomField(this, "obj_freefield_16") != getString(R.string.obj_freefield_16)) {
            findViewById<LinearLayout>(R.id.freeField16Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField16).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField16).text = Helper.getCustomField(this, "obj_freefield_16")
            findViewById<EditText>(R.id.editFreeField16).hint = Helper.getCustomField(this, "obj_freefield_16")
        }

        if (Helper.getCustomField(this, "obj_freefield_17") != getString(R.string.obj_freefield_17)) {
            findViewById<LinearLayout>(R.id.freeField17Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField17).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField17).text = Helper.getCustomField(this, "obj_freefield_17")
            findViewById<EditText>(R.id.editFreeField17).hint = Helper.getCustomField(this, "obj_freefield_17")
        }

        if (Helper.getCustomField(this, "obj_freefield_18") != getString(R.string.obj_freefield_18)) {
            findViewById<LinearLayout>(R.id.freeField18Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField18).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField18).text = Helper.getCustomField(this, "obj_freefield_18")
            findViewById<EditText>(R.id.editFreeField18).hint = Helper.getCustomField(this, "obj_freefield_18")
        }

        if (Helper.getCustomField(this, "obj_freefield_19") != getString(R.string.obj_freefield_19)) {
            findViewById<LinearLayout>(R.id.freeField19Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField19).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField19).text = Helper.getCustomField(this, "obj_freefield_19")
            findViewById<EditText>(R.id.editFreeField19).hint = Helper.getCustomField(this, "obj_freefield_19")
        }

        if (Helper.getCustomField(this, "obj_freefield_20") != getString(R.string.obj_freefield_20)) {
            findViewById<LinearLayout>(R.id.freeField20Box).visibility = View.VISIBLE
            findViewById<View>(R.id.lineFreeField20).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleFreeField20).text = Helper.getCustomField(this, "obj_freefield_20")
            findViewById<EditText>(R.id.editFreeField20).hint = Helper.getCustomField(this, "obj_freefield_20")
        }
    }

    /**
     * Only installation, last-inspection and warranty dates are picked by the user; created and
     * modified are stamped with the current time in addNewObjectClicked. Each field opens its
     * picker on click, and its listener turns the result into formatted text in that field.
     */
    private fun initDateFields() {
        //Onclicklistener for datepicker
        findViewById<EditText>(R.id.objectInstallationDate).setOnClickListener { showInstallationDatePicker() }
        installationDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth -> onInstallationDateSet(year, monthOfYear, dayOfMonth) }

        //Onclicklistener for datepicker
        findViewById<EditText>(R.id.objectLastInspection).setOnClickListener { showLastInspectionDatePicker() }
        lastInspectionDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth -> onLastInspectionDateSet(year, monthOfYear, dayOfMonth) }

        //Onclicklistener for datepicker
        findViewById<EditText>(R.id.objectWarranty).setOnClickListener { showWarrantyDatePicker() }
        warrantyDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth -> onWarrantyDateSet(year, monthOfYear, dayOfMonth) }

    }

    /**
     * The picker opens on the day stored in installationCal. It is shown through the platform
     * fragmentManager with an empty tag, and the result comes back through installationDate.
     */
    private fun showInstallationDatePicker() {
        val datePickerDialog = DatePickerDialog.newInstance(
                installationDate,
                installationCal.get(Calendar.YEAR),
                installationCal.get(Calendar.MONTH),
                installationCal.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
        datePickerDialog.show(fragmentManager, "")

    }

    /**
     * monthOfYear follows Calendar.MONTH numbering, where 0 is January, so it is stored without
     * adjustment. The calendar keeps the choice for the next time the picker opens, and the field
     * shows it in originalDateFormat.
     */
    private fun onInstallationDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        installationCal.set(Calendar.YEAR, year)
        installationCal.set(Calendar.MONTH, monthOfYear)
        installationCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        findViewById<EditText>(R.id.objectInstallationDate).setText(originalDateFormat.format(installationCal.time))
    }

    /**
     * Works like the installation picker, but reads and writes inspectionCal and reports through
     * lastInspectionDate.
     */
    private fun showLastInspectionDatePicker() {
        val datePickerDialog = DatePickerDialog.newInstance(
                lastInspectionDate,
                inspectionCal.get(Calendar.YEAR),
                inspectionCal.get(Calendar.MONTH),
                inspectionCal.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
        datePickerDialog.show(fragmentManager, "")

    }

    /**
     * Stores the picked day in inspectionCal and shows it in the last-inspection field in
     * originalDateFormat.
     */
    private fun onLastInspectionDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        inspectionCal.set(Calendar.YEAR, year)
        inspectionCal.set(Calendar.MONTH, monthOfYear)
        inspectionCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        findViewById<EditText>(R.id.objectLastInspection).setText(originalDateFormat.format(inspectionCal.time))
    }

    /**
     * Works like the installation picker, but uses warrentyCal and reports through warrantyDate.
     */
    private fun showWarrantyDatePicker() {
        val datePickerDialog = DatePickerDialog.newInstance(
                warrantyDate,
                warrentyCal.get(Calendar.YEAR),
                warrentyCal.get(Calendar.MONTH),
                warrentyCal.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
        datePickerDialog.show(fragmentManager, "")
    }

    /**
     * Stores the picked day in warrentyCal and shows it in the warranty field in
     * originalDateFormat.
     */
    private fun onWarrantyDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        warrentyCal.set(Calendar.YEAR, year)
        warrentyCal.set(Calendar.MONTH, monthOfYear)
        warrentyCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        findViewById<EditText>(R.id.objectWarranty).setText(originalDateFormat.format(warrentyCal.time))
    }

    /**
     * Starts the template picker with request code 2. onActivityResult reads the selectedTemplate
     * extra from its result. The method returns true every time.
     */
    private fun showTemplateDialog(): Boolean {
        val i = Intent(this, AddTemplateDialog::class.java)
        startActivityForResult(i, 2)
        return true
    }

    /**
     * The container is emptied first, so calling this again after a template is applied rebuilds
     * the rows instead of adding more. A field with order 3 reads getVal_value_3 and gets the view
     * id R.id.val_value_3. If the getter is missing, or returns null (the cast to String then
     * throws), the catch ends the loop and no later fields get rows.
     */
    private fun initExtraFreefields() {
        findViewById<LinearLayout>(R.id.objectFreefields).removeAllViews()
        val fieldList = Helper.getFieldsForType(this, "OBJECT")
        try {
            for (field in fieldList) {
                val method = ObjectFreeField::class.java.getMethod("getVal_value_" + field.order)
                val value = method.invoke(objectFreeField) as String

                findViewById<LinearLayout>(R.id.objectFreefields).addView(addFreefieldDetail(field.name, getResId("val_value_" + field.order, R.id::class.java), value, field.type, field.values))
            }
        } catch (e: Exception) {
            Log.d("ObjPartError", e.message.toString())
        }
    }

    /**
     * Reads the static int field with this name from the given R class through reflection. Because
     * the field is static, the object passed to getInt is ignored. A missing name, or null (looked
     * up as ""), returns -1. findViewById(-1) finds nothing, and using that result in
     * addNewObjectClicked throws into its catch.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        try {
            val idField = c.getDeclaredField(resName ?: "")
            return idField.getInt(idField)
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
    }

    /**
     * Inflates one row, shows only the widget that matches the type, and gives that widget the id
     * passed in, so addNewObjectClicked can find it again through getResId. Because each field
     * order maps to its own R.id name, no two rows get the same id. A type not listed here gets no
     * widget set up.
     */
    private fun addFreefieldDetail(title: String, id: Int, value: String, type: String?, values: String?): View {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addView = layoutInflater.inflate(R.layout.object_freefield_row, null)

        var valueArray: Array<String>? = null
        if (values != null) {
            // Adds the "select option" label as entry 0 of the single-choice list. For example,
            // values "A;B" becomes [select option, A, B]. addNewObjectClicked treats that first
            // entry as no choice and saves an empty string for it.
            val valueList = (getString(R.string.select_option) + ";" + values).split(";")
            valueArray = valueList.toTypedArray()
        }

        when (type) {
            "TEXT" -> {
                val textView = addView.findViewById<TextView>(R.id.objectFreefieldTitle)
                val editText = addView.findViewById<EditText>(R.id.objectFreefieldEdit)
                editText.visibility = View.VISIBLE
                editText.hint = title
                editText.setText(value)
                textView.text = title

                editText.id = id
            }

            "NUMBER" -> {
                val textView = addView.findViewById<TextView>(R.id.objectFreefieldTitle)
                val editText = addView.findViewById<EditText>(R.id.objectFreefieldEditNumeric)
                editText.visibility = View.VISIBLE
                editText.setText(value)
                editText.hint = title
                textView.text = title

                editText.id = id
            }

            "DROPDOWN" -> {
                val textView = addView.findViewById<TextView>(R.id.objectFreefieldTitle)
                val spinner = addView.findViewById<Spinner>(R.id.objectFreefieldSpinner)
                spinner.visibility = View.VISIBLE
                textView.text = title

                // DROPDOWN fields need non-null values: without them the adapter is null, the !!
                // throws, and initExtraFreefields' catch stops building rows.
                val adapter = valueArray?.let { ArrayAdapter(this, R.layout.spinner_item_right, it) }
                adapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner.adapter = adapter
                // The stored value is matched exactly and case-sensitively against the options,
                // placeholder included. An empty value selects the placeholder.
                if (value != "") {
                    spinner.setSelection(valueArray!!.toList().indexOf(value))
                } else {
                    spinner.setSelection(0)
                }
                spinner.id = id
            }

            "DROPDOWN_MULTIPLE" -> {
                val textView = addView.findViewById<TextView>(R.id.objectFreefieldTitle)
                textView.visibility = View.VISIBLE
                textView.text = title

                val dropdownTextView = addView.findViewById<TextView>(R.id.objectFreeFieldTitleDropdown)
                var valueArrayDropdowns: Array<String> = arrayOf()
                if (values != null) {
                    // Splits on "; " when that occurs and on ";" otherwise. A single value with no
                    // separator gives a one-option list.
                    if (values.contains("; ")) {
                        valueArrayDropdowns = values.split("; ").toTypedArray()
                    } else if (values.contains(";")) {
                        valueArrayDropdowns = values.split(";").toTypedArray()
                    } else if (values.isNotEmpty()) {
                        valueArrayDropdowns = arrayOf(values)
                    }
                }

                if (valueArrayDropdowns.isNotEmpty()) {
                    // Removes any ';' left on the last option. For example, "A; B;" splits on "; "
                    // into [A, B;], and this step turns the last entry into B.
                    valueArrayDropdowns[valueArrayDropdowns.size - 1] = valueArrayDropdowns[valueArrayDropdowns.size - 1].replace(";", "")
                }

                // The saved value is split by the same rules as the option list, and a value with
                // no separator becomes a one-item list.
                var valueListDropdowns: Array<String> = arrayOf()
                if (!value.isNullOrEmpty()) {
                    if (value.contains("; ")) {
                        valueListDropdowns = value.split("; ").toTypedArray()
                    } else if (value.contains(";")) {
                        valueListDropdowns = value.split(";").toTypedArray()
                    } else {
                        val arrayList = ArrayList<String>()
                        arrayList.add(value)
                        valueListDropdowns = arrayList.toTypedArray()
                    }
                }

                if (valueListDropdowns.isNotEmpty()) {
                    valueListDropdowns[valueListDropdowns.size - 1] = valueListDropdowns[valueListDropdowns.size - 1].replace(";", "")
                }

                // Keeps the saved entries that are also options, compared case-sensitively, in
                // saved order. For example, saved "B;X" with options [A, B] gives "B", and X is
                // dropped because it is not an option.
                val checkedItems = ArrayList<String>()
                for (index in valueListDropdowns.indices) {
                    for (index2 in valueArrayDropdowns.indices) {
                        if (valueListDropdowns[index].equals(valueArrayDropdowns[index2], false)) {
                            checkedItems.add(valueListDropdowns[index])
                        }
                    }
                }

                val stb = StringBuilder()
                for (i in checkedItems.indices) {
                    stb.append(checkedItems[i])
                    if (i != checkedItems.size - 1) {
                        stb.append(";")
                    }
                }

                dropdownTextView.visibility = View.VISIBLE
                //Set values to selected values
                if(dropdownTextView.text.isNullOrEmpty()){
                    dropdownTextView.text = stb
                }
                dropdownTextView.id = id

                // An option starts ticked only if some saved entry equals it. The inner loop
                // writes false until it finds a match and then stops, so the final value is true
                // exactly when a match exists. With no saved value the array stays all false.
                val selectedList = BooleanArray(valueArrayDropdowns.size)
                val selectedItems = ArrayList<Int>()
                if (valueListDropdowns.isNotEmpty()) {
                    for(index in valueArrayDropdowns.indices){
                        for (index2 in valueListDropdowns.indices) {
                            if (valueArrayDropdowns[index].equals(valueListDropdowns[index2], false)) {
                                selectedList[index] = true
                                break
                            }
                            selectedList[index] = false
                        }
                    }
                }

                // The dialog writes each tick or untick straight into selectedList, and the OK
                // handler reads that array. savedList is a copy taken when the dialog opens, so
                // Cancel can undo the changes. selectedItems is rebuilt on OK, so its order while
                // ticking does not matter.
                dropdownTextView.setSafeOnClickListener {
                    val savedList = selectedList.copyOf()
                    val dialogBuilder = AlertDialog.Builder(this)
                    dialogBuilder.setTitle(getString(R.string.select_option))
                    dialogBuilder.setCancelable(false)
                        .setMultiChoiceItems(valueArrayDropdowns.map { it }.toTypedArray(),
                            selectedList) { _, which, isChecked ->
                            if (isChecked) {
                                // If user select a item then add it in selectedItems
                                selectedItems.add(which)
                                selectedItems.sort()
                            } else if (selectedItems.contains(which)) {
                                // If the item is in selectedItems then remove it.
                                selectedItems.remove(which)
                            }
                        }
                        .setPositiveButton(
                            "OK"
                        ) { dialogInterface, _ ->
                            val selectedItemsFinal = ArrayList<Int>()
                            // The result follows the order of the options, not the order of the
                            // clicks. With options [A, B, C], ticking C and then A gives "A;C".
                            // Unticking everything gives empty text. Helper.setChanged records
                            // that something changed.
                            for(index in selectedList.indices){
                                if(selectedList[index]){
                                    selectedItemsFinal.add(index)
                                }
                            }
                            selectedItems.clear()
                            selectedItems.addAll(selectedItemsFinal)
                            selectedItems.sort()
                            val stb = StringBuilder()
                            for (i in selectedItems.indices) {
                                stb.append(valueArrayDropdowns[selectedItems[i]])
                                if (i != selectedItems.size - 1) {
                                    stb.append(";")
                                }
                            }
                            if (stb.toString() == "") {
                                dropdownTextView.text = ""
                            } else {
                                dropdownTextView.text = stb.toString()
                            }
                            Helper.setChanged(this, "1")
                            dialogInterface.dismiss()
                        }
                        .setNegativeButton(
                            "Cancel"
                        ) { dialogInterface, _ ->
                            savedList.copyInto(selectedList)
                            dialogInterface.dismiss()
                        }

                    val dialog = dialogBuilder.create()
                    dialog.show()
                }
            }

            "DATE" -> {
                val textView = addView.findViewById<TextView>(R.id.objectFreefieldTitle)
                val editText = addView.findViewById<EditText>(R.id.objectFreefieldEdit)
                editText.visibility = View.VISIBLE
                if (value != "") {
                    editText.setText(value)
                } else {
                    editText.hint = title
                }
                textView.text = title
                editText.inputType = InputType.TYPE_NULL
                editText.isFocusable = false
                editText.setOnClickListener {
                    addFreefieldDetailDate(editText)
                }

                editText.id = id
            }

            "DATETIME" -> {
                val textView = addView.findViewById<TextView>(R.id.objectFreefieldTitle)
                val editText = addView.findViewById<EditText>(R.id.objectFreefieldEdit)
                editText.visibility = View.VISIBLE
                if (value != "") {
                    editText.setText(value)
                } else {
                    editText.hint = title
                }
                textView.text = title
                editText.inputType = InputType.TYPE_NULL
                editText.isFocusable = false
                editText.setOnClickListener {
                    addFreefieldDetailDateTime(editText)
                }

                editText.id = id
            }

            "CHECKBOX" -> {
                val textView = addView.findViewById<TextView>(R.id.objectFreefieldTitle)
                val checkBox = addView.findViewById<CheckBox>(R.id.objectFreeFieldCheckbox)
                textView.visibility = View.VISIBLE
                textView.text = title
                checkBox.visibility = View.VISIBLE
                checkBox.id = id

                //Set checkbox
                checkBox.buttonTintList = ColorStateList.valueOf(this.resources.getColor(R.color.outsmart_secondary))
                checkBox.isChecked = value == "1"
            }
        }
        return addView
    }

    /**
     * The target field is remembered before the picker opens, because the date comes back later
     * through onDateSet. The picker shows date only and opens on freeFieldTime.
     */
    private fun addFreefieldDetailDate(temporaryEt: EditText) {
        //Save edittext to set new time
        this.temporaryEt = temporaryEt
        DatePickerFragmentDialog.newInstance(DateTimeBuilder.newInstance()
                .withTime(false)
                .withTheme(R.style.PickersTheme)
                .withSelectedDate(freeFieldTime.timeInMillis))
                .show(supportFragmentManager, "DatePickerFragmentDialog")
        selectedPicker = "freefield"
    }

    /**
     * Same as addFreefieldDetailDate, but with a 24-hour time step. The result comes back through
     * onTimeSet as a combined date and time.
     */
    private fun addFreefieldDetailDateTime(temporaryEt: EditText) {
        //Save edittext to set new time
        this.temporaryEt = temporaryEt
        DatePickerFragmentDialog.newInstance(DateTimeBuilder.newInstance()
                .withTime(true)
                .with24Hours(true)
                .withTheme(R.style.PickersTheme)
                .withSelectedDate(freeFieldTime.timeInMillis))
                .show(supportFragmentManager, "DatePickerFragmentDialog")
        selectedPicker = "freefield"
    }

    /**
     * Reloads rawObjects and then filters it by edit.klant.debtorno. That same number is passed
     * both as the customer number and as the invoice number.
     */
    private fun getExistingObjects(): List<WorkorderObject> {
        setRawObjects()
        return filterObjects(this, rawObjects, edit.klant.debtorno, edit.klant.debtorno)
    }

    /**
     * rawObjects receives the objects stored for edit.klant's debtor number. allObjects changes
     * only when edit.opdrachtgever has a debtor number that differs from the klant's; it then
     * receives the objects for both numbers. Otherwise allObjects keeps its previous value.
     */
    fun setRawObjects() {
        val db: SQLiteDatabase? = DatabaseHelper.getInstance(this)?.readableDatabase

        edit?.let { edit ->
            edit.klant?.let {
                it.debtorno?.let { debtorno ->
                    db?.let {
                        DatabaseHelper.getObjects(it, MicroOrm(), debtorno)?.let {
                            rawObjects = it
                        }
                    }
                }
            }

            var objectsWithCustomer: List<WorkorderObject>? = null
            if (edit.klant != null) {
                edit.opdrachtgever?.let {
                    it.debtorno?.let { debtorno ->
                        if (edit.klant.debtorno != debtorno) {
                            db?.let {
                                objectsWithCustomer = DatabaseHelper.getObjectsWithCustomer(it, MicroOrm(), edit.klant.debtorno!!, debtorno)
                            }
                            objectsWithCustomer?.let {
                                allObjects = it
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An object passes only if its objDebiteurNummer is non-null and equals either number. When
     * parentObject is given, only objects whose objObjCode equals it are kept, and the configured
     * filters are skipped. Otherwise an object must pass every configured filter and, when filter
     * is given, its toString must contain filter, ignoring case.
     */
    private fun filterObjects(context: Context, rawObjects: List<WorkorderObject>?, customerDebtorNr: String?, customerDebtorNrInvoice: String?, filter: String? = null, parentObject: String? = null): MutableList<WorkorderObject> {
        val result = mutableListOf<WorkorderObject>()
        val objectFilterValues = Helper.getObjectFilterValues(context)

        rawObjects?.let { items ->
            for (myObject in items) {
                var found = false
                if ((myObject.objDebiteurNummer != null) && (myObject.objDebiteurNummer == customerDebtorNr || myObject.objDebiteurNummer == customerDebtorNrInvoice)) {
                    parentObject?.let {
                        if (myObject.objObjCode != null && myObject.objObjCode == it) {
                            result.add(myObject)
                        }
                    } ?: run {
                        //Check if object matches keys from filter, if not dont add object
                        if (matchObjectFilters(myObject, objectFilterValues)) {
                            filter?.let {
                                if (myObject.toString().toLowerCase().contains(filter.toLowerCase())) {
                                    found = true
                                }
                            } ?: run {
                                found = true
                            }
                            if (found) {
                                result.add(myObject)
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * An object passes only when every configured filter returns 1. A filter that throws counts as
     * 0, and an empty filter map passes every object.
     */
    private fun matchObjectFilters(myObject: WorkorderObject, filters: HashMap<String, String>): Boolean {
        var numberTrueCount = 0
        for (item in filters) {
            try {
                numberTrueCount += compareObject(item, myObject)
            } catch (e: Exception) {
            }
        }
        return filters.size == numberTrueCount
    }

    /**
     * Each listed key passes when the object's value contains the filter text, ignoring case. For
     * example, filter obj_brand "alp" matches brand "Alpha". Any key not listed here returns 0, so
     * it rejects every object. A null field throws at !!, and matchObjectFilters counts that as 0.
     */
    private fun compareObject(item: Map.Entry<String, String>, myObject: WorkorderObject): Int {
        // The address filter passes when the workorder has no address code. Otherwise it needs an
        // equal object address code, ignoring case.
        if (item.key == "obj_adr_code") {
            edit.adrCode?.let { adrCode ->
                if (adrCode.isNotEmpty()) {
                    myObject.objAdrCode?.toLowerCase()?.let {
                        if (it.equals(edit.adrCode, ignoreCase = true)) return 1
                    }
                }
            }
            if (edit.adrCode == null || edit.adrCode.isEmpty()) return 1
        } else {
            if (item.key == "obj_code") {
                if (myObject.objCode?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_description") {
                if (myObject.objDescription?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_type") {
                if (myObject.objType?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_model") {
                if (myObject.objModel?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_brand") {
                if (myObject.objBrand?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_serialnumber") {
                if (myObject.objSerialnumber?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_created") {
                if (myObject.objCreated?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_modified") {
                if (myObject.objModified?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_date_installation") {
                if (myObject.objDateInstallation?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_date_last_inspection") {
                if (myObject.objDateLastInspection?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_date_warranty_expires") {
                if (myObject.objDateWarrantyExpires?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_floor_level") {
                if (myObject.objFloorLevel?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_location") {
                if (myObject.objLocation?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_price") {
                if (myObject.objPrice?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_type") {
                if (myObject.objType?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_1") {
                if (myObject.objFreefield1?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_2") {
                if (myObject.objFreefield2?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_3") {
                if (myObject.objFreefield3?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_4") {
                if (myObject.objFreefield4?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_5") {
                if (myObject.objFreefield5?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_6") {
                if (myObject.objFreefield6?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_7") {
                if (myObject.objFreefield7?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_8") {
                if (myObject.objFreefield8?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_9") {
                if (myObject.objFreefield9?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_10") {
                if (myObject.objFreefield10?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_11") {
                if (myObject.objFreefield11?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_12") {
                if (myObject.objFreefield12?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_13") {
                if (myObject.objFreefield13?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_14") {
                if (myObject.objFreefield14?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_15") {
                if (myObject.objFreefield15?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_16") {
                if (myObject.objFreefield16?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_17") {
                if (myObject.objFreefield17?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_18") {
                if (myObject.objFreefield18?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_19") {
                if (myObject.objFreefield19?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
            if (item.key == "obj_freefield_20") {
                if (myObject.objFreefield20?.toLowerCase()!!.contains(item.value.toLowerCase())) {
                    return 1
                }
            }
        }
        return 0
    }

    /**
     * Request code 1 with fromForm set to 1. onActivityResult copies the objCode of the returned
     * selectedObject into the parent field.
     */
    private fun showObjectSearchDialog() {
        val i = Intent(this, ObjectSearchDialog::class.java)
        i.putExtra("fromForm", 1)
        startActivityForResult(i, 1)
    }

    /**
     * The save happens in two stages. The first stage copies every extra row into objectFreeField
     * through reflection and, when willSave holds, sends each value with UpdateObjectField. The
     * second stage builds newObject from the fixed fields and either sends it with AddObject when
     * a network is available or stores it with saveFields.
     */
    private fun addNewObjectClicked() {
        Log.d("OBJECTCLICK", "OBJ Add Newobject");

        val fieldList = Helper.getFieldsForType(this, "OBJECT")
        val methodParams = arrayOf(String::class.java)
        val typedCode = findViewById<EditText>(R.id.objectCode).text.toString()
        // Worked out once, before any field is read. It requires a non-empty description, no
        // lowercased match of the typed code in edit.workObjects, and no stored object with that
        // code in DatabaseHelper. These are the same checks the second stage uses to decide
        // whether to store the object.
        val willSave = findViewById<EditText>(R.id.objectDescription).text.toString() != "" && !edit.workObjects.contains(typedCode.lowercase(Locale.getDefault())) && DatabaseHelper.checkObjectExists(this, typedCode) != true
        try {
            for (field in fieldList) {
                // Looks up the String setter for this field's order, for example setVal_value_5
                // for order 5. getDeclaredMethod throws when there is no such setter, and that
                // ends the loop.
                val method = ObjectFreeField::class.java.getDeclaredMethod("setVal_value_" + field.order, *methodParams)

                if (field.type == "DROPDOWN") {
                    val spinner = findViewById<Spinner>(getResId("val_value_" + field.order, R.id::class.java))
                    // The placeholder at index 0 is saved as an empty string, so the label text
                    // never reaches the stored value.
                    if (spinner.selectedItem.toString() != getString(R.string.select_option)) {
                        method.invoke(objectFreeField, spinner.selectedItem.toString())
                        // UpdateObjectField keys each value by the object code as it is typed in
                        // at this moment, and it runs only when the save will pass the
                        // description and code checks.
                        if (willSave) UpdateObjectField(this).execute("val_value_" + field.order, spinner.selectedItem.toString(), findViewById<EditText>(R.id.objectCode).text.toString())
                    } else {
                        method.invoke(objectFreeField, "")
                        if (willSave) UpdateObjectField(this).execute("val_value_" + field.order, "", findViewById<EditText>(R.id.objectCode).text.toString())
                    }
                } else if (field.type == "DROPDOWN_MULTIPLE") {
                    val dropdownText = findViewById<TextView>(getResId("val_value_" + field.order, R.id::class.java))
                    method.invoke(objectFreeField, dropdownText.text.toString())
                    if (willSave) UpdateObjectField(this).execute("val_value_" + field.order, dropdownText.text.toString(), findViewById<EditText>(R.id.objectCode).text.toString())
                } else if (field.type == "CHECKBOX") {
                    val checkbox = findViewById<CheckBox>(getResId("val_value_" + field.order, R.id::class.java))
                    val value = if (checkbox.isChecked) "1" else "0"
                    method.invoke(objectFreeField, value)
                } else {
                    val editText = findViewById<EditText>(getResId("val_value_" + field.order, R.id::class.java))
                    method.invoke(objectFreeField, editText.text.toString())
                    if (willSave) UpdateObjectField(this).execute("val_value_" + field.order, editText.text.toString(), findViewById<EditText>(R.id.objectCode).text.toString())
                }
            }
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString())
        }

        // The description is the only required field. When it is empty, the field shows the
        // required error and nothing is saved.
        if (findViewById<EditText>(R.id.objectDescription).text.toString() != "") {
            newObject.objDebiteurNummer = edit.klant.debtorno
            newObject.objAdrCode = edit.adrCode
            newObject.objCode = findViewById<EditText>(R.id.objectCode).text.toString()
            newObject.objDescription = findViewById<EditText>(R.id.objectDescription).text.toString()
            newObject.objBrand = findViewById<EditText>(R.id.objectBrand).text.toString()
            newObject.objModel = findViewById<EditText>(R.id.objectModel).text.toString()
            newObject.objSerialnumber = findViewById<EditText>(R.id.objectSerialnumber).text.toString()
            newObject.objFloorLevel = findViewById<EditText>(R.id.objectFloor).text.toString()
            newObject.objLocation = findViewById<EditText>(R.id.objectLocation).text.toString()
            newObject.objPrice = findViewById<EditText>(R.id.objectPrice).text.toString()
            // Both timestamps are taken from the clock at save time, so created and modified are
            // equal or a minute apart at most.
            newObject.objCreated = originalFormat.format(Calendar.getInstance().time)
            newObject.objModified = originalFormat.format(Calendar.getInstance().time)
            newObject.objDateInstallation = findViewById<EditText>(R.id.objectInstallationDate).text.toString()
            newObject.objDateLastInspection = findViewById<EditText>(R.id.objectLastInspection).text.toString()
            newObject.objDateWarrantyExpires = findViewById<EditText>(R.id.objectWarranty).text.toString()
            newObject.objObjCode = findViewById<EditText>(R.id.parentObject).text.toString()
            newObject.objectLatitude = findViewById<TextView>(R.id.objLat).text.toString()
            newObject.objectLongitude = findViewById<TextView>(R.id.objLong).text.toString()
            newObject.objType = findViewById<EditText>(R.id.objectType).text.toString()
            newObject.objFreefield1 = findViewById<EditText>(R.id.editFreeField1).text.toString()
            newObject.objFreefield2 = findViewById<EditText>(R.id.editFreeField2).text.toString()
            newObject.objFreefield3 = findViewById<EditText>(R.id.editFreeField3).text.toString()
            newObject.objFreefield4 = findViewById<EditText>(R.id.editFreeField4).text.toString()
            newObject.objFreefield5 = findViewById<EditText>(R.id.editFreeField5).text.toString()
            newObject.objFreefield6 = findViewById<EditText>(R.id.editFreeField6).text.toString()
            newObject.objFreefield7 = findViewById<EditText>(R.id.editFreeField7).text.toString()
            newObject.objFreefield8 = findViewById<EditText>(R.id.editFreeField8).text.toString()
            newObject.objFreefield9 = findViewById<EditText>(R.id.editFreeField9).text.toString()
            newObject.objFreefield10 = findViewById<EditText>(R.id.editFreeField10).text.toString()
            newObject.objFreefield11 = findViewById<EditText>(R.id.editFreeField11).text.toString()
            newObject.objFreefield12 = findViewById<EditText>(R.id.editFreeField12).text.toString()
            newObject.objFreefield13 = findViewById<EditText>(R.id.editFreeField13).text.toString()
            newObject.objFreefield14 = findViewById<EditText>(R.id.editFreeField14).text.toString()
            newObject.objFreefield15 = findViewById<EditText>(R.id.editFreeField15).text.toString()
            newObject.objFreefield16 = findViewById<EditText>(R.id.editFreeField16).text.toString()
            newObject.objFreefield17 = findViewById<EditText>(R.id.editFreeField17).text.toString()
            newObject.objFreefield18 = findViewById<EditText>(R.id.editFreeField18).text.toString()
            newObject.objFreefield19 = findViewById<EditText>(R.id.editFreeField19).text.toString()
            newObject.objFreefield20 = findViewById<EditText>(R.id.editFreeField20).text.toString()
            // The address code was set from edit.adrCode above and is replaced here by the
            // parent's address code whenever a parent code came in through the intent.
            if (objParentCode != "") {
                newObject.objAdrCode = objParentAdrCode
            } else {
                newObject.objAdrCode = edit.adrCode
            }

            newObject.freeFields = objectFreeField


            // When online, a non-empty objImageString is moved into objImage and cleared, so the
            // JSON holds the image in objImage.
            if (isNetworkAvailable()) {
                newObject.objImageString?.let {
                    if (it.isNotEmpty()) {
                        newObject.objImage = it
                        newObject.objImageString = null
                    }
                }
            }

            // Two duplicate checks: a lowercased lookup in edit.workObjects shows a toast, and a
            // stored object with the same code shows a blocking dialog. In both cases the screen
            // stays open for changes.
            val existingObjects = edit.workObjects
            if (!existingObjects.contains(newObject.objCode.toString().lowercase(Locale.getDefault()))) {
                val objectJson = Gson().toJson(newObject)
                if (DatabaseHelper.checkObjectExists(this, newObject.objCode) == true) {
                    val dialogBuilder = AlertDialog.Builder(this)
                    dialogBuilder.setTitle(getString(R.string.objectcode_exist_title))
                    dialogBuilder.setMessage(getString(R.string.objectcode_exist))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cyrebex_accept_error)) { dialog, _ ->
                            dialog.dismiss()
                        }

                    val alert = dialogBuilder.create()
                    alert.show()
                } else {
                    // The else branch has no braces, so it covers only saveFields. The two
                    // keyboard-hiding lines run after either branch. The boolean passed to
                    // AddObject is true when a parent code was supplied through the intent.
                    if (isNetworkAvailable()) {
                        if (objParentCode != "") {
                            AddObject(null, this, null, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectJson)
                        } else {
                            AddObject(null, this, null, false, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectJson)
                        }
                    } else
                    //Save fields in database
                        saveFields(newObject)

                    //Hide keyboard after addnewobject
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                    KeyboardUtils.hideKeyboard(this)
                }
            } else {
                Toast.makeText(this, getString(R.string.object_already_added), Toast.LENGTH_SHORT).show()
            }
        } else {
            findViewById<EditText>(R.id.objectDescription).error = getString(R.string.error_required)
        }
    }

    /**
     * Marks edit as changed, returns RESULT_OK to the caller and closes the screen. The Intent
     * only carries the result; it does not start WorksheetObjectsOverviewFragment.
     */
    fun objectSaved() {
        edit.setChanged(true, true, false, applicationContext)
        setResult(Activity.RESULT_OK, Intent(this, WorksheetObjectsOverviewFragment::class.java))
        finish()
    }

    /**
     * Marks the object as local. An empty code is replaced by RAND_ followed by a number from 1000
     * to 9999: Math.random() times 9000 truncates to 0..8999, and adding 1000 gives the range; for
     * example, 0.5 gives RAND_5500. The free fields are then stored under that final code, and the
     * code is added to edit.workObjects before the screen closes.
     */
    private fun saveFields(workorderObj: WorkorderObject) {
        workorderObj.localObject = 1
        val rand = (Math.random() * 9000).toInt() + 1000
        if (workorderObj.objCode == "") {
            workorderObj.objCode = "RAND_$rand"
        }

        val db = DatabaseHelper.getInstance(Injector.getApplicationContext())?.readableDatabase
        db?.let {
            DatabaseHelper.addObject(db, workorderObj)
        }

        workorderObj.freeFields?.let {
            db?.let {
                DatabaseHelper.updateObjectFreefields(it, workorderObj.objCode, workorderObj.freeFields!!)
            }
        }

        edit.workObjects.add(workorderObj.objCode)

        objectSaved()
    }

    /**
     * Turns a day-month-year string with hyphens into year-month-day. Text that does not parse
     * throws ParseException to the caller.
     */
    @Throws(ParseException::class)
    private fun reformatDate(date: String): String {
        val initDate = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(date)
        return SimpleDateFormat("yyyy-MM-dd").format(initDate.time)
    }

    /**
     * Returns true when the active network is connected. Otherwise it can show an anko alert with
     * its buttons tinted in the secondary colour, and then returns false.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        val conMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = conMgr.activeNetworkInfo
        if (activeNetwork != null && activeNetwork.isConnected)
            return true
        else {
            if (dialog) {
                val dialog = alert(getString(R.string.no_internet_message), "") {
                }.show() as android.app.AlertDialog
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.textColor = ContextCompat.getColor(dialog.context, R.color.outsmart_secondary)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.textColor = ContextCompat.getColor(dialog.context, R.color.outsmart_secondary)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.textColor = ContextCompat.getColor(dialog.context, R.color.outsmart_secondary)
            }
            return false
        }
    }

    /**
     * True only when there is an active network that reports itself connected. Both save decisions
     * and the image encoding depend on this check.
     */
    private fun isNetworkAvailable(): Boolean {
        val conMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = conMgr.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Locks the screen to its current orientation so it does not rotate while the chooser, camera
     * or gallery is open. Cancelling the chooser unlocks it at once. After a choice, the lock
     * stays until onPhotoReturned releases it, so an error or an empty pick leaves it locked.
     */
    private fun pickPhoto(): Boolean {
        //Disable rotation
        requestedOrientation = if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        val moreOptions = arrayOf(getString(R.string.picture_camera), getString(R.string.picture_gallery))
        val alertWithMoreOptions = AlertDialog.Builder(this)
            .setTitle(getString(R.string.picture_how_to_select))
            .setItems(moreOptions) { _, option ->
                when (option) {
                    0 -> onTakePhotoClicked()
                    1 -> onPickFromGaleryClicked()
                }
            }.create()
        alertWithMoreOptions.setCancelable(true)
        alertWithMoreOptions.setOnCancelListener {
            resetRotation()
        }
        alertWithMoreOptions.show()

        return true
    }

    /**
     * Up to API 28 the camera needs both camera and external-storage write permission; later
     * versions need only the camera. When permission is missing it is requested, and a grant opens
     * the camera while a refusal shows a toast.
     */
    private fun onTakePhotoClicked() {
        var hasCamera = true
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            hasCamera = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        } else{
            hasCamera = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        }
        if (hasCamera) {
            easyImage.openCameraForImage(this)
        }
        else{
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Nammu.askForPermission(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), object :
                    PermissionCallback {
                    override fun permissionGranted() {
                        easyImage.openCameraForImage(this@AddNewObjectDialog)
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(
                            this@AddNewObjectDialog,
                            getString(R.string.camera_permission_refused)
                        ).show()
                    }
                })
            } else{
                Nammu.askForPermission(this, arrayOf(Manifest.permission.CAMERA), object :
                    PermissionCallback {
                    override fun permissionGranted() {
                        easyImage.openCameraForImage(this@AddNewObjectDialog)
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(
                            this@AddNewObjectDialog,
                            getString(R.string.camera_permission_refused)
                        ).show()
                    }
                })
            }
        }
    }

    /**
     * The gallery is opened without a permission check here.
     */
    private fun onPickFromGaleryClicked() {
            easyImage.openGallery(this)
    }

    /**
     * Allows rotation to follow the sensor and the user's rotation setting again.
     */
    private fun resetRotation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /**
     * Shows the photo, encodes a full image and a thumbnail, optionally saves a copy, and stores
     * both encodings on newObject. When picking several files, each call overwrites the image
     * fields, so the last file wins.
     */
    private fun onPhotoReturned(photoFile: File, imageView: ImageView) {
        Picasso.get().load(photoFile).fit().centerCrop().into(imageView)
        findViewById<ImageView>(R.id.objectImageBlock).visibility = View.VISIBLE
        findViewById<TextView>(R.id.objectImage).visibility = View.GONE
        // imageBitmap is decoded at width 1440 and compressed into imageStream, which becomes
        // objImage. thumbnailBitmap is decoded at width 125 and compressed into thumbnailStream,
        // which becomes objThumbString.
        val thumbnailStream = ByteArrayOutputStream() //Thumbnail
        val imageBitmap = decodeSampledBitmapFromResource(photoFile.absolutePath, 1440)

        val imageStream = ByteArrayOutputStream() //Real image
        val thumbnailBitmap = decodeSampledBitmapFromResource(photoFile.absolutePath, 125)

        // JPEG quality is 90 for the full image and 80 for the thumbnail. The copy to external
        // storage uses the bitmap, not these bytes.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageStream) // Real bitmap string
        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbnailStream) // Thumbnail string

        // Save a copy to external storage when permitted
        val photoSaved: Boolean =
                if (writePermissionGranted) {
                    // Runs only when writePermissionGranted is set. A failure, or no permission,
                    // shows the failure toast but does not stop the photo from being stored on the
                    // object.
                    SaveExternalStorage().savePhotoToExternalStorage(this, UUID.randomUUID().toString(), imageBitmap)
                } else {
                    false
                }
        if (photoSaved) {
            Toast.makeText(this, "Photo saved succesfully", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Failed to save photo", Toast.LENGTH_SHORT).show()
        }

        // Base64.DEFAULT wraps the output with line breaks. The thumbnail keeps this encoding even
        // offline.
        newObject.objImage = Base64.encodeToString(imageStream.toByteArray(), Base64.DEFAULT)
        newObject.objThumbString = Base64.encodeToString(thumbnailStream.toByteArray(), Base64.DEFAULT)

        // With no network, objImage holds the photo's local path instead of the encoded image,
        // while objThumbString stays encoded.
        if (!isNetworkAvailable()) {
            //Save localpath
            newObject.objImage = photoFile.absolutePath
        }

        /*
        Enable rotation again
         */
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /**
     * Decodes the file at a power-of-two reduced size no narrower than newW, so a large photo does
     * not need its full-size bitmap in memory, then scales it so the width becomes newW while the
     * height is capped at 2000 pixels, and applies the EXIF rotation. Example: a 4000x3000 photo with newW
     * 1440 scales by 0.36 to 1440x1080; a 3000x4000 photo would reach 1920 high at 0.48, under the
     * cap, so it also stays at 0.48.
     */
    private fun decodeSampledBitmapFromResource(filePath: String, newW: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        options.inSampleSize = 1
        // Doubles the sample size while half of the current sampled width still reaches newW. A
        // 4000-wide photo with newW 1440 stops at 2 (4000/4 = 1000 is below 1440) and decodes 2000
        // wide. With newW 125, the same photo stops at 32 and decodes exactly 125 wide.
        while (options.outWidth / (options.inSampleSize * 2) >= newW) options.inSampleSize *= 2
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(filePath, options)

        val width = bitmap.width
        val height = bitmap.height

        // The scale is measured from the sampled bitmap, not the original. A 2000x1500 decode with
        // newW 1440 scales by 0.72 to 1440x1080.
        val oldScaleWidth = newW.toFloat() / width
        var scaleWidth = oldScaleWidth
        var scaleHeight = scaleWidth

        // When scaling to newW would make the image taller than 2000, the scale is set so the
        // height lands on exactly 2000 and the width falls below newW. A 3000x6000 photo decodes
        // at 1500x3000; 0.96 would give 2880 high, so the scale becomes 0.667, giving 1000x2000.
        if (height * oldScaleWidth > 2000) {
            scaleWidth = 2000.toFloat() / height
            scaleHeight = scaleWidth
        }
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        //Check rotation
        try {
            // Only the EXIF orientations 3, 6 and 8 add a rotation. Any other value, a missing
            // tag, or a read error leaves the image unrotated. The rotation is applied after the
            // scale, so the size checks above use the unrotated dimensions.
            val exif = ExifInterface(filePath)
            val orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION)

            when (orientString) {
                "3"  -> matrix.postRotate(180f)
                "6" -> matrix.postRotate(90f)
                "8" -> matrix.postRotate(270f)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(
            bitmap, 0, 0, width, height, matrix, false
        )
    }


    /**
     * Request code 1 returns the parent object and request code 2 returns a template. Every
     * result, including these two, is then passed to EasyImage, which acts only on its own
     * requests. Request 1 expects data that carries selectedObject; otherwise the non-null cast
     * throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val selectedObject = data?.getSerializableExtra("selectedObject") as WorkorderObject
            findViewById<EditText>(R.id.parentObject).setText(selectedObject.objCode)
        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            val objectCode = data?.getStringExtra("selectedTemplate")

            if (objectCode != null && objectCode != "") {
                DatabaseHelper.getObjectByCode(objectCode, this)?.let {
                    prefillFieldsFromTemplate(it)
                }
                // Runs after prefillFieldsFromTemplate has replaced objectFreeField, so the
                // rebuilt rows show the template's values. Reversing the two calls would rebuild
                // the rows from the old values.
                initExtraFreefields()
            }
        }

        easyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
                //Handle the images
                for (file in imageFiles) {
                    onPhotoReturned(file.file, findViewById(R.id.objectImageBlock))
                }
            }

            override fun onImagePickerError(error: Throwable, source: MediaSource) {
                //Some error handling
                Log.d("ErrorFoto", error.message.toString())
            }
        })
    }

    /**
     * Handles a date-only free-field result. It stores the date in the shared calendar and writes
     * it into the remembered field in originalDateFormat.
     */
    override fun onDateSet(date: Long) {
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = date
            temporaryEt?.setText(originalDateFormat.format(freeFieldTime.time))
        }
    }

    /**
     * Handles a date-and-time free-field result. It uses dateWithTime, ignores timeOnly, and
     * writes the value in originalFormat.
     */
    override fun onTimeSet(timeOnly: Long, dateWithTime: Long) {
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = dateWithTime
            temporaryEt?.setText(originalFormat.format(freeFieldTime.time))
        }
    }

    /**
     * Copies the template's image fields and shows its image when getObjImage() is not empty. It
     * fills every fixed field except code, parent and coordinates. Date texts are replaced but the
     * picker calendars are not, so the pickers still open on their earlier days. The extra
     * free-field values are loaded by the template's code.
     */
    private fun prefillFieldsFromTemplate(template: WorkorderObject) {
        if(template.getObjImage() != ""){
            Picasso.get().load(template.getObjImage()).fit().centerInside().into(findViewById<ImageView>(R.id.objectImageBlock))
            findViewById<TextView>(R.id.objectImage).visibility = View.GONE
            newObject.objImage = template.objImage
            newObject.objImageString = template.objImageString
            newObject.objThumbString = template.objThumbString
        }
        findViewById<EditText>(R.id.objectDescription).setText(template.objDescription)
        findViewById<EditText>(R.id.objectBrand).setText(template.objBrand)
        findViewById<EditText>(R.id.objectModel).setText(template.objModel)
        findViewById<EditText>(R.id.objectSerialnumber).setText(template.objSerialnumber)
        findViewById<EditText>(R.id.objectFloor).setText(template.objFloorLevel)
        findViewById<EditText>(R.id.objectLocation).setText(template.objLocation)
        findViewById<EditText>(R.id.objectPrice).setText(template.objPrice)
        findViewById<EditText>(R.id.objectInstallationDate).setText(template.objDateInstallation)
        findViewById<EditText>(R.id.objectLastInspection).setText(template.objDateLastInspection)
        findViewById<EditText>(R.id.objectWarranty).setText(template.objDateWarrantyExpires)

        findViewById<EditText>(R.id.objectType).setText(template.objType)
        findViewById<EditText>(R.id.editFreeField1).setText(template.objFreefield1)
        findViewById<EditText>(R.id.editFreeField2).setText(template.objFreefield2)
        findViewById<EditText>(R.id.editFreeField3).setText(template.objFreefield3)
        findViewById<EditText>(R.id.editFreeField4).setText(template.objFreefield4)
        findViewById<EditText>(R.id.editFreeField5).setText(template.objFreefield5)
        findViewById<EditText>(R.id.editFreeField6).setText(template.objFreefield6)
        findViewById<EditText>(R.id.editFreeField7).setText(template.objFreefield7)
        findViewById<EditText>(R.id.editFreeField8).setText(template.objFreefield8)
        findViewById<EditText>(R.id.editFreeField9).setText(template.objFreefield9)
        findViewById<EditText>(R.id.editFreeField10).setText(template.objFreefield10)
        findViewById<EditText>(R.id.editFreeField11).setText(template.objFreefield11)
        findViewById<EditText>(R.id.editFreeField12).setText(template.objFreefield12)
        findViewById<EditText>(R.id.editFreeField13).setText(template.objFreefield13)
        findViewById<EditText>(R.id.editFreeField14).setText(template.objFreefield14)
        findViewById<EditText>(R.id.editFreeField15).setText(template.objFreefield15)
        findViewById<EditText>(R.id.editFreeField16).setText(template.objFreefield16)
        findViewById<EditText>(R.id.editFreeField17).setText(template.objFreefield17)
        findViewById<EditText>(R.id.editFreeField18).setText(template.objFreefield18)
        findViewById<EditText>(R.id.editFreeField19).setText(template.objFreefield19)
        findViewById<EditText>(R.id.editFreeField20).setText(template.objFreefield20)

        DatabaseHelper.getObjectFreefieldsByCode(this, template.objCode)?.let {
            template.freeFields = it
            objectFreeField = it
        }
    }

    /**
     * Unregisters any earlier listeners first, so turning the switch on repeatedly does not stack
     * registrations. With both providers off, it opens the location settings and writes nothing.
     * Each enabled provider is asked for updates every 5000 ms with no minimum distance, and its
     * last known fix is used straight away.
     */
    private fun getLocation() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        hasNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        gpsListener?.let { locationManager.removeUpdates(it) }
        networkListener?.let { locationManager.removeUpdates(it) }
        if (!hasGps && !hasNetwork) {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } else {
            if (hasGps) {
                Log.d("CodeAndroidLocation", "hasGps")
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0F, object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        locationGps = location
                        // The GPS listener removes itself after the first fix. The network
                        // listener stays registered until the screen is destroyed.
                        locationManager.removeUpdates(this)
                    }

                    override fun onProviderDisabled(provider: String) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                }.also { gpsListener = it })

                val localGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (localGpsLocation != null)
                    locationGps = localGpsLocation
            }
            if (hasNetwork) {
                Log.d("CodeAndroidLocation", "hasGps")
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0F, object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        locationNetwork = location
                    }

                    override fun onProviderDisabled(provider: String) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                }.also { networkListener = it })
                val localNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (localNetworkLocation != null)
                    locationNetwork = localNetworkLocation
            }


            // The views are filled only here, and only when both providers already have a fix.
            // Later fixes update the fields but not the views. The fix with the smaller accuracy
            // radius wins: GPS accuracy 12 against network accuracy 30 uses GPS. When only one fix
            // exists, the coordinate views are left unchanged.
            if (locationGps != null && locationNetwork != null) {
                if (locationGps!!.accuracy > locationNetwork!!.accuracy) {
                    findViewById<TextView>(R.id.objLat).text = locationNetwork!!.latitude.toString()
                    findViewById<TextView>(R.id.objLong).text = locationNetwork!!.longitude.toString()
                } else {
                    findViewById<TextView>(R.id.objLat).text = locationGps!!.latitude.toString()
                    findViewById<TextView>(R.id.objLong).text = locationGps!!.longitude.toString()

                }

            }

        }
    }

}
