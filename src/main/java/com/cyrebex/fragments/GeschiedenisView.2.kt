package com.cyrebex.fragments

import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.ActionMode
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.github.tibolte.agendacalendarview.AgendaCalendarView
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.github.tibolte.agendacalendarview.agenda.AgendaView
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.cyrebex.R
import com.cyrebex.activities.AdHocMapActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.custom.CrashReporter
import com.cyrebex.data.Helper
import com.cyrebex.interfaces.AgendaRefreshListener
import com.cyrebex.objects.TableListRow
import java.util.Calendar

class GeschiedenisView : Fragment(), CalendarPickerController, AgendaRefreshListener,
    SelectAdministration.OnAdministrationSelectedListener {
    private var actionMode: ActionMode? = null
    private var mLastClickTime: Long = 0
    private var listview: PullToRefreshListView? = null
    var searchBar: EditText? = null

    var mActivity: MainActivity? = null
    var mAgendaCalendarView: AgendaCalendarView? = null
    private var mAgendaView: AgendaView? = null

    private fun setupSearchBar() {
        searchBar!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.toString() != "") {
                    val searchClause =
                        TableListRow.generateLikeClause(mActivity, s.toString())
                    // The search clause is appended directly after the current filter, so filter
                    // must end in a form that a LIKE clause can follow. An empty search falls back
                    // to the bare filter so that clearing the text restores the unfiltered list.
                    MainActivity.helper.setWhereClause(filter + searchClause)
                    WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
                } else {
                    MainActivity.helper.setWhereClause(filter)
                    WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
                }
            }
        })

        // In case there's already text in there when this is rendered for the first time.
        if (searchBar!!.text.toString() != "") {
            // This inner check repeats the outer one, so the else branch here can never run.
            if (searchBar!!.text != null && searchBar!!.text.toString() != "") {
                val searchClause =
                    TableListRow.generateLikeClause(mActivity, searchBar!!.text.toString())
                MainActivity.helper.setWhereClause(filter + searchClause)
                WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            } else {
                MainActivity.helper.setWhereClause(filter)
                WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            }
        }
    }

    var filter = ""

    private fun refreshView() {
        listview!!.setAdapter(WerkbonnenAdapter.getInstance(mActivity))
        if (mActivity!!.checkInternet(true)) {
            // A company ID that is null, empty or the literal text "null" all count as not linked,
            // and no orders are fetched. Instead the user gets a non-cancelable dialog with a
            // clickable web link.
            if (MainActivity.helper.bedrijfsID == null || MainActivity.helper.bedrijfsID == "" || MainActivity.helper.bedrijfsID == "null") {
                val builder = AlertDialog.Builder(mActivity!!)
                val message = SpannableString(getString(R.string.fragment_GeschiedenisView_no_web_account_link))
                Linkify.addLinks(message, Linkify.WEB_URLS)
                builder.setTitle(R.string.fragment_GeschiedenisView_not_linked)
                builder.setMessage(message).setCancelable(false)
                    .setPositiveButton(
                        getString(R.string.fragment_GeschiedenisView_webaccount_closed)
                    ) { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()
                // The dialog is only shown while the activity is not finishing, because showing a
                // dialog on a finishing activity can throw.
                if (!mActivity!!.isFinishing) {
                    alert.show()
                }
                // The message view only exists after show(), so the link movement method is set
                // afterwards. If the dialog was not shown, findViewById returns null and the safe
                // call skips it.
                val textView = alert.findViewById<TextView>(android.R.id.message)
                textView?.movementMethod = LinkMovementMethod.getInstance()
            } else {
                // The first argument is the inverse of the new-agenda setting, so it is true when
                // the list view is in use.
                fetchOrders(Helper.useNewAgenda(mActivity).not(), true)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_show_agenda,
            R.id.action_show_list -> {
                toggleAgendaView()
            }
            R.id.action_vernieuwen -> {
                // The icon animation starts before the debounce check, so even an ignored tap
                // still animates the refresh icon.
                if (item.icon != null && item.icon is Animatable) {
                    (item.icon as Animatable).start()
                }
                // Debounce: a second refresh tap within 1000 ms of the previous one is ignored.
                // The timestamp is still reset here, so repeated rapid taps keep extending the
                // blocked window until the user pauses for a full second.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    mLastClickTime = SystemClock.elapsedRealtime()
                    return false
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // The adapter is set again before fetching so the list shows the shared adapter
                // instance even when the fetch is skipped.
                listview!!.setAdapter(WerkbonnenAdapter.getInstance(mActivity))
                if (mActivity!!.checkInternet(true)) {
                    if (MainActivity.helper.bedrijfsID == null || MainActivity.helper.bedrijfsID == "" || MainActivity.helper.bedrijfsID == "null") {
                        val builder = AlertDialog.Builder(mActivity!!)
                        val message = SpannableString(
                            getString(R.string.fragment_GeschiedenisView_no_web_account_link)
                        )
                        Linkify.addLinks(message, Linkify.WEB_URLS)
                        builder.setTitle(R.string.fragment_GeschiedenisView_not_linked)
                        builder.setMessage(message).setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.fragment_GeschiedenisView_webaccount_closed)
                            ) { dialog, _ -> dialog.dismiss() }
                        val alert = builder.create()
                        if (!mActivity!!.isFinishing) {
                            alert.show()
                        }
                        val textView = alert.findViewById<TextView>(android.R.id.message)
                        textView?.movementMethod = LinkMovementMethod.getInstance()
                    } else {
                        fetchOrderWithShadow(
                            Helper.useNewAgenda(mActivity).not(), true
                        )
                    }
                }
                // Get lastupdate
                item.title = MainActivity.helper.laatstBijgewerkt
                return true
            }
            R.id.action_show_adhoc -> {
                startActivity(Intent(mActivity, AdHocMapActivity::class.java))
                actionMode?.finish()
            }
            R.id.action_show_today -> {
                // This resets the agenda window to run from one month before today to two months
                // after. For example, on 15 March the range is 15 February to 15 May. The view
                // then scrolls to today.
                minDate = Calendar.getInstance()
                maxDate = Calendar.getInstance()
                minDate?.add(Calendar.MONTH, -1)
                maxDate?.add(Calendar.MONTH, 2)
                val todayCal = Calendar.getInstance()
                selectedCalendar = todayCal
                setActionBarTitle(todayCal, todayCal)
                mAgendaView!!.agendaListView.scrollToCurrentDate(selectedCalendar)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun toggleAgendaView() {
        // The stored preference and both visibilities are flipped independently. They stay
        // consistent only if the calendar and the list container start in opposite states.
        Helper.setUseNewAgenda(mActivity, Helper.useNewAgenda(mActivity).not())
        mAgendaCalendarView!!.visibility = if (mAgendaCalendarView!!.visibility == View.GONE)
            View.VISIBLE
        else
            View.GONE
        requireView().findViewById<View>(R.id.listContainer).visibility =
            if (requireView().findViewById<View>(R.id.listContainer).visibility != View.GONE)
                View.GONE
            else
                View.VISIBLE

        // Force refresh of our options menu
        mActivity!!.supportInvalidateOptionsMenu()

        // If the action mode is enabled, cancel it.
        actionMode?.finish()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Collapsing the toolbar can throw. The failure is reported rather than rethrown so
            // that pausing the fragment never crashes.
            if (mActivity!!.isExpanded) {
                mActivity!!.collapseToolbar()
            }
        } catch (e: Exception) {
            val error_loc = this.javaClass.simpleName ?: ""
            val bedrijfsID: String = MainActivity.helper.bedrijfsID ?: ""
            val cyrebex: String = MainActivity.edit?.worksheet_id ?: ""
            val gebruiker = if (MainActivity.helper.authEmployee != null) {
                MainActivity.helper.authEmployee.number + " - " + MainActivity.helper.authEmployee.firstname + " " + MainActivity.helper.authEmployee.lastname
            } else {
                ""
            }
            CrashReporter.reportCustomCrash(
                loc = error_loc + "4",
                bedrijfsID = bedrijfsID,
                cyrebexID = cyrebex,
                gebruiker = gebruiker,
                error = e.message.toString()
            )
        }
    }

    /**
     * These dates live in the companion object, so they are shared by every instance of this view
     * and survive when the fragment is recreated.
     */
    companion object {
        private var selectedCalendar: Calendar? = null
        private var minDate: Calendar? = null
        private var maxDate: Calendar? = null
    }
}
