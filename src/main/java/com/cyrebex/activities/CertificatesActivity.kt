/*
 * Shows the certificate overview screen. Loading is handed to GetCertificates together with the
 * list and its empty-state view, and the close button finishes the activity.
 */
package com.cyrebex.activities

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.asynctasks.GetCertificates
import com.cyrebex.extensions.setSafeOnClickListener

@Suppress("DEPRECATION")
class CertificatesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certificates_overview)
        // This runs after setContentView so that both views passed on to GetCertificates already
        // exist.
        initCerti()

        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener({
            finish()
        })
    }

    /**
     * Applies the LocaleChanger locale to the base context before the layout inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initCerti() {
        val listView = findViewById<ListView>(R.id.certificateOverviewList)
        val listEmptyview = findViewById<LinearLayout>(R.id.certificateEmptyView)
        GetCertificates(this, listView, listEmptyview).execute()
    }
}
