/*
 * Robolectric tests of what happens right after signing in through the shared LoginSteps helpers.
 * Each test starts from signedIn(), which returns the MainActivity. It then uses
 * TestBackend.idleUntil to let the app's downloads run until a condition holds, and checks the
 * result in the local database, the Helper lists and settings, or the views. One test plants an
 * object the app cannot parse in the shared server store and puts it back in a finally block. The
 * two layout tests use screen qualifiers to reach the tablet pane layout and the phone layout.
 */
package com.cyrebex.fragments.settings

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps.app
import com.cyrebex.activities.LoginSteps.nextStarted
import com.cyrebex.activities.LoginSteps.signedIn
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The first full download after login, and the Settings home it opens on. */
@RunWith(RobolectricTestRunner::class)
class SettingsHomeTest {
    /**
     * Counts the rows of one table through the DatabaseHelper singleton. COUNT(*) always yields
     * exactly one row, so moveToFirst and getInt(0) are enough, and use closes the cursor. The
     * table name is pasted into the SQL, so callers pass only the fixed names listed in the tests.
     */
    private fun rows(table: String): Int =
        DatabaseHelper.getInstance(app)!!.readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun firstLoginOpensSettingsAndDownloadsReferenceData() {
        // The first login lands on the Settings home, checked here before any download has
        // finished.
        val main = signedIn()
        assertTrue(main.supportFragmentManager.fragments.any { it is SettingsFragment })
        val tables = listOf("KLANTEN", "KLANT_ADDRESSES", "KLANT_CONTACT", "MATERIAAL", "OBJECTEN", "WAREHOUSES")
        val lists = mapOf<String, () -> List<*>>("employees" to { Helper.getEmployees(app) }, "hour types" to { Helper.getHourTypes(app) },
            "work types" to { Helper.getWorkTypes(app) }, "statuses" to { Helper.getWorkStatusses(app) }, "payment" to { Helper.getPaymentMethods(app) },
            "priorities" to { Helper.getPriorityList(app) }, "flows" to { Helper.getFlowList(app) }, "snippets" to { Helper.getSnippetList(app) },
            "vat" to { Helper.getVATList(app) }, "skills" to { Helper.getSkillsList(app) }, "solutions" to { Helper.getSolutionList(app) },
            "projects" to { Helper.getProjects(app) }, "forms" to { Helper.getForms(app) }, "material types" to { Helper.getMaterialTypes(app) },
            "transaction types" to { Helper.getTransactionTypes(app) })
        // Waits until every part of the first download has landed: the customer record, all six
        // tables, all fifteen lists and the SHOW_PRICES tablet setting. The lines below then
        // repeat each check with a name, so a failure says which table or list stayed empty.
        TestBackend.idleUntil {
            MainActivity.helper.customer?.company != null && tables.all { rows(it) > 0 } && lists.values.all { it().isNotEmpty() }
                    && Helper.getTabletSetting(app, "SHOW_PRICES") != null
        }
        assertEquals("Northwind Installations", MainActivity.helper.customer.company)
        for (t in tables) assertTrue("$t filled", rows(t) > 0)
        for ((name, list) in lists) assertTrue("$name stored", list().isNotEmpty())
        assertTrue(Helper.getEmployees(app).any { it.firstname == "Sanne" })
        assertEquals("1", Helper.getTabletSetting(app, "SHOW_PRICES"))
        assertTrue(MainActivity.helper.IsWorkerAndCompanyCompleted())
        // Once the worker and company are complete, the flag that asks for a connection must be
        // cleared.
        assertFalse(MainActivity.triggerConnect)
    }

    /** The first download's objects fail (the office sends one the app cannot read): no sync time says they were fetched. */
    @Test
    fun failedFirstObjectDownloadRecordsNoSyncTime() {
        val store = TestBackend.server.store()
        // The object's obj_description is a JSON object instead of a string, which is the row the
        // download cannot read. addObject returns the stored JsonObject, so the finally block can
        // change it in place.
        val bad = store.addObject(com.google.gson.JsonParser.parseString("""{"adm":"1001","obj_code":"BAD-2","obj_description":{"nl":"Ketel"}}""").asJsonObject)
        try {
            // Only requests made after this point count, so a request for objects.php left over
            // from earlier work in the shared store cannot end the wait early.
            val before = store.requests().size
            signedIn()
            TestBackend.idleUntil { store.requests().drop(before).any { "objects.php" in it } }
            // Lets the failed download finish before the sync times are read. The general sync
            // time must stay unset as well, not just the object one.
            TestBackend.backgroundDone()
            assertEquals("", Helper.getSuccesfullSyncTime(app, "object", "1001"))
            assertEquals("", Helper.getSuccesfullSyncTime(app, "general", "1001"))
        } finally {
            // Moves the bad object out of administration 1001 and gives it a plain string
            // description. Other tests that read the same store then download only readable
            // objects.
            bad.addProperty("adm", "retired"); bad.addProperty("obj_description", "Ketel")
        }
    }

    /** A tablet: the settings list beside the screen of the chosen row. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun settingsHomeRowsOpenTheirScreens() {
        val main = signedIn()
        for (id in listOf(R.id.currentPlanBtn, R.id.userProfileBtn, R.id.companyProfileBtn, R.id.synchronizeBtn,
                R.id.appSettingsBtn, R.id.helpBtn, R.id.generalInfoBtn, R.id.rateUsBtn))
            assertTrue(main.findViewById<View>(id).isShown)
        // The version label is the localized "version" string followed by the version name and, in
        // brackets, the version code.
        assertEquals(app.getString(R.string.version) + ": 2.6.5 (1007)", main.findViewById<TextView>(R.id.appVersion).text.toString())
        assertEquals("Professional", main.findViewById<TextView>(R.id.currentPlan).text.toString())
        // The company profile screen shows the customer's company name, so the test waits for the
        // download before opening it.
        TestBackend.idleUntil { MainActivity.helper.customer?.company != null }

        main.findViewById<View>(R.id.companyProfileBtn).performClick()
        main.supportFragmentManager.executePendingTransactions()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.settings_fragment_container) is SettingsCompanyProfileFragment)
        assertEquals("Northwind Installations", main.findViewById<TextView>(R.id.settingCompanyName).text.toString())
        // Drops the activities already queued, so nextStarted returns the one started by the
        // general info row.
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<View>(R.id.generalInfoBtn).performClick()
        val info = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, info.action)
        assertEquals("https://vendor.example/", info.dataString)
    }

    /** A phone: the rows are labelled; a row opens its screen on its own page, with a way back. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun onAPhoneARowOpensItsScreen() {
        val main = signedIn()
        // On a phone there is no settings pane, so each row has to open a separate activity
        // instead of a fragment.
        assertEquals(null, main.findViewById<View>(R.id.settings_fragment_container))
        val row = main.findViewById<android.view.ViewGroup>(R.id.userProfileBtn)
        assertTrue(row.isShown && row.height > 0)
        // The row's first child is its label TextView.
        assertEquals(app.getString(R.string.mw_settings_user_profile), (row.getChildAt(0) as TextView).text.toString())
        shadowOf(app).clearNextStartedActivities()
        row.performClick()
        val next = nextStarted()!!
        assertEquals(com.cyrebex.activities.SettingDetailActivity::class.java.name, next.component!!.className)
        // Starts the detail activity from the captured intent, so it opens the same screen the row
        // asked for.
        val page = org.robolectric.Robolectric.buildActivity(com.cyrebex.activities.SettingDetailActivity::class.java, next).setup().get()
        assertEquals("Jan", page.findViewById<TextView>(R.id.settingFirstName).text.toString())
        assertTrue(page.findViewById<View>(R.id.worksheetBackButton).isShown)
        assertTrue(page.findViewById<View>(R.id.settingLogOutBox).isShown)
    }
}
