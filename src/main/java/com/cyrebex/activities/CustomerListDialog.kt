/*
 * Lets the user pick a customer from the local KLANTEN table and returns it to the caller as a
 * CustomerClient result. The list comes from a cursor query that is rebuilt on every change to the
 * search text and bound to the ListView through a KlantenBonAdapter. Tapping a row copies the
 * cursor columns into a CustomerClient, puts it in the result intent under "selectedCustomer" and
 * finishes. New customers come from ClientInfoAddDialog, either through onCustomerAdded or through
 * onActivityResult with request code 1.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.cyrebex.adapters.KlantenBonAdapter
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeItemOnClickListener
import com.cyrebex.extensions.setSafeMenuOnClickListener
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.ClientInfoAddDialog
import com.cyrebex.fragments.KlantenView
import com.cyrebex.objects.CustomerClient

class CustomerListDialog : AppCompatActivity(), ClientInfoAddDialog.OnCustomerAddedListener {
    // Are we creating a new Workorder or not?
    private var fromCreateNewWorkorder = false

    private var customerAdapter: KlantenBonAdapter? = null
    /**
     * Owned by this activity: each initCustomerList replaces the cursor and closes the previous
     * one, and onDestroy closes the last.
     */
    private var customerCursor: Cursor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Init layout
        setContentView(R.layout.dialog_customerlist)

        // create and inflate the menu within the toolbar
        findViewById<Toolbar>(R.id.chooseEmployeeToolbar).inflateMenu(R.menu.menu_employee_selection)
        // R.id.action_add_new_client opens the add dialog; any other menu item shows a toast
        // naming that item.
        findViewById<Toolbar>(R.id.chooseEmployeeToolbar).setSafeMenuOnClickListener { item ->
            when (item.itemId) {
                R.id.action_add_new_client -> {
                    // this should be a new customer, so we create a New Client dialog
                    addNewClient()
                }
                else -> showError(item)
            }
        }

        // Are we creating a new Workorder or not?
        fromCreateNewWorkorder = intent.getBooleanExtra("fromCreateNewWorkorder", false)

        // Init the customer list
        initCustomerList("")

        // set onchangelistener for search Customer field
        findViewById<EditText>(R.id.searchCustomer).addTextChangedListener(customerSearchTextWatcher)

        // set onclicklistener for customerListView
        findViewById<ListView>(R.id.customerListView).setSafeItemOnClickListener { parent, view, position, id ->
            // select Customer Client
            customerClicked(position)
        }

        // Close Dialog
        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener {
            this.finish()
        }

        // se visibility of button, als deze op 0 staat (Verberg) wat betreft Nieuwe klant toevoegen
        if (Helper.getTabletSetting(this, "CREATE_RELATIONS_ENABLED") != null) {
            // Tablet setting exists, show button only when enabled
            val relationsEnabled: Boolean =
                if (Helper.getTabletSetting(this, "CREATE_RELATIONS_ENABLED") != null && Helper.getTabletSetting(this, "CREATE_RELATIONS_ENABLED") == "1") {
                    true
                } else {
                    false
                }
            // When the setting exists, the add button is shown only for the exact value "1", so
            // "0" or any other value hides it. A missing setting shows the button.
            findViewById<Toolbar>(R.id.chooseEmployeeToolbar).menu.findItem(R.id.action_add_new_client).isVisible = relationsEnabled
        } else {
            // Tablet setting does not exist, Enable button
            findViewById<Toolbar>(R.id.chooseEmployeeToolbar).menu.findItem(R.id.action_add_new_client).isVisible = true
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onDestroy() {
        // Only the latest query's cursor is still open at this point, because each refresh has
        // already closed the one before it.
        customerCursor?.close()
        super.onDestroy()
    }

    private val customerSearchTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
        }
        override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
        }
        override fun afterTextChanged(arg0: Editable) {
            val text = arg0.toString()
            // Each edit re-runs the query with the full current text. Clearing the field passes ""
            // and brings back the unfiltered list sorted by name.
            initCustomerList(text)
        }
    }

    private fun initCustomerList(searchTerm : String) {
        // SQL statement to fill ListView
        var sqlwhere = " ORDER BY naam COLLATE NOCASE ASC"
        if (!TextUtils.isEmpty(searchTerm)) {
            sqlwhere = KlantenView.generateWhereClause(searchTerm)
        }
        val instance = DatabaseHelper.getInstance(this)
        val db = instance?.readableDatabase
        val query = "SELECT * FROM KLANTEN $sqlwhere"
        // The old cursor is kept and closed only after the new adapter is attached, so the
        // ListView never reads from a closed cursor.
        val oldCursor = customerCursor
        // If DatabaseHelper.getInstance returns null, db and the new cursor are null as well, and
        // the adapter is built with no data.
        customerCursor = db?.rawQuery(query, null)

        if (customerAdapter != null) {
            if(customerCursor != null) {
                customerAdapter!!.swapCursor(customerCursor)
            }
            customerAdapter!!.notifyDataSetChanged()
        }

        customerAdapter = KlantenBonAdapter(this, customerCursor, true)
        findViewById<ListView>(R.id.customerListView).adapter = customerAdapter
        oldCursor?.close()

        // Fast scroll turns on, always visible, once the result has more than 30 rows, for example
        // 31. Nothing here turns it off when a later search returns fewer rows.
        if (findViewById<ListView>(R.id.customerListView).count > 30) {
            findViewById<ListView>(R.id.customerListView).isFastScrollEnabled = true
            findViewById<ListView>(R.id.customerListView).isFastScrollAlwaysVisible = true
        }
    }

    private fun customerClicked(position: Int) {
        // get selected customer client
        val selectedCustomer = customerAdapter?.getItem(position) ?: throw NullPointerException("null cannot be cast to non-null type android.database.Cursor")
        val selectedCustomerCursor = selectedCustomer as Cursor

        // create empty CustomerClient object
        val newCustomer = CustomerClient()

        // Fill the items of the CustomerClient object with data from the cursor
        newCustomer.id = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("_id"))
        // Each column is looked up by name in the current KLANTEN row and read as a String into
        // the matching CustomerClient field.
        newCustomer.name = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("naam"))
        newCustomer.debtorno = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("debtorno"))
        newCustomer.street = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("staat"))
        newCustomer.streetno = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("straatnr"))
        newCustomer.zip = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("postcode"))
        newCustomer.city = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("plaats"))
        newCustomer.contact = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("contactpersoon"))
        newCustomer.phone = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("telefoon"))
        newCustomer.email = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("email"))
        newCustomer.werkbonmailto = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("mailto"))
        newCustomer.extra = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("opmerking"))
        newCustomer.longitude = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("longitude"))
        newCustomer.latitude = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("latitude"))
        newCustomer.invoiceDebtorNr = selectedCustomerCursor.getString(selectedCustomerCursor.getColumnIndex("opdrachtgever"))

        // The toast shows the chosen name through the klant_selected format string.
        ToastHelper.makeText(this, getString(R.string.klant_selected, newCustomer.name)).show()

        val intent = Intent(this, NewWorkOrderDialog::class.java)
        intent.putExtra("selectedCustomer", newCustomer)
        // setResult delivers the intent's extras to whichever activity started this one for a
        // result; the component class set on the intent plays no part in that delivery.
        setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    private fun addNewClient() : Boolean {
        // add new customer to relationlist
        val clientInfoAddDialog = ClientInfoAddDialog()
        // With this activity set as the listener, onCustomerAdded runs when the dialog reports a
        // new customer. The method returns true, as a menu handler would.
        clientInfoAddDialog.setListener(this)
        clientInfoAddDialog.show(this.supportFragmentManager, "AddClientInfoDialog")
        return true
    }

    private fun showError(item : MenuItem) : Boolean {
        // Feedback for menu items that have no branch above; the text uses the item's toString.
        Toast.makeText(this, "Don't know " + item, Toast.LENGTH_LONG).show()
        return true
    }

    private fun refreshList() {
        // Reloads without a filter, whatever text is currently in the search field.
        initCustomerList("")
    }

    private fun selectClientFromList(newClient: CustomerClient) {
        // Return the new client as the selected customer
        val intent = Intent(this, NewWorkOrderDialog::class.java)
        // Uses the same "selectedCustomer" key as a row tap, so the caller reads both results the
        // same way.
        intent.putExtra("selectedCustomer", newClient)
        setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with RESULT_OK and a non-null "newCustomClient" extra is handled:
        // the list is reloaded, then that client is returned at once. Any other result is ignored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val clientData = data.extras
                    val newClient=  clientData?.get("newCustomClient")
                    if (newClient != null) {
                        refreshList()
                        selectClientFromList(newClient as CustomerClient)
                    }
                }
            }
        }
    }

    // This is the Listener from the addNewClientDialog, which returns the new added customer
    override fun onCustomerAdded(newClient: CustomerClient) {
        // The unfiltered reload is posted to the main looper and runs 3000 ms later, not
        // immediately.
        Handler(Looper.getMainLooper()).postDelayed({
            initCustomerList("")
        }, 3000)

        // Set this customer as active customer
        if (fromCreateNewWorkorder) {
            // Unlike a row tap, this returns the activity's own launching intent with the client
            // added under "newClient", so the caller must read that key instead of
            // "selectedCustomer".
            val intent = this.intent
            intent.putExtra("newClient", newClient)
            setResult(Activity.RESULT_OK, intent)
            this.finish()
        }
    }
}
