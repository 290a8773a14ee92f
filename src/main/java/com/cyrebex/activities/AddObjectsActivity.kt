/*
 * Collects a new object from a form and stores it. Three date fields are filled through date
 * picker dialogs. When the add button is pressed, each free field set up for type OBJECT is read
 * from its view, copied into an ObjectFreeField by reflection and sent on its own through
 * UpdateObjectField. If a description was entered, the form fields and those free fields are
 * packed into a WorkorderObject, turned into JSON with Gson and passed to AddObject. The screen
 * closes either way. Each date has its own Calendar, listener and label update, all using one
 * dd-MM-yyyy display format.
 */
package com.cyrebex.activities

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance
import com.cyrebex.R
import com.cyrebex.asynctasks.AddObject
import com.cyrebex.asynctasks.UpdateObjectField
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.Helper
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AddObjectsActivity : AppCompatActivity() {

    /**
     * Placeholder listeners until initDateFields replaces them; the click handlers read these
     * properties at click time, so they get the replaced listeners.
     */
    private var installationDate = OnDateSetListener { _, _, _, _ -> }
    private var inspectionDate = OnDateSetListener { _, _, _, _ -> }
    private var warrentyDate = OnDateSetListener { _, _, _, _ -> }
    /**
     * Each calendar starts at the current date and time, so a picker opens on today until a date
     * is chosen, and on the chosen date after that.
     */
    private val installationCal = Calendar.getInstance()
    private val inspectionCal = Calendar.getInstance()
    private val warrentyCal = Calendar.getInstance()
    /**
     * One tag is shared by all three pickers.
     */
    private val FRAG_TAG_DATE_PICKER = "fragment_date_picker_name"
    /**
     * Filled in addBtnClicked by reflection and attached to the saved object as its free fields.
     */
    private var objectFreeField: ObjectFreeField = ObjectFreeField()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_worksheet_add_objects)
        // Both set-ups attach listeners to views of the layout set just above, so they must run
        // after setContentView.
        this.initDateFields()
        this.initClickListeners()
    }

    /**
     * Wraps the base context with LocaleChanger's configuration so the resources and strings of
     * this screen use the locale it holds.
     */
    protected override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initDateFields() {
        // The picker's month goes straight into Calendar.MONTH and is read back from it when the
        // picker opens, so both sides use the same zero-based month with no adjustment.
        installationDate = OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            installationCal[Calendar.YEAR] = year
            installationCal[Calendar.MONTH] = monthOfYear
            installationCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            updateInstallationDateLabel()
        }

        inspectionDate = OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            inspectionCal[Calendar.YEAR] = year
            inspectionCal[Calendar.MONTH] = monthOfYear
            inspectionCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            updateInspectionDateLabel()
        }

        warrentyDate = OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            warrentyCal[Calendar.YEAR] = year
            warrentyCal[Calendar.MONTH] = monthOfYear
            warrentyCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            updateWarrantyExpireDateLabel()
        }

        // Open date pickers
        findViewById<TextInputLayout>(R.id.objInstallationDateLabel).setOnClickListener {
            // Both the layout and its input open the same picker, seeded from the installation
            // calendar so it shows the last chosen date.
            val dpd = newInstance(
                installationDate,
                installationCal[Calendar.YEAR],
                installationCal[Calendar.MONTH],
                installationCal[Calendar.DAY_OF_MONTH]
            )
            dpd.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            dpd.show(fragmentManager, FRAG_TAG_DATE_PICKER)
        }
        findViewById<TextInputEditText>(R.id.objInstallationDateInput).setOnClickListener {
            val dpd = newInstance(
                installationDate,
                installationCal[Calendar.YEAR],
                installationCal[Calendar.MONTH],
                installationCal[Calendar.DAY_OF_MONTH]
            )
            dpd.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            dpd.show(fragmentManager, FRAG_TAG_DATE_PICKER)
        }

        findViewById<TextInputLayout>(R.id.objInspectionDateLabel).setOnClickListener {
            val dpd = newInstance(
                inspectionDate,
                inspectionCal[Calendar.YEAR],
                inspectionCal[Calendar.MONTH],
                inspectionCal[Calendar.DAY_OF_MONTH]
            )
            dpd.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            dpd.show(fragmentManager, FRAG_TAG_DATE_PICKER)
        }
        findViewById<TextInputEditText>(R.id.objInspectionDateInput).setOnClickListener {
            val dpd = newInstance(
                inspectionDate,
                inspectionCal[Calendar.YEAR],
                inspectionCal[Calendar.MONTH],
                inspectionCal[Calendar.DAY_OF_MONTH]
            )
            dpd.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            dpd.show(fragmentManager, FRAG_TAG_DATE_PICKER)
        }

        findViewById<TextInputLayout>(R.id.objWarrantyExpireLabel).setOnClickListener {
            val dpd = newInstance(
                warrentyDate,
                warrentyCal[Calendar.YEAR],
                warrentyCal[Calendar.MONTH],
                warrentyCal[Calendar.DAY_OF_MONTH]
            )
            dpd.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            dpd.show(fragmentManager, FRAG_TAG_DATE_PICKER)
        }
        findViewById<TextInputEditText>(R.id.objWarrantyExpireInput).setOnClickListener {
            val dpd = newInstance(
                warrentyDate,
                warrentyCal[Calendar.YEAR],
                warrentyCal[Calendar.MONTH],
                warrentyCal[Calendar.DAY_OF_MONTH]
            )
            dpd.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            dpd.show(fragmentManager, FRAG_TAG_DATE_PICKER)
        }
    }

    private fun updateInstallationDateLabel() {
        // The pattern must match the one reformatDate parses, because the warranty label text is
        // fed back through it when saving.
        val myFormat = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
        findViewById<TextInputEditText>(R.id.objInstallationDateInput).setText(sdf.format(installationCal.time))
    }

    private fun updateInspectionDateLabel() {
        val myFormat = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
        findViewById<TextInputEditText>(R.id.objInspectionDateInput).setText(sdf.format(inspectionCal.time))
    }

    private fun updateWarrantyExpireDateLabel() {
        val myFormat = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
        findViewById<TextInputEditText>(R.id.objWarrantyExpireInput).setText(sdf.format(warrentyCal.time))
    }

    private fun initClickListeners() {
        // Add object button clicked
        findViewById<Button>(R.id.addObjectBtn).setOnClickListener {
            this.addBtnClicked()
        }
    }

    private fun addBtnClicked() {
        KeyboardUtils.hideKeyboard(this)
        /* Setting free fields */
        val fields = Helper.getFieldsForType(this, "OBJECT")
        // One try covers the whole loop: if any field fails, for example on a missing setter or
        // view, the remaining fields are neither set nor sent, and the object below is still saved
        // with what was set so far.
        try {
            val parameters = arrayOf<Class<*>>(String::class.java)
            for (field in fields) {
                // The setter is found by name from the field order, so order 3 needs
                // setVal_value_3(String); the view id val_value_3 is looked up the same way in
                // R.id.
                val method = objectFreeField.javaClass.getDeclaredMethod("setVal_value_" + field.order, *parameters)
                // Check the type of the free field
                if (field.type == "DROPDOWN") {
                    // Free fields with dropdown support
                    val spinner = findViewById<View>(
                        getResId("val_value_" + field.order, R.id::class.java)
                    ) as Spinner
                    // The placeholder entry counts as no choice and is stored and sent as an empty
                    // string.
                    if (spinner.selectedItem.toString() != getString(R.string.select_option)) {
                        method.invoke(objectFreeField, spinner.selectedItem.toString())
                        // Each free field is sent on its own with the column name, the value and
                        // the text of the objectCode view as key, separately from the object save
                        // below.
                        UpdateObjectField(this).execute(
                            "val_value_" + field.order,
                            spinner.selectedItem.toString(),
                            findViewById<EditText>(R.id.objectCode).text.toString()
                        )
                    } else {
                        method.invoke(objectFreeField, "")
                        UpdateObjectField(this).execute(
                            "val_value_" + field.order,
                            "",
                            findViewById<EditText>(R.id.objectCode).text.toString()
                        )
                    }
                } else if (field.type == "DROPDOWN_MULTIPLE")
                {
                    // Free fields with multiple selection, shown as text
                    val textView = findViewById<View>(
                        getResId("val_value_" + field.order, R.id::class.java)
                    ) as TextView
                    // Multiple selections are taken as the text already shown in the view, without
                    // any parsing.
                    method.invoke(objectFreeField, textView.text.toString())
                    UpdateObjectField(this).execute(
                        "val_value_" + field.order,
                        textView.text.toString(),
                        findViewById<EditText>(R.id.objectCode).text.toString()
                    )
                }
                else {
                    // Any other type is treated as free text in an EditText.
                    val editText = findViewById<View>(
                        getResId("val_value_" + field.order, R.id::class.java)
                    ) as EditText
                    method.invoke(objectFreeField, editText.text.toString())
                    UpdateObjectField(this).execute(
                        "val_value_" + field.order,
                        editText.text.toString(),
                        findViewById<EditText>(R.id.objectCode).text.toString()
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString())
        }
        // Without a description no object is built or sent, though the free-field updates above
        // have already been started; the screen still closes.
        if (findViewById<TextInputEditText>(R.id.objDescriptionInput).text.toString() != "") {
            val json: String
            val workorderObject = WorkorderObject()
            if (!findViewById<TextInputEditText>(R.id.objCodeInput).equals("") || findViewById<TextInputEditText>(R.id.objCodeInput) != null) {
                workorderObject.objCode =
                    findViewById<TextInputEditText>(R.id.objCodeInput).text.toString()
            }
            workorderObject.objDescription =
                findViewById<TextInputEditText>(R.id.objDescriptionInput).text.toString()
            workorderObject.objBrand =
                findViewById<TextInputEditText>(R.id.objBrandInput).text.toString()
            workorderObject.objModel =
                findViewById<TextInputEditText>(R.id.objModelInput).text.toString()
            workorderObject.objSerialnumber =
                findViewById<TextInputEditText>(R.id.objSerialNumberInput).text.toString()
            // Installation and inspection dates are stored as shown, in dd-MM-yyyy, while the
            // warranty date below is turned into yyyy-MM-dd.
            workorderObject.objDateInstallation =
                findViewById<TextInputEditText>(R.id.objInstallationDateInput).text.toString()
            workorderObject.objDateLastInspection =
                findViewById<TextInputEditText>(R.id.objInspectionDateInput).text.toString()
            workorderObject.objDateWarrantyExpires = reformatDate(
                findViewById<TextInputEditText>(R.id.objWarrantyExpireInput).text.toString()
            )
            workorderObject.objFloorLevel =
                findViewById<TextInputEditText>(R.id.objFloorLevelInput).text.toString()
            workorderObject.objLocation =
                findViewById<TextInputEditText>(R.id.objLocationInput).text.toString()
            workorderObject.objPrice =
                findViewById<TextInputEditText>(R.id.objPriceInput).text.toString()
            workorderObject.objType =
                findViewById<TextInputEditText>(R.id.objTypeInput).text.toString()
            // The debtor number and address code come from the shared MainActivity.edit, which
            // must be set before this screen opens.
            workorderObject.objDebiteurNummer = MainActivity.edit.klant.debtorno
            workorderObject.objAdrCode = MainActivity.edit.adrCode

            /* Set free fields */
            workorderObject.freeFields = objectFreeField
            // Gson writes the whole object, free fields included, as one JSON string for
            // AddObject.
            json = Gson().toJson(workorderObject)
            AddObject(null, null, null, false, this)
                .execute(json)
        }
        finish()
    }

    /**
     * Expects the dd-MM-yyyy text written by the date pickers; empty text is returned as is.
     */
    private fun reformatDate(date: String) : String {
        // Empty text means no date was chosen; it stays empty and never reaches the parser.
        if (date == "") return ""
        val parser = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        val datum = parser.parse(date)

        // A fixed locale keeps the digits the same whatever the locale of the device.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // format takes the millisecond count from the parsed Date; the day-first text comes out
        // year first, so dd-MM-yyyy becomes yyyy-MM-dd.
        return formatter.format(datum.time)
    }

    /**
     * Looks up a static int field by name in an R class such as R.id; getInt ignores its argument
     * for a static field. An unknown name gives -1, for which findViewById finds no view, so the
     * cast in addBtnClicked throws and the loop ends there.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        return try {
            val idField = c.getDeclaredField(resName ?: "")
            idField.getInt(idField)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }
}
