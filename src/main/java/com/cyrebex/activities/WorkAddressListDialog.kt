/*
 * Lets the user pick a customer work address from the local KLANT_ADDRESSES table and hands it
 * back to the calling activity as a Serializable result extra. onCreate reads the debtor number
 * and the "fromCreateNewWorkorder" flag from the launching intent, then fills the list; every edit
 * of the search field runs initWorkAddressList again, which replaces the cursor and adapter and
 * closes the previous cursor. The toolbar add action opens AddWorkAddressDialog with request code
 * 1. onActivityResult reloads the list and, when a new address comes back, returns it and
 * finishes.
 */
package com.cyrebex.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.WorkAddressAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.extensions.setSafeItemOnClickListener
import com.cyrebex.extensions.setSafeMenuOnClickListener
import com.cyrebex.fragments.AddWorkAddressDialog
import com.cyrebex.fragments.KlantenView
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient

import java.io.Serializable

/**
 * WorkAddressListDialog helps to select another address on an order
 */
class WorkAddressListDialog : AppCompatActivity() {

    /**
     * The query result behind the adapter; it is replaced on each search and closed in onDestroy.
     */
    private var workAddressCursor: Cursor? = null
    private var workAddressAdapter: WorkAddressAdapter? = null

    /**
     * An empty string means no customer filter; it is set from the "customerDebtor" extra in
     * onCreate.
     */
    private var debtorNr: String? = ""
    private var fromCreateNewWorkorder: Boolean? = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_workaddress_list)
        findViewById<Toolbar>(R.id.chooseEmployeeToolbar).inflateMenu(R.menu.menu_employee_selection)

        findViewById<Toolbar>(R.id.chooseEmployeeToolbar).setSafeMenuOnClickListener { item -> when (item.itemId) {
                R.id.action_add_new_client -> addNewCustomerWorkAddress()
                else -> showError(item)
            }
        }

        // Get customer debtor number if available
        debtorNr = intent.getStringExtra("customerDebtor") ?: ""
        fromCreateNewWorkorder = intent.getBooleanExtra("fromCreateNewWorkorder", false)
        findViewById<Toolbar>(R.id.chooseEmployeeToolbar).menu.findItem(R.id.action_add_new_client).isVisible = debtorNr != ""
        findViewById<Toolbar>(R.id.chooseEmployeeToolbar).menu.findItem(R.id.action_add_new_client).isVisible = fromCreateNewWorkorder == true
        findViewById<Toolbar>(R.id.chooseEmployeeToolbar).menu.findItem(R.id.action_add_new_client).title = getString(R.string.i35a_add_new_work_address)

        // With an empty search term, this lists every address, or only this customer's addresses
        // when debtorNr is set.
        initWorkAddressList("")

        findViewById<EditText>(R.id.searchCustomer).addTextChangedListener(customerSearchTextWatcher)

        // The position indexes a row of the adapter's cursor, which customerClicked reads.
        findViewById<ListView>(R.id.workAddressListView).setSafeItemOnClickListener { _, _, position, _ ->
            customerClicked(position)
        }

        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener { finish() }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Get all work addresses from [DatabaseHelper] and fill the [ListView]
     */
    private fun initWorkAddressList(searchTerm: String?) {
        val dbHelper = DatabaseHelper.getInstance(this)
        val db = dbHelper?.readableDatabase

        // Build the query clause
        var orderBy = " ORDER BY name COLLATE NOCASE ASC"

        // Limit to the customer's addresses when a debtor number is known
        if (debtorNr != "" && debtorNr != null) {
            // sqlEscapeString wraps the debtor number in single quotes and doubles any quote
            // inside it, so the value is read as one string literal in the SQL.
            orderBy = " WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNr) + " ORDER BY name COLLATE NOCASE ASC"
        }

        // A non-empty search term discards the clause built above and uses the one from
        // KlantenView instead, with debtorNr passed to it.
        if (!TextUtils.isEmpty(searchTerm)) {
            orderBy = KlantenView.generateWorkAddressWhereClause(searchTerm, debtorNr)
        }

        val query = "SELECT * FROM KLANT_ADDRESSES $orderBy"
        // The old cursor is kept until the new one is in place, so it is not closed while the list
        // still shows its rows.
        val oldCursor = workAddressCursor
        workAddressCursor = db?.rawQuery(query, null)

        // Check for first time generation
        if (workAddressAdapter != null) {
            workAddressCursor?.let { workAddressAdapter?.swapCursor(it) }
            workAddressAdapter?.notifyDataSetChanged()
        }

        // Set adapter
        workAddressCursor?.let { workAddressAdapter = WorkAddressAdapter(this, it, true) }
        findViewById<ListView>(R.id.workAddressListView).adapter = workAddressAdapter
        // The old cursor is closed only when it differs from the new one, so the cursor the
        // adapter now uses stays open.
        if (workAddressCursor != null && oldCursor !== workAddressCursor) {
            oldCursor?.close()
        }

        // Fast scroll is turned on only above 30 rows, so 31 rows enable it and 30 do not. Nothing
        // here turns it off when a later search returns fewer rows.
        if (findViewById<ListView>(R.id.workAddressListView).count > 30) {
            findViewById<ListView>(R.id.workAddressListView).isFastScrollEnabled = true
            findViewById<ListView>(R.id.workAddressListView).isFastScrollAlwaysVisible = true
        }
    }

    /**
     * Return the selected work address to the caller.
     */
    private fun customerClicked(position: Int) {
        // getItem gives the adapter's cursor moved to the tapped row, so the reads below take that
        // row's columns.
        val cursor = workAddressAdapter?.getItem(position) as Cursor
        val customer = CustomerAddress()

        // getColumnIndex returns -1 for a column name the query did not return, so these names
        // must match the KLANT_ADDRESSES columns.
        customer.tableId    = cursor.getString(cursor.getColumnIndex("_id"))
        customer.name       = cursor.getString(cursor.getColumnIndex("name"))
        customer.debtorNo   = cursor.getString(cursor.getColumnIndex("debtorno"))
        customer.address    = cursor.getString(cursor.getColumnIndex("line"))
        customer.zipcode    = cursor.getString(cursor.getColumnIndex("postcode"))
        customer.city       = cursor.getString(cursor.getColumnIndex("plaats"))
        customer.code       = cursor.getString(cursor.getColumnIndex("code"))
        customer.country    = cursor.getString(cursor.getColumnIndex("land"))
        customer.remark     = cursor.getString(cursor.getColumnIndex("opmerking"))
        customer.latitude   = cursor.getString(cursor.getColumnIndex("latitude"))
        customer.longitude   = cursor.getString(cursor.getColumnIndex("longitude"))

        val intent = Intent(this, NewWorkOrderDialog::class.java)
        // The caller reads the chosen address from the "selectedCustomerAddress" extra.
        intent.putExtra("selectedCustomerAddress", customer as Serializable)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Start new dialog activity to add a work address
     */
    private fun addNewCustomerWorkAddress() {
        val intent = Intent(this, AddWorkAddressDialog::class.java)

        // Check if we have a preselected customer
        if (debtorNr != null && debtorNr != "") {
            // The add dialog gets the full customer record looked up by the known debtor number,
            // so the new address can be tied to that customer.
            intent.putExtra("addNewWorkaddressCustomer", DatabaseHelper.getCustomerClient(this, debtorNr!!) as Serializable)
        }

        if (fromCreateNewWorkorder == true) {
            intent.putExtra("fromCreateNewWorkorder", true)
        }

        // Request code 1 is the value onActivityResult checks before it reloads the list.
        startActivityForResult(intent, 1)
    }

    private fun showError(item: MenuItem): Boolean {
        val text = "Don't know $item"
        val duration = Toast.LENGTH_LONG
        val toast = Toast.makeText(this, text, duration)
        toast.show()

        // Returning true marks the menu click as handled.
        return true
    }

    /**
     * Update list on change
     */
    private val customerSearchTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable) {
            // Each keystroke queries the database again with the full current text.
            initWorkAddressList(s.toString())
        }
    }

    private fun refreshList() {
        initWorkAddressList("")
    }

    override fun onDestroy() {
        // Closing the last cursor frees its database resources when the activity is torn down.
        workAddressCursor?.close()
        super.onDestroy()
    }

    private fun selectClientFromList(newClient: CustomerClient) {
        val intent = Intent(this, NewWorkOrderDialog::class.java)
        intent.putExtra("selectedCustomer", newClient as Serializable)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This branch does not check resultCode, so the list reloads even when the add dialog was
        // cancelled.
        if (requestCode == 1) {
            // Create progress dialog
            val progressDialog = ProgressDialog(this)
            progressDialog.setMessage(getString(R.string.busy_loading))
            progressDialog.show()

            // Reload the list after a 1000 ms delay
            Handler().postDelayed({
                // The reload runs 1000 ms later on the main thread, and the progress dialog stays
                // up until it finishes.
                initWorkAddressList("")
                progressDialog.dismiss()
            }, 1000)

            val newAddressRaw = data?.getSerializableExtra("newAddress")
            val newAddress: CustomerAddress? = if (newAddressRaw is CustomerAddress) newAddressRaw else null

            if (newAddress != null) {
                val text = "Nieuw adres: ${newAddress.name}"
                val duration = Toast.LENGTH_LONG
                val toast = Toast.makeText(this, text, duration)
                toast.show()

                // The intent that started this activity is reused as the result, so its original
                // extras go back to the caller along with "newAddress".
                var intent = intent
                intent.putExtra("newAddress", newAddress as Serializable)
                setResult(RESULT_OK, intent)
                // The progress dialog is dismissed before finish so it does not stay open after
                // the activity closes.
                progressDialog.dismiss()
                finish()
            }
        }
    }
}
