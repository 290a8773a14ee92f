/*
 * Shows a list of history entries whose type the user picks from a spinner, and opens an entry's
 * PDF link when it is tapped. The six type keys are turned into localized labels for the spinner,
 * and the first key is loaded straight away. When the spinner selection changes, the label text is
 * mapped back to its key by comparing it with the same string resources, and a new GetHistory task
 * loads that type. The list adapter is read at click time, and the tapped item must be a History.
 */
package com.cyrebex.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.HistoryAdapter
import com.cyrebex.asynctasks.GetHistory
import com.cyrebex.objects.History

class HistoryClientOverviewActivity : AppCompatActivity() {

    private var adapter: HistoryAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_history_overview)

        // The spinner gets its adapter here, before initSpinnerChangeListener attaches its
        // listener.
        initHistory()

        val closeDialog = findViewById<ImageView>(R.id.closeDialogBtn)

        closeDialog.setOnClickListener { finish() }

        initClickListener()
        initSpinnerChangeListener()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context makes getString return the chosen locale's text. Both the
        // spinner labels and the comparison in initHistoryList rely on this.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }



    private fun initHistory(){

        val historyTypeList = "history_customer,history_invoice,history_address,history_project,history_external_project,history_object".split(",").toTypedArray()

        val translateList = getHistoryTypeTranslateList(historyTypeList)
        // The spinner is only made visible when there are two or more types; with the six keys
        // here it always is.
        if(historyTypeList.isNotEmpty() && historyTypeList.count()>1) {

            findViewById<Spinner>(R.id.spinnerHistoryType).visibility = View.VISIBLE
            findViewById<Spinner>(R.id.spinnerHistoryType).adapter = this.let {
                ArrayAdapter(it, android.R.layout.simple_expandable_list_item_1,translateList)
            }
        }

        // split always returns at least one element, so index 0 exists. trim keeps the key
        // matching the when labels if the comma list gains spaces.
        GetHistory(this,findViewById(R.id.historyOverviewList),null, historyTypeList[0].trim(), null,null, null).execute()
    }

    private fun getHistoryTypeTranslateList(historyTypeList : Array<String>) : List<String>{
        val translateList = arrayListOf<String>()

        for (item in historyTypeList){
            translateList.add(getTranslatedHistoryType(item))
        }

       return translateList
    }

    /**
     * Any key not listed maps to cyrebex_unknown. initHistoryList has no branch for that label, so
     * selecting it loads nothing.
     */
    private fun getTranslatedHistoryType(string: String): String{

        // Keys are trimmed before matching, so " history_invoice" still maps to
        // R.string.opdrachtgever.
        return when(string.trim()){
            "history_customer" ->{
                getString(R.string.customer_relation)
            }
            "history_invoice" ->{
                getString(R.string.opdrachtgever)
            }
            "history_address" ->{
                getString(R.string.adres)
            }
            "history_project" ->{
                getString(R.string.project)
            }
            "history_external_project" ->{
                getString(R.string.external_project)
            }
            "history_object" ->{
                getString(R.string.opr_obj_code)
            }
            else -> getString(R.string.cyrebex_unknown)
        }
    }

    private fun initClickListener() {
        findViewById<ListView>(R.id.historyOverviewList).setOnItemClickListener { parent, view, position, id ->

            val myAdapter = findViewById<ListView>(R.id.historyOverviewList).adapter
            if(myAdapter != null){
                val selectedItem: History = myAdapter.getItem(position) as History


                val url = selectedItem.pdfUrl
                // Only null or non-"http" URLs are skipped without feedback. The prefix check also
                // accepts "https" links.
                if (url != null && url.startsWith("http")) {
                    // startActivity throws when no installed app handles application/pdf. The
                    // catch turns that into a toast instead of a crash.
                    try {
                        val viewIntent = Intent(Intent.ACTION_VIEW)
                        viewIntent.setDataAndType(Uri.parse(url), "application/pdf")
                        startActivity(viewIntent)
                    } catch (e: Exception) {
                        Toast.makeText(this, "Please install a PDF viewer app", Toast.LENGTH_LONG).show()
                    }
                }
            }

        }
    }

    private fun initSpinnerChangeListener(){
        findViewById<Spinner>(R.id.spinnerHistoryType).onItemSelectedListener = object  : AdapterView.OnItemClickListener,
            AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The displayed label text is passed on, not the position, so initHistoryList must
                // match it against the same strings getTranslatedHistoryType produced.
                initHistoryList(findViewById<Spinner>(R.id.spinnerHistoryType).getItemAtPosition(position).toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }
        }
    }

    private fun initHistoryList(historyType : String){
        // Selecting the R.string.adres label, for example, loads "history_address". If two
        // resources translate to identical text, the first matching branch wins.
        when(historyType.trim()){
            getString(R.string.customer_relation) ->{
                GetHistory(this,findViewById(R.id.historyOverviewList), null,"history_customer", null,null, null).execute()
            }
            getString(R.string.opdrachtgever) ->{
                GetHistory(this,findViewById(R.id.historyOverviewList), null,"history_invoice", null,null, null).execute()
            }
            getString(R.string.adres) ->{
                GetHistory(this,findViewById(R.id.historyOverviewList), null,"history_address", null,null, null).execute()
            }
            getString(R.string.project) ->{
                GetHistory(this,findViewById(R.id.historyOverviewList), null,"history_project", null,null, null).execute()
            }
            getString(R.string.external_project) ->{
                GetHistory(this,findViewById(R.id.historyOverviewList), null,"history_external_project", null,null, null).execute()
            }
            getString(R.string.opr_obj_code) ->{
                GetHistory(this,findViewById(R.id.historyOverviewList), null,"history_object", null,null, null).execute()
            }
        }
    }
}
