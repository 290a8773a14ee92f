package com.cyrebex.fragments

import android.widget.Button
import android.widget.EditText
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared start of the client/object job tests: jan signs in and the app's first sync has filled the tables. */
object JobsStart {
    fun count(sql: String, vararg args: String): Int =
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())!!.readableDatabase
            .rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }

    /** Logs jan in from the login screen and returns the MainActivity it opens, after the first sync. */
    fun loggedInMain(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.pointApp(app)
        // what the merged manifest's provider does on a device: hands Picasso the app context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameInput).setText("jan")
        login.findViewById<EditText>(R.id.passwordInput).setText("welkom01")
        login.findViewById<Button>(R.id.btn_login).performClick()
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        TestBackend.idleUntil(30000) {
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
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        TestBackend.idleUntil { overview.childFragmentManager.findFragmentByTag("clientDetailsInfo")?.view != null }
        val details = overview.childFragmentManager.findFragmentByTag("clientDetailsInfo") as ClientDetailsFragment
        details.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.clientDetailsViewPager).currentItem = tab
        TestBackend.idleUntil(1500) { false }
        return details
    }

    /**
     * Overview > opens work order [id] the way the agenda does; checks the app went to the order's screen
     * and returns its Objects page as the order screen starts it (DetailActivity, item objectsOverview).
     */
    fun openOrderObjects(main: MainActivity, id: String): com.cyrebex.activities.DetailActivity {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val gv = open(main, R.string.layout_frame_column_position_Overview) as GeschiedenisView
        TestBackend.idleUntil(1500) { false }
        gv.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_vernieuwen))
        TestBackend.idleUntil(20000) { count("SELECT count(*) FROM WORKSHEETS WHERE worksheetid = ?", id) > 0 }
        println("DBG " + count("SELECT count(*) FROM WORKSHEETS") + TestBackend.server.store().requests().filter { "workorders" in it })
        val row = DatabaseHelper.getInstance(main)!!.readableDatabase
            .rawQuery("SELECT _id FROM WORKSHEETS WHERE worksheetid = ?", arrayOf(id)).use { it.moveToFirst(); it.getLong(0) }
        val app = RuntimeEnvironment.getApplication()
        while (shadowOf(app).nextStartedActivity != null) { }
        gv.openWorksheet(row, "1001")
        TestBackend.idleUntil(20000) { shadowOf(app).peekNextStartedActivity() != null }
        org.junit.Assert.assertEquals(com.cyrebex.activities.MultiPaneActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className)
        val intent = android.content.Intent(app, com.cyrebex.activities.DetailActivity::class.java).putExtra("item", "objectsOverview")
        val detail = Robolectric.buildActivity(com.cyrebex.activities.DetailActivity::class.java, intent).setup().get()
        TestBackend.idleUntil(1500) { false }
        return detail
    }

    inline fun <reified T> child(host: androidx.fragment.app.Fragment): T =
        host.childFragmentManager.fragments.filterIsInstance<T>().first()
}

/** Types [values] into the fields of [root] by id. */
fun fill(root: android.view.View, vararg values: Pair<Int, String>) {
    for ((id, text) in values) root.findViewById<EditText>(id).setText(text)
}
