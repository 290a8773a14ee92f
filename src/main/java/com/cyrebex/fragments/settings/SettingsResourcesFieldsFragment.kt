/*
 * Supplies the resource-row column settings screen with its three column sources: every column
 * TableListRow offers for materieel rows, the stored selection read through MainActivity.helper,
 * and a save that writes the chosen list back through the same helper.
 */
package com.cyrebex.fragments.settings

import android.content.Context
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.TableListRow

/**
 * Columns of the resource (materieel) rows (TableListRowsMaterieel).
 */
class SettingsResourcesFieldsFragment : SettingsColumnFieldsFragment() {
    override val titleRes = R.string.settings_resources_fields_title

    override fun availableColumns(context: Context): List<TableListRow> = TableListRow.getMaterieelTableList(context)

    override fun savedColumns(context: Context): List<TableListRow> = MainActivity.helper.getDefaultMaterieelConfig(context)

    override fun saveColumns(columns: List<TableListRow>) = MainActivity.helper.setDefaultMaterieelConfig(columns)
}
