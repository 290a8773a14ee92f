/*
 * Works through one work order's Photos tab: OrderSession opens the order and the tab, then the
 * test adds a camera photo, a gallery pick and a sketch, checks what reached the test server,
 * moves a photo up, describes it and deletes it. Every step reads and changes MainActivity.edit's
 * images list, and each card check re-lays out the tab's RecyclerView first. Camera and gallery
 * answers are delivered with receiveResult on the intents the app started for a result.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.TestBackend
import com.cyrebex.activities.MainActivity
import com.cyrebex.fragments.OrderSession.app
import com.github.gcacace.signaturepad.views.SignaturePad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** The Photos tab: take a photo, pick one from the gallery, sketch one, reorder, describe and delete; photos are uploaded. */
@RunWith(RobolectricTestRunner::class)
class PhotosJobsTest {
    /**
     * Returns a 40 by 30 ARGB bitmap compressed to PNG bytes. It is a small valid image, used both
     * as the camera file's content and as the gallery stream.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Opens the add-photo button's sub-menu and taps [sub], then returns the intent the app
     * started for a result. pause runs first so the app's guard against quick repeated taps does
     * not drop the click.
     */
    private fun menu(detail: androidx.fragment.app.FragmentActivity, sub: Int): Intent {
        OrderSession.pause()
        detail.findViewById<View>(R.id.addPhotosFloatingButton).performClick()
        detail.findViewById<View>(sub).performClick()
        return shadowOf(detail).nextStartedActivityForResult.intent
    }

    private fun cards(list: RecyclerView): List<View> {
        // Lays the list out at 1000 by 3000 so it binds its rows, which makes childCount match the
        // current cards after each change.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun takePickReorderDescribeAndDeletePhotos() {
        val mpa = OrderSession.openOrder()
        val detail = OrderSession.openTab(mpa, R.string.secondary_menu_photos)
        val list = detail.findViewById<RecyclerView>(R.id.overviewPhotoList)
        val uploads = TestBackend.server.store().list("images").size

        // Camera: the camera app writes its photo to the file the app handed it.
        val camera = menu(detail, R.id.floatingSubMenuCamera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The app keeps the path of the file it handed the camera under camera_file in the
        // easyimage preferences. Writing PNG bytes there gives the camera result a photo.
        File(app.getSharedPreferences("easyimage", Context.MODE_PRIVATE).getString("camera_file", null)!!).writeBytes(png())
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null)
        TestBackend.idleUntil { MainActivity.edit.images.size == 1 }

        // Gallery: the user picks a picture.
        val uri = Uri.parse("content://com.example.gallery/images/42")
        // Registers bytes for the gallery URI so the content resolver can open it once the result
        // arrives.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png()))
        val gallery = menu(detail, R.id.floatingSubMenuGallery)
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(uri))
        TestBackend.idleUntil { MainActivity.edit.images.size == 2 }

        // Sketch: the user draws a line on the pad and closes it.
        OrderSession.pause()
        detail.findViewById<View>(R.id.addPhotosFloatingButton).performClick()
        detail.findViewById<View>(R.id.floatingSubMenuSketch).performClick()
        TestBackend.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sketch = ShadowDialog.getLatestDialog()
        // The pad is the first child of the first child of the dialog's content view.
        val pad = ((sketch.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(0) as SignaturePad
        // Down at 10, move at 60 and up at 120 draw one stroke, so the pad is no longer empty.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 120f).forEach { (action, at) ->
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
        }
        assertTrue(!pad.isEmpty)
        sketch.dismiss()
        TestBackend.idleUntil { MainActivity.edit.images.size == 3 }

        // The photos went to the back office and the order points at the uploaded copies; the sketch stays on it as image data.
        assertEquals(uploads + 2, TestBackend.server.store().list("images").size)
        // The camera and gallery photos point at uploads under the server's files/ path. The
        // sketch has no URL but keeps its image data.
        assertEquals(2, MainActivity.edit.images.count { it.url?.startsWith(TestBackend.server.baseUrl() + "files/") == true })
        assertTrue(MainActivity.edit.images.any { it.url.isNullOrEmpty() && !it.image.isNullOrEmpty() })
        assertEquals(3, cards(list).size)

        // Reorder: the second photo moves up.
        val second = MainActivity.edit.images.sortedBy { it.positie }[1].url
        // second is the photo at index 1 when sorted by positie. Tapping the up arrow on card 1
        // must make it sort first.
        cards(list)[1].findViewById<View>(R.id.imageUpArrow).performClick()
        assertEquals(second, MainActivity.edit.images.sortedBy { it.positie }[0].url)

        // Describe: open the first photo, type a description, go back.
        cards(list)[0].performClick()
        // Tapping the card opens a detail fragment, and running pending transactions makes its
        // views findable.
        detail.supportFragmentManager.executePendingTransactions()
        detail.findViewById<EditText>(R.id.imageDescription).setText("Boiler before service")
        val back = detail.findViewById<TextView>(R.id.photoDetailsBackButton)
        back.measure(0, 0)
        // 48 dp in pixels is 48 times the density, for example 48 at density 1 or 96 at density 2.
        assertTrue("Back is a 48 dp tap target", back.measuredHeight >= 48 * back.resources.displayMetrics.density)
        back.performClick()
        // Going back saves the description as the title of the photo that was moved up.
        TestBackend.idleUntil { MainActivity.edit.images.single { it.url == second }.title == "Boiler before service" }
        assertEquals("Boiler before service", MainActivity.edit.images.single { it.url == second }.title)

        // Delete: the bin asks first, yes removes it.
        OrderSession.pause()
        // Card 0 is that described photo. The bin asks for confirmation, and the positive button
        // deletes it.
        cards(list)[0].findViewById<View>(R.id.thrashImage).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.idleUntil { MainActivity.edit.images.size == 2 }
        assertEquals(2, MainActivity.edit.images.size)
        assertTrue(MainActivity.edit.images.none { it.url == second })
    }
}
