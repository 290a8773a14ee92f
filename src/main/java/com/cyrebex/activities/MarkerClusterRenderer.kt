/*
 * Puts client, project, object and ad hoc worksheet markers on a Google map through a cluster
 * manager, and turns taps on them into popup dialogs. The cluster library calls the render hooks
 * to choose icons, and onClusterItemRendered stores each MapItem in its marker's tag. Cluster taps
 * open a list dialog grouped by marker type. Info window events go through onMarkerClick, which
 * reads the tag to pick a detail dialog, looks projects and objects up in the local customer
 * table, and falls back to the GetMaps maps for untagged markers. Detail dialogs lead to
 * NewWorkOrderDialog, started from AdHocMapActivity with request code 2.
 */
package com.cyrebex.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView.OnItemClickListener
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.adapters.MapItemAdapter
import com.cyrebex.asynctasks.GetMaps
import com.cyrebex.asynctasks.GetPickupWorkorder
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Project
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.Worksheet

import java.io.Serializable

/**
 * Serves as renderer, cluster click listener and info window click listener at once, and its init
 * block attaches it to the map, so building it is all the wiring needed. The context must be
 * non-null when built, because init dereferences it with !!. It must be an AdHocMapActivity for
 * the new work order paths, which cast it.
 */
class MarkerClusterRenderer(private var context: Context?,
                            private val googleMap: GoogleMap,
                            clusterManager: ClusterManager<MapItem>)
    : DefaultClusterRenderer<MapItem>(
        context, googleMap, clusterManager), ClusterManager.OnClusterClickListener<MapItem>,
    GoogleMap.OnInfoWindowClickListener
{
    // Shared by every dialog and by the inner info window adapter to inflate their layouts.
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    // One view serves as the template for every cluster icon: onBeforeClusterRendered rewrites its
    // count text and then draws it, so each icon only reflects the text set just before its own
    // makeIcon call.
    private val clusterItemView = layoutInflater.inflate(R.layout.single_cluster_marker_view, null)
    // Draws clusterItemView into a bitmap; init gives it a transparent background so only the
    // layout's own content appears on the map.
    private val clusterIconGenerator = IconGenerator(context)
    // Only written and read inside getCustomerByDebtorNumber, which closes it before returning.
    private var customerCursor: Cursor? = null

    init {
        clusterIconGenerator.setBackground(ContextCompat.getDrawable(context!!, R.color.transparent))
        clusterIconGenerator.setContentView(clusterItemView)

        // The tap goes to onClusterClick, whose true result marks it as handled by the overview
        // dialog.
        clusterManager.setOnClusterClickListener { onClusterClick(it) }

        // The marker manager hands info window requests to the adapter of the collection that owns
        // the marker; the adapter for cluster item markers is attached just below.
        googleMap.setInfoWindowAdapter(clusterManager.markerManager)
        // The marker manager takes the map's listeners over on a later main-loop turn; this one is set
        // after it, so the ad hoc markers of GetMaps (in no collection) still reach onInfoWindowClick.
        Handler(Looper.getMainLooper()).post { googleMap.setOnInfoWindowClickListener(this) }
        clusterManager.markerCollection.setInfoWindowAdapter(MyCustomClusterItemInfoView())

        // Camera idle lets the manager re-cluster for the new zoom; marker clicks pass through it
        // to its collections.
        googleMap.setOnCameraIdleListener(clusterManager)
        googleMap.setOnMarkerClickListener(clusterManager)
    }

    // Picks the pin icon from markerType; any value other than the three named ones, "worksheet"
    // for example, gets the ad hoc icon. Every item's title is copied to its marker.
    override fun onBeforeClusterItemRendered(item: MapItem, markerOptions: MarkerOptions) {

        when (item.markerType)
        {
            "client" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.client_pointer))
            "object" -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.object_pointer))
            "project"-> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.project_pointer))
            else -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.adhoc_pointer))
        }

        markerOptions.title(item.title)
    }

    // The size text must be set before makeIcon, which measures and draws the view as it is at
    // that moment; a cluster of 7 items gets a bitmap reading "7".
    override fun onBeforeClusterRendered(cluster: Cluster<MapItem>, markerOptions: MarkerOptions) {
        val clusterSizeText = clusterItemView.findViewById<TextView>(R.id.singleClusterMarkerSizeTextView)
        clusterSizeText.text = cluster.size.toString()

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon()))
    }

    // Tagging is how onMarkerClick and getInfoWindow get back to the MapItem; markers without a
    // tag are handled as ad hoc.
    override fun onClusterItemRendered(clusterItem: MapItem, marker: Marker) {
        marker.tag = clusterItem
    }

    // The live item collection of the cluster is passed on to build the overview dialog.
    override fun onClusterClick(cluster: Cluster<MapItem>): Boolean {

        val builder = LatLngBounds.Builder()

        for (item in cluster.items) {
            builder.include(item.position)
        }
        val markerList = cluster.items

        showMarkerClusterOverview(markerList)

        return true
    }

    // Any group of two or more items is drawn as one cluster marker, so even two close pins merge;
    // a single item keeps its own icon.
    override fun shouldRenderAsCluster(cluster: Cluster<MapItem>): Boolean {
        return cluster != null && cluster.getSize() > 1
    }

    // The toast with the item title shows only for tagged markers, but onMarkerClick runs for
    // every marker, tagged or not.
    override fun onInfoWindowClick(marker: Marker) {

        val viewContext = clusterItemView.context
        val mapItem = (marker.tag as MapItem?)

        if (viewContext != null && mapItem != null)
        {
            Toast.makeText(viewContext, mapItem.getTitle(), Toast.LENGTH_SHORT).show()
        }
        onMarkerClick(marker)
    }

    // The tag is cast to MapItem, so any other tag type throws. "client" opens its dialog at once.
    // "project" and "object" first need a customer found by debtor number; if none is found,
    // nothing opens. A tag with another type, such as "worksheet", is handled like an untagged
    // marker.
    fun onMarkerClick(marker: Marker)
    {
        var currentClient : CustomerClient? = null
        var project : Project? = null
        var workorderObject : WorkorderObject? = null
        val tagCheck = marker.tag

        // Stays true unless the tag matched one of the three named types.
        var markerIsAdHoc = true

        if (tagCheck != null)
        {
            if ((tagCheck as MapItem).markerType == "client")
            {
                markerIsAdHoc = false
                currentClient = (marker.tag as MapItem?)!!.client
            }
            if (tagCheck.markerType == "project")
            {
                markerIsAdHoc = false
                project = (marker.tag as MapItem?)!!.project
            }
            if (tagCheck.markerType == "object")
            {
                markerIsAdHoc = false
                workorderObject = (marker.tag as MapItem?)!!.workorderObject
            }
        }

        // markerType holds one value, so at most one of the three locals is set and at most one
        // dialog opens.
        if (!markerIsAdHoc)
        {
            if (currentClient != null)
            {
                showWorksheetDialog(currentClient)
            }
            if (project != null)
            {
                val client = getCustomerByDebtorNumber(project.debtor_nr)
                if (client != null)
                    showProjectDialog(client, project)
            }
            if (workorderObject != null)
            {
                val client = getCustomerByDebtorNumber(workorderObject.objDebiteurNummer)
                if (client != null)
                    showObjectDialog(client, workorderObject)
            }
        }
        else
        {
            // GetMaps.hashMap gives the marker's key. When the marker has no entry, Kotlin's
            // toString on null yields the text "null", which is then used as the lookup key. If no
            // worksheet is found, nothing is shown.
            val worksheet = GetMaps.hashMapData[GetMaps.hashMap[marker].toString()]

            if (worksheet != null)
                showAdhocDialog(marker, worksheet)
        }
    }

    // The client dialog shows name and address; its new work order button leads to a blank order
    // for that client.
    private fun showWorksheetDialog(client: CustomerClient)
    {
        val popupView = layoutInflater.inflate(R.layout.adhoc_client_dialog, null)

        setDialogInfo(popupView, client)

        // create the popup window
        val builder = AlertDialog.Builder(context!!)

        builder.setView(popupView)

        val alert = builder.create()
        alert.show()

        val newWorkOrderBtn = popupView.findViewById<LinearLayout>(R.id.addNewWorkorder)
        val closeBtn = popupView.findViewById<ImageView>(R.id.closeBtn)

        // Each action dismisses the popup first, so it doesn't stay behind the next dialog or
        // activity.
        newWorkOrderBtn.setSafeOnClickListener {
            alert.dismiss()
            showNewWorkOrderDialog(client)
        }
        closeBtn.setSafeOnClickListener {
            alert.dismiss()
        }
    }
    // Same layout flow as the client dialog, but the follow-up order carries the project as well
    // as the customer.
    private fun showProjectDialog(client: CustomerClient, project: Project)
    {
        val popupView = layoutInflater.inflate(R.layout.adhoc_project_dialog, null)

        setProjectDialogInfo(popupView, client, project)

        // create the popup window
        val builder = AlertDialog.Builder(context!!)

        builder.setView(popupView)

        val alert = builder.create()
        alert.show()

        val chooseProjectBtn = popupView.findViewById<LinearLayout>(R.id.chooseProjectBtn)
        val closeBtn = popupView.findViewById<ImageView>(R.id.closeBtn)

        chooseProjectBtn.setSafeOnClickListener {
            alert.dismiss()
            showNewWorkOrderWithProjectDialog(client, project)
        }

        closeBtn.setSafeOnClickListener {
            alert.dismiss()
        }
    }
    // Same flow again; the follow-up order carries the object.
    private fun showObjectDialog(client: CustomerClient, workorderObject : WorkorderObject)
    {
        val popupView = layoutInflater.inflate(R.layout.adhoc_object_dialog, null)

        setObjectDialogInfo(popupView, client, workorderObject)

        // create the popup window
        val builder = AlertDialog.Builder(context!!)

        builder.setView(popupView)

        val alert = builder.create()
        alert.show()

        val addObjectOrderBtn = popupView.findViewById<LinearLayout>(R.id.newObjectWorkorder)
        val closeBtn = popupView.findViewById<ImageView>(R.id.closeBtn)

        addObjectOrderBtn.setSafeOnClickListener {
            alert.dismiss()
            showNewWorkOrderWithObjectDialog(client, workorderObject)
        }

        closeBtn.setSafeOnClickListener {
            alert.dismiss()
        }
    }
    // Three actions: pick up the ad hoc order for this marker, dial the sheet's number, or close.
    private fun showAdhocDialog(marker: Marker, sheet: Worksheet)
    {
        val popupView = layoutInflater.inflate(R.layout.adhoc_workorder_dialog, null)

        setAdhocDialogInfo(popupView, sheet)

        // create the popup window
        val builder = AlertDialog.Builder(context!!)

        builder.setView(popupView)

        val alert = builder.create()
        alert.show()

        val retrieveAdhoc = popupView.findViewById<LinearLayout>(R.id.retrieveAdhoc)
        val phoneNumberAdHoc = popupView.findViewById<LinearLayout>(R.id.phoneNumberAdHoc)
        val closeBtn = popupView.findViewById<ImageView>(R.id.closeBtn)

        retrieveAdhoc.setSafeOnClickListener {
            alert.dismiss()

            val pickupTask = GetPickupWorkorder(context, marker)
            pickupTask.execute()

            // Removes every marker from the map, cluster markers included. Only an
            // AdHocMapActivity context reloads them; with any other context the map stays empty.
            googleMap.clear()

            if (context is AdHocMapActivity)
                (context as AdHocMapActivity).refreshMapMarkers()
        }

        phoneNumberAdHoc.setSafeOnClickListener {
            alert.dismiss()

            // Only with a ready SIM is the dialer opened, number prefilled; otherwise the tap just
            // closes the popup. ACTION_DIAL places no call by itself.
            if (isTelephonyEnabled()) {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:" + isPhoneNumberAvailable(sheet))
                context!!.startActivity(callIntent)
            }
        }

        closeBtn.setSafeOnClickListener {
            alert.dismiss()
        }
    }

    // Returns the number to show and dial, not a flag. It uses the klant's mobile if non-empty,
    // else the klant's phone, and without a klant the sheet's customerPhone. Mobile "" with phone
    // "0101234" gives "0101234".
    fun isPhoneNumberAvailable(sheet: Worksheet) : String
    {
        var phoneNumberToCall : String
        if (sheet.klant != null) {
            phoneNumberToCall = if (!sheet.klant!!.mobile.isNullOrEmpty()) sheet.klant!!.mobile else sheet.klant!!.phone
        } else
            phoneNumberToCall = sheet.customerPhone

        return phoneNumberToCall
    }

    // True only when the SIM state is READY; a missing, locked or absent SIM gives false.
    fun isTelephonyEnabled(): Boolean {
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.simState == TelephonyManager.SIM_STATE_READY
    }

    // The list dialog for a tapped cluster; its rows open detail dialogs on top of it.
    private fun showMarkerClusterOverview(markerList: MutableCollection<MapItem>)
    {
        val popupView = layoutInflater.inflate(R.layout.adhoc_cluster_overview_dialog, null)

        setMarkerClusterDialogInfo(popupView, markerList)

        // create the popup window
        val builder = AlertDialog.Builder(context!!)

        builder.setView(popupView)

        val alert = builder.create()
        alert.show()

        val closeBtn = popupView.findViewById<ImageView>(R.id.closeBtn)

        closeBtn.setSafeOnClickListener {
            alert.dismiss()
        }
    }

    // With a null client the layout keeps its own default texts.
    private fun setDialogInfo(popupView: View, client: CustomerClient?) {

        val companyNameTitle = popupView.findViewById<TextView>(R.id.companyName)
        val address = popupView.findViewById<TextView>(R.id.address)

        if (client != null) {
            companyNameTitle.text = client.name
            // Address is street then zip, split by one space; street number and city are not
            // shown.
            address.text = "${client.street} ${client.zip}"
        }
    }
    // Client and project parts are filled separately, so either may be null without affecting the
    // other.
    private fun setProjectDialogInfo(popupView: View, client: CustomerClient?, project: Project?)
    {
        val companyNameTitle = popupView.findViewById<TextView>(R.id.companyName)
        val address = popupView.findViewById<TextView>(R.id.address)
        val projectIdTitle = popupView.findViewById<TextView>(R.id.projectId)
        val projectName = popupView.findViewById<TextView>(R.id.projectName)

        if (client != null)
        {
            companyNameTitle.text = client.name
            address.text = "${client.street} ${client.zip}"
        }
        if (project != null)
        {
            projectIdTitle.text = project.code
            projectName.text = project.name
        }
    }
    // The client name fills both the toolbar and the company field.
    private fun setObjectDialogInfo(popupView: View, client: CustomerClient?, workorderObject: WorkorderObject?)
    {
        val toolbarTitle = popupView.findViewById<TextView>(R.id.toolbarTitle)
        val companyNameTitle = popupView.findViewById<TextView>(R.id.companyName)
        val address = popupView.findViewById<TextView>(R.id.address)

        val objCode = popupView.findViewById<TextView>(R.id.objCode)
        val objDescription = popupView.findViewById<TextView>(R.id.objDescription)
        val objBrand = popupView.findViewById<TextView>(R.id.objBrand)
        val objModel = popupView.findViewById<TextView>(R.id.objModel)
        val objSerialnumber = popupView.findViewById<TextView>(R.id.objSerialNumber)
        val objImage = popupView.findViewById<ImageView>(R.id.objImage)

        if (client != null)
        {
            companyNameTitle.text = client.name
            toolbarTitle.text = client.name
            address.text = "${client.street} ${client.zip}"
        }

        if (workorderObject != null)
        {
            objCode.text = workorderObject.objCode
            objDescription.text = workorderObject.objDescription
            objBrand.text = workorderObject.objBrand
            objModel.text = workorderObject.objModel
            objSerialnumber.text = workorderObject.objSerialnumber

            // Picasso loads the image only when a URL is present; otherwise the view is removed
            // from layout so no empty box shows.
            if (!workorderObject.objImage.isNullOrEmpty())
            {
                val picasso = Picasso.get().load(workorderObject.objImage)
                picasso.into(objImage)
            }
            else
                objImage.visibility = View.GONE
        }
    }
    // The number shown here comes from the same choice used for dialing, so the displayed and
    // dialed numbers match.
    private fun setAdhocDialogInfo(popupView: View, sheet: Worksheet?)
    {
        val toolbarTitle = popupView.findViewById<TextView>(R.id.toolbarTitle)

        val companyName = popupView.findViewById<TextView>(R.id.companyName)
        val address = popupView.findViewById<TextView>(R.id.address)
        val typeOFWork = popupView.findViewById<TextView>(R.id.typeOfWork)

        val phoneNumberAdHocText = popupView.findViewById<TextView>(R.id.phoneNumberAdHocText)

        if (sheet != null)
        {
            toolbarTitle.text = sheet.customerName

            companyName.text = sheet.customerName
            address.text = "${sheet.customerStreet} ${sheet.customerZIP}"
            typeOFWork.text = sheet.typeOfWork

            phoneNumberAdHocText.text = isPhoneNumberAvailable(sheet)
        }
    }
    // Sorts cluster items into four lists by markerType. Client, object and "worksheet" items are
    // deduplicated by name, keeping the first, so two clients named "A" give one row; projects are
    // not deduplicated. Items of any other type appear in no list. An empty category hides its
    // title, and its list gets zero height.
    private fun setMarkerClusterDialogInfo(popupView: View, markerList: MutableCollection<MapItem>)
    {
        val toolbarTitle = popupView.findViewById<TextView>(R.id.toolbarTitle)

        val clientList = popupView.findViewById<ListView>(R.id.clientList)
        val projectList = popupView.findViewById<ListView>(R.id.projectList)
        val objectList = popupView.findViewById<ListView>(R.id.objectList)
        val adhocList = popupView.findViewById<ListView>(R.id.adhocList)

        val clientTitle = popupView.findViewById<TextView>(R.id.clientTitle)
        val objectTitle = popupView.findViewById<TextView>(R.id.objectTitle)
        val projectTitle = popupView.findViewById<TextView>(R.id.projectTitle)
        val adhocTitle = popupView.findViewById<TextView>(R.id.adhocTitle)

        val clientNames = ArrayList<String?>()
        val projectNames = ArrayList<String?>()
        val objectNames = ArrayList<String?>()
        val adhocNames = ArrayList<String?>()

        val clientItems = ArrayList<MapItem>()
        val projectItems = ArrayList<MapItem>()
        val objectItems = ArrayList<MapItem>()
        val adhocItems = ArrayList<MapItem>()

        for (item in markerList)
        {
            // contains scans the list, so each pass costs about n squared comparisons for n items
            // in the cluster.
            if (item.markerType == "client" && !clientNames.contains(item.name))
            {
                clientNames.add(item.name)
                clientItems.add(item)
            }
        }

        for (item in markerList)
        {
            if (item.markerType == "project")
            {
                projectNames.add(item.name)
                projectItems.add(item)
            }
        }

        for (item in markerList)
        {
            if (item.markerType == "object" && !objectNames.contains(item.name))
            {
                objectNames.add(item.name)
                objectItems.add(item)
            }
        }

        for (item in markerList)
        {
            if (item.markerType == "worksheet" && !adhocNames.contains(item.name))
            {
                adhocNames.add(item.name)
                adhocItems.add(item)
            }
        }

        val clientsAdapter = MapItemAdapter(context!!, clientItems)
        if (clientItems.size == 0)
            clientTitle.visibility = View.GONE
        clientList.adapter = clientsAdapter
        // A row click opens the detail dialog over the overview, which stays open.
        clientList.onItemClickListener  = OnItemClickListener { _, _, i, _ ->
            val item = clientList.getItemAtPosition(i) as MapItem
            val p = item.client
            if (p != null) {
                showWorksheetDialog(p)
            }
        }
        setListViewHeightBasedOnChildren(clientList)

        val projectsAdapter = MapItemAdapter(context!!, projectItems)
        if (projectItems.size == 0)
            projectTitle.visibility = View.GONE
        projectList.adapter = projectsAdapter
        projectList.onItemClickListener  = OnItemClickListener { _, _, i, _ ->
            val item = projectList.getItemAtPosition(i) as MapItem
            val p = item.project
            if (p != null)
            {
                // Unlike onMarkerClick, which looks the customer up by debtor number, this uses
                // the item's own client; a project item without a client opens nothing.
                val c = item.client
                if (c != null)
                    showProjectDialog(c, p)
            }
        }
        setListViewHeightBasedOnChildren(projectList)

        val objectsAdapter = MapItemAdapter(context!!, objectItems)
        if (objectItems.size == 0)
            objectTitle.visibility = View.GONE
        objectList.adapter = objectsAdapter
        objectList.onItemClickListener  = OnItemClickListener { _, _, i, _ ->
            val item = objectList.getItemAtPosition(i) as MapItem
            val p = item.workorderObject
            if (p != null)
            {
                // The object dialog likewise needs the item's client; without it the click does
                // nothing.
                val c = item.client
                if (c != null)
                    showObjectDialog(c, p)
            }
        }
        setListViewHeightBasedOnChildren(objectList)

        val adhocsAdapter = MapItemAdapter(context!!, adhocItems)
        if (adhocItems.size == 0)
            adhocTitle.visibility = View.GONE
        adhocList.adapter = adhocsAdapter
        adhocList.onItemClickListener  = OnItemClickListener { _, _, i, _ ->
            val item = adhocList.getItemAtPosition(i) as MapItem
            val p = item.worksheet
            if (p != null)
            {
                Toast.makeText(context, "TODO Adhoc from cluster", Toast.LENGTH_LONG).show()
            }
        }
        setListViewHeightBasedOnChildren(adhocList)
    }

    // Sets the list to the total height of its rows so it shows them all at once. Each row is
    // built and measured with unspecified width and height, given as 0 and 0. Three 60 px rows
    // with 2 px dividers give 60*3 + 2*2 = 184.
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        val listAdapter = listView.adapter ?: return

        var totalHeight = 0
        for (i in 0 until listAdapter.getCount()) {
            val listItem = listAdapter.getView(i, null, listView)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }

        val params = listView.layoutParams
        // With an empty adapter no divider is counted, so the height is zero.
        params.height = totalHeight + listView.dividerHeight * (listAdapter.getCount() - 1).coerceAtLeast(0)
        listView.layoutParams = params
        listView.requestLayout()
    }

    // show the window to create a new work order dialog
    fun showNewWorkOrderDialog(customer: CustomerClient?)
    {
        // Request code 2 returns the result to AdHocMapActivity; a context of any other type makes
        // this cast throw ClassCastException.
        val addNewWorkOrderIntent = Intent(context, NewWorkOrderDialog::class.java)

        // The customer travels as a Serializable extra under "selectedCustomer"; a null customer
        // puts a null extra.
        addNewWorkOrderIntent.putExtra("selectedCustomer", customer as Serializable?)
        (context as AdHocMapActivity).startActivityForResult(addNewWorkOrderIntent, 2)
    }
    fun showNewWorkOrderWithProjectDialog(customer: CustomerClient?, project: Project?)
    {
        val addNewWorkOrderIntent = Intent(context, NewWorkOrderDialog::class.java)

        addNewWorkOrderIntent.putExtra("selectedCustomer", customer as Serializable?)
        // Same launch as the plain order, plus the project under the "project" key.
        addNewWorkOrderIntent.putExtra("project", project as Serializable?)
        (context as AdHocMapActivity).startActivityForResult(addNewWorkOrderIntent, 2)
    }
    fun showNewWorkOrderWithObjectDialog(customer: CustomerClient?, workorderObject: WorkorderObject?)
    {
        val addNewWorkOrderIntent = Intent(context, NewWorkOrderDialog::class.java)

        addNewWorkOrderIntent.putExtra("selectedCustomer", customer as Serializable?)
        // Same launch, plus the object under the "object" key.
        addNewWorkOrderIntent.putExtra("object", workorderObject as Serializable?)
        (context as AdHocMapActivity).startActivityForResult(addNewWorkOrderIntent, 2)

    }

    // Returns the first KLANTEN row whose debtorno matches, or null. A null or empty number
    // returns null without touching the database. sqlEscapeString quotes the value, so it is
    // compared as a text literal. The helper's database is closed after the query.
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String?): CustomerClient?
    {
        var client: CustomerClient? = null

        if (projectDebtorNumber.isNullOrEmpty())
            return null

        val sqLiteDatabase = DatabaseHelper.getInstance(context)?.readableDatabase

        var sortAndFilter = ""

        // A null or empty debtor number has already returned null above, so the filter is
        // always added here.
        if (projectDebtorNumber != "")
        {
            sortAndFilter += "WHERE debtorno = ${DatabaseUtils.sqlEscapeString(projectDebtorNumber)}"
        }

        val sql = "SELECT * FROM KLANTEN $sortAndFilter"
        // Stays null when no database was obtained, and then the block below is skipped and null
        // is returned.
        customerCursor = sqLiteDatabase?.rawQuery(sql, null)

        if (customerCursor != null)
        {
            try {
            // Only the first matching row is read. The cursor is closed on every path.
            if (customerCursor!!.moveToFirst()) {
                (customerCursor as Cursor).moveToFirst()
                client = CustomerClient()

                // Each field is read by column name from the first row; the column names are the
                // table's own.
                client.id = customerCursor!!.getString(customerCursor!!.getColumnIndex("_id"))
                client.name = customerCursor!!.getString(customerCursor!!.getColumnIndex("naam"))
                client.debtorno = customerCursor!!.getString(customerCursor!!.getColumnIndex("debtorno"))
                client.street = customerCursor!!.getString(customerCursor!!.getColumnIndex("staat"))
                client.streetno = customerCursor!!.getString(customerCursor!!.getColumnIndex("straatnr"))
                client.zip = customerCursor!!.getString(customerCursor!!.getColumnIndex("postcode"))
                client.city = customerCursor!!.getString(customerCursor!!.getColumnIndex("plaats"))
                client.contact = customerCursor!!.getString(customerCursor!!.getColumnIndex("contactpersoon"))
                client.phone = customerCursor!!.getString(customerCursor!!.getColumnIndex("telefoon"))
                client.email = customerCursor!!.getString(customerCursor!!.getColumnIndex("email"))
                client.werkbonmailto = customerCursor!!.getString(customerCursor!!.getColumnIndex("mailto"))
                client.extra = customerCursor!!.getString(customerCursor!!.getColumnIndex("opmerking"))
                client.longitude = customerCursor!!.getString(customerCursor!!.getColumnIndex("longitude"))
                client.latitude = customerCursor!!.getString(customerCursor!!.getColumnIndex("latitude"))
            }
            } finally {
                customerCursor!!.close()
            }
        }

        sqLiteDatabase?.close()

        return client
    }

    // Inner so it can use the renderer's layoutInflater and onMarkerClick; it inflates the client
    // layout once and reuses it for every marker.
    private inner class MyCustomClusterItemInfoView() : InfoWindowAdapter {
        private val clusterItemView: View

        init {
            clusterItemView = layoutInflater.inflate(R.layout.adhoc_client_dialog, null)
        }

        // This is only used if getInfoWindow returns null
        override fun getInfoContents(marker: Marker): View? {
            return null
        }

        /**
         * Calling onMarkerClick here means that showing a tagged marker's info window also opens
         * its detail dialog. A marker without a tag gets the unfilled inflated layout. For tagged
         * markers the views are filled, but null is returned, so the map falls back to
         * getInfoContents and then to its default window with the marker title.
         */
        override fun getInfoWindow(marker: Marker): View? {
            // now fill the defined views with MarkerItem data.
            onMarkerClick(marker)

            val mapItem = (marker.tag as MapItem?) ?: return clusterItemView

            val companyNameTitle = clusterItemView.findViewById<TextView>(R.id.companyName)
            val address = clusterItemView.findViewById<TextView>(R.id.address)

            companyNameTitle.text = marker.title
            address.text = mapItem.name

            return null
        }
    }
}
