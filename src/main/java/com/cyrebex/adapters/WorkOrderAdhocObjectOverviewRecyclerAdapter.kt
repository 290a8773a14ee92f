/*
 * Binds a list of Worksheet records to RecyclerView rows for ad hoc work orders. Each row shows an
 * optional date header, start and end times, a customer title, a claim button, a status-coloured
 * bar and a subtitle built from configured fields. onBindViewHolder does all the binding: it
 * compares the row's work date with the row above, using the same patterns as formatHeaderDate. It
 * then fills the title from the sheet or from a database lookup and walks the holder's subtitle
 * configuration to join labelled field values. The claim button is the only click path, because
 * each row's item view is disabled, and setOnItemClickListener has to be called before the first
 * holder is created.
 */
package com.cyrebex.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.TableListRow
import com.cyrebex.objects.Worksheet

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import org.chalup.microorm.MicroOrm

/**
 * The worksheets are held by reference and are not sorted here, so rows with equal work dates
 * share one header only when they sit next to each other in this list.
 */
class WorkOrderAdhocObjectOverviewRecyclerAdapter(
    private val context: Context,
    private val workOrders: MutableList<Worksheet>,
) : RecyclerView.Adapter<WorkOrderAdhocObjectOverviewRecyclerAdapter.ViewHolder>() {

    /**
     * Read in onCreateViewHolder and handed to every new holder; if setOnItemClickListener has not
     * run by then, reading this lateinit property throws UninitializedPropertyAccessException.
     * Replacing it later does not reach holders already created, because each holder keeps the
     * listener it was built with.
     */
    private lateinit var clickListener: onItemClickListener
    /**
     * Holds the formatted date of the row above the one being bound. It is recomputed on every
     * bind, so a row shows a header only when its date differs from the row above it.
     */
    private var lastDateHeader: String = ""

    /**
     * Callback for a claim press; position is the holder's adapter position at the moment of the
     * click, which can be RecyclerView.NO_POSITION while the row is being removed.
     */
    interface onItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Must run before the RecyclerView asks for its first holder, because onCreateViewHolder
     * passes the current listener into each holder it builds.
     */
    fun setOnItemClickListener(listener: onItemClickListener) {
        clickListener = listener
    }

    /**
     * Caches the row's child views once per inflated layout so binds do not search the view tree
     * again; the listener is captured only by the claim button's click handler.
     */
    inner class ViewHolder(view: View, val context: Context, listener: onItemClickListener) :
        RecyclerView.ViewHolder(view) {
        val worksheetTitle = view.findViewById<TextView>(R.id.worksheetTitle)
        /**
         * The subtitle text built in onBindViewHolder goes into the view with id
         * worksheetDescription.
         */
        val worksheetSubTitle = view.findViewById<TextView>(R.id.worksheetDescription)
        val startTime = view.findViewById<TextView>(R.id.startTime)
        val endTime = view.findViewById<TextView>(R.id.endTime)
        val statusBar = view.findViewById<LinearLayout>(R.id.statusBar)
        val headerTextView = view.findViewById<TextView>(R.id.tvHeader)
        val headerTotalDay = view.findViewById<TextView>(R.id.tvTotalDay)
        /**
         * Snapshot of the header's colour state list as inflated, so a recycled holder that was
         * tinted for today can be set back to the layout's own colours.
         */
        val headerDefaultColors = headerTextView.textColors
        /**
         * Fetched once per holder when it is created, not on each bind; the order of its entries
         * decides the order of parts in the subtitle, and an empty list means onBindViewHolder
         * leaves the subtitle untouched.
         */
        val subtitleList: List<TableListRow> = MainActivity.helper.getDefaultAgendaConfig(view.context)
        val claimBtn: Button = view.findViewById(R.id.claimAdhocBtn)
        /**
         * Original button drawable, kept because setBackgroundColor replaces it with a plain
         * colour; onBindViewHolder puts it back for unclaimed sheets.
         */
        val claimBackground = claimBtn.background


        init {
            // Disabling the row view means taps on the row itself do nothing, so the claim button
            // is the only input a row accepts.
            this.itemView.isEnabled = false

            // The button is updated before the callback so the row reads as claimed at once; the
            // sheet's own claimed field is not changed here, so unless the listener updates it, a
            // later rebind sets the button back from that field.
            claimBtn.setOnClickListener {
                view.findViewById<Button>(R.id.claimAdhocBtn).isEnabled = false
                itemView.isEnabled = false
                view.findViewById<Button>(R.id.claimAdhocBtn).text = context.resources.getString(R.string.claimed)
                view.findViewById<Button>(R.id.claimAdhocBtn).setBackgroundColor(context.resources.getColor(R.color.dark_grey_color))
                // Reports the current adapter position rather than a captured index, so the
                // listener gets the right row even after insertions or removals above it.
                listener.onItemClick(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): WorkOrderAdhocObjectOverviewRecyclerAdapter.ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself; passing parent still
        // lets the layout params from the item layout apply.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.scan_object_workorder_adhoc_overview_item, parent, false)
        return ViewHolder(
            view,
            context,
            clickListener
        )
    }

    /**
     * Counts straight from the backing list, so any change to it, including one made through
     * getItems, must be followed by a notify call on this adapter.
     */
    override fun getItemCount(): Int {
        return workOrders.size
    }

    override fun onBindViewHolder(
        holder: WorkOrderAdhocObjectOverviewRecyclerAdapter.ViewHolder,
        position: Int
    ) {
        // The header logic runs only when there is a work date. Otherwise the header views are
        // hidden.
        if(workOrders[position].workDate.toString() != "") {
            // Uses the previous row's date, not the last header actually shown, so binding rows in
            // any scroll order gives the same result. Example: at position 0 this is "", which
            // sends the bind to the else branch and always shows a header. At position 4 it is the
            // formatted date of position 3, and position 4 hides its header if the two dates
            // match.
            lastDateHeader = if (position > 0) formatHeaderDate(workOrders[position - 1].workDate) else ""

            // An empty lastDateHeader means there is no dated row above. In that case the else
            // branch shows the header without comparing.
            if (lastDateHeader != "") {
                // The parse and format steps below repeat in the else branch with the same
                // patterns, so both branches produce header text in one shape.
                val targetDate = workOrders[position].workDate
                // The stored work date must be in dashed day-month-year form. The parsed Date is
                // reformatted with the weekday and full month name so it can be compared with both
                // the previous row's header and today.
                val sdf = SimpleDateFormat("dd-MM-yyyy")
                val date = sdf.parse(targetDate.toString())
                val formatter = SimpleDateFormat("EEEE d MMMM yyyy")
                // Today's date is produced with the same pattern as the header, so the colour
                // check is a plain string comparison of two formatted values, both in the device's
                // default locale.
                val currentDate = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")
                )
                // Today's header is recoloured. Other dates get the default header colour.
                if (formatter.format(date) == currentDate) {
                    holder.headerTextView.setTextColor(ContextCompat.getColor(context, R.color.outsmart_secondary))
                } else {
                    // Set explicitly so a holder that was recoloured for today on an earlier bind
                    // returns to the inflated colours.
                    holder.headerTextView.setTextColor(holder.headerDefaultColors)
                }
                // Both strings come from the same pattern, so equal work dates on neighbouring
                // rows give equal text, and only the first of those rows shows a header and the
                // day total view.
                if (lastDateHeader != formatter.format(date)) {
                    // The text is set as well as the visibility, because a recycled holder may
                    // still carry another row's date.
                    holder.headerTextView.text = formatter.format(date)
                    holder.headerTextView.visibility = View.VISIBLE
                    holder.headerTotalDay.visibility = View.VISIBLE
                    // This records the date shown for this row.
                    lastDateHeader = formatter.format(date)
                } else {
                    holder.headerTextView.visibility = View.GONE
                    holder.headerTotalDay.visibility = View.GONE
                }
            } else {
                // Reached for the first row and whenever the row above has no work date; the
                // header is then shown unconditionally, after the same colour choice as above.
                val targetDate = workOrders[position].workDate
                val sdf = SimpleDateFormat("dd-MM-yyyy")
                val date = sdf.parse(targetDate.toString())
                val formatter = SimpleDateFormat("EEEE d MMMM yyyy")
                val currentDate = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")
                )
                if (formatter.format(date) == currentDate) {
                    holder.headerTextView.setTextColor(ContextCompat.getColor(context, R.color.outsmart_secondary))
                } else {
                    holder.headerTextView.setTextColor(holder.headerDefaultColors)
                }
                holder.headerTextView.text = formatter.format(date)
                holder.headerTextView.visibility = View.VISIBLE
                holder.headerTotalDay.visibility = View.VISIBLE
                // This records the date shown for this row.
                lastDateHeader = formatter.format(date)
            }
        } else {
            // Both header views are hidden together so a recycled holder does not keep the header
            // of the row it showed before.
            holder.headerTextView.visibility = View.GONE
            holder.headerTotalDay.visibility = View.GONE
        }

        // Times are set only when they are present. An absent time clears the view.
        if (workOrders[position].workTime.toString() != "") {
            holder.startTime.text = workOrders[position].workTime
        } else {
            holder.startTime.text = ""
        }
        if (workOrders[position].workEndTime.toString() != "") {
            holder.endTime.text = workOrders[position].workEndTime
        } else {
            holder.endTime.text = ""
        }

        // An empty customer name falls back to a database lookup keyed by the sheet's databaseId,
        // which runs during the bind each time. With no databaseId the let is skipped and the
        // title is set to null, which a TextView shows as empty.
        holder.worksheetTitle.text = if (workOrders[position].customerName != "") {
            workOrders[position].customerName
        } else workOrders[position].databaseId?.let { getCustomerName(it) }

        // A recycled holder may still show another sheet's claim, so the button follows this sheet.
        val claimed = workOrders[position].claimed == "1"
        holder.claimBtn.isEnabled = !claimed
        holder.claimBtn.text = context.getString(if (claimed) R.string.claimed else R.string.mw_adhoc_claim)
        // The saved drawable from the holder is put back for unclaimed sheets, because a grey
        // colour set for an earlier claimed sheet would otherwise stay on the reused button.
        if (claimed) holder.claimBtn.setBackgroundColor(context.resources.getColor(R.color.dark_grey_color)) else holder.claimBtn.background = holder.claimBackground

        // The status is asserted non-null here; the colour comes from getStatusBarColor, where
        // unknown values fall to its default colour.
        holder.statusBar.setBackgroundColor(getStatusBarColor(workOrders[position].status!!))

        if(holder.subtitleList.isNotEmpty()){
            // Each matched field that has a value adds "label: value, " in the order of the
            // configuration list. Fields that are null or empty add nothing, and configured names
            // not listed in the when are ignored.
            var subtitleText = ""
            holder.subtitleList.forEach { row ->
                Log.d("dbNaam", row.rawDatabaseName)
                when (row.rawDatabaseName) {
                    "status" -> {
                        // Status is the one built-in field whose value is passed through
                        // getStatusTranslation rather than shown as stored.
                        if (workOrders[position].status != null && workOrders[position].status != "") subtitleText += context.getString(
                            R.string.status
                        ) + ": " + getStatusTranslation(workOrders[position].status!!) + ", "
                    }
                    "debtorno" -> {
                        if (workOrders[position].customerDebtorNr != null && workOrders[position].customerDebtorNr != "") subtitleText += context.getString(
                            R.string.debtornr
                        ) + ": " + workOrders[position].customerDebtorNr + ", "
                    }
                    "projectNr" -> {
                        if (workOrders[position].projectNr != null && workOrders[position].projectNr != "") subtitleText += context.getString(
                            R.string.projectnummer
                        ) + ": " + workOrders[position].projectNr + ", "
                    }
                    "workEndDate" -> {
                        if (workOrders[position].workEndDate != null && workOrders[position].workEndDate != "") subtitleText += context.getString(
                            R.string.tableWorkEnddate
                        ) + ": " + workOrders[position].workEndDate + ", "
                    }
                    "plaats" -> {
                        if (workOrders[position].customerCity != null && workOrders[position].customerCity != "") subtitleText += context.getString(
                            R.string.city
                        ) + ": " + workOrders[position].customerCity + ", "
                    }
                    "postcode" -> {
                        if (workOrders[position].customerZIP != null && workOrders[position].customerZIP != "") subtitleText += context.getString(
                            R.string.postcode
                        ) + ": " + workOrders[position].customerZIP + ", "
                    }
                    "telefoon" -> {
                        if (workOrders[position].customerPhone != null && workOrders[position].customerPhone != "") subtitleText += context.getString(
                            R.string.telefoon
                        ) + ": " + workOrders[position].customerPhone + ", "
                    }
                    "contactpersoon" -> {
                        if (workOrders[position].customerContactPerson != null && workOrders[position].customerContactPerson != "") subtitleText += context.getString(
                            R.string.contactpersoon
                        ) + ": " + workOrders[position].customerContactPerson + ", "
                    }
                    "creationDate" -> {
                        if (workOrders[position].creationDate != null && workOrders[position].creationDate != "") subtitleText += context.getString(
                            R.string.created_on ,workOrders[position].creationDate ) + " " +workOrders[position].creationDate + ", "
                    }
                    "workorderno" -> {
                        if (workOrders[position].workorderNo != null && workOrders[position].workorderNo != "") subtitleText += context.getString(
                            R.string.tableWorkorderNo
                        ) + ": " + workOrders[position].workorderNo + ", "
                    }
                    "orderNr" -> {
                        if (workOrders[position].orderNr != null && workOrders[position].orderNr != "") subtitleText += context.getString(
                            R.string.order_nr
                        ) + ": " + workOrders[position].orderNr + ", "
                    }
                    "email" -> {
                        if (workOrders[position].customerEmail != null && workOrders[position].customerEmail != "") subtitleText += context.getString(
                            R.string.email
                        ) + ": " + workOrders[position].customerEmail + ", "
                    }
                    "jobNr" -> {
                        if (workOrders[position].jobNr != null && workOrders[position].jobNr != "") subtitleText += context.getString(
                            R.string.jobNr
                        ) + ": " + workOrders[position].jobNr + ", "
                    }
                    "staat" -> {
                        if (workOrders[position].customerStreet != null && workOrders[position].customerStreet != "") subtitleText += context.getString(
                            R.string.street
                        ) + ": " + workOrders[position].customerStreet + ", "
                    }
                    "straatnr" -> {
                        if (workOrders[position].customerStreetNo != null && workOrders[position].customerStreetNo != "") subtitleText += context.getString(
                            R.string.streetno
                        ) + ": " + workOrders[position].customerStreetNo + ", "
                    }
                    "workDate" -> {
                        // Shows the stored work date as is, not the weekday form used for the
                        // header.
                        if (workOrders[position].workDate != null && workOrders[position].workDate != "") subtitleText += context.getString(
                            R.string.tableWorkdate
                        ) + ": " + workOrders[position].workDate + ", "
                    }
                    "workTime" -> {
                        if (workOrders[position].workTime != null && workOrders[position].workTime != "") subtitleText += context.getString(
                            R.string.tableWorktime
                        ) + ": " + workOrders[position].workTime + ", "
                    }
                    "workEndTime" -> {
                        if (workOrders[position].workEndTime != null && workOrders[position].workEndTime != "") subtitleText += context.getString(
                            R.string.tableWorkEndtime
                        ) + ": " + workOrders[position].workEndTime + ", "
                    }
                    "shortWorkDescription" -> {
                        if (workOrders[position].shortWorkDescription != null && workOrders[position].shortWorkDescription != "") subtitleText += context.getString(
                            R.string.ShortWorkDescription
                        ) + ": " + workOrders[position].shortWorkDescription + ", "
                    }
                    "workDescription" -> {
                        if (workOrders[position].workDescription != null && workOrders[position].workDescription != "") subtitleText += context.getString(
                            R.string.workdescription
                        ) + ": " + workOrders[position].workDescription + ", "
                    }
                    "comment" -> {
                        if (workOrders[position].comment != null && workOrders[position].comment != "") subtitleText += context.getString(
                            R.string.Comment
                        ) + ": " + workOrders[position].comment + ", "
                    }
                    "paymentMethod" -> {
                        if (workOrders[position].paymentMethod != null && workOrders[position].paymentMethod != "") subtitleText += context.getString(
                            R.string.payment_method
                        ) + ": " + workOrders[position].paymentMethod + ", "
                    }
                    "WorkStatus" -> {
                        if (workOrders[position].workStatus != null && workOrders[position].workStatus != "") subtitleText += context.getString(
                            R.string.workstatus
                        ) + ": " + workOrders[position].workStatus + ", "
                    }
                    "externProjectNr" -> {
                        if (workOrders[position].externProjectNr != null && workOrders[position].externProjectNr != "") subtitleText += context.getString(
                            R.string.external_project_number
                        ) + ": " + workOrders[position].externProjectNr + ", "
                    }
                    "typeOfWork" -> {
                        if (workOrders[position].typeOfWork != null && workOrders[position].typeOfWork != "") subtitleText += context.getString(
                            R.string.typewerkzaamheden
                        ) + ": " + workOrders[position].typeOfWork + ", "
                    }
                    "priorityCode" -> {
                        if (workOrders[position].priorityCode != null && workOrders[position].priorityCode != "") subtitleText += context.getString(
                            R.string.tablePriorityCode
                        ) + ": " + workOrders[position].priorityCode + ", "
                    }
                    "priorityMessage" -> {
                        if (workOrders[position].priorityMessage != null && workOrders[position].priorityMessage != "") subtitleText += context.getString(
                            R.string.tablePriorityMessage
                        ) + ": " + workOrders[position].priorityMessage + ", "
                    }
                    "InternalWorkDescription" -> {
                        if (workOrders[position].internalWorkdescription != null && workOrders[position].internalWorkdescription != "") subtitleText += context.getString(
                            R.string.tableInternalWorkDescription
                        ) + ": " + workOrders[position].internalWorkdescription + ", "
                    }
                    "WORKSHEET_EMAIL_BEDRIJF" -> {
                        // The two email fields join label and value with a single space, while the
                        // other built-in fields use a colon and a space.
                        if (workOrders[position].WORKSHEET_EMAIL_BEDRIJF != null && workOrders[position].WORKSHEET_EMAIL_BEDRIJF != "") subtitleText += context.getString(
                            R.string.emailbedrijf
                        ) + " " + workOrders[position].WORKSHEET_EMAIL_BEDRIJF + ", "
                    }
                    "WORKSHEET_EMAIL_ZELF" -> {
                        if (workOrders[position].WORKSHEET_EMAIL_ZELF != null && workOrders[position].WORKSHEET_EMAIL_ZELF != "") subtitleText += context.getString(
                            R.string.emailzelf
                        ) + " " + workOrders[position].WORKSHEET_EMAIL_ZELF + ", "
                    }
                    "freefield1" -> {
                        // Free fields take their label from the configuration row's prettyName
                        // instead of a string resource, because only the configuration names each
                        // numbered slot; freefield1 to freefield20 map one-to-one onto val_value_1
                        // to val_value_20.
                        if (workOrders[position].freeFields.val_value_1 != null && workOrders[position].freeFields.val_value_1 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_1 + ", "
                        }
                    }
                    "freefield2" -> {
                        if (workOrders[position].freeFields.val_value_2 != null && workOrders[position].freeFields.val_value_2 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_2 + ", "
                        }
                    }
                    "freefield3" -> {
                        if (workOrders[position].freeFields.val_value_3 != null && workOrders[position].freeFields.val_value_3 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_3 + ", "
                        }
                    }
                    "freefield4" -> {
                        if (workOrders[position].freeFields.val_value_4 != null && workOrders[position].freeFields.val_value_4 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_4 + ", "
                        }
                    }
                    "freefield5" -> {
                        if (workOrders[position].freeFields.val_value_5 != null && workOrders[position].freeFields.val_value_5 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_5 + ", "
                        }
                    }
                    "freefield6" -> {
                        if (workOrders[position].freeFields.val_value_6 != null && workOrders[position].freeFields.val_value_6 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_6 + ", "
                        }
                    }
                    "freefield7" -> {
                        if (workOrders[position].freeFields.val_value_7 != null && workOrders[position].freeFields.val_value_7 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_7 + ", "
                        }
                    }
                    "freefield8" -> {
                        if (workOrders[position].freeFields.val_value_8 != null && workOrders[position].freeFields.val_value_8 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_8 + ", "
                        }
                    }
                    "freefield9" -> {
                        if (workOrders[position].freeFields.val_value_9 != null && workOrders[position].freeFields.val_value_9 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_9 + ", "
                        }
                    }
                    "freefield10" -> {
                        if (workOrders[position].freeFields.val_value_10 != null && workOrders[position].freeFields.val_value_10 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_10 + ", "
                        }
                    }
                    "freefield11" -> {
                        if (workOrders[position].freeFields.val_value_11 != null && workOrders[position].freeFields.val_value_11 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_11 + ", "
                        }
                    }
                    "freefield12" -> {
                        if (workOrders[position].freeFields.val_value_12 != null && workOrders[position].freeFields.val_value_12 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_12 + ", "
                        }
                    }
                    "freefield13" -> {
                        if (workOrders[position].freeFields.val_value_13 != null && workOrders[position].freeFields.val_value_13 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_13 + ", "
                        }
                    }
                    "freefield14" -> {
                        if (workOrders[position].freeFields.val_value_14 != null && workOrders[position].freeFields.val_value_14 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_14 + ", "
                        }
                    }
                    "freefield15" -> {
                        if (workOrders[position].freeFields.val_value_15 != null && workOrders[position].freeFields.val_value_15 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_15 + ", "
                        }
                    }
                    "freefield16" -> {
                        if (workOrders[position].freeFields.val_value_16 != null && workOrders[position].freeFields.val_value_16 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_16 + ", "
                        }
                    }
                    "freefield17" -> {
                        if (workOrders[position].freeFields.val_value_17 != null && workOrders[position].freeFields.val_value_17 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_17 + ", "
                        }
                    }
                    "freefield18" -> {
                        if (workOrders[position].freeFields.val_value_18 != null && workOrders[position].freeFields.val_value_18 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_18 + ", "
                        }
                    }
                    "freefield19" -> {
                        if (workOrders[position].freeFields.val_value_19 != null && workOrders[position].freeFields.val_value_19 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_19 + ", "
                        }
                    }
                    "freefield20" -> {
                        if (workOrders[position].freeFields.val_value_20 != null && workOrders[position].freeFields.val_value_20 != "") {
                            subtitleText += row.prettyName + ": " + workOrders[position].freeFields.val_value_20 + ", "
                        }
                    }
                }

            }
            // Assigned only when the configuration list is non-empty; with an empty list this bind
            // does not set the subtitle view.
            holder.worksheetSubTitle.text = subtitleText
        }

    }

    /**
     * Formats a "dd-MM-yyyy" work date as a header, or returns "" when there is no date.
     */
    private fun formatHeaderDate(workDate: String?): String {
        // Uses the same two patterns as onBindViewHolder, so its result can be compared directly
        // with the headers built there; a date that does not match the dashed day-month-year form
        // makes parse throw ParseException.
        if (workDate.toString() == "") return ""
        val date = SimpleDateFormat("dd-MM-yyyy").parse(workDate.toString())
        return SimpleDateFormat("EEEE d MMMM yyyy").format(date)
    }

    /**
     * Creates a new MicroOrm for each call and passes it with the context to DatabaseHelper; a
     * null result becomes an empty string, so this method never returns null.
     */
    private fun getCustomerName(worksheetId: String): String {
        return DatabaseHelper.getCustomerNameByWorksheetId(context, MicroOrm(), worksheetId) ?: ""
    }

    private fun getStatusTranslation(status: String): String {
        // Maps the three known stored status values to localized strings; any other value is
        // returned unchanged, so new statuses still display, only untranslated.
        when (status) {
            "Bewaard" -> {
                return this.context.getString(R.string.cyrebex_adapter_status_value_bewaard)
            }
            "Verzonden" -> {
                return this.context.getString(R.string.cyrebex_adapter_status_value_verzonden)
            }
            "Klaargezet" -> {
                return this.context.getString(R.string.cyrebex_adapter_status_value_klaargezet)
            }
            else -> {
                return status
            }
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller's edits change what the adapter
     * shows and need a matching notify call.
     */
    fun getItems(): MutableList<Worksheet> {
        return workOrders
    }

    /*
     * Choose color of status bar
     */
    private fun getStatusBarColor(statusNr: String): Int {
        // Matches the same three status values as getStatusTranslation, so adding a status means
        // extending both, or the status gets a translation with the default colour, or the
        // reverse. Any unmatched value, including an empty string, gets the secondary colour.
        when (statusNr) {
            "Bewaard" -> {
                return ContextCompat.getColor(context, R.color.holo_orange_light)
            }
            "Verzonden" -> {
                return ContextCompat.getColor(context, R.color.holo_gray_light)
            }
            "Klaargezet" -> {
                return ContextCompat.getColor(context, R.color.holo_green_light)
            }
            else -> {
                return ContextCompat.getColor(context, R.color.outsmart_secondary)
            }
        }
    }
}
