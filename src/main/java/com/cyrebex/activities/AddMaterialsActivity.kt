/*
 * Fills a material form from intent extras, a code search or typed input, and onAddMaterialClicked
 * turns it into one MaterialListItem on MainActivity.edit.materials. SearchMaterial runs with this
 * activity for a barcode extra or the search button. The calculator returns its number through
 * onNewIntent, and the object search returns through onActivityResult. Before adding, the amount
 * and price are parsed, the sign rule is checked and, when a code and a warehouse are known, the
 * stock is compared. The stock warning dialog gets a BooleanRef and this activity.
 */
package com.cyrebex.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.asynctasks.SearchMaterial
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.CalculatorFragment
import com.cyrebex.fragments.ObjectSearchDialog
import com.cyrebex.objects.Material
import com.cyrebex.objects.WorkorderObject
import org.jetbrains.anko.alert
import kotlin.jvm.internal.Ref

/**
 * Adds one material line to the worksheet in MainActivity.edit: from a catalogue pick
 * ("selectedAddMaterial"/"SelectedMaterial"), a scanned code ("scanBarcode"), an object QR
 * ("scanObjectQr") or typed in; checks the warehouse stock before adding.
 */
class AddMaterialsActivity : AppCompatActivity() {

    /**
     * While false, a short stock stops the add and shows the warning. The add button resets it to
     * false before each attempt.
     */
    var stockMessageShowed = false
    /**
     * Negative amounts are allowed when the extra is missing.
     */
    private var negativeAllowed = true
    /**
     * When this is null the stock check is skipped, and the item gets no warehouse code.
     */
    private var warehouseCode: String? = null
    private var objCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_materials)
        if (MainActivity.edit == null) { finish(); return }
        negativeAllowed = intent.getBooleanExtra("negative", true)
        warehouseCode = intent.getStringExtra("selectedWarehouse")
        objCode = intent.getStringExtra("scanObjectQr")
        ((intent.getSerializableExtra("selectedAddMaterial") ?: intent.getSerializableExtra("SelectedMaterial")) as? Material)?.let { showMaterial(it) }
        // The search runs asynchronously with the scanned code, so the fields are filled later.
        intent.getStringExtra("scanBarcode")?.let { SearchMaterial(this, this).execute(it) }
        objCode?.let { findViewById<Button>(R.id.materialObjectBtn).text = it }
        // A calculator number can also come in the starting intent, not only through onNewIntent.
        applyCalculator(intent)

        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener { finish() }
        findViewById<Button>(R.id.searchMaterialBtn).setOnClickListener {
            SearchMaterial(this, this).execute(findViewById<EditText>(R.id.materiaalcode).text.toString())
        }
        findViewById<Button>(R.id.calculatorBtn).setOnClickListener { CalculatorFragment().show(supportFragmentManager, "calculator") }
        findViewById<Button>(R.id.materialObjectBtn).setOnClickListener { selectObject() }
        findViewById<Button>(R.id.addMaterialBtn).setOnClickListener { stockMessageShowed = false; onAddMaterialClicked() }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /** The calculator comes back through SINGLE_TOP with the computed amount. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        applyCalculator(intent)
    }

    private fun applyCalculator(intent: Intent) {
        // The amount is replaced only when the extra is present; other fields are left as they
        // are.
        intent.getStringExtra("calculatorNumber")?.let { findViewById<EditText>(R.id.aantal).setText(it) }
    }

    private fun showMaterial(m: Material) {
        findViewById<EditText>(R.id.materiaalcode).setText(m.artikelcode)
        findViewById<EditText>(R.id.materiaal).setText(m.omschrijving)
        findViewById<EditText>(R.id.prijsstuk).setText(m.stukprijs)
        findViewById<EditText>(R.id.unit).setText(m.unit)
        // The amount defaults to 1 only when the field is empty, so a calculator value already set
        // is kept.
        if (findViewById<EditText>(R.id.aantal).text.isEmpty()) findViewById<EditText>(R.id.aantal).setText("1")
    }

    private fun selectObject() {
        if (MainActivity.edit.workObjects.isEmpty()) {
            alert(getString(R.string.objects_overview_empty), null, AddMaterialsObjectErrorAlertAction).show()
            return
        }
        // Request code 2 is the one onActivityResult matches.
        startActivityForResult(Intent(this, ObjectSearchDialog::class.java).putExtra("fromForm", 1).putExtra("searchOnWorkorder", true), 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra("selectedObject") as? WorkorderObject)?.let {
                objCode = it.objCode
                findViewById<Button>(R.id.materialObjectBtn).text = it.objCode + " " + (it.objDescription ?: "")
            }
        }
    }

    /** Validates the line, warns once when the warehouse stock is short, then adds and saves it. */
    fun onAddMaterialClicked() {
        val code = findViewById<EditText>(R.id.materiaalcode).text.toString()
        val description = findViewById<EditText>(R.id.materiaal).text.toString()
        // A comma is read as the decimal point, so "2,5" becomes 2.5. "1.000,5" turns into
        // "1.000.5", which fails to parse, and the required-fields error is shown.
        val amount = findViewById<EditText>(R.id.aantal).text.toString().replace(',', '.').toDoubleOrNull()
        val price = findViewById<EditText>(R.id.prijsstuk).text.toString().replace(',', '.').toDoubleOrNull()
        // The code may be empty. A description and numeric amount and price are required.
        if (description.isEmpty() || amount == null || price == null) { showError(R.string.cyrebex_error_required_material_fields); return }
        // Zero is always accepted; only amounts below 0 are blocked.
        if (amount < 0 && !negativeAllowed) { showError(R.string.material_no_negative); return }

        // A mutable holder that the confirmation action receives along with this activity.
        val stockValid = Ref.BooleanRef()
        // Stock is looked up only when both a code and a warehouse are present.
        val stock = if (code.isNotEmpty() && warehouseCode != null) DatabaseHelper.getArticleStock(this, code, warehouseCode) else null
        val inStock = stock?.currentAmount?.replace(',', '.')?.toDoubleOrNull()
        // Unknown or unparsable stock counts as enough. Example: a stock of "3,5" against an
        // amount of 4 is short.
        stockValid.element = inStock == null || inStock >= amount
        if (!stockValid.element && !stockMessageShowed) {
            // The message shows the raw stock text, not the parsed number.
            alert(getString(R.string.material_stock_low, stock?.currentAmount), getString(R.string.warehouse_stock)) {
                positiveButton(android.R.string.yes, AddMaterialsStockConfirmAction(stockValid, this@AddMaterialsActivity))
                negativeButton(android.R.string.no, AddMaterialsAddDismissAction)
            }.show()
            // Nothing is added on this path, and the screen stays open.
            return
        }

        val item = MaterialListItem(code, description, amount, price, findViewById<EditText>(R.id.unit).text.toString())
        item.rowId = "" // a new line has no server row yet: found by code and tableId like a stored new line
        item.materialWarehouseCode = warehouseCode
        item.materialObjCode = objCode
        // An empty default material type is stored as null.
        item.materialType = Helper.getMaterialTypeDefault(this)?.ifEmpty { null }
        MainActivity.edit.materials.add(item)
        MainActivity.edit.setChanged(true, true, false, this)
        // The caller gets RESULT_OK only after a line was really added.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showError(message: Int) {
        AlertDialog.Builder(this).setTitle(R.string.cyrebex_error).setMessage(message)
            .setPositiveButton(R.string.cyrebex_accept_error, null).show()
    }
}
