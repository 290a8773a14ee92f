package com.cyrebex.fragments

import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.github.tibolte.agendacalendarview.CalendarPickerController
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.cyrebex.R
import com.cyrebex.activities.HistoryClientOverviewActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MainActivity.helper
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.asynctasks.FlagWorksheet
import com.cyrebex.asynctasks.ReturnPickupWorkorderFromList
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.LanguageConverter
import com.cyrebex.interfaces.AgendaRefreshListener
import com.cyrebex.objects.Worksheet

// Fragment that lists work orders and opens, browses, annotates and routes them.
class GeschiedenisView : Fragment(), CalendarPickerController,
    AgendaRefreshListener, SelectAdministration.OnAdministrationSelectedListener {

    private var mActivity: MainActivity? = null

    private var listview: PullToRefreshListView? = null

    private var selected: Int = 0
    private var edit: Worksheet? = null

    companion object

    fun initList() {
        // Clearing the adapter first forces the list to rebind even when the same shared adapter
        // instance is set again.
        listview!!.adapter = null
        listview!!.adapter = WerkbonnenAdapter.getInstance(mActivity)
        WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()

        // Without a connection the list still shows the local cursor but the account check and
        // auto refresh are skipped.
        if (!mActivity!!.checkInternet(false))
            return

        // The company id is treated as absent when it is null, empty or the literal text "null".
        if (helper.getBedrijfsID() == null || helper.getBedrijfsID() == "" || helper.getBedrijfsID() == "null") {
            val builder = AlertDialog.Builder(mActivity!!)
            val alert = getString(R.string.fragment_GeschiedenisView_no_web_account_link)
            val spannableString = SpannableString(alert)
            Linkify.addLinks(spannableString, Linkify.WEB_URLS)

            builder.setTitle(R.string.fragment_GeschiedenisView_not_linked)
            builder.setMessage(spannableString).setCancelable(false).setPositiveButton(
                getString(R.string.fragment_GeschiedenisView_webaccount_closed)
            ) { dialog, _ -> dialog.dismiss() }
            val alert11 = builder.create()
            // show() is skipped while the activity is finishing, but the message view is still
            // looked up; findViewById then finds nothing and the safe call below does nothing.
            if (!mActivity!!.isFinishing) alert11.show()

            // The message view only exists after show(); setting LinkMovementMethod makes the
            // linkified web address tappable.
            val textView = alert11.findViewById<TextView>(android.R.id.message)
            textView?.movementMethod = LinkMovementMethod.getInstance()
        } else if (helper.checkBoxAutoRefresh())
            // Auto refresh fetches orders with the first flag set only when the new agenda is not
            // in use.
            fetchOrderWithShadow(!Helper.useNewAgenda(mActivity), true)
    }

    fun clearWorksheetIfNeeded(databaseID: Any?, force: Boolean) {
        if (!force) {
            // Without force, the open worksheet is cleared only when its databaseId matches the
            // given id as a string; a null or empty databaseId never matches.
            if (MainActivity.edit != null && MainActivity.edit.databaseId != null && MainActivity.edit.databaseId.isNotEmpty()) {
                if (databaseID != null && MainActivity.edit.databaseId == databaseID.toString()) {
                    MainActivity.edit = null
                    Helper.clearWorksheet(mActivity)
                }
            }
        } else {
            MainActivity.edit = null
            Helper.clearWorksheet(mActivity)
        }

        // Flagging runs whether or not anything was cleared, as long as the id resolves to a
        // non-empty worksheet id.
        if (databaseID != null) {
            val worksheetID = DatabaseHelper.getDatabaseWorksheetIdByDatabaseId(mActivity, databaseID.toString())
            if (worksheetID != null && worksheetID.isNotEmpty())
                FlagWorksheet(mActivity, worksheetID).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
                )
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // DIALOG
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private fun setDialogInfo(popupView: View) {
        // The row at the selected position supplies the "_id" used to load the full worksheet; an
        // out-of-range selection returns no cursor and the !! throws.
        val item = WerkbonnenAdapter.getInstance(mActivity).getItem(selected) as Cursor?
        val rowID = item!!.getInt(item.getColumnIndex("_id"))

        val worksheet = DatabaseHelper.DatabaseToWorksheet(context, rowID)

        val customerContact = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_contactpersoon)
        val customer = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_klant)
        val client = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_opdrachtgever)
        val phone = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_telefoon)
        val typeOfWork = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_type_werkzaamheden)
        val workAddress = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_werkadres)
        val workDescription = popupView.findViewById<TextView>(R.id.cyrebex_dialog_popup_werkzaamheden)

        if (worksheet != null) {
            if (worksheet.klant != null) {
                customerContact.text = worksheet.klant.contact
                customer.text = worksheet.klant.name
                phone.text = worksheet.klant.phone
            }

            if (worksheet.opdrachtgever != null) {
                client.text = worksheet.opdrachtgever.name
            }

            val typeOfworkOriginalValue = LanguageConverter.getOrigValuesTypeOfWork(worksheet.typeOfWork)!!
            if (typeOfworkOriginalValue.isNotEmpty()) {
                // substring(9) drops the first nine characters of the original type-of-work value,
                // and the rest is looked up as a string resource name; getIdentifier returns 0
                // when no such name exists, and getString(0) then throws.
                val resource = resources.getIdentifier(
                    typeOfworkOriginalValue.substring(9), "string", requireActivity().packageName
                )
                typeOfWork.text = getString(resource)
            }

            // Any exception while reading the address, such as a missing klant, leaves the address
            // blank instead of failing the dialog.
            try {
                workAddress.text = worksheet.klant.street + " " + worksheet.klant.streetno
            } catch (ex: Exception) {
                workAddress.text = ""
            }
            workDescription.text = worksheet.workDescription
        }
    }

    private fun showWorksheetDialog() {
        val popupView = mActivity!!.layoutInflater.inflate(R.layout.cyrebex_dialog, null)
        setDialogInfo(popupView)

        val dialog = AlertDialog.Builder(mActivity!!)
        dialog.setTitle(getString(R.string.cyrebex_dialog_header))
        dialog.setView(popupView)

        dialog.setPositiveButton(getString(R.string.cyrebex_dialog_button_open), null)
        dialog.setNeutralButton(" < " + mActivity!!.getString(R.string.cyrebex_dialog_button_previous), null)
        dialog.setNegativeButton(mActivity!!.getString(R.string.cyrebex_dialog_button_next) + " > ", null)

        val alert = dialog.create()
        alert.show()
        // Listeners are attached after show() because AlertDialog buttons only exist once shown;
        // the null listeners passed to the builder keep Previous and Next from closing the dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            alert.dismiss()

            openWorksheet()
        }
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            val count = WerkbonnenAdapter.getInstance(mActivity).count

            // Next wraps from the last row back to row 0, so with 5 rows selected goes 4 -> 0.
            if (selected == count - 1)
                selected = 0
            else
                selected++

            if (count == 1)
                selected = 0

            setDialogInfo(popupView)
        }
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            val count = WerkbonnenAdapter.getInstance(mActivity).count

            // Previous wraps from row 0 to the last row, so with 5 rows selected goes 0 -> 4.
            if (selected == 0)
                selected = count - 1
            else
                selected--

            if (count == 1)
                selected = 0

            setDialogInfo(popupView)
        }
    }

    private fun openWorksheet() {
        // The activity is captured before the sync so the callback uses the same instance even if
        // the field changes meanwhile.
        val mainActivity: MainActivity? = mActivity
        val item = WerkbonnenAdapter.getInstance(mainActivity).getItem(selected) as Cursor?
        val rowID = item!!.getInt(item.getColumnIndex("_id"))

        if (isAdded) {
            getLoading().show()

            // With no customers stored locally a full sync runs first; otherwise only the basic
            // sync runs before the worksheet is opened.
            if (DatabaseHelper.getKlantCount(context) == 0) {
                syncAllFromAdministration {
                    getLoading().hide()
                    val context = this@GeschiedenisView
                    val context1 = mainActivity
                    // Only positive row ids are opened; a worksheet that can no longer be loaded
                    // is cleared and the agenda refreshed instead of switching fragments.
                    if (rowID > 0) {
                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context.context, rowID)
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(context.context)
                            context.refreshAgenda()
                        } else {
                            val position: String = context.getString(R.string.layout_frame_column_position_Work_Order)
                            // The target fragment position is stored as a string resource and
                            // parsed to an Int here.
                            context1!!.switchFragement(position.toInt())
                        }
                    }
                }
            } else {
                syncBasicFromAdministration {
                    getLoading().hide()
                    val context = this@GeschiedenisView
                    val context1 = mainActivity
                    if (rowID > 0) {
                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context.context, rowID)
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(context.context)
                            context.refreshAgenda()
                        } else {
                            val position: String = context.getString(R.string.layout_frame_column_position_Work_Order)
                            context1!!.switchFragement(position.toInt())
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // OPEN A WORKSHEET WITH ID
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheet(rowID: Long, administrationId: String) {
        val mActivity = mActivity
        if (isAdded) {
            // The administration is made active before the sync so the data loaded belongs to it.
            helper.setActiveAdministration(administrationId)
            getLoading().show()

            if (DatabaseHelper.getKlantCount(context) == 0) {
                syncAllFromAdministration {
                    getLoading().hide()
                    // The Long row id is narrowed to Int for the database lookup; values above
                    // Int.MAX_VALUE would wrap.
                    val rowID = rowID.toInt()
                    val context = this@GeschiedenisView
                    val context1 = mActivity
                    if (rowID > 0) {
                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context.context, rowID)
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(context.context)
                            context.refreshAgenda()
                        } else {
                            val position: String = context.getString(R.string.layout_frame_column_position_Work_Order)
                            context1!!.switchFragement(position.toInt())
                        }
                    }
                }
            }
            else {
                syncBasicFromAdministration {
                    getLoading().hide()
                    val rowID = rowID.toInt()
                    val context = this@GeschiedenisView
                    val context1 = mActivity
                    if (rowID > 0) {
                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context.context, rowID)
                        if (MainActivity.edit == null) {
                            Helper.clearWorksheet(context.context)
                            context.refreshAgenda()
                        } else {
                            val position: String = context.getString(R.string.layout_frame_column_position_Work_Order)
                            context1!!.switchFragement(position.toInt())
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN A WORKSHEET NOTES
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheetNotes(rowID: Long, administrationId: String) {
        // The active administration changes even when the fragment is not added and nothing else
        // happens.
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            val worksheet: Worksheet? = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val dialog = NotesFragment()
            // A row that does not load into a worksheet makes the !! throw before the notes dialog
            // opens.
            dialog.setWorksheetOrderNr(worksheet!!.orderNr)
            dialog.show(requireFragmentManager(), "NotesFragment")
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN A WORKSHEET DESCRIPTION
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheetDescription(id: Long, administrationId: String) {
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            val worksheet: Worksheet? = DatabaseHelper.DatabaseToWorksheet(context, id.toInt())

            val dialog = WorkDescriptionFragment()
            // A null worksheet is passed on as is when the row does not load.
            dialog.setWorksheet(worksheet)
            dialog.setFromMenu()
            dialog.show(requireFragmentManager(), "WorkDescriptionFragment")
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN AN INTERNAL WORKSHEET DESCRIPTION
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openInternalWorksheetDescription(rowID: Long, administrationId: String) {
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            val worksheet = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val dialog = InternalWorkDescriptionFragment()
            dialog.setWorksheet(worksheet)
            dialog.show(requireFragmentManager(), "WorkDescriptionFragment")
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN A WORKSHEET DOCUMENTS
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheetDocuments(rowID: Long, administrationId: String) {
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            // The documents screen reads the worksheet from MainActivity.edit, so it is set before
            // the activity starts.
            MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val dialogIntent = Intent(context, DocumentsOverviewDialog::class.java)
            dialogIntent.putExtra("fromCalendar", true)
            startActivity(dialogIntent)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// OPEN A WORKSHEET HISTORY
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun openWorksheetHistory(rowID: Long, administrationId: String) {
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            // The history screen reads its worksheet from MainActivity.edit, set just before.
            MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val dialogIntent = Intent(context, HistoryClientOverviewActivity::class.java)
            startActivity(dialogIntent)
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// SET BACK TO AD HOC
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun setBackToAdhoc(rowID: Long, administrationId: String) {
        helper.setActiveAdministration(administrationId)

        if (isAdded) {
            // The worksheet is stored in MainActivity.edit up front; the reset button reads it
            // later when tapped.
            MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(getString(R.string.back_to_adhoc))
            builder.setMessage(getString(R.string.back_to_adhoc_are_you_sure)).setCancelable(false).setPositiveButton(
                getString(R.string.reset)
            ) { _, _ ->
                if (MainActivity.edit != null)
                    // The return runs in the background, so the agenda refresh below can run
                    // before it finishes.
                    ReturnPickupWorkorderFromList(context!!, MainActivity.edit!!)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                refreshAgenda()
            }.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            val alert11 = builder.create()
            alert11.show()
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //// SHOW ROUTING
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    fun routeWorksheet(rowID: Long, administrationId: String) {
        helper.setActiveAdministration(administrationId)

        // Unlike the other actions, routing does not check isAdded before reading the worksheet.
        val worksheet = DatabaseHelper.DatabaseToWorksheet(context, rowID.toInt())

        onAddressClicked(worksheet)
    }
}
