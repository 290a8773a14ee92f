/*
 * Shows a form for a new customer, checks the required fields and e-mail formats, stores the
 * customer locally and hands it back to the calling activity. Everything starts from the click
 * listeners wired in onCreate. The location button fills the latitude and longitude fields through
 * LocationHelper. The save button runs checkRequiredFields, copies the fields into a
 * CustomerClient and passes it to saveFields, which refuses a debtor number that already exists.
 * On success the client goes into the activity's intent as a Serializable extra with RESULT_OK.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox

import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cyrebex.R
import com.cyrebex.asynctasks.SendNewClientAsyncTask
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.LocationHelper
import com.cyrebex.objects.CustomerClient

import java.io.Serializable
import java.util.regex.Pattern

class AddNewClientActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_worksheet_add_new_client)
        setOnClickListeners()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Wraps the base context with LocaleChanger before anything else uses it, so the strings and
     * layouts of this screen resolve in the locale that LocaleChanger holds.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun setOnClickListeners() {
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        findViewById<Button>(R.id.addNewClientBtn).setOnClickListener { saveNewClient() }
        findViewById<ImageButton>(R.id.fetchLocation).setOnClickListener {
            // The button is disabled and shows the searching icon while a fetch runs, so a second
            // tap cannot start another request until the finish callback turns it back on.
            findViewById<ImageButton>(R.id.fetchLocation).isEnabled = false
            findViewById<ImageButton>(R.id.fetchLocation).setImageResource(R.drawable.ic_location_searching_white_24dp)
            LocationHelper.getLocation(this, object : LocationHelper.SimpleLocationListener() {
                override fun onSimpleLocationChanged(location: Location?) {
                    // A null location leaves whatever coordinates are already in the fields
                    // untouched.
                    if (location != null) {
                        val latitude = location.latitude
                        val longitude = location.longitude
                        findViewById<TextInputEditText>(R.id.addClientLatitude).setText(latitude.toString())
                        findViewById<TextInputEditText>(R.id.addClientLongitude).setText(longitude.toString())
                    }
                }
                override fun onSimpleLocationFinished(isFetched: Boolean) {
                    if (!isFetched) ToastHelper.makeText(this@AddNewClientActivity, getString(R.string.error_Location_not_found))
                    // The icon and the enabled state come back 2000 ms after the fetch finishes,
                    // whether or not a location was found.
                    Handler().postDelayed({
                        findViewById<ImageButton>(R.id.fetchLocation).setImageResource(R.drawable.ic_add_location_white_24dp)
                        findViewById<ImageButton>(R.id.fetchLocation).isEnabled = true
                    }, 2000)
                }
            })
        }
    }

    private fun saveNewClient() {
        val client = CustomerClient()
        // When validation fails, the error labels stay visible, nothing is saved and the activity
        // stays open.
        if (checkRequiredFields()) {
            client.city = findViewById<TextInputEditText>(R.id.addClientCity).text.toString()
            client.contact = findViewById<TextInputEditText>(R.id.addClientContactPerson).text.toString()
            client.debtorno = findViewById<TextInputEditText>(R.id.addClientDebtorNr).text.toString()
            client.email = findViewById<TextInputEditText>(R.id.addClientMail).text.toString()
            client.extra = findViewById<TextInputEditText>(R.id.addClientNote).text.toString()
            client.name = findViewById<TextInputEditText>(R.id.addClientName).text.toString()
            client.phone = findViewById<TextInputEditText>(R.id.addClientPhone).text.toString()
            client.street = findViewById<TextInputEditText>(R.id.addClientAddress).text.toString()
            client.zip = findViewById<TextInputEditText>(R.id.addClientZip).text.toString()
            // The street number is always stored empty, so the whole address entered goes into
            // street.
            client.streetno = ""
            client.werkbonmailto = findViewById<TextInputEditText>(R.id.addClientWBMail).text.toString()
            client.latitude = findViewById<TextInputEditText>(R.id.addClientLatitude).text.toString()
            client.longitude = findViewById<TextInputEditText>(R.id.addClientLongitude).text.toString()
            // Offline clients without a debtor number get a temporary one
            if (client.debtorno == "" && !isNetworkAvailable()) client.debtorno = "RAND_" + ((Math.random() * 9000).toInt() + 1000)
            // The temporary debtor number assigned above lies in 1000..9999. For example, a random
            // value of 0.5 gives (0.5 * 9000).toInt() = 4500, plus 1000, which is RAND_5500. When
            // online, the save shows no confirmation. When offline, it shows the saved dialog.
            if (isNetworkAvailable()) {
                // A false result means a duplicate debtor number. Returning here keeps the form
                // open so the user can change it.
                if (!saveFields(false, client)) return
                // The client is sent to the back office only after the local save has succeeded
                // and only while the checkbox is ticked.
                if (findViewById<AppCompatCheckBox>(R.id.syncToBackOfficeCheckbox).isChecked) SendNewClientAsyncTask(client, this, true)
            } else if (!saveFields(true, client)) return
            // The result reuses the intent that started this activity, so the caller reads the
            // client from the newCustomClient extra.
            with(intent) {
                putExtra("newCustomClient", client as Serializable)
                setResult(Activity.RESULT_OK, this)
            }
            finish()
        }
    }

    /**
     * The device counts as online only when there is an active network that reports itself as
     * connected. No active network gives false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    private fun saveFields(showmessage: Boolean, selectedClient: CustomerClient): Boolean {
        val helper = DatabaseHelper.getInstance(this)
        val db = helper?.readableDatabase
        // The check returns a nullable Boolean, so only an explicit true blocks the save. A null
        // result is treated as not existing.
        if (DatabaseHelper.checkClientExists(this, selectedClient.debtorno) == true) {
            AlertDialog.Builder(this).run {
                setTitle(getString(R.string.debtornr_exist_title))
                setMessage(getString(R.string.debtornr_exist)).setCancelable(false).setPositiveButton(getString(R.string.cyrebex_accept_error))
                { dialog, _ -> dialog.dismiss() }
                create()
            }.show()
            return false
        }
        // The client is marked as a local contact before the insert, so the stored row carries
        // that flag.
        selectedClient.localContact = 1
        // The insert runs only when a database could be obtained from the helper.
        if (db != null) DatabaseHelper.addKlant(selectedClient, db)
        if (showmessage) showContactSavedMessage(true)
        return true
    }

    /**
     * A false result swaps in the error text. In this file it is only called with true.
     */
    private fun showContactSavedMessage(result: Boolean) {
        var message = getString(R.string.client_save_success)
        if (!result) message = getString(R.string.client_save_error)
        AlertDialog.Builder(this).apply {
            setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.settings_close))
            { dialog, _ -> dialog.dismiss() }
        }.show()
    }

    /**
     * Every field is checked on each call rather than stopping at the first failure, so all error
     * labels are refreshed at once. fieldcheck collects the outcome.
     */
    private fun checkRequiredFields(): Boolean {
        var fieldcheck = true
        val emailRegex = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$"
        val pattern: Pattern = Pattern.compile(emailRegex, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(findViewById<TextInputEditText>(R.id.addClientMail).text.toString())
        val werkbonMailMatcher = pattern.matcher(findViewById<TextInputEditText>(R.id.addClientWBMail).text.toString())
        when {
            // Only zero characters count as empty, so a name made of spaces passes.
            findViewById<TextInputEditText>(R.id.addClientName).text?.isEmpty()!! -> {
                findViewById<TextInputLayout>(R.id.addClientNameLabel).error = "Verplicht veld"
                fieldcheck = false
            }
            else -> findViewById<TextInputLayout>(R.id.addClientNameLabel).error = ""
        }
        when {
            findViewById<TextInputEditText>(R.id.addClientAddress).text?.isEmpty()!! -> {
                findViewById<TextInputLayout>(R.id.addClientAddressLabel).error = "Verplicht veld"
                fieldcheck = false
            }
            else -> findViewById<TextInputLayout>(R.id.addClientAddressLabel).error = ""
        }
        when {
            findViewById<TextInputEditText>(R.id.addClientZip).text?.isEmpty()!! -> {
                findViewById<TextInputLayout>(R.id.addClientZipLabel).error = "Verplicht veld"
                fieldcheck = false
            }
            else -> findViewById<TextInputLayout>(R.id.addClientZipLabel).error = ""
        }
        when {
            findViewById<TextInputEditText>(R.id.addClientCity).text?.isEmpty()!! -> {
                findViewById<TextInputLayout>(R.id.addClientCityLabel).error = "Verplicht Veld"
                fieldcheck = false
            }
            else -> findViewById<TextInputLayout>(R.id.addClientCityLabel).error = ""
        }
        when {
            // The when takes only the first matching branch. If the main e-mail is invalid, the
            // work-order mail label is not touched in this call and keeps its earlier error text.
            // Both e-mail fields are optional, and an empty field is never matched against the
            // pattern.
            findViewById<TextInputEditText>(R.id.addClientMail).text.toString() != "" && !matcher.matches() -> {
                findViewById<TextInputLayout>(R.id.addClientMailLabel).error = getString(R.string.customers_email_incorrect)
                fieldcheck = false
            }
            findViewById<TextInputEditText>(R.id.addClientWBMail).text.toString() != "" && !werkbonMailMatcher.matches() -> {
                findViewById<TextInputLayout>(R.id.addClientWBMailLabel).error = getString(R.string.customers_email_send_to_incorrect)
                findViewById<TextInputLayout>(R.id.addClientMailLabel).error = ""
                fieldcheck = false
            }
            else -> {
                findViewById<TextInputLayout>(R.id.addClientWBMailLabel).error = ""
                findViewById<TextInputLayout>(R.id.addClientMailLabel).error = ""
            }
        }
        // Returns false if any of the checks above failed.
        return fieldcheck
    }
}
