/*
 * Exercises the Hours, Expenses and Travel tabs end to end against the TestBackend server.
 * TimesheetSession signs in and opens Hours, and tab() finds each tab's fragment among the
 * screen's child fragments. add() taps "+", builds the form activity from the intent the main
 * screen started, and returns that intent. finishInto later waits for the form to finish and
 * passes its result back, which makes the list reload. Each test checks what reached the server
 * through store and what the lists show through hoursShown and rowTexts. Tests that change seeded
 * server records or UrlManager endpoints restore them in finally blocks, and the spinner property
 * is set before each test and cleared after it.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.EditTimesheetHourActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.TimesheetExpensesActivity
import com.cyrebex.activities.TimesheetTravelActivity
import com.cyrebex.adapters.TimeSheetHourAdapter
import com.cyrebex.asynctasks.UrlManager
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The device's media store, here without room: the app keeps its own copy of a photo only when the gallery takes it. */
class NoGallery : ContentProvider() {
    /**
     * Reports the provider as created, so the media authority resolves to this class.
     */
    override fun onCreate() = true
    /**
     * Each insert into the media store returns no URI; this is how the gallery is made to have no
     * room.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    /**
     * Delete and update affect zero rows.
     */
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** Timesheets: hours, expenses and travel, from jan's sign-in onwards, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TimesheetsJobsTest {
    /** The week pickers are spinners that reselect their own week; a device fires a selection only when it changes. */
    @Before fun realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true") }
    /**
     * Clears the property so the real-selection spinner behaviour does not carry over after this
     * class, and calls TestBackend.backgroundDone() after every test.
     */
    @After fun defaultSpinners() { System.clearProperty("robolectric.useRealSpinnerSelection"); TestBackend.backgroundDone() }

    /**
     * A getter, so each use reads the server's current store.
     */
    private val store get() = TestBackend.server.store()

    /**
     * first() throws if the tab's fragment is not attached yet; this is why tests idle after
     * selecting a tab before calling it.
     */
    private inline fun <reified T : Fragment> tab(screen: Timesheets): T = screen.childFragmentManager.fragments.filterIsInstance<T>().first()

    /**
     * A missing adapter or item list gives an empty list, and a null description becomes "". The
     * result therefore keeps one entry per adapter item, in adapter order, and tests use its
     * indexOf as a child index.
     */
    private fun hoursShown(tab: TimesheetHoursFragment): List<String> =
        (tab.requireView().findViewById<RecyclerView>(R.id.hoursTimeSheetRv).adapter as? TimeSheetHourAdapter)?.getItems().orEmpty().map { it.hrsDescription ?: "" }

    /**
     * Walks the view tree depth first and keeps only TextViews that are shown, EditTexts included.
     * ViewGroup is tested first so containers are descended into.
     */
    private fun texts(v: View): List<String> = when (v) {
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        else -> emptyList()
    }

    /**
     * measure(0, 0) passes unspecified specs, and the 480 by 2000 layout makes the RecyclerView
     * bind and attach its rows before they are read. A row that would fall below 2000 px is not
     * among the children.
     */
    private fun rowTexts(rv: RecyclerView): List<String> { rv.measure(0, 0); rv.layout(0, 0, 480, 2000); return texts(rv) }

    /** Taps "+" in the options menu of the shown tab and opens the screen it starts, as the app starts it. */
    private fun <T : Activity> add(main: MainActivity, type: Class<T>): Pair<T, Intent> {
        // Clicks the options-menu item on the main activity, so "+" acts for whichever tab is
        // selected.
        shadowOf(main).clickMenuItem(R.id.action_timesheet_add)
        val started = shadowOf(main).nextStartedActivityForResult
        // Fails at once if the selected tab started a different form than expected.
        assertEquals(type.name, started.intent.component!!.className)
        // The started intent is returned as well, because receiveResult needs that same request
        // intent.
        return Robolectric.buildActivity(type, started.intent).setup().get() to started.intent
    }

    /** Lets the screen's task end and hands its result back to the list, as the system would. */
    private fun finishInto(main: MainActivity, screen: Activity, request: Intent) {
        TestBackend.idleUntil { screen.isFinishing }
        assertTrue(screen.isFinishing)
        // Delivers the form's own result code and data to the main activity, as the system would
        // when the form closes.
        shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * An empty pause leaves the break field blank, which several tests use to mean no break.
     */
    private fun fillHour(form: Activity, start: String, end: String, pause: String, remark: String) {
        form.findViewById<EditText>(R.id.tsStartTime).setText(start)
        form.findViewById<EditText>(R.id.tsEndTime).setText(end)
        form.findViewById<EditText>(R.id.tsBreak).setText(pause)
        form.findViewById<EditText>(R.id.tsHourDescription).setText(remark)
    }

    /**
     * Casts to the framework AlertDialog; dialogs built with appcompat are cast separately where
     * they appear.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /** Hours in the drawer opens the three tabs; the week picker starts on this week and switches to another. */
    @Test
    fun hoursMenuShowsTabsAndWeekPickerSwitchesWeek() {
        // This test and the ones below start from a fresh sign-in and first download through
        // TimesheetSession.
        val main = TimesheetSession.mainAfterLogin()
        val screen = TimesheetSession.openHours(main)
        val tabs = screen.requireView().findViewById<TabLayout>(R.id.timesheetTabLayout)
        assertEquals(listOf("Hours", "Expenses", "Travel"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val hours = tab<TimesheetHoursFragment>(screen)
        // Waits for the current week's hours to load; "Loading the van" belongs to this week and
        // "Project P-100" does not.
        TestBackend.idleUntil { "Loading the van" in hoursShown(hours) }
        assertTrue("Loading the van" in hoursShown(hours))
        assertTrue("Project P-100" !in hoursShown(hours))

        val spinner = hours.spinner!!
        // One spinner position back is the previous week. With real spinner selection the listener
        // fires only because the position changes.
        spinner.setSelection(spinner.selectedItemPosition - 1)
        TestBackend.idleUntil { "Project P-100" in hoursShown(hours) }
        // The list holds only the earlier week's entry, so the current week's rows were replaced
        // rather than added to.
        assertEquals(listOf("Project P-100"), hoursShown(hours))

        // Index 2 is the Travel tab; the view pager follows the tab selection.
        tabs.getTabAt(2)!!.select()
        assertEquals(2, screen.requireView().findViewById<ViewPager>(R.id.timesheetViewPager).currentItem)
    }

    /** The week's rows show their day, times, worker, status and total; sent work-order time is pending and cannot be edited. */
    @Test
    fun weekListShowsHoursAndPendingWorkOrderTime() {
        val main = TimesheetSession.mainAfterLogin()
        val hours = tab<TimesheetHoursFragment>(TimesheetSession.openHours(main))
        val rv = hours.requireView().findViewById<RecyclerView>(R.id.hoursTimeSheetRv)
        TestBackend.idleUntil { "Loading the van" in hoursShown(hours) }
        // Lays out the rows first, so the texts include day headers, times, worker, status and
        // totals.
        val rows = rowTexts(rv)
        // The message lists every row text, so a missing value can be seen in the failure.
        for (t in listOf("07:30", "08:15", "Jan de Vries", "Loading the van", "00:45", "Approved")) assertTrue("$t in $rows", t in rows)
        // The header year comes from this week's Monday. When a week runs from late December into
        // January, the header carries the earlier year.
        assertTrue(rows.any { it.endsWith(LocalDate.now().with(java.time.DayOfWeek.MONDAY).year.toString()) })

        // Two weeks back: the sent work order of 14 days ago counts as pending time.
        val spinner = hours.spinner!!
        // Two positions back is the week two weeks ago, where the sent work order's time appears.
        spinner.setSelection(spinner.selectedItemPosition - 2)
        // A lambda, so each call reads the adapter's current items after a reload.
        val pending = { (rv.adapter as TimeSheetHourAdapter).getItems().orEmpty().map { it.hrsPendingAmount } }
        // The work order's two hours come as pending time, not as booked hours.
        TestBackend.idleUntil { pending() == listOf("02:00") }
        assertEquals(listOf("02:00"), pending())
        // The header total counts that pending 02:00.
        assertEquals("Submitted / approved: 02:00", hours.requireView().findViewById<TextView>(R.id.totalHoursHeader).text.toString())
        // Lays out the rows so child 0 exists before it is tapped.
        rowTexts(rv)
        rv.getChildAt(0).performClick()
        // Tapping a pending row shows the not-allowed toast and starts no form.
        assertEquals(main.getString(R.string.timesheet_not_allowed_to_edit_hourline), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).peekNextStartedActivity())
    }

    /** A row the list draws again (as when scrolling back to it) keeps its day header. */
    @Test
    fun redrawnHourRowKeepsItsDayHeader() {
        val main = TimesheetSession.mainAfterLogin()
        val hours = tab<TimesheetHoursFragment>(TimesheetSession.openHours(main))
        val rv = hours.requireView().findViewById<RecyclerView>(R.id.hoursTimeSheetRv)
        TestBackend.idleUntil { "Loading the van" in hoursShown(hours) }
        // hrsDate is in yyyy-MM-dd form; the first item is the first row in the list.
        val first = (rv.adapter as TimeSheetHourAdapter).getItems()!![0].hrsDate
        // Formats that date the way the day header reads: weekday, day, month name and year, in
        // the default locale.
        val day = java.text.SimpleDateFormat("EEEE d MMMM yyyy").format(java.text.SimpleDateFormat("yyyy-MM-dd").parse(first)!!)
        assertTrue(day in rowTexts(rv))
        // Binds every row again, as happens when rows are recycled.
        rv.adapter!!.notifyDataSetChanged()
        assertTrue(day in rowTexts(rv))
    }

    /** Add an hour with "+", then open it from the list, change it and delete it. */
    @Test
    fun addEditAndDeleteAnHourEntry() {
        val main = TimesheetSession.mainAfterLogin()
        val hours = tab<TimesheetHoursFragment>(TimesheetSession.openHours(main))
        TestBackend.idleUntil { "Loading the van" in hoursShown(hours) }
        val (form, request) = add(main, EditTimesheetHourActivity::class.java)
        // A new entry has nothing to delete, so the delete control is hidden.
        assertEquals(View.GONE, form.findViewById<View>(R.id.tsDeleteHour).visibility)
        // The date field takes dd-MM-yyyy.
        form.findViewById<EditText>(R.id.tsDate).setText(LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")))
        fillHour(form, "08:00", "10:30", "15", "Fitting radiators")
        // 08:00 to 10:30 is 150 minutes, less a 15-minute break is 135 minutes, shown as 02:15.
        assertEquals("02:15", form.findViewById<TextView>(R.id.tsTotal).text.toString())
        form.findViewById<Button>(R.id.addHoursBtn).performClick()
        finishInto(main, form, request)
        val sent = store.find("hours", "hrs_description", "Fitting radiators")!!
        assertEquals("101", sent["hrs_emp_nr"].asString)
        // The server receives decimal hours: 135 / 60 = 2.25.
        assertEquals("2.25", sent["hrs_amount"].asString)
        // No hour type is chosen on the form, yet "WORK" is sent.
        assertEquals("WORK", sent["hrs_hrt_hour_type"].asString)
        // Waits for the list reload that the returned result triggers.
        TestBackend.idleUntil { "Fitting radiators" in hoursShown(hours) }

        // Open it from the list and change the remark.
        val rv = hours.requireView().findViewById<RecyclerView>(R.id.hoursTimeSheetRv)
        // Lays out the rows, taps the one whose description matches, and returns the intent the
        // list started. This depends on child order matching adapter order.
        fun openRow(text: String): Intent {
            rowTexts(rv)
            rv.getChildAt(hoursShown(hours).indexOf(text)).performClick()
            return shadowOf(main).nextStartedActivityForResult.intent
        }
        var open = openRow("Fitting radiators")
        var edit = Robolectric.buildActivity(EditTimesheetHourActivity::class.java, open).setup().get()
        // An opened entry shows the edit button instead of the add button.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.addHoursBtn).visibility)
        assertEquals("Fitting radiators", edit.findViewById<EditText>(R.id.tsHourDescription).text.toString())
        edit.findViewById<EditText>(R.id.tsHourDescription).setText("Fitting two radiators")
        edit.findViewById<Button>(R.id.editHoursBtn).performClick()
        finishInto(main, edit, open)
        // The record is looked up by the hrs_id of the first send, so the same record was changed
        // and no new one was added.
        assertEquals("Fitting two radiators", store.find("hours", "hrs_id", sent["hrs_id"].asString)!!["hrs_description"].asString)

        // Delete it after confirming.
        TestBackend.idleUntil { "Fitting two radiators" in hoursShown(hours) }
        open = openRow("Fitting two radiators")
        edit = Robolectric.buildActivity(EditTimesheetHourActivity::class.java, open).setup().get()
        // Delete asks first; confirm() taps its positive button, and only then does the form
        // finish.
        edit.findViewById<View>(R.id.tsDeleteHour).performClick()
        confirm()
        finishInto(main, edit, open)
        // The record is gone from the server.
        assertNull(store.find("hours", "hrs_id", sent["hrs_id"].asString))
        // Waits until the edited entry is gone and the seeded one is still shown, so an empty list
        // does not pass.
        TestBackend.idleUntil { hoursShown(hours).none { it.startsWith("Fitting") } && "Loading the van" in hoursShown(hours) }
        assertTrue(hoursShown(hours).none { it.startsWith("Fitting") })
    }

    /** On the Expenses tab, add an expense with VAT and a receipt photo taken with the camera; change the price of another. */
    @Test
    fun addExpenseWithReceiptPhoto() {
        val main = TimesheetSession.mainAfterLogin()
        val screen = TimesheetSession.openHours(main)
        screen.requireView().findViewById<TabLayout>(R.id.timesheetTabLayout).getTabAt(1)!!.select()
        // Lets the tab switch run, so the Expenses fragment exists before tab() looks it up.
        TestBackend.idleUntil { true }
        val expenses = tab<TimesheetExpensesFragment>(screen)
        val rv = expenses.requireView().findViewById<RecyclerView>(R.id.expensesTimeSheetRv)
        TestBackend.idleUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        assertTrue("Parking Rotterdam" in rowTexts(rv))

        // Registers NoGallery under the "media" authority, so saving the photo to the gallery
        // yields nothing and the app keeps its own copy.
        Robolectric.buildContentProvider(NoGallery::class.java).create(ProviderInfo().apply { authority = "media" })
        // FileProvider keeps the folders of the first test that used it; each test here has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as? HashMap<*, *>)?.clear()
        val (form, request) = add(main, TimesheetExpensesActivity::class.java)
        form.findViewById<EditText>(R.id.tsExpensesDescription).setText("Train ticket")
        // The price is typed with a decimal comma; the server receives "12.40".
        form.findViewById<EditText>(R.id.tsPrice).setText("12,40")
        // VAT position 1 is sent as code "L".
        form.findViewById<Spinner>(R.id.tsVat).setSelection(1)
        form.findViewById<View>(R.id.tsAddPhoto).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        val camera = shadowOf(form).nextStartedActivityForResult
        // The camera target path is kept in the "easyimage" preferences, so it can only be read
        // after the camera has been started.
        val photo = form.getSharedPreferences("easyimage", Context.MODE_PRIVATE).getString("camera_file", null)!!
        // Writes a real 200 by 150 JPEG where the camera would, so the form has an image to load.
        FileOutputStream(File(photo)).use { Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // RESULT_OK with an empty intent, since the photo is in the file and not in the result
        // data.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // A drawable on the preview shows the photo was loaded.
        assertNotNull(form.findViewById<android.widget.ImageView>(R.id.tsPhoto).drawable)
        form.findViewById<Button>(R.id.addExpensesBtn).performClick()
        finishInto(main, form, request)

        val sent = store.find("expenses", "pre_description", "Train ticket")!!
        assertEquals("12.40", sent["pre_price"].asString)
        assertEquals("L", sent["pre_vat_code"].asString)
        assertEquals("101", sent["pre_employee_nr"].asString)
        // The uploaded receipt can be found under the name the server recorded in pre_attachment.
        assertNotNull(store.file(sent["pre_attachment"].asString))
        // For a new expense the cost price is the entered price.
        assertEquals("12.40", sent["pre_cost_price"].asString)
        TestBackend.idleUntil { "Train ticket" in rowTexts(rv) }
        assertTrue("Train ticket" in rowTexts(rv))

        // The office booked the parking as 2 x 5.00; the user corrects what he paid, and amount and sale price stay.
        rowTexts(rv)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { "Parking Rotterdam" in texts(it) }.performClick()
        val open = shadowOf(main).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(TimesheetExpensesActivity::class.java, open).setup().get()
        // The stored cost price is shown with a decimal comma.
        assertEquals("4,50", edit.findViewById<EditText>(R.id.tsPrice).text.toString())
        edit.findViewById<EditText>(R.id.tsPrice).setText("4,80")
        edit.findViewById<Button>(R.id.editExpensesBtn).performClick()
        finishInto(main, edit, open)
        val parking = store.find("expenses", "pre_description", "Parking Rotterdam")!!
        // Only the cost price changes; the amount of 2 and sale price of 5.00 stay as the office
        // booked them.
        assertEquals(listOf("4.80", "2", "5.00"), listOf("pre_cost_price", "pre_amount", "pre_sale_price").map { parking[it].asString })
    }

    /** On the Travel tab, add a trip; picking both addresses fills in the distance from the server; one typed by hand is kept at 0 km. */
    @Test
    fun addTravelWithDistanceBetweenAddresses() {
        val main = TimesheetSession.mainAfterLogin()
        val screen = TimesheetSession.openHours(main)
        screen.requireView().findViewById<TabLayout>(R.id.timesheetTabLayout).getTabAt(2)!!.select()
        TestBackend.idleUntil { true }
        val travel = tab<TimesheetTravelFragment>(screen)
        val rv = travel.requireView().findViewById<RecyclerView>(R.id.travelTimeSheetRv)
        // Waits until the seeded trips have loaded.
        TestBackend.idleUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        assertTrue("To Harbour Offices" in rowTexts(rv))

        val (form, request) = add(main, TimesheetTravelActivity::class.java)
        // Types the address, waits for suggestions, then calls the field's item listener for row 0
        // through a throwaway ListView on the field's own adapter. It then waits until the chosen
        // suggestion has written the address back into the field.
        fun pick(id: Int, address: String) {
            val field = form.findViewById<AutoCompleteTextView>(id)
            field.setText(address)
            TestBackend.idleUntil { (field.adapter?.count ?: 0) > 0 }
            field.onItemClickListener.onItemClick(ListView(form).apply { adapter = field.adapter }, null, 0, 0)
            TestBackend.idleUntil { field.text.toString() == address }
        }
        pick(R.id.tsFrom, "Kerkstraat 5 Rotterdam")
        pick(R.id.tsTo, "Wilhelminakade 91 Rotterdam")
        val distance = form.findViewById<EditText>(R.id.tsDistance)
        // The distance is filled in only after both addresses have been picked, and it arrives
        // from the server.
        TestBackend.idleUntil { distance.text.isNotEmpty() }
        // The distance is whole kilometres.
        assertEquals("2", distance.text.toString())
        assertEquals("whole km only", InputType.TYPE_CLASS_NUMBER, distance.inputType)
        form.findViewById<EditText>(R.id.tsTravelDescription).setText("Back to the harbour")
        form.findViewById<Button>(R.id.addTravelBtn).performClick()
        finishInto(main, form, request)

        // Both addresses, the distance and the employee number reach the server as shown on the
        // form.
        val sent = store.find("travel", "tra_description", "Back to the harbour")!!
        assertEquals("Kerkstraat 5 Rotterdam", sent["tra_from"].asString)
        assertEquals("Wilhelminakade 91 Rotterdam", sent["tra_to"].asString)
        assertEquals("2", sent["tra_distance"].asString)
        assertEquals("101", sent["tra_emp_nr"].asString)
        TestBackend.idleUntil { "Back to the harbour" in rowTexts(rv) }
        assertTrue("Back to the harbour" in rowTexts(rv))

        // Addresses typed by hand ask no route: the trip is kept at 0 km and the week's lists still load.
        val (typed, again) = add(main, TimesheetTravelActivity::class.java)
        // Set with setText only, so no suggestion is picked and no distance is asked for.
        typed.findViewById<EditText>(R.id.tsFrom).setText("Dorpsweg 1 Delft")
        typed.findViewById<EditText>(R.id.tsTo).setText("Markt 2 Delft")
        typed.findViewById<EditText>(R.id.tsTravelDescription).setText("Typed by hand")
        typed.findViewById<Button>(R.id.addTravelBtn).performClick()
        finishInto(main, typed, again)
        TestBackend.idleUntil { "Typed by hand" in rowTexts(rv) }
        // The trip is listed at 0 km.
        assertTrue("0 km" in rowTexts(rv))
        // Switching to Expenses checks that that week's list still loads after the 0 km trip.
        screen.requireView().findViewById<TabLayout>(R.id.timesheetTabLayout).getTabAt(1)!!.select()
        val expenses = tab<TimesheetExpensesFragment>(screen).requireView().findViewById<RecyclerView>(R.id.expensesTimeSheetRv)
        TestBackend.idleUntil { "Parking Rotterdam" in rowTexts(expenses) }
        assertTrue("Parking Rotterdam" in rowTexts(expenses))
    }

    /** Editing a trip sends the address the user changed. */
    @Test
    fun editedTravelKeepsChangedAddress() {
        val main = TimesheetSession.mainAfterLogin()
        val screen = TimesheetSession.openHours(main)
        screen.requireView().findViewById<TabLayout>(R.id.timesheetTabLayout).getTabAt(2)!!.select()
        TestBackend.idleUntil { true }
        val rv = tab<TimesheetTravelFragment>(screen).requireView().findViewById<RecyclerView>(R.id.travelTimeSheetRv)
        TestBackend.idleUntil { "To Harbour Offices" in rowTexts(rv) }
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { "To Harbour Offices" in texts(it) }.performClick()
        // The list starts the travel form for the tapped trip with this intent.
        val open = shadowOf(main).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(TimesheetTravelActivity::class.java, open).setup().get()
        edit.findViewById<EditText>(R.id.tsTo).setText("Markt 2 Delft")
        edit.findViewById<Button>(R.id.editTravelBtn).performClick()
        finishInto(main, edit, open)
        // Record 6101 on the server now holds the changed destination.
        assertEquals("Markt 2 Delft", store.find("travel", "tra_id", "6101")!!["tra_to"].asString)
    }

    /** Rule: a rejected hour shows the office's reason and is locked; cloning it starts a new entry with its values. */
    @Test
    fun rejectedHourIsLockedAndCanBeCloned() {
        val main = TimesheetSession.mainAfterLogin()
        val hours = tab<TimesheetHoursFragment>(TimesheetSession.openHours(main))
        TestBackend.idleUntil { "Loading the van" in hoursShown(hours) }
        val (form, request) = add(main, EditTimesheetHourActivity::class.java)
        // No break is given, so the hour is one full hour.
        fillHour(form, "13:00", "14:00", "", "Checking meters")
        form.findViewById<Button>(R.id.addHoursBtn).performClick()
        // The record must exist on the server before it is changed, and must be changed before
        // finishInto, so that the reload reads the rejected status.
        TestBackend.idleUntil { form.isFinishing }
        // Changes the server's record directly: status 3 and a reason, as the office would.
        store.find("hours", "hrs_description", "Checking meters")!!.apply { addProperty("hrs_status", 3); addProperty("hrs_rejected_reason", "Wrong day") }
        finishInto(main, form, request)
        TestBackend.idleUntil { "Checking meters" in hoursShown(hours) }
        val rv = hours.requireView().findViewById<RecyclerView>(R.id.hoursTimeSheetRv)
        // The row shows status 3 as "Rejected".
        assertTrue("Rejected" in rowTexts(rv))

        rv.getChildAt(hoursShown(hours).indexOf("Checking meters")).performClick()
        val open = shadowOf(main).nextStartedActivityForResult.intent
        val rejected = Robolectric.buildActivity(EditTimesheetHourActivity::class.java, open).setup().get()
        // The reason is shown with a "Rejected: " prefix, the description cannot be edited, and
        // there is no edit button.
        assertEquals("Rejected: Wrong day", rejected.findViewById<TextView>(R.id.tsReasonRejectionText).text.toString())
        assertTrue(!rejected.findViewById<EditText>(R.id.tsHourDescription).isEnabled)
        assertEquals(View.GONE, rejected.findViewById<View>(R.id.editHoursBtn).visibility)
        // Clone closes the rejected form; after its result the list starts a new form, read from
        // the next line on.
        rejected.findViewById<View>(R.id.tsCloneTimeSheet).performClick()
        finishInto(main, rejected, open)

        val cloneStart = shadowOf(main).nextStartedActivityForResult
        val clone = Robolectric.buildActivity(EditTimesheetHourActivity::class.java, cloneStart.intent).setup().get()
        // The clone starts with the rejected entry's description and start time.
        assertEquals("Checking meters", clone.findViewById<EditText>(R.id.tsHourDescription).text.toString())
        assertEquals("13:00", clone.findViewById<EditText>(R.id.tsStartTime).text.toString())
        clone.findViewById<Button>(R.id.addHoursBtn).performClick()
        finishInto(main, clone, cloneStart.intent)
        // The server holds the original with status 3 and the clone with status 1, in that order.
        assertEquals(listOf(3, 1), store.hours().filter { it["hrs_description"].asString == "Checking meters" }.map { it["hrs_status"].asInt })
    }

    /** Rule: an hour the office keeps with an empty break opens with its total, and so does its clone. */
    @Test
    fun hourWithEmptyBreakOpensAndClones() {
        val main = TimesheetSession.mainAfterLogin()
        val hours = tab<TimesheetHoursFragment>(TimesheetSession.openHours(main))
        TestBackend.idleUntil { "Loading the van" in hoursShown(hours) }
        val (form, request) = add(main, EditTimesheetHourActivity::class.java)
        fillHour(form, "09:00", "10:30", "", "Reading meters")
        form.findViewById<Button>(R.id.addHoursBtn).performClick()
        TestBackend.idleUntil { form.isFinishing }
        // The stored break is now empty text, not a number.
        store.find("hours", "hrs_description", "Reading meters")!!.apply { addProperty("hrs_break", ""); addProperty("hrs_status", 3); addProperty("hrs_rejected_reason", "Wrong day") }
        finishInto(main, form, request)
        TestBackend.idleUntil { "Reading meters" in hoursShown(hours) }
        val rv = hours.requireView().findViewById<RecyclerView>(R.id.hoursTimeSheetRv)
        rowTexts(rv)
        rv.getChildAt(hoursShown(hours).indexOf("Reading meters")).performClick()
        val open = shadowOf(main).nextStartedActivityForResult.intent
        val rejected = Robolectric.buildActivity(EditTimesheetHourActivity::class.java, open).setup().get()
        // 09:00 to 10:30 with an empty break is 90 minutes, 01:30.
        assertEquals("01:30", rejected.findViewById<TextView>(R.id.tsTotal).text.toString())
        rejected.findViewById<View>(R.id.tsCloneTimeSheet).performClick()
        finishInto(main, rejected, open)
        val clone = Robolectric.buildActivity(EditTimesheetHourActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        // The clone, built from the same values, shows the same total.
        assertEquals("01:30", clone.findViewById<TextView>(R.id.tsTotal).text.toString())
    }

    /** Rules the forms rest on: an hour must end after it starts and hold its break; expenses and trips need a description. Nothing is sent otherwise. */
    @Test
    fun incompleteEntriesAreRefusedAndNotSent() {
        val main = TimesheetSession.mainAfterLogin()
        val screen = TimesheetSession.openHours(main)
        // Counts earlier requests, so only those made by this test are checked at the end.
        val sent = store.requests().size
        val (hour, _) = add(main, EditTimesheetHourActivity::class.java)
        fillHour(hour, "10:00", "09:00", "", "Backwards")
        hour.findViewById<Button>(R.id.addHoursBtn).performClick()
        // An end before the start is refused with an error on the end-time field.
        assertEquals(main.getString(R.string.endtime_has_to_in_future), hour.findViewById<EditText>(R.id.tsEndTime).error.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the buttons ignore a second tap within a second
        // A 90-minute break in a 60-minute span is refused on the break field.
        fillHour(hour, "09:00", "10:00", "90", "Long break")
        hour.findViewById<Button>(R.id.addHoursBtn).performClick()
        assertEquals(main.getString(R.string.break_bigger_than_worktime), hour.findViewById<EditText>(R.id.tsBreak).error.toString())
        // The form stays open after both refusals.
        assertTrue(!hour.isFinishing)

        val tabs = screen.requireView().findViewById<TabLayout>(R.id.timesheetTabLayout)
        tabs.getTabAt(1)!!.select()
        TestBackend.idleUntil { true }
        val (expense, _) = add(main, TimesheetExpensesActivity::class.java)
        expense.findViewById<Button>(R.id.addExpensesBtn).performClick()
        // An expense with no description is refused with an error on that field.
        assertNotNull(expense.findViewById<EditText>(R.id.tsExpensesDescription).error)
        tabs.getTabAt(2)!!.select()
        TestBackend.idleUntil { true }
        val (trip, _) = add(main, TimesheetTravelActivity::class.java)
        trip.findViewById<Button>(R.id.addTravelBtn).performClick()
        // A trip with no description is refused with the required-field error.
        assertEquals(main.getString(R.string.error_required), trip.findViewById<EditText>(R.id.tsTravelDescription).error.toString())
        // Idles with a condition that never holds, giving any stray send time to happen before the
        // check.
        TestBackend.idleUntil(1000) { false }
        // None of the new requests is an add request.
        assertTrue(store.requests().drop(sent).none { "add_" in it })
    }

    /** Rule: an entry the server does not take (out of reach, or answering with an error) is reported; its screen stays open to send it again. */
    @Test
    fun unsentEntriesAreReportedAndStayOnScreen() {
        val main = TimesheetSession.mainAfterLogin()
        val screen = TimesheetSession.openHours(main)
        val tabs = screen.requireView().findViewById<TabLayout>(R.id.timesheetTabLayout)
        // Binds port 0 to get a free port and closes it at once, so requests to this base URL
        // reach nothing.
        val closed = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort } + "/API/10/"
        val error = main.getString(R.string.msg_error)
        // Taps once with the endpoint failing, waits for the error toast, and checks the form
        // stays open. It then restores the endpoints with refreshEndpoints, so the next tap can
        // succeed.
        fun refused(form: Activity, button: Int) {
            ShadowToast.reset()
            form.findViewById<Button>(button).performClick()
            TestBackend.idleUntil { ShadowToast.showedToast(error) }
            assertTrue(ShadowToast.showedToast(error))
            assertTrue(!form.isFinishing)
            UrlManager.refreshEndpoints()
            TestBackend.pass()
        }
        try {
            // Only the hour add endpoint points to the closed port.
            UrlManager.HOURS_ADD = closed + "hours/add_hours.php"
            val (hour, hourRequest) = add(main, EditTimesheetHourActivity::class.java)
            fillHour(hour, "08:00", "09:00", "", "Sent on the second try")
            refused(hour, R.id.addHoursBtn)
            // The failed tap stored nothing.
            assertNull(store.find("hours", "hrs_description", "Sent on the second try"))
            // The second tap goes to the restored endpoint, so the same form sends the entry.
            hour.findViewById<Button>(R.id.addHoursBtn).performClick()
            finishInto(main, hour, hourRequest)
            assertNotNull(store.find("hours", "hrs_description", "Sent on the second try"))

            tabs.getTabAt(1)!!.select()
            TestBackend.idleUntil { true }
            // This one points to the live server at a page that does not exist, so the server
            // answers with an error instead of being out of reach.
            UrlManager.EXPENSES_ADD = TestBackend.server.baseUrl() + "API/10/expenses/no_such_page.php"
            val (expense, expenseRequest) = add(main, TimesheetExpensesActivity::class.java)
            expense.findViewById<EditText>(R.id.tsExpensesDescription).setText("Toll bridge")
            expense.findViewById<EditText>(R.id.tsPrice).setText("3,20")
            refused(expense, R.id.addExpensesBtn)
            expense.findViewById<Button>(R.id.addExpensesBtn).performClick()
            finishInto(main, expense, expenseRequest)
            // The price sent on the second try keeps its value, converted to a decimal point.
            assertEquals("3.20", store.find("expenses", "pre_description", "Toll bridge")!!["pre_price"].asString)

            tabs.getTabAt(2)!!.select()
            TestBackend.idleUntil { true }
            // The trip add endpoint points to the closed port.
            UrlManager.TRAVEL_ADD = closed + "travel/add_travel.php"
            val (trip, tripRequest) = add(main, TimesheetTravelActivity::class.java)
            trip.findViewById<EditText>(R.id.tsFrom).setText("Dorpsweg 1 Delft")
            trip.findViewById<EditText>(R.id.tsTo).setText("Markt 2 Delft")
            trip.findViewById<EditText>(R.id.tsTravelDescription).setText("Trip on the second try")
            refused(trip, R.id.addTravelBtn)
            trip.findViewById<Button>(R.id.addTravelBtn).performClick()
            finishInto(main, trip, tripRequest)
            assertNotNull(store.find("travel", "tra_description", "Trip on the second try"))

            // A delete that does not reach the server leaves the trip where it is.
            val rv = tab<TimesheetTravelFragment>(screen).requireView().findViewById<RecyclerView>(R.id.travelTimeSheetRv)
            TestBackend.idleUntil { "To Harbour Offices" in rowTexts(rv) }
            (0 until rv.childCount).map { rv.getChildAt(it) }.first { "To Harbour Offices" in texts(it) }.performClick()
            val open = Robolectric.buildActivity(TimesheetTravelActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
            // Only the delete endpoint fails; the trip was opened before this change.
            UrlManager.TRAVEL_DELETE = closed + "travel/delete_travel.php"
            open.findViewById<View>(R.id.tsDeleteTravel).performClick()
            // Clears toasts after the delete tap, so only a toast shown after confirming counts.
            ShadowToast.reset()
            confirm()
            TestBackend.idleUntil { ShadowToast.showedToast(error) }
            assertTrue(ShadowToast.showedToast(error))
            assertTrue(!open.isFinishing)
            // The trip is still stored and its form is still open.
            assertNotNull(store.find("travel", "tra_id", "6101"))
        } finally { UrlManager.refreshEndpoints() }
    }

    /** Rule: entries are kept on the server only, so without a connection "+" explains that and opens nothing. */
    @Test
    fun offlineAddExplainsAndOpensNothing() {
        val main = TimesheetSession.mainAfterLogin()
        TimesheetSession.openHours(main)
        // With no active network, "+" must not start a form.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(main).clickMenuItem(R.id.action_timesheet_add)
        assertNull(shadowOf(main).peekNextStartedActivity())
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        // A dialog explains the missing connection instead.
        assertEquals(main.getString(R.string.no_internet_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /** The week's total is shown to the nearest minute: 8.2 hours booked show as 08:12. */
    @Test
    fun weekTotalIsRoundedToTheMinute() {
        // Changes a seeded record before sign-in, so the first download reads 8.2; the finally
        // block puts back 8 for later tests.
        val booked = store.find("hours", "hrs_id", "7002")!!
        booked.addProperty("hrs_amount", "8.2")
        try {
            val main = TimesheetSession.mainAfterLogin()
            val hours = tab<TimesheetHoursFragment>(TimesheetSession.openHours(main))
            TestBackend.idleUntil { "Loading the van" in hoursShown(hours) }
            val spinner = hours.spinner!!
            // Record 7002 is in the previous week, where "Project P-100" is.
            spinner.setSelection(spinner.selectedItemPosition - 1)
            TestBackend.idleUntil { "Project P-100" in hoursShown(hours) }
            // 0.2 hours is 12 minutes, so 8.2 shows as 08:12.
            assertEquals("Submitted / approved: 08:12", hours.requireView().findViewById<TextView>(R.id.totalHoursHeader).text.toString())
        } finally { booked.addProperty("hrs_amount", "8") }
    }

    /** A trip the office booked without a distance is listed with the others. */
    @Test
    fun tripWithoutDistanceIsListed() {
        // Removes the distance from the seeded trip before sign-in; the finally block puts back 4.
        val trip = store.find("travel", "tra_id", "6101")!!
        trip.remove("tra_distance")
        try {
            val main = TimesheetSession.mainAfterLogin()
            val screen = TimesheetSession.openHours(main)
            screen.requireView().findViewById<TabLayout>(R.id.timesheetTabLayout).getTabAt(2)!!.select()
            TestBackend.idleUntil { true }
            val rv = tab<TimesheetTravelFragment>(screen).requireView().findViewById<RecyclerView>(R.id.travelTimeSheetRv)
            // Waits for the list to fill even though one trip has no distance.
            TestBackend.idleUntil { (rv.adapter?.itemCount ?: 0) > 0 }
            assertTrue("To Harbour Offices" in rowTexts(rv))
        } finally { trip.addProperty("tra_distance", 4) }
    }
}
