/*
 * Pre-fills an email field with the employee's email from Helper. On confirm, it builds a referral
 * link from the worker's user id and the typed email. The link is returned as the "referralLink"
 * extra of an ACTION_VIEW result intent.
 */
package com.cyrebex.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.data.Helper

class ReferralPopupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.referral_popup_activity)

        // A null result leaves the field empty for the user to fill in.
        val email = Helper.employeeEmail(this, null)
        email?.let { mail ->
            findViewById<EditText>(R.id.emailEditText).setText(mail)
        }

        findViewById<Button>(R.id.confirmButton).setOnClickListener {
            // The typed email goes into the query string URL-encoded.
            val link = "https://company.example/nl/referral-programma?referrer_id=${MainActivity.helper.worker.usrId}&referrer_emailadres=${Uri.encode(findViewById<EditText>(R.id.emailEditText).text.toString())}"

            // The link is stored as an extra, not as the intent's data URI.
            val resultIntent = Intent(Intent.ACTION_VIEW)
            resultIntent.putExtra("referralLink", link)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }
}
