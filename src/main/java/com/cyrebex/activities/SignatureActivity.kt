/*
 * Lets the user draw, clear and approve a signature for the worksheet held in MainActivity.edit,
 * which stores it as a Base64-encoded PNG string. onCreate loads any existing signature into the
 * pad, then wires up the pad listener and the buttons. After each finished stroke, the whole pad
 * is re-encoded into edit.signature, but only once drawing has started and no clear is pending.
 * The flags isCleared and signatureTouched decide whether approving or closing needs a
 * confirmation dialog, and tempSignature keeps the value from entry so that undoing changes can
 * put it back. A full-screen dialog offers a larger pad, and the bitmap is rotated when it is
 * copied between that pad and the main pad.
 */
package com.cyrebex.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.view.Display
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.gcacace.signaturepad.views.SignaturePad
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import kotlinx.android.synthetic.main.activity_signature.*
import java.io.ByteArrayOutputStream

class SignatureActivity : AppCompatActivity() {

    /**
     * Set by the clear button and reset when the next stroke starts; while it is true, strokes are
     * not saved and approving asks for confirmation first.
     */
    private var isCleared = false
    /**
     * True once a stroke has started in the main pad since entry or since the last clear; it gates
     * both saving and the discard dialog.
     */
    private var signatureTouched = false
    private var discordApproved = false
    /**
     * Encoded signature as it was on entry, or empty if there was none; the discard dialog writes
     * it back to edit.signature.
     */
    private var tempSignature = ""

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)

        // With no worksheet to store into, the activity closes, and the return keeps the init
        // calls below from reaching the non-null assertions on edit.
        if (MainActivity.edit == null) {
            this.finish()
            return
        }

        initSavedSignature()
        initSignatureListener()
        initClickListeners()
    }

    // save whatever is in signature
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The pad content is written to the private file "recapSignature" rather than into the
        // Bundle, and onRestoreInstanceState reads it back from there.
        val bitmap = signature_pad.signatureBitmap
        createImageFromBitmap(bitmap)
    }

    // load saved state to signature
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The use block closes the input stream after decoding.
        val bitmap = openFileInput("recapSignature").use { BitmapFactory.decodeStream(it) }
        signature_pad.signatureBitmap = bitmap
    }

    //load old signature into signature pad
    private fun initSavedSignature() {
        // The literal string "null" is treated like null or empty, so it never reaches the Base64
        // decoder.
        if(MainActivity.edit?.signature != null && MainActivity.edit?.signature != "" && MainActivity.edit?.signature != "null") {
            tempSignature = MainActivity.edit!!.signature!!
            val decodedString = Base64.decode(MainActivity.edit!!.signature, Base64.DEFAULT)
            // decodeByteArray returns null if the bytes are not an image; the let below then
            // leaves the pad blank.
            val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            val image: Drawable = BitmapDrawable(resources, decodedByte)

            decodedByte?.let { signature_pad.signatureBitmap = decodedByte }
        }
    }

    //start and stop signing
    private fun initSignatureListener() {
        signature_pad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onSigned() {
                // Fires when a stroke ends; the full pad bitmap is re-encoded, so the stored value
                // covers the whole drawing and not only the last stroke.
                actionSaveSignature()
            }

            override fun onClear() {
            }

            override fun onStartSigning() {
                // Starting a stroke counts as a change and cancels a pending clear, so this
                // stroke's onSigned will save.
                signatureTouched = true
                isCleared = false
            }

        })
    }

    //listeners for all the buttons
    private fun initClickListeners() {

        clearSignatureBtn.setSafeOnClickListener {
            signature_pad.clear()
            // The old value now survives only in tempSignature, which the discard dialog can
            // restore.
            MainActivity.edit!!.signature = null
            isCleared = true
            signatureTouched = false
        }

        zoomOutSignatureBtn.setSafeOnClickListener {
            expandSignature()
        }

        approveSignature.setSafeOnClickListener {
                saveSignatureAndClose()
        }

        closeDialogBtn.setSafeOnClickListener {
            closeSignature()
        }
    }

    //save the signature and close the signature activity
    private fun saveSignatureAndClose() {
        // After a clear with no new stroke, edit.signature is null, so approving first asks
        // whether to delete permanently; answering no leaves the activity open.
        if (isCleared) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.cyrebex_signature))
            builder.setMessage(getString(R.string.sure_to_delete_signature_permanently))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.provider_settings_yes)) { _, _ ->
                        this.setResult(Activity.RESULT_OK, intent)
                        this.finish()
                    }
                    .setNegativeButton(getString(R.string.provider_settings_no)) { dialog: DialogInterface, _ ->
                        dialog.dismiss()
                    }

            val dialog = builder.create()
            dialog.show()

        } else {
            this.setResult(Activity.RESULT_OK, intent)
            this.finish()
        }
    }

    //close the signature activity
    private fun closeSignature() {
        showSignatureDiscardDialog()
    }

    //show dialog with the question to discard the signature
    private fun showSignatureDiscardDialog() {
        // With no clear and no stroke since entry, nothing has changed, so the activity closes
        // without asking.
        if (!isCleared && !signatureTouched) {
            this.setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.cyrebex_signature))
            builder.setMessage(getString(R.string.sure_undo_changes))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.provider_settings_yes)) { _, _ ->
                        MainActivity.edit!!.signature = tempSignature
                        this.setResult(Activity.RESULT_OK, intent)
                        finish()

                    }
                    .setNegativeButton(getString(R.string.provider_settings_no)) { dialog: DialogInterface, _ ->
                        dialog.dismiss()

                    }

            val alert = builder.create()
            alert.show()
        }
    }

    override fun onBackPressed() {
        // Back goes through the same discard check as the close button.
        closeSignature()
    }

    //save the signature in the worksheet being edited
    private fun actionSaveSignature() {
        // safety check
        if (MainActivity.edit == null) {
            this.finish()
            return
        }

        // Saves only when a stroke has started since the last clear; otherwise edit.signature
        // keeps its current value, or null after a clear.
        if (!isCleared) {
            if (signatureTouched) {
                MainActivity.edit!!.signature = saveSignature(signature_pad)
            }
        }
    }

    //expand the signature pad to landscape and fullscreen
    private fun expandSignature() {
        // Builds a full-screen dialog holding a second, larger pad that starts as a copy of the
        // main pad.
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val view = RelativeLayout(this)
        view.setBackgroundResource(R.color.apptheme_color_text_light)
        val signature = SignaturePad(this, null)
        signature.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override
            fun onStartSigning() {

            }

            override
            fun onSigned() {

                var bm = signature.signatureBitmap
                // In portrait, the dialog copy was turned +90°, so -90° turns it back; a 1920x1080
                // dialog bitmap becomes 1080x1920 for the main pad.
                if (this@SignatureActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    val matrix = Matrix()
                    matrix.postRotate(-90f)
                    bm = Bitmap.createBitmap(bm!!, 0, 0, bm.width, bm.height, matrix, false)
                }
                bm?.let {  this@SignatureActivity.findViewById<SignaturePad>(R.id.signature_pad).signatureBitmap = bm }
                // Encodes from the main pad after copying, so the stored string matches what the
                // main pad shows.
                actionSaveSignatureFromExpand(this@SignatureActivity.findViewById(R.id.signature_pad))
            }

            override
            fun onClear() {

            }
        })
        view.addView(signature)
        view.layoutParams = layoutParams
        // Locks the current orientation while the dialog is open; the dismiss listener unlocks it
        // again.
        requestedOrientation = if (this@SignatureActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        try {
            // Any exception while copying the main pad, such as from the non-null assertion, is
            // caught and the dialog opens blank.
            var bm: Bitmap? = findViewById<SignaturePad>(R.id.signature_pad).signatureBitmap
            val display: Display
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            display = wm.defaultDisplay
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                val matrix = Matrix()
                matrix.postRotate(90f)
                bm = Bitmap.createBitmap(bm!!, 0, 0, bm.width, bm.height, matrix, true)
            }
            bm?.let { signature.signatureBitmap = it }
        } catch (e: Exception) {
        }
        dialog.setCancelable(true)
        dialog.setContentView(view)
        dialog.setTitle(null)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Dismissing copies the dialog pad back to the main pad without re-encoding, so
        // edit.signature keeps whatever the last onSigned stored.
        dialog.setOnDismissListener { dialog ->
            var bm = signature.signatureBitmap
            if (this@SignatureActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                val matrix = Matrix()
                matrix.postRotate(-90f)
                bm = Bitmap.createBitmap(bm!!, 0, 0, bm.width, bm.height, matrix, false)
            }
            bm?.let { this@SignatureActivity.findViewById<SignaturePad>(R.id.signature_pad).signatureBitmap = it }
            // Hands orientation back to the sensor and the user's rotation setting.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
        dialog.show()
    }

    /*  Save the bitmap as JPEG to the private file "recapSignature"
    Return the file name, or null if it couldn't be written */
    private fun createImageFromBitmap(bitmap: Bitmap): String? {
        // Writes JPEG at quality 90 and returns null if any step throws; onSaveInstanceState
        // ignores the returned name.
        var fileName: String? = "recapSignature"

        try {
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

            val fo = openFileOutput(fileName, Context.MODE_PRIVATE)
            fo.write(bytes.toByteArray())
            fo.close()

        } catch (e: Exception) {
            e.printStackTrace()
            fileName = null
        }

        return fileName
    }

    //save expanded signature bytestream in the worksheet being edited
    private fun actionSaveSignatureFromExpand(signaturePad: SignaturePad) {
        // edit was checked for null in onCreate, which is what the non-null assertion relies on.
        MainActivity.edit!!.signature = saveSignature(signaturePad)
    }

    // store signature as PNG bytestream in a Base64 string and return it
    private fun saveSignature(signatureView: SignaturePad): String {
        val mSignature = signatureView.signatureBitmap
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT inserts line
        // breaks, which Base64.decode with DEFAULT accepts in initSavedSignature.
        mSignature.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val imageBytes = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }
}
