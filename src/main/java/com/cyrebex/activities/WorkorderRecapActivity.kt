/*
 * Shows the description, hours and materials of MainActivity.edit, lets the user choose a work
 * status and sign, and hands the order in with one of two status strings. The spinner choice is
 * restored from the key worksheet_id + "_spinner" in the shared preferences file.
 * WorkTypeSelectionListener receives the adapter and this activity. Signing runs
 * SignatureActivity, and on RESULT_OK the stored Base64 signature is decoded and shown.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.HoursOverviewAdapter
import com.cyrebex.adapters.MaterialsAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper

/**
 * Recap of a finished work order without a workflow: hours, materials and description, the
 * work-done choice, the customer's signature, then hand-in as "Nog te verzenden" or "Nog te factureren". RESULT_OK closes
 * the caller.
 */
class WorkorderRecapActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the spinner listener is attached. Reading it earlier throws, because
     * it is lateinit.
     */
    lateinit var editor: SharedPreferences.Editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workorder_recap)
        val w = MainActivity.edit
        if (w == null) { finish(); return }
        // Same file and key as the workflow signature step, so both screens share the choice.
        val prefs = getSharedPreferences("workflowSignatureStep", Context.MODE_PRIVATE)
        editor = prefs.edit()

        findViewById<TextView>(R.id.recapBackBtn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.recapWorkDescription).text = w.workDescription ?: ""
        findViewById<ListView>(R.id.recapHoursList).adapter = HoursOverviewAdapter(this, w.uren, false)
        findViewById<ListView>(R.id.recapMaterialsList).adapter = MaterialsAdapter(this, w.materials, false)

        // Index 0 is the prompt, so it stays selected when nothing matches.
        val items = listOf(getString(R.string.select_workstatus), getString(R.string.werkGereed), getString(R.string.work_not_done))
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(R.id.typeOfWorkSelectionSpinner)
        spinner.adapter = adapter
        val stored = prefs.getString(w.worksheet_id + "_spinner", "")
        // An empty stored value falls back to the predefined text from Helper. A text that is not
        // in items gives -1, and the selection is left unchanged.
        val index = if (stored.isNullOrEmpty()) items.indexOf(Helper.predefindWorkGereed(this, "")) else items.indexOf(stored)
        if (index >= 0) spinner.setSelection(index)
        spinner.onItemSelectedListener = WorkTypeSelectionListener(adapter, this)

        findViewById<EditText>(R.id.recapContactPerson).setText(w.signatureContactperson)
        findViewById<Button>(R.id.recapSignBtn).setOnClickListener {
            Helper.setChanged(this, "1")
            // Request code 1 is the one onActivityResult matches.
            startActivityForResult(Intent(this, SignatureActivity::class.java), 1)
        }
        findViewById<Button>(R.id.recapSendBtn).setOnClickListener { send("Nog te verzenden") }
        findViewById<Button>(R.id.recapInvoiceBtn).setOnClickListener { send("Nog te factureren") }
        showSignature()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /** Marks the order with the hand-in status and saves it; the upload is left to the sync. */
    private fun send(status: String) {
        val w = MainActivity.edit ?: return
        // The contact person is written to the worksheet only when it is sent.
        w.setSignatureContactperson(findViewById<EditText>(R.id.recapContactPerson).text.toString())
        // Both buttons are disabled so that a second tap cannot save again before finish takes
        // effect.
        findViewById<Button>(R.id.recapSendBtn).isEnabled = false
        findViewById<Button>(R.id.recapInvoiceBtn).isEnabled = false
        w.changed = true
        // Saves the order with the given status string as a plain local save.
        DatabaseHelper.saveWorksheet(this, status, w, false)
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showSignature() {
        val sig = MainActivity.edit?.signature
        // A literal "null" text is treated as no signature.
        if (sig.isNullOrEmpty() || sig == "null") return
        val bytes = Base64.decode(sig, Base64.DEFAULT)
        // If the bytes do not decode to a bitmap, the image is left unchanged.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { findViewById<ImageView>(R.id.signatureImage).setImageBitmap(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) showSignature()
    }
}
