/*
 * Lists the material types from Helper.getMaterialTypes and returns the tapped one to the caller
 * as a Serializable extra named selectedMaterialType with RESULT_OK. The list is rebuilt in both
 * onCreate and onResume, so on first start it loads twice and it refreshes whenever the screen
 * comes back to the front.
 */
package com.cyrebex.fragments

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.cyrebex.R
import com.cyrebex.data.Helper
import com.cyrebex.objects.MaterialType

import java.io.Serializable

class SelectMaterialTypeDialog : AppCompatActivity() {

    lateinit var materialTypeList: List<MaterialType>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_materialtypes)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        initMaterialTypes()
    }

    override fun onResume() {
        super.onResume()
        initMaterialTypes()
    }

    private fun initMaterialTypes() {
        materialTypeList = Helper.getMaterialTypes(applicationContext)
        // With an empty list neither adapter nor click listener is set, so the ListView stays
        // unfilled and only the close button acts.
        if (materialTypeList.isNotEmpty()) {
            val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, materialTypeList)
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)

            findViewById<ListView>(R.id.materialTypeListView).adapter = adapter
            findViewById<ListView>(R.id.materialTypeListView).onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                val data = Intent()
                // ArrayAdapter shows each MaterialType through its toString, while the row object
                // itself is what gets returned.
                data.putExtra("selectedMaterialType", findViewById<ListView>(R.id.materialTypeListView).getItemAtPosition(i) as MaterialType as Serializable)
                setResult(RESULT_OK,data)
                finish()
            }
        }
    }

}
