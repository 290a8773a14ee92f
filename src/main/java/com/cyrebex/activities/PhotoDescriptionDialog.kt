/*
 * Lets the user view and edit the title of one worksheet image, passed in as JSON under the
 * "image" extra. Closing the dialog writes the edited title back into the shared MainActivity.edit
 * image list at the image's positie index, then finishes. Editing is disabled for certain
 * worksheet states.
 */
package com.cyrebex.activities

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorksheetImage

class PhotoDescriptionDialog : AppCompatActivity(){
    private lateinit var image: WorksheetImage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_photo_description)

        intent?.let {
            if (intent.extras != null)
            {
                intent.extras!!.get("image")?.let {
                    val imageStr = it as String
                    val gson = Gson()
                    // Fills the lateinit image field, which the setText call below and the close
                    // handler both read.
                    image = gson.fromJson(imageStr, WorksheetImage::class.java)
                }
            }
            findViewById<EditText>(R.id.descriptionEditText).setText(image.title)
        }

        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener {
            image.title = findViewById<EditText>(R.id.descriptionEditText).text.toString()
            // Replaces the entry at positie, so that index must lie within images.
            MainActivity.edit.images[image.positie] = image
            finish()
        }

        // Locks the field when the status is one of four fixed values, or when the shadow order is
        // not "0" and another employee owns the worksheet. The close button still stores the
        // unchanged title.
        if (MainActivity.edit.status == "Verzonden" || MainActivity.edit.status == "Compleet" || MainActivity.edit.status == "Afgehandeld" || MainActivity.edit.status == "Nog te verzenden" || (MainActivity.edit.shadowOrder != "0" && MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr)){
            findViewById<EditText>(R.id.descriptionEditText).isEnabled = false
        }
    }
}
