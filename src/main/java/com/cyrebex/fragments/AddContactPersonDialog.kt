/*
 * Activity shown as a dialog for entering a contact person (name, phone, email) for the client
 * selected in MainActivity. Saving requires a non-empty name. With a connected network, the
 * contact is serialized to JSON and sent through SendClientContact, followed by a GetContacts
 * refresh. Without one, it is written to the local database flagged as local. selectedClient is
 * read once in onCreate, and both save paths do nothing without it, yet the activity still
 * finishes.
 */
package com.cyrebex.fragments

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.GetContacts
import com.cyrebex.asynctasks.SendClientContact
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact

class AddContactPersonDialog : AppCompatActivity() {

	/**
	 * Client whose debtorno is attached to every contact built here; it is taken from
	 * MainActivity.edit.klant in onCreate.
	 */
	private var selectedClient: CustomerClient? = null
	/**
	 * Existing contact being edited. When null, a new contact is built; otherwise its code is kept
	 * and its fields are overwritten.
	 */
	private var selectedContact: CustomerContact? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dialog_add_contactperson)

		findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
			finish()
		}

		selectedClient = MainActivity.edit.klant

		findViewById<Button>(R.id.saveNewContactPersonBtn).setOnClickListener {
			if (findViewById<ClearableEditText>(R.id.contactPersonName).text?.isNotEmpty()!!) {

				// The online and offline paths are exclusive: a connected network sends to the
				// server and refreshes, without touching the local database here.
				if (isNetworkAvailable())
				{
					syncContactToBO()
					GetContacts(this, false).execute() /* Do a asynctask refresh */
				}
				else
				{
					if (selectedContact == null)
					{
						if (findViewById<ClearableEditText>(R.id.contactPersonName).text?.isNotEmpty()!!)
						{
							saveContacts(true)
							finish()
						}
						else
						{
							findViewById<ClearableEditText>(R.id.contactPersonName).error = getString(R.string.error_contact_code1)
						}
					}
					else
					{
						saveContacts(false)
						finish()
					}
				}

				// Reached after either path, so the activity closes on every save with a non-empty
				// name, whether or not anything was sent or stored.
				finish()

			}
			else
			{
				findViewById<ClearableEditText>(R.id.contactPersonName).error = getString(R.string.error_contact_code1)
			}
		}

	}

	private fun isNetworkAvailable(): Boolean {
		val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		// activeNetworkInfo is null when no network is active, so the result is false both with no
		// network and with one that is not connected.
		val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
		return networkInfo != null && networkInfo.isConnected
	}

	/**
	 * Sends the entered contact to the server
	 */
	private fun syncContactToBO()
	{
		val gson = Gson()
		var contact: CustomerContact? = null

		// Without a client nothing is sent. A new contact goes out with an empty code, an edited
		// one with its existing code.
		if (selectedClient != null)
		{
			if (selectedContact == null)
			{
				contact = CustomerContact(selectedClient?.debtorno, "", findViewById<ClearableEditText>(R.id.contactPersonName).text.toString(), findViewById<ClearableEditText>(R.id.contactPersonPhone).text.toString(), findViewById<ClearableEditText>(R.id.contactPersonMail).text.toString())
			}
			else
			{
				contact = CustomerContact(selectedClient?.debtorno, selectedContact?.code, findViewById<ClearableEditText>(R.id.contactPersonName).text.toString(), findViewById<ClearableEditText>(R.id.contactPersonPhone).text.toString(), findViewById<ClearableEditText>(R.id.contactPersonMail).text.toString())
			}

			val jsonContact: String = gson.toJson(contact)
			SendClientContact(this).execute(jsonContact)
		}
	}

	private fun saveContacts(isNewContact: Boolean)
	{
		val databaseHelper = DatabaseHelper.getInstance(this)
		// If the helper or database is null, db stays null and the add and update calls are
		// skipped, but the saved toast still shows.
		val db: SQLiteDatabase? = databaseHelper?.readableDatabase
		var contact: CustomerContact?

		if (selectedClient != null)
		{
			if (isNewContact)
			{
				contact = CustomerContact(selectedClient?.debtorno, null, this.findViewById<ClearableEditText>(R.id.contactPersonName).text.toString(), this.findViewById<ClearableEditText>(R.id.contactPersonPhone).text.toString(), this.findViewById<ClearableEditText>(R.id.contactPersonMail).text.toString())
				// Offline records are flagged with setLocalContact(1) on both the insert and the
				// update path.
				contact.setLocalContact(1)

				if (db != null)
				{
					DatabaseHelper.addContact(contact, db)
				}

				ToastHelper.makeText(this, getString(R.string.contact_saved)).show()
			}
			else
			{
				if (selectedContact != null)
				{
					selectedContact?.name = this.findViewById<ClearableEditText>(R.id.contactPersonName).text.toString()
					selectedContact?.phone = this.findViewById<ClearableEditText>(R.id.contactPersonPhone).text.toString()
					selectedContact?.email = this.findViewById<ClearableEditText>(R.id.contactPersonMail).text.toString()
					selectedContact?.setLocalContact(1)

					selectedContact?.let {
						if (db != null)
						{
							DatabaseHelper.updateContact(db, it)
						}
					}

					ToastHelper.makeText(this, getString(R.string.contact_saved)).show()
				}


			}


		}
	}


}
