/*
 * Shows object templates from the local database in a searchable list and returns the object code
 * of the picked template to the caller. setTemplates loads the full list, and initListView binds
 * an adapter to the filtered list. Each change of the search text rebuilds that filtered list and
 * pushes it to the adapter. The order in onCreate matters, because the adapter must exist before
 * the search listener can call filterTemplates.
 */
package com.cyrebex.activities

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.textfield.TextInputEditText
import com.cyrebex.R
import com.cyrebex.adapters.TemplateAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkorderObject
import java.util.Locale
import org.chalup.microorm.MicroOrm

class AddTemplateDialog : AppCompatActivity() {

    /**
     * Full list from the database; filteredTemplateList is what the adapter shows, and it starts
     * as this same list.
     */
    private var templateList: List<WorkorderObject> = listOf()
    private var filteredTemplateList: List<WorkorderObject> = listOf()
    private lateinit var templateAdapter: TemplateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_object_add_from_template)

        setTemplates()
        initListView()
        initClickListeners()
        initSearchListener()
    }

    /**
     * Set context when activity is initialized
     */
    protected override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }


    private fun setTemplates() {
        val db: SQLiteDatabase? = DatabaseHelper.getInstance(this)?.readableDatabase

        // Templates load only when MainActivity.edit has a klant; otherwise both lists stay empty
        // and the list shows nothing.
        if (MainActivity.edit != null && MainActivity.edit.klant != null) {
            // A missing database gives an empty list rather than null.
            val fetchedList = db?.let { DatabaseHelper.getObjectTemplates(it, MicroOrm()) } ?: emptyList()
            templateList = fetchedList
            filteredTemplateList = fetchedList  // Initially display all templates
        }
    }

    private fun initListView() {
        templateAdapter = TemplateAdapter(this, filteredTemplateList, false)// Use filtered list here
        // Retrieve the ListView from findViewById
        val listView: ListView = findViewById(R.id.templateListView)
        // Set the adapter on the ListView
        listView.adapter = templateAdapter
    }

    /**
     * Initialize all click listeners
     */
    private fun initClickListeners() {
        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener {
            finish()
        }

        /* onClick of template */
        findViewById<ListView>(R.id.templateListView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, i: Int, p3: Long) {
                // The item comes from the adapter, so it is the template at that position in the
                // current filtered list.
                val selectedTemplate=findViewById<ListView>(R.id.templateListView).getItemAtPosition(i) as WorkorderObject
                // The activity's own starting intent carries the result back, with the object code
                // stored under selectedTemplate.
                intent.putExtra("selectedTemplate",selectedTemplate.objCode)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun initSearchListener() {
        findViewById<TextInputEditText>(R.id.searchObjectTemplateInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {

            }

            override fun afterTextChanged(arg0: Editable?) {
                // Lowercasing with Locale.ROOT here and on each description makes the match
                // case-insensitive: typing PUMP matches the description Water Pump.
                val searchValue = arg0.toString().lowercase(Locale.ROOT)
                filterTemplates(searchValue)
            }
        })
    }

    private fun filterTemplates(searchValue: String) {
        // An empty search restores the full list, and the check below then hides the no-results
        // text.
        filteredTemplateList = if (searchValue.isEmpty()) {
            templateList  // Show the full list if there's no search input
        } else {
            templateList.filter {
                it.templateDescription.lowercase(Locale.ROOT).contains(searchValue)
            }
        }

        if (filteredTemplateList.isEmpty()) {
            // Show no results text if the list is empty
            findViewById<TextView>(R.id.noResultsTextView).visibility = View.VISIBLE
        } else {
            // Hide no results text if there are results
            findViewById<TextView>(R.id.noResultsTextView).visibility = View.GONE
        }

        // Update the adapter with the filtered list and notify the change
        templateAdapter.setItems(filteredTemplateList)
        // setItems replaces the adapter's data, and this call makes the ListView redraw it.
        templateAdapter.notifyDataSetChanged()
    }
}
