/*
 * Runs the login flows through real activities against the test backend, using LoginSteps for the
 * login screen, typing, the signed-in main screen and the first-download check. Most tests point
 * the app at the backend and act on a screen. They then read the next started activity's intent
 * and the backend store's lists to see where the app went and what it sent. Some tests drop
 * DatabaseHelper's instance to simulate a fresh start of the app. Some clear the queue of started
 * activities so that nextStarted returns what the current step launched.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.LoginSteps.app
import com.cyrebex.activities.LoginSteps.firstDownloadDone
import com.cyrebex.activities.LoginSteps.loginScreen
import com.cyrebex.activities.LoginSteps.nextStarted
import com.cyrebex.activities.LoginSteps.signedIn
import com.cyrebex.activities.LoginSteps.typeAndLogin
import com.cyrebex.asynctasks.UrlManager
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.objects.AppConfig
import com.cyrebex.objects.AppConfigList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Launch with a stored session, the login ways, takeover, licence status, logout, environment. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * A getter, so each use reads the backend's current store.
     */
    private val store get() = TestBackend.server.store()
    /**
     * The condition is pasted into the SQL text, so callers pass literal SQL.
     */
    private fun count(where: String) = com.cyrebex.fragments.JobsStart.count("SELECT count(*) FROM KLANTEN WHERE $where")

    @Test
    fun launchWithStoredSessionReauthenticatesAndOpensOverview() {
        // the first start of the app goes from the launcher to the login screen
        DatabaseHelper.unsetInstance()
        TestBackend.pointApp(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Without a stored session, MainActivity hands over to LoginActivity.
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        val first = signedIn()
        TestBackend.idleUntil { firstDownloadDone() }
        // a client added offline stays on the device until it can be sent
        val cm = first.getSystemService(android.net.ConnectivityManager::class.java)!!
        val network = shadowOf(cm)
        val online = cm.activeNetworkInfo
        network.setActiveNetworkInfo(null)
        val clients = com.cyrebex.fragments.JobsStart.open(first, R.string.layout_frame_column_position_Customers)!!
        clients.requireView().findViewById<View>(R.id.addNewClientButton).performClick()
        TestBackend.idleUntil { clients.childFragmentManager.findFragmentByTag("AddClientInfoDialog")?.view != null }
        val add = clients.childFragmentManager.findFragmentByTag("AddClientInfoDialog")!!.requireView()
        com.cyrebex.fragments.JobsStart.fill(add, R.id.clientInfoAddCustomerName to "Dock Cafe", R.id.clientInfoAddZip to "3011 AA",
            R.id.clientInfoAddCity to "Rotterdam")
        add.findViewById<View>(R.id.saveBtn).performClick()
        TestBackend.idleUntil { count("naam = 'Dock Cafe'") == 1 }
        // The new row is stored with local_contact set to 1.
        assertEquals(1, count("naam = 'Dock Cafe' AND local_contact = 1"))
        // The client count is kept so it can be compared after the restart.
        val stored = DatabaseHelper.getKlantCount(app)
        network.setActiveNetworkInfo(online)
        // The number of login requests so far, so that a new re-authentication after the restart
        // can be detected.
        val logins = store.list("logins").size

        // the app is closed and started again: it opens the database holding what it had
        DatabaseHelper.unsetInstance()
        // A new MainActivity over a fresh helper instance, with the session still stored.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(stored, DatabaseHelper.getKlantCount(app))
        assertEquals(1, count("naam = 'Dock Cafe'"))
        // Waits for the backend to record a new login from the restarted app.
        TestBackend.idleUntil { store.list("logins").size > logins }
        // Three seconds pass, so a late redirect to login would leave the main screen finishing.
        TestBackend.idleUntil(3000) { false }
        assertFalse("an authorized launch stays", main.isFinishing)
        assertTrue(main.supportFragmentManager.fragments.any { it is GeschiedenisView })
    }

    @Test
    fun launchWithRejectedStoredSessionGoesToLogin() {
        signedIn()
        TestBackend.idleUntil { firstDownloadDone() }
        // A different password stored locally makes the stored session fail against the backend.
        Helper.setPassword(app, "changed-elsewhere")
        // Earlier started activities are cleared, so the next one read is the redirect from this
        // launch.
        shadowOf(app).clearNextStartedActivities()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The redirect carries the app's wrong-credentials message in the ErrorMessage extra.
        assertEquals(app.getString(R.string.incorrect_login_credentialis), next.getStringExtra("ErrorMessage"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun emptyFieldsAndWrongPasswordShowTheAppsMessages() {
        TestBackend.pointApp(app)
        val login = loginScreen()
        // The request count before the empty attempt, to show that empty fields are stopped on the
        // device.
        val requests = store.requests().size
        typeAndLogin(login, "", "")
        // Both errors are set on the input fields themselves.
        assertEquals(app.getString(R.string.error_username_required), login.findViewById<EditText>(R.id.usernameInput).error)
        assertEquals(app.getString(R.string.error_password_required), login.findViewById<EditText>(R.id.passwordInput).error)
        // 500 ms pass so that any request would have gone out.
        TestBackend.idleUntil(500) { false }
        assertEquals("nothing is sent", requests, store.requests().size)

        typeAndLogin(login, "jan", "wrong")
        // A wrong password starts the login screen again; it is built from that intent and shows
        // the message in a dialog.
        val again = loginScreen(nextStarted()!!)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.incorrect_login_credentialis), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(again.findViewById<Button>(R.id.btn_login).isShown)
    }

    @Test
    fun loginLinkThenMagicLinkAndScannedQrSignIn() {
        TestBackend.pointApp(app)
        val login = loginScreen()
        // Lost-password mode hides the password input together with its layout.
        login.findViewById<View>(R.id.btn_lost_password).performClick()
        assertFalse(login.findViewById<View>(R.id.passwordInputLayout).isShown) // the password's label goes with it
        login.findViewById<EditText>(R.id.usernameInput).setText("sanne")
        login.findViewById<Button>(R.id.btn_login).performClick()
        // Waits for the backend to record a login link for the name typed.
        TestBackend.idleUntil { store.list("loginLinks").any { it.get("username").asString == "sanne" } }
        // Allows up to ten seconds for the password field to return after the link is sent.
        TestBackend.idleUntil(10000) { login.findViewById<EditText>(R.id.passwordInput).isShown }
        assertTrue(login.findViewById<EditText>(R.id.passwordInput).isShown) // and with its label, once the link is sent
        // The last code issued for that user serves both the link and the scanned QR code.
        val code = store.list("loginLinks").last { it.get("username").asString == "sanne" }.get("code").asString

        // Opening the screen with a VIEW intent carrying the code signs in directly and starts
        // MainActivity.
        loginScreen(Intent(Intent.ACTION_VIEW, Uri.parse("https://magic.login.example/auth/?magiclink=$code")))
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        // The link signs in employee 102, the user it was requested for.
        assertEquals("102", MainActivity.helper.authEmployee.number)

        val qr = loginScreen()
        qr.findViewById<View>(R.id.loginWithQR).performClick()
        val scan = shadowOf(app).nextStartedActivity
        // The QR button starts the zxing scan action; a scan result is then fed back to the same
        // screen.
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        shadowOf(qr).receiveResult(scan, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "https://magic.login.example/auth/?magiclink=$code"))
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        // The last authentication request sent carries the scanned code.
        assertTrue(store.requests().last { it.contains("reg/authentication.php") }.contains("magiclink=$code"))
    }

    @Test
    fun activeSessionOnAnotherDeviceIsTakenOver() {
        TestBackend.pointApp(app)
        typeAndLogin(loginScreen(), "pieter", "welkom03")
        // The backend reports an active session elsewhere, so the app restarts login with the
        // ActiveSessionMessage extra.
        val again = nextStarted()!!
        assertNotNull(again.getSerializableExtra("ActiveSessionMessage"))
        val login = loginScreen(again)
        // The login screen built from that intent starts ActiveSessionMessageDialog to ask the
        // user.
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(ActiveSessionMessageDialog::class.java.name, ask.component!!.className)

        val dialog = Robolectric.buildActivity(ActiveSessionMessageDialog::class.java, ask).setup().get()
        // The dialog shows the other device's model.
        assertEquals("SM-T505", dialog.findViewById<TextView>(R.id.deviceModel).text.toString())
        // Cancel can be read: its text is not white on the dialog's white
        assertTrue(dialog.findViewById<Button>(R.id.cancelBtn).currentTextColor != android.graphics.Color.WHITE)
        // Choosing login finishes the dialog; its result code and intent are passed back to the
        // login screen.
        dialog.findViewById<Button>(R.id.loginBtn).performClick()
        assertTrue(dialog.isFinishing)
        shadowOf(login).receiveResult(ask, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)

        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals("201", MainActivity.helper.authEmployee.number)
        // After the takeover, the backend holds no active session for employee 201.
        assertTrue(store.list("activeSessions").none { it.get("EmployeeNr").asString == "201" })
    }

    @Test
    fun dashboardShowsConnectPanelWhenLicenceActivationIsRefused() {
        val main = signedIn()
        TestBackend.idleUntil { firstDownloadDone() }
        // The registration count is kept so that a new one sent from the dashboard can be seen.
        val before = store.list("registrations").size
        main.switchFragement(app.getString(R.string.layout_frame_column_position_help_Dashboard).toInt())
        // Waits for both the registration request and the connect panel; with activation refused,
        // connect shows and connected stays gone.
        TestBackend.idleUntil { store.list("registrations").size > before &&
                main.findViewById<View>(R.id.dashboardAccountStatusConnect)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dashboardAccountStatusConnect).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboardAccountStatusConnected).visibility)
        // The last registration is sent for the signed-in employee 101.
        assertEquals("101", store.list("registrations").last().get("EmployeeNr").asString)
    }

    @Test
    fun logoutFromUserProfileReturnsToLogin() {
        val main = signedIn()
        TestBackend.idleUntil { firstDownloadDone() }
        // Cleared so that nextStarted returns the profile screen.
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<View>(R.id.userProfileBtn).performClick()
        val profile = Robolectric.buildActivity(SettingDetailActivity::class.java, nextStarted()!!).setup().get()
        profile.findViewById<View>(R.id.settingLogOutBox).performClick()

        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        // Logging out empties the stored password and clears the authenticated employee.
        assertEquals("", Helper.getPassword(app))
        assertNull(MainActivity.helper.authEmployee)
    }

    @Test
    fun hiddenEnvironmentSwitchAndDebugOff() {
        TestBackend.pointApp(app)
        val url = TestBackend.server.baseUrl()
        // the codes are UrlManager's own environment names (its private enum, in declaration order)
        val codes = Class.forName("com.cyrebex.asynctasks.UrlManager\$environments").enumConstants!!.map { (it as Enum<*>).name }
        // Both configs use the backend's base URL, so either environment talks to the test server.
        UrlManager.appConfig = AppConfigList().apply {
            add(AppConfig(brand = "Local", code = codes[0], label = "Local production", production = true, url = url))
            add(AppConfig(brand = "Local", code = codes[1], label = "Local staging", production = false, url = url))
        }
        val login = loginScreen()
        login.findViewById<View>(R.id.loginLogo).performLongClick()
        // The long press on the logo, followed by 5.1 seconds on the main looper, opens
        // EnvironmentDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        val dialog = ShadowDialog.getLatestDialog() as EnvironmentDialog
        // Choosing staging turns debug on and shows the staging config's label on the login
        // screen.
        dialog.findViewById<Button>(R.id.stagingBtn).performClick()

        assertTrue(UrlManager.isDebugEnabled(app))
        assertEquals("Local staging", login.findViewById<TextView>(R.id.debugStatusTitle).text.toString())
        assertTrue(login.findViewById<View>(R.id.debugTitle).isShown)

        // Disabling debug turns it off and hides the debug title again.
        login.findViewById<View>(R.id.debugDisableTitle).performClick()
        assertFalse(UrlManager.isDebugEnabled(app))
        assertFalse(login.findViewById<View>(R.id.debugTitle).isShown)
    }

    @Test
    fun unknownOrExpiredLoginLinkReturnsToLoginWithItsMessage() {
        TestBackend.pointApp(app)
        // A link code the backend does not accept sends the app back to the login screen with a
        // message in ErrorMessage.
        loginScreen(Intent(Intent.ACTION_VIEW, Uri.parse("https://magic.login.example/auth/?magiclink=0000expired")))
        val next = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals("Login link is 24 uur geldig.", next.getStringExtra("ErrorMessage"))
        // No magic link is left stored afterwards.
        assertEquals("", Helper.getMagicLink(app))
    }

    @Test
    fun anotherWorkerSigningInClearsThePreviousWorkersData() {
        signedIn()
        TestBackend.idleUntil { firstDownloadDone() }
        // The first worker's download left clients in the database.
        assertTrue(DatabaseHelper.getKlantCount(app) > 0)

        // A different user signs in on the same device.
        typeAndLogin(loginScreen(), "sanne", "welkom02")
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals("102", MainActivity.helper.authEmployee.number)
        // The previous worker's clients are gone from the database.
        assertEquals(0, DatabaseHelper.getKlantCount(app))
    }
}
