/*
 * Runs as a dialog-style activity that collects a customer's work address, can fill its
 * coordinates from the device location, and then either sends it to the server or stores it in the
 * local database. The customer comes from MainActivity.edit when that is set, otherwise from the
 * "addNewWorkaddressCustomer" intent extra. Each save click copies the form fields into
 * selectedAddress, which is created on the first click and reused on later ones. When a network is
 * connected, syncAddress posts the address as JSON, and the SendClientAddress callback
 * onAddressReceived returns it to the caller and closes the activity. Offline, saveAddress writes
 * the address through DatabaseHelper and leaves the activity open.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.google.gson.Gson
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.GetClientAddresses
import com.cyrebex.asynctasks.SendClientAddress
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.LocationHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient

class AddWorkAddressDialog : AppCompatActivity(), SendClientAddress.AddressCallback {
    /**
     * Created on the first save click and kept afterwards, so a second click updates the same
     * object, and any code or debtorNo set on it earlier carries over.
     */
    private var selectedAddress: CustomerAddress? = null
    /**
     * Must be non-null and have a non-null debtorno before an address is sent or stored, because
     * the address is linked to the customer through that number.
     */
    private var selectedClient: CustomerClient? = null
    private var fromCreateNewWorkorder: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_workaddress)

        //CLOSE
        val tbClose = findViewById<ImageView>(R.id.closeDialogBtn)
        // Closes without calling setResult, so the caller receives no address from this path.
        tbClose.setSafeOnClickListener { finish() }

        //LOCATION
        val fetchLocationBtn = findViewById<ImageButton>(R.id.buttonFetchAddressGeo)
        // Fills only the latitude and longitude fields, which are read again on the next save
        // click.
        fetchLocationBtn.setSafeOnClickListener { fetchAddressGeo() }

        when {
            // An edit in progress in MainActivity takes priority over any customer passed in the
            // intent extras.
            MainActivity.edit != null -> {
                selectedClient = MainActivity.edit!!.klant

                //SAVE
                val saveAddressBtn = findViewById<Button>(R.id.saveNewWorkAddressBtn)
                saveAddressBtn.setSafeOnClickListener {
                    if (selectedAddress == null) selectedAddress = CustomerAddress()
                    // A missing client or a client without debtorno stops the save here, before
                    // any field is checked.
                    if (selectedClient == null) {
                        ToastHelper.makeText(this, getString(R.string.no_customer_selected)).show()
                        return@setSafeOnClickListener
                    } else if (selectedClient!!.debtorno == null) {
                        ToastHelper.makeText(this, getString(R.string.no_customer_selected)).show()
                        return@setSafeOnClickListener
                    }
                    // On this path only the street address is required, so name and city may be
                    // saved empty. The !! throws if the field's text is null.
                    val valid = findViewById<ClearableEditText>(R.id.workAddress).text!!.length > 0

                    if (!valid) {
                        findViewById<ClearableEditText>(R.id.workAddress).error = getString(R.string.error_contact_code1)
                    } else {
                        selectedAddress!!.name = findViewById<ClearableEditText>(R.id.workAddressName).text.toString()
                        selectedAddress!!.address = findViewById<ClearableEditText>(R.id.workAddress).text.toString()
                        selectedAddress!!.city = findViewById<ClearableEditText>(R.id.workAddressCity).text.toString()
                        selectedAddress!!.zipcode = findViewById<ClearableEditText>(R.id.workAddressZip).text.toString()
                        selectedAddress!!.remark = findViewById<ClearableEditText>(R.id.workAddressNote).text.toString()
                        selectedAddress!!.latitude = findViewById<ClearableEditText>(R.id.workAddressLatitude).text.toString()
                        selectedAddress!!.longitude = findViewById<ClearableEditText>(R.id.workAddressLongitude).text.toString()
                        // debtorNo is set only when it is still null, so a reused address keeps
                        // its first value. syncAddress overwrites it with the client's number
                        // anyway.
                        if (selectedAddress!!.debtorNo == null) selectedAddress!!.debtorNo = if (selectedClient != null) selectedClient!!.debtorno else null

                        // The connection state is checked on every click, so the same form can go
                        // to the server on one click and to the local database on the next.
                        if (isNetworkAvailable) {
                            syncAddress()
                            // The client address list is reloaded right after the send task is
                            // started, without waiting for its result.
                            GetClientAddresses(
                                    this@AddWorkAddressDialog,
                                    false
                            ).execute()
                        } else {
                            saveAddress(selectedAddress)
                        }
                    }
                }
            }
            else -> {
                if (intent.extras != null) {
                    //GET CUSTOMER FROM EXTRAS
                    val extras = intent.extras!!
                    // The extra is cast directly to CustomerClient, so a value of any other type
                    // throws a ClassCastException here.
                    val customerExtra = extras["addNewWorkaddressCustomer"]
                    if (customerExtra != null) {
                        selectedClient = customerExtra as CustomerClient

                        //SAVE
                        val saveAddressBtn = findViewById<Button>(R.id.saveNewWorkAddressBtn)
                        saveAddressBtn.setSafeOnClickListener {
                            if (selectedAddress == null) selectedAddress = CustomerAddress()
                            if (selectedClient == null) {
                                ToastHelper.makeText(this, getString(R.string.no_customer_selected)).show()
                            } else if (selectedClient!!.debtorno == null) {
                                ToastHelper.makeText(this, getString(R.string.no_customer_selected)).show()
                            }
                            var valid = true

                            //CHECK ADDRESS REQUIRED
                            if (findViewById<ClearableEditText>(R.id.workAddress).text?.toString() == "") {
                                findViewById<ClearableEditText>(R.id.workAddress).error = getString(R.string.error_contact_code1)
                                valid = false
                            }
                            if (findViewById<ClearableEditText>(R.id.workAddressName).text?.toString() == "") {
                                findViewById<ClearableEditText>(R.id.workAddressName).error = getString(R.string.error_contact_code1)
                                valid = false
                            }
                            if (findViewById<ClearableEditText>(R.id.workAddressCity).text?.toString() == "") {
                                findViewById<ClearableEditText>(R.id.workAddressCity).error = getString(R.string.error_contact_code1)
                                valid = false
                            }

                            if (valid) {
                                selectedAddress!!.name = findViewById<ClearableEditText>(R.id.workAddressName).text.toString()
                                selectedAddress!!.address = findViewById<ClearableEditText>(R.id.workAddress).text.toString()
                                selectedAddress!!.city = findViewById<ClearableEditText>(R.id.workAddressCity).text.toString()
                                selectedAddress!!.zipcode = findViewById<ClearableEditText>(R.id.workAddressZip).text.toString()
                                selectedAddress!!.remark = findViewById<ClearableEditText>(R.id.workAddressNote).text.toString()
                                selectedAddress!!.latitude = findViewById<ClearableEditText>(R.id.workAddressLatitude).text.toString()
                                selectedAddress!!.longitude = findViewById<ClearableEditText>(R.id.workAddressLongitude).text.toString()
                                if (selectedAddress!!.debtorNo == null) selectedAddress!!.debtorNo = if (selectedClient != null) selectedClient!!.debtorno else null

                                if (isNetworkAvailable) {
                                    syncAddress()
                                } else {
                                    saveAddress(selectedAddress)
                                }
                            }
                        }
                    }
                }

                if (intent.extras != null) {
                    val extras = intent.extras!!
                    // getBoolean returns false when the key is absent.
                    fromCreateNewWorkorder = extras.getBoolean("fromCreateNewWorkorder")

                    //SAVE
                    val saveAddressBtn = findViewById<Button>(R.id.saveNewWorkAddressBtn)
                    // On this path a missing client or debtorno returns before validation, so no
                    // field errors are shown in that case.
                    saveAddressBtn.setSafeOnClickListener {
                        if (selectedAddress == null) selectedAddress = CustomerAddress()
                        if (selectedClient == null) {
                            ToastHelper.makeText(this, getString(R.string.no_customer_selected)).show()
                            return@setSafeOnClickListener
                        } else if (selectedClient!!.debtorno == null) {
                            ToastHelper.makeText(this, getString(R.string.no_customer_selected)).show()
                            return@setSafeOnClickListener
                        }
                        var valid = true

                        //CHECK ADDRESS REQUIRED
                        if (findViewById<ClearableEditText>(R.id.workAddress).text?.toString() == "") {
                            findViewById<ClearableEditText>(R.id.workAddress).error = getString(R.string.error_contact_code1)
                            valid = false
                        }
                        if (findViewById<ClearableEditText>(R.id.workAddressName).text?.toString() == "") {
                            findViewById<ClearableEditText>(R.id.workAddressName).error = getString(R.string.error_contact_code1)
                            valid = false
                        }
                        if (findViewById<ClearableEditText>(R.id.workAddressCity).text?.toString() == "") {
                            findViewById<ClearableEditText>(R.id.workAddressCity).error = getString(R.string.error_contact_code1)
                            valid = false
                        }

                        if (valid) {
                            selectedAddress!!.name = findViewById<ClearableEditText>(R.id.workAddressName).text.toString()
                            selectedAddress!!.address = findViewById<ClearableEditText>(R.id.workAddress).text.toString()
                            selectedAddress!!.city = findViewById<ClearableEditText>(R.id.workAddressCity).text.toString()
                            selectedAddress!!.zipcode = findViewById<ClearableEditText>(R.id.workAddressZip).text.toString()
                            selectedAddress!!.remark = findViewById<ClearableEditText>(R.id.workAddressNote).text.toString()
                            selectedAddress!!.latitude = findViewById<ClearableEditText>(R.id.workAddressLatitude).text.toString()
                            selectedAddress!!.longitude = findViewById<ClearableEditText>(R.id.workAddressLongitude).text.toString()
                            if (selectedAddress!!.debtorNo == null) selectedAddress!!.debtorNo = if (selectedClient != null) selectedClient!!.debtorno else null

                            if (isNetworkAvailable) {
                                syncAddress()
                            } else {
                                saveAddress(selectedAddress)
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Wraps the base context so that getString calls in this activity resolve text in the locale
     * chosen through LocaleChanger.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Read fresh on every access: true only when an active network exists and reports itself
     * connected.
     */
    private val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    /**
     * Does nothing without a client. Otherwise it sets debtorNo from the client, serializes the
     * whole address with Gson, and hands the JSON to SendClientAddress with this activity as the
     * callback that receives the stored address.
     */
    private fun syncAddress() {
        val gson = Gson()
        if (selectedClient != null) {
            selectedAddress?.debtorNo = selectedClient!!.debtorno
            val jsonAddress = gson.toJson(selectedAddress)
            SendClientAddress(this).execute(jsonAddress)
        }
    }

    /**
     * Stores the address offline. It uses the readable database from DatabaseHelper and chooses
     * between insert and update depending on whether the address already had a code.
     */
    private fun saveAddress(selectedAddress: CustomerAddress?) {
        val databaseHelper = DatabaseHelper.getInstance(this)
        val db = databaseHelper?.readableDatabase

        // localAddress is set to 1 on every offline save, for new and existing addresses alike.
        selectedAddress?.localAddress = 1

        // temporary local code in the range 1000..9999
        val randomCode = (Math.random() * 9000).toInt() + 1000
        // A code is given only once, so a later save of the same address reaches updateAddress.
        val isNewAddress = selectedAddress?.code.isNullOrEmpty()
        // Example: Math.random() returning 0.5 gives 4500 + 1000 = 5500 and the code "RAND_5500".
        // An address that already has a code keeps it.
        if (isNewAddress) selectedAddress?.code = "RAND_$randomCode"

        // Without a client nothing is written and no message is shown.
        if (selectedClient != null) {
            try {
                // An address that had no code before this call counts as new. Any other address
                // is written over the existing row.
                if (selectedAddress == null || isNewAddress) {
                    // add
                    if (selectedAddress != null && db != null) {
                        // Reached only when the code was empty before this call, so the first
                        // offline save inserts a row.
                        DatabaseHelper.addAddress(db, selectedAddress)
                    }
                } else {
                    // update
                    if (selectedAddress != null && db != null) {
                        // Reached when the address already had a code, for example "RAND_5500"
                        // from an earlier offline save in this dialog, so the existing row is
                        // overwritten.
                        DatabaseHelper.updateAddress(db, selectedAddress)
                    }
                }
                // Shown after either the add or the update. The activity stays open, and no result
                // is set on this path.
                ToastHelper.makeText(this, getString(R.string.adres_saved)).show()
            } catch (e: Exception) {
                // Any exception from the database calls lands here, and only a failure message is
                // shown.
                ToastHelper.makeText(this, getString(R.string.adres_saved_failed)).show()
            }
        }
    }

    private fun fetchAddressGeo() {
        // Disabled while the lookup runs so that repeated taps cannot start overlapping location
        // requests. The icon switches to the searching image until the lookup finishes.
        findViewById<ImageButton>(R.id.buttonFetchAddressGeo).isEnabled = false
        findViewById<ImageButton>(R.id.buttonFetchAddressGeo).setImageResource(R.drawable.ic_location_searching_white_24dp)

        LocationHelper.getLocation(this, object : LocationHelper.SimpleLocationListener() {
            override fun onSimpleLocationChanged(location: Location?) {
                // A null location leaves the fields as they are. Each non-null update overwrites
                // both fields, so the last reported position is what remains.
                location?.let {
                    val latitude = it.latitude
                    val longitude = it.longitude

                    // The doubles are written as their Kotlin string form, e.g. 52.37 becomes
                    // "52.37", and those strings are later copied into the address unchanged.
                    findViewById<ClearableEditText>(R.id.workAddressLatitude).setText(latitude.toString())
                    findViewById<ClearableEditText>(R.id.workAddressLongitude).setText(longitude.toString())
                }
            }

            override fun onSimpleLocationFinished(isFetched: Boolean) {
                if (!isFetched) {
                    // Only a lookup that fetched no location shows this message. The button is
                    // restored below in either case.
                    ToastHelper.makeText(this@AddWorkAddressDialog, this@AddWorkAddressDialog.getString(R.string.error_Location_not_found)).show()
                }
                // The button comes back 2000 ms after the lookup ends. Handler() binds to the
                // calling thread's Looper, so this callback must run on a thread that has one.
                Handler().postDelayed({
                    findViewById<ImageButton>(R.id.buttonFetchAddressGeo).setImageResource(R.drawable.ic_add_location_white_24dp)
                    findViewById<ImageButton>(R.id.buttonFetchAddressGeo).isEnabled = true
                }, 2000)
            }
        })
    }

    override fun onAddressReceived(address: CustomerAddress) { // called from asyncTask after new address is added
        // The address is put into the same intent that started this activity, under "newAddress",
        // and is returned with RESULT_OK. The caller reads it from the result intent.
        intent.putExtra("newAddress", address)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
