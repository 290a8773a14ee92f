/*
 * Shows a title and message passed as intent extras, and closes with a RESULT_OK result whichever
 * of its two buttons is pressed. Missing extras fall back to empty text.
 */
package com.cyrebex.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.GeschiedenisView
import kotlinx.android.synthetic.main.general_message_dialog.*

class GeneralMessageDialog : AppCompatActivity() {
    var generalTitle: String? = ""
    var generalMessage: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.general_message_dialog)
        // getStringExtra returns null for an absent key, so the empty-string default is kept.
        val generalTitleField = intent.getStringExtra("generalTitle")
        generalTitle = generalTitleField ?: generalTitle
        val generalMessageField = intent.getStringExtra("generalMessage")
        generalMessage = generalMessageField ?: generalMessage

        toolbar_top_title.text = generalTitle
        generalDescription.text = generalMessage
        generalButton.setSafeOnClickListener {
            dialogShown()
        }
        closeDialogBtn.setSafeOnClickListener {
            dialogShown()
        }
    }

    // Returns the result Intent with "dialogShown" set to true, so the caller can tell the message
    // was acknowledged.
    private fun dialogShown() {
        val returnIntent = Intent(this@GeneralMessageDialog, GeschiedenisView::class.java)
        returnIntent.putExtra("dialogShown", true)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    // Applies the LocaleChanger locale to this dialog's context.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocaleChanger.configureBaseContext(
                newBase
            )
        )
    }

}
