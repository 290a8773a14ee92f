/*
 * Lists the work addresses of one customer and returns the tapped one as the "selectedWorkAddress"
 * extra with RESULT_OK. The customer comes from the worksheet in MainActivity.edit or, failing
 * that, from a CustomerClient passed as the "newOrderCustomer" extra; with neither, the list stays
 * empty and the add button is hidden. The add button opens AddWorkAddressDialog with request code
 * 3, and its return reloads the list after a short wait. The list is also rebuilt on every
 * onResume.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeItemOnClickListener
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient

class SelectWorkAddressDialog : AppCompatActivity(){

    private var addressadapter : ArrayAdapter<CustomerAddress>? = null
    private var newOrderCustomer : CustomerClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_work_address)

        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.workAddressAddBtn).setSafeOnClickListener {
            showAddWorkAddressDialog()
        }

        // newOrderCustomer is still null here, so for a new order this call shows nothing; the
        // list is filled by the onResume call that follows onCreate.
        initWorkAddressList()

        if(null != intent.extras){
            val intentBundle = intent.extras
            intentBundle?.let{
                // The cast throws if the extra under this key is not a CustomerClient.
                it["newOrderCustomer"]?.let{
                    newOrderCustomer = it as CustomerClient
                }
            }
        }

        // Adding an address is offered only when there is a customer to add it for.
        if(MainActivity.edit != null || newOrderCustomer != null){
            findViewById<TextView>(R.id.workAddressAddBtn).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.workAddressAddBtn).visibility = View.GONE
        }
    }

    /**
     * The worksheet case is checked first, so an open worksheet wins when a customer extra is also
     * present. In both cases the customer's main address is listed first, followed by the
     * addresses stored under the same debtorno.
     */
    private fun initWorkAddressList() {
        if (MainActivity.edit != null) {
            val worksheet = MainActivity.edit
            worksheet?.let {
                val addresses = ArrayList<CustomerAddress>()

                val debtorno = worksheet.klant.debtorno
                val addressCount = DatabaseHelper.getAddressCount(this, debtorno)
                addresses.addAll(
                    if (addressCount > 0) {
                        val addList =
                            ArrayList<CustomerAddress>(addressCount + 1)
                        val otherWorkLocationAddresses =
                            DatabaseHelper.getAdresses(this, debtorno)
                        val mainCustomerAddress: CustomerAddress? =
                            DatabaseHelper.getCustomerByDebtorNr(this, debtorno)
                        if (mainCustomerAddress != null) {
                            addList.add(mainCustomerAddress)
                        }
                        addList.addAll(otherWorkLocationAddresses)
                        addList
                    } else {
                        // Without stored addresses a single entry is built from the worksheet
                        // customer's fields, street and number joined by one space, so "Main St"
                        // and "12" give "Main St 12".
                        val addList = ArrayList<CustomerAddress>(1)
                        addList.add(
                            CustomerAddress(
                                debtorno,
                                null,
                                worksheet.klant.name,
                                worksheet.klant.street + " " + worksheet.klant.streetno,
                                worksheet.klant.zip,
                                worksheet.klant.city,
                                null,
                                null,
                                worksheet.klant.latitude,
                                worksheet.klant.longitude,
                            ),
                        )
                        addList
                    },
                )

                addressadapter = ArrayAdapter(
                    this,
                    android.R.layout.simple_list_item_1,
                    addresses,
                )
                addressadapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<ListView>(R.id.workAddressList).adapter = addressadapter
                findViewById<ListView>(R.id.workAddressList).setSafeItemOnClickListener { _, _, position, _ ->
                    val intent = Intent()
                    val location =
                        findViewById<ListView>(R.id.workAddressList).getItemAtPosition(position)
                    intent.putExtra("selectedWorkAddress", location as CustomerAddress)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        } else if (newOrderCustomer != null) {
            newOrderCustomer?.let {
                val debtorno = newOrderCustomer!!.debtorno
                val addressCount = DatabaseHelper.getAddressCount(this, debtorno)

                val addresses = ArrayList<CustomerAddress>()

                addresses.addAll(
                    if (addressCount > 0) {
                        val addList =
                            ArrayList<CustomerAddress>(addressCount + 1)
                        val otherWorkLocationAddresses =
                            DatabaseHelper.getAdresses(this, debtorno)

                        addList.add(
                            CustomerAddress(
                                debtorno,
                                null,
                                newOrderCustomer!!.name,
                                newOrderCustomer!!.street + " " + newOrderCustomer!!.streetno,
                                newOrderCustomer!!.zip,
                                newOrderCustomer!!.city,
                                null,
                                null,
                                newOrderCustomer!!.latitude,
                                newOrderCustomer!!.longitude
                            ),
                        )

                        addList.addAll(otherWorkLocationAddresses)
                        addList
                    } else {
                        val addList = ArrayList<CustomerAddress>(1)
                        addList.add(
                            CustomerAddress(
                                debtorno,
                                null,
                                newOrderCustomer!!.name,
                                newOrderCustomer!!.street + " " + newOrderCustomer!!.streetno,
                                newOrderCustomer!!.zip,
                                newOrderCustomer!!.city,
                                null,
                                null,
                                newOrderCustomer!!.latitude,
                                newOrderCustomer!!.longitude
                            ),
                        )
                        addList
                    },
                )

                addressadapter = ArrayAdapter(
                    this,
                    android.R.layout.simple_list_item_1,
                    addresses,
                )
                addressadapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<ListView>(R.id.workAddressList).adapter = addressadapter
                findViewById<ListView>(R.id.workAddressList).setOnItemClickListener { adapterView, view, i, l ->
                    val intent = Intent()
                    val address = findViewById<ListView>(R.id.workAddressList).getItemAtPosition(i) as CustomerAddress
                    intent.putExtra("selectedWorkAddress", address)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * Rebuilding here is what fills the list in the new-order case and what shows addresses added
     * while another screen was on top.
     */
    override fun onResume() {
        super.onResume()
        initWorkAddressList()
    }

    /**
     * In the worksheet case no customer is attached to the intent; the request code 3 is the one
     * onActivityResult checks.
     */
    private fun showAddWorkAddressDialog(){
        val intent = Intent(this, AddWorkAddressDialog::class.java)
        if(newOrderCustomer != null){
            intent.putExtra(
                "addNewWorkaddressCustomer",
                newOrderCustomer!!)
        }
        startActivityForResult(intent, 3)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result under code 3 triggers the reload, whatever resultCode is; onResume also
        // rebuilds the list on return, so it is loaded again one second later.
        if(requestCode == 3){
            val progressDialog = ProgressDialog(this)
            progressDialog.setMessage(getString(R.string.busy_loading))
            progressDialog.show()
            // Waits one second before reloading, presumably to let the new address reach the
            // database. The progress dialog is dismissed after the reload.
            Handler().postDelayed({
                // The Handler was created on the main thread, so this reload runs there and may
                // touch the views.
                initWorkAddressList()
                progressDialog.dismiss()
            }, 1000)

        }
    }

}
