/*
 * Hosts the editing screen for the worksheet held in the shared MainActivity.edit object. It shows
 * a menu of sections next to a detail pane, or opens each section in DetailActivity when the
 * detail container is absent or hidden. onCreate and onResume recompute per-section counts from
 * that shared object, rebuild the two RecyclerView menus from those counts and tablet settings,
 * and send menu clicks to fragments or intents. The finish button runs a fixed chain of checks
 * before the recap screen opens. The timer, route, date-change, object-search and barcode-scan
 * flows come back through onActivityResult request codes. MainActivity.edit must be non-null while
 * the screen lives: the activity finishes when it is gone and clears it in onStop once finishing.
 */
package com.cyrebex.activities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.PrimaryMenuAdapter
import com.cyrebex.adapters.SecondMenuAdapter
import com.cyrebex.asynctasks.GetShadowPlannedEmployees
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.GenericSystemFilePicker
import com.cyrebex.data.Helper
import com.cyrebex.data.SecondaryMenuItem
import com.cyrebex.data.SyncManager
import com.cyrebex.data.TimerController
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.ObjectSearchDialog
import com.cyrebex.fragments.WorksheetClientInfoOverviewFragment
import com.cyrebex.fragments.SelectRouteDialog
import com.cyrebex.fragments.WorksheetClientInfoEditFragment
import com.cyrebex.fragments.WorksheetDocumentsOverviewFragment
import com.cyrebex.fragments.WorksheetFormsOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewFragment
import com.cyrebex.fragments.WorksheetHoursOverviewTempFragment
import com.cyrebex.fragments.WorksheetJobDetailsEditFragment
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterialsOverviewFragment
import com.cyrebex.fragments.WorksheetMaterieelOverviewFragment
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment
import com.cyrebex.fragments.WorksheetPhotosOverviewFragment
import com.cyrebex.layers.SlidingObjects
import com.cyrebex.objects.Employee
import com.cyrebex.objects.ShadowEmployee
import com.cyrebex.objects.WorkorderObject

import org.chalup.microorm.MicroOrm

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Most state is read from and written to MainActivity.edit, a static field shared with other
 * screens. Nearly every method dereferences it without a check, so it must be set whenever these
 * methods run. Public fields and methods can be reached by any code holding a reference to this
 * activity.
 */
class MultiPaneActivity : AppCompatActivity() {

    /**
     * True when the layout inflated for this configuration has a visible detail_container. It is
     * decided once in onCreate. Every show method then uses it to choose between replacing a
     * fragment in that container and starting DetailActivity.
     */
    private var isDualPane = false
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var recyclerView: RecyclerView? = null
    /**
     * Both adapters are created lazily on first use in initPrimaryMenu and initSecondMenu and then
     * kept. Each onResume refresh swaps the item list and click handler on the same adapter
     * instance instead of creating a new one.
     */
    private val primaryMenuAdapter by lazy { primaryMenuAdapterFactory() }
    private val secondMenuAdapter by lazy { secondMenuAdapterFactory() }

    /**
     * Counts rendered as strings for the secondary menu. They are lateinit, so the matching init
     * method must run before initSecondMenu reads them. onCreate, onResume and onChangeTotals all
     * keep that order.
     */
    private lateinit var totalMaterialsText: String
    private lateinit var totalPhotosText: String
    private lateinit var totalObjectsText: String
    private lateinit var totalMaterieelText: String
    private lateinit var totalFormsText: String
    /**
     * Holds the formatted HH:MM total written by initHoursTotal. It falls back to "00:00" when
     * there are no hour entries or the last entry's hour part is not numeric.
     */
    private var totalHoursText: String? = "00:00"
    /**
     * Counts the documents whose visibility is not "0". Unlike the other totals, it is public and
     * starts at "0" instead of being lateinit.
     */
    var totalDocumentText: String = "0"
    var formChanged = false

    private var street = ""
    /**
     * Rebuilt by setWbObjects from the codes in MainActivity.edit.workObjects, in the same order.
     * A code with no database row appears as a bare WorkorderObject that carries only that code.
     */
    var cyrebexObjects: MutableList<WorkorderObject> = mutableListOf()
    /**
     * Observable lists notify registered list-changed callbacks on every add and remove. onCreate
     * fills selectedEmployees and temporarySelected with the same employees taken from the timer
     * store.
     */
    var temporarySelected: ObservableList<Employee> = ObservableArrayList()
    var temporaryDeleted: ObservableList<Employee> = ObservableArrayList()
    var selectedEmployees: ObservableList<Employee> = ObservableArrayList()
    var selectedShadowEmployees: ObservableList<ShadowEmployee> = ObservableArrayList()

    /**
     * Objects filtered on client only
     */
    var rawObjects: List<WorkorderObject> = listOf()

    /**
     * Objects filtered on client and opdrachtgever
     */
    var allObjects: List<WorkorderObject> = listOf()
    private var permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private val PERMISSION_REQUEST = 11

    /**
     * Order matters here: the shared worksheet is checked first, the timer is bound before any
     * totals are built, the totals exist before initSecondMenu reads them, and the detail pane is
     * filled only on a first creation. Everything below dereferences MainActivity.edit, which is
     * why the null check returns straight after finish().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multipane)
        if (MainActivity.edit == null) {
            finish()
            return
        }
        // Resolves which stored worksheet row to inspect. A non-empty worksheet_id wins; otherwise
        // a non-empty temporaryId is used. returnResult marks that the first block already handled
        // the lookup, so the second block runs only when worksheet_id is null, or is empty with a
        // null temporaryId. Example: worksheet_id null and temporaryId "T1" skip the first block,
        // and the second block looks up T1.
        var worksheetRowId = 0
        var photosRows = 0
        var returnResult = false

        if (MainActivity.edit.worksheet_id != null) {
            if (MainActivity.edit.worksheet_id != "") {
                // getWorksheetById gives the local row id, and getImagesRows counts the images
                // stored against that row id.
                worksheetRowId = DatabaseHelper.getWorksheetById(this, MainActivity.edit.worksheet_id)
                photosRows = DatabaseHelper.getImagesRows(this, worksheetRowId)
                returnResult = true
            } else if (MainActivity.edit.temporaryId != null) {
                if (MainActivity.edit.temporaryId != "" && MainActivity.edit.temporaryId != null) {
                    worksheetRowId = DatabaseHelper.getWorksheetById(this, MainActivity.edit.temporaryId)
                    photosRows = DatabaseHelper.getImagesRows(this, worksheetRowId)
                }
                returnResult = true
            }
        }
        if (!returnResult) {
            if (MainActivity.edit.temporaryId != null) {
                if (MainActivity.edit.temporaryId != "" && MainActivity.edit.temporaryId != null) {
                    worksheetRowId = DatabaseHelper.getWorksheetById(this, MainActivity.edit.temporaryId)
                    photosRows = DatabaseHelper.getImagesRows(this, worksheetRowId)
                }
            }
        }

        // A resolved worksheet row that already has stored images gets both the image and the
        // general change flags set, even if the user then edits nothing. When no id resolved,
        // worksheetRowId stays 0 and the flags are left alone.
        if (worksheetRowId != 0 && photosRows > 0) {
            MainActivity.edit.imagesChanged = true
            MainActivity.edit.changed = true
        }
        // TimerController is bound to this worksheet's id here, before the timer is disabled
        // further down for closed or foreign shadow worksheets.
        setupTimer()

        // Resets the ignore-timer flag on each creation. The running-timer dialog in
        // checkTimerRequiredSetting sets it to true so that a second showSummary run can pass that
        // check.
        Helper.setIgnoreTimer(this, false)

        // The detail pane exists only in layouts that define detail_container. A container that is
        // present but not VISIBLE counts as single-pane as well.
        val layout = findViewById<View>(R.id.detail_container)
        isDualPane = (layout != null) && (layout.visibility == View.VISIBLE)
        linearLayoutManager = LinearLayoutManager(this)
        val primaryMenuRecyclerView = findViewById<RecyclerView>(R.id.primaryMenu)
        primaryMenuRecyclerView.layoutManager = linearLayoutManager
        // Employees stored with the timer for this worksheet are copied into both
        // selectedEmployees and temporarySelected. The lists are cleared first, so a repeated
        // creation does not stack duplicates. A null result leaves the lists untouched.
        val employees = Helper.getTimerEmployees(this, MainActivity.edit.worksheet_id)
        if (employees != null) {
            selectedEmployees.clear()
            temporarySelected.clear()
            for (employee in employees) {
                selectedEmployees.add(employee)
                temporarySelected.add(employee)
            }
        }
        // The route image and the route label both open showRoute.
        findViewById<ImageView>(R.id.routeImageView).setSafeOnClickListener {
            showRoute()
        }
        findViewById<TextView>(R.id.routeTextView).setSafeOnClickListener {
            showRoute()
        }
        // Date and time become tappable only when the tablet setting CHANGE_WORKDATE is exactly
        // "1". A missing setting, or any other value, leaves them without a click handler.
        if (Helper.getTabletSetting(this, "CHANGE_WORKDATE") != null) {
            if (Helper.getTabletSetting(this, "CHANGE_WORKDATE") == "1") {
                findViewById<TextView>(R.id.workOrderStartDate).setSafeOnClickListener {
                    changeWorksheetDate()
                }
                findViewById<TextView>(R.id.workOrderStartTime).setSafeOnClickListener {
                    changeWorksheetDate()
                }
            }
        }
        // The totals are built before initSecondMenu because it reads the lateinit total strings.
        // setRawObjects and setWbObjects fill the object lists that the scan result and
        // getExistingObjects later read.
        if (MainActivity.edit != null) {
            initHoursTotal()
            initTotalMaterials()
            initTotalPhotos()
            initTotalObjects()
            initTotalMaterieel()
            initTotalForms()
            initTotalDocuments()
            initPrimaryMenu()
            initSecondMenu()
            setRawObjects()
            setWbObjects()
            // The toolbar title shows the customer name, and the back button is wired only when
            // the worksheet has a status. After the back press is handled, the hour, date and
            // hour-type filters are cleared.
            if (MainActivity.edit?.status != null) {
                val toolbar_title = findViewById<TextView>(R.id.toolbar_title)
                if(toolbar_title != null){
                    toolbar_title.text = MainActivity.edit?.klant?.name
                }
                val buttonback = findViewById<TextView>(R.id.worksheetBackButton)
                buttonback.setSafeOnClickListener {
                    onBackPressed()
                    Helper.clearHourFilter(this)
                    Helper.clearDateFilter(this)
                    Helper.clearHourTypeFilter(this)
                }
            }
        }
        // Starts an async task for this worksheet_id with this activity as its context.
        // changeWorksheetDate separately reads Helper.getShadowPlannedEmployees to decide its
        // hasColleagues extra.
        GetShadowPlannedEmployees(this, MainActivity.edit.worksheet_id).execute()
        // On recreation, when savedInstanceState is non-null, the fragment manager restores
        // whichever detail fragment was showing. The client info default is therefore placed only
        // on a first start.
        if (isDualPane && savedInstanceState == null) {
            showClientInfo()
        }

        if (MainActivity.edit != null) {
            if (MainActivity.edit!!.workDate != null) {
                val workdate = findViewById<TextView>(R.id.workOrderStartDate)
                workdate.text = MainActivity.edit!!.workDate
            }
            if (MainActivity.edit!!.workTime != null) {
                val worktime = findViewById<TextView>(R.id.workOrderStartTime)
                worktime.text = MainActivity.edit!!.workTime
            }
            // Worksheets in one of these four fixed statuses get their timer disabled and the menu
            // container switched to the shadow background.
            if (MainActivity.edit!!.status == "Verzonden" || MainActivity.edit!!.status == "Compleet" || MainActivity.edit!!.status == "Nog te verzenden" || MainActivity.edit!!.status == "Afgehandeld") {
                TimerController.disableTimer()
                val menucontainer = findViewById<NestedScrollView>(R.id.menuContainer)
                menucontainer.background = ContextCompat.getDrawable(this, R.drawable.ic_shadow_bg)
            } else if (MainActivity.edit!!.getShadowOrder() != "0") {
                // A shadow order is one whose getShadowOrder() is not "0". It is treated like a
                // closed worksheet only when its owner differs from the current worker's
                // employeeNr; the owner's own shadow order keeps a working timer.
                if (MainActivity.edit!!.getWorksheetOwner() != MainActivity.helper.getWorker().employeeNr) {
                    TimerController.disableTimer()
                    val menucontainer = findViewById<NestedScrollView>(R.id.menuContainer)
                    menucontainer.background = ContextCompat.getDrawable(this, R.drawable.ic_shadow_bg)
                }
            }
        }

        // The finish button is set enabled 2000 ms after onCreate, through a Handler bound to the
        // main thread's looper. The click listener below is attached at once, but a Button
        // delivers clicks only while it is enabled.
        Handler().postDelayed({
            val finishButton = findViewById<Button>(R.id.finishBtn)
            finishButton.isEnabled = true
        }, 2000)
        val finishButton = findViewById<Button>(R.id.finishBtn)
        // showSummary runs the completion checks and opens the recap only when every one of them
        // passes.
        finishButton.setSafeOnClickListener {
            showSummary()
        }
    }

    /**
     * Wraps the base context with LocaleChanger, so resources resolve in the app's chosen locale.
     * The menu click handlers compare labels with getString results, so both come from that same
     * locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Implemented by detail fragments that want the first say on a back press. onBackPressed below
     * consults only the fragment that is currently in detail_container.
     */
    interface OnBackPressedListener {
        /**
         * Lets the fragment in the detail pane handle a back press.
         * Returns true when the fragment handled it, false to let the activity go back.
         */
        fun onBackPressed(): Boolean
    }

    /**
     * If the detail fragment implements OnBackPressedListener and returns true, the press is
     * consumed. In every other case, including single-pane mode with no fragment, the activity's
     * normal back handling runs.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.detail_container)
        if (!((fragment is MultiPaneActivity.OnBackPressedListener) && fragment.onBackPressed())) super.onBackPressed()
    }

    /**
     * onResume also runs right after onCreate, so on a first start the totals and menus are built
     * twice. The screen finishes when the shared worksheet is gone or changedEmployee holds a
     * non-empty value. finish() does not return, so the refresh below still runs whenever edit is
     * non-null.
     */
    override fun onResume() {
        super.onResume()
        if (MainActivity.edit == null) {
            finish()
        } else {
            if (MainActivity.edit!!.changedEmployee != null && MainActivity.edit!!.changedEmployee != "") {
                finish()
            }
        }
        // A second check 500 ms later finishes the screen if MainActivity.edit has become null by
        // then.
        Handler().postDelayed({
            if (MainActivity.edit == null) {
                finish()
            }
        }, 500)
        if (MainActivity.edit != null) {
            initHoursTotal()
            initTotalMaterials()
            initTotalPhotos()
            initTotalObjects()
            initTotalMaterieel()
            initTotalForms()
            initTotalDocuments()
            initPrimaryMenu()
            initSecondMenu()
        }
    }

    /**
     * Loads two object lists from the readable database. rawObjects gets the objects for the
     * customer (klant) debtor number. A null query result, a missing debtor number or a missing
     * database keeps whatever value the list had before.
     */
    fun setRawObjects() {
        var debtorno: String?
        val dbHelper = DatabaseHelper.getInstance(this)
        val database = dbHelper?.readableDatabase
        if (MainActivity.edit != null) {
            if (MainActivity.edit!!.klant != null) {
                debtorno = MainActivity.edit!!.klant.debtorno
                if (debtorno != null && database != null) {
                    val singleKlantResult =
                        DatabaseHelper.getObjects(database, MicroOrm(), debtorno)
                    if (singleKlantResult != null) {
                        rawObjects = singleKlantResult
                    }
                }
            }
        }
        if (MainActivity.edit != null) {
            // allObjects is queried only when an opdrachtgever exists whose debtor number differs
            // from the customer's. Example: klant D100 with opdrachtgever D100 leaves allObjects
            // unchanged, usually still empty, while D100 with D200 queries with both numbers.
            if (MainActivity.edit!!.klant != null && MainActivity.edit!!.opdrachtgever != null) {
                debtorno = MainActivity.edit!!.opdrachtgever.debtorno
                if (debtorno != null && MainActivity.edit!!.klant.debtorno != debtorno) {
                    if (database != null) {
                        val opdrachtgeverResult = DatabaseHelper.getObjectsWithCustomer(
                            database,
                            MicroOrm(),
                            MainActivity.edit!!.klant.debtorno,
                            debtorno
                        )
                        if (opdrachtgeverResult != null) {
                            allObjects = opdrachtgeverResult
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears and rebuilds cyrebexObjects from the worksheet's object codes, one entry per code. A
     * code found in the database gets its free fields attached when any exist. A code that is not
     * found becomes a new WorkorderObject holding only that code, so the list length always equals
     * the code count.
     */
    private fun setWbObjects() {
        cyrebexObjects.clear()
        for (objCode in MainActivity.edit.workObjects) {
            val currentObject = DatabaseHelper.getObjectByCode(objCode, this)
            if (currentObject != null) {
                val objFields =
                    DatabaseHelper.getObjectFreefieldsByCode(this, currentObject.objCode)
                if (objFields != null) {
                    currentObject.setFreeFields(objFields)
                }
                cyrebexObjects.add(currentObject)
            } else {
                val newObj = WorkorderObject()
                newObj.setObjCode(objCode)
                cyrebexObjects.add(newObj)
            }
        }
    }

    /**
     * Refreshes rawObjects from the database first, so the filter sees current rows. It then
     * passes them to SlidingObjects.filterObjects with the customer debtor number as both debtor
     * arguments and null as the last argument.
     */
    fun getExistingObjects(): MutableList<WorkorderObject>? {
        setRawObjects()
        return SlidingObjects.filterObjects(
            this,
            rawObjects,
            MainActivity.edit.klant.debtorno,
            MainActivity.edit.klant.debtorno,
            null
        )
    }

    private fun getExistingWorkorderObjects(): MutableList<WorkorderObject>? {
        return SlidingObjects.filterObjects(
            this,
            cyrebexObjects,
            MainActivity.edit.klant.debtorno,
            MainActivity.edit.klant.debtorno,
            null
        )
    }

    /**
     * Persists and releases the shared worksheet only when the activity is really finishing, not
     * when it is merely hidden behind another screen. setChanged runs before edit is cleared,
     * because the change flags are gone after the null assignment. The flags checked cover
     * general, image, form and document changes.
     */
    override fun onStop() {
        super.onStop()
        if (MainActivity.edit != null) {
            if (isFinishing) {
                if (MainActivity.edit!!.changed || MainActivity.edit!!.imagesChanged || MainActivity.edit!!.formsChanged || MainActivity.edit!!.documentsChanged) {
                    MainActivity.edit!!.setChanged(true, true, false, applicationContext)
                }
            }
            if (isFinishing) {
                MainActivity.edit = null
            }
        }
    }

    /**
     * Chooses the id TimerController is set up with: a non-empty worksheet_id first, then
     * temporaryId whenever it is non-null (even if empty), else the empty string. Example:
     * worksheet_id "" with temporaryId "T7" gives "T7", and worksheet_id null with temporaryId
     * null gives "".
     */
    private fun setupTimer() {
        if (MainActivity.edit.worksheet_id != null) {
            if (MainActivity.edit.worksheet_id != "") {
                TimerController.setup(this, MainActivity.edit.worksheet_id)
            } else if (MainActivity.edit.temporaryId != null) {
                TimerController.setup(this, MainActivity.edit.temporaryId)
            } else {
                TimerController.setup(this, "")
            }
        } else if (MainActivity.edit.temporaryId != null) {
            TimerController.setup(this, MainActivity.edit.temporaryId)
        } else {
            TimerController.setup(this, "")
        }
    }

    /**
     * Passes the current start and end date and time to ChangeWorksheetDateActivity, plus
     * hasColleagues, which is true when Helper reports at least one shadow-planned employee.
     * Request code 2 comes back through onActivityResult.
     */
    private fun changeWorksheetDate() {
        val intent = Intent(this, ChangeWorksheetDateActivity::class.java)
        intent.putExtra("worksheetDate", MainActivity.edit.workDate)
        intent.putExtra("worksheetTime", MainActivity.edit.workTime)
        intent.putExtra("worksheetEndDate", MainActivity.edit.workEndDate)
        intent.putExtra("worksheetEndTime", MainActivity.edit.workEndTime)
        if(Helper.getShadowPlannedEmployees(this).size > 0){
            intent.putExtra("hasColleagues", true)
        }else{
            intent.putExtra("hasColleagues", false)
        }
        startActivityForResult(intent, 2)
    }

    /**
     * The three public timer stop entry points differ only in name. Each passes the same two
     * Calendar values on to timerStopped.
     */
    fun timerTravelStopClicked(startTimer: Calendar, endTimer: Calendar) {
        timerStopped(startTimer, endTimer)
    }

    fun timerWorkStopClicked(startTimer: Calendar, endTimer: Calendar) {
        timerStopped(startTimer, endTimer)
    }

    fun timerStopClicked(startTimer: Calendar, endTimer: Calendar) {
        timerStopped(startTimer, endTimer)
    }

    /**
     * Each entry's totaal is split on ':', and the first and second parts are read as hours and
     * minutes. Only entries whose first part is numeric are added. A non-numeric entry resets the
     * text to 00:00, but a later numeric entry writes the running total again, so only the last
     * entry decides between the two outcomes.
     */
    private fun initHoursTotal() {
        if (MainActivity.edit.uren != null && MainActivity.edit.uren?.size!! > 0) {
            var totalTime = 0.0
            for (h in MainActivity.edit.uren!!) {
                val hour = h.totaal.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (hour[0].matches("\\d+(?:\\.\\d+)?".toRegex())) {
                    val houradd = hour[0].toDouble() * 60 + hour[1].toDouble()
                    totalTime += houradd
                    var shownTime = totalTime
                    val totalDefaultTime: Double =
                        (MainActivity.edit.getMinimumHours() * 60).toDouble()
                    if (totalDefaultTime > shownTime) shownTime = totalDefaultTime
                    // The hours total is built in minutes. Each entry's "totaal" such as "02:30"
                    // becomes 2*60+30 = 150. The minimum-hours floor and the rounding are applied
                    // to a copy of the running total after each entry, so the text shown is the
                    // state after the last entry.
                    val roundTime =
                        MainActivity.edit.roundingAmount
                    // Rounds up to the next multiple of roundingAmount by reducing a copy to a
                    // remainder between just above 0 and roundTime. Example: 130 minutes with
                    // roundTime 15 leaves x = 10 and adds 5, giving 135, while exactly 135 leaves
                    // x = 15 and adds 0. With roundTime 0 or less, or a total of 0, no rounding is
                    // applied.
                    if (shownTime > 0) {
                        if (roundTime > 0) {
                            var x = shownTime
                            while (x > roundTime) {
                                x -= roundTime
                            }
                            shownTime += roundTime - x
                        }
                    }
                    // The total is truncated to whole minutes and printed as hours and minutes
                    // with at least two digits each. For example, 135 minutes becomes 02:15, and
                    // totals of 100 hours or more print all their hour digits.
                    val roundedTotalTime = shownTime.toInt()
                    val totalHours = (roundedTotalTime / 60)
                    val totalMinutes = (roundedTotalTime % 60)
                    totalHoursText =
                        String.format(Locale.getDefault(), "%02d:%02d", totalHours, totalMinutes)
                } else {
                    totalHoursText = "00:00"
                }
            }
        } else {
            totalHoursText = "00:00"
        }
    }

    /**
     * The materials, photos, objects, materieel and forms totals are the size of the matching list
     * on the shared worksheet, or 0 when that list is empty.
     */
    private fun initTotalMaterials() {
        var size = 0
        if (MainActivity.edit != null && MainActivity.edit.materials.size > 0) {
            for (i in MainActivity.edit.materials.indices) size =
                MainActivity.edit.materials.size
        }
        totalMaterialsText = size.toString()
    }

    private fun initTotalPhotos() {
        var size = 0
        if (MainActivity.edit != null && MainActivity.edit.images.size > 0) {
            for (i in MainActivity.edit.images.indices) size =
                MainActivity.edit.images.size
        }
        totalPhotosText = size.toString()
    }

    private fun initTotalObjects() {
        var size = 0
        if (MainActivity.edit != null && MainActivity.edit.workObjects.size > 0) {
            for (i in MainActivity.edit.workObjects.indices) size = MainActivity.edit.workObjects.size
        }
        totalObjectsText = size.toString()
    }

    private fun initTotalMaterieel() {
        var size = 0
        if (MainActivity.edit != null && MainActivity.edit.workResources.size > 0) {
            for (i in MainActivity.edit.workResources.indices) size =
                MainActivity.edit.workResources.size
        }
        totalMaterieelText = size.toString()
    }

    private fun initTotalForms() {
        var size = 0
        if (MainActivity.edit != null && MainActivity.edit.getWORKSHEET_FORM().size > 0) {
            for (i in MainActivity.edit.getWORKSHEET_FORM().indices) size =
                MainActivity.edit.getWORKSHEET_FORM().size
        }
        totalFormsText = size.toString()
    }

    /**
     * Counts all documents, then subtracts one for each document whose visibility is "0". Example:
     * 5 documents, 2 of them with visibility "0", give "3".
     */
    private fun initTotalDocuments() {
        var size = 0
        if (MainActivity.edit != null && MainActivity.edit.documents.size > 0) {
            size = MainActivity.edit.documents.size
            for (i in MainActivity.edit.documents.indices) {
                if (MainActivity.edit.documents[i].visibility == "0") {
                    size--
                }
            }
        }
        totalDocumentText = size.toString()
    }

    /**
     * Builds the first menu from two tablet settings with opposite meanings. WO_SHOW_CLIENT_DATA
     * hides customer info only when it is "1", while WO_SHOW_WORK_DETAILS shows job details only
     * when it is "1". A missing setting shows the item in both cases.
     */
    private fun initPrimaryMenu() {
        val primaryMenuRecyclerView = findViewById<RecyclerView>(R.id.primaryMenu)
        primaryMenuRecyclerView.layoutManager =
            LinearLayoutManager(MainActivity(), RecyclerView.VERTICAL, false)
        val primaryMenuItems = ArrayList<String>()

        if (Helper.getTabletSetting(this, "WO_SHOW_CLIENT_DATA") != null){
            if(Helper.getTabletSetting(this, "WO_SHOW_CLIENT_DATA") != "1"){
                val itemNameDebtor = getString(R.string.primary_menu_customer_info)
                primaryMenuItems.add(itemNameDebtor)
            }
        }else{
            val itemNameDebtor = getString(R.string.primary_menu_customer_info)
            primaryMenuItems.add(itemNameDebtor)
        }

        if (Helper.getTabletSetting(this, "WO_SHOW_WORK_DETAILS") != null){
            if(Helper.getTabletSetting(this, "WO_SHOW_WORK_DETAILS") == "1"){
                val itemNameJobDetails = getString(R.string.primary_menu_job_details)
                primaryMenuItems.add(itemNameJobDetails)
            }
        }else{
            val itemNameJobDetails = getString(R.string.primary_menu_job_details)
            primaryMenuItems.add(itemNameJobDetails)
        }

        // Assigning menuItems and onItemClick on the reused adapter replaces what an earlier call
        // set. recyclerView ends up pointing at whichever menu was configured last, which after
        // onCreate is the second menu.
        primaryMenuAdapter.menuItems = primaryMenuItems
        recyclerView = primaryMenuRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(primaryMenuRecyclerView.context)
            adapter = primaryMenuAdapter
        }

        // Clicks are matched by label against the string resources, so any item added above must
        // have a matching branch here. An unmatched label does nothing.
        primaryMenuAdapter.onItemClick =
            { primaryMenuItem ->
                when (primaryMenuItem) {
                    resources.getString(R.string.primary_menu_customer_info) -> showClientInfo()
                    resources.getString(R.string.primary_menu_job_details) -> showJobDetails(
                        false,
                        false
                    )
                }
            }
    }

    /**
     * Builds the secondary menu in a fixed order: hours, materials, photos, then objects and
     * materieel only when the database holds any, forms only when Helper.isFormsEnabled, and
     * documents last. Each entry pairs an icon, a label and its total string, so the total methods
     * must have run first.
     */
    private fun initSecondMenu() {
        val secondMenuRecyclerView = findViewById<RecyclerView>(R.id.secondMenu)
        val context: Context = MainActivity()
        secondMenuRecyclerView.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val secondMenuItems = ArrayList<SecondaryMenuItem>()
        val hoursText = totalHoursText
        if (hoursText != null) {
            val itemNameHours = resources.getString(R.string.secondary_menu_hours)
            val secondMenuItemHours =
                SecondaryMenuItem(R.drawable.ic_hours, itemNameHours, hoursText)
            secondMenuItems.add(secondMenuItemHours)
        }
        val itemNameMaterials = resources.getString(R.string.secondary_menu_materials)
        val secondMenuItemMaterials = SecondaryMenuItem(
            R.drawable.ic_materials,
            itemNameMaterials,
            totalMaterialsText
        )
        secondMenuItems.add(secondMenuItemMaterials)
        val itemNamePhotos = resources.getString(R.string.secondary_menu_photos)
        val secondMenuItemPhotos =
            SecondaryMenuItem(R.drawable.ic_photos, itemNamePhotos, totalPhotosText)
        secondMenuItems.add(secondMenuItemPhotos)

        // The object and materieel counts come from the whole local database, not from this
        // worksheet. With no readable database, both entries are left out of the menu.
        val dbHelper = DatabaseHelper.getInstance(this@MultiPaneActivity)
        val database = dbHelper?.readableDatabase
        if (database != null) {
            if (DatabaseHelper.getObjectCount(database) > 0) {
                val itemNameObjects = resources.getString(R.string.secondary_menu_objects)
                val secondMenuItemObjects =
                    SecondaryMenuItem(R.drawable.ic_objects, itemNameObjects, totalObjectsText)
                secondMenuItems.add(secondMenuItemObjects)
            }

            val materieelCount = DatabaseHelper.getMaterieelCount(database)
            if (materieelCount > 0) {
                val itemNameMaterieel = resources.getString(R.string.secondary_menu_materieel)
                val secondMenuItemMaterieel =
                    SecondaryMenuItem(R.drawable.ic_materieel, itemNameMaterieel, totalMaterieelText)
                secondMenuItems.add(secondMenuItemMaterieel)
            }
        }

        // The forms entry depends only on Helper.isFormsEnabled, not on whether this worksheet has
        // forms. Its count can therefore show "0".
        if(Helper.isFormsEnabled(this)){
            val itemNameForms = resources.getString(R.string.secondary_menu_forms)
            val secondMenuItemForms =
                SecondaryMenuItem(R.drawable.ic_forms, itemNameForms, totalFormsText)
            secondMenuItems.add(secondMenuItemForms)
        }

        val itemNameDocuments = resources.getString(R.string.documenten)
        val secondMenuItemDocuments =
            SecondaryMenuItem(R.drawable.ic_document, itemNameDocuments, totalDocumentText)
        secondMenuItems.add(secondMenuItemDocuments)
        secondMenuAdapter.setMenuItems(secondMenuItems)
        recyclerView = secondMenuRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(secondMenuRecyclerView.context)
            adapter = secondMenuAdapter
        }
        // Dispatch compares the item's name with the same resources used to build it. A label that
        // changes in one place only would make that menu entry do nothing.
        secondMenuAdapter.setOnItemClick(
            block = { secondMenuItem ->
                when (secondMenuItem.name) {
                    resources.getString(R.string.secondary_menu_hours) -> showHourOverview()
                    resources.getString(R.string.secondary_menu_materials) -> showMaterialsOverview()
                    resources.getString(R.string.secondary_menu_photos) -> showPhotosOverview()
                    resources.getString(R.string.secondary_menu_objects) -> showObjectsOverview()
                    resources.getString(R.string.secondary_menu_materieel) -> showMaterieelOverview()
                    resources.getString(R.string.secondary_menu_forms) -> showFormsOverview()
                    resources.getString(R.string.documenten) -> showDocumentsOverview()
                }
            }
        )
    }

    /**
     * Every show method follows this rule: in dual-pane mode a new fragment replaces the one in
     * detail_container, otherwise DetailActivity starts with an item extra naming the screen, here
     * "clientinfo". The replace is not added to the back stack, so back presses do not step
     * through earlier detail fragments.
     */
    private fun showClientInfo() {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = WorksheetClientInfoOverviewFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.detail_container, fragment).commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "clientinfo")
            startActivity(intent)
        }
    }

    /**
     * openEdit chooses the edit fragment, or the "jobdetailsEdit" item, over the overview.
     * forceLayoutRotate travels only in the single-pane intent, as itemRotation, and has no effect
     * in dual-pane mode. The work-type dialog calls this with both flags true.
     */
    private fun showJobDetails(openEdit: Boolean, forceLayoutRotate: Boolean) {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = if (openEdit) {
                WorksheetJobDetailsEditFragment()
            } else {
                WorksheetJobDetailsOverviewFragment()
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.detail_container, fragment).commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            if (openEdit) {
                intent.putExtra("item", "jobdetailsEdit")
                intent.putExtra("itemRotation", forceLayoutRotate)
            } else {
                intent.putExtra("item", "jobdetails")
            }
            startActivity(intent)
        }
    }

    /**
     * SHOW_OLD_HOURS equal to "1" selects the temporary hours fragment or the hoursTempOverview
     * item; any other value, or no setting, selects the regular overview. In dual-pane mode
     * Helper.clearObjTimer runs for worksheetId before the fragment is placed under the tag
     * worksheethours, which findFragmentByTag can later use. The single-pane branches do not call
     * clearObjTimer.
     */
    private fun showHourOverview() {
        if (Helper.getTabletSetting(this, "SHOW_OLD_HOURS") != null) {
            if (Helper.getTabletSetting(this, "SHOW_OLD_HOURS") == "1") {
                if (isDualPane) {
                    var fragment: Fragment? = null
                    fragment = WorksheetHoursOverviewTempFragment()
                    Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.detail_container, fragment, "worksheethours")
                        .commit()
                } else {
                    val intent = Intent(this, DetailActivity::class.java)
                    intent.putExtra("item", "hoursTempOverview")
                    startActivity(intent)
                }
            } else {
                if (isDualPane) {
                    var fragment: Fragment? = null
                    fragment = WorksheetHoursOverviewFragment()
                    Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.detail_container, fragment, "worksheethours")
                        .commit()
                } else {
                    val intent = Intent(this, DetailActivity::class.java)
                    intent.putExtra("item", "hoursOverview")
                    startActivity(intent)
                }
            }
        } else {
            if (isDualPane) {
                var fragment: Fragment? = null
                fragment = WorksheetHoursOverviewFragment()
                Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.detail_container, fragment, "worksheethours").commit()
            } else {
                val intent = Intent(this, DetailActivity::class.java)
                intent.putExtra("item", "hoursOverview")
                startActivity(intent)
            }
        }
    }

    /**
     * Makes the same choice as showHourOverview but hands over the timer's start and end. In
     * dual-pane mode they go through fragment setters; otherwise they go as the Calendar extras
     * timerStart and timerEnd, which the intent carries as Serializable values. Fragments placed
     * here get no tag.
     */
    private fun showHourOverviewFromTimer(startTimer: Calendar, endTimer: Calendar) {
        if (Helper.getTabletSetting(this, "SHOW_OLD_HOURS") != null) {
            if (Helper.getTabletSetting(this, "SHOW_OLD_HOURS") == "1") {
                if (isDualPane) {
                    var fragment: Fragment? = null
                    fragment = WorksheetHoursOverviewTempFragment()
                    fragment.setTimerStart(startTimer)
                    fragment.setTimerEnd(endTimer)
                    Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.detail_container, fragment).commit()
                } else {
                    val intent = Intent(this, DetailActivity::class.java)
                    intent.putExtra("item", "hoursTempOverview")
                    intent.putExtra("timerStart", startTimer)
                    intent.putExtra("timerEnd", endTimer)
                    startActivity(intent)
                }
            } else {
                if (isDualPane) {
                    var fragment: Fragment? = null
                    fragment = WorksheetHoursOverviewFragment()
                    fragment.setTimerStart(startTimer)
                    fragment.setTimerEnd(endTimer)
                    Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.detail_container, fragment).commit()
                } else {
                    val intent = Intent(this, DetailActivity::class.java)
                    intent.putExtra("item", "hoursOverview")
                    intent.putExtra("timerStart", startTimer)
                    intent.putExtra("timerEnd", endTimer)
                    startActivity(intent)
                }
            }
        } else {
            if (isDualPane) {
                var fragment: Fragment? = null
                fragment = WorksheetHoursOverviewFragment()
                fragment.setTimerStart(startTimer)
                fragment.setTimerEnd(endTimer)
                Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.detail_container, fragment).commit()
            } else {
                val intent = Intent(this, DetailActivity::class.java)
                intent.putExtra("item", "hoursOverview")
                intent.putExtra("timerStart", startTimer)
                intent.putExtra("timerEnd", endTimer)
                startActivity(intent)
            }
        }
    }

    /**
     * Overload for a stopped timer that was linked to an object. It always opens the regular hours
     * overview, whatever SHOW_OLD_HOURS says, and adds the object code through setTimerObjCode or
     * the timerObjCode extra.
     */
    private fun showHourOverviewFromTimer(startTimer: Calendar, endTimer: Calendar, objCode: String) {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = WorksheetHoursOverviewFragment()
            fragment.setTimerStart(startTimer)
            fragment.setTimerEnd(endTimer)
            fragment.setTimerObjCode(objCode)
            Helper.clearObjTimer(this, MainActivity.edit.worksheetId)
            supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment)
                .commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "hoursOverview")
            intent.putExtra("timerStart", startTimer)
            intent.putExtra("timerEnd", endTimer)
            intent.putExtra("timerObjCode", objCode)
            startActivity(intent)
        }
    }

    /**
     * The materials, photos, objects, materieel, forms and documents screens differ only in
     * fragment class and item extra. The documents item is spelled "documentOverview".
     */
    private fun showMaterialsOverview() {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = WorksheetMaterialsOverviewFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.detail_container, fragment).commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "materialsOverview")
            startActivity(intent)
        }
    }

    private fun showPhotosOverview() {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = WorksheetPhotosOverviewFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.detail_container, fragment).commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "photosOverview")
            startActivity(intent)
        }
    }

    private fun showObjectsOverview() {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = WorksheetObjectsOverviewFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.detail_container, fragment).commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "objectsOverview")
            startActivity(intent)
        }
    }

    private fun showMaterieelOverview() {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = WorksheetMaterieelOverviewFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.detail_container, fragment).commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "materieelOverview")
            startActivity(intent)
        }
    }

    private fun showFormsOverview() {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = WorksheetFormsOverviewFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.detail_container, fragment).commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "formsOverview")
            startActivity(intent)
        }
    }

    private fun showDocumentsOverview() {
        if (isDualPane) {
            var fragment: Fragment? = null
            fragment = WorksheetDocumentsOverviewFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.detail_container, fragment).commit()
        } else {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("item", "documentOverview")
            startActivity(intent)
        }
    }

    /**
     * Runs only when workorderCompletedCheck passes. In dual-pane mode, an open job-details or
     * client-info edit fragment first receives onBackPressed. Then the worksheet is marked changed
     * with all three flags true and the recap starts with request code 1, whose RESULT_OK finishes
     * this screen.
     */
    private fun showSummary() {
        if (workorderCompletedCheck()) {
            if (isDualPane) {
                val f = supportFragmentManager.findFragmentById(R.id.detail_container)
                if (f is WorksheetJobDetailsEditFragment) {
                    f.onBackPressed()
                } else if (f is WorksheetClientInfoEditFragment) {
                    f.onBackPressed()
                }
            }
            MainActivity.edit.setChanged(true, true, true, applicationContext)
            val intent = Intent(this, WorkorderRecapActivity::class.java)
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Builds a readable "street number, zip city" address. The house number is left out when it is
     * empty, null or already the end of the street. Example: street "Main 12", number "12", zip
     * "1000" and city "Town" give "Main 12, 1000 Town". With both coordinates present, a dialog
     * offers coordinates or address. Without coordinates, a map intent queries the parts joined by
     * '+', for example geo:0,0?q=Main 12+1000+Town.
     */
    private fun showRoute() {
        if (MainActivity.edit != null) {
            var streetText = ""
            streetText = if (MainActivity.edit.klant.streetno != "" && MainActivity.edit.klant.streetno != null) {
                if (MainActivity.edit.klant.street.endsWith(MainActivity.edit.klant.streetno)) {
                    MainActivity.edit.klant.street + ", " + MainActivity.edit.klant.zip + " " + MainActivity.edit.klant.city
                } else {
                    MainActivity.edit.klant.street + " " + MainActivity.edit.klant.streetno + ", " + MainActivity.edit.klant.zip + " " + MainActivity.edit.klant.city
                }
            } else {
                MainActivity.edit.klant.street + ", " + MainActivity.edit.klant.zip + " " + MainActivity.edit.klant.city
            }
            if ((MainActivity.edit.klant.latitude.length > 0 && MainActivity.edit.klant.longitude.length > 0) && streetText != "") {
                showNavigateToDialog(streetText)
            } else if (MainActivity.edit.klant.latitude.length > 0 && MainActivity.edit.klant.longitude.length > 0) {
                val navigationIntent = Intent(Intent.ACTION_VIEW)
                navigationIntent.data = Uri.parse("geo:" + MainActivity.edit.klant.latitude + "," + MainActivity.edit.klant.longitude)
                startActivity(navigationIntent)
            } else {
                streetText = if (MainActivity.edit.klant.streetno == null || MainActivity.edit.klant.street.endsWith(MainActivity.edit.klant.streetno)) {
                    MainActivity.edit.klant.street + "+" + MainActivity.edit.klant.zip + "+" + MainActivity.edit.klant.city
                } else {
                    MainActivity.edit.klant.street + "+" + MainActivity.edit.klant.streetno + "+" + MainActivity.edit.klant.zip + "+" + MainActivity.edit.klant.city
                }
                val gmmIntentUri = Uri.parse("geo:0,0?q=$streetText")
                val mapIntent = Intent(Intent.ACTION_VIEW)
                mapIntent.data = gmmIntentUri
                startActivity(mapIntent)
            }
        } else {
            finish()
        }
    }

    private fun showRouteDialog(): Boolean {
        val routeDialogIntent = Intent(this, SelectRouteDialog::class.java)
        startActivityForResult(routeDialogIntent, 3)
        return true
    }

    /**
     * The positive button opens a geo query for latitude,longitude. The negative button builds the
     * address query again, treating a null house number as "", for which endsWith is always true,
     * so the number is left out.
     */
    private fun showNavigateToDialog(straat: String): Boolean {
        val parentThis = this
        val builder = AlertDialog.Builder(this)
        builder.setTitle(this.getString(R.string.navigate_to))
        builder.setMessage(this.getString(R.string.navigate_choose_option_description))
            .setCancelable(true)
            .setPositiveButton(this.getString(R.string.to_geolocation)) { dialog, id ->
                val navigationIntent = Intent(Intent.ACTION_VIEW)
                navigationIntent.data = Uri.parse("geo:0,0?q=" + MainActivity.edit.klant.latitude + ',' + MainActivity.edit.klant.longitude)
                startActivity(navigationIntent)
            }
            .setNegativeButton(this.getString(R.string.to_address)) { dialog, id ->
                val streetText =
                    if (MainActivity.edit.klant.street
                            .endsWith(MainActivity.edit.klant.streetno ?: "")
                    ) {
                        MainActivity.edit.klant.street + "+" + MainActivity.edit.klant.zip + "+" + MainActivity.edit.klant.city
                    } else {
                        MainActivity.edit.klant.street + "+" + MainActivity.edit.klant.streetno + "+" + MainActivity.edit.klant.zip + "+" + MainActivity.edit.klant.city
                    }
                val gmmIntentUri = Uri.parse("geo:0,0?q=" + streetText)
                val mapIntent = Intent(Intent.ACTION_VIEW)
                mapIntent.data = gmmIntentUri
                startActivity(mapIntent)
            }
        val alert = builder.create()
        // AlertDialog buttons exist only once the dialog is shown, so their text colour is set in
        // the show listener rather than right after create().
        alert.setOnShowListener {
            val negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            negButton.setTextColor(
                ContextCompat.getColor(
                    parentThis,
                    R.color.outsmart_secondary
                )
            )
            val posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            posButton.setTextColor(
                ContextCompat.getColor(
                    parentThis,
                    R.color.outsmart_secondary
                )
            )
        }
        alert.show()
        return true
    }

    /**
     * Resets the timer label to its start text, then asks Helper which object the timer was linked
     * to for this worksheet_id. A null result or the literal string "null" opens the plain hours
     * overview; any other value opens it with that object code.
     */
    fun timerStopped(startTimer: Calendar, endTimer: Calendar) {
        val timertext = findViewById<TextView>(R.id.timerProgressText)
        timertext.text = getString(R.string.timer_start)
        val timerObjCode = Helper.getObjByTimer(this, MainActivity.edit.worksheet_id)
        if (timerObjCode != null) {
            if (timerObjCode == "null") {
                showHourOverviewFromTimer(startTimer, endTimer)
            } else {
                showHourOverviewFromTimer(startTimer, endTimer, timerObjCode)
            }
        } else {
            showHourOverviewFromTimer(startTimer, endTimer)
        }
    }

    /**
     * Public refresh hook that recomputes every total but rebuilds only the secondary menu, since
     * the primary menu shows no counts. onActivityResult calls it after an object is added from
     * the search dialog.
     */
    fun onChangeTotals() {
        if (MainActivity.edit != null) {
            initHoursTotal()
            initTotalMaterials()
            initTotalPhotos()
            initTotalObjects()
            initTotalMaterieel()
            initTotalForms()
            initTotalDocuments()
            initSecondMenu()
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, so at most one message or
     * dialog appears per attempt. Every check returns true for a pass except
     * checkTimerRequiredSetting, which returns true while a timer is running; that is why its
     * result is not negated.
     */
    private fun workorderCompletedCheck(): Boolean {
        if (!checkMinPhotoSetting()) {
            return false
        }
        if (!checkRequireHoursSetting()) {
            return false
        }
        if (!checkProjectNumberRequiredSetting()) {
            return false
        }
        if (!checkExternalProjectNumberRequiredSetting()) {
            return false
        }
        if (!checkWorkTypeRequiredSetting()) {
            return false
        }
        if (!checkClientRequiredSetting()) {
            return false
        }
        if (!checkOtherClientRequiredSetting()) {
            return false
        }
        if (!checkFormRequiredSetting()) {
            return false
        }
        // a still running timer blocks the summary
        if (checkTimerRequiredSetting()) {
            return false
        }
        if (!checkFreeFieldsRequired()) {
            return false
        }
        return if (!checkObjectRequiredSetting()) {
            false
        } else true
    }

    /**
     * MIN_PHOTO_AMOUNT set to "0", or absent, means no minimum. Any other value must be a whole
     * number, since toInt is applied, and the worksheet needs at least that many images. Example:
     * setting "3" with 2 images fails, and the toast shows 3.
     */
    private fun checkMinPhotoSetting(): Boolean {
        val parentThis = this
        var pass = false
        if (Helper.getTabletSetting(this, "MIN_PHOTO_AMOUNT") != null) {
            pass = if (Helper.getTabletSetting(this, "MIN_PHOTO_AMOUNT") == "0") {
                true
            } else {
                !(MainActivity.edit.images == null || MainActivity.edit.images.size < Helper.getTabletSetting(this,"MIN_PHOTO_AMOUNT").toInt())
            }
        } else {
            pass = true
        }
        if (!pass) {
            ToastHelper.makeText(
                parentThis,
                getString(
                    R.string.min_photo_amount,
                    Helper.getTabletSetting(this, "MIN_PHOTO_AMOUNT")
                )
            )
                .show()
        }
        return pass
    }

    /**
     * REQUIRE_HOURS absent or "0" passes. Any other value needs at least one hour entry on the
     * worksheet.
     */
    private fun checkRequireHoursSetting(): Boolean {
        var pass = false
        if (Helper.getTabletSetting(this, "REQUIRE_HOURS") != null) {
            pass = if (Helper.getTabletSetting(this, "REQUIRE_HOURS") == "0") {
                true
            } else !(MainActivity.edit == null || MainActivity.edit.uren == null || MainActivity.edit.uren?.size!! <= 0)
        } else {
            pass = true
        }
        if (!pass) {
            ToastHelper.makeText(this, getString(R.string.require_hours)).show()
        }
        return pass
    }

    /**
     * Only the value "1" enforces the project number. An empty string then fails, while a null
     * projectNr is not equal to "" and passes.
     */
    private fun checkProjectNumberRequiredSetting(): Boolean {
        var pass = true
        if (Helper.getTabletSetting(this, "PROJECTNR_REQUIRED") != null) {
            if (Helper.getTabletSetting(this, "PROJECTNR_REQUIRED") == "1") {
                if (MainActivity.edit.projectNr == "") {
                    pass = false
                }
            } else {
                pass = true
            }
        } else {
            pass = true
        }
        if (!pass) {
            ToastHelper.makeText(this, getString(R.string.error_project_required)).show()
        }
        return pass
    }

    /**
     * Applies the same rule as the project number check, here to externProjectNr, and also fails
     * when the shared worksheet is null.
     */
    private fun checkExternalProjectNumberRequiredSetting(): Boolean {
        var pass = true
        if (Helper.getTabletSetting(this, "EXTERNALPROJECTNR_REQUIRED") != null) {
            if (Helper.getTabletSetting(this, "EXTERNALPROJECTNR_REQUIRED") == "1") {
                if (MainActivity.edit == null || MainActivity.edit.externProjectNr == "") {
                    pass = false
                }
            } else {
                pass = true
            }
        } else {
            pass = true
        }
        if (!pass) {
            ToastHelper.makeText(this, getString(R.string.error_externalproject_required)).show()
        }
        return pass
    }

    /**
     * Checks worksheet free fields 1 to 50. A field is required when
     * WORKORDER_FREEFIELD_<n>_REQUIRED is "1". It is unfilled when DatabaseHelper returns exactly
     * "" for that number and this worksheet's database id.
     */
    private fun checkFreeFieldsRequired(): Boolean {
        var pass = true
        var unfilledFreefields = ""

        val freeFieldTypes = arrayListOf(1,2,3,4,5,6,7,8,9,
            10,11,12,13,14,15,16,17,18,19,
            20,21,22,23,24,25,26,27,28,29,
            30,31,32,33,34,35,36,37,38,39,
            40,41,42,43,44,45,46,47,48,49, 50)

        val requiredFreeFieldsNumbers = arrayListOf<Int>()
        //gather all the freefields numbers required to check if they are filled in
        for(freeFieldNumber in freeFieldTypes){
            if (Helper.getTabletSetting(this, "WORKORDER_FREEFIELD_" + freeFieldNumber + "_REQUIRED") != null) {
                if (Helper.getTabletSetting(this, "WORKORDER_FREEFIELD_" + freeFieldNumber + "_REQUIRED") == "1") {
                    requiredFreeFieldsNumbers.add(freeFieldNumber)
                }
            }
        }
        //continue only if freefields are required
        if(requiredFreeFieldsNumbers.size <= 0){
            pass = true
        }else{
            pass = false
            val unfilledFreefieldNumbers = arrayListOf<Int>()
            //loop requiredFreefields
            for(freeFieldNumber in requiredFreeFieldsNumbers){
                // Only an exact empty string counts as unfilled; a null value is not equal to ""
                // and counts as filled.
                if(DatabaseHelper.getFreeFieldValue(this, freeFieldNumber.toString(), MainActivity.edit.getDatabaseId()) == ""){
                    unfilledFreefieldNumbers.add(freeFieldNumber)
                }
            }
            // The toast lists each unfilled number followed by ", ". Example: fields 3 and 7 give
            // "3, 7, ".
            if(unfilledFreefieldNumbers.size > 0){
                for (freeFieldNumber in unfilledFreefieldNumbers) {
                    unfilledFreefields += "$freeFieldNumber, "
                }
            }else{
                pass = true
            }
        }

        if (!pass) {
            ToastHelper.makeText(this, getString(R.string.please_fill_required_freefields, unfilledFreefields)).show()
        }
        return pass
    }

    /**
     * The object requirement applies only when the local database holds at least one object. With
     * none, or with no readable database, the check passes and nothing is shown. Otherwise
     * OBJECT_REQUIRED "1" needs at least one code in workObjects.
     */
    private fun checkObjectRequiredSetting(): Boolean {
        var pass = true
        val dbHelper = DatabaseHelper.getInstance(this)
        val database = dbHelper?.readableDatabase
        if (database != null) {
            // check if system has objects
            val objectCount = DatabaseHelper.getObjectCount(database)
            if (objectCount <= 0) {
                pass = true
            } else {
                if (Helper.getTabletSetting(this, "OBJECT_REQUIRED") != null) {
                    if (Helper.getTabletSetting(this, "OBJECT_REQUIRED") == "1") {
                        if (MainActivity.edit.workObjects.size == 0) {
                            pass = false
                        }
                    } else {
                        pass = true
                    }
                } else {
                    pass = true
                }
                if (!pass) {
                    ToastHelper.makeText(this, getString(R.string.object_required_add_object)).show()
                }
            }
        } else {
            pass = true
        }

        return pass
    }

    /**
     * The work type is always required, and no setting switches this check off. On failure a toast
     * and a non-cancelable dialog both appear. The dialog's second button opens the job details
     * editor with the rotation flag set, so the work type can be entered there.
     */
    private fun checkWorkTypeRequiredSetting(): Boolean {
        val pass = (MainActivity.edit != null &&
                MainActivity.edit.typeOfWork != null &&
                MainActivity.edit.typeOfWork != "")
        if (!pass) {
            ToastHelper.makeText(this, getString(R.string.error_type_required)).show()
            if (MainActivity.edit != null) {
                if (!pass) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(this.getString(R.string.worktype_missing_title))
                    builder.setMessage(this.getString(R.string.error_type_required))
                        .setCancelable(false)
                        .setPositiveButton(
                            this.getString(R.string.cyrebex_accept_error)
                        ) { dialog, id ->
                            dialog.dismiss()
                        }
                        .setNegativeButton(
                            this.getString(R.string.worktype_change_location)
                        ) { dialog, id ->
                            showJobDetails(true, true)
                        }
                    val alert = builder.create()
                    alert.setOnShowListener {
                        val negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                        negButton.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.outsmart_secondary
                            )
                        )
                        val posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                        posButton.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.outsmart_secondary
                            )
                        )
                    }
                    // show() is skipped while the activity is finishing, so no dialog is attached
                    // to a window that is being torn down.
                    if (!isFinishing) alert.show()
                }
            }
        }
        return pass
    }

    /**
     * A missing customer (klant) blocks the summary with a non-cancelable dialog whose only button
     * dismisses it.
     */
    private fun checkClientRequiredSetting(): Boolean {
        val pass = MainActivity.edit.klant != null
        if (!pass) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.getString(R.string.cyrebex_no_customer_selected_title))
            builder.setMessage(this.getString(R.string.cyrebex_no_customer_selected_message))
                .setCancelable(false)
                .setPositiveButton(
                    this.getString(R.string.cyrebex_accept_error)
                ) { dialog, id -> dialog.dismiss() }
            val alert = builder.create()
            alert.setOnShowListener {
                val posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                posButton.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.outsmart_secondary
                    )
                )
            }
            if (!isFinishing) alert.show()
        }
        return pass
    }

    /**
     * Returns true while a timer is still running for this worksheet and shows a dialog about it.
     */
    private fun checkTimerRequiredSetting(): Boolean {
        // A timer counts as active when Helper holds one for this worksheet_id and the ignore flag
        // is not set. A null worksheet_id never counts as active.
        var timerActive = false
        val worksheet_id = MainActivity.edit.worksheet_id
        if (worksheet_id != null) {
            timerActive = Helper.getTimer(this, worksheet_id) != null && !Helper.shouldIgnoreTimer(this)
        }
        if (timerActive) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.getString(R.string.cyrebex_timer_active_title))
            builder.setMessage(this.getString(R.string.cyrebex_timer_active_message))
                .setCancelable(false)
                .setPositiveButton(
                    this.getString(R.string.cyrebex_timer_active_positive)
                ) { dialog, id ->
                    dialog.dismiss()
                    // Choosing to continue sets the ignore flag and runs showSummary again, so the
                    // whole check chain repeats from the photo check. On that run this check reads
                    // the flag through Helper.shouldIgnoreTimer.
                    Helper.setIgnoreTimer(this, true)
                    showSummary()
                    timerActive = true
                }
                .setNegativeButton(
                    this.getString(R.string.picture_cancel)
                ) { dialog, id ->
                    dialog.dismiss()
                }
            val alert = builder.create()
            alert.setOnShowListener {
                val negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                negButton.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.outsmart_secondary
                    )
                )
                val posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                posButton.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.outsmart_secondary
                    )
                )
            }
            if (!isFinishing) alert.show()
        }

        return timerActive
    }

    /**
     * A missing opdrachtgever blocks the summary in the same way as a missing customer, with its
     * own title and message.
     */
    private fun checkOtherClientRequiredSetting(): Boolean {
        val pass = MainActivity.edit.opdrachtgever != null
        if (!pass) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.getString(R.string.cyrebex_no_client_selected_title))
            builder.setMessage(this.getString(R.string.cyrebex_no_client_selected_message))
                .setCancelable(false)
                .setPositiveButton(
                    this.getString(R.string.cyrebex_accept_error)
                ) { dialog, id -> dialog.dismiss() }
            val alert = builder.create()
            alert.setOnShowListener {
                val posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                posButton.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.outsmart_secondary
                    )
                )
            }
            if (!isFinishing) alert.show()
        }
        return pass
    }

    /**
     * Only worksheets with attached forms are validated. On failure the toast names the
     * worksheet's invalidFormName.
     */
    private fun checkFormRequiredSetting(): Boolean {
        val pass: Boolean
        pass = if (MainActivity.edit.getWORKSHEET_FORM().size > 0) {
            MainActivity.edit.worksheetFormsValidated()
        } else true
        if (!pass) {
            ToastHelper.makeText(this, getString(R.string.invalid_form, MainActivity.edit.invalidFormName)).show()
        }
        return pass
    }

    private fun checkWorkDescriptionRequiredSetting(): Boolean {
        var pass = false
        if (Helper.getTabletSetting(this, "WORKDESCRIPTION_REQUIRED") != null && Helper.getTabletSetting(this, "WORKDESCRIPTION_REQUIRED") == "0") {
            pass = true
        } else {
            if (MainActivity.edit.workDescription != null && MainActivity.edit.workDescription != "") {
                pass = true
            } else {
                ToastHelper.makeText(
                    this,
                    this.getString(R.string.error_workdescription_required)
                ).show()
            }
        }
        return pass
    }

    /**
     * Both object pickers open ObjectSearchDialog with fromForm set to 1 and differ only in
     * request code. With code 4 the chosen object's code is added to the worksheet and linked to
     * the timer; with code 5 it is only linked to the timer. showObjFromWorkorder also rebuilds
     * cyrebexObjects first.
     */
    fun showObjFromDialog() {
        val objectIntent = Intent(this, ObjectSearchDialog::class.java)
        objectIntent.putExtra("fromForm", 1)
        startActivityForResult(objectIntent, 4)
    }

    fun showObjFromWorkorder() {
        setWbObjects()
        val objectIntent = Intent(this, ObjectSearchDialog::class.java)
        objectIntent.putExtra("fromForm", 1)
        startActivityForResult(objectIntent, 5)
    }

    /**
     * Up to API level P, scanning needs both CAMERA and WRITE_EXTERNAL_STORAGE; newer levels need
     * only CAMERA. With permission, the barcode scan intent starts under request code 6. Without
     * it, Nammu asks first and launches the same intent once the permission is granted. Always
     * returns true.
     */
    fun openCamera(): Boolean {
        var scanner = false
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if ((ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED)
            ) {
                scanner = true
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                scanner = true
            }
        }

        if (scanner) {
            // ActivityNotFoundException is thrown when no installed app handles this scan action;
            // it is caught, and a generic error toast is shown instead.
            val intent = Intent("com.google.zxing.client.android.SCAN")
            try {
                startActivityForResult(intent, 6)
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeText(this, getString(R.string.msg_error)).show()
            }
        } else {
            // The permission request repeats the same version split, so the requested set matches
            // the set checked above.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Nammu.askForPermission(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    object : PermissionCallback {
                        override fun permissionGranted() {
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            try {
                                startActivityForResult(intent, 6)
                            } catch (e: ActivityNotFoundException) {
                                ToastHelper.makeText(this@MultiPaneActivity, getString(R.string.msg_error)).show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(
                                this@MultiPaneActivity,
                                getString(R.string.camera_permission_refused)
                            ).show()
                        }
                    })
            } else {
                Nammu.askForPermission(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    object : PermissionCallback {
                        override fun permissionGranted() {
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            try {
                                startActivityForResult(intent, 6)
                            } catch (e: ActivityNotFoundException) {
                                ToastHelper.makeText(this@MultiPaneActivity, getString(R.string.msg_error)).show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(
                                this@MultiPaneActivity,
                                getString(R.string.camera_permission_refused)
                            ).show()
                        }
                    })
            }
        }
        return true
    }

    /**
     * Calls the superclass back handling directly, so a detail fragment's OnBackPressedListener is
     * not consulted.
     */
    fun closeOrder() {
        finish()
        super.onBackPressed()
    }

    /**
     * Dispatches on this activity's request codes: 1 recap, 2 date change, 3 route choice, 4 and 5
     * object search, 6 barcode scan, 4444 document picker. Each block tests its own code
     * independently, and result codes other than RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK from the recap finishes this screen, which leads onStop into its finishing
        // branch.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                finish()
            }
        }
        // The date and time labels are read again from MainActivity.edit, not from the result's
        // extras. The worksheet is then marked changed with all three flags and a sync is started.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (MainActivity.edit != null) {
                    if (MainActivity.edit!!.workDate != null) {
                        val workdate = findViewById<TextView>(R.id.workOrderStartDate)
                        workdate.text = MainActivity.edit!!.workDate
                    }
                    if (MainActivity.edit!!.workTime != null) {
                        val worktime = findViewById<TextView>(R.id.workOrderStartTime)
                        worktime.text = MainActivity.edit!!.workTime
                    }
                }

                MainActivity.edit.setChanged(true, true, true, applicationContext)
                SyncManager.startSync(this)
            }
        }
        // The route dialog returns the chosen button in the button extra. "address" opens an
        // address query, and "geolocation" uses the coordinates both as the map position and as
        // the query.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                if (data?.getStringExtra("button") == "address") {
                    val streetText = if (MainActivity.edit.klant.street
                            .endsWith(MainActivity.edit.klant.streetno ?: "")
                    ) {
                        MainActivity.edit.klant.street + "+" + MainActivity.edit.klant.zip + "+" + MainActivity.edit.klant.city
                    } else {
                        MainActivity.edit.klant.street + "+" + MainActivity.edit.klant.streetno + "+" + MainActivity.edit.klant.zip + "+" + MainActivity.edit.klant.city
                    }
                    val navigationIntent = Intent(Intent.ACTION_VIEW)
                    navigationIntent.data = Uri.parse("geo:0,0?q=$streetText")
                    startActivity(navigationIntent)
                } else if (data?.getStringExtra("button") == "geolocation") {
                    val geoIntent = Intent(Intent.ACTION_VIEW)
                    geoIntent.data = Uri.parse(
                        "geo:" + MainActivity.edit.klant.latitude + "," + MainActivity.edit.klant.longitude +
                                "?q=" + MainActivity.edit.klant.latitude + "," + MainActivity.edit.klant.longitude
                    )
                    startActivity(geoIntent)
                }
            }
        }
        if (requestCode == 4) {
            if (resultCode == RESULT_OK && data != null) {
                val selectedObject =
                    data.getSerializableExtra("selectedObject") as WorkorderObject?
                if (selectedObject != null) {
                    Toast.makeText(
                        this,
                        "Het gekozen object: " + selectedObject.objDescription,
                        Toast.LENGTH_LONG
                    ).show()
                    // Request 4 links the object to the running timer, adds its code to
                    // workObjects and refreshes the totals, so the objects count updates.
                    Helper.addObjByTimer(this, selectedObject.objCode, MainActivity.edit.worksheet_id)
                    MainActivity.edit.workObjects.add(selectedObject.objCode)
                    onChangeTotals()
                }
            }
        }
        if (requestCode == 5) {
            if (resultCode == RESULT_OK && data != null) {
                val selectedObject =
                    data.getSerializableExtra("selectedObject") as WorkorderObject?
                if (selectedObject != null) {
                    Toast.makeText(
                        this,
                        "Het gekozen object: " + selectedObject.objDescription,
                        Toast.LENGTH_LONG
                    ).show()
                    // Request 5 only links the chosen object to the timer; workObjects and the
                    // totals stay as they are.
                    Helper.addObjByTimer(this, selectedObject.objCode, MainActivity.edit.worksheet_id)
                }
            }
        }
        if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                val context: Context = this
                val dbHelper = DatabaseHelper.getInstance(context)
                val database = dbHelper?.readableDatabase
                var objects: List<WorkorderObject>? = listOf()
                if(MainActivity.edit != null)
                {
                    if(MainActivity.edit.klant != null){
                        if(MainActivity.edit?.opdrachtgever != null){
                            if(MainActivity.edit?.opdrachtgever?.debtorno != "" && MainActivity.edit?.opdrachtgever?.debtorno != null){
                                if(database != null){
                                    objects = DatabaseHelper.getObjectsWithCustomer(database, MicroOrm(), MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever.debtorno)
                                }
                            } else {
                                if(database != null){
                                    objects = DatabaseHelper.getObjects(database, MicroOrm(), MainActivity.edit.klant.debtorno)
                                }
                            }
                        }else{
                            if(database != null){
                                objects = DatabaseHelper.getObjects(database, MicroOrm(), MainActivity.edit.klant.debtorno)
                            }
                        }
                    }
                }

                // The scanned text is matched against allObjects when it is non-empty, otherwise
                // against rawObjects. Both lists were last filled by setRawObjects, so if neither
                // holds objects, every scan reports not found.
                if (data != null) {
                    val contents: String? = data.getStringExtra("SCAN_RESULT")
                    if (contents != null) {
                        var found = false
                        var serialnumber = ""

                        // allObjects is preferred because setRawObjects fills it only when the
                        // opdrachtgever has its own debtor number.
                        if(allObjects.isNotEmpty()) {
                            objects = allObjects
                        }else{
                            objects = rawObjects
                        }
                            // For this URL form, removing the fixed prefix up to data= leaves a
                            // value that is compared with each object's getobjQrUrl(). The loop
                            // does not stop at a match, so every matching object is handled.
                            if (contents.startsWith("https://www.qr-objects.example/object")) {
                                val objQrUrlParse = contents.replace("https://www.qr-objects.example/object?data=", "")
                                if (objects != null) {
                                    if (objects.isNotEmpty()) {
                                        for (workorderObject in objects) {
                                            if (workorderObject.getobjQrUrl() == objQrUrlParse) {
                                                // An object that is already on the worksheet is not
                                                // added twice. A warning dialog is shown instead,
                                                // and found is set, so the "not found" toast does
                                                // not appear.
                                                if (MainActivity.edit.workObjects.contains(workorderObject.objCode)) {
                                                    val builder = AlertDialog.Builder(this)
                                                    builder.setTitle(this.getString(R.string.object_already_added))
                                                    builder.setMessage(this.getString(R.string.object_already_added_description))
                                                        .setCancelable(false)
                                                        .setPositiveButton(this.getString(R.string.cyrebex_accept_error)) { dialog, id ->
                                                            dialog.dismiss()
                                                        }
                                                    val alert = builder.create()
                                                    alert.show()
                                                    found = true
                                                } else {
                                                    MainActivity.edit.workObjects.add(workorderObject.objCode)
                                                    found = true
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!found) {
                                    Toast.makeText(context, "Object niet gevonden of gekoppeld aan huidige klant", Toast.LENGTH_LONG).show()
                                }
                            } else if (contents.startsWith("https://office.vendor-portal.example/qr.php")) {
                                // The scanned value is what remains after removing the fixed
                                // prefix plus obj_serialnumber= or obj_code=; for example
                                // ...?obj_code=AB12 gives AB12. It matches an object by serial
                                // number or by code. Each match is announced and linked to the
                                // timer but not added to workObjects. If neither parameter name
                                // appears, serialnumber stays "".
                                if (contents.contains("obj_serialnumber")) {
                                    serialnumber = contents.replace("https://office.vendor-portal.example/qr.php?obj_serialnumber=", "")
                                } else if (contents.contains("obj_code")) {
                                    serialnumber = contents.replace("https://office.vendor-portal.example/qr.php?obj_code=", "")
                                }
                                if (objects != null) {
                                    if (objects.isNotEmpty()) {
                                        for (workorderObject in objects) {
                                            if (workorderObject.objSerialnumber == serialnumber ||
                                                    workorderObject.objCode == serialnumber
                                            ) {
                                                Toast.makeText(context, "Het gekozen object: " + workorderObject.objDescription, Toast.LENGTH_LONG).show()
                                                Helper.addObjByTimer(context,workorderObject.objCode, MainActivity.edit.worksheet_id)
                                                found = true
                                            }
                                        }
                                    }
                                }
                                if (!found) {
                                    Toast.makeText(context, "Object niet gevonden of gekoppeld aan huidige klant", Toast.LENGTH_LONG).show()
                                }
                            } else if (contents.startsWith("https://office.field-service.example/qr.php")) {
                                // Handles the second fixed prefix in the same way as the previous
                                // branch.
                                if (contents.contains("obj_serialnumber")) {
                                    serialnumber = contents.replace("https://office.field-service.example/qr.php?obj_serialnumber=", "")
                                } else if (contents.contains("obj_code")) {
                                    serialnumber = contents.replace("https://office.field-service.example/qr.php?obj_code=", "")
                                }
                                if (objects != null) {
                                    if (objects.isNotEmpty()) {
                                        for (workorderObject in objects) {
                                            if (workorderObject.objSerialnumber == serialnumber ||
                                                    workorderObject.objCode == serialnumber
                                            ) {
                                                Toast.makeText(context, "Het gekozen object: " + workorderObject.objDescription, Toast.LENGTH_LONG).show()
                                                Helper.addObjByTimer(context,workorderObject.objCode, MainActivity.edit.worksheet_id)
                                                found = true
                                            }
                                        }
                                    }
                                }
                                if (!found) {
                                    Toast.makeText(context, "Object niet gevonden of gekoppeld aan huidige klant", Toast.LENGTH_LONG).show()
                                }
                            } else if (contents.contains("field-service.example/qr.php")) {
                                // Fallback for other URLs that contain this path. substringAfter
                                // takes everything after the parameter name, so
                                // ...qr.php?obj_serialnumber=SN9 gives SN9. The startsWith
                                // branches above are tested first, so this branch only sees other
                                // forms of the URL.
                                if (contents.contains("obj_serialnumber")) {
                                    serialnumber = contents.substringAfter("obj_serialnumber=", "")
                                } else if (contents.contains("obj_code")) {
                                    serialnumber = contents.substringAfter("obj_code=", "")
                                }
                                if (objects != null) {
                                    if (objects.isNotEmpty()) {
                                        for (workorderObject in objects) {
                                            if (workorderObject.objSerialnumber == serialnumber ||
                                                workorderObject.objCode == serialnumber
                                            ) {
                                                Toast.makeText(context, "Het gekozen object: " + workorderObject.objDescription, Toast.LENGTH_LONG).show()
                                                Helper.addObjByTimer(context,workorderObject.objCode, MainActivity.edit.worksheet_id)
                                                found = true
                                            }
                                        }
                                    }
                                }
                                if (!found) {
                                    Toast.makeText(context, "Object niet gevonden of gekoppeld aan huidige klant", Toast.LENGTH_LONG).show()
                                }
                            }
                    }
                }
            }
        }
        // Request 4444 is handed to a new GenericSystemFilePicker built on this activity, which
        // processes the open-document result itself.
        if (requestCode == 4444) {
            if (resultCode == RESULT_OK) {
                val filePicker = GenericSystemFilePicker(this)
                filePicker.tryHandleOpenDocumentResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Factories called by the lazy adapter properties on their first access.
     */
    private fun primaryMenuAdapterFactory(): PrimaryMenuAdapter =
        PrimaryMenuAdapter()

    private fun secondMenuAdapterFactory(): SecondMenuAdapter =
        SecondMenuAdapter()
}
