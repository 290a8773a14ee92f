package com.cyrebex.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.tibolte.agendacalendarview.AgendaCalendarView
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.github.tibolte.agendacalendarview.agenda.AgendaView
import com.github.tibolte.agendacalendarview.calendar.CalendarView
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.github.tibolte.agendacalendarview.models.DayItem
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.NewWorkOrderDialog
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.custom.OnWerkbonnenOverzichtClickListener
import com.cyrebex.custom.calendar.DrawableCalendarEvent
import com.cyrebex.data.Helper
import com.cyrebex.data.LanguageConverter
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.interfaces.AgendaRefreshListener
import com.cyrebex.objects.CompanyColor
import com.cyrebex.objects.Field
import com.cyrebex.objects.Worksheet
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class GeschiedenisView : Fragment(), CalendarPickerController, AgendaRefreshListener,
    SelectAdministration.OnAdministrationSelectedListener {

    companion object {
        private var minDate: Calendar? = null
        private var maxDate: Calendar? = null
        private var selectedCalendar: Calendar? = null
    } // Een static of gedeelde variabele tussen de Geschiedenis views

    var mAgendaCalendarView: AgendaCalendarView? = null
    private var edit: Worksheet? = null
    var settings: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var rotateOpen: Animation? = null
    private var rotateClose: Animation? = null
    private var fromBottom: Animation? = null
    private var toBottom: Animation? = null
    private var floatingSubMenuNewWorkorder: FloatingActionButton? = null
    private var floatingSubMenuObjectScan: FloatingActionButton? = null
    private var objectScanHintText: TextView? = null
    private var newWorkorderHintText: TextView? = null
    private var adminTest: TextView? = null
    private var GeschiedenisHeaderRow: LinearLayout? = null
    private var actionMode: ActionMode? = null
    private var mActivity: MainActivity? = null
    private var mCalendarView: CalendarView? = null
    private var mAgendaView: AgendaView? = null
    private var listview: PullToRefreshListView? = null
    var searchBar: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        saveInstanceState: Bundle?
    ): View? {
        val linearLayout = inflater.inflate(R.layout.geschiedenis_frame, container, false)
        mAgendaCalendarView =
            linearLayout.findViewById<View>(R.id.agenda_calendar_view) as AgendaCalendarView?
        mAgendaCalendarView?.enableCalenderView(false)
        // Floting indicator wordt niet gebruikt
        mAgendaCalendarView?.enableFloatingIndicator(false)

        mCalendarView = mAgendaCalendarView?.findViewById<View>(R.id.calendar_view) as CalendarView?
        mAgendaView = mAgendaCalendarView?.findViewById<View>(R.id.agenda_view) as AgendaView?

        if (minDate == null) {
            minDate = Calendar.getInstance()
            maxDate = Calendar.getInstance()
            minDate?.add(Calendar.MONTH, -1)
            maxDate?.add(Calendar.MONTH, 2)
            // The selected day starts as the moment of first creation and is shared with the date
            // range above.
            selectedCalendar = Calendar.getInstance()
        }

        searchBar = linearLayout.findViewById(R.id.searchWorkorderInput)
        setupSearchBar()

        // mActivity must already be set before onCreateView runs, or the !! throws here. The same
        // holds for every later mActivity!! in this method.
        val settings = mActivity!!.getSharedPreferences("MyPrefsFile", 0)
        this@GeschiedenisView.settings = settings
        // The editor comes from the same preferences file that is stored in the settings field.
        editor = this@GeschiedenisView.settings?.edit()

        initAgenda();

        // Animations
        rotateOpen = AnimationUtils.loadAnimation(context, R.anim.rotate_open_anim)
        rotateClose = AnimationUtils.loadAnimation(context, R.anim.rotate_close_anim)

        fromBottom = AnimationUtils.loadAnimation(context, R.anim.from_bottom_anim)
        toBottom = AnimationUtils.loadAnimation(context, R.anim.to_bottom_anim)

        // Theming of the day names and week rows applies only when a company color instance
        // exists. Otherwise the layout colors remain.
        if (CompanyColor.getInstance() != null) {
            if(mCalendarView != null) {
                mCalendarView?.findViewById<View>(R.id.cal_day_names)?.setBackgroundColor(CompanyColor.getInstance().appTheme)
            }
            if(mCalendarView != null) {
                mCalendarView?.findViewById<View>(R.id.list_week)?.setBackgroundColor(CompanyColor.getInstance().appTheme)
            }
        }

        // The listener on the activity's shared compact calendar is replaced each time this view
        // is created, so only the most recent instance receives day clicks and month scrolls.
        mActivity!!.compactCalendarView.setListener(object : CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date) {
                val newCal = Calendar.getInstance()
                newCal.time = dateClicked
                val dayItem = DayItem()
                dayItem.buildDayItemFromCal(newCal)
                // A bare event with empty text fields and id -1 is built around the clicked day.
                // Its start and end are the same Calendar, and its day reference points at the
                // clicked date.
                val item = DrawableCalendarEvent("", "", "", -1, newCal, newCal, false, "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "","") as CalendarEvent
                item.dayReference = dayItem
                item.instanceDay = newCal
                setActionBarTitle(newCal, newCal)
                // The agenda list is scrolled to the clicked day before reInitAgenda runs.
                if(mAgendaView != null) mAgendaView?.agendaListView?.scrollToCurrentDate(newCal)
                reInitAgenda()

            }

            override fun onMonthScroll(firstDayOfNewMonth: Date) {
                val newCal = Calendar.getInstance()
                newCal.time = firstDayOfNewMonth
                // Scrolling to another month only changes the second argument. The selected day
                // passed as the first stays as it was.
                setActionBarTitle(selectedCalendar, newCal)
            }
        })

        val menu = linearLayout.findViewById<View>(R.id.newWorkOrderButton) as FloatingActionButton
        floatingSubMenuObjectScan = linearLayout.findViewById(R.id.floatingSubMenuObjectScan)
        objectScanHintText = linearLayout.findViewById(R.id.objectScanHintText)
        floatingSubMenuNewWorkorder = linearLayout.findViewById(R.id.floatingSubMenuNewWorkorder)
        newWorkorderHintText = linearLayout.findViewById(R.id.newWorkorderHintText)

        adminTest = linearLayout.findViewById(R.id.adminTest)
        // The administration label stays hidden even when its text is filled in below.
        adminTest?.visibility = View.GONE

        // The label is filled only when an active administration is set and is not empty.
        if (MainActivity.helper.activeAdministration != null && MainActivity.helper.activeAdministration != "") {
            adminTest?.text = MainActivity.helper.activeAdministration
        }

        // Only the exact value "0" hides the new work order button and its hint. A missing setting
        // or any other value keeps both visible.
        if (Helper.getTabletSetting(context, "WORKSHEET_CREATION_ENABLED") != null && Helper.getTabletSetting(
                context,
                "WORKSHEET_CREATION_ENABLED"
            ) == "0") {
            floatingSubMenuNewWorkorder?.hide()
            newWorkorderHintText?.visibility = View.GONE
        }

        // Dit is de plus/menu knop van de agenda
        menu.setSafeOnClickListener {
            // MainActivity.edit is cleared before each floating action, so the screen that opens
            // next does not start from a previously edited worksheet.
            MainActivity.edit = null
            onFloatingMenuBtnClicked()
        }

        // Nieuw Cyrebex knop van de agenda
        floatingSubMenuNewWorkorder?.setSafeOnClickListener {
            MainActivity.edit = null
            val w = Intent(mActivity, NewWorkOrderDialog::class.java)
            w.putExtra("setToday", true)
            // The dialog is started with request code 1, and "setToday" tells it to prefill the
            // current date.
            startActivityForResult(w, 1)

            // Any active multi-select action mode is ended so list selection does not stay open
            // behind the new dialog.
            if (actionMode != null) {
                actionMode!!.finish()
            }
            // The floating menu handler runs after the action, as it does for the other
            // sub-buttons.
            onFloatingMenuBtnClicked()
        }

        // Object Scan knop van de agenda
        floatingSubMenuObjectScan?.setSafeOnClickListener {
            // The object scan flow also starts with no worksheet being edited.
            MainActivity.edit = null
            openCamera()
            onFloatingMenuBtnClicked()
        }

        // Lijst met alle werkbonnen
        listview = linearLayout
            .findViewById<View>(R.id.GeschiedenisList) as PullToRefreshListView?
        listview
            ?.refreshableView
            ?.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
        // Multiple choice modal mode together with this listener lets a long selection open an
        // action mode on the list.
        listview
            ?.refreshableView
            ?.setMultiChoiceModeListener(CyrebexMultiChoiceListener(this))
        // The adapter comes from getInstance and is shared with other users of it.
        // swapCyrebexCursor loads the current work orders into it.
        listview?.setAdapter(WerkbonnenAdapter.getInstance(mActivity))
        val werkbonnenAdapter = WerkbonnenAdapter.getInstance(
            mActivity
        )
        // Header columns follow the default table configuration, in its order.
        werkbonnenAdapter.swapCyrebexCursor()

        // Handles clicks on a work order in the list
        listview?.refreshableView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onCyrebexItemClick(this, parent, view, position, id) }

        // Refresh data on pull-to-refresh
        listview?.setOnRefreshListener { refreshView -> onListRefresh(this, refreshView) }

        // Here a missing setting counts the same as "0", so long-press deletion is on by default.
        // Only a value other than "0" turns it off.
        if (Helper.getTabletSetting(
                context,
                "DELETE_WORKORDERS_DISABLED"
            ) == null || Helper.getTabletSetting(
                context,
                "DELETE_WORKORDERS_DISABLED"
            ) == "0"
        ) {
            listview?.refreshableView
                ?.onItemLongClickListener = CyrebexLongClickListener(this)
        }
        // Header boven in de lijst met al de kolommen, de rij met alle kolompjes bovenaan de werkbonnenlijst
        GeschiedenisHeaderRow =
            linearLayout.findViewById<View>(R.id.GeschiedenisHeaderRow) as LinearLayout?
        val headerColumns = MainActivity.helper.getDefaultTableConfig(
            mActivity
        )
        // Width MATCH_PARENT with weight 1 gives each header column an equal share of the row.
        val buttonParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        for (headerColumn in headerColumns) {
            // The button is inflated without a parent so that the shared weighted buttonParams
            // given to addView set its layout.
            val headerBtn = inflater!!.inflate(R.layout.cyrebex_header_column, null, false) as Button
            headerBtn.setOnClickListener(
                OnWerkbonnenOverzichtClickListener(headerColumn, mActivity as FragmentActivity?)
            )
            // Translations van deze kolommen
            val dbName = headerColumn.databaseName
            // Free field columns are named "freefield.freefieldN". Their header text is matched on
            // the field order N against the field list; all other columns take a translated string
            // resource.
            if (dbName.startsWith("freefield")) {
                Helper.getFieldsForType(context, "WORKORDER")
                val fields = ArrayList<Field>()
                try {
                    if (fields.isNotEmpty()) {
                        for (field in fields) {
                            when (field.order) {
                                1 -> if (dbName == "freefield.freefield1") {
                                    headerBtn.text = field.name
                                }
                                2 -> if (dbName == "freefield.freefield2") {
                                    headerBtn.text = field.name
                                }
                                3 -> if (dbName == "freefield.freefield3") {
                                    headerBtn.text = field.name
                                }
                                4 -> if (dbName == "freefield.freefield4") {
                                    headerBtn.text = field.name
                                }
                                5 -> if (dbName == "freefield.freefield5") {
                                    headerBtn.text = field.name
                                }
                                6 -> if (dbName == "freefield.freefield6") {
                                    headerBtn.text = field.name
                                }
                                7 -> if (dbName == "freefield.freefield7") {
                                    headerBtn.text = field.name
                                }
                                8 -> if (dbName == "freefield.freefield8") {
                                    headerBtn.text = field.name
                                }
                                9 -> if (dbName == "freefield.freefield9") {
                                    headerBtn.text = field.name
                                }
                                10 -> if (dbName == "freefield.freefield10") {
                                    headerBtn.text = field.name
                                }
                                11 -> if (dbName == "freefield.freefield11") {
                                    headerBtn.text = field.name
                                }
                                12 -> if (dbName == "freefield.freefield12") {
                                    headerBtn.text = field.name
                                }
                                13 -> if (dbName == "freefield.freefield13") {
                                    headerBtn.text = field.name
                                }
                                14 -> if (dbName == "freefield.freefield14") {
                                    headerBtn.text = field.name
                                }
                                15 -> if (dbName == "freefield.freefield15") {
                                    headerBtn.text = field.name
                                }
                                16 -> if (dbName == "freefield.freefield16") {
                                    headerBtn.text = field.name
                                }
                                17 -> if (dbName == "freefield.freefield17") {
                                    headerBtn.text = field.name
                                }
                                18 -> if (dbName == "freefield.freefield18") {
                                    headerBtn.text = field.name
                                }
                                19 -> if (dbName == "freefield.freefield19") {
                                    headerBtn.text = field.name
                                }
                                20 -> if (dbName == "freefield.freefield20") {
                                    headerBtn.text = field.name
                                }
                                21 -> if (dbName == "freefield.freefield21") {
                                    headerBtn.text = field.name
                                }
                                22 -> if (dbName == "freefield.freefield22") {
                                    headerBtn.text = field.name
                                }
                                23 -> if (dbName == "freefield.freefield23") {
                                    headerBtn.text = field.name
                                }
                                24 -> if (dbName == "freefield.freefield24") {
                                    headerBtn.text = field.name
                                }
                                25 -> if (dbName == "freefield.freefield25") {
                                    headerBtn.text = field.name
                                }
                                26 -> if (dbName == "freefield.freefield26") {
                                    headerBtn.text = field.name
                                }
                                27 -> if (dbName == "freefield.freefield27") {
                                    headerBtn.text = field.name
                                }
                                28 -> if (dbName == "freefield.freefield28") {
                                    headerBtn.text = field.name
                                }
                                29 -> if (dbName == "freefield.freefield29") {
                                    headerBtn.text = field.name
                                }
                                30 -> if (dbName == "freefield.freefield30") {
                                    headerBtn.text = field.name
                                }
                                31 -> if (dbName == "freefield.freefield31") {
                                    headerBtn.text = field.name
                                }
                                32 -> if (dbName == "freefield.freefield32") {
                                    headerBtn.text = field.name
                                }
                                33 -> if (dbName == "freefield.freefield33") {
                                    headerBtn.text = field.name
                                }
                                34 -> if (dbName == "freefield.freefield34") {
                                    headerBtn.text = field.name
                                }
                                35 -> if (dbName == "freefield.freefield35") {
                                    headerBtn.text = field.name
                                }
                                36 -> if (dbName == "freefield.freefield36") {
                                    headerBtn.text = field.name
                                }
                                37 -> if (dbName == "freefield.freefield37") {
                                    headerBtn.text = field.name
                                }
                                38 -> if (dbName == "freefield.freefield38") {
                                    headerBtn.text = field.name
                                }
                                39 -> if (dbName == "freefield.freefield39") {
                                    headerBtn.text = field.name
                                }
                                40 -> if (dbName == "freefield.freefield40") {
                                    headerBtn.text = field.name
                                }
                                41 -> if (dbName == "freefield.freefield41") {
                                    headerBtn.text = field.name
                                }
                                42 -> if (dbName == "freefield.freefield42") {
                                    headerBtn.text = field.name
                                }
                                43 -> if (dbName == "freefield.freefield43") {
                                    headerBtn.text = field.name
                                }
                                44 -> if (dbName == "freefield.freefield44") {
                                    headerBtn.text = field.name
                                }
                                45 -> if (dbName == "freefield.freefield45") {
                                    headerBtn.text = field.name
                                }
                                46 -> if (dbName == "freefield.freefield46") {
                                    headerBtn.text = field.name
                                }
                                47 -> if (dbName == "freefield.freefield47") {
                                    headerBtn.text = field.name
                                }
                                48 -> if (dbName == "freefield.freefield48") {
                                    headerBtn.text = field.name
                                }
                                49 -> if (dbName == "freefield.freefield49") {
                                    headerBtn.text = field.name
                                }
                                50 -> if (dbName == "freefield.freefield50") {
                                    headerBtn.text = field.name
                                }
                                else -> headerBtn.setText(resources.getIdentifier(
                                    LanguageConverter.getOrigValuesGeschedenisHeader(dbName),
                                    "string",
                                    mActivity!!.packageName
                                ))
                            }
                        }
                    } else headerBtn.setText(resources.getIdentifier(
                        LanguageConverter.getOrigValuesGeschedenisHeader(dbName),
                        "string",
                        mActivity!!.packageName
                    ))
                } catch (e: Exception) {
                    // Errors while naming free field headers are logged and the button is still
                    // added to the row.
                    Log.d("ObjPartError", e.message!!)
                }
            } else try {
                // getIdentifier returns 0 when no string resource matches the converted name.
                // setText(0) then throws Resources.NotFoundException, which is caught below, and
                // the button keeps the text from its layout.
                headerBtn.setText(
                    resources.getIdentifier(
                        LanguageConverter.getOrigValuesGeschedenisHeader(dbName),
                        "string",
                        mActivity!!.packageName
                    )
                )
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
            GeschiedenisHeaderRow
                ?.addView(headerBtn, buttonParams)
        }

        // With the new agenda enabled, the calendar view is shown and the list container is
        // hidden. Otherwise both keep their layout visibility.
        if(Helper.useNewAgenda(mActivity)) {
            mAgendaCalendarView?.visibility = View.VISIBLE
            linearLayout.findViewById<View>(R.id.listContainer).visibility = View.GONE
        }
        return linearLayout
    }

}
