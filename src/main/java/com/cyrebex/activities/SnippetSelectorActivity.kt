/*
 * Lets the user pick a stored snippet from a spinner, edit its text and return it to the caller.
 * The spinner lists the entries from Helper.getSnippetList behind a placeholder at position 0 that
 * is given only a display name. For LOCATION snippets, the {latitude} and {longitude} placeholders
 * are filled in from a location lookup, with a progress bar shown until the lookup ends; other
 * snippets are copied as they are. The Add button returns the edited text and the state of the
 * overwrite checkbox as extras on the activity's own intent.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.LocationHelper
import com.cyrebex.objects.Snippet
import kotlinx.android.synthetic.main.fragment_snippet_selector.*

class SnippetSelectorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_snippet_selector)

        initSnipperSelectorSpinner()
        initClickListeners()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so the locale chosen through LocaleChanger applies to this
        // activity's resources.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    //populate the spinner with all the snippets
    private fun initSnipperSelectorSpinner() {
        val snippetList = Helper.getSnippetList(this)

        val empty = Snippet()
        empty.sniName = resources.getString(R.string.snippet_selector_name)

        // Inserting at index 0 makes the placeholder the spinner's initial selection.
        snippetList.add(0, empty)

        snippetSelector.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, snippetList)
        snippetSelector.onItemSelectedListener =object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val snippet = parent.adapter.getItem(position) as Snippet

                // An entry whose content is null leaves the text box unchanged.
                if (snippet.sniContent != null) {
                    val sniContent = snippet.sniContent

                    if (snippet.sniType == "LOCATION") {
                        progressbar.visibility = View.VISIBLE

                        // onSimpleLocationChanged fills in the text, while
                        // onSimpleLocationFinished hides the progress bar and shows a toast if no
                        // location was fetched.
                        LocationHelper.getLocation(this@SnippetSelectorActivity, object : LocationHelper.SimpleLocationListener() {
                            override fun onSimpleLocationFinished(isFetched: Boolean) {
                                if (!isFetched) {
                                    ToastHelper.makeText(this@SnippetSelectorActivity, getString(R.string.error_Location_not_found)).show()
                                }
                                progressbar.visibility = View.GONE
                            }

                            override fun onSimpleLocationChanged(location: Location?) {
                                if (location != null) {
                                    val lat = location.latitude.toString()
                                    val lon = location.longitude.toString()
                                    // Replaces placeholders in the snippet's original text each
                                    // time, so a later update overwrites the box instead of
                                    // stacking; "{latitude},{longitude}" with 48.2 and 16.37
                                    // becomes "48.2,16.37".
                                    val sniContent = sniContent.replace("{latitude}", lat).replace("{longitude}", lon)
                                    snippetContent.setText(sniContent)
                                }
                            }
                        })
                    } else {
                        snippetContent.setText(sniContent)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }


    private fun initClickListeners() {
        //listener for the Add button
        snippetBtnAdd.setOnClickListener {
            // Reuses the launching intent, so the caller's own extras come back alongside
            // "content" and "overwrite".
            val resultIntent = this.intent

            resultIntent.putExtra("content", snippetContent.text.toString())
            resultIntent.putExtra("overwrite",snippetReplace.isChecked)

            this.setResult(Activity.RESULT_OK, resultIntent)
            this.finish()
        }

        //listener for the Cancel button
        snippetBtnCancel.setOnClickListener {
            // Finishing without setResult leaves the result as RESULT_CANCELED.
            this.finish()
        }
    }
}
