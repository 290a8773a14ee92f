/*
 * Shows the projects from Helper.getProjects in a searchable list and returns the tapped project
 * to the caller as the "selectedProject" result extra. A debtor number, taken from the
 * "customerDebtor" or "projectSearch" extra, is passed to ProjectAdapter. The adapter's filtered
 * list then becomes the base for text searches. The "from" extra only decides which component
 * class the result intent names; each branch sets RESULT_OK and finishes.
 */
package com.cyrebex.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ListView
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.adapters.ProjectAdapter
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeItemOnClickListener
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.fragments.flowsteps.ProjectStepFragment
import com.cyrebex.objects.Project
import android.widget.ImageView

class ProjectListDialog : AppCompatActivity() {
    private lateinit var adapter:ProjectAdapter

    /**
     * Filled from "customerDebtor" and then from "projectSearch", so the second one wins when both
     * are present.
     */
    private var debtorNr:String? = null
    private var from:String? = null

    private var projects = listOf<Project>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_projectlist)

        intent.getStringExtra("customerDebtor")?.let {
            debtorNr = it
        }

        intent.getStringExtra("projectSearch")?.let {
            debtorNr = it
        }

        intent.getStringExtra("from")?.let {
            from = it
        }

        initProjectList()

        findViewById<ListView>(R.id.projectsListView).setSafeItemOnClickListener { _, _, position, _ ->
            projectClicked(position)
        }

        findViewById<ImageView>(R.id.closeDialogBtn).setSafeOnClickListener{
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with LocaleChanger so this dialog uses the locale configured
        // through it.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initProjectList(){
        projects = Helper.getProjects(this)

        // A null debtorNr (neither extra given) is not equal to "", so it also takes this branch.
        // Only an explicit empty string gets null filters.
        if (debtorNr != ""){
            adapter = ProjectAdapter(this, projects, debtorNr, debtorNr)
        } else {
            adapter = ProjectAdapter(this, projects, null, null)
            findViewById<ListView>(R.id.projectsListView).adapter = ProjectAdapter(this, projects, null, null)
        }

        findViewById<ListView>(R.id.projectsListView).adapter = adapter
        // Reassigned after the adapter has applied the debtor filter, so the search watcher below
        // filters within those rows, not the full list.
        projects = adapter.getFilteredList()

        // With more than 30 rows, for example 31, the fast-scroll thumb is enabled and kept
        // visible.
        if (findViewById<ListView>(R.id.projectsListView).count > 30){
            findViewById<ListView>(R.id.projectsListView).setFastScrollEnabled(true)
            findViewById<ListView>(R.id.projectsListView).isFastScrollAlwaysVisible = true
        }

        findViewById<TextInputEditText>(R.id.searchProjectInput).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun afterTextChanged(s: Editable) {
                // Each edit builds a fresh adapter from the stored projects, the debtor number and
                // the typed text, rather than refining the current adapter.
                adapter = ProjectAdapter(
                    this@ProjectListDialog,
                    projects,
                    debtorNr,
                    debtorNr,
                    s.toString()
                )
                findViewById<ListView>(R.id.projectsListView).adapter = adapter
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
    }

    /**
     * Reads the item from the list view's current adapter, so position refers to the rows left by
     * the latest search.
     */
    private fun projectClicked(position:Int) {
        when {
            from.equals("jobDetails") -> {
                // setResult hands this intent back to the starting activity; the named class only
                // fills in the intent's component.
                val projectIntent = Intent(this, WorksheetJobDetailsOverviewFragment::class.java)
                // Project goes in as an extra, so it must be Parcelable or Serializable.
                projectIntent.putExtra(
                    "selectedProject",
                    findViewById<ListView>(R.id.projectsListView).adapter.getItem(position) as Project
                )
                setResult(RESULT_OK, projectIntent)
                finish()
            }
            from.equals("projectStep") -> {
                val stepIntent = Intent(this, ProjectStepFragment::class.java)
                stepIntent.putExtra(
                    "selectedProject",
                    findViewById<ListView>(R.id.projectsListView).adapter.getItem(position) as Project
                )
                setResult(RESULT_OK, stepIntent)
                finish()
            }
            else -> {
                val intent = Intent(this, NewWorkOrderDialog::class.java)
                intent.putExtra(
                    "selectedProject",
                    findViewById<ListView>(R.id.projectsListView).adapter.getItem(position) as Project
                )
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }
}
