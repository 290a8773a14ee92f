/*
 * Feeds the shared column screen with the material table list as its choices. It reads and writes
 * the material column setting through MainActivity.helper.
 */
package com.cyrebex.fragments.settings

import android.content.Context
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.TableListRow

/**
 * Columns of the material rows (TableListRowsMaterial).
 */
class SettingsMaterialsFieldsFragment : SettingsColumnFieldsFragment() {
    override val titleRes = R.string.settings_material_fields_title

    override fun availableColumns(context: Context): List<TableListRow> = TableListRow.getMaterialTableList(context)

    override fun savedColumns(context: Context): List<TableListRow> = MainActivity.helper.getDefaultMaterialConfig(context)

    override fun saveColumns(columns: List<TableListRow>) = MainActivity.helper.setDefaultMaterialConfig(columns)
}
