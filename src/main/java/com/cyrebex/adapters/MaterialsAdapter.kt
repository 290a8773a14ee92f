/*
 * Binds each MaterialListItem to one row of the materiaal_row layout for a list view. getView
 * reuses recycled rows through a ViewHolder kept in the view tag. It then formats the row either
 * as a bold centered note or as a material with a rounded total, and applies the SHOW_PRICES
 * tablet setting after that choice. For material rows it builds the subtitle by walking the
 * holder's material configuration in order and appending one labelled value per recognised field
 * name. Warehouse codes are turned into display names with a database lookup, and whole quantities
 * are printed without decimals.
 */
package com.cyrebex.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.objects.TableListRow
import java.math.BigDecimal
import java.math.RoundingMode
import org.chalup.microorm.MicroOrm

/**
 * Items are read only by position; isFlow is fixed for the adapter's lifetime, so every row is
 * treated the same way for the arrow.
 */
class MaterialsAdapter(private val context: Context, val items: List<MaterialListItem>, private val isFlow: Boolean) : BaseAdapter()  {

    /**
     * Created once and used only when getView receives no recycled view to reuse.
     */
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        // Positions 0 to size-1 index straight into items in getItem and getView.
        return items.size
    }

    override fun getItem(position: Int): MaterialListItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // while leaving attaching to the list view.
            view = layoutInflater.inflate(R.layout.materiaal_row, parent, false)
            holder = ViewHolder(view)

            // Storing the holder in the tag lets later calls skip findViewById and the
            // configuration load done in the ViewHolder constructor.
            view.tag = holder
        } else {
            // A recycled view always came from the branch above, so its tag holds a ViewHolder.
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        if(isFlow){
            // The arrow is only ever hidden here; nothing in this adapter sets it visible again.
            holder.arrow.visibility = View.GONE
        }

        // Note rows show the note text centered and bold
        if (items[position].materialsNoteIndication == "1") {
            // The note is parsed as HTML in compact mode, so markup in the note text is rendered
            // rather than shown literally.
            holder.materialTitleBlock.text = Html.fromHtml(items[position].getNote(), Html.FROM_HTML_MODE_COMPACT)
            holder.materialTitleBlock.setTypeface(null, Typeface.BOLD)
            holder.materialTitleBlock.gravity = Gravity.CENTER_HORIZONTAL
            holder.materialOverviewSubtitle.visibility = View.GONE

            // Don't show a total for notes
            holder.materialTotal.visibility = View.GONE
        }
        else{
            // The unit follows the quantity
            holder.materialTitleBlock.text = items[position].getOmschrijving()+ ", " + items[position].getAantal().toString() + " " +  items[position].getUnit()
            // The total is the quantity times the unit price, computed as a double and then
            // rounded half-even to two decimals. For example, quantity 3.0 at price 1.25 gives
            // "3.75", and quantity 1 at price 0.125 gives "0.12".
            holder.materialTotal.text = BigDecimal(items[position].getAantal() * items[position].getPrijsstuk()).setScale(2, RoundingMode.HALF_EVEN).toString()
            // Typeface, gravity and visibility are set in both branches because a recycled row may
            // last have shown a note, or a material.
            holder.materialTitleBlock.setTypeface(null, Typeface.NORMAL)
            holder.materialTitleBlock.gravity = Gravity.LEFT
            holder.materialOverviewSubtitle.visibility = View.VISIBLE
            holder.materialTotal.visibility = View.VISIBLE
        }

        // Hide prices if indicated in settings, for notes as well as materials
        if(Helper.getTabletSetting(context, "SHOW_PRICES") != null && Helper.getTabletSetting(context, "SHOW_PRICES") == "0")
        {
            // This check runs after the branch above, so it overrides the VISIBLE set for material
            // rows. A missing (null) setting leaves prices shown.
            holder.materialTotal.visibility = View.GONE
        }


        // Build the subtitle from the configured material fields, in configured order
        if(items[position].materialsNoteIndication != "1") {
            // The configuration comes from the holder, loaded once when the row was inflated. When
            // it is empty, no subtitle text is assigned in this call.
            if (holder.materialList.isNotEmpty()) {
                // Each matched field appends "label: value, ", so a filled subtitle always ends
                // with ", ". For example, code A1 with quantity 2.0 gives "<code label>: A1,
                // <quantity label>: 2, ".
                var finalString = ""
                for (rowItem in holder.materialList) {
                    Log.d("dbNaam", rowItem.rawDatabaseName)
                    // The output order follows the configuration list. Names not listed below add
                    // nothing.
                    when (rowItem.rawDatabaseName) {
                        "code" -> {
                            if (rowItem.rawDatabaseName == "code") {
                                if (items[position].getCode() != null && items[position].getCode() != "") {
                                    finalString += context.getString(R.string.materiaalcode) + ": " + items[position].getCode() + ", "
                                }
                            }
                        }
                        "aantal" -> {
                            if (rowItem.rawDatabaseName == "aantal") {
                                if (items[position].getAantal().toString() != "") {
                                    // Quantities go through getCountFormatString, so 2.0 shows as
                                    // 2 and 2.5 stays 2.5.
                                    finalString += context.getString(R.string.aantal) + ": " + getCountFormatString(items[position].getAantal()) + ", "
                                }
                            }
                        }
                        "unit" -> {
                            if (rowItem.rawDatabaseName == "unit") {
                                if (items[position].getUnit() != null && items[position].getUnit() != "") {
                                    finalString += context.getString(R.string.eenheid) + ": " + items[position].getUnit() + ", "
                                }
                            }
                        }
                        "prijsstuk" -> {
                            if (rowItem.rawDatabaseName == "prijsstuk") {
                                // The unit price is left out under the same rule that hides the
                                // total: only when SHOW_PRICES is exactly "0".
                                if (Helper.getTabletSetting(context, "SHOW_PRICES") == null || Helper.getTabletSetting(context, "SHOW_PRICES") != "0") {
                                    if (items[position].getPrijsstuk().toString() != "") {
                                        // The price is appended as Double.toString, unrounded,
                                        // unlike the two-decimal total.
                                        finalString += context.getString(R.string.prijsstuk) + ": " + items[position].getPrijsstuk() + ", "
                                    }
                                }
                            }
                        }
                        "type" -> {
                            if (rowItem.rawDatabaseName == "type") {
                                if (items[position].materialType != null && items[position].materialType != "") {
                                    finalString += context.getString(R.string.material_type_hint) + ": " + items[position].materialType + ", "
                                }
                            }
                        }
                        "visibilityIndication" -> {
                            if (rowItem.rawDatabaseName == "visibilityIndication") {
                                if (items[position].materialVisibilityIndication != null && items[position].materialVisibilityIndication != "") {
                                    // A value of "1" is shown with the yes string; any other
                                    // non-empty value is shown with the no string.
                                    finalString += context.getString(R.string.material_visible) + ": " + if (items[position].materialVisibilityIndication == "1") {
                                        context.getString(R.string.provider_settings_yes)
                                    } else {
                                        context.getString(R.string.provider_settings_no)
                                    } + ", "
                                }
                            }
                        }
                        "isBillable" -> {
                            if (rowItem.rawDatabaseName == "isBillable") {
                                if (items[position].materialsBillableIndication != null && items[position].materialsBillableIndication != "") {
                                    // This uses the same yes/no mapping as the visibility field:
                                    // "1" shows as yes, any other non-empty value shows as no.
                                    finalString += context.getString(R.string.material_billable) + ": " + if (items[position].materialsBillableIndication == "1") {
                                        context.getString(R.string.provider_settings_yes)
                                    } else {
                                        context.getString(R.string.provider_settings_no)
                                    } + ", "
                                }
                            }
                        }
                        "freefield1" -> {
                            if (rowItem.rawDatabaseName == "freefield1") {
                                if (items[position].materialFreeField1 != null && items[position].materialFreeField1 != "") {
                                    // Free fields use the configured prettyName as their label,
                                    // instead of a string resource.
                                    finalString += rowItem.prettyName + ": " + items[position].materialFreeField1 + ", "
                                }
                            }
                        }
                        "freefield2" -> {
                            if (rowItem.rawDatabaseName == "freefield2") {
                                if (items[position].materialFreeField2 != null && items[position].materialFreeField2 != "") {
                                    finalString += rowItem.prettyName + ": " + items[position].materialFreeField2 + ", "
                                }
                            }
                        }
                        "freefield3" -> {
                            if (rowItem.rawDatabaseName == "freefield3") {
                                if (items[position].materialFreeField3 != null && items[position].materialFreeField3 != "") {
                                    finalString += rowItem.prettyName + ": " + items[position].materialFreeField3 + ", "
                                }
                            }
                        }
                        "freefield4" -> {
                            if (rowItem.rawDatabaseName == "freefield4") {
                                if (items[position].materialFreeField4 != null && items[position].materialFreeField4 != "") {
                                    finalString += rowItem.prettyName + ": " + items[position].materialFreeField4 + ", "
                                }
                            }
                        }
                        "freefield5" -> {
                            if (rowItem.rawDatabaseName == "freefield5") {
                                if (items[position].materialFreeField5 != null && items[position].materialFreeField5 != "") {
                                    finalString += rowItem.prettyName + ": " + items[position].materialFreeField5 + ", "
                                }
                            }
                        }
                        "warehousecode" -> {
                            if(rowItem.rawDatabaseName == "warehousecode"){
                                // The warehouse appears only when WAREHOUSE_ENABLED is exactly
                                // "1". The non-empty check before it makes the !! below hold.
                                if(Helper.getTabletSetting(context, "WAREHOUSE_ENABLED") != null && Helper.getTabletSetting(context, "WAREHOUSE_ENABLED") == "1"){
                                    if(items[position].materialWarehouseCode != null && items[position].materialWarehouseCode != "") {
                                        finalString += context.getString(R.string.tableWarehouse)+ ": " + getWarehouseNameByCode(items[position].materialWarehouseCode!!) + ", "
                                    }
                                }
                            }
                        }
                    }
                }


                // This is reached only for material rows that have a non-empty configuration.
                holder.materialOverviewSubtitle.text = finalString

            }
        }

        return view
    }

    /**
     * When showing a name in the UI returns the warehouse name that is shown to users (warehouse-code + description)
     */
    private fun getWarehouseNameByCode(code : String) : String{
        if(code != "") {
            // The warehouse list is read from the database on every call, which means once per row
            // that shows a warehouse. The scan returns the first entry whose code matches and
            // skips null entries. For example, code W1 with description Main gives "W1 - Main".
            val warehouses = DatabaseHelper.getAllWarehouses(context, MicroOrm())
            for (warehouse in warehouses) {
                if(warehouse != null) {
                    if (warehouse.getCode() == code) {
                        return warehouse.getCode() + " - " + warehouse.getDescription()
                    }
                }
            }
        }

        // If no code could be found just return the code as it is
        return code
    }


    /**
     * One holder exists per inflated row view. It caches that row's child views and the material
     * field configuration.
     */
    private class ViewHolder(view: View) {
        val materialTitleBlock: TextView = view.findViewById(R.id.materialTitleBlock)
        val materialTotal: TextView = view.findViewById(R.id.materialTotal)
        /**
         * The configuration is read once per holder through view.context, so a later configuration
         * change reaches only rows inflated after it.
         */
        val materialList: List<TableListRow> = MainActivity.helper.getDefaultMaterialConfig(view.context)
        val materialOverviewSubtitle: TextView = view.findViewById(R.id.materialOverviewSubTitle)
        val arrow: AppCompatImageView = view.findViewById(R.id.arrow)
    }

    /**
     * Formats whole quantities without decimals.
     */
    private fun getCountFormatString(aantal: Double):String{
        // A remainder of 0.0 after dividing by 1.0 marks a whole number, so 3.0 becomes "3"
        // through toInt, while 2.5 keeps "2.5".
        return if (aantal % 1.0 == 0.0) {
            aantal.toInt().toString()
        } else {
            aantal.toString()
        }
    }
}
