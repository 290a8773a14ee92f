/*
 * Lists employees so one can be picked, and returns the chosen employee's number as
 * "selectedEmployee" in a RESULT_OK intent. The TIMESHEET_EMPLOYEES tablet setting decides whether
 * the list holds only the logged-in worker or all employees. The close button finishes without a
 * result.
 */
package com.cyrebex.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.data.Helper
import com.cyrebex.objects.Employee
import androidx.appcompat.app.AppCompatActivity

class SearchEmployeeDialog : AppCompatActivity() {
    private var employees: List<Employee> = listOf()
    /**
     * Set from "showEmployeeTime" and then from "showEmployeeHour", so the latter wins when both
     * are present.
     */
    private var type:String = ""

    private lateinit var adapter: ArrayAdapter<Employee>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_employee_dialog)

        intent.getStringExtra("showEmployeeTime")
            ?.let { type = it }

        intent.getStringExtra("showEmployeeHour")
            ?.let { type = it }

        initEmployees()
        initClickListeners()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initEmployees(){
        // When the setting is missing, the list stays empty. A value of "0" yields just the
        // current worker, looked up by employeeNr; any other value yields the full list from
        // Helper.
        Helper.getTabletSetting(this, "TIMESHEET_EMPLOYEES")?.let {
            it.let {
                employees = if (it == "0") {
                    employees + Helper.getEmployee(this, MainActivity.helper.worker.employeeNr)
                } else {
                    Helper.getEmployees(this)
                }
            }
        }

        // Rows use the workorder_owner_row layout, and ArrayAdapter shows each Employee through
        // its toString.
        adapter = ArrayAdapter(this, R.layout.workorder_owner_row, R.id.workorder_owner_row, employees)
        findViewById<ListView>(R.id.checkable_employee_list).adapter = adapter
    }

    private fun initClickListeners(){
        findViewById<ListView>(R.id.checkable_employee_list)
            .onItemClickListener = OnEmployeeClickListener(employees)

        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
            finish()
        }
    }

    private inner class OnEmployeeClickListener(var employees: List<Employee>) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val returnIntent = Intent(this@SearchEmployeeDialog, EditTimesheetHourActivity::class.java)
            // Reads the tapped item from the list view, not from the listener's employees field,
            // and returns only its number.
            returnIntent.putExtra("selectedEmployee", (findViewById<ListView>(R.id.checkable_employee_list).getItemAtPosition(position) as Employee?)!!.number)
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

}
