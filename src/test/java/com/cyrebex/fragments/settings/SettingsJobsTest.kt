/*
 * Robolectric tests of the Settings screens on the tablet layout, where tapping a row puts its
 * fragment in the settings pane. Each test calls start() first, and every tap goes through tap(),
 * which returns the fragment now in the pane. Checks are made against the shared TestBackend
 * server store, the local database and Helper preferences. Tests that change shared state undo it
 * at the end: the active administration, the cached DatabaseHelper, and objects, clients or
 * materials in the store. The last two helpers walk view trees to gather texts or find a matching
 * view.
 */
package com.cyrebex.fragments.settings

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps.app
import com.cyrebex.activities.LoginSteps.nextStarted
import com.cyrebex.activities.LoginSteps.signedIn
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.JobsStart
import com.google.gson.JsonParser
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Settings screens jan opens from the Settings home after logging in, on a tablet (list and screen side by side). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp")
class SettingsJobsTest {
    /**
     * Set only by start() or by a test that signs in itself, and read by tap() and text().
     */
    private lateinit var main: MainActivity

    /**
     * Prepares a signed-in main screen with the customer and at least one client downloaded.
     */
    private fun start() {
        // Drops the cached helper so signing in opens the database again and does not reuse one
        // left by an earlier test.
        DatabaseHelper.unsetInstance()
        main = signedIn()
        TestBackend.idleUntil { MainActivity.helper.customer?.company != null && DatabaseHelper.getKlantCount(app) > 0 }
        // Clears the started activities from the login, so later nextStarted calls see only what
        // the test itself started.
        shadowOf(app).clearNextStartedActivities()
    }

    /** Taps [id] and returns the screen shown in the settings pane. */
    private fun tap(id: Int): Fragment? {
        main.findViewById<View>(id).performClick()
        main.supportFragmentManager.executePendingTransactions()
        // The condition never holds, so the call returns only when its 300 limit runs out. This
        // gives screens that load data after opening time to fill in.
        TestBackend.idleUntil(300) { false }
        return main.supportFragmentManager.findFragmentById(R.id.settings_fragment_container)
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun planAndUserProfileShowTheWorker() {
        start()
        assertTrue(tap(R.id.currentPlanBtn) is SettingsCurrentAccountTypeFragment)
        assertEquals("Professional", text(R.id.currentPlan))
        assertTrue(tap(R.id.userProfileBtn) is SettingsUserProfileFragment)
        assertEquals("Jan", text(R.id.settingFirstName))
        assertEquals("de Vries", text(R.id.settingLastName))
        assertEquals("101", text(R.id.settingEmployeeNumber))
        assertEquals("jan@northwind.example", text(R.id.settingEmail))
        assertEquals("Northwind Installations (1001)", text(R.id.settingActiveAdministrationTitle))
    }

    @Test
    fun switchingAdministrationOpensItsOwnDatabase() {
        start()
        tap(R.id.userProfileBtn)
        assertTrue(main.findViewById<View>(R.id.settingChangeAccountAdministrationBox).isShown)
        assertTrue(tap(R.id.settingChangeAccountAdministrationBox) is SettingsSelectAccountAdministrationsFragment)
        val list = main.findViewById<RecyclerView>(R.id.administrationListView)
        // A RecyclerView creates its child rows only when laid out. Measuring and laying it out in
        // a 1000 by 2000 box makes both administration rows exist as children.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(2, list.adapter!!.itemCount)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.administrationCompanyName).text == "Northwind Services (1002)" }
        // Requests are counted from here, so only the authentication call caused by the switch
        // ends the wait.
        val before = TestBackend.server.store().requests().size
        row.performClick()
        TestBackend.idleUntil { TestBackend.server.store().requests().drop(before).any { it.contains("authentication.php") } }
        assertEquals("1002", MainActivity.helper.activeAdministration)
        // Each administration has its own database file, named "outsmart-" followed by its number.
        assertEquals("outsmart-1002", DatabaseHelper.getInstance(app)!!.databaseName)
        assertTrue(DatabaseHelper.getInstance(app)!!.readableDatabase.path.endsWith("outsmart-1002"))
        assertTrue(TestBackend.server.store().requests().drop(before).any { it.contains("authentication.php") && it.contains("1002") })
        // MainActivity.helper is shared by all tests, so the active administration is set back to
        // 1001. The helper is then dropped so the next test reopens the 1001 database.
        MainActivity.helper.activeAdministration = "1001"
        DatabaseHelper.unsetInstance()
    }

    @Test
    fun pickingTheActiveAdministrationKeepsIt() {
        start()
        tap(R.id.userProfileBtn)
        tap(R.id.settingChangeAccountAdministrationBox)
        val list = main.findViewById<RecyclerView>(R.id.administrationListView)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.administrationCompanyName).text == "Northwind Installations (1001)" }
        // The active administration's row shows the selected marker.
        assertTrue(row.findViewById<View>(R.id.administrationSelected).visibility == View.VISIBLE)
        row.performClick()
        // Picking the administration that is already active shows only this toast and switches
        // nothing, as the next two checks confirm.
        assertEquals("DEZELFDE ADMINISTRATIE", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals("1001", MainActivity.helper.activeAdministration)
        assertEquals("outsmart-1001", DatabaseHelper.getInstance(app)!!.databaseName)
    }

    @Test
    fun certificatesListAndOpenTheAttachment() {
        start()
        tap(R.id.userProfileBtn)
        assertTrue(tap(R.id.settingCertificatesBox) is SettingsCertificatesFragment)
        val list = main.findViewById<ListView>(R.id.certificateOverviewList)
        // The certificate list fills after the fragment opens, so the test waits for its single
        // row.
        TestBackend.idleUntil { list.adapter?.count == 1 }
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertTrue(texts(row).any { it.contains("Gas installations") })
        // Goes through the list's item click listener, just as a tap on the row would.
        list.performItemClick(row, 0, 0)
        val open = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        assertTrue(open.dataString!!.endsWith("gas-cert-101.pdf"))
    }

    /** sanne's certificate has no attachment; tapping it opens nothing, and the app stays up. */
    @Test
    fun certificateWithoutAttachmentOpensNothing() {
        // Same as start(), but signed in as another worker whose certificate has no attachment.
        DatabaseHelper.unsetInstance()
        main = signedIn("sanne", "welkom02")
        TestBackend.idleUntil { MainActivity.helper.customer?.company != null && DatabaseHelper.getKlantCount(app) > 0 }
        shadowOf(app).clearNextStartedActivities()
        tap(R.id.userProfileBtn)
        assertTrue(tap(R.id.settingCertificatesBox) is SettingsCertificatesFragment)
        val list = main.findViewById<ListView>(R.id.certificateOverviewList)
        TestBackend.idleUntil { list.adapter?.count == 1 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // No started activity means the tap opened nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun archiveAndObjectSyncsDownloadTheOfficesData() {
        start()
        assertTrue(tap(R.id.synchronizeBtn) is SettingsSyncFragment)
        // Every sync button first asks for confirmation, and the dialog's positive button starts
        // the sync.
        main.findViewById<View>(R.id.archiveSyncBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.idleUntil { DatabaseHelper.getWorksheetById(app, "8001") > 0 && DatabaseHelper.getWorksheetById(app, "8002") > 0 }
        assertTrue(DatabaseHelper.getWorksheetById(app, "8001") > 0)
        assertTrue(DatabaseHelper.getWorksheetById(app, "8002") > 0)
        // After the archive sync the date label no longer shows the "unknown" text.
        assertNotEquals(app.getString(R.string.cyrebex_unknown), text(R.id.settingArchiveSyncDateTime))
        // Objects: the office adds an object and changes another; the object download stores both
        val store = TestBackend.server.store()
        store.addObject(JsonParser.parseString("""{"adm":"1001","obj_code":"OBJ-1099","obj_debiteur_nummer":"10001","obj_description":"Heat pump"}""").asJsonObject)
        // Changes an object already known to the app, so the download must update an existing row
        // as well as insert a new one.
        store.find("objects", "obj_code", "OBJ-1003").addProperty("obj_location", "Cellar")
        main.findViewById<View>(R.id.objectSyncBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // AND binds tighter than OR, so this counts rows that are either the new heat pump or
        // OBJ-1003 with the new location. The count is 2 only once both downloads are stored.
        val both = "SELECT count(*) FROM OBJECTEN WHERE obj_code = 'OBJ-1099' AND obj_description = 'Heat pump' OR obj_code = 'OBJ-1003' AND obj_location = 'Cellar'"
        TestBackend.idleUntil { JobsStart.count(both) == 2 }
        assertEquals(2, JobsStart.count(both))
    }

    /** The full sync downloads the office's objects too, as the object sync time it stamps tells. */
    @Test
    fun fullSyncDownloadsTheObjectsToo() {
        start()
        assertTrue(tap(R.id.synchronizeBtn) is SettingsSyncFragment)
        TestBackend.server.store().addObject(JsonParser.parseString("""{"adm":"1001","obj_code":"OBJ-1099","obj_debiteur_nummer":"10001","obj_description":"Heat pump"}""").asJsonObject)
        TestBackend.pass(2100)
        main.findViewById<View>(R.id.settingSyncBtn).performClick()
        // Lets the full sync finish its background work before the object table is read.
        TestBackend.backgroundDone()
        assertEquals(1, JobsStart.count("SELECT count(*) FROM OBJECTEN WHERE obj_code = 'OBJ-1099'"))
    }

    /** Object, client and material syncs whose download fails (the office sends a row the app cannot read) keep their last sync times. */
    @Test
    fun failedSyncsKeepTheirSyncTimes() {
        start()
        assertTrue(tap(R.id.synchronizeBtn) is SettingsSyncFragment)
        TestBackend.pass(21000) // the start's own downloads are done
        TestBackend.backgroundDone()
        val store = TestBackend.server.store()
        // A JSON object where the app expects a string; each of the three downloads gets one such
        // value.
        val unreadable = JsonParser.parseString("""{"nl":"Ketel"}""")
        val bad = store.addObject(JsonParser.parseString("""{"adm":"1001","obj_code":"BAD-3","obj_description":$unreadable}""").asJsonObject)
        val client = store.find("clients", "debtorno", "10001")
        val material = store.find("materials", "Artikelcode", "CV-001")
        // Keeps the original values so the finally block can put them back into the shared store.
        val name = client.get("name"); val description = material.get("Omschrijving")
        // Gson's add replaces the existing member, so the client's name and the material's
        // description become unreadable.
        client.add("name", unreadable); material.add("Omschrijving", unreadable)
        try {
            for ((button, kind) in listOf(R.id.objectSyncBtn to "object", R.id.clientsSyncBtn to "clients", R.id.materialSyncBtn to "materials")) {
                // Stamps a known old time before each sync, so the assertion can show that the
                // failed sync left it unchanged. The kind is used as the assertion message, so a
                // failure names the sync that moved its time.
                Helper.setSuccesfullSyncTime(app, "2020-01-01 00:00:00", kind, "1001")
                TestBackend.pass()
                main.findViewById<View>(button).performClick()
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                TestBackend.backgroundDone()
                assertEquals(kind, "2020-01-01 00:00:00", Helper.getSuccesfullSyncTime(app, kind, "1001"))
            }
        } finally {
            bad.addProperty("adm", "retired"); bad.addProperty("obj_description", "Ketel")
            client.add("name", name); material.add("Omschrijving", description)
        }
    }

    @Test
    fun appPreferencesAreStored() {
        start()
        assertTrue(tap(R.id.appSettingsBtn) is SettingsAppSettingsFragment)
        val spinner = main.findViewById<Spinner>(R.id.spinnerInterval)
        // Selects the spinner entry whose text is "15", wherever it sits in the adapter.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "15" })
        // The spinner stores its choice through a listener, so the test waits for it. The default
        // of -1 is what an unset interval reads back.
        TestBackend.idleUntil { Helper.timeInterval(app, -1) == 15 }
        assertEquals(15, Helper.timeInterval(app, -1))
        val toggle = main.findViewById<SwitchCompat>(R.id.settingAutoWarehouseToggle)
        val was = MainActivity.helper.showAutomaticWarehouse()
        toggle.performClick()
        // One click flips the stored setting, whichever way it was before.
        assertEquals(!was, MainActivity.helper.showAutomaticWarehouse())
    }

    @Test
    fun columnSettingsOpenAndSaveTheChoice() {
        start()
        tap(R.id.appSettingsBtn)
        val screens = mapOf(R.id.settingCalenderColumnsBox to SettingsCalendarFieldsFragment::class.java,
            R.id.settingMaterialBox to SettingsMaterialsFieldsFragment::class.java,
            R.id.settingResourcesBox to SettingsResourcesFieldsFragment::class.java,
            R.id.settingObjectBox to SettingsObjectFieldsFragment::class.java)
        for ((box, screen) in screens) {
            // Each column box opens its own fragment class. Popping the back stack returns to the
            // app settings screen, so the next box can be tapped.
            assertEquals(screen, tap(box)!!.javaClass)
            main.supportFragmentManager.popBackStackImmediate()
        }
        // The number of saved workorder columns before the change, for example 10.
        val saved = MainActivity.helper.getDefaultTableConfig(app).size
        assertTrue(tap(R.id.settingOverviewWorkorderFieldsBox) is SettingsWorkorderFieldsFragment)
        val list = main.findViewById<DragListView>(R.id.drag_workorder_fields_list).recyclerView
        // Lays out the drag list's RecyclerView so its rows exist as children.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // Toggles the first column's checkbox; the check below expects this to turn a saved column
        // off.
        list.getChildAt(0).findViewById<CheckBox>(R.id.columnChecked).performClick()
        assertTrue(tap(R.id.settingBackBtn) is SettingsAppSettingsFragment)
        // The count is read after going back, and one column fewer is expected, for example 10
        // becomes 9.
        assertEquals(saved - 1, MainActivity.helper.getDefaultTableConfig(app).size)
    }

    @Test
    fun helpReferralAndRate() {
        start()
        assertTrue(tap(R.id.helpBtn) is SettingsHelpFragment)
        assertEquals("https://vendor.example/software/app/", shadowOf(main.findViewById<WebView>(R.id.settingWebview)).lastLoadedUrl)
        main.findViewById<View>(R.id.referralBtn).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // The referral sheet is a dialog, so its WebView is found by searching the dialog window's
        // view tree.
        val web = find(sheet.window!!.decorView) { it is WebView } as WebView
        // The referral URL carries the worker's referrer id and email address as query parameters.
        assertTrue(shadowOf(web).lastLoadedUrl.contains("referrer_id=11&referrer_emailadres=jan@northwind.example"))
        main.findViewById<View>(R.id.rateUsBtn).performClick()
        assertEquals("market://details?id=com.cyrebex", nextStarted()!!.dataString)
    }

    @Test
    fun longPressOnVersionSharesADatabaseBackup() {
        start()
        main.findViewById<TextView>(R.id.appVersion).performLongClick()
        val chooser = nextStarted()
        // If no chooser started, the latest toast text becomes the failure message, showing what
        // the app reported instead.
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), chooser)
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("tech@vendor.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("backup_database_1001.db"))
        val copy = java.io.File(app.getExternalFilesDir(null), "backup_database_1001.db")
        // The shared backup must be as long as the live database file of the active
        // administration.
        assertEquals(app.getDatabasePath(DatabaseHelper.getInstance(app)!!.databaseName).length(), copy.length())
    }

    /**
     * Collects the text of every TextView under the view, depth-first. A view that is neither a
     * TextView nor a group adds nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Searches the view tree depth-first, checking a view before its children, and returns the
     * first match or null.
     */
    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        // Returns as soon as any child subtree holds a match, so later siblings are not searched.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }
}
