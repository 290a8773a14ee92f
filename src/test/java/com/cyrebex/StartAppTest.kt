/*
 * Launches MainActivity under Robolectric with the test server and no stored session, and expects
 * it to hand over to LoginActivity and finish. It checks that the login fields are shown, prints
 * the visible texts and saves a PNG of the screen. It then waits for the start's downloads and
 * checks which requests reached the server.
 */
package com.cyrebex

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.cyrebex.activities.LoginActivity
import com.cyrebex.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: the launcher activity under Robolectric against the backend stand-in. With no stored
 * session the app lands on the login screen. Also the README's start command: it prints the screen
 * and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun launcherWithoutSessionShowsLogin() {
        val app = RuntimeEnvironment.getApplication()
        // Counts the server's requests so far. The server lives for the whole JVM, so later checks
        // drop these and look only at this test's requests.
        val before = TestBackend.pointApp(app).store().requests().size
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The login start may be recorded during setup or only after background work posts it. The
        // test takes it now and, if it was not there yet, again after idling.
        var next = shadowOf(app).nextStartedActivity
        TestBackend.idleUntil { next != null || shadowOf(app).peekNextStartedActivity() != null }
        if (next == null) next = shadowOf(app).nextStartedActivity
        assertNotNull("the launcher sends a user without a session on", next)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertTrue(login.findViewById<EditText>(R.id.usernameInput).isShown)
        assertTrue(login.findViewById<EditText>(R.id.passwordInput).isShown)
        assertTrue(login.findViewById<Button>(R.id.btn_login).isShown)
        printAndSave(login)

        // the start's downloads run, but push is not registered without a company
        TestBackend.idleUntil { TestBackend.server.store().requests().drop(before).any { "material_categories" in it } }
        val sent = TestBackend.server.store().requests().drop(before)
        // The list of sent requests is the failure message, so a failure shows what did go out.
        assertTrue(sent.toString(), sent.any { "material_categories" in it } && sent.none { "registerpush" in it })
    }

    private fun printAndSave(activity: Activity) {
        val root = activity.window.decorView
        println("SCREEN ${activity.javaClass.name}")
        fun walk(v: View) {
            if (!v.isShown) return
            // A field inside a TextInputLayout gets its label from the layout two levels up.
            // Otherwise the field's own hint is used, or nothing, followed by the entered text.
            if (v is EditText) println("  [${(v.parent?.parent as? TextInputLayout)?.hint ?: v.hint ?: ""}] ${v.text}")
            else if (v is TextView && v.text.isNotBlank()) println("  ${v.text}")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        // createBitmap refuses a zero width or height, so a root not yet laid out still gives an
        // image: a 0 by 0 root yields 320x480.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(320), root.height.coerceAtLeast(480), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        FileOutputStream(File("target/start.png")).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG target/start.png ${root.width}x${root.height}")
    }
}
