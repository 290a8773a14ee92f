/*
 * Gives the work-order column settings screen its columns. The offered list is the TableListRow
 * table list without the shadowplanned column, plus two project columns. The stored selection
 * comes from the default table config with shadowplanned removed, and saving writes back to that
 * config.
 */
package com.cyrebex.fragments.settings

import android.content.Context
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.TableListRow

/**
 * Columns of the work-order list (TableListRows). As in WerkbonnenFilter, "shadowplanned" is not
 * offered, and project name and description are offered as extra columns.
 */
class SettingsWorkorderFieldsFragment : SettingsColumnFieldsFragment() {
    override val titleRes = R.string.settings_workorder_fields_title

    override fun availableColumns(context: Context): List<TableListRow> = workorderColumns(context)

    /**
     * Filtering the stored list as well keeps a shadowplanned column saved earlier out of the
     * chosen columns, since availableColumns never offers it.
     */
    override fun savedColumns(context: Context): List<TableListRow> =
        MainActivity.helper.getDefaultTableConfig(context).filter { it.rawDatabaseName != "shadowplanned" }

    override fun saveColumns(columns: List<TableListRow>) = MainActivity.helper.setDefaultTableConfig(columns)

    companion object {
        // The two work-table project columns are appended after the filtered table list, so they
        // always end it.
        fun workorderColumns(context: Context): List<TableListRow> =
            TableListRow.getTableList(context).filter { it.rawDatabaseName != "shadowplanned" } + listOf(
                TableListRow("work", "projectName", context.getString(R.string.projectName)),
                TableListRow("work", "projectDescription", context.getString(R.string.project_description))
            )
    }
}
