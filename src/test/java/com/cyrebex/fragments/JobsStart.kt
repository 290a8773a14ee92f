package com.cyrebex.fragments

import android.widget.EditText
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared start of the client/object tests: jan signs in and the app's first sync has filled the tables. */
object JobsStart {
    fun count(sql: String, vararg args: String): Int =
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())!!.readableDatabase
            .rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }

    /**
     * What the manifest's provider does on a device at start: hands Picasso the app context. Robolectric does
     * not start it with the app (without this, Picasso.get() throws "context == null" in the SEND step).
     */
    fun picasso() { Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java) }

    /** Logs jan in from the login screen and returns the MainActivity it opens, after the first sync. */
    fun loggedInMain(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // a new app process: no open order, no database left open by the previous test (the JVM keeps statics)
        MainActivity.edit = null
        DatabaseHelper.unsetInstance()
        TestBackend.pointApp(app)
        picasso()
        val main = LoginSteps.signedIn()
        TestBackend.idleUntil {
            MainActivity.helper.IsWorkerAndCompanyCompleted() && count("SELECT count(*) FROM KLANTEN") > 0 &&
                count("SELECT count(*) FROM OBJECTEN") > 0
        }
        return main
    }

    /** Opens a drawer position the way the menu does. */
    fun open(main: MainActivity, position: Int): androidx.fragment.app.Fragment? {
        main.switchFragement(main.getString(position).toInt())
        main.supportFragmentManager.executePendingTransactions()
        TestBackend.idleUntil(500) { false }
        return main.supportFragmentManager.findFragmentById(R.id.frame_container)
    }

    /** Customers, searches [name] and taps the one client found; returns its details on tab [tab]. */
    fun openClient(main: MainActivity, name: String, tab: Int = 0): ClientDetailsFragment {
        val overview = open(main, R.string.layout_frame_column_position_Customers) as ClientsOverview
        val list = overview.requireView().findViewById<android.widget.ListView>(R.id.clientList)
        overview.requireView().findViewById<EditText>(R.id.clientSearch).setText(name)
        TestBackend.idleUntil { list.adapter.count == 1 }
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // a phone shows the client on a screen of its own
        val screen = started(com.cyrebex.activities.ClientDetailActivity::class.java)
        TestBackend.idleUntil { screen.supportFragmentManager.findFragmentById(R.id.fragment_container)?.view != null }
        val details = screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as ClientDetailsFragment
        details.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.clientDetailsViewPager).currentItem = tab
        TestBackend.idleUntil(1500) { false }
        return details
    }

    /**
     * jan starts the app again (Overview), refreshes, opens work order [id] as the agenda does, and the app
     * shows the order's screen; returns the order's Objects page as that screen starts it on a phone.
     */
    fun openOrderObjects(id: String): com.cyrebex.activities.DetailActivity {
        val app = RuntimeEnvironment.getApplication()
        loggedInMain().finish()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idleUntil { main.geschiedenisView?.view != null }
        main.geschiedenisView!!.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_vernieuwen))
        TestBackend.idleUntil { DatabaseHelper.getWorksheetById(app, id) > 0 }
        while (shadowOf(app).nextStartedActivity != null) Unit
        main.geschiedenisView!!.openWorksheet(DatabaseHelper.getWorksheetById(app, id).toLong(), "1001")
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        org.junit.Assert.assertEquals(com.cyrebex.activities.MultiPaneActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className)
        val intent = android.content.Intent(app, com.cyrebex.activities.DetailActivity::class.java).putExtra("item", "objectsOverview")
        return Robolectric.buildActivity(com.cyrebex.activities.DetailActivity::class.java, intent).setup().get()
    }

    /** The next activity the app started, built as Android would. */
    fun <T : android.app.Activity> started(cls: Class<T>): T {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        org.junit.Assert.assertEquals(cls.name, next.component!!.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    inline fun <reified T> child(host: androidx.fragment.app.Fragment): T =
        host.childFragmentManager.fragments.filterIsInstance<T>().first()

    /** Types [values] into the fields of [root] by id. */
    fun fill(root: android.view.View, vararg values: Pair<Int, String>) {
        for ((id, text) in values) root.findViewById<EditText>(id).setText(text)
    }
}
