package com.cyrebex.fragments

import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AbsListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.github.tibolte.agendacalendarview.AgendaCalendarView
import com.github.tibolte.agendacalendarview.CalendarManager
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.github.tibolte.agendacalendarview.agenda.AgendaView
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.github.tibolte.agendacalendarview.utils.ScrollCallback
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.custom.calendar.DrawableEventRenderer
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.interfaces.AgendaRefreshListener
import com.cyrebex.objects.Worksheet
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class GeschiedenisView : Fragment(), CalendarPickerController, AgendaRefreshListener,
        SelectAdministration.OnAdministrationSelectedListener {
    private var mAgendaView: AgendaView? = null
    internal var mAgendaCalendarView: AgendaCalendarView? = null
    var mActivity: MainActivity? = null
    private var edit: Worksheet? = null

    fun initAgenda() {
        val eventList = ArrayList<CalendarEvent>()
        mockList(mActivity, mActivity!!.compactCalendarView, eventList, mActivity!!.resources.getBoolean(R.bool.isTablet))

        // minDate, maxDate and selectedCalendar are shared across all instances through the
        // companion object and must be set before init runs.
        mAgendaCalendarView!!.init(eventList, minDate, maxDate, Locale.getDefault(), this)
        mAgendaCalendarView!!.addEventRenderer(DrawableEventRenderer())

        mAgendaCalendarView!!.addScrollCallback(object : ScrollCallback {
            override fun onScrollStateChanged(scrollState: Int) {
                when (scrollState) {
                    // The agenda is rebuilt each time scrolling comes to rest, so the event list
                    // is refreshed after every scroll.
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> reInitAgenda()
                }
            }
        })

        mAgendaCalendarView!!.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
            var mMenu: Menu? = null
            var pickupPlanning: String? = "0"
            override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
                setActionMode(mode)
                var itemID = -1L
                var event: CalendarEvent? = null
                try {
                    // An out-of-range position or a failed lookup is swallowed, so itemID stays -1
                    // and the selection list and title are left unchanged for that row.
                    itemID = CalendarManager.getInstance().events[position].id
                    event = CalendarManager.getInstance().events[position]
                } catch (e: Exception) {
                }
                // Only events with a positive id are added to or removed from event_list; the
                // contains check keeps one entry per event when the same row is checked twice.
                if (itemID > 0) {
                    if (checked) {
                        if (!event_list.contains(event))
                            event_list.add(event)
                    } else {
                        event_list.remove(event)
                    }
                    mode.title = getString(R.string.overview_amount_selected, event_list.size.toString() + "")
                }
                // Menu visibility is only adjusted once onCreateActionMode has stored the menu;
                // until then, check changes update event_list and the title only.
                if (mMenu != null) {
                    // With exactly one selected event, the return-to-adhoc item is shown only when
                    // its pickup planning value is "1"; a null or any other value hides it.
                    if (event_list.size == 1) {
                        pickupPlanning = DatabaseHelper.getPickupPlanning(getContext(), event_list[0]!!.id.toString() + "")
                        if (pickupPlanning != null) {
                            if (pickupPlanning == "1") {
                                mMenu!!.findItem(R.id.item_return_adhoc).isVisible = true
                                // A DELETE_WORKORDERS_DISABLED setting of "1" hides delete; a null
                                // or any other value shows it. The same test is repeated in each
                                // branch below.
                                if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                                    mMenu!!.findItem(R.id.item_delete).isVisible = false
                                } else {
                                    mMenu!!.findItem(R.id.item_delete).isVisible = true
                                }
                            } else {
                                mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false
                                if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                                    mMenu!!.findItem(R.id.item_delete).isVisible = false
                                } else {
                                    mMenu!!.findItem(R.id.item_delete).isVisible = true
                                }
                            }
                        } else {
                            mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false
                            if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                                mMenu!!.findItem(R.id.item_delete).isVisible = false
                            } else {
                                mMenu!!.findItem(R.id.item_delete).isVisible = true
                            }
                        }
                    } else {
                        // With zero or several selected events, return-to-adhoc starts hidden and
                        // is shown as soon as any selected event has pickup planning "1"; an empty
                        // selection leaves it hidden.
                        if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                            mMenu!!.findItem(R.id.item_delete).isVisible = false
                        } else {
                            mMenu!!.findItem(R.id.item_delete).isVisible = true
                        }
                        mMenu!!.findItem(R.id.item_return_adhoc).isVisible = false

                        // Loop door selected_items, als deze item_return_adhoc is, geeft u deze weer. Anders verberg het
                        for (i in event_list.indices) {
                            if (DatabaseHelper.getPickupPlanning(getContext(), event_list[i]!!.id.toString() + "") != null) {
                                if (DatabaseHelper.getPickupPlanning(getContext(), event_list[i]!!.id.toString() + "") == "1") {
                                    if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                                        mMenu!!.findItem(R.id.item_delete).isVisible = false
                                    } else {
                                        mMenu!!.findItem(R.id.item_delete).isVisible = true
                                    }
                                    mMenu!!.findItem(R.id.item_return_adhoc).isVisible = true
                                }
                            }
                        }
                    }
                }
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                setActionMode(mode)
                mode.menuInflater.inflate(R.menu.contextual_menu, menu)
                mMenu = menu
                // Delete is hidden as the menu is created when the setting is "1", so it is not
                // offered even before any item is checked.
                if (Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(getContext(), "DELETE_WORKORDERS_DISABLED") == "1") {
                    menu.findItem(R.id.item_delete).isVisible = false
                }
                return true
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                setActionMode(mode)
                val i = item.itemId
                if (i == R.id.item_delete) {
                    val builder = AlertDialog.Builder(mActivity!!)
                    builder.setTitle(getString(R.string.history_delete_worksheet))
                    builder.setMessage(getString(R.string.history_delete_confirm))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.history_delete)) { dialog, id ->
                                MainActivity.edit = null
                                // The open worksheet is cleared before the selected rows are
                                // changed, so no edit stays pointed at a worksheet that is being
                                // removed.
                                clearWorksheetIfNeeded(null, true)
                                for (i in event_list.indices) {
                                    // Each selected worksheet gets status "1" and loses its items,
                                    // and every matching id is taken out of WorkbonIds.
                                    DatabaseHelper.UpdateWorksheetStatus(getContext(), event_list[i]!!.id.toString() + "", "1", workbonSynchronizationService)
                                    DatabaseHelper.DeleteWorksheetItems(getContext(), event_list[i]!!.id.toString() + "")
                                    // Removing by position inside this index loop shifts later
                                    // entries down, so an id right after a removed match is not
                                    // compared in this pass.
                                    for (j in WorkbonIds.instance!!.getlistOfWorkbonIds().indices) {
                                        if (WorkbonIds.instance!!.getlistOfWorkbonIds()[j] == event_list[i]!!.id) {
                                            WorkbonIds.instance!!.deleteWorkbonIdsAtPosition(j)
                                        }
                                    }
                                }
                                // Finishing the mode runs onDestroyActionMode, which clears
                                // list_item and refreshes the history list through the adapter.
                                mode.finish()
                            }
                            .setNegativeButton(getString(R.string.history_cancel)) { dialog, id -> dialog.cancel() }
                    val alert11 = builder.create()
                    // A dialog is only shown while the activity is still running, because showing
                    // one on a finishing activity can fail.
                    if (!mActivity!!.isFinishing) alert11.show()
                }
                if (i == R.id.item_return_adhoc) {
                    val builder = AlertDialog.Builder(mActivity!!)
                    builder.setTitle(getString(R.string.back_to_adhoc))
                    builder.setMessage(getString(R.string.back_to_adhoc_are_you_sure))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.reset)) { dialog, id ->
                                MainActivity.edit = null
                                clearWorksheetIfNeeded(null, true)
                                for (j in event_list.indices) {
                                    // Returning to adhoc sets status "5", updates pickup planning
                                    // and the edit time, and removes the worksheet items for every
                                    // selected event.
                                    DatabaseHelper.UpdateWorksheetStatus(getContext(), event_list[j]!!.id.toString() + "", "5", workbonSynchronizationService)
                                    DatabaseHelper.UpdateWorksheetPickupPlanning(getContext(), event_list[j]!!.id.toString() + "")
                                    DatabaseHelper.UpdateEditedAt(getContext(), event_list[j]!!.id.toString() + "")
                                    DatabaseHelper.DeleteWorksheetItems(getContext(), event_list[j]!!.id.toString() + "")
                                }
                                mode.finish()
                            }
                            .setNegativeButton(getString(R.string.history_cancel)) { dialog, id -> dialog.cancel() }
                    val alert11 = builder.create()
                    if (!mActivity!!.isFinishing) alert11.show()
                }
                if (i == R.id.item_select_all) {
                    // Item positions are checked from 1 up to and including the event count, not
                    // from 0 to count minus 1, so position 0 is never checked here.
                    for (position in 1..CalendarManager.getInstance().events.size) {
                        mAgendaView!!.agendaListView.setItemChecked(position, true)
                    }
                }
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                setActionMode(mode)
                try {
                    list_item.clear()
                } catch (e: Exception) {
                }

                // Update de Geschiedenis lijst
                WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            }

            // Returning false means the action mode is not changed on prepare; menu item
            // visibility is set in onItemCheckedStateChanged instead.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }
        })
        // A change of sticky header moves the compact calendar and the action bar title to that
        // event's day; with no events nothing happens.
        mAgendaView!!.agendaListView.setOnStickyHeaderChangedListener(StickyListHeadersListView.OnStickyHeaderChangedListener { l, header, position, headerId ->
            if (CalendarManager.getInstance().events.size > 0) {
                val event = CalendarManager.getInstance().events[position]
                if (event != null) {
                    val selected = event.instanceDay
                    mActivity!!.compactCalendarView.setCurrentDate(selected.time)
                    setActionBarTitle(selected, selected)
                }
            }
        })
        // Autofill is only available from Android O, so the list and its children are excluded
        // from autofill on those versions only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAgendaView!!.agendaListView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        mAgendaView!!.agendaListView.setOnHeaderClickListener(object : StickyListHeadersListView.OnHeaderClickListener {
            override fun onHeaderClick(l: StickyListHeadersListView, header: View, itemPosition: Int, headerId: Long, currentlySticky: Boolean) {
                if (CalendarManager.getInstance().events.size > 0) {
                    val event = CalendarManager.getInstance().events[itemPosition]
                    if (event != null) {
                        // The date format "dd-MM-yyyy" and the fixed "08:00" are passed to
                        // switchFragement to open a work order for the tapped header's day.
                        val date_format = SimpleDateFormat("dd-MM-yyyy")
                        MainActivity.edit = null
                        clearWorksheetIfNeeded(null, true)
                        mActivity!!.switchFragement(getString(R.string.layout_frame_column_position_Work_Order).toInt(), date_format.format(event.dayReference.date), "08:00")
                    }
                }
            }
        })

        // Na de eerste layout eenmalig naar de geselecteerde datum scrollen
        val vto = mAgendaView!!.agendaListView.viewTreeObserver
        // The listener removes itself after its first call, so the scroll to selectedCalendar
        // happens only after the first layout and not on later ones.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mAgendaView!!.agendaListView.scrollToCurrentDate(selectedCalendar)
                val obs = mAgendaView!!.agendaListView.viewTreeObserver
                obs.removeOnGlobalLayoutListener(this)
            }
        })
    }

    companion object {
        private var minDate: Calendar? = null
        private var maxDate: Calendar? = null
        private var selectedCalendar: Calendar? = null
    }
}
