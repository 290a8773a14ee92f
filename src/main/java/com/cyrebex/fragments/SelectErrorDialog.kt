package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R
import com.cyrebex.data.Helper

/**
 * Activity shown as a dialog that lists the locally stored error codes and returns the tapped one.
 */
class SelectErrorDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_error)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        val list = findViewById<ListView>(R.id.selectErrorList)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, Helper.getErrorList(this).map { it.value })
        // The caller matches the displayed text under "selectedError" against the error list.
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("selectedError", list.getItemAtPosition(position).toString()))
            finish()
        }
    }
}
