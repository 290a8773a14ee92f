package com.cyrebex.activities

import android.app.Application
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.fragments.GeschiedenisView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the login tests: the login screen, signing in, and what the app starts next. */
object LoginSteps {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The next activity the app starts (waits for the background tasks and the 2 s routing of Auth). */
    fun nextStarted(timeoutMs: Long = 120000): Intent? {
        TestBackend.idleUntil(timeoutMs) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    fun loginScreen(intent: Intent? = null): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    fun typeAndLogin(login: LoginActivity, user: String, password: String) {
        login.findViewById<EditText>(R.id.usernameInput).setText(user)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
    }

    /**
     * Signs [user] in on the login screen and opens the MainActivity the app starts after it. Each test is a
     * new app process: no open order, no database, no settings helper and no time of the agenda's last refresh
     * left by the previous test (the JVM keeps statics). A helper bound to the previous test's settings still
     * names an administration, so the login would not open its database and MainActivity's new helper would
     * switch it under the first download; a refresh less than 30 s ago skips the first download of the orders.
     */
    fun signedIn(user: String = "jan", password: String = "welkom01"): MainActivity {
        MainActivity.edit = null
        MainActivity.helper = null
        DatabaseHelper.unsetInstance()
        GeschiedenisView::class.java.getDeclaredField("lastRefreshTime").apply { isAccessible = true }.setLong(null, 0L)
        TestBackend.pointApp(app)
        typeAndLogin(loginScreen(), user, password)
        val next = nextStarted()!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /** The first full download has stored the company (INFO) and the clients. */
    fun firstDownloadDone(): Boolean =
        MainActivity.helper.customer?.company?.isNotEmpty() == true && DatabaseHelper.getKlantCount(app) > 0
}
