package com.cyrebex.data

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import androidx.core.content.ContextCompat
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.custom.calendar.DrawableCalendarEvent
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.objects.TableListRow
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

class DatabaseHelper : SQLiteOpenHelper {

    companion object {
        private var instance: DatabaseHelper? = null

        fun getWorksheetsForPeriod(context: Context, callback: GeschiedenisView?, begin: Calendar, end: Calendar, isTablet: Boolean): List<CalendarEvent> {
            // The account administrations are loaded before the active one is read. The value read
            // here is put back just before returning.
            MainActivity.helper.getAccountAdministrations(context)
            val activeAdmin = MainActivity.helper.getActiveAdministration()
            val eventList = mutableListOf<CalendarEvent>()
            val helper_ = getInstance(context)
            val db = helper_?.readableDatabase
            // Selecteer alle columns uit de tabellijst.
            var agendaSelectColumns = ""
            val fieldRows = TableListRow.getTableList(context)
            // The fields are joined with commas and no trailing comma. For example, rows a, b, c
            // give "a,b,c".
            for ((index, fieldRow) in fieldRows.withIndex()) {
                agendaSelectColumns += if (index == (fieldRows.size - 1)){
                    fieldRow.getSelectName()
                } else {
                    "${fieldRow.getSelectName()},"
                }
            }

            // The format must match the yyyy-MM-dd form rebuilt in SQL. Only the day part of begin
            // and end is used.
            val fmt = SimpleDateFormat("yyyy-MM-dd")

            // workDate is stored as dd-MM-yyyy text. substr positions 7–10, 4–5 and 1–2 rebuild it
            // as yyyy-MM-dd, so it compares correctly against the date() bounds, and both bounds
            // are inclusive. The inner joins keep only worksheets that have both a 'klant' row and
            // an 'opdrachtgever' row. The left join keeps worksheets with no free fields. Rows
            // whose changeEmployeeNr is NULL or empty are the only ones kept. GROUP BY work._id
            // collapses duplicate join rows to one per worksheet, and work._id stays column 0 for
            // the cursor.
            val Select22 = "SELECT work._id , *,  " +
                    agendaSelectColumns +
                    "  FROM  WORKSHEETS work  " +
                    "LEFT JOIN WORKSHEET_FREEFIELDS freefield ON work._id = freefield.worksheet_id  " +
                    " JOIN WORKSHEET_KLANTEN klant                  ON work._id = klant.worksheet_id   " +
                    "            AND klant.klanttype = 'klant'  JOIN WORKSHEET_KLANTEN opdrachtgever          ON work._id = opdrachtgever.worksheet_id     AND opdrachtgever.klanttype = 'opdrachtgever'  " +
                    "WHERE COALESCE(changeEmployeeNr,'') = ''" +
                    " AND strftime('%Y-%m-%d', substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2) ) " +
                    ">=  date( '" + fmt.format(begin.time) + "'" +
                    "  ) and " +
                    "strftime('%Y-%m-%d', substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' || substr( work.workDate, 1, 2) )" +
                    " <=  date( '" + fmt.format(end.time) + "')  " +
                    "group by   work._id " +
                    "ORDER BY  CAST(strftime('%s',strftime('%Y-%m-%d %H:%M',  substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2)   || ' ' || workTime)) as INT) ASC "

            val c = db?.rawQuery(
                Select22,
                null
            )
            val worksheetAgendaConfig = MainActivity.helper.getDefaultAgendaConfig(context)
            println(Select22)
            // Matches the stored dd-MM-yyyy date joined to the HH:mm time with a space.
            val dateformat: DateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")

            if (c != null) c.use { cursor ->

                while (c.moveToNext()) {
                    // Any exception drops only this row. It is logged and the loop moves on.
                    try {
                        val startDate: Calendar = Calendar.getInstance()
                        var endDate: Calendar = Calendar.getInstance()
                        // If the date or time is NULL (!! throws) or fails to parse, startDate
                        // keeps the current moment. The row is still shown.
                        try{
                            val wrkdate = c?.getString(c.getColumnIndex("workDate"))
                            val wrktime = c?.getString(c.getColumnIndex("workTime"))
                            startDate.time = dateformat.parse("${wrkdate!!} ${wrktime!!}")
                        } catch(e: Exception) { /* the time is invalid, but we still want to show something */  }
                        // A null from getString renders as the text "null" in this template. So a
                        // row with NULL end fields is not empty here; its parse fails, and the
                        // catch below applies the same work-type fallback.
                        val endDateTime = "${c.getString(c.getColumnIndex("workEndDate"))} ${c.getString(c.getColumnIndex("workEndTime"))}".trim { it <= ' ' }
                        if (endDateTime.isEmpty()){
                            // if we don't have an enddatetime then look up the worktype
                            // and its minutes, then add that to the starttime
                            val newTypeOfWork = c?.getString(c.getColumnIndex("typeOfWork"))
                            val items = Helper.getWorkTypes(context)
                            var minutesFromWorkType: Int = 0
                            // The last matching work type with non-zero minutes wins. Zero-minute
                            // entries are ignored.
                            for (item in items) {
                                if (item.name == newTypeOfWork) {
                                    if (item.minutes != 0) {
                                        minutesFromWorkType = item.minutes
                                    }
                                }
                            }
                            // Without minutes, the end is derived from the start alone, so the
                            // event has no duration beyond what cloneStartCalendar gives.
                            endDate = if (minutesFromWorkType != 0){
                                GeschiedenisView.cloneStartWithWorktypeMinutesCalendar(startDate, minutesFromWorkType)
                            } else {
                                GeschiedenisView.cloneStartCalendar(startDate)
                            }

                        } else {
                            // Fallback for an end date or time that does not fit dd-MM-yyyy HH:mm.
                            // It uses the same work-type lookup as the empty case.
                            try{
                                endDate.time = dateformat.parse(endDateTime)
                            } catch (e: Exception) {
                                val newTypeOfWork = c?.getString(c.getColumnIndex("typeOfWork"))
                                val items = Helper.getWorkTypes(context)
                                var minutesFromWorkType: Int = 0
                                for (item in items) {
                                    if (item.name == newTypeOfWork) {
                                        if (item.minutes != 0) {
                                            minutesFromWorkType = item.minutes
                                        }
                                    }
                                }
                                endDate = if (minutesFromWorkType != 0){
                                    GeschiedenisView.cloneStartWithWorktypeMinutesCalendar(startDate, minutesFromWorkType)
                                } else {
                                    GeschiedenisView.cloneStartCalendar(startDate)
                                }
                            }
                        }

                            // A NULL shadowplanned counts as "0". Only the exact value "1" marks a
                            // sheet as shadow-planned.
                            val shadowPlanned = c?.getString(c.getColumnIndex("shadowplanned")) ?: "0"
                            val clientName: String = c?.getString(c.getColumnIndex("klant_naam")) ?: ""
                             val workDate = c?.getString(c.getColumnIndex("workDate")) ?: ""
                            val workTime = c?.getString(c.getColumnIndex("workTime")) ?: ""
                            val workEndDate = c?.getString(c.getColumnIndex("workEndDate")) ?: ""
                            val workEndTime = c?.getString(c.getColumnIndex("workEndTime")) ?: ""
                            val shadowWorkDate = c?.getString(c.getColumnIndex("shadowWorkDate")) ?: ""
                            val shadowWorkTime = c?.getString(c.getColumnIndex("shadowWorkTime")) ?: ""
                            val shadowWorkEndDate = c?.getString(c.getColumnIndex("shadowWorkEndDate")) ?: ""
                            val shadowWorkEndTime = c?.getString(c.getColumnIndex("shadowWorkEndTime")) ?: ""
                            // Only shadow-planned events get a title. For all others the title is
                            // empty.
                            val title = if (shadowPlanned == "1") { "${c?.getString(c.getColumnIndex("workTime"))} ${c?.getString(c.getColumnIndex("klant_naam"))}" } else { "" }
                            val adres: String = "${c?.getString(c.getColumnIndex("klant_staat"))} " +
                                    "${c?.getString(c.getColumnIndex("klant_straatnr"))} " +
                                    "${c?.getString(c.getColumnIndex("klant_postcode"))} " +
                                    "${c?.getString(c.getColumnIndex("klant_plaats"))}"

                        var administration: String? = c?.getString(c.getColumnIndex("administration"))
                                val status: String? = c?.getString(c.getColumnIndex("status"))
                                val changed: String? = c?.getString(c.getColumnIndex("changed"))


                                // create a local description
                                // that is built locally (prettynames, etc)
                                var localDescription = ""
                                worksheetAgendaConfig.forEach{
                                    // Phones put each field on its own line. Tablets keep the
                                    // fields inline, joined with " -".
                                    var separator = "\n"
                                    if(isTablet){
                                        separator = " -"
                                    }
                                    var databaseName = it.combinedName

                                    var useProjectName = ""
                                    // Project name and description are not columns of their own.
                                    // They are read from projectNr, and the flag records that the
                                    // value still has to be resolved.
                                    if (databaseName == "work_projectName") {
                                        databaseName = "projectNr"
                                        useProjectName = "work_projectName"
                                    }
                                    var useProjectDescription = ""
                                    if (databaseName == "work_projectDescription") {
                                        databaseName = "projectNr"
                                        useProjectDescription = "work_projectDescription"
                                    }
                                    var data = c?.getString(c.getColumnIndex(databaseName))

                                    // The name checked here is the possibly remapped combinedName.
                                    // Status and completion values are replaced by their display
                                    // form before the empty check.
                                    if (databaseName == "work_status" || databaseName == "work_workcompleted"){
                                        data = WerkbonnenAdapter.performTransform(context, c, databaseName)
                                    }

                                    // NULL or empty values are skipped for every field, including
                                    // the else branch.
                                    if ((data != null) && (data.isNotEmpty())){
                                        // check the preferred treatment of the field
                                        when(it.databaseName) {
                                            "work.WorkResources" -> {
                                                // The literal "[]" means there are no entries, so
                                                // the field is left out.
                                                if (data != "[]") {
                                                    localDescription += "${it.prettyName}: ${getMaterieelList(
                                                        data,
                                                        context
                                                    )}" + separator
                                                }
                                            }
                                            "work.WorkObject" -> { if (data != "[]") {
                                                localDescription += "${it.prettyName}: ${getObjectList(data, context)}" + separator
                                            }
                                            }

                                            "work.administration" -> {
                                                if(data != ""){
                                                    localDescription += "${it.prettyName}: ${getAdministrationName(data, context)}" + separator
                                            }}

                                            "work.projectName" -> {
                                                // The lookup runs only when the value came from
                                                // projectNr. Otherwise the raw column text is shown.
                                                if(useProjectName != ""){
                                                    localDescription += "${it.prettyName}: ${getProjectName(data, context)}"  + separator
                                                } else {
                                                    localDescription += "${it.prettyName}: $data" + separator
                                                }}

                                            "work.projectDescription" -> {
                                                if(useProjectDescription != ""){
                                                    localDescription += "${it.prettyName}: ${getProjectDescription(data, context)}" + separator
                                                } else {
                                                    localDescription += "${it.prettyName}: $data" + separator
                                                }}

                                            "work.priorityCode", "work.priorityMessage",
                                            "freefield.freefield1", "freefield.freefield2",
                                            "freefield.freefield3", "freefield.freefield4",
                                            "freefield.freefield5", "freefield.freefield6",
                                            "freefield.freefield7", "freefield.freefield8",
                                            "freefield.freefield9", "freefield.freefield10",
                                            "freefield.freefield11", "freefield.freefield12",
                                            "freefield.freefield13", "freefield.freefield14",
                                            "freefield.freefield15", "freefield.freefield16",
                                            "freefield.freefield17", "freefield.freefield18",
                                            "freefield.freefield19", "freefield.freefield20",
                                            "freefield.freefield21", "freefield.freefield22",
                                            "freefield.freefield23", "freefield.freefield24",
                                            "freefield.freefield25", "freefield.freefield26",
                                            "freefield.freefield27", "freefield.freefield28",
                                            "freefield.freefield29", "freefield.freefield30",
                                            "freefield.freefield31", "freefield.freefield32",
                                            "freefield.freefield33", "freefield.freefield34",
                                            "freefield.freefield35", "freefield.freefield36",
                                            "freefield.freefield37", "freefield.freefield38",
                                            "freefield.freefield39", "freefield.freefield40",
                                            "freefield.freefield41", "freefield.freefield42",
                                            "freefield.freefield43", "freefield.freefield44",
                                            "freefield.freefield45", "freefield.freefield46",
                                            "freefield.freefield47", "freefield.freefield48",
                                            "freefield.freefield49", "freefield.freefield50" -> {
                                                if (data != "") {
                                                    localDescription += "${it.prettyName}: $data" + separator
                                                }
                                            }
                                            else -> {
                                                localDescription += "${it.prettyName}: $data" + separator
                                            }
                                        }
                                    }


                                }

                                // Each replace pass is non-overlapping, so a run of n newlines
                                // becomes ceil(n/2). Four passes shrink a run of up to 16 newlines
                                // (16, 8, 4, 2, 1) to a single newline.
                                localDescription = localDescription.replace("\n\n", "\n")
                                localDescription = localDescription.replace("\n\n", "\n")
                                localDescription = localDescription.replace("\n\n", "\n")
                            localDescription = localDescription.replace("\n\n", "\n")

                            // Only a trailing "\n" is targeted. On tablets the " -" separator is a
                            // different string and is not matched by this call.
                            localDescription = removeEnd(localDescription, "\n")

                            val description = localDescription
                            val worksheetId = c?.getString(c.getColumnIndex("worksheetid"))

                            val calendarEvent = DrawableCalendarEvent(
                                title,
                                description,
                                adres,
                                ContextCompat.getColor(context, R.color.holo_orange_light),
                                startDate,
                                endDate,
                                false,
                                clientName,
                                workDate,
                                workTime,
                                workEndDate,
                                workEndTime,
                                shadowWorkDate,
                                shadowWorkEndDate,
                                shadowWorkTime,
                                shadowWorkEndTime,
                                shadowPlanned,
                                administration,
                                worksheetId
                            )
                            println(startDate)

                            calendarEvent.setCallback(callback)
                            // Column 0 is work._id from the SELECT. toLong throws on a non-numeric
                            // value, and the row-level catch then drops the whole event.
                            calendarEvent.id = c.getString(0).toLong()

                            // defaults before the status is applied
                            calendarEvent.statusBackground = R.drawable.bg_klaargezet
                            calendarEvent.isShadowPlanned = (shadowPlanned == "1")
                            calendarEvent.completed = false

                            // color for special statuses shadow planned (light blue) or compleet/verzonden (grey)
                            if (shadowPlanned == "1") {
                                if ((status == "Compleet") || (status == "Verzonden")){
                                    calendarEvent.color = ContextCompat.getColor(context, R.color.holo_gray_light)
                                    calendarEvent.statusBackground = R.drawable.bg_compleet
                                } else {
                                    calendarEvent.color = ContextCompat.getColor(context, R.color.holo_blue_bright)
                                    calendarEvent.statusBackground = R.drawable.bg_shadowplanned
                                }
                            } else if (status == "Bewaard") {
                                calendarEvent.color = ContextCompat.getColor(context, R.color.holo_orange_light)
                                calendarEvent.statusBackground = R.drawable.bg_bewaard
                            } else if (status == "Klaargezet") {
                                calendarEvent.color = ContextCompat.getColor(context, R.color.holo_green_light)
                                calendarEvent.statusBackground = R.drawable.bg_klaargezet
                            } else {
                                if ((status == "Compleet") || (status == "Verzonden") || (status == "Afgehandeld")) {
                                    calendarEvent.color = ContextCompat.getColor(context, R.color.holo_gray_light)
                                    calendarEvent.statusBackground = R.drawable.bg_compleet
                                    calendarEvent.completed = true
                                }
                            }

                            // finaly create an explanation of the status
                            if ((status == "Opgehaald") || (status == "Klaargezet")) {
                                calendarEvent.statusText = context.resources.getString(R.string.cyrebex_klaargezet)
                            } else if (((status == "Compleet") || (status == "Verzonden") || (status == "Afgehandeld"))
                                && (changed == "0")) {
                                calendarEvent.statusText = context.resources.getString(R.string.status_sent)
                            }
                            else if (status == "Nog te verzenden") {
                                calendarEvent.statusText = context.resources.getString(R.string.status_will_be_sent)
                                calendarEvent.color = ContextCompat.getColor(context, R.color.holo_gray_light)
                                // Any value other than "1", including NULL, selects the changed
                                // background.
                                if (changed != "1"){
                                    calendarEvent.statusBackground = R.drawable.bg_compleet_and_changed
                                } else {
                                    calendarEvent.statusBackground = R.drawable.bg_compleet
                                }
                                calendarEvent.completed = true
                            } else if (status == "Nog te factureren") {
                                // This is literal text, not a string resource, so it is not
                                // translated.
                                calendarEvent.statusText = "Nog te factureren"
                                calendarEvent.color = ContextCompat.getColor(context, R.color.holo_gray_light)
                                calendarEvent.statusBackground = R.drawable.bg_compleet
                                calendarEvent.completed = true
                            }
                            else {
                                calendarEvent.statusText = context.resources.getString(R.string.status_saved)
                            }
                        eventList.add(calendarEvent)
                    } catch(e:Exception){
                        Log.d("ERROR", e.message.toString())
                    }
                }
            }
            // Restores the administration that was active before getAccountAdministrations ran.
            MainActivity.helper.setActiveAdministration(activeAdmin)
            return eventList
        }
    }


}
