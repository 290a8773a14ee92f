/*
 * Lists the employees from Helper.getEmployees in a ListView and lets the user pick one as the new
 * work order owner. Tapping a row opens a confirmation alert. Confirming returns the tapped
 * employee's number to the caller as the "selectedEmployee" extra with RESULT_OK and closes the
 * screen. Cancel dismisses only the alert, and the close button finishes without calling
 * setResult. onCreate must set the layout before initEmployees and initClickListeners, since both
 * look up the list view, and employees must be loaded before the listener captures them.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableList
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.data.Helper
import com.cyrebex.fragments.WorksheetJobDetailsOverviewFragment
import com.cyrebex.objects.Employee

class AssignedEmployeeDialog : AppCompatActivity() {


    private var employees: List<Employee> = emptyList()

    private lateinit var selectedEmployees: ObservableList<Employee>

    private lateinit var temporarySelected: ObservableList<Employee>

    private lateinit var temporaryDeleted: ObservableList<Employee>

    private lateinit var adapter: ArrayAdapter<Employee>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.assigned_employee_dialog)
        initEmployees()
        initClickListeners()
    }

    /**
     * Wraps the base context with LocaleChanger before any resources are loaded, so strings and
     * layouts resolve in the locale the app has chosen.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initEmployees() {
        employees = Helper.getEmployees(this)

        // Rows use the workorder_owner_row layout, and each Employee is rendered into that
        // TextView id through its toString.
        adapter = ArrayAdapter(
            this,
            R.layout.workorder_owner_row,
            R.id.workorder_owner_row,
            employees
        )

        val employeesList = findViewById<ListView>(R.id.checkable_employee_list)
        employeesList.adapter = adapter
    }

    private fun initClickListeners() {
        val employeesList = findViewById<ListView>(R.id.checkable_employee_list)
        // The listener receives the list as it is now, so this must run after initEmployees has
        // replaced the initial empty list.
        employeesList.onItemClickListener = OnEmployeeClickListener(employees)

        val closeBtn = findViewById<ImageView>(R.id.closeDialogBtn)
        closeBtn.setOnClickListener {
            finish()
        }
    }

    private inner class OnEmployeeClickListener(var employees: List<Employee>) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val alertBuilder = AlertDialog.Builder(this@AssignedEmployeeDialog)
            alertBuilder.setTitle(getString(R.string.change_workorder_owner))
            alertBuilder.setMessage(getString(R.string.change_workorder_owner_confirm))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.change_button), DialogInterface.OnClickListener { dialog, id ->
                    val returnIntent = Intent(this@AssignedEmployeeDialog, WorksheetJobDetailsOverviewFragment::class.java)

                    // The employee is read from the list view at the position captured when the
                    // row was tapped, not from the listener's own list.
                    val selectedEmployee = findViewById<ListView>(R.id.checkable_employee_list).getItemAtPosition(position) as Employee
                    returnIntent.putExtra("selectedEmployee", selectedEmployee.number)

                    setResult(Activity.RESULT_OK, returnIntent)

                    dialog.dismiss()

                    // The result set above reaches the caller only once this activity finishes.
                    finish()
                })
                    .setNegativeButton(getString(R.string.cyrebex_cancel),
                        { dialog, id ->
                            dialog.dismiss()
                        })

            val alert = alertBuilder.create()
            alert.show()
        }
    }
}
