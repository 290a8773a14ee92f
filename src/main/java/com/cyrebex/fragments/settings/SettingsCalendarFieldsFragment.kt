package com.cyrebex.fragments.settings

import android.content.Context
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.TableListRow

/**
 * Columns shown in the calendar (agenda) rows (TableListRowsAgenda); offers the same columns as
 * the work-order list.
 */
class SettingsCalendarFieldsFragment : SettingsColumnFieldsFragment() {
    override val titleRes = R.string.settings_calendar_fields_title

    override fun availableColumns(context: Context): List<TableListRow> =
        SettingsWorkorderFieldsFragment.workorderColumns(context)

    override fun savedColumns(context: Context): List<TableListRow> =
        MainActivity.helper.getDefaultAgendaConfig(context).filter { it.rawDatabaseName != "shadowplanned" }

    override fun saveColumns(columns: List<TableListRow>) = MainActivity.helper.setDefaultAgendaConfig(columns)
}
