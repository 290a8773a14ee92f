/*
 * Shows a read-only detail screen for one material line passed in through the launching intent.
 * onCreate hides the edit button and reads the serialized item. It then calls initMaterial, which
 * copies the item's fields into the layout's text views, resolves the warehouse code to a display
 * name and computes a rounded line total. Optional free fields appear only when they have a value.
 * Their labels come from custom field settings when those exist.
 */
package com.cyrebex.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cyrebex.R
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import org.chalup.microorm.MicroOrm

import java.math.BigDecimal
import java.math.RoundingMode

class MaterialDetailsActivity : AppCompatActivity() {

    /**
     * Null until onCreate reads it from the extras; initMaterial does nothing while it stays null.
     */
    var selectedItem: MaterialListItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_material_details)

        val editorDM = findViewById<TextView>(R.id.materialDetailsEditBtn)
        // The edit button stays hidden, so this screen only displays the material and offers no
        // way to change it.
        editorDM.visibility = View.GONE

        val startIntent = intent
        if (startIntent != null) {
            val extras = startIntent.extras
            if (extras != null) {
                // The launching code must put the item under the key "selectedMaterial" as a
                // Serializable MaterialListItem.
                selectedItem = extras.getSerializable("selectedMaterial") as MaterialListItem
            }
        }

        // Must run after selectedItem is read, because initMaterial fills every view from it.
        initMaterial()

        findViewById<TextView>(R.id.materialDetailsBackButton).setSafeOnClickListener {
            this.onBackPressed()
        }
    }

    /**
     * Fills each detail view from selectedItem. If there is no item, the views keep whatever text
     * the layout defines.
     */
    private fun initMaterial() {
        if (selectedItem != null) {
            findViewById<TextView>(R.id.materialDetailTitle).text = selectedItem!!.omschrijving
            findViewById<TextView>(R.id.materialDetailCode).text = selectedItem!!.code
            findViewById<TextView>(R.id.materialDetailType).text = selectedItem!!.materialType
            findViewById<TextView>(R.id.materialDetailObject).text = selectedItem!!.materialObjCode
            findViewById<TextView>(R.id.materialDetailUnit).text = selectedItem!!.unit
            // When the item has no warehouse code, let yields null and the view shows no text.
            // Otherwise the code is turned into "code - description" by getWarehouseNameByCode.
            findViewById<TextView>(R.id.materialDetailWarehouse).text =
                selectedItem!!.materialWarehouseCode?.let { getWarehouseNameByCode(it) }
            findViewById<TextView>(R.id.materialDetailNumber).text = selectedItem!!.aantal.toString()
            findViewById<TextView>(R.id.materialDetailUnitPrice).text =
                selectedItem!!.prijsstuk.toString()

            // The sign of the amount is dropped so the total is always non-negative. For example,
            // an amount of -3 at a unit price of 4 gives 12, shown as "12.00".
            val amountAbsolute =
                if (selectedItem!!.aantal < 0) -selectedItem!!.aantal else selectedItem!!.aantal
            val total = amountAbsolute * selectedItem!!.prijsstuk
            findViewById<TextView>(R.id.materialDetailTotal).text =
                BigDecimal(total).setScale(2, RoundingMode.HALF_EVEN).toString()
            findViewById<TextView>(R.id.materialDetailNotes).text = selectedItem!!.note

            // Each free field is shown only when it is neither null nor empty. Its container is
            // made visible, and fields 2 to 5 also show a separator line. The title view is
            // overwritten only if Helper.getCustomField returns a configured label; otherwise the
            // layout's default title remains.
            if (selectedItem!!.materialFreeField1 != null && selectedItem!!.materialFreeField1 != "") {
                findViewById<TextView>(R.id.materialDetailFreeField1).text =
                    selectedItem!!.materialFreeField1
                findViewById<LinearLayout>(R.id.materialDetailFreeField1Container).visibility =
                    View.VISIBLE
                val freeField = Helper.getCustomField(this, "MaterialFreeField1")
                if (freeField != null)
                    findViewById<TextView>(R.id.materialDetailFreeField1Title).text = freeField
            }

            if (selectedItem!!.materialFreeField2 != null && selectedItem!!.materialFreeField2 != "") {
                findViewById<TextView>(R.id.materialDetailFreeField2).text =
                    selectedItem!!.materialFreeField2
                findViewById<LinearLayout>(R.id.materialDetailFreeField2Container).visibility =
                    View.VISIBLE
                findViewById<View>(R.id.lineFF2).visibility = View.VISIBLE

                val freeField = Helper.getCustomField(this, "MaterialFreeField2")
                if (freeField != null)
                    findViewById<TextView>(R.id.materialDetailFreeField2Title).text = freeField
            }

            if (selectedItem!!.materialFreeField3 != null && selectedItem!!.materialFreeField3 != "") {
                findViewById<TextView>(R.id.materialDetailFreeField3).text =
                    selectedItem!!.materialFreeField3

                findViewById<LinearLayout>(R.id.materialDetailFreeField3Container).visibility =
                    View.VISIBLE
                findViewById<View>(R.id.lineFF3).visibility = View.VISIBLE

                val freeField = Helper.getCustomField(this, "MaterialFreeField3")
                if (freeField != null)
                    findViewById<TextView>(R.id.materialDetailFreeField3Title).text = freeField
            }

            if (selectedItem!!.materialFreeField4 != null && selectedItem!!.materialFreeField4 != "") {
                findViewById<TextView>(R.id.materialDetailFreeField4).text =
                    selectedItem!!.materialFreeField4

                findViewById<LinearLayout>(R.id.materialDetailFreeField4Container).visibility =
                    View.VISIBLE
                findViewById<View>(R.id.lineFF4).visibility = View.VISIBLE

                val freeField = Helper.getCustomField(this, "MaterialFreeField4")
                if (freeField != null)
                    findViewById<TextView>(R.id.materialDetailFreeField4Title).text = freeField
            }

            if (selectedItem!!.materialFreeField5 != null && selectedItem!!.materialFreeField5 != "") {
                findViewById<TextView>(R.id.materialDetailFreeField5).text =
                    selectedItem!!.materialFreeField5

                findViewById<LinearLayout>(R.id.materialDetailFreeField5Container).visibility =
                    View.VISIBLE
                findViewById<View>(R.id.lineFF5).visibility = View.VISIBLE

                val freeField = Helper.getCustomField(this, "MaterialFreeField5")
                if (freeField != null)
                    findViewById<TextView>(R.id.materialDetailFreeField5Title).text = freeField
            }
        }
    }

    /**
     * An empty code returns "" without touching the database. Otherwise all warehouses are loaded
     * and scanned in order, skipping null entries. The first warehouse whose code matches gives
     * "code - description". If nothing matches, the result is "".
     */
    private fun getWarehouseNameByCode(warehouseCode: String): String {
        if (warehouseCode != "") {
            val warehouses = DatabaseHelper.getAllWarehouses(
                this,
                MicroOrm()
            )
            for (warehouse in warehouses) {
                if (warehouse != null && warehouse.code == warehouseCode) {
                    return "${warehouse.code} - ${warehouse.description}"
                }
            }
        }
        return ""
    }
}
