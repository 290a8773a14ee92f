/*
 * Shows a list of ad hoc worksheets read from Helper. The user can sort it by customer name or by
 * distance from the device, and limit it to a radius chosen in a distance dialog. Every view is
 * rebuilt from scratch: worksheets are read again, filtered with calculateDistance against
 * distanceRadius, sorted, and wrapped in a new AdhocListAdapter that also backs the search box.
 * Distance views wait for the fused location client's last known location, which sets
 * currentLocation before any distance is computed. activeFilter and the two toggle flags record
 * the view shown last, so refreshData and a new radius reapply that same view.
 */
package com.cyrebex.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.cyrebex.R
import com.cyrebex.adapters.AdhocListAdapter
import com.cyrebex.asynctasks.GetAdhocWorkorders
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeMenuOnClickListener
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.SelectDistanceFilterDialog
import com.cyrebex.objects.Worksheet
import kotlinx.android.synthetic.main.activity_adhoc_list.*

class AdhocListActivity : AppCompatActivity(), SelectDistanceFilterDialog.OnFilterSelectedListener {

    // Created only inside the rebuild methods, so it stays uninitialized until the first location
    // callback or sort; the search listener checks this before each use.
    lateinit var adhocListAdapter: AdhocListAdapter
    // Tells the next alphabetical press which way to go: false means the next press sorts A to Z
    // and flips this to true, so true also means A to Z is what is on screen.
    var isDescending = false
    // Same scheme for distance: false means the next press shows nearest first and sets this to
    // true; true means nearest first is showing and the next press switches to farthest first.
    var sortDistanceDescending = false
    // Starts with latitude 0.0, which calculateDistance treats as no fix yet; replaced by each
    // non-null result from the location client.
    var currentLocation = Location("")

    // Optional radius read from the MAP_MAX_RADIUS setting and handed to each adapter built
    // outside the radius-filter paths.
    private var maxRadius: Double? = null
    // Which view is shown: 0 is the default nearest-first list, 1 alphabetical, 2 the distance
    // toggle; any other value is handled like 0.
    private var activeFilter: Int = 0
    // Radius in kilometres; 0.0 means no radius filter, otherwise a worksheet is kept only when
    // its distance is strictly below it.
    private var distanceRadius: Double = 0.0
    // Text last picked in the distance dialog, passed back to it as savedRadius so the dialog can
    // show the current choice.
    private var selectedRadius = ""

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    // Ties the permission request to its answer in onRequestPermissionsResult.
    var LOCATION_REQUEST_CODE = 10001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adhoc_list)

        toolbar_top.inflateMenu(R.menu.menu_adhoc_list)
        val context = this

        // An empty string means no stored filter. Only selectedRadius is set here; distanceRadius
        // stays 0.0 until the dialog reports a choice.
        val adhocRadiusFilter = Helper.getAdhocRadiusFilter(context)
        if (adhocRadiusFilter != "") {
            selectedRadius = adhocRadiusFilter
        }

        toolbar_top.setSafeMenuOnClickListener { item ->
            when (item.itemId) {
                R.id.action_sort_alfabetic -> {
                    sortAlfabeticList()
                }
                R.id.action_sort_distance -> {
                    sortDistance()
                }
                R.id.actionFilter -> {
                    showFilterFialog(selectedRadius)
                }
                R.id.action_sync -> {
                    refreshAdhocList()
                }
                else -> showError(item.toString())
            }
        }

        // Starts the worksheet fetch on the shared thread pool, so it runs alongside other
        // AsyncTasks instead of queuing behind them.
        GetAdhocWorkorders(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(s: String?): Boolean {
                // Both callbacks return false, which leaves the search view's default handling in
                // place; nothing is filtered before an adapter exists.
                if (!::adhocListAdapter.isInitialized) return false
                adhocListAdapter.filter.filter(s)
                adhocListAdapter.notifyDataSetChanged()
                return false
            }

            override fun onQueryTextChange(s: String?): Boolean {
                if (!::adhocListAdapter.isInitialized) return false
                adhocListAdapter.filter.filter(s)
                adhocListAdapter.notifyDataSetChanged()
                return false
            }
        })
        // Must be created before getLastLocation below, which reads it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val tabletSetting = Helper.getTabletSetting(context, "MAP_MAX_RADIUS")
        if (tabletSetting != null) {
            maxRadius = tabletSetting.toDouble()
        }

        val storedRadiusFilter = Helper.getAdhocRadiusFilter(context)
        if (storedRadiusFilter != "") {
            selectedRadius = storedRadiusFilter
        }

        // Without fine location permission no list is built here, and the list stays as laid out.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLastLocation(maxRadius)
        }

        adhocListCloseBtn.setSafeOnClickListener {
            finish()
        }
    }

    // Wraps the base context with LocaleChanger so resources such as R.string.unlimited resolve in
    // the chosen language.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    // Reapplies the current view with the current radius; does nothing without location
    // permission, since most paths need a fix.
    fun refreshData() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getCurrentFilter()
        }
    }

    // Starts a new fetch, then rebuilds from whatever Helper.getAdhocWorkorders returns at that
    // moment.
    private fun refreshAdhocList() {
        GetAdhocWorkorders(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        refreshData()
    }

    // Filters by distanceRadius, then sorts by customerName, alternating A to Z and Z to A on each
    // call. Distances use whatever currentLocation already holds; no new fix is requested.
    private fun sortAlfabeticList() {
        if (!isDescending) {
            val context = this

            val adhocWorkorders = Helper.getAdhocWorkorders(context)

            val allWorksheets = mutableListOf<Worksheet>()
            for (worksheet in adhocWorkorders) {
                // Example: with a radius of 5.0, a worksheet 4.2 km away is kept and one exactly
                // 5.0 km away is dropped. While no fix exists every distance is 0.0, so all
                // worksheets pass.
                if (distanceRadius != 0.0) {
                    val calculateDistance = calculateDistance(worksheet)
                    if (calculateDistance < distanceRadius) {
                        allWorksheets.add(worksheet)
                    }
                } else {
                    allWorksheets.add(worksheet)
                }
            }
            val sortedList = allWorksheets.sortedBy { it.customerName }
            adhocListAdapter = AdhocListAdapter(context, sortedList, false, maxRadius)

            adhocOverviewList.adapter = adhocListAdapter
            // adhocEmptyView is shown whenever the new adapter has no rows, for example when the
            // radius excludes every worksheet.
            adhocOverviewList.emptyView = adhocEmptyView

            isDescending = true
        } else {
            val context = this

            val adhocWorkorders = Helper.getAdhocWorkorders(context)
            val allWorksheets = mutableListOf<Worksheet>()
            for (worksheet in adhocWorkorders) {
                if (distanceRadius != 0.0) {
                    val calculateDistance = calculateDistance(worksheet)
                    if (calculateDistance < distanceRadius) {
                        allWorksheets.add(worksheet)
                    }
                } else {
                    allWorksheets.add(worksheet)
                }
            }
            val sortedList = allWorksheets.sortedByDescending { it.customerName }
            adhocListAdapter = AdhocListAdapter(context, sortedList, false, maxRadius)

            adhocOverviewList.adapter = adhocListAdapter
            adhocOverviewList.emptyView = adhocEmptyView

            isDescending = false
        }
        // Marks alphabetical as the active view so refreshData and radius changes reapply it.
        activeFilter = 1
    }

    // The dialog reports the user's choice back through onFilterSelectedListener, which this
    // activity implements.
    private fun showFilterFialog(selectedRadius: String): Boolean {
        val distanceFilterDialog = SelectDistanceFilterDialog()
        val extras = Bundle()
        extras.putString("savedRadius", selectedRadius)
        distanceFilterDialog.arguments = extras
        distanceFilterDialog.show(supportFragmentManager, "SelectDistanceFilterDialog")
        return true
    }

    // The first call fetches a fix and shows nearest first, the next shows farthest first, and
    // then they alternate.
    private fun sortDistance() {
        if (sortDistanceDescending) {
            sortDistanceList(maxRadius)
            sortDistanceDescending = false
        } else {
            getLastLocation(maxRadius)
            sortDistanceDescending = true
        }
        activeFilter = 2
    }

    // Works like getLastLocation but sorts farthest first. The radius argument goes only to the
    // adapter; filtering still reads the field distanceRadius.
    private fun sortDistanceList(maxRadius: Double?) {
        val task = fusedLocationClient.lastLocation
        // Runs once the location task completes. A null location means no fix is known, and the
        // list on screen is left unchanged.
        task.addOnSuccessListener { location ->
            if (location != null) {
                Log.d("TAG", "onSuccess $location")
                Log.d("TAG", "onSuccess ${location.latitude}")
                Log.d("TAG", "onSuccess ${location.longitude}")
                // Must be set before filtering and sorting, because calculateDistance reads it.
                currentLocation = location

                val context = this

                val adhocWorkorders = Helper.getAdhocWorkorders(context)

                val allWorksheets = mutableListOf<Worksheet>()
                for (worksheet in adhocWorkorders) {
                    if (distanceRadius != 0.0) {
                        val calculateDistance = calculateDistance(worksheet)
                        if (calculateDistance < distanceRadius) {
                            allWorksheets.add(worksheet)
                        }
                    } else {
                        allWorksheets.add(worksheet)
                    }
                }
                // Farthest first
                allWorksheets.sortWith(Comparator { lhsWorksheet, rhsWorksheet ->
                    val leftDistance = calculateDistance(lhsWorksheet)
                    val rightDistance = calculateDistance(rhsWorksheet)
                    // Returning -1 when the left worksheet is farther puts it first, so 8.0 km
                    // sorts before 3.5 km. Each comparison recomputes both distances.
                    when {
                        leftDistance > rightDistance -> -1
                        leftDistance < rightDistance -> 1
                        else -> 0
                    }
                })

                adhocListAdapter = AdhocListAdapter(context, allWorksheets, false, maxRadius)

                adhocOverviewList.adapter = adhocListAdapter
                adhocOverviewList.emptyView = adhocEmptyView
            } else {
                Log.d("TAG", "Location was null!")
            }
        }

        task.addOnFailureListener { e ->
            Log.d("TAG", "Problemen ${e.message}")
        }
    }

    // Reached for menu items the listener does not match, and shows the item's text in the toast.
    private fun showError(error: String) {
        Toast.makeText(this, "Probleem met syncen: $error", Toast.LENGTH_LONG).show()
    }

    // Returns kilometres from currentLocation to the worksheet's customer coordinates; a missing
    // latitude or longitude leaves that coordinate at 0.0. Example: 2500 metres gives 2.5.
    private fun calculateDistance(worksheet: Worksheet): Double {
        val customerLat = worksheet.customerLatitude
        val customerLong = worksheet.customerLongitude
        val worksheetLocation = Location("")

        customerLat?.let {
            worksheetLocation.latitude = it.toDouble()
        }
        customerLong?.let {
            worksheetLocation.longitude = it.toDouble()
        }

        val currentLoc = currentLocation

        // currentLocation starts at latitude 0.0, read here as no fix, so every worksheet gets 0.0
        // and passes any positive radius.
        if (currentLoc.latitude != 0.0) {
            // distanceTo returns metres as a Float; dividing by 1000 converts to kilometres before
            // widening to Double.
            return (currentLoc.distanceTo(worksheetLocation) / 1000).toDouble()
        }
        return 0.0
    }

    // Builds the default nearest-first view; sortDistance and radius changes also use it. It waits
    // for the last known location, then filters by the field distanceRadius.
    private fun getLastLocation(maxRadius: Double?) {
        val task = fusedLocationClient.lastLocation
        task.addOnSuccessListener { location ->
            if (location != null) {
                Log.d("TAG", "onSuccess $location")
                Log.d("TAG", "onSuccess ${location.latitude}")
                Log.d("TAG", "onSuccess ${location.longitude}")

                currentLocation = location

                val context = this

                val adhocWorkorders = Helper.getAdhocWorkorders(context)

                val allWorksheets = mutableListOf<Worksheet>()
                for (worksheet in adhocWorkorders) {
                    if (distanceRadius != 0.0) {
                        val calculateDistance = calculateDistance(worksheet)
                        if (calculateDistance < distanceRadius) {
                            allWorksheets.add(worksheet)
                        }
                    } else {
                        allWorksheets.add(worksheet)
                    }
                }
                if (allWorksheets.size > 0) {
                    // Ascending by distance, so 1.2 km comes before 3.5 km; equal distances
                    // compare as 0.
                    allWorksheets.sortWith(Comparator { lhsWorksheet, rhsWorksheet ->
                        val leftCalculateDistance = calculateDistance(lhsWorksheet)
                        val rightCalculateDistance = calculateDistance(rhsWorksheet)
                        leftCalculateDistance.compareTo(rightCalculateDistance)
                    })
                }

                // The adapter gets the maxRadius parameter, not the field, so radius-filter
                // callers pass their chosen radius instead.
                adhocListAdapter = AdhocListAdapter(context, allWorksheets, false, maxRadius)

                adhocOverviewList.adapter = adhocListAdapter
                adhocOverviewList.emptyView = adhocEmptyView
            } else {
                Log.d("TAG", "Location was null!")
            }
        }

        task.addOnFailureListener { e ->
            Log.d("TAG", "Problemen ${e.message}")
        }
    }

    // Shows the system prompt when fine location is not granted; both branches send the same
    // request and differ only in the log line.
    private fun askLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.d("TAG", "SHOW PERMISSION DIALOG")
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_REQUEST_CODE)
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_REQUEST_CODE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Android can deliver an empty grantResults when the request is interrupted, so the
            // size is checked before the first entry is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastLocation(maxRadius)
            }
        }
    }

    // Nearest-first view; the radius reaches only the adapter, while filtering reads the field
    // distanceRadius.
    private fun showNormalWithDistanceRadius(distanceRadius: Double) {
        getLastLocation(distanceRadius)
    }

    // Reapplies the alphabetical order now on screen without flipping isDescending; true means A
    // to Z is showing. Here the parameter, not the field, decides which worksheets are kept.
    private fun showAlfabeticWithDistanceRadius(distanceRadius: Double) {
        if (isDescending) {
            val context = this

            val adhocWorkorders = Helper.getAdhocWorkorders(context)
            val allWorksheets = mutableListOf<Worksheet>()
            for (worksheet in adhocWorkorders) {
                if (distanceRadius != 0.0) {
                    val calculateDistance = calculateDistance(worksheet)
                    if (calculateDistance < distanceRadius) {
                        allWorksheets.add(worksheet)
                    }
                } else {
                    allWorksheets.add(worksheet)
                }
            }
            val sortedList = allWorksheets.sortedBy { it.customerName }
            adhocListAdapter = AdhocListAdapter(context, sortedList, false, distanceRadius)

            adhocOverviewList.adapter = adhocListAdapter
            adhocOverviewList.emptyView = adhocEmptyView
        } else {
            val context = this

            val adhocWorkorders = Helper.getAdhocWorkorders(context)
            val allWorksheets = mutableListOf<Worksheet>()
            for (worksheet in adhocWorkorders) {
                if (distanceRadius != 0.0) {
                    val calculateDistance = calculateDistance(worksheet)
                    if (calculateDistance < distanceRadius) {
                        allWorksheets.add(worksheet)
                    }
                } else {
                    allWorksheets.add(worksheet)
                }
            }
            val sortedList = allWorksheets.sortedByDescending { it.customerName }
            adhocListAdapter = AdhocListAdapter(context, sortedList, false, distanceRadius)

            adhocOverviewList.adapter = adhocListAdapter
            adhocOverviewList.emptyView = adhocEmptyView
        }
    }

    private fun showDistanceWithDistanceRadius(distanceRadius: Double) {
        // Reapplies the distance order now on screen: true means nearest first, so getLastLocation
        // runs; otherwise farthest first is rebuilt.
        if (sortDistanceDescending) {
            getLastLocation(distanceRadius)
        } else {
            sortDistanceList(distanceRadius)
        }
    }

    // Dispatches on activeFilter with the stored radius, in the same order as the dialog callback
    // below.
    private fun getCurrentFilter() {
        when (activeFilter) {
            0 -> showNormalWithDistanceRadius(distanceRadius)
            1 -> showAlfabeticWithDistanceRadius(distanceRadius)
            2 -> showDistanceWithDistanceRadius(distanceRadius)
            else -> showNormalWithDistanceRadius(distanceRadius)
        }
    }

    // result is either the unlimited label or numeric text in kilometres, such as "10".
    // distanceRadius is set before the view is rebuilt because the filtering code reads it.
    // Example: "10" with alphabetical active sets distanceRadius to 10.0 and keeps only worksheets
    // under 10 km.
    override fun onFilterSelectedListener(result: String) {
        selectedRadius = result
        if (result != getString(R.string.unlimited)) {

            distanceRadius = result.toDouble()

            when (activeFilter) {
                0 -> showNormalWithDistanceRadius(result.toDouble())
                1 -> showAlfabeticWithDistanceRadius(result.toDouble())
                2 -> showDistanceWithDistanceRadius(result.toDouble())
                else -> showNormalWithDistanceRadius(result.toDouble())
            }

        } else {
            // Choosing unlimited clears the radius, so every worksheet is kept.
            distanceRadius = 0.0

            when (activeFilter) {
                0 -> showNormalWithDistanceRadius(0.0)
                1 -> showAlfabeticWithDistanceRadius(0.0)
                2 -> showDistanceWithDistanceRadius(0.0)
                else -> showNormalWithDistanceRadius(0.0)
            }
        }
    }

    override fun clearDistanceFilter() {

    }
}
