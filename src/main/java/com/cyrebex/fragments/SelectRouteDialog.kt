/*
 * Offers two route choices and returns the pick to the launching screen. Each button sets a
 * "button" extra to "address" or "geolocation", reports RESULT_OK and finishes, while the close
 * icon finishes with RESULT_CANCELED.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener

class SelectRouteDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_route)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }

        findViewById<Button>(R.id.addressBtn).setSafeOnClickListener {
            // The launching intent is reused as result data, so the caller's original extras come
            // back along with the choice.
            intent.putExtra("button", "address")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        findViewById<Button>(R.id.geolocationBtn).setSafeOnClickListener {
            intent.putExtra("button", "geolocation")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
