/*
 * Drives the login screen twice against the test backend: first with a wrong password, expecting
 * the app's error toast and a fresh start of the login screen, then with the right password,
 * expecting MainActivity with the triggerConnect extra and a signed-in employee id.
 */
package com.cyrebex.asynctasks

import android.widget.Button
import android.widget.EditText
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginActivity
import com.cyrebex.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in through the app's own Auth task, started from the login screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Each call builds a new LoginActivity, so the attempts share no screen state, and it returns
     * right after the click, so callers idle on the backend until an activity start shows up.
     */
    private fun login(user: String, password: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameInput).setText(user)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
    }

    @Test
    fun seededWorkerSignsInAndWrongPasswordGetsTheAppsError() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.pointApp(app)

        login("jan", "wrong")
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(app.getString(R.string.incorrect_login_credentialis), ShadowToast.getTextOfLatestToast())
        // nextStartedActivity also takes the start off the queue, so the second attempt's peek can
        // only see that attempt's own start.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        login("jan", "welkom01")
        TestBackend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("triggerConnect", next.getStringExtra("triggerConnect"))
        assertNotNull(MainActivity.helper.authEmployee.cuid)
    }
}
