package com.cyrebex.fragments

import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps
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
        val main = LoginSteps.signedIn()
        TestBackend.idleUntil {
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
