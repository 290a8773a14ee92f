/*
 * Shows the skill strings the caller passes under "skillsData" and returns the tapped one under
 * "selectedSkill" with RESULT_OK, while the close icon finishes without a result. The list is
 * built in initSkills, which runs from both onCreate and onResume. On first start the adapter and
 * click listener are therefore set twice from the same extras.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.cyrebex.R

class SelectSkillDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_skills)
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        val possibleSkills: ArrayList<String> = intent.extras?.get("skillsData") as ArrayList<String>
        initSkills(possibleSkills)
    }

    override fun onResume() {
        super.onResume()
        val possibleSkills: ArrayList<String> = intent.extras?.get("skillsData") as ArrayList<String>
        initSkills(possibleSkills)
    }

    private fun initSkills(skillList: ArrayList<String>?) {
        // An empty list leaves the ListView with no adapter and no click listener, so the close
        // icon is the only way out.
        if(skillList?.isNotEmpty()!!){
            val adapter = ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                skillList
            )

            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
            findViewById<ListView>(R.id.skillListView).adapter = adapter

            findViewById<ListView>(R.id.skillListView).setOnItemClickListener { parent: AdapterView<*>, _, position: Int, _ ->

                // Return the tapped skill to the caller
                val intent = Intent()
                val selectedSkill = findViewById<ListView>(R.id.skillListView).getItemAtPosition(position) as String
                intent.putExtra("selectedSkill", selectedSkill)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
