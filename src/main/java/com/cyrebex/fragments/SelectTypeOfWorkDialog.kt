/*
 * Lists work types and returns the tapped name under "selectedTypeOfWork" with RESULT_OK, while
 * the close icon finishes without setting a result. Names come from Helper.getWorkTypes, or from
 * MainActivity.helper.types when nothing is stored. The row text itself is what the caller
 * receives.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper

class SelectTypeOfWorkDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_type_of_work)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        initWorkTypes()
        initOnClickListeners()
    }

    private fun initWorkTypes() {
        val localWorkTypes = Helper.getWorkTypes(this)
        val types: ArrayList<String> = arrayListOf()
        localWorkTypes.forEach {
            types.add(it.name)
        }
        // Fall back to the built-in types when none are stored locally
        if (localWorkTypes.size == 0) {
            types.addAll(MainActivity.helper.types)
        }
        findViewById<ListView>(R.id.selectTypeOfWorkList).adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1,
            types
        )
    }

    private fun initOnClickListeners() {
        findViewById<ListView>(R.id.selectTypeOfWorkList).setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
            val intent = Intent()
            // The item is read back from the list's adapter, so the returned string is exactly the
            // displayed name, whether it came from storage or from the fallback.
            val type = findViewById<ListView>(R.id.selectTypeOfWorkList).getItemAtPosition(position).toString()
            intent.putExtra("selectedTypeOfWork", type)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * The base context is wrapped by LocaleChanger so that this dialog's resources resolve in the
     * locale the library has configured.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }
}
