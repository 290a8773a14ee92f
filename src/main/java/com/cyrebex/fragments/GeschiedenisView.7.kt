package com.cyrebex.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.github.tibolte.agendacalendarview.models.IDayItem
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.calendar.DrawableCalendarEvent
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.flowsteps.dialogs.MaterialsOverviewDialog
import com.cyrebex.interfaces.AgendaRefreshListener
import com.cyrebex.objects.Worksheet
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class GeschiedenisView : Fragment(), CalendarPickerController, AgendaRefreshListener, SelectAdministration.OnAdministrationSelectedListener {

    companion object {
        private var minDate: Calendar? = null
        private var maxDate: Calendar? = null
    }

    private var mActivity: MainActivity? = null

    private var filter = ""
    private var edit: Worksheet? = null

    private fun onAddressClicked(cyrebex: Worksheet?) {
        if (cyrebex != null) {
            val street: String

            // If street already ends with the house number it is not appended a second time, e.g.
            // street "Dorpsstraat 12" with streetno "12" stays "Dorpsstraat 12, zip city".
            if (cyrebex.klant.streetno != null && cyrebex.klant.streetno != "") {
                street =
                    if (cyrebex.klant.street.endsWith(cyrebex.klant.streetno, false)) {
                        ("${cyrebex.klant.street}, ${cyrebex.klant.zip} ${cyrebex.klant.city}")
                    } else {
                        ("${cyrebex.klant.street} ${cyrebex.klant.streetno}, ${cyrebex.klant.zip} ${cyrebex.klant.city}")
                    }
            } else {
                street = ("${cyrebex.klant.street}, ${cyrebex.klant.zip} ${cyrebex.klant.city}")
            }

            // street is never empty here since it always contains a comma, so whenever both
            // coordinates are present the user is asked to choose, and the coordinate-only branch
            // below is not reached.
            val intent: Intent =
                if (cyrebex.klant.latitude != "" && cyrebex.klant.longitude != "" && street != "") {
                    showNavigateToDialog(street, cyrebex)
                    return
                } else if (cyrebex.klant.latitude != "" && cyrebex.klant.longitude != "") {
                    val location = "${cyrebex.klant.latitude},${cyrebex.klant.longitude}"
                    Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$location"))
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$street"))
                }
            startActivity(intent)
        }
    }

    private fun showNavigateToDialog(straat: String, cyrebex: Worksheet): Boolean {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(requireActivity().getString(R.string.navigate_to))

        builder.setMessage(getString(R.string.navigate_choose_option_description))
            .setCancelable(true)
            .setPositiveButton(
                getString(R.string.to_geolocation)
            ) { _, _ ->
                val location = "${cyrebex.klant.latitude},${cyrebex.klant.longitude}"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$location")))
            }
            .setNegativeButton(
                getString(R.string.to_address)
            ) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$straat")))
            }

        val alert = builder.create()

        // Button colours can only be set once the dialog is shown, because getButton returns the
        // buttons only after that.
        alert.setOnShowListener {
            val color = ResourcesCompat.getColor(resources, R.color.holo_orange_light, null)
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
        }

        alert.show()

        return true
    }
    
    fun showWorksheetMaterials(id: Long, administration: String) {
        // The administration must be activated before reading, because the worksheet id is looked
        // up in the active administration's data.
        MainActivity.helper.setActiveAdministration(administration)

        val worksheet = DatabaseHelper.DatabaseToWorksheet(this.context, id.toInt())

        val materialsOverviewDialog = MaterialsOverviewDialog();

        materialsOverviewDialog.worksheet = worksheet!!;

        // Request code 129 lets this fragment recognise results from the materials dialog.
        materialsOverviewDialog.setTargetFragment(this, 129)
        materialsOverviewDialog.show(requireFragmentManager(), "MaterialsOverviewDialog")
        // Running pending transactions makes the dialog exist immediately, so its dialog can be
        // fetched on the next line.
        requireFragmentManager().executePendingTransactions()
        materialsOverviewDialog.dialog!!.setOnDismissListener { materialsOverviewDialog.dismiss() }
    }

    fun callWorksheet(id: Long, administration: String){
        MainActivity.helper.setActiveAdministration(administration)

        val worksheet = DatabaseHelper.DatabaseToWorksheet(this.context, id.toInt())

        try {
            // Nothing is dialled when the customer has no phone number; a missing dialer is
            // silently ignored.
            if (worksheet!!.klant.phone != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", worksheet.klant.phone, null)
                    )
                )
            }
        } catch (ex: ActivityNotFoundException) {
            // No application can handle this request.
        }
    }

    fun deleteWorksheet(worksheetId: Long, administration: String) {
        MainActivity.helper.setActiveAdministration(administration)

            val builder = AlertDialog.Builder(mActivity!!)
            builder.setTitle(getString(R.string.history_delete_worksheet))
            builder.setMessage(getString(R.string.history_delete_confirm))
                .setCancelable(false)

                .setPositiveButton(getString(R.string.history_delete)) { dialog, _ ->
                    var affectedRows = 0
                    try {
                        // The open worksheet is cleared before deletion only if needed, so the
                        // editor is not left pointing at a removed row.
                        clearWorksheetIfNeeded(worksheetId, force = false)
                        DatabaseHelper.deleteCyrebex(
                            mActivity!!.appContext,
                            worksheetId.toInt()
                        )
                        // Reaching this line means deletion did not throw; a failure leaves
                        // affectedRows at 0 and no toast is shown.
                        affectedRows = 1
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    when {
                        affectedRows == 1 -> {
                            ToastHelper.makeText(
                                this.context,
                                getString(R.string.workorder_deleted)
                            )
                                .show()
                        }
                        affectedRows > 1 -> {
                            ToastHelper.makeText(
                                this.context,
                                getString(R.string.workorders_deleted, "$affectedRows")
                            )
                                .show()
                        }
                    }
                    // The agenda is rebuilt after deleting or failing alike, so it matches the
                    // database.
                    initAgenda()
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.history_cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
            val alert = builder.create()
            // Showing a dialog on a finishing activity would fail, so it is skipped then.
            if (!mActivity!!.isFinishing) {
                alert.show()
            }
    }

    /**
     * Returns a SQL fragment to append to a WHERE clause and also stores it in filter; unknown
     * numbers give an empty filter.
     */
    private fun filterBy(filternumber: Int): String {
            when (filternumber) {
                1 -> {
                    //om in te plannen te zien
                    filter = " AND status = 'Klaargezet'"
                }
                2 -> {
                    //om bewaard te zien
                    filter = " AND status = 'Bewaard'"
                }
                3 -> {
                    filter = " AND ( status = 'Klaargezet' OR status = 'Bewaard' ) "
                }
                4 -> {
                    filter = " AND ( status = 'Verzonden' OR status = 'Afgehandeld' OR status = 'Compleet' ) "
                }
                5 -> {
                    // Today's date is formatted as dd-MM-yyyy so it matches how workDate is stored
                    // for this comparison.
                    val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
                    val c = Calendar.getInstance()
                    val formattedDate = simpleDateFormat.format(c.time)
                    filter = " AND workDate = '" + formattedDate + "'"
                }
                else -> {
                    filter = ""
                }
            }
        return filter
    }

    /**
     * Fills both the month view dots and the agenda list; eventList is appended to, not cleared,
     * so callers pass an empty list.
     */
    fun mockList(
        context: Context?,
        calendarView: CompactCalendarView?,
        eventList: MutableList<CalendarEvent>,
        isTablet: Boolean
    ) {
        val listToOpen: MutableList<CalendarEvent> = mutableListOf()
        var tempList: MutableList<CalendarEvent> = mutableListOf()
        val worksheets = context?.let {
            // minDate and maxDate must be set before this runs, or the non-null assertions throw.
            DatabaseHelper.getWorksheetsForPeriod(
                it,
                this,
                minDate!!,
                maxDate!!,
                isTablet
            )
        }
        // Worksheets whose shadowPlanned is neither "1" nor "0" fall into neither list and are
        // never shown.
        val shadoneddays = worksheets?.filter { it.shadowPlanned == "1" }
        val normaldays = worksheets?.filter { it.shadowPlanned == "0" }

        tempList.addAll(
            normaldays
                ?: listOf()
        ) //hier zijn worksheets dingen opslaan die in dezelfde tijd zijn geplanned

        // A shadow-planned worksheet replaces every normal worksheet on the same calendar day
        // (year, month and day of month compared), so that day shows only shadow-planned entries.
        shadoneddays?.forEach {
            //remove the ones that are planned on the same day if it's planned multiple times.
            tempList.removeAll { c ->
                it.startTime.get(Calendar.YEAR) == c.startTime.get(Calendar.YEAR)
                        && it.startTime.get(Calendar.MONTH) == c.startTime.get(Calendar.MONTH)
                        && it.startTime.get(Calendar.DAY_OF_MONTH) == c.startTime.get(Calendar.DAY_OF_MONTH)
            }
        }

        // Shadow-planned worksheets are added after the removal pass, so two shadow-planned
        // worksheets on one day both stay.
        tempList.addAll(
            shadoneddays ?: listOf()
        ) //add the shadow-planned ones.

        listToOpen.addAll(
            tempList
        ) //add potential worksheets to open

        var notes: List<CalendarEvent>? = context?.let { DatabaseHelper.getNotesToOverview(it) }
        val sixMonthsLater = incrementDateBySix(Date())
        val sixMonthsEarlier = decrementDateBySix(Date())

        // Only notes strictly inside six months before and after now are kept; a note exactly on
        // either bound is dropped.
        notes = notes?.filter { it.startTime.timeInMillis < sixMonthsLater!! && it.startTime.timeInMillis > sixMonthsEarlier!! }

        // Notes are added only when the tablet setting SHOW_NOTES is exactly "1".
        if(Helper.getTabletSetting(context, "SHOW_NOTES") != null && Helper.getTabletSetting(context, "SHOW_NOTES") == "1")
            if (notes != null && notes.isNotEmpty()) listToOpen.addAll(notes)


        if (calendarView != null) {

            calendarView.removeAllEvents()
            for (event in listToOpen) {
                // Every entry is cast to DrawableCalendarEvent, so an entry of another
                // CalendarEvent type throws here.
                if (!(event as DrawableCalendarEvent).isCompleted) {
                    // Dots are drawn only while the fragment is attached and the activity is not
                    // finishing, because the colour is read from the activity's resources.
                    if (isAdded && !mActivity!!.isFinishing) {
                        calendarView.addEvent(
                            Event(
                                ResourcesCompat.getColor(
                                    mActivity!!.resources,
                                    R.color.holo_orange_light,
                                    null
                                ),
                                event.startTime.timeInMillis,
                                "Some extra data that I want to store."
                            )
                        )
                    }
                }
            }
        }

        // The full list, completed entries included, goes to the agenda even though completed ones
        // get no dot in the month view.
        eventList.addAll(listToOpen)
    }

    private fun incrementDateBySix(date: Date): Long? {
        val cal = Calendar.getInstance(); // creates calendar
        cal.time = date; // sets calendar time/date
        // Calendar.add clamps the day to the month's end, e.g. 31 August plus six months gives 28
        // or 29 February.
        cal.add(Calendar.MONTH, 6); // adds six months
        return cal.timeInMillis;
    }

    private fun decrementDateBySix(date: Date): Long? {
        val cal = Calendar.getInstance(); // creates calendar
        cal.time = date; // sets calendar time/date
        cal.add(Calendar.MONTH, -6); // subtracts six months
        return cal.timeInMillis;
    }

    override fun onDaySelected(dayItem: IDayItem) {
        System.out.println("ScrolledToDateDay")
    }

    override fun onEventClick(event: CalendarEvent) {
        loading.show()
        val main = mActivity
        if(this.isAdded) {
            MainActivity.helper.setActiveAdministration(event.administration)

            // With no customers stored locally a full sync runs; otherwise a basic sync is enough
            // before opening the worksheet.
            if(DatabaseHelper.getKlantCount(context) == 0) {
                this.syncAllFromAdministration {
                    loading.hide()

                    // A positive id is an existing worksheet; any other id means an empty day was
                    // tapped and a new worksheet starts on that date at 08:00.
                    if (event.id.toInt() > 0) {

                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(this.context, event.id.toInt())
                        // When the local id no longer resolves, the worksheet is looked up again
                        // through its worksheetId; if that also fails the agenda is refreshed
                        // because the entry is stale.
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(this.context)
                            val lokaalId = DatabaseHelper.getDatabaseIdByWorksheetId(this.context, event.worksheetId)

                            if(lokaalId != null) {
                                MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(this.context, lokaalId.toInt())
                                if (MainActivity.edit != null)
                                    main!!.switchFragement(
                                        getString(R.string.layout_frame_column_position_Work_Order).toInt()
                                    )
                            } else {
                                //no local worksheet found, refresh the agenda.
                                this.refreshAgenda()
                            }
                        } else {
                            main!!.switchFragement(
                                getString(R.string.layout_frame_column_position_Work_Order).toInt()
                            )
                        }
                    } else {
                        // Clearing edit makes the worksheet screen start a new worksheet instead
                        // of reopening the last one.
                        MainActivity.edit = null

                        val dateFormatter = SimpleDateFormat("dd-MM-yyyy")
                        mActivity!!
                            .switchFragement(
                                getString(R.string.layout_frame_column_position_Work_Order).toInt(),
                                dateFormatter.format(event.dayReference.date), "08:00"
                            )
                    }
                }
            } else {
                this.syncBasicFromAdministration {
                    loading.hide()

                    if (event.id.toInt() > 0) {

                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(this.context, event.id.toInt())
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(this.context)
                            val lokaalId = DatabaseHelper.getDatabaseIdByWorksheetId(this.context, event.worksheetId)

                            if(lokaalId != null) {
                                MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(this.context, lokaalId.toInt())
                                if (MainActivity.edit != null)
                                    main!!.switchFragement(
                                        getString(R.string.layout_frame_column_position_Work_Order).toInt()
                                    )
                            } else {
                                //no local worksheet found, refresh the agenda.
                                this.refreshAgenda()
                            }
                        } else {
                            main!!.switchFragement(
                                getString(R.string.layout_frame_column_position_Work_Order).toInt()
                            )
                        }
                    } else {
                        MainActivity.edit = null

                        val dateFormatter = SimpleDateFormat("dd-MM-yyyy")
                        mActivity!!
                            .switchFragement(
                                getString(R.string.layout_frame_column_position_Work_Order).toInt(),
                                dateFormatter.format(event.dayReference.date), "08:00"
                            )
                    }
                }
            }
        }
    }
}
