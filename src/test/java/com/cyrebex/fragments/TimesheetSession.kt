package com.cyrebex.fragments

import android.widget.Button
import android.widget.EditText
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signs jan in from the login screen, opens the main screen the app starts and waits for its first download. */
object TimesheetSession {
    fun mainAfterLogin(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.pointApp(app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameInput).setText("jan")
        login.findViewById<EditText>(R.id.passwordInput).setText("welkom01")
        login.findViewById<Button>(R.id.btn_login).performClick()
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        TestBackend.idleUntil(20000) {
            Helper.getEmployees(main).orEmpty().isNotEmpty() && Helper.getHourTypes(main).orEmpty().isNotEmpty() &&
                Helper.getProjects(main).orEmpty().isNotEmpty() && Helper.getVATList(main).orEmpty().isNotEmpty()
        }
        return main
    }

    /** Taps Hours in the drawer and returns the Timesheets screen once it is shown. */
    fun openHours(main: MainActivity): Timesheets {
        val menu = main.supportFragmentManager.fragments.filterIsInstance<MenuList>().firstOrNull()
        val pos = main.getString(R.string.layout_frame_column_position_Hours).toInt()
        if (menu != null) menu.onItemClick(menu.listView, null, pos, pos.toLong()) else main.switchFragement(pos)
        var screen: Timesheets? = null
        TestBackend.idleUntil { screen = main.supportFragmentManager.fragments.filterIsInstance<Timesheets>().firstOrNull(); screen?.view != null }
        return screen!!
    }
}
