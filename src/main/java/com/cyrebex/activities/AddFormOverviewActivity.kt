/*
 * Lists the stored custom forms that have fields, sorted by name, and returns the one the user
 * picks as this activity's result. initRecyclerView filters and sorts the forms from Helper and
 * hands them to FormsAddAdapter, with this activity as its FormSelectedListener. buildForm puts
 * the picked form into the result intent under "form", sets RESULT_OK and finishes. The other
 * listener callbacks are empty.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.FormsAddAdapter
import com.cyrebex.custom.CustomForm
import com.cyrebex.custom.EmptyRecyclerView
import com.cyrebex.data.Helper
import com.cyrebex.fragments.flowsteps.interfaces.FormSelectedListener

import java.io.Serializable
import java.util.Comparator

class AddFormOverviewActivity : AppCompatActivity(), FormSelectedListener {

    /**
     * Only stored and returned through the FormSelectedListener accessors; nothing else in this
     * class reads it.
     */
    private var selectedForm: CustomForm? = null
    override fun getSelectedForm(): CustomForm? = selectedForm
    override fun setSelectedForm(form: CustomForm?) { selectedForm = form }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_worksheet_add_forms_overview)

        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }

        initRecyclerView()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onFormSelectedListener() {
        // Needed in base interface FormSelectedListener, but not used here
    }

    override fun addNeededFields() {
        // Needed in base interface FormSelectedListener, but not used here
    }

    private fun initRecyclerView() {

        // The check is textual: any form whose data string contains exactly {"fields":[]} is left
        // out, and every other form is kept.
        val forms = mutableListOf<CustomForm>()
        Helper.getForms(this).forEach { form ->
            if(!form.data.contains("{\"fields\":[]}")) {
                forms.add(form)
            }
        }

        // Forms are ordered by the natural ordering of their name through compareValues; a list of
        // zero or one form is left as it is.
        if(forms.size > 1) {
            forms.sortWith(Comparator { lhs, rhs -> compareValues(lhs.name, rhs.name) })
        }

        val customAdapter = FormsAddAdapter(this, forms, this)
        // The safe call means that if the list view is not found, no adapter or layout manager is
        // set.
        findViewById<EmptyRecyclerView>(R.id.overviewAddFormsList)?.apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = customAdapter
        }
    }

    /**
     * The form is serialized into the result intent, so the caller reads it back from the "form"
     * extra.
     */
    override fun buildForm(form: CustomForm) {
        val intent = Intent().apply {
            putExtra("form", form as Serializable)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
