/*
 * Shows the multipane client layout but closes itself at once when the shared MainActivity.edit is
 * null; attachBaseContext applies the LocaleChanger locale.
 */
package com.cyrebex.activities

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R

class ClientMultiPaneActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_client_multipane)

        if (MainActivity.edit == null) {
            this.finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

}
