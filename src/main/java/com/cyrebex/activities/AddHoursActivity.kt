/*
 * Collects a date, start and end time, break, hour type, remark, distance and object, checks them,
 * and appends one hour row per selected employee to MainActivity.edit.uren. onCreate reads the
 * intent extras, fills selectedEmployees and the hour type list, and then either waits for input
 * or saves at once. The pickers write into vanafcal, starttijd and eindtijd, and saveHours
 * combines them into the begin and end of each row. The object search and the travel wizard send
 * objCode, remark and distance back through onActivityResult and setReisTijdValues. The open
 * members let a subclass change the hour-type order, the midnight rule, the travel parent, the
 * employee dialog host and the discard action.
 */
package com.cyrebex.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.UrenAdapter
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.data.Helper
import com.cyrebex.fragments.EmployeeSelectorStandardDialog
import com.cyrebex.fragments.ObjectSearchDialog
import com.cyrebex.fragments.TravelWizardFragment
import com.cyrebex.fragments.flowsteps.interfaces.TravelWizardCallback
import com.cyrebex.objects.Employee
import com.cyrebex.objects.HourType
import com.cyrebex.objects.ShadowEmployee
import com.cyrebex.objects.WorkorderObject
import org.jetbrains.anko.alert
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Books hours on the worksheet in MainActivity.edit: date, start, end, break, hour type, remark,
 * distance and object, one row per selected employee. Started from the hours tab or a timer
 * ("startTimer"/"endTimer"; with "showView" false the hours are booked at once).
 */
open class AddHoursActivity : AppCompatActivity(), TravelWizardCallback {

    /**
     * Holds the chosen date. For typed times onDate copies only the hour and minute onto a clone
     * of it, so its own time of day is not used. Each row also gets a clone of it as its date.
     */
    var vanafcal: Calendar = Calendar.getInstance()
    /**
     * When the times are typed, only the hour and minute are used. When they come from a timer,
     * the whole Calendar is used as is, including its own date.
     */
    var starttijd: Calendar = Calendar.getInstance()
    var eindtijd: Calendar = Calendar.getInstance()
    var uren_adapter: UrenAdapter? = null
    /**
     * True only when a "startTimer" extra arrived. It decides whether showFields fills the date
     * and time fields and whether saveHours uses the timer Calendars unchanged. resetLayerFields
     * sets it back to false.
     */
    private var timesSet = false
    /**
     * Comes from the "timerObjCode" extra or from the object search. It is copied into every row
     * of a save and cleared afterwards.
     */
    private var objCode: String? = null
    private var skill: String? = null
    private var hourTypes: List<HourType> = emptyList()
    /**
     * Observed through the callback registered in onCreate, so any add or remove redraws the
     * employee label.
     */
    private val selectedEmployees: ObservableList<Employee> = ObservableArrayList()
    private val selectedShadowEmployees: ObservableList<ShadowEmployee> = ObservableArrayList()
    /**
     * This list and the one below are only handed out through the getters; this class itself never
     * adds to them or reads them.
     */
    private val temporarySelected: ObservableList<Employee> = ObservableArrayList()
    private val temporaryDeleted: ObservableList<Employee> = ObservableArrayList()
    /**
     * Used only for display. saveHours checks only that the field text is not empty and never
     * parses it back.
     */
    private val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /** The old-hours screen sorts hour types with its own comparator and allows an end of 00:00. */
    protected open fun hourTypeComparator(): Comparator<HourType> = AddHoursHourCodeComparator()
    /**
     * False here, so an end that is not after the start is always rejected. AddHoursTempActivity
     * overrides it to true.
     */
    protected open val midnightEndAllowed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_hours)
        // Almost every later step reads MainActivity.edit, so without a worksheet the screen
        // closes before any listener or adapter touches it.
        if (MainActivity.edit == null) { finish(); return }

        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { onBackPressed() }
        findViewById<EditText>(R.id.hoursDate).setOnClickListener { pickDate() }
        findViewById<EditText>(R.id.hoursStart).setOnClickListener { pickTime(true) }
        findViewById<EditText>(R.id.hoursEnd).setOnClickListener { pickTime(false) }
        findViewById<Button>(R.id.hoursSaveBtn).setOnClickListener { saveHours() }
        findViewById<Button>(R.id.hoursObjectBtn).setOnClickListener { selectObject() }
        findViewById<Button>(R.id.hoursTravelBtn).setOnClickListener {
            TravelWizardFragment().also { setTravelParent(it) }.show(supportFragmentManager, "travelWizard")
        }
        findViewById<Button>(R.id.hoursSelectEmployeesBtn).setOnClickListener {
            val dialog = EmployeeSelectorStandardDialog()
            setEmployeeDialogHost(dialog)
            dialog.show(supportFragmentManager, "employees")
        }
        // Registered before the extras are read, so employees added from the intent, or through
        // getSelectedEmployees by the employee dialog, all redraw the label.
        selectedEmployees.addOnListChangedCallback(object : ObservableList.OnListChangedCallback<ObservableList<Employee>>() {
            override fun onChanged(sender: ObservableList<Employee>?) = showEmployees()
            override fun onItemRangeChanged(sender: ObservableList<Employee>?, p: Int, c: Int) = showEmployees()
            override fun onItemRangeInserted(sender: ObservableList<Employee>?, p: Int, c: Int) = showEmployees()
            override fun onItemRangeMoved(sender: ObservableList<Employee>?, f: Int, t: Int, c: Int) = showEmployees()
            override fun onItemRangeRemoved(sender: ObservableList<Employee>?, p: Int, c: Int) = showEmployees()
        })

        // Extras from a stopped timer.
        (intent.getSerializableExtra("startTimer") as? Calendar)?.let { vanafcal = it.clone() as Calendar; starttijd = it; timesSet = true }
        (intent.getSerializableExtra("endTimer") as? Calendar)?.let { eindtijd = it }
        (intent.getSerializableExtra("selectedEmployeesFromDialog") as? List<*>)?.filterIsInstance<Employee>()?.let { selectedEmployees.addAll(it) }
        // Read as a Serializable and cast. An extra that is not a String gives null, which loads
        // all hour types below.
        skill = intent.getSerializableExtra("selectedSkill") as? String
        objCode = intent.getStringExtra("timerObjCode")
        // Puts the timer's distance into the field as text, with no parsing. The user can still
        // edit it before saving.
        intent.getStringExtra("distanceKm")?.let { findViewById<EditText>(R.id.hoursDistance).setText(it) }
        intent.getStringExtra("travelAdresses")?.let { findViewById<EditText>(R.id.hoursRemark).setText(it) }
        // If no employees were passed in, the logged-in worker is used, so a row has an employee
        // unless this lookup returns null.
        if (selectedEmployees.isEmpty()) Helper.getEmployee(this, MainActivity.helper.worker.employeeNr)?.let { selectedEmployees.add(it) }

        // Loads the hour types for the skill when one was passed, otherwise all of them. They are
        // sorted by the open comparator, so a spinner position indexes straight into hourTypes in
        // saveHours.
        hourTypes = (if (skill.isNullOrEmpty()) Helper.getHourTypes(this) else Helper.getHourTypes(this, skill)).sortedWith(hourTypeComparator())
        // The names are listed in the same order as hourTypes, which keeps position and list entry
        // aligned.
        val typeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, hourTypes.map { it.name })
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.hoursTypeSpinner).adapter = typeAdapter

        showFields()
        showEmployees()
        // A delete in the list sets RESULT_OK, so the caller learns that the rows changed even
        // when no new hours are saved.
        uren_adapter = UrenAdapter(this, MainActivity.edit.uren).apply { setOnDeleteHours { setResult(Activity.RESULT_OK) } }
        findViewById<ListView>(R.id.hoursList).adapter = uren_adapter

        // With showView false and a timer start present, the hours are saved at once. saveHours
        // closes the screen only on success; a validation error leaves it open with the error
        // dialog.
        if (!intent.getBooleanExtra("showView", true) && timesSet) saveHours()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    protected open fun setTravelParent(fragment: TravelWizardFragment) = fragment.setParentActivity(this)

    /**
     * Hosts the dialog with every known employee as a fresh mutable list.
     */
    protected open fun setEmployeeDialogHost(dialog: EmployeeSelectorStandardDialog) =
        dialog.employeeSelectorStandardDialog(this, Helper.getEmployees(this).toMutableList())

    /**
     * These getters return the live lists rather than copies, so changes made through them fire
     * the selectedEmployees callback.
     */
    fun getTemporarySelected(): ObservableList<Employee> = temporarySelected
    fun getTemporaryDeleted(): ObservableList<Employee> = temporaryDeleted
    fun getSelectedEmployees(): ObservableList<Employee> = selectedEmployees
    fun getSelectedShadowEmployees(): ObservableList<ShadowEmployee> = selectedShadowEmployees

    /** Travel wizard result: the route as remark and the kilometres. */
    override fun setReisTijdValues(vrTime: String?, naTime: String?) {
        // Overwrites whatever the user typed in both fields.
        findViewById<EditText>(R.id.hoursRemark).setText(vrTime)
        findViewById<EditText>(R.id.hoursDistance).setText(naTime)
    }

    private fun showEmployees() {
        // Joins first and last names with ", ". An empty selection gives an empty label.
        findViewById<TextView>(R.id.hoursSelectedEmployees).text = selectedEmployees.joinToString(", ") { it.firstname + " " + it.lastname }
    }

    private fun showFields() {
        // Outside the timer path all three fields start blank, so the user has to pick each one
        // before saveHours accepts the form.
        findViewById<EditText>(R.id.hoursDate).setText(if (timesSet) dateFormat.format(vanafcal.time) else "")
        findViewById<EditText>(R.id.hoursStart).setText(if (timesSet) timeFormat.format(starttijd.time) else "")
        findViewById<EditText>(R.id.hoursEnd).setText(if (timesSet) timeFormat.format(eindtijd.time) else "")
    }

    private fun pickDate() {
        // Only the year, month and day of vanafcal change. The month is zero-based in both the
        // picker and Calendar, so it is passed through as is.
        DatePickerDialog(this, { _, y, m, d ->
            vanafcal.set(y, m, d)
            findViewById<EditText>(R.id.hoursDate).setText(dateFormat.format(vanafcal.time))
        }, vanafcal.get(Calendar.YEAR), vanafcal.get(Calendar.MONTH), vanafcal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun pickTime(start: Boolean) {
        // cal refers to the field itself, not a copy, so the listener writes straight into
        // starttijd or eindtijd.
        val cal = if (start) starttijd else eindtijd
        TimePickerDialog(this, { _, h, min ->
            cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
            findViewById<EditText>(if (start) R.id.hoursStart else R.id.hoursEnd).setText(timeFormat.format(cal.time))
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
    }

    private fun selectObject() {
        // With no objects on the worksheet there is nothing to pick, so only an alert is shown.
        if (MainActivity.edit.workObjects.isEmpty()) {
            alert(getString(R.string.objects_overview_empty), null, AddHoursObjectErrorAlertAction).show()
            return
        }
        val intent = Intent(this, ObjectSearchDialog::class.java)
        intent.putExtra("fromForm", 1)
        intent.putExtra("showFrom", "addHours")
        intent.putExtra("searchOnWorkorder", true)
        // Request code 2 is the one onActivityResult matches.
        startActivityForResult(intent, 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra("chosenObj") as? WorkorderObject)?.let {
                // Replaces any timer object code, and it is used for every row of the next save.
                objCode = it.objCode
                findViewById<Button>(R.id.hoursObjectBtn).text = it.objCode + " " + (it.objDescription ?: "")
            }
        }
    }

    /** Places a time of day on the chosen date. */
    private fun onDate(time: Calendar): Calendar {
        // Example: with vanafcal on 12-03 and a time of 08:30, the result is 12-03 08:30:00.000.
        // The clone leaves vanafcal itself unchanged.
        val c = vanafcal.clone() as Calendar
        c.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY)); c.set(Calendar.MINUTE, time.get(Calendar.MINUTE))
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c
    }

    /** Adds one hour row per selected employee and saves the worksheet. */
    private fun saveHours() {
        val date = findViewById<EditText>(R.id.hoursDate).text.toString()
        val startText = findViewById<EditText>(R.id.hoursStart).text.toString()
        val endText = findViewById<EditText>(R.id.hoursEnd).text.toString()
        // Checks the field texts, not the Calendars, because the Calendars always hold some value.
        if (date.isEmpty() || startText.isEmpty() || endText.isEmpty()) { showError(R.string.cyrebex_error_from_or_to_not_set); return }
        // A timer keeps its own end date; typed times are placed on the chosen date.
        val begin = if (timesSet) starttijd.clone() as Calendar else onDate(starttijd)
        val end = if (timesSet) eindtijd.clone() as Calendar else onDate(eindtijd)
        // On the old-hours screen, an end of exactly 00:00 skips both the order check and the
        // break check. Example: a start of 16:00 and an end of 00:00 on the same date is accepted
        // there but rejected here.
        val midnight = midnightEndAllowed && end.get(Calendar.HOUR_OF_DAY) == 0 && end.get(Calendar.MINUTE) == 0
        // Equal times are rejected too, because after() is false for them.
        if (!end.after(begin) && !midnight) { showError(R.string.cyrebex_error_end_before_start); return }
        val pause = findViewById<EditText>(R.id.hoursBreak).text.toString()
        // A break that is not a number counts as 0 minutes.
        val pauseMinutes = pause.toIntOrNull() ?: 0
        // Example: 08:00 to 12:00 is 14,400,000 ms. A break of 240 minutes equals that and is
        // rejected, while 239 minutes passes.
        if (!midnight && pauseMinutes * 60000L >= end.timeInMillis - begin.timeInMillis) { showError(R.string.cyrebex_error_break_to_long); return }
        if (selectedEmployees.isEmpty()) { showError(R.string.hours_no_employee); return }

        val remark = findViewById<EditText>(R.id.hoursRemark).text.toString()
        val km = findViewById<EditText>(R.id.hoursDistance).text.toString()
        // getOrNull gives null both when there are no hour types and when nothing is selected
        // (position -1), and then the rows get no code.
        val hourType = hourTypes.getOrNull(findViewById<Spinner>(R.id.hoursTypeSpinner).selectedItemPosition)
        val uren = MainActivity.edit.uren
        for (employee in selectedEmployees) {
            // uren.size grows as each row is added, so each row gets the next number. Example:
            // with 3 rows already and 2 employees, the new rows are numbered 3 and 4. The
            // Calendars are cloned so that no two rows share one.
            val item = UrenListItem(uren.size, vanafcal.clone() as Calendar, begin.clone() as Calendar, end.clone() as Calendar, remark, km, objCode)
            item.setEmployeeNr(employee.number)
            // The break is stored as the parsed minutes, so a non-numeric entry is stored as "0".
            if (pause.isNotEmpty()) item.setBreakTime(pauseMinutes.toString())
            if (hourType != null) { item.setCode(hourType.code); item.setHourType(hourType) }
            if (!skill.isNullOrEmpty()) item.setSkill(skill)
            uren.add(item)
        }
        MainActivity.edit.setChanged(true, true, false, this)
        Toast.makeText(this, R.string.hours_saved, Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_OK)
        // The selected employees and the hour type are kept for the next entry. The times, break,
        // remark, distance and object are cleared.
        resetLayerFields()
        // The immediate timer path closes after saving. Otherwise the screen stays open for more
        // entries.
        if (!intent.getBooleanExtra("showView", true)) finish()
    }

    /** Empties the input fields after a save or reset and shows the current hours. */
    fun resetLayerFields() {
        // The Calendars keep their values, so the pickers open at the last times chosen even
        // though the fields are blank.
        timesSet = false
        objCode = null
        for (id in intArrayOf(R.id.hoursBreak, R.id.hoursRemark, R.id.hoursDistance)) findViewById<EditText>(id).setText("")
        findViewById<Button>(R.id.hoursObjectBtn).setText(R.string.hours_object)
        showFields()
        // A new adapter over the same list makes the rows just added appear.
        uren_adapter = UrenAdapter(this, MainActivity.edit.uren).apply { setOnDeleteHours { setResult(Activity.RESULT_OK) } }
        findViewById<ListView>(R.id.hoursList).adapter = uren_adapter
    }

    private fun showError(message: Int) {
        AlertDialog.Builder(this).setTitle(R.string.cyrebex_error).setMessage(message)
            .setPositiveButton(R.string.cyrebex_accept_error, null).show()
    }

    /** Leaving with entered times asks first; confirming resets the fields and closes. */
    override fun onBackPressed() {
        // Asks before leaving only when the start or end field has text. Break or remark alone do
        // not trigger the question.
        if (findViewById<EditText>(R.id.hoursStart).text.isNotEmpty() || findViewById<EditText>(R.id.hoursEnd).text.isNotEmpty()) {
            alert(getString(R.string.hours_discard), null) {
                positiveButton(android.R.string.yes, resetAction())
                negativeButton(android.R.string.no) { it.dismiss() }
            }.show()
        } else super.onBackPressed()
    }

    protected open fun resetAction(): (android.content.DialogInterface) -> Unit = ResetHoursDialogAction(this)
}
