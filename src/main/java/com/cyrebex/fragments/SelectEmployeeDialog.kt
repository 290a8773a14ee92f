package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.data.Helper
import com.cyrebex.objects.Employee

/**
 * Activity shown as a dialog that lists the employees (prefs, EMPLOYEES) and returns the tapped
 * one as "selectedEmployee".
 */
class SelectEmployeeDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_employee_dialog)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }

        val list = findViewById<ListView>(R.id.checkable_employee_list)
        list.adapter = ArrayAdapter(this, R.layout.workorder_owner_row, R.id.workorder_owner_row, Helper.getEmployees(this))
        list.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent()
            intent.putExtra("selectedEmployee", list.getItemAtPosition(position) as Employee)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }
}
