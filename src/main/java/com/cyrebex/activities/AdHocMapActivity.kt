/*
 * Shows a Google map of ad hoc work around the device: clients, objects and projects read from the
 * local database, plus work order markers loaded by GetMaps, filtered to a radius in kilometres
 * around the last known location. onCreate checks location permission and calls startMap, which
 * requests the map asynchronously and connects a GoogleApiClient. onMapReady then rebuilds that
 * client, starts network location updates, loads work order markers and clusters the marker lists.
 * onConnected reads the last fix, reloads the saved filter and draws the radius circle. The filter
 * screen answers under request code 1; its choices are saved and applied through applyFilter,
 * which refills filteredMarkers and builds a new ClusterManager.
 */
package com.cyrebex.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.cyrebex.R
import com.cyrebex.asynctasks.GetMaps
import com.cyrebex.asynctasks.GetPickupWorkorder
import com.cyrebex.asynctasks.SendWorkOrderInterim
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Worksheet
import org.chalup.microorm.MicroOrm

/**
 * Implements the map, seek-bar, API-client and location listener interfaces so it can pass itself
 * to the map setters in onMapReady, to the client builder and to requestLocationUpdates.
 */
class AdHocMapActivity : AppCompatActivity(),
                         GoogleMap.OnInfoWindowClickListener,
                         GoogleMap.OnMarkerDragListener,
                         SeekBar.OnSeekBarChangeListener,
                         OnMapReadyCallback,
                         GoogleApiClient.ConnectionCallbacks,
                         GoogleMap.OnInfoWindowLongClickListener,
                         GoogleMap.OnInfoWindowCloseListener,
                         LocationListener,
                         GoogleApiClient.OnConnectionFailedListener {

    //----------------------------------
    // Variables and Java Datatypes
    //----------------------------------

    private val MIN_TIME: Long = 400
    /**
     * Passed with MIN_TIME to requestLocationUpdates as the minimum time in milliseconds and the
     * minimum distance in metres between updates; onLocationChanged unregisters after its first
     * fix.
     */
    private val MIN_DISTANCE = 1000f

    /**
     * Set in onMapReady; until then the clear, marker and camera calls made through ?. do nothing.
     */
    private var adHocMap: GoogleMap? = null
    /**
     * Read-only database from DatabaseHelper; initMarkers, showClientsOnMap and showObjectsOnMap
     * skip their queries while it is null.
     */
    private var db: SQLiteDatabase? = null
    /**
     * Holds the cursor of the most recent getCustomerByDebtorNumber query, which that method
     * closes before returning.
     */
    private var customerCursor: Cursor? = null

    /**
     * The four show flags choose which groups applyFilter adds; initSavedFilter loads them from
     * saved settings and onActivityResult overwrites them with the filter screen's answer.
     */
    private var showObjects = false
    private var showClients = false
    private var showWorkorders = false
    private var showProjects = false
    /**
     * Largest radius allowed by the tablet setting MAP_MAX_RADIUS, set to 0 when the setting is
     * missing; getMaximumRadius turns 0 into selectedRadius "0", and showRadiusCircle then keeps
     * the zoom buttons enabled.
     */
    private var maxRadius: Int? = null
    private var selectedRadius: String? = null
    /**
     * initMarkers fills allMarkers, and the showClientsOnMap, showProjectsOnMap and
     * showObjectsOnMap methods fill filteredMarkers. setUpClusterManager clusters filteredMarkers
     * when it has any entry and allMarkers otherwise.
     */
    private val allMarkers = ArrayList<MapItem>(0)
    private val filteredMarkers = ArrayList<MapItem>(0)

    /**
     * Set in onMapReady and used there for network updates; onLocationChanged and onDestroy remove
     * this activity as its listener.
     */
    private var locationManager: LocationManager? = null
    /**
     * Loaded from the database on first use by initMarkers or showClientsOnMap and reused after
     * that; an empty result makes the next call query again.
     */
    private var clients: List<CustomerClient> = emptyList()
    /**
     * Last fix from the fused provider, read in onConnected and again when the scan action is
     * chosen. While it is null, no client, object or project passes the distance checks and no
     * circle is drawn.
     */
    private var currentLocation: Location? = null
    private val adhocWorkOrders = ArrayList<Worksheet>(0)
    /**
     * Replaced by each buildGoogleApiClient call; isInitialized guards every use made before the
     * first build.
     */
    private lateinit var googleApiClient: GoogleApiClient
    /**
     * Radius for which the camera last zoomed; showRadiusCircle animates only when selectedRadius
     * differs from it, so redrawing the same radius keeps the user's current view.
     */
    private var lastKnownZoomRadius = ""

    //----------------------------------
    // Default Android functions
    //----------------------------------

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The layout must contain toolbar_top, the closeMap view and the mapFrag fragment that
        // startMap looks up.
        setContentView(R.layout.marker_demo)
        setSupportActionBar(findViewById(R.id.toolbar_top))
        supportActionBar?.apply { setDisplayShowTitleEnabled(false) }

        // Retrieve the max radius set in tablet settings
        val sMaxSetting = Helper.getTabletSetting(this, "MAP_MAX_RADIUS")

        // Parse setting
        if (sMaxSetting != null)
            // Integer.parseInt throws NumberFormatException on a non-numeric setting; a value such
            // as "25" gives maxRadius 25.
            maxRadius = Integer.parseInt(sMaxSetting)

        // Set default radius(distance)
        if (maxRadius == null)
            maxRadius = 0

        // Set the highest value possible, which is less than or equal to the max radius setting
        if (selectedRadius == null)
            // Derives the starting selectedRadius from maxRadius, e.g. 25 falls in the up-to-50
            // band and gives "20", while 0 gives "0". Its showRadiusCircle call draws nothing at
            // this point because currentLocation is still null.
            getMaximumRadius()

        // Android 6.0 requires permissions to be checked at runtime
        val isGpsOn = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val isNetworkOn = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // The request runs only when both location permissions are missing; if either one is held,
        // the map starts directly.
        if (!isGpsOn && !isNetworkOn) {

            // Permissie check
            Log.d("Adhoc", "Testpermissie")
            // Only a grant starts the map; after a refusal getMapAsync is never called and the map
            // stays empty.
            val callBack = object : PermissionCallback {

                override fun permissionGranted() {
                    // Set map with location marker and work order markers
                    startMap()
                }

                override fun permissionRefused() {
                }
            }

            // Request permissions
            Nammu.askForPermission(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), callBack)

        } else {

            // Het is benodigd om aan te geven dat de locatie dienst uit staat
            if (!isLocationEnabled(this))
                // Permission alone is not enough for a fix: with the device location setting off,
                // the map still starts and only this hint is shown.
                Toast.makeText(this, this.getString(R.string.turn_on_location), Toast.LENGTH_LONG).show()

            // Set map with location marker and work order markers
            startMap()
        }

        // Close button click handler
        findViewById<TextView>(R.id.closeMap).setOnClickListener { finish() }

        // Instantiate database class for reading purposes
        if (db != null) {
            // A still-open handle is kept; the database is fetched again only when it is missing
            // or closed.
            if (!db!!.isOpen) {
                db = DatabaseHelper.getInstance(applicationContext)?.readableDatabase
            }
        } else {
            db = DatabaseHelper.getInstance(applicationContext)?.readableDatabase
        }
    }

    /**
     * Also runs right after onCreate, when adHocMap is still null: refreshMapMarkers then only
     * reloads the saved radius, since clear and addMarkersToMap need a map.
     */
    override fun onResume() {
        super.onResume()

        // Clear the map before every start/resume of the ad hoc activity
        refreshMapMarkers()
    }

    /**
     * Removes this activity as location listener and disconnects the API client before the base
     * class tears the activity down.
     */
    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        if (::googleApiClient.isInitialized)
            googleApiClient.disconnect()
        super.onDestroy()
    }

    //----------------------------------
    // Helper functions
    //----------------------------------

    fun refreshMapMarkers() {

        // Haal de laatst gefiltere waarde op
        val sSelectedRadius = Helper.getAdhocRadiusFilter(this)
        // An empty saved value leaves the current selectedRadius in place, such as the one
        // onCreate derived from maxRadius.
        if (sSelectedRadius != "")
            selectedRadius = sSelectedRadius

        // Clear de map
        adHocMap?.clear()

        // Toon de markers op de map
        addMarkersToMap(adHocMap)

        // Toon de cirkel (radius vanuit je locatie)
        if (selectedRadius != null)
            // Clearing the map also removed the previous circle, so it is drawn again here; the
            // camera only moves when the radius changed since the last zoom.
            showRadiusCircle()
    }

    /**
     * Checks the device location setting, independent of the app's permissions; onCreate and the
     * scan action use it to decide whether to show the hint.
     */
    private fun isLocationEnabled(context: Context): Boolean {

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    //region Koppelingen en tekeningen voor overige ad hoc klanten
    /**
     * Deze functie initaliseerd alle markers (klanten, projecten, objecten)
     * Er moet wel voor gewaakt worden dat er bij deze functie GEEN gefilterde markers
     * worden opgehaald/gelezen, voor dat is het initSavedFilter() bedoeld.
     */
    private fun initMarkers() {

        // Markers opschonen
        allMarkers.clear()

        //region Klanten
        if (clients.isEmpty()) {
            // Clients are only queried while the cached list is empty, and the same cache serves
            // showClientsOnMap.
            db?.let { sqLiteDatabase -> DatabaseHelper.getClientList(sqLiteDatabase, MicroOrm())?.let { clients = it } }
        }
        clients.forEach { customerClient -> if (customerClient.latitude != null && customerClient.latitude.isNotEmpty())
            allMarkers.add(MapItem(customerClient.name!!, customerClient.latitude.toDouble(), customerClient.longitude.toDouble(), "client", customerClient))
        }
        //endregion

        //region Objecten
        db?.let { sqLiteDatabase ->

            DatabaseHelper.getAllObjects(sqLiteDatabase, MicroOrm())?.let {
                // Objects with an empty latitude or the exact text "0.000000" get no marker.
                it.forEach { workorderObject ->

                    if (workorderObject.objectLatitude != null && workorderObject.objectLatitude.isNotEmpty() && workorderObject.objectLatitude != "0.000000") {
                        // Finds the owning client with a separate query per object; the result is
                        // null when no KLANTEN row matches.
                        val customer = getCustomerByDebtorNumber(workorderObject.objDebiteurNummer)
                        allMarkers.add(MapItem(workorderObject.objDescription!!, workorderObject.objectLatitude.toDouble(), workorderObject.objectLongitude.toDouble(), "object", workorderObject, customer))
                    }
                }
            }
        }
        //endregion

        //region Projecten
        var oCustomer: CustomerAddress?

        // Vraag alle projecten op
        val projects = Helper.getProjects(this)

        // Loop door de projecten heen
        for (project in projects) {

            // Haal de klant van het project op
            oCustomer = DatabaseHelper.getCustomerByDebtorNr(this, project.debtor_nr)
            // Projects whose customer has no stored latitude are left off the map.
            if (oCustomer != null && oCustomer.latitude != null && !oCustomer.latitude.isEmpty()) {

                // Haal de baas op van de klant van het project
                val oBoss: CustomerClient? = getCustomerByDebtorNumber(project.debtor_nr)

                // Position and title come from the project's CustomerAddress, while oBoss is the
                // KLANTEN row found by the same debtor number.
                allMarkers.add(MapItem(oCustomer.name, oCustomer.latitude.toDouble(), oCustomer.longitude.toDouble(), "project", project, oBoss))
            }
        }
        //endregion
    }

    /**
     * Restores the four group flags and the last radius from saved settings and then rebuilds the
     * markers; onConnected calls it after reading the location, so the distance checks have a
     * centre.
     */
    private fun initSavedFilter() {

        showClients = Helper.getAdhocClientFilter(this)
        showObjects = Helper.getAdhocObjectFilter(this)
        showProjects = Helper.getAdhocProjectFilter(this)
        showWorkorders = Helper.getAdhocWorkorderFilter(this)

        // Haal de laatst gefiltere waarde op
        val sSelectedRadius = Helper.getAdhocRadiusFilter(this)
        if (sSelectedRadius != "")
            selectedRadius = sSelectedRadius

        // Markers filteren
        applyFilter()
    }
    //endregion

    fun setAdhocWorkorders(worksheet: Worksheet) {
        // Appends without a duplicate check, so passing the same worksheet twice stores it twice.
        adhocWorkOrders.add(worksheet)
    }

    //----------------------------------
    // Picker and toolbar methods
    //----------------------------------

    //region Picker en toolbar - methods
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the scan and list actions handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_adhoc, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        when (item.itemId) {

            // Refreshes currentLocation before opening the filter screen, so the applyFilter run
            // on its result measures from the newest fix; with location off a hint is shown and
            // false is returned.
            R.id.action_scan -> {

                if (isLocationEnabled(this)) {

                    // Zet de laatst bekende locatie van het tabletapparaat als centrale punt van de map
                    if (::googleApiClient.isInitialized)
                        // getLastLocation can return null, which replaces any earlier fix and
                        // leaves the distance checks with no centre.
                        currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                    showFilter()
                }
                else {
                    Toast.makeText(this, this.getString(R.string.turn_on_location), Toast.LENGTH_LONG).show()
                    return false
                }

                return true
            }
            R.id.action_adhoc_list -> {
                // Starts AdhocListActivity, then falls through to the base handler for the return
                // value.
                startActivity(Intent(this, AdhocListActivity::class.java))
            }
        }

        return super.onOptionsItemSelected(item)
    }
    //endregion

    //----------------------------------
    // Filter and other methods
    //----------------------------------

    //region Omlijningen ad hoc klant
    private fun showFilter(): Boolean {

        // Open fragment
        val oIntent = Intent(this, FilterAdhocActivity::class.java)

        // maxRadius and selectedRadius are sent only when set, while the four flags always are, so
        // the filter screen opens on the current choices; its answer arrives in onActivityResult
        // under request code 1.
        if (maxRadius != null)
            oIntent.putExtra("maxRadius", maxRadius!!.toInt())
        if (selectedRadius != null)
            oIntent.putExtra("selectedRadius", selectedRadius)

        oIntent.putExtra("showClients", showClients)
        oIntent.putExtra("showObjects", showObjects)
        oIntent.putExtra("showProjects", showProjects)
        oIntent.putExtra("showWorkorders", showWorkorders)

        startActivityForResult(oIntent, 1)
        return true
    }
    //endregion

    //----------------------------------
    // Android event methods
    //----------------------------------

    //region Lokalisatie event/met
    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context through LocaleChanger so this activity's resources, including the
        // R.string.unlimited text compared with selectedRadius, use the chosen locale.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Stores the map, builds and connects a new API client in place of the one from startMap,
     * registers for network updates, loads the work order markers and clusters the marker lists as
     * they stand.
     */
    override fun onMapReady(map: GoogleMap) {

        adHocMap = map

        if (map != null) {
            // The my-location layer needs a location permission; onMapReady only follows startMap,
            // which onCreate calls once a permission is held or granted.
            map.isMyLocationEnabled = true
            map.uiSettings.isZoomControlsEnabled = true
            map.setOnInfoWindowClickListener(this)
            map.setOnMarkerDragListener(this)
            map.setOnInfoWindowCloseListener(this)
            map.setOnInfoWindowLongClickListener(this)
        }

        // Maak Google API client aan
        buildGoogleApiClient()

        // Verbind de client
        googleApiClient.connect()

        // actual Location Manager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager?.apply {

            // Android 6.0 requires permissions to be checked at runtime
            if (ActivityCompat.checkSelfPermission(this@AdHocMapActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@AdHocMapActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                // Because apply is inline, this return leaves onMapReady itself, so without a
                // permission refreshMapMarkers and setUpClusterManager below are skipped too.
                return

            // onLocationChanged wordt aangeroepen bij een locatiewijziging
            requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this@AdHocMapActivity)
        }

        // currentLocation is still null here unless the scan action set it, so this mainly starts
        // GetMaps with the saved radius; the distance-filtered groups follow from onConnected.
        refreshMapMarkers()

        // Clusters whatever the lists hold now; each later applyFilter call builds a fresh
        // ClusterManager.
        setUpClusterManager(map)
    }

    /**
     * Rebuilds clustering from the current marker lists on the stored map.
     */
    fun clusterMap() {
        setUpClusterManager(adHocMap)
    }

    /**
     * Creates a new ClusterManager on each call, fed with filteredMarkers when it is non-empty and
     * with allMarkers otherwise. E.g. with clients off and three projects in range, those three
     * items are clustered; with nothing in range it falls back to allMarkers, which applyFilter
     * has just emptied.
     */
    private fun setUpClusterManager(googleMap: GoogleMap?) {
        val clusterManager: ClusterManager<MapItem> = ClusterManager(this, googleMap)
        // MarkerClusterRenderer needs the map itself, so it is only created when one is present.
        val renderer: MarkerClusterRenderer? = if (googleMap != null) MarkerClusterRenderer(this, googleMap, clusterManager) else null

        clusterManager.renderer = renderer

        clusterManager.setOnClusterClickListener { it ->
            renderer!!.onClusterClick(it)
        }

        when (filteredMarkers.size > 0) {
            true -> {
                clusterManager.addItems(filteredMarkers)
                clusterManager.cluster()
            }
            else -> {
                clusterManager.addItems(allMarkers)
                clusterManager.cluster()
            }
        }

    }

    override fun onInfoWindowClick(marker: Marker) {

    }

    /**
     * A long press on an info window hands that marker to GetPickupWorkorder, which runs in the
     * background with the application context, and shows a short notice meanwhile.
     */
    override fun onInfoWindowLongClick(marker: Marker) {

        // Call async task
        GetPickupWorkorder(applicationContext, marker).execute()

        // Toon een melding dat je het request aan het verwerken bent
        ToastHelper.makeText(this, "Bezig...").show()
    }

    /**
     * Acts only on the first network fix: it pans to it at zoom 12 when the radius is "0" and then
     * unregisters. The fix is not stored in currentLocation, so the distance checks keep using the
     * fused location.
     */
    override fun onLocationChanged(location: Location) {

        val latLng = LatLng(location.latitude, location.longitude)

        // Set as the center of the map
        if (selectedRadius != null && selectedRadius == "0") {

            //region Pan to view
            val oCameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 12F)
            adHocMap?.animateCamera(oCameraUpdate)
        }
        //endregion
        locationManager!!.removeUpdates(this)
    }

    /**
     * If the fragment is missing from the layout, getMapAsync is skipped and only the client is
     * built and connected.
     */
    private fun startMap() {
        val mapFrag = supportFragmentManager.findFragmentById(R.id.mapFrag) as SupportMapFragment?
        mapFrag?.getMapAsync(this)

        // create GoogleApiClient
        buildGoogleApiClient()
        googleApiClient.connect()
    }
    //endregion

    //region Ad hoc klanten op map (clients, objects, projects)
    private fun showClientsOnMap(googleMap: GoogleMap?) {
        if (clients.isEmpty()) {
            db?.let { sqLiteDatabase -> DatabaseHelper.getClientList(sqLiteDatabase, MicroOrm())?.let { clients = it } }
        }
        // Location.distanceBetween writes the distance in metres into results[0]; the same array
        // is reused for every client.
        val results = FloatArray(1)

        for (oCustomer in clients) {

            if (oCustomer.latitude != null && oCustomer.latitude.isNotEmpty()) {

                // Without a current location no client is added, whatever the radius; a null
                // radius below adds nothing as well.
                if (currentLocation != null) {

                    Location.distanceBetween(currentLocation!!.latitude, currentLocation!!.longitude, oCustomer.latitude.toDouble(), oCustomer.longitude.toDouble(), results)

                    if (selectedRadius != null) {

                        // Check if the user has chosen unlimited
                        if (selectedRadius == getString(R.string.unlimited))
                            filteredMarkers.add(MapItem(oCustomer.name!!, oCustomer.latitude.toDouble(), oCustomer.longitude.toDouble(), "client", oCustomer))
                        else {

                            // Metres are divided by 1000 to compare with the kilometre radius,
                            // inclusive: e.g. 7,400 m gives 7.4, kept for radius "10" and dropped
                            // for "5".
                            if (results[0] / 1000 <= selectedRadius!!.toDouble())
                                filteredMarkers.add(MapItem(oCustomer.name!!, oCustomer.latitude.toDouble(), oCustomer.longitude.toDouble(), "client", oCustomer))
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same distance rule as showClientsOnMap to every object with a usable latitude,
     * attaching the owning client found by its debtor number.
     */
    private fun showObjectsOnMap(googleMap: GoogleMap?) {

        val results = FloatArray(1)

        // Plaats alle objecten
        db?.let { sqLiteDatabase ->

            // Haal ALLE objecten van de klant op
            DatabaseHelper.getAllObjects(sqLiteDatabase, MicroOrm())?.let { customerObjects ->

                // Doorloop de objecten
                customerObjects.forEach { workorderObject ->

                    // Mag alleen als er een lat en long is gevuld for the map
                    if (workorderObject.objectLatitude != null && workorderObject.objectLatitude.isNotEmpty() && workorderObject.objectLatitude != "0.000000") {

                        // Haal de baas van het object op
                        val oBoss: CustomerClient? = getCustomerByDebtorNumber(workorderObject.objDebiteurNummer)

                        if (currentLocation != null) {
                            Location.distanceBetween(currentLocation!!.latitude, currentLocation!!.longitude, workorderObject.objectLatitude.toDouble(), workorderObject.objectLongitude.toDouble(), results)

                            if (selectedRadius != null) {

                                // Check if the user has chosen unlimited
                                if (selectedRadius == getString(R.string.unlimited))
                                    filteredMarkers.add(MapItem(workorderObject.objDescription!!, workorderObject.objectLatitude.toDouble(), workorderObject.objectLongitude.toDouble(), "object", workorderObject, oBoss))
                                else {
                                    if (results[0] / 1000 <= selectedRadius!!.toDouble())
                                        filteredMarkers.add(MapItem(workorderObject.objDescription!!, workorderObject.objectLatitude.toDouble(), workorderObject.objectLongitude.toDouble(), "object", workorderObject, oBoss))

                                }
                            } else {

                                val latLng = LatLng(workorderObject.objectLatitude.toDouble(), workorderObject.objectLongitude.toDouble())
                                val objectMarker = MarkerOptions()
                                        .position(latLng)
                                        .title(workorderObject.objDescription + " (" + workorderObject.objCode + ")")
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.object_pointer))
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Applies the same distance rule to projects, measuring from the coordinates of each project's
     * customer address.
     */
    private fun showProjectsOnMap(googleMap: GoogleMap?) {

        var customer: CustomerAddress?
        val results = FloatArray(1)

        // Vraag alle projecten op
        val projects = Helper.getProjects(this)

        // Loop door de projecten heen
        for (project in projects) {

            // Haal de klant van het project op
            customer = DatabaseHelper.getCustomerByDebtorNr(this, project.debtor_nr)
            // The safe call makes customer smart-cast to non-null inside this block.
            if (customer?.latitude != null && !customer.latitude.isEmpty()) {

                // Haal de baas op van de klant van het project
                val oBoss: CustomerClient? = getCustomerByDebtorNumber(project.debtor_nr)

                if (currentLocation != null) {

                    Location.distanceBetween(currentLocation!!.latitude, currentLocation!!.longitude, customer.latitude.toDouble(), customer.longitude.toDouble(), results)

                    if (selectedRadius != null) {

                        // Check if the user has chosen unlimited
                        if (selectedRadius == getString(R.string.unlimited))
                            filteredMarkers.add(MapItem(customer.name, customer.latitude.toDouble(), customer.longitude.toDouble(), "project", project, oBoss))
                        else {

                            if (results[0] / 1000 <= selectedRadius!!.toDouble())
                                filteredMarkers.add(MapItem(customer.name, customer.latitude.toDouble(), customer.longitude.toDouble(), "project", project, oBoss))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first KLANTEN row for the debtor number, mapped column by column into a new
     * CustomerClient, or null when no row is found.
     */
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String?): CustomerClient? {

        var addValue = ""
        var customerClient: CustomerClient? = null

        // Database
        val database = DatabaseHelper.getInstance(this)?.readableDatabase

        // As long as there is a debtor number, search for the accompanied customer
        if (projectDebtorNumber != "")
            // sqlEscapeString wraps the value in quotes and doubles inner quotes, e.g. 12'3
            // becomes '12''3'. For an empty number no WHERE clause is added, so the first row of
            // the whole table is returned.
            addValue = "WHERE debtorno = ${DatabaseUtils.sqlEscapeString(projectDebtorNumber)}"

        val sQuery = "SELECT * FROM KLANTEN $addValue"
        // Each call runs a fresh query; the marker methods call it once per object or project.
        this.customerCursor = database?.rawQuery(sQuery, null)

        if (customerCursor != null) {
            // Only the first row is read, even when several clients share the debtor number.
            if (customerCursor!!.moveToFirst()) {
                customerCursor!!.moveToFirst()
                customerClient = CustomerClient()
                customerClient.id = customerCursor!!.getString(customerCursor!!.getColumnIndex("_id"))
                customerClient.name = customerCursor!!.getString(customerCursor!!.getColumnIndex("naam"))
                customerClient.debtorno = customerCursor!!.getString(customerCursor!!.getColumnIndex("debtorno"))
                customerClient.street = customerCursor!!.getString(customerCursor!!.getColumnIndex("staat"))
                customerClient.streetno = customerCursor!!.getString(customerCursor!!.getColumnIndex("straatnr"))
                customerClient.zip = customerCursor!!.getString(customerCursor!!.getColumnIndex("postcode"))
                customerClient.city = customerCursor!!.getString(customerCursor!!.getColumnIndex("plaats"))
                customerClient.contact = customerCursor!!.getString(customerCursor!!.getColumnIndex("contactpersoon"))
                customerClient.phone = customerCursor!!.getString(customerCursor!!.getColumnIndex("telefoon"))
                customerClient.email = customerCursor!!.getString(customerCursor!!.getColumnIndex("email"))
                customerClient.werkbonmailto = customerCursor!!.getString(customerCursor!!.getColumnIndex("mailto"))
                customerClient.extra = customerCursor!!.getString(customerCursor!!.getColumnIndex("opmerking"))
                customerClient.longitude = customerCursor!!.getString(customerCursor!!.getColumnIndex("longitude"))
                customerClient.latitude = customerCursor!!.getString(customerCursor!!.getColumnIndex("latitude"))
            }
            // Closed whether or not a row was found; the field keeps the closed cursor.
            customerCursor!!.close()
        }

        // Return de klant
        return customerClient
    }

    /**
     * Does nothing without a map; otherwise GetMaps loads work order markers in the background for
     * currentLocation and the radius, passing "0" when selectedRadius is null.
     */
    private fun addMarkersToMap(googleMap: GoogleMap?) {

        val oScope: Activity = this@AdHocMapActivity

        // Null check
        googleMap?.apply {

            // Work order markers
            GetMaps(oScope, googleMap, currentLocation, if (selectedRadius != null) selectedRadius!! else "0").execute()
        }

    }

    /**
     * Rebuilds everything from the flags: the map and both lists are emptied, each enabled group
     * appends its in-range items to filteredMarkers, GetMaps starts for work orders, the circle is
     * drawn and a new ClusterManager clusters the result. The circle comes after clear(), which
     * would otherwise remove it.
     */
    private fun applyFilter() {

        // Clear de map
        adHocMap?.clear()
        allMarkers.clear()
        filteredMarkers.clear()

        // Add the client markers to the map
        if (showClients)
            showClientsOnMap(adHocMap)

        // Add the project markers to the map
        if (showProjects)
            showProjectsOnMap(adHocMap)

        // Add the object markers to the map
        if (showObjects)
            showObjectsOnMap(adHocMap)

        // Add the adhoc work order markers to the map
        if (showWorkorders)
            addMarkersToMap(adHocMap)

        // Add a circle to show the radius
        if (selectedRadius != null)
            showRadiusCircle()

        setUpClusterManager(adHocMap)
    }
    //endregion

    //----------------------------------
    // Other event methods
    //----------------------------------

    //region Picker event/methods
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Verwerk filter resultaten
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            // Include the data from the filter activity to the filters on the map
            if (data != null) {
                // A missing extra reads as false, so any flag the filter screen does not return is
                // switched off.
                showClients = data.getBooleanExtra("showClients", false)
                showProjects = data.getBooleanExtra("showProjects", false)
                showObjects = data.getBooleanExtra("showObjects", false)
                showWorkorders = data.getBooleanExtra("showWorkorders", false)

                // A missing radius extra makes selectedRadius null, which draws no circle and lets
                // no client, object or project through.
                selectedRadius = data.getStringExtra("selectedRadius")

                // Sla de filterwaarde op
                Helper.setAdhocClientFilter(this, showClients)
                Helper.setAdhocObjectFilter(this, showObjects)
                Helper.setAdhocProjectFilter(this, showProjects)
                Helper.setAdhocWorkorderFilter(this, showWorkorders)
                // Saving here lets initSavedFilter and refreshMapMarkers restore the same filter
                // on the next start.
                Helper.setAdhocRadiusFilter(this, selectedRadius)
            }

            // Runs even when data is null, then with the previous flags and radius.
            applyFilter()
        }

        // Realiseren van een ad hoc log
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

            // openDirect picks the branch, and in both the status depends on otherEmployee: with
            // an employee it is "Klaargezet"; without one it is "Bewaard" when opened directly and
            // "Klaargezet" otherwise.
            with(data?.getBooleanExtra("openDirect", false)!!) {

                if (this) {

                    if (data.getStringExtra("otherEmployee") != null) {

                        // Asynctask
                        SendWorkOrderInterim(null, null, data.getStringExtra("otherEmployee"), this@AdHocMapActivity, realize = false, changeMenuItem = false, openDirect = false, workorderStatus = "Klaargezet").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    } else {

                        SendWorkOrderInterim(null, null, null, this@AdHocMapActivity, realize = false, changeMenuItem = false, openDirect = false, workorderStatus = "Bewaard").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        // Only the direct path without another employee switches MainActivity to
                        // the work order fragment, whose position is stored as a string resource
                        // and parsed to an integer.
                        MainActivity.getInstance().switchFragement(Integer.parseInt(getString(R.string.layout_frame_column_position_Work_Order)))
                    }
                } else {

                    if (data.getStringExtra("otherEmployee") != null) {

                        // Asynctask
                        SendWorkOrderInterim(null, null, data.getStringExtra("otherEmployee"), this@AdHocMapActivity, realize = false, changeMenuItem = false, openDirect = false, workorderStatus = "Klaargezet").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    else
                        SendWorkOrderInterim(null, null, null, this@AdHocMapActivity, realize = false, changeMenuItem = false, openDirect = false, workorderStatus = "Klaargezet").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
    }
    //endregion

    //region Omlijning ad hoc klant
    private fun showRadiusCircle() {

        // Draws the radius circle and frames the camera on it; a numeric radius below 5 or a
        // missing location draws nothing, and the unlimited choice only recentres.
        if (selectedRadius != null) {

            // Check if the user has chosen unlimited
            if (selectedRadius != getString(R.string.unlimited)) {

                // e.g. radius "10" draws a 10,000 m circle around the location and zooms to fit
                // it.
                if (currentLocation != null && Integer.parseInt(selectedRadius) >= 5) {

                    // Build circle
                    val roundWork = adHocMap!!.addCircle(CircleOptions().center(LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
                            .radius((Integer.parseInt(selectedRadius) * 1000).toDouble())
                            .strokeColor(ContextCompat.getColor(this, R.color.outsmart_primary)))
                    roundWork.isVisible = true
                    roundWork.strokeWidth = 2F

                    // Pan to view
                    val oCameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(currentLocation!!.latitude, currentLocation!!.longitude), getZoomLevel(roundWork) - 0.8f)

                    // Animate camera
                    if (lastKnownZoomRadius != "") {
                        if (selectedRadius!! != lastKnownZoomRadius) {
                            adHocMap?.animateCamera(oCameraUpdate)
                            lastKnownZoomRadius = selectedRadius!!
                        }
                    } else {
                        adHocMap?.animateCamera(oCameraUpdate)
                        lastKnownZoomRadius = selectedRadius!!
                    }

                    if (maxRadius != null) {

                        // Mocht max in Tablet Beheer/instellingen 0 zijn, laat volledige zoombaarheid toe
                        if (maxRadius!!.toInt() == 0) {
                            adHocMap?.uiSettings?.isZoomGesturesEnabled = true
                            adHocMap?.uiSettings?.isZoomControlsEnabled = true
                            adHocMap?.uiSettings?.setAllGesturesEnabled(true)
                        } else {
                            // Kan zoomen op basis van de radiusen (5 / 10 etc.), zonder zoomknoppen
                            adHocMap?.uiSettings?.isZoomGesturesEnabled = true
                            adHocMap?.uiSettings?.isZoomControlsEnabled = false
                            adHocMap?.uiSettings?.setAllGesturesEnabled(true)
                        }
                    } else {
                        // Kan zoomen op basis van de radiusen (5 / 10 etc.), zonder zoomknoppen
                        adHocMap?.uiSettings?.isZoomGesturesEnabled = true
                        adHocMap?.uiSettings?.isZoomControlsEnabled = false
                        adHocMap?.uiSettings?.setAllGesturesEnabled(true)
                    }
                }
            } else {

                if (currentLocation != null) {

                    // The unlimited choice draws no circle and centres on the location at zoom 12,
                    // the zoom onLocationChanged uses for radius "0".
                    val oCameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(currentLocation!!.latitude, currentLocation!!.longitude), 12f)

                    if (oCameraUpdate != null)
                        adHocMap?.animateCamera(oCameraUpdate)
                }
            }
        }
    }

    /**
     * Estimates the zoom at which the circle fits: scale is the radius in units of 500 m, and each
     * doubling of it takes one level off 16, truncated to an integer. E.g. 10 km gives scale 20,
     * log2 20 ≈ 4.32, 16 - 4.32 = 11.68, truncated to 11, and the caller subtracts 0.8 for 10.2. A
     * null circle gives 0.
     */
    private fun getZoomLevel(circle: Circle?): Float {

        var zoomLevel = 0
        circle?.apply {
            val scale: Double = circle.radius / 500
            zoomLevel = (16 - Math.log(scale) / Math.log(2.0)).toInt()
        }
        return zoomLevel.toFloat()
    }

    /**
     * Maps maxRadius onto a radius choice: the first when picks a band, then exact values override
     * it; a null maxRadius changes nothing.
     */
    private fun getMaximumRadius() {

        //region Nummeric checks
        // Retrieve number
        val iParsedNumber: Int? = this.maxRadius?.toInt()

        // Check whether it is numeric
        if (iParsedNumber != null) {

            // Check the range where it is situated
            when {
                // e.g. 7 gives "5", 30 gives "20", 80 gives "50", and 0 or a negative value gives
                // "0".
                iParsedNumber <= 5 -> selectedRadius = "0"
                iParsedNumber <= 10 -> selectedRadius = "5"
                iParsedNumber <= 20 -> selectedRadius = "10"
                iParsedNumber <= 50 -> selectedRadius = "20"
                iParsedNumber > 50 -> selectedRadius = "50"
            }

            // Individual range checks
            when (iParsedNumber) {
                // Exact matches replace the band result: 5 becomes "5" instead of "0", 10 becomes
                // "10" instead of "5", and 100 becomes "100" instead of "50".
                5 -> selectedRadius = "5"
                10 -> selectedRadius = "10"
                20 -> selectedRadius = "20"
                50 -> selectedRadius = "50"
                100 -> selectedRadius = "100"
            }

            // Als de ingestelde afstand 5 of meer is, teken je de circle
            if (iParsedNumber >= 5)
                showRadiusCircle()
        }
        //endregion
    }

    /**
     * create GoogleApiClient
     */
    private fun buildGoogleApiClient() {

        // The previous client is disconnected before the field is replaced; the caller must still
        // connect the new one, as startMap and onMapReady do.
        if (::googleApiClient.isInitialized)
            googleApiClient.disconnect()

        googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
    }

    override fun onConnectionSuspended(p0: Int) {

    }

    /**
     * Does its work only for a client that connects after the map exists: with either location
     * permission it reads the last fix, rebuilds the markers from the saved filter and draws the
     * circle.
     */
    override fun onConnected(param: Bundle?) {
        // The client of startMap may connect before the map is ready; onMapReady connects again.
        if (adHocMap == null) return

        // Android 6.0 requires permissions to be checked at runtime
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // getLastLocation can return null, e.g. with the location setting off; then the
            // distance checks add nothing and no circle appears.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)

            // Filter
            initSavedFilter()

            // Set a circle with a marker
            showRadiusCircle()
        }
    }

    override fun onConnectionFailed(p0: ConnectionResult) {

    }
    //endregion

    //----------------------------------
    // Unused default methods
    //----------------------------------
    //region Unused methods
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    override fun onMarkerDragStart(p0: Marker) {

    }

    override fun onMarkerDrag(p0: Marker) {

    }

    override fun onMarkerDragEnd(p0: Marker) {

    }

    override fun onInfoWindowClose(p0: Marker) {

    }

    override fun onProviderDisabled(provider: String) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }
    //endregion
}
