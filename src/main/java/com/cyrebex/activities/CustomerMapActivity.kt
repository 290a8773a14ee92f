/*
 * Places a marker for every customer whose latitude and longitude both parse as numbers, moves the
 * camera, and returns a debtor number when an info window is tapped. onCreate reuses or creates
 * the map fragment and asks for the map. onMapReady then loads the customers, draws all the
 * markers and sets the click listener.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.cyrebex.R
import com.cyrebex.data.DatabaseHelper
import org.chalup.microorm.MicroOrm

/**
 * Map of the customers that have coordinates (KLANTEN), centred on the open order's customer.
 * Tapping a marker's info window returns that customer's debtor number as the result data.
 */
class CustomerMapActivity : AppCompatActivity(), OnMapReadyCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_map)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }

        // Reuses the fragment after a recreation. commitNow attaches a new fragment synchronously,
        // before getMapAsync is called on it.
        var mapFragment = supportFragmentManager.findFragmentById(R.id.customerMapContainer) as SupportMapFragment?
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(R.id.customerMapContainer, mapFragment).commitNow()
        }
        mapFragment!!.getMapAsync(this)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onMapReady(map: GoogleMap) {
        val db = DatabaseHelper.getInstance(this)?.readableDatabase
        // Without a database the list is empty, so no markers are added and the camera does not
        // move.
        val clients = db?.let { DatabaseHelper.getClientList(it, MicroOrm()) } ?: emptyList()
        var focus: LatLng? = null
        for (client in clients) {
            // A customer whose coordinates do not both parse is skipped.
            val position = toLatLng(client.latitude, client.longitude) ?: continue
            // The tag carries the debtor number that the info-window click returns.
            map.addMarker(MarkerOptions().position(position).title(client.name).snippet(client.city))?.tag = client.debtorno
            if (focus == null) focus = position
        }
        // If the open order's customer has coordinates, they replace the first marker as the
        // camera focus.
        MainActivity.edit?.klant?.let { klant -> toLatLng(klant.latitude, klant.longitude)?.let { focus = it } }
        // Zoom level 12. Nothing moves when there is no focus.
        focus?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 12f)) }

        map.setOnInfoWindowClickListener { marker ->
            val debtorNo = marker.tag as? String ?: return@setOnInfoWindowClickListener
            // A marker whose tag is not a String returns nothing. Otherwise the debtor number is
            // parsed as a Uri and sent back as the result data.
            setResult(Activity.RESULT_OK, Intent().setData(Uri.parse(debtorNo)))
            finish()
        }
    }

    private fun toLatLng(latitude: String?, longitude: String?): LatLng? {
        // Example: "52.1" parses, but "52,1" gives null and the point is dropped.
        val lat = latitude?.toDoubleOrNull() ?: return null
        val lng = longitude?.toDoubleOrNull() ?: return null
        return LatLng(lat, lng)
    }
}
