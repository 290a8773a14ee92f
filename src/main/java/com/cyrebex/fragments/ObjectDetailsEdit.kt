package com.cyrebex.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.extensions.imageCopyToExternalStorage
import com.cyrebex.extensions.imageStorageDir
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import pl.aprilapps.easyphotopicker.EasyImage

class ObjectDetailsEdit : Fragment(), DatePickerCallback, TimePickerCallback, MultiPaneActivity.OnBackPressedListener {
    var isMultiPane: Boolean = false
    var selectedItem: WorkorderObject? = null
    var installationDate: DatePickerDialog.OnDateSetListener? = null
    var modifiedDate: DatePickerDialog.OnDateSetListener? = null
    var lastInspectionDate: DatePickerDialog.OnDateSetListener? = null
    var warrantyDate: DatePickerDialog.OnDateSetListener? = null
    private var valid: Boolean = true
    private var installationCal: Calendar = Calendar.getInstance()
    private var modifiedCal: Calendar = Calendar.getInstance()
    private var inspectionCal: Calendar = Calendar.getInstance()
    private var warrentyCal: Calendar = Calendar.getInstance()
    var originalDateFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
    var rawObjects: List<WorkorderObject> = emptyList()
    var allObjects: List<WorkorderObject> = emptyList()
    var objImage: String? = ""
    var originalDateFormatWithTime: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var originalFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")
    var selectedPicker: String? = null
    var isFlow: Boolean = false
    private var negativeAllowed: Boolean = false
    private var temporaryEt: EditText? = null
    private var easyImage: EasyImage? = null
    private var viewHolder: View? = null
    private var objectLocationLat: Double? = 0.0
    private var objectLocationLong: Double? = 0.0
    private var objectFreeField: ObjectFreeField = ObjectFreeField()
    var freeFieldTime = Calendar.getInstance()

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The client is created here because it needs a context, and onAttach runs before onResume
        // starts the updates.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize the location request with high accuracy
        createLocationRequest()

        // Initialize the location callback to keep the latest location
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // When a batch holds several locations, each one overwrites the last, so only the
                // final location in the result is kept.
                for (location in locationResult.locations) {
                    updateLocationUI(location)
                }
            }
        }
        if (savedInstanceState != null) {
            // The saved object is read first; if arguments are still present they replace it in
            // the block below.
            selectedItem = savedInstanceState.get("SELECTED_OBJECT") as WorkorderObject
        }
        if (arguments != null) {
            selectedItem = requireArguments().getSerializable("selectedItem") as WorkorderObject
            negativeAllowed = requireArguments().getBoolean("negative")
            objImage = requireArguments().getString("imageUrl")
            // Clearing the arguments matters for recreation: afterwards only the saved-state copy
            // of the selected object is restored, so edits kept in SELECTED_OBJECT are not
            // overwritten by the object first passed in.
            arguments = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment counts as part of a workflow when it is hosted by either workflow activity.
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



    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        // Without MainActivity.edit there is nothing to edit, so the host activity is closed and
        // none of the fields are set up.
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
            activity?.onBackPressed()
        }
        // The view is stored only after every init step has run, and not at all when the activity
        // is being finished above.
        viewHolder = v
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The current object, with any edits applied to it, is what onCreate restores after
        // recreation.
        outState.putSerializable("SELECTED_OBJECT", selectedItem)
    }


    override fun onResume() {
        super.onResume()
        // Updates run only while the fragment is resumed. onPause removes the same callback, so
        // the two calls must stay paired.
        startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    private fun createLocationRequest() {
        locationRequest = LocationRequest.create().apply {
            // Updates are requested every 10 s (10000 ms), and are accepted as often as every 5 s.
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

    private fun setLocationToObject() {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(context, getString(R.string.turn_on_location), Toast.LENGTH_SHORT).show()
            // The switch is reset so it does not show coordinates as saved while GPS is off.
            requireView().findViewById<SwitchCompat>(R.id.saveGPSCoordinates).isChecked = false
        } else {
            // A coordinate of exactly 0.0 is treated as "no fix received yet", since both fields
            // start at 0.0. Until a location arrives the latitude and longitude texts keep their
            // previous content.
            if (objectLocationLat != 0.0 && objectLocationLong != 0.0) {
                requireView().findViewById<TextView>(R.id.objectLat).text = objectLocationLat.toString()
                requireView().findViewById<TextView>(R.id.objectLong).text = objectLocationLong.toString()
            }
        }
    }


    private fun startLocationUpdates() {
        // Either fine or coarse permission is enough. Updates are requested only if at least one
        // of them is granted.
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
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }


    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun initDateFields() {
        requireView().findViewById<EditText>(R.id.objectInstallationDate).setOnClickListener {
            // The dialog reads installationDate when it is clicked, not when this listener is set.
            // The field is assigned further down in this method, so it is already in place by the
            // time a user can tap.
            val dpd: DatePickerDialog = DatePickerDialog.newInstance(installationDate,
                    installationCal.get(Calendar.YEAR),
                    installationCal.get(Calendar.MONTH),
                    installationCal.get(Calendar.DAY_OF_MONTH))
            dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))
            dpd.show(activity?.fragmentManager,"")
        }

        installationDate = DatePickerDialog.OnDateSetListener { dialog, year, monthOfYear, dayOfMonth ->
            installationCal.set(Calendar.YEAR, year)
            // Calendar.MONTH is zero-based, and the picker's monthOfYear is passed through
            // unchanged, so no offset is applied here.
            installationCal.set(Calendar.MONTH, monthOfYear)
            installationCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // The result is shown as day-month-year with dashes, using originalDateFormat. The
            // calendar keeps the picked day, so the next dialog opens on it.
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

}
