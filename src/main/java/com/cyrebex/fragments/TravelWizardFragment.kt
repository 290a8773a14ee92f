/*
 * Shows a dialog where the user picks a start and an end address and gets a travel distance
 * between them. The positive button passes that distance on through TravelWizardCallback, along
 * with a description built from both addresses. Each end can be filled in four ways: by typing
 * with Places suggestions, by radio buttons that copy stored addresses from MainActivity.helper or
 * MainActivity.edit, by a list of today's addresses from DatabaseHelper, or by the device location
 * reverse geocoded through Geocoder. Most of these paths end in calculateDistance, which hands
 * both strings to GetTravelKilometers together with travelWizardResult, the field the positive
 * button reads. setParentActivity must be called before onCreate, because onCreate takes the
 * callback from parentActivity.
 */
package com.cyrebex.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place as GooglePlace
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.cyrebex.R
import com.cyrebex.activities.AddHoursActivity
import com.cyrebex.activities.AddHoursTempActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.GetTravelKilometers
import com.cyrebex.custom.InstantAutoComplete
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.LocationHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.interfaces.TravelWizardCallback

import `in`.madapps.placesautocomplete.PlaceAPI
import `in`.madapps.placesautocomplete.adapter.PlacesAutoCompleteAdapter
import `in`.madapps.placesautocomplete.model.Place

import java.io.IOException
import java.util.Arrays
import java.util.Locale

/**
 * The fragment is itself the listener, so the eight stored-address radio buttons share
 * onCheckedChanged; the current-location and today's-addresses buttons use their own lambdas
 * instead.
 */
class TravelWizardFragment : AppCompatDialogFragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private lateinit var travelWizardCalculateBtn: Button
    private lateinit var travelWizardResult: EditText
    private lateinit var travelWizardFrom: AutoCompleteTextView
    private lateinit var travelWizardTo: AutoCompleteTextView
    private lateinit var travel_wizard_to_company: RadioButton
    private lateinit var travel_wizard_to_klant: RadioButton
    private lateinit var travel_wizard_to_opdrachtgever: RadioButton
    private lateinit var travel_wizard_from_company: RadioButton
    private lateinit var travel_wizard_from_klant: RadioButton
    private lateinit var travel_wizard_from_opdrachtgever: RadioButton
    private lateinit var travel_wizard_to_addresses_today: RadioButton
    private lateinit var travel_wizard_from_addresses_today: RadioButton
    private lateinit var travel_wizard_to_addresses_spinner: InstantAutoComplete
    private lateinit var travel_wizard_from_addresses_spinner: InstantAutoComplete
    private lateinit var travel_wizard_from_employee: RadioButton
    private lateinit var travel_wizard_to_employee: RadioButton
    private lateinit var travel_wizard_from_current_location: RadioButton
    private lateinit var travel_wizard_to_current_location: RadioButton
    private lateinit var progressbar_from: ProgressBar
    private lateinit var progressbar_to: ProgressBar
    protected var mGoogleApiClient: GoogleApiClient? = null
    private lateinit var placesClient: PlacesClient
    /**
     * Receives the description and distance when the positive button is pressed; it stays null
     * when no parent activity was set, and then nothing is passed on.
     */
    private var callback: TravelWizardCallback? = null
    /**
     * Set through setParentActivity; it is the only source of parentActivity and so of callback.
     */
    private var addHoursActivity: AddHoursActivity? = null
    /**
     * Set through setTempParentActivity and exposed as parentTempActivity; onCreate doesn't read
     * it, so it never becomes the callback.
     */
    private var addHoursTempActivity: AddHoursTempActivity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The nullable cast turns a missing parent activity into a null callback. A parent that
        // doesn't implement TravelWizardCallback throws, and the exception is rethrown with its
        // own message.
        try {
            callback = parentActivity as TravelWizardCallback?
        } catch (e: ClassCastException) {
            throw ClassCastException("Calling fragment must implement DialogClickListener interface")
        }
        // Places has to be initialized with the key before createClient, and placesClient must
        // exist before the suggestion handlers set up in onCreateDialog can run a lookup.
        Places.initialize(requireActivity(), getString(R.string.google_maps_key_2))
        placesClient = Places.createClient(requireActivity())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        // Inflated without a parent because the view goes to the AlertDialog builder below rather
        // than into a container.
        val v: View = inflater.inflate(R.layout.fragment_travel_wizard, null, false)
        travelWizardFrom = v.findViewById<AutoCompleteTextView>(R.id.travel_wizard_from)
        travelWizardTo = v.findViewById<AutoCompleteTextView>(R.id.travel_wizard_to)
        travelWizardCalculateBtn = v.findViewById<Button>(R.id.travel_wizard_button_calculate)
        travelWizardResult = v.findViewById<EditText>(R.id.travel_wizard_result)
        travel_wizard_from_company = v.findViewById<RadioButton>(R.id.travel_wizard_from_company)
        travel_wizard_from_employee = v.findViewById<RadioButton>(R.id.travel_wizard_from_employee)
        travel_wizard_from_klant = v.findViewById<RadioButton>(R.id.travel_wizard_from_klant)
        travel_wizard_from_opdrachtgever = v.findViewById<RadioButton>(R.id.travel_wizard_from_opdrachtgever)
        travel_wizard_to_company = v.findViewById<RadioButton>(R.id.travel_wizard_to_company)
        travel_wizard_to_employee = v.findViewById<RadioButton>(R.id.travel_wizard_to_employee)
        travel_wizard_to_klant = v.findViewById<RadioButton>(R.id.travel_wizard_to_klant)
        travel_wizard_to_opdrachtgever = v.findViewById<RadioButton>(R.id.travel_wizard_to_opdrachtgever)
        travel_wizard_from_current_location = v.findViewById<RadioButton>(R.id.travel_wizard_from_current_location)
        travel_wizard_to_current_location = v.findViewById<RadioButton>(R.id.travel_wizard_to_current_location)
        travel_wizard_to_addresses_today = v.findViewById<RadioButton>(R.id.travel_wizard_to_addresses_today)
        travel_wizard_from_addresses_today = v.findViewById<RadioButton>(R.id.travel_wizard_from_addresses_today)
        progressbar_from = v.findViewById<ProgressBar>(R.id.progressbar_from)
        progressbar_to = v.findViewById<ProgressBar>(R.id.progressbar_to)
        travel_wizard_to_addresses_spinner = v.findViewById<InstantAutoComplete>(R.id.travel_wizard_to_addresses_spinner)
        travel_wizard_from_addresses_spinner = v.findViewById<InstantAutoComplete>(R.id.travel_wizard_from_addresses_spinner)
        // One PlaceAPI instance feeds both suggestion adapters.
        val placeAPI: PlaceAPI = PlaceAPI.Builder().apiKey(getString(R.string.google_maps_key_2)).build(requireActivity())
        travelWizardFrom.setAdapter(PlacesAutoCompleteAdapter(requireActivity(), placeAPI))
        travelWizardTo.setAdapter(PlacesAutoCompleteAdapter(requireActivity(), placeAPI))
        // A picked suggestion carries only a place id. fetchPlace looks up the full record, and
        // the success listener replaces the field text with its formatted address.
        travelWizardFrom.setOnItemClickListener(AdapterView.OnItemClickListener { adapterView: AdapterView<*>, view: View?, i: Int, id: Long ->
            val prediction: Place = adapterView.getItemAtPosition(i) as Place
            val placesFields: List<GooglePlace.Field> = listOf<GooglePlace.Field>(
                GooglePlace.Field.ID,
                GooglePlace.Field.NAME,
                GooglePlace.Field.ADDRESS,
                GooglePlace.Field.ADDRESS_COMPONENTS
            )
            // Of the requested fields, only ADDRESS is read in the success listener.
            val placeReq = FetchPlaceRequest.newInstance(prediction.id, placesFields)
            val task: Task<FetchPlaceResponse> = placesClient.fetchPlace(placeReq)
            task.addOnSuccessListener { fetchPlaceResponse: FetchPlaceResponse ->
                travelWizardFrom.setText(fetchPlaceResponse.place.address.toString())
            }.addOnFailureListener { e: Exception ->
                if (e is ApiException) {
                    // Only an ApiException clears the field and shows the toast; any other failure
                    // leaves whatever text the pick put in the field.
                    travelWizardFrom.setText("")
                    ToastHelper.makeText(activity, "Something went wrong fetching address")
                }
            }
        })
        // Same lookup as for the start field, but it writes into the end field.
        travelWizardTo.setOnItemClickListener(AdapterView.OnItemClickListener { adapterView: AdapterView<*>, view: View?, i: Int, id: Long ->
            val prediction: Place = adapterView.getItemAtPosition(i) as Place
            val placesFields: List<GooglePlace.Field> = listOf<GooglePlace.Field>(
                GooglePlace.Field.ID,
                GooglePlace.Field.NAME,
                GooglePlace.Field.ADDRESS,
                GooglePlace.Field.ADDRESS_COMPONENTS
            )
            val placeReq = FetchPlaceRequest.newInstance(prediction.id, placesFields)
            val task: Task<FetchPlaceResponse> = placesClient.fetchPlace(placeReq)
            task.addOnSuccessListener { fetchPlaceResponse: FetchPlaceResponse ->
                travelWizardTo.setText(fetchPlaceResponse.place.address.toString())
            }.addOnFailureListener { e: Exception ->
                if (e is ApiException) {
                    travelWizardTo.setText("")
                    ToastHelper.makeText(activity, "Something went wrong fetching address")
                }
            }
        })

        //Offer today's addresses as choices
        setAddressSpinner(travel_wizard_to_addresses_spinner, travelWizardTo)
        // Links each today's-addresses list to the travel field it fills when an entry is picked.
        setAddressSpinner(travel_wizard_from_addresses_spinner, travelWizardFrom)
        // The button runs calculateDistance, the only path that turns a coordinate pair into an
        // address before asking for the distance.
        travelWizardCalculateBtn.setSafeOnClickListener { calculateDistance() }
        // These eight buttons share onCheckedChanged, which fills the field of their side and
        // unchecks the other buttons of that side.
        travel_wizard_from_company.setOnCheckedChangeListener(this@TravelWizardFragment)
        travel_wizard_from_klant.setOnCheckedChangeListener(this@TravelWizardFragment)
        travel_wizard_from_opdrachtgever.setOnCheckedChangeListener(this@TravelWizardFragment)
        travel_wizard_to_company.setOnCheckedChangeListener(this@TravelWizardFragment)
        travel_wizard_to_klant.setOnCheckedChangeListener(this@TravelWizardFragment)
        travel_wizard_to_opdrachtgever.setOnCheckedChangeListener(this@TravelWizardFragment)
        travel_wizard_to_employee.setOnCheckedChangeListener(this@TravelWizardFragment)
        travel_wizard_from_employee.setOnCheckedChangeListener(this@TravelWizardFragment)
        // Runs on both checking and unchecking. Checking shows the progress bar and starts the
        // location lookup, which hides the bar again when it finishes or when permission is
        // refused.
        travel_wizard_from_current_location.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                progressbar_from.setVisibility(View.VISIBLE)
                getCurrentLocationWithPermission(progressbar_from, travelWizardFrom)
            }
            // A recalculation runs whenever at least one field has text; with only one field
            // filled, calculateDistance just shows the toast that from or to is not set.
            if (travelWizardFrom.getText().toString() == "" && travelWizardTo.getText().toString() == "") return@setOnCheckedChangeListener
            calculateDistance()
        }
        travel_wizard_to_current_location.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                progressbar_to.setVisibility(View.VISIBLE)
                getCurrentLocationWithPermission(progressbar_to, travelWizardTo)
            }
            // This recalculates right away with the field's current text; fillCurrentLocation
            // recalculates again once the location has filled the field in.
            if (travelWizardFrom.getText().toString() == "" && travelWizardTo.getText().toString() == "") return@setOnCheckedChangeListener
            calculateDistance()
        }
        // Only shows or hides the list; the travel field itself changes when an entry is picked,
        // through setAddressSpinner.
        travel_wizard_to_addresses_today.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                travel_wizard_to_addresses_spinner.visibility = View.VISIBLE
            } else {
                travel_wizard_to_addresses_spinner.visibility = View.GONE
            }
            if (travelWizardFrom.getText().toString() == "" && travelWizardTo.getText().toString() == "") return@setOnCheckedChangeListener
            calculateDistance()
        }
        // Mirror of the end-side handler, for the start list.
        travel_wizard_from_addresses_today.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                travel_wizard_from_addresses_spinner.visibility = View.VISIBLE
            } else {
                travel_wizard_from_addresses_spinner.visibility = View.GONE
            }
            if (travelWizardFrom.getText().toString() == "" && travelWizardTo.getText().toString() == "") return@setOnCheckedChangeListener
            calculateDistance()
        }
        // The positive button passes on whatever travelWizardResult holds at the moment of the
        // click.
        val builder = AlertDialog.Builder(requireActivity())
            .setView(v)
            .setTitle(getString(R.string.travel_wizard_header))
            .setPositiveButton(getString(R.string.cyrebex_use)) { dialog, which ->
                if (mGoogleApiClient != null) {
                    mGoogleApiClient!!.stopAutoManage(requireActivity())
                    mGoogleApiClient!!.disconnect()
                }
                if (callback != null) {
                    // Built as the travel-time label, a space, then both field texts joined by " -
                    // ", e.g. label + " Main St 1, 1234, Town - Road 5, 5678, City".
                    var werkzaamheden: String =
                        "${getString(R.string.layers_SlidingWerkzaamheden_travel_time)} ${travelWizardFrom.text} - ${travelWizardTo.text}"
                    callback!!.setReisTijdValues(
                        werkzaamheden,
                        travelWizardResult.getText().toString()
                    )
                }
            }
            .setNegativeButton(getString(R.string.annuleren), null)
        // Cancel has no listener, so the dialog simply closes and the callback is not called.
        return builder.create()
    }

    private fun getLocationDetails(placeId: String): String {
        val placesFields: List<GooglePlace.Field> = listOf(
            GooglePlace.Field.ID,
            GooglePlace.Field.NAME,
            GooglePlace.Field.ADDRESS,
            GooglePlace.Field.ADDRESS_COMPONENTS
        )
        val placeReq = FetchPlaceRequest.newInstance(placeId, placesFields)
        val task: Task<FetchPlaceResponse> = placesClient.fetchPlace(placeReq)
        var addressToReturn = ""
        task.addOnSuccessListener { fetchPlaceResponse: FetchPlaceResponse ->
            addressToReturn = fetchPlaceResponse.place.address.toString()
        }.addOnFailureListener { e: Exception ->
            if (e is ApiException) {
                ToastHelper.makeText(activity, "Something went wrong fetching address")
            }
        }
        return addressToReturn
    }

    /**
     * Counts the characters equal to ch; for "52.1,4.3" and ',' it returns 1.
     */
    private fun countOccurrences(s: String, ch: Char): Int {
        return s.filter { it == ch }.count()
    }

    /**
     * Asks LocationHelper for a location and reverse geocodes it into the first address line,
     * which is written into the target field. It then recalculates if either field has text.
     */
    private fun fillCurrentLocation(
        progressBar: ProgressBar,
        targetAutoComplete: AutoCompleteTextView
    ) {
        LocationHelper.getLocation(activity, object : LocationHelper.SimpleLocationListener() {
            override fun onSimpleLocationChanged(location: Location) {
                // If the fragment is no longer attached, context is null and the location update
                // is dropped.
                val geocoder = Geocoder(context ?: return, Locale.getDefault())
                try {
                    val addresses: List<Address>? =
                        geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    var address = addresses?.firstOrNull()?.getAddressLine(0)
                    targetAutoComplete.setText(address)
                } catch (e: IOException) {
                    return
                }
                // This recalculation uses the newly filled text, after the one already started
                // from the radio button's checked-change listener.
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            // Called when the lookup ends either way; it hides the progress bar that the radio
            // listener showed.
            override fun onSimpleLocationFinished(isFetched: Boolean) {
                if (!isFetched) {
                    //Not found shown
                    ToastHelper.makeText(
                        activity,
                        activity!!.getString(R.string.error_Location_not_found)
                    )
                }
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Either fine or coarse location permission is enough; the request is made only when neither
     * is granted.
     */
    private fun getCurrentLocationWithPermission(
        progressBar: ProgressBar,
        targetAutoComplete: AutoCompleteTextView
    ) {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Both permissions are asked for at once; the callback decides whether the location
            // lookup runs.
            Nammu.askForPermission(activity, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            ), object : PermissionCallback {

                override fun permissionGranted() {
                    // Only a grant leads on to the location lookup and the later recalculation.
                    fillCurrentLocation(progressBar, targetAutoComplete)
                }

                // A refusal leaves the target field unchanged. The progress bar set to visible by
                // the caller is hidden again.
                override fun permissionRefused() {
                    progressBar.visibility = View.GONE
                }
            })
        } else {
            fillCurrentLocation(progressBar, targetAutoComplete)
        }
    }

    /**
     * Fills an InstantAutoComplete with today's addresses and copies a picked entry into the
     * matching travel field.
     */
    fun setAddressSpinner(target: InstantAutoComplete?, travelTarget: AutoCompleteTextView?) {
        // Removing the key listener stops typing in the list field, so its text only ever comes
        // from a picked entry.
        target!!.setKeyListener(null)
        // Each entry is the toString of an item from DatabaseHelper, so that string is also what
        // lands in the travel field.
        var stringList: MutableList<String> = DatabaseHelper.getAdressesToday(context).map { it.toString() }.toMutableList()
        val adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item,
            stringList
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        target.setAdapter(adapter)
        // By the time this listener runs, AutoCompleteTextView has already replaced its text with
        // the picked item, so reading target's text copies exactly that entry.
        target.setOnItemClickListener(AdapterView.OnItemClickListener { parent, pView, pPosition, pId ->
            travelTarget!!.setText(target.getText().toString())
        })
    }


    fun getAddressString(s: String): String {
        val geocoder: Geocoder
        val addresses: List<Address>
        geocoder = Geocoder(requireContext(), Locale.getDefault())
        var latLong = s.split(",")
        // Arrays.asList on a single List wraps it, so latLongList.get(0) is the list of split
        // parts itself.
        val latLongList: List<List<String>> = Arrays.asList(latLong)
        var lat: String = ""
        var long: String = ""
        if (latLongList.get(0).size != 0) lat =latLongList.get(0)[0]
        if (latLongList.get(0).size>1) long =latLongList.get(0)[1]
        addresses = geocoder.getFromLocation(lat.toDouble(), long.toDouble(), 1)!!
        var address = addresses[0].getAddressLine(0)
        var city = addresses[0].locality
        var state = addresses[0].adminArea
        var country = addresses[0].countryName
        var postalCode = addresses[0].postalCode
        var knownName = addresses[0].featureName

        return "$address, $postalCode, $city"
    }

    /**
     * Requests the distance between the two fields through GetTravelKilometers. A field counts as
     * coordinates when its first character is a digit. When both fields or neither are
     * coordinates, the two texts are sent unchanged; when exactly one is, that side is first
     * reverse geocoded into "address, postalCode, city".
     */
    fun calculateDistance() {
        // Either field being empty stops here with a toast, which also ensures the [0] index below
        // has a character to read.
        if (travelWizardFrom.getText().toString() == "" || travelWizardTo.getText()
                .toString() == ""
        ) {
            ToastHelper.makeText(
                context,
                getString(R.string.cyrebex_error_from_or_to_not_set)
            ).show()
            return
        } else {
            // e.g. "52.1,4.3" gives true and "Main St 1" gives false.
            var fromIsLatLong = travelWizardFrom.getText().toString()[0].isDigit()
            var toIsLatLong = travelWizardTo.getText().toString()[0].isDigit()
            var latLong: List<List<String>> = ArrayList<List<String>>()
            if (fromIsLatLong && toIsLatLong) {
                // Both sides are coordinates: they are passed unchanged, with no geocoding.
                GetTravelKilometers(
                    requireActivity(),
                    travelWizardResult
                ).execute(
                    travelWizardFrom.getText().toString(),
                    travelWizardTo.getText().toString()
                )
                return
            } else if (!fromIsLatLong && !toIsLatLong) {
                // Neither side is coordinates: both addresses are passed unchanged.
                GetTravelKilometers(
                    requireActivity(),
                    travelWizardResult
                ).execute(
                    travelWizardFrom.getText().toString(),
                    travelWizardTo.getText().toString()
                )
                return
            } else if (fromIsLatLong) {
                // Only the mixed case reaches here. The split parts of the coordinate side become
                // latLong.get(0); e.g. "52.1,4.3" gives ["52.1", "4.3"].
                latLong = Arrays.asList(travelWizardFrom.getText().split(","))
            }
            if (toIsLatLong) {
                latLong = Arrays.asList(travelWizardTo!!.text.split(","))
            }
            // Reverse geocode the coordinate side into an address
            val lat: String = if (latLong.get(0).size != 0) latLong.get(0)[0] else ""
            val long: String = if (latLong.get(0).size > 1) latLong.get(0)[1] else ""
            val geocoder: Geocoder
            val addresses: List<Address>
            geocoder = Geocoder(requireContext(), Locale.getDefault())
            try {
                // Only the first geocoder match is used; an empty list makes addresses[0] throw,
                // and the same catch handles it.
                addresses = geocoder.getFromLocation(lat.toDouble(), long.toDouble(), 1)!!
                var address: String = addresses[0].getAddressLine(0)
                // The locality is declared non-null, so a geocoder Address missing it throws here.
                // The distance is then not requested and the result is set to "0".
                var city: String = addresses[0].locality
                var state: String? = addresses[0].adminArea
                var country: String? = addresses[0].countryName
                // A missing postal code becomes an empty string, giving e.g. "Main St 1, , Town".
                var postalCode: String = addresses[0].postalCode ?: ""
                var knownName: String? = addresses[0].featureName
                // Exactly one of these two branches runs, because the same-kind cases returned
                // above.
                if (fromIsLatLong) {
                    //Getting distance from the geocoded coordinates to the address
                    GetTravelKilometers(
                        requireActivity(),
                        travelWizardResult
                    ).execute(
                        "$address, $postalCode, $city",
                        travelWizardTo.getText().toString()
                    )
                }
                if (toIsLatLong) {
                    //Getting distance from the address to the geocoded coordinates
                    GetTravelKilometers(
                        requireActivity(),
                        travelWizardResult
                    ).execute(
                        travelWizardFrom.getText().toString(),
                        "$address, $postalCode, $city"
                    )
                }
            } catch (e: Exception) {
                // Any failure, from parsing to geocoding, ends with this toast and a result of
                // "0", which the positive button would then pass on.
                Toast.makeText(context, getString(R.string.invalid_address), Toast.LENGTH_LONG)
                    .show()
                travelWizardResult.setText("0")
            }
        }
    }

    /**
     * For the calculate button id, sends both texts straight to GetTravelKilometers with the same
     * empty check as calculateDistance, but without turning coordinates into an address.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.travel_wizard_button_calculate -> {
                if (travelWizardFrom.getText().toString() == "" || travelWizardTo.getText()
                        .toString() == ""
                ) {
                    ToastHelper.makeText(
                        context,
                        getString(R.string.cyrebex_error_from_or_to_not_set)
                    ).show()
                    return
                } else {
                    GetTravelKilometers(
                        requireActivity(),
                        travelWizardResult
                    ).execute(
                        travelWizardFrom.getText().toString(),
                        travelWizardTo.getText().toString()
                    )
                    return
                }
            }
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Connection failures are ignored
    }

    /**
     * Treats the four buttons of each side as one choice: checking one unchecks the other three of
     * its side. The resulting uncheck events fail the isChecked guards and do nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.travel_wizard_to_company -> if (isChecked) {
                travel_wizard_to_employee!!.isChecked = false
                travel_wizard_to_klant!!.isChecked = false
                travel_wizard_to_opdrachtgever!!.isChecked = false
                // Both company cases read MainActivity.helper.customer outside a try block, so an
                // exception here is not turned into an empty field as in the other cases.
                travelWizardTo.setText(
                    MainActivity.helper.customer.address + ", " +
                            MainActivity.helper.customer.zipcode + ", " +
                            MainActivity.helper.customer.city
                )
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            R.id.travel_wizard_to_klant -> if (isChecked) {
                travel_wizard_to_employee!!.isChecked = false
                travel_wizard_to_company!!.isChecked = false
                travel_wizard_to_opdrachtgever!!.isChecked = false
                // If reading the stored address throws, the field is cleared instead, and the
                // recalculation below then depends only on the other field.
                try {
                    // Builds "street streetno, zip, city", e.g. "Main St 1, 1234, Town".
                    travelWizardTo!!.setText(
                        MainActivity.edit.klant.street
                                + " " + MainActivity.edit.klant.streetno + ", "
                                + MainActivity.edit.klant.zip + ", "
                                + MainActivity.edit.klant.city
                    )
                } catch (e: java.lang.Exception) {
                    travelWizardTo.setText("")
                }
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            R.id.travel_wizard_to_opdrachtgever -> if (isChecked) {
                travel_wizard_to_employee!!.isChecked = false
                travel_wizard_to_company!!.isChecked = false
                travel_wizard_to_klant!!.isChecked = false
                try {
                    travelWizardTo.setText(
                        MainActivity.edit.opdrachtgever.street
                                + " " + MainActivity.edit.opdrachtgever.streetno + ", "
                                + MainActivity.edit.opdrachtgever.zip + ", "
                                + MainActivity.edit.opdrachtgever.city
                    )
                } catch (e: java.lang.Exception) {
                    travelWizardTo.setText("")
                }
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            R.id.travel_wizard_from_company -> if (isChecked) {
                travel_wizard_from_employee!!.isChecked = false
                travel_wizard_from_klant!!.isChecked = false
                travel_wizard_from_opdrachtgever!!.isChecked = false
                travelWizardFrom.setText(
                    MainActivity.helper.customer.address + ", "
                            + MainActivity.helper.customer.zipcode + ", "
                            + MainActivity.helper.customer.city
                )
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            R.id.travel_wizard_from_employee -> if (isChecked) {
                travel_wizard_from_opdrachtgever!!.isChecked = false
                travel_wizard_from_company!!.isChecked = false
                travel_wizard_from_klant!!.isChecked = false
                try {
                    // An empty stored employee address clears the field rather than producing text
                    // like ", , " from empty parts.
                    if (MainActivity.helper.authEmployee.address
                            != ""
                    ) travelWizardFrom.setText(
                        MainActivity.helper.authEmployee.address + ", "
                                + MainActivity.helper.authEmployee.zipcode + ", "
                                + MainActivity.helper.authEmployee.city
                    ) else travelWizardFrom.setText("")
                } catch (e: java.lang.Exception) {
                    travelWizardFrom.setText("")
                }
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            R.id.travel_wizard_to_employee -> if (isChecked) {
                travel_wizard_to_opdrachtgever!!.isChecked = false
                travel_wizard_to_company!!.isChecked = false
                travel_wizard_to_klant!!.isChecked = false
                try {
                    if (MainActivity.helper.authEmployee.address
                            != ""
                    ) travelWizardTo.setText(
                        MainActivity.helper.authEmployee.address + ", "
                                + MainActivity.helper.authEmployee.zipcode + ", "
                                + MainActivity.helper.authEmployee.city
                    ) else travelWizardTo.setText("")
                } catch (e: java.lang.Exception) {
                    travelWizardTo.setText("")
                }
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            R.id.travel_wizard_from_klant -> if (isChecked) {
                travel_wizard_from_employee!!.isChecked = false
                travel_wizard_from_company!!.isChecked = false
                travel_wizard_from_opdrachtgever!!.isChecked = false
                try {
                    travelWizardFrom.setText(
                        MainActivity.edit.klant.street + " " + MainActivity.edit.klant.streetno + ", "
                                + MainActivity.edit.klant.zip + ", "
                                + MainActivity.edit.klant.city
                    )
                } catch (e: java.lang.Exception) {
                    travelWizardFrom.setText("")
                }
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            R.id.travel_wizard_from_opdrachtgever -> if (isChecked) {
                travel_wizard_from_employee!!.isChecked = false
                travel_wizard_from_company!!.isChecked = false
                travel_wizard_from_klant!!.isChecked = false
                try {
                    travelWizardFrom.setText(
                        MainActivity.edit.opdrachtgever.street
                                + " " + MainActivity.edit.opdrachtgever.streetno + ", "
                                + MainActivity.edit.opdrachtgever.zip + ", "
                                + MainActivity.edit.opdrachtgever.city
                    )
                } catch (e: java.lang.Exception) {
                    travelWizardFrom.setText("")
                }
                if (!(travelWizardFrom.getText().toString() == "" && travelWizardTo.getText()
                        .toString() == "")
                ) calculateDistance()
            }

            else -> {}
        }
        // Runs after every change, whether checked or not, and closes any suggestion list open on
        // either field.
        travelWizardFrom.dismissDropDown()
        travelWizardTo.dismissDropDown()
    }

    /**
     * Must be called before the dialog's onCreate, because that is when callback is read from
     * parentActivity.
     */
    fun setParentActivity(addHoursActivity: AddHoursActivity?) {
        this.addHoursActivity = addHoursActivity
    }

    /**
     * Returns only the AddHoursActivity, never the temp activity.
     */
    val parentActivity: Activity?
        get() = addHoursActivity

    /**
     * Stored only for parentTempActivity; onCreate does not use it for the callback.
     */
    fun setTempParentActivity(addHoursTempActivity: AddHoursTempActivity?) {
        this.addHoursTempActivity = addHoursTempActivity
    }

    val parentTempActivity: Activity?
        get() = addHoursTempActivity
}
