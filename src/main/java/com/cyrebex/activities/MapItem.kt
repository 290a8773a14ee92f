/*
 * Wraps a named map point, its coordinates and a free-form marker-type string as a ClusterItem for
 * the maps clustering library, optionally carrying the domain objects the point represents. Every
 * secondary constructor first delegates to the four-argument constructor and then fills one or two
 * object references. The combinations are a client alone, a project plus client, a work order plus
 * client, or a worksheet alone. Whatever is not passed stays null. The clustering code reads the
 * point back through getPosition and getTitle.
 */
package com.cyrebex.activities

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Project
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.Worksheet

class MapItem : ClusterItem {

    val name: String
    val latitude: Double
    val longitude: Double
    /**
     * The setters are private, so these references can only be filled by the constructors and
     * never change afterwards.
     */
    var client: CustomerClient? = null
        private set
    var project: Project? = null
        private set
    var workorderObject: WorkorderObject? = null
        private set
    var worksheet: Worksheet? = null
        private set
    /**
     * Any string is accepted; nothing here checks it against a fixed set of values.
     */
    val markerType: String

    /**
     * Base constructor that every other constructor chains to, so name, coordinates and marker
     * type are always set before any object reference.
     */
    constructor(name: String, latitude: Double, longitude: Double, markerType: String) {
        this.name = name
        this.latitude = latitude
        this.longitude = longitude
        this.markerType = markerType
    }

    constructor(
        name: String,
        latitude: Double,
        longitude: Double,
        markerType: String,
        client: CustomerClient?
    ) : this(
        name,
        latitude,
        longitude,
        markerType
    ) {
        this.client = client
    }

    constructor(
        name: String,
        latitude: Double,
        longitude: Double,
        markerType: String,
        project: Project?,
        client: CustomerClient?
    ) : this(
        name,
        latitude,
        longitude,
        markerType
    ) {
        this.project = project
        this.client = client
    }

    constructor(
        name: String,
        latitude: Double,
        longitude: Double,
        markerType: String,
        workorderObject: WorkorderObject?,
        client: CustomerClient?
    ) : this(
        name,
        latitude,
        longitude,
        markerType
    ) {
        this.workorderObject = workorderObject
        this.client = client
    }

    constructor(
        name: String,
        latitude: Double,
        longitude: Double,
        markerType: String,
        worksheet: Worksheet?
    ) : this(
        name,
        latitude,
        longitude,
        markerType
    ) {
        this.worksheet = worksheet
    }

    /**
     * Builds a new LatLng from the stored latitude and longitude on every call; the clustering
     * code uses it to place and group markers.
     */
    override fun getPosition(): LatLng {
        return LatLng(latitude, longitude)
    }

    override fun getTitle(): String {
        return name
    }

    /**
     * Returns an empty string rather than null, because the declared return type is a non-null
     * String.
     */
    override fun getSnippet(): String {
        return ""
    }

    fun getObjects() {
        if (client != null)
            client
        if (project != null)
            project
        if (workorderObject != null)
            workorderObject
        if (worksheet != null)
            worksheet
    }

    fun getMapItemType() {

    }
}
