/*
 * Binds a nullable list of Worksheet rows into a RecyclerView. Each row shows its start and end
 * time, a customer name, a translated status with a coloured bar, and a subtitle built from
 * configured fields. Rows are grouped under day headers: onBindViewHolder compares each row's
 * workDate with the row above and shows the header only on the first row of a run, colouring it
 * differently when that day is today. Each ViewHolder loads the agenda field configuration once
 * when it is created, and every bind walks that list to join the non-empty fields into the
 * subtitle. setOnItemClickListener must be called before the RecyclerView creates its first
 * holder, because onCreateViewHolder reads the lateinit listener; taps then report the holder's
 * adapter position.
 */
package com.cyrebex.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
 * context is used for inflation, for string and colour resources and for the customer-name lookup.
 * workOrders may be null, which the adapter treats as an empty list.
 */
class WorkOrderObjectOverviewRecyclerAdapter(
    private val context: Context,
    val workOrders: List<Worksheet>?,
) : RecyclerView.Adapter<WorkOrderObjectOverviewRecyclerAdapter.ViewHolder>() {
    /**
     * Callback for taps on a row. position is the holder's adapterPosition at the moment of the
     * tap, so it indexes workOrders (or getItems()) as currently bound.
     */
    interface onItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Set only through setOnItemClickListener. Reading it in onCreateViewHolder before that call
     * throws UninitializedPropertyAccessException. Each holder keeps the listener it was created
     * with, so replacing this field later affects only holders created afterwards.
     */
    private lateinit var clickListener: onItemClickListener
    /**
     * Formatted date ("EEEE d MMMM yyyy") of the row above the one being bound. It is recomputed
     * on every bind, so a row shows a header only when its date differs from the row above it.
     */
    private var lastDateHeader: String = ""

    /**
     * Replaces the listener for holders created from now on; holders that already exist keep the
     * listener that was passed to them.
     */
    fun setOnItemClickListener(listener: onItemClickListener) {
        this.clickListener = listener
    }

    /**
     * Inflates one row without attaching it to parent, since RecyclerView attaches the view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(
            R.layout.scan_object_workorder_overview_item,
            parent,
            false
        )
        // The listener is read from the lateinit field here, so this is where an unset listener
        // fails. The holder gets the value the field has at this moment.
        return ViewHolder(v, context, clickListener)
    }

    /**
     * A null list yields zero rows, so no position is ever bound against a null list; the
     * workOrders!! uses in onBindViewHolder rely on this.
     */
    override fun getItemCount() = workOrders?.size ?: 0

    /**
     * Fills one recycled row. Header visibility, header colour and every text are set explicitly
     * in each branch, because a recycled holder keeps whatever the previous row left in it. The
     * bind reads only workOrders and position, so the result does not depend on the order in which
     * rows are bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Display Date Header (TableWorkDate) ------------------------------------------------------------------------------------------------------------------------------
        lastDateHeader = if (position > 0) SimpleDateFormat("EEEE d MMMM yyyy").format(SimpleDateFormat("dd-MM-yyyy").parse("${workOrders?.get(position - 1)?.workDate}")) else ""
        // Position 0 has no row above it, so lastDateHeader is empty and the else branch always
        // shows the header. Every workDate must be in dd-MM-yyyy form: a null workDate becomes the
        // text "null" in the template, and parse rejects that with a ParseException. Example: if
        // rows 3 and 4 carry the same workDate, binding row 4 formats row 3's date to the same
        // text and hides row 4's header.
        if (lastDateHeader != "") {
            // Date Header is already displayed, check if the current date is the same as the last date
            val dateFormatWork = SimpleDateFormat("dd-MM-yyyy")
            // The current row's date is parsed only so it can be re-formatted. Today is detected
            // by comparing two strings built with the same EEEE d MMMM yyyy pattern, one from
            // java.text and one from java.time, not by comparing dates.
            val dateWork = dateFormatWork.parse("${workOrders?.get(position)?.workDate}")

            val dateFormat = SimpleDateFormat("EEEE d MMMM yyyy")

            // Today's date, needed to check if this worksheet has the current date
            val currentDate =
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy"))

            // Set the color of the date header of the current date different
            if (dateFormat.format(dateWork) == currentDate) {
                // Today is recoloured; other dates get the default header colour back.
                holder.headerTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.outsmart_secondary
                    )
                )
            } else {
                // Restores the colour list captured from the layout when the holder was created.
                // Without this, a recycled holder that once showed today's header would keep the
                // highlight on another day.
                holder.headerTextView.setTextColor(holder.headerDefaultColors)
            }

            // A header is shown only when this row's formatted date differs from the row above
            // it. That relies on the rows being sorted by workDate.
            if (lastDateHeader != dateFormat.format(dateWork)) {
                // Date Header is not the same as last header. Display new date header
                holder.headerTextView.text = dateFormat.format(dateWork)
                lastDateHeader = dateFormat.format(dateWork)
                holder.headerTextView.visibility = View.VISIBLE
                // headerTotalDay is shown and hidden together with the header text, so the pair
                // appears only on the first row of each day.
                holder.headerTotalDay.visibility = View.VISIBLE
            } else {
                // Header is already displayed, hide this view
                holder.headerTextView.visibility = View.GONE
                // GONE rather than INVISIBLE, so rows after the first of a day take up no header
                // space.
                holder.headerTotalDay.visibility = View.GONE
            }
        } else {
            // No date header displayed yet
            val dateFormatWork = SimpleDateFormat("dd-MM-yyyy")

            // Same parse and the same dd-MM-yyyy precondition as the branch above. Here the header
            // is always shown, because no row is above this one.
            val dateWork = dateFormatWork.parse("${workOrders?.get(position)?.workDate}")

            val dateFormat = SimpleDateFormat("EEEE d MMMM yyyy")

            // Today's date, needed to check if this worksheet has the current date
            val currentDate =
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy"))

            // Set the color of the date header of the current date different
            if (dateFormat.format(dateWork) == currentDate) {
                // As above, other dates get the default header colour back.
                holder.headerTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.outsmart_secondary
                    )
                )
            } else {
                // Same reset as in the other branch. Row 0 can be bound into a holder that last
                // showed today's colour.
                holder.headerTextView.setTextColor(holder.headerDefaultColors)
            }

            // Set text and remember the last date header
            holder.headerTextView.text = dateFormat.format(dateWork)
            lastDateHeader = dateFormat.format(dateWork)
            holder.headerTextView.visibility = View.VISIBLE
            // Both header views are made visible explicitly, because a recycled holder may arrive
            // with them GONE from a later row of some day.
            holder.headerTotalDay.visibility = View.VISIBLE
        }
        // -------------------------------------------------------------------------------------  /Display Date Header

        // Display Start Time ----------------------------------------------------------------------------------------
        holder.startTime.text = workOrders?.get(position)?.workTime

        // --------------------------------------------------------------------------------------------  /Start Time

        // Display End Time ----------------------------------------------------------------------------------------
        holder.endTime.text = workOrders?.get(position)?.workEndTime

        // --------------------------------------------------------------------------------------------  /End Time

        // Display CustomerName ----------------------------------------------------------------------------------------
        holder.worksheetTitle.text =
            if (workOrders?.get(position)?.customerName != "") workOrders?.get(position)?.customerName else workOrders?.get(
                position
            )?.databaseId?.let {
                // Only an exactly empty customerName triggers the database lookup by databaseId. A
                // null customerName passes the != "" test and is assigned as is, and a null
                // databaseId skips the let. In both cases the title becomes null, which a TextView
                // shows as empty.
                getCustomerName(
                    it
                )
            }
        // ------------------------------------------------------------------------------------------  /Customer Name

        // Display Status ----------------------------------------------------------------------------------------
        holder.status.text = workOrders?.get(position)?.status?.let { getStatusTranslation(it) }
        // ---------------------------------------------------------------------------------------------  /Status

        // Display Status color ----------------------------------------------------------------------------------------
        holder.statusBar.setBackgroundColor(workOrders?.get(position)?.status?.let {
            // If status is null, let returns null and the !! throws a NullPointerException, so
            // every bound worksheet needs a non-null status. Unknown status strings fall through
            // to the default colour in getStatusBarColor.
            getStatusBarColor(
                it
            )
        }!!)
        // --------------------------------------------------------------------------------------  /Status color

        //region Display printabe rows ---------------------------------------------------------------------------------
        var subtitle: String = ""
        // The field list belongs to the holder and was loaded once when the holder was created.
        // With an empty list nothing below runs and worksheetSubTitle keeps the layout's text;
        // because the list is fixed per holder, such a holder never writes its subtitle.
        if (holder.subtitleList.size > 0) {
            // Entries are visited in list order, so the configuration's order is the order of the
            // parts in the subtitle. Each matched field adds "label: value, " only when its value
            // is neither null nor empty; names with no branch add nothing. Example: configured
            // rows jobNr, comment and freefield1 (prettyName P), on a worksheet with jobNr J, an
            // empty comment and val_value_1 V, give "<jobNr label>: J, P: V, ", trailing comma and
            // space included.
            holder.subtitleList.forEach {
                // Runs on every bind for every configured name, so the log grows with rows times
                // fields while the list scrolls.
                Log.d("dbNaam", it.rawDatabaseName)
                // Matching is on the exact, case-sensitive rawDatabaseName, and the names do not
                // always match the Worksheet properties they read (for example "plaats" reads
                // customerCity and "WorkStatus" reads workStatus). Adding a field needs both a
                // branch here and the same name in the configuration.
                when (it.rawDatabaseName) {
                    "workTime" -> {
                        // workOrders!! cannot fail here because getItemCount keeps binds away from
                        // a null list. After this first !! the stable val is smart-cast, so the
                        // rest of the branch indexes workOrders without it.
                        if (workOrders!![position].workTime != null && workOrders[position].workTime != "") {
                            subtitle += context.getString(R.string.tableWorktime) + ": " + workOrders[position].workTime + ", "
                        }
                    }

                    "workEndTime" -> {
                        if (workOrders!![position].workEndTime != null && workOrders[position].workEndTime != "") {
                            subtitle += context.getString(R.string.tableWorkEndtime) + ": " + workOrders[position].workEndTime + ", "
                        }
                    }

                    "typeOfWork" -> {
                        if (workOrders!![position].typeOfWork != null && workOrders[position].typeOfWork != "") {
                            subtitle += context.getString(R.string.typewerkzaamheden) + ": " + workOrders[position].typeOfWork + ", "
                        }
                    }

                    "shortWorkDescription" -> {
                        if (workOrders!![position].shortWorkDescription != null && workOrders[position].shortWorkDescription != "") {
                            subtitle += context.getString(R.string.ShortWorkDescription) + ": " + workOrders[position].shortWorkDescription + ", "
                        }
                    }

                    "jobNr" -> {
                        if (workOrders!![position].jobNr != null && workOrders[position].jobNr != "") {
                            subtitle += context.getString(R.string.jobNr) + ": " + workOrders[position].jobNr + ", "
                        }
                    }

                    "comment" -> {
                        if (workOrders!![position].comment != null && workOrders[position].comment != "") {
                            subtitle += context.getString(R.string.Comment) + ": " + workOrders[position].comment + ", "
                        }
                    }

                    "priorityCode" -> {
                        if (workOrders!![position].priorityCode != null && workOrders[position].priorityCode != "") {
                            subtitle += context.getString(R.string.tablePriorityCode) + ": " + workOrders[position].priorityCode + ", "
                        }
                    }

                    "workDescription" -> {
                        if (workOrders!![position].workDescription != null && workOrders[position].workDescription != "") {
                            subtitle += context.getString(R.string.workdescription) + ": " + workOrders[position].workDescription + ", "
                        }
                    }

                    "priorityMessage" -> {
                        if (workOrders!![position].priorityMessage != null && workOrders[position].priorityMessage != "") {
                            subtitle += context.getString(R.string.tablePriorityMessage) + ": " + workOrders[position].priorityMessage + ", "
                        }
                    }

                    "workDate" -> {
                        if (workOrders!![position].workDate != null && workOrders[position].workDate != "") {
                            // The subtitle shows workDate as its raw dd-MM-yyyy string, not in the
                            // formatted text used by the day header.
                            subtitle += context.getString(R.string.tableWorkdate) + ": " + workOrders[position].workDate + ", "
                        }
                    }

                    "workorderno" -> {
                        if (workOrders!![position].workorderNo != null && workOrders[position].workorderNo != "") {
                            // The configured name is lower-case workorderno while the property it
                            // reads is workorderNo; only the configured spelling matches.
                            subtitle += context.getString(R.string.tableWorkorderNo) + ": " + workOrders[position].workorderNo + ", "
                        }
                    }

                    "workEndDate" -> {
                        if (workOrders!![position].workEndDate != null && workOrders[position].workEndDate != "") {
                            subtitle += context.getString(R.string.tableWorkEnddate) + ": " + workOrders[position].workEndDate + ", "
                        }
                    }

                    "orderNr" -> {
                        if (workOrders!![position].orderNr != null && workOrders[position].orderNr != "") {
                            subtitle += context.getString(R.string.order_nr) + ": " + workOrders[position].orderNr + ", "
                        }
                    }

                    "externProjectNr" -> {
                        if (workOrders!![position].externProjectNr != null && workOrders[position].externProjectNr != "") {
                            subtitle += context.getString(R.string.external_project_number) + ": " + workOrders[position].externProjectNr + ", "
                        }
                    }

                    "paymentMethod" -> {
                        if (workOrders!![position].paymentMethod != null && workOrders[position].paymentMethod != "") {
                            subtitle += context.getString(R.string.payment_method) + ": " + workOrders[position].paymentMethod + ", "
                        }
                    }

                    "InternalWorkDescription" -> {
                        if (workOrders!![position].internalWorkdescription != null && workOrders[position].internalWorkdescription != "") {
                            subtitle += context.getString(R.string.tableInternalWorkDescription) + ": " + workOrders[position].internalWorkdescription + ", "
                        }
                    }

                    "WorkStatus" -> {
                        if (workOrders!![position].workStatus != null && workOrders[position].workStatus != "") {
                            subtitle += context.getString(R.string.workstatus) + ": " + workOrders[position].workStatus + ", "
                        }
                    }

                    "projectNr" -> {
                        if (workOrders!![position].projectNr != null && workOrders[position].projectNr != "") {
                            subtitle += context.getString(R.string.projectnummer) + ": " + workOrders[position].projectNr + ", "
                        }
                    }

                    "plaats" -> {
                        if (workOrders!![position].customerCity != null && workOrders[position].customerCity != "") {
                            subtitle += context.getString(R.string.city) + ": " + workOrders[position].customerCity + ", "
                        }
                    }

                    "straatnr" -> {
                        if (workOrders!![position].customerStreetNo != null && workOrders[position].customerStreetNo != "") {
                            subtitle += context.getString(R.string.streetno) + ": " + workOrders[position].customerStreetNo + ", "
                        }
                    }

                    "debtorno" -> {
                        if (workOrders!![position].customerDebtorNr != null && workOrders[position].customerDebtorNr != "") {
                            subtitle += context.getString(R.string.debtornr) + ": " + workOrders[position].customerDebtorNr + ", "
                        }
                    }

                    "email" -> {
                        if (workOrders!![position].customerEmail != null && workOrders[position].customerEmail != "") {
                            subtitle += context.getString(R.string.email) + ": " + workOrders[position].customerEmail + ", "
                        }
                    }

                    "telefoon" -> {
                        if (workOrders!![position].customerPhone != null && workOrders[position].customerPhone != "") {
                            subtitle += context.getString(R.string.telefoon) + ": " + workOrders[position].customerPhone + ", "
                        }
                    }

                    "creationDate" -> {
                        if (workOrders!![position].creationDate != null && workOrders[position].creationDate != "") {
                            // created_on is fetched with creationDate as a format argument, and
                            // the raw value is also appended after a space. What the row shows
                            // therefore depends on whether that string resource uses its argument.
                            subtitle += context.getString(
                                R.string.created_on,
                                workOrders[position].creationDate
                            ) + " " + workOrders[position].creationDate + ", "
                        }
                    }

                    "status" -> {
                        if (workOrders!![position].status != null && workOrders[position].status != "") {
                            // The stored status goes through getStatusTranslation, so in the
                            // subtitle it reads the same as the status line of the row.
                            subtitle += context.getString(R.string.status) + ": " + getStatusTranslation(
                                workOrders[position].status
                            ) + ", "
                        }
                    }

                    "WORKSHEET_EMAIL_BEDRIJF" -> {
                        if (workOrders!![position].getWORKSHEET_EMAIL_BEDRIJF() != null && workOrders[position].getWORKSHEET_EMAIL_BEDRIJF() != "") {
                            // These two e-mail entries join label and value with a space instead
                            // of ": ", and read their values through getter methods rather than
                            // properties.
                            subtitle += context.getString(R.string.emailbedrijf) + " " + workOrders[position].getWORKSHEET_EMAIL_BEDRIJF() + ", "
                        }
                    }

                    "WORKSHEET_EMAIL_ZELF" -> {
                        if (workOrders!![position].getWORKSHEET_EMAIL_ZELF() != null && workOrders[position].getWORKSHEET_EMAIL_ZELF() != "") {
                            subtitle += context.getString(R.string.emailzelf) + " " + workOrders[position].getWORKSHEET_EMAIL_ZELF() + ", "
                        }
                    }

                    "contactpersoon" -> {
                        if (workOrders!![position].customerContactPerson != null && workOrders[position].customerContactPerson != "") {
                            subtitle += context.getString(R.string.contactpersoon) + ": " + workOrders[position].customerContactPerson + ", "
                        }
                    }

                    "postcode" -> {
                        if (workOrders!![position].customerZIP != null && workOrders[position].customerZIP != "") {
                            subtitle += context.getString(R.string.postcode) + ": " + workOrders[position].customerZIP + ", "
                        }
                    }

                    "staat" -> {
                        if (workOrders!![position].customerStreet != null && workOrders[position].customerStreet != "") {
                            subtitle += context.getString(R.string.street) + ": " + workOrders[position].customerStreet + ", "
                        }
                    }

                    "freefield1" -> {
                        if (workOrders!![position].freeFields.val_value_1 != null && workOrders[position].freeFields.val_value_1 != "") {
                            // Free fields take their label from the configuration row's prettyName
                            // instead of a string resource. freefield1 to freefield20 each read
                            // the matching val_value_ slot of freeFields.
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_1 + ", "
                        }
                    }

                    "freefield2" -> {
                        if (workOrders!![position].freeFields.val_value_2 != null && workOrders[position].freeFields.val_value_2 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_2 + ", "
                        }
                    }

                    "freefield3" -> {
                        if (workOrders!![position].freeFields.val_value_3 != null && workOrders[position].freeFields.val_value_3 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_3 + ", "
                        }
                    }

                    "freefield4" -> {
                        if (workOrders!![position].freeFields.val_value_4 != null && workOrders[position].freeFields.val_value_4 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_4 + ", "
                        }
                    }

                    "freefield5" -> {
                        if (workOrders!![position].freeFields.val_value_5 != null && workOrders[position].freeFields.val_value_5 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_5 + ", "
                        }
                    }

                    "freefield6" -> {
                        if (workOrders!![position].freeFields.val_value_6 != null && workOrders[position].freeFields.val_value_6 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_6 + ", "
                        }
                    }

                    "freefield7" -> {
                        if (workOrders!![position].freeFields.val_value_7 != null && workOrders[position].freeFields.val_value_7 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_7 + ", "
                        }
                    }

                    "freefield8" -> {
                        if (workOrders!![position].freeFields.val_value_8 != null && workOrders[position].freeFields.val_value_8 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_8 + ", "
                        }
                    }

                    "freefield9" -> {
                        if (workOrders!![position].freeFields.val_value_9 != null && workOrders[position].freeFields.val_value_9 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_9 + ", "
                        }
                    }

                    "freefield10" -> {
                        if (workOrders!![position].freeFields.val_value_10 != null && workOrders[position].freeFields.val_value_10 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_10 + ", "
                        }
                    }

                    "freefield11" -> {
                        if (workOrders!![position].freeFields.val_value_11 != null && workOrders[position].freeFields.val_value_11 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_11 + ", "
                        }
                    }

                    "freefield12" -> {
                        if (workOrders!![position].freeFields.val_value_12 != null && workOrders[position].freeFields.val_value_12 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_12 + ", "
                        }
                    }

                    "freefield13" -> {
                        if (workOrders!![position].freeFields.val_value_13 != null && workOrders[position].freeFields.val_value_13 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_13 + ", "
                        }
                    }

                    "freefield14" -> {
                        if (workOrders!![position].freeFields.val_value_14 != null && workOrders[position].freeFields.val_value_14 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_14 + ", "
                        }
                    }

                    "freefield15" -> {
                        if (workOrders!![position].freeFields.val_value_15 != null && workOrders[position].freeFields.val_value_15 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_15 + ", "
                        }
                    }

                    "freefield16" -> {
                        if (workOrders!![position].freeFields.val_value_16 != null && workOrders[position].freeFields.val_value_16 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_16 + ", "
                        }
                    }

                    "freefield17" -> {
                        if (workOrders!![position].freeFields.val_value_17 != null && workOrders[position].freeFields.val_value_17 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_17 + ", "
                        }
                    }

                    "freefield18" -> {
                        if (workOrders!![position].freeFields.val_value_18 != null && workOrders[position].freeFields.val_value_18 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_18 + ", "
                        }
                    }

                    "freefield19" -> {
                        if (workOrders!![position].freeFields.val_value_19 != null && workOrders[position].freeFields.val_value_19 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_19 + ", "
                        }
                    }

                    "freefield20" -> {
                        if (workOrders!![position].freeFields.val_value_20 != null && workOrders[position].freeFields.val_value_20 != "") {
                            subtitle += it.prettyName + ": " + workOrders[position].freeFields.val_value_20 + ", "
                        }
                    }
                }
            }
            // -------------------------------------------------------------------------------  /Display printable rows

            // Display printable rows -------------------------------------------------------------------------------
            holder.worksheetSubTitle.text = subtitle
            // ------------------------------------------------------------------------------------------------  /Display printabe rows
        }
    }

    /**
     * Looks up every row view once at creation, so each bind only sets values. As an inner class,
     * each holder also holds a reference to its adapter.
     */
    inner class ViewHolder(
        v: View,
        val context: Context,
        listener: onItemClickListener,
    ) : RecyclerView.ViewHolder(v) {
        init {
            v.setOnClickListener {
                // adapterPosition is read at tap time, not at creation, so the reported position
                // follows rebinding. When the holder has no adapter position, it is
                // RecyclerView.NO_POSITION (-1), and the listener receives that value unchanged.
                listener.onItemClick(adapterPosition)
            }
        }

        val worksheetTitle: TextView = v.findViewById(R.id.worksheetTitle)
        val worksheetSubTitle: TextView = v.findViewById(R.id.worksheetDescription)
        val startTime: TextView = v.findViewById(R.id.startTime)
        val endTime: TextView = v.findViewById(R.id.endTime)
        val status: TextView = v.findViewById(R.id.status)
        val statusBar: LinearLayout = v.findViewById(R.id.statusBar)
        /**
         * The header views sit inside every row and onBindViewHolder decides per row whether they
         * show, so the list needs no separate header view type.
         */
        val headerTextView: TextView = v.findViewById(R.id.tvHeader)
        val headerTotalDay: TextView = v.findViewById(R.id.tvTotalDay)
        /**
         * Captured right after inflation, before any bind has recoloured the header, so it holds
         * the layout's own colour list, which is used to undo the today highlight.
         */
        val headerDefaultColors = headerTextView.textColors
        /**
         * Fetched once per holder through the static helper on MainActivity, using the row view's
         * context. Each holder asks separately, so a change to the configuration reaches only
         * holders created afterwards.
         */
        val subtitleList: List<TableListRow> = MainActivity.helper.getDefaultAgendaConfig(v.context)
    }

    /**
     * Returns the same list the adapter binds from, possibly null; positions reported by
     * onItemClick index into it.
     */
    fun getItems() = workOrders

    /**
     * Looks the name up by the worksheet's database id with a new MicroOrm each time. When a name
     * is found, the query runs a second time to return it; a null result becomes an empty string,
     * which leaves the title blank.
     */
    private fun getCustomerName(worksheetDatabaseId: String) =
        if (DatabaseHelper.getCustomerNameByWorksheetId(
                context,
                MicroOrm(),
                worksheetDatabaseId
            ) != null
        ) DatabaseHelper.getCustomerNameByWorksheetId(
            context,
            MicroOrm(),
            worksheetDatabaseId
        ) else ""

    /**
     * Maps the three stored values Bewaard, Verzonden and Klaargezet to string resources. Any
     * other value, including an empty string, is returned unchanged.
     */
    private fun getStatusTranslation(storedStatus: String): String {
        // Unknown statuses are shown as they are
        var status: String = storedStatus
        when (storedStatus) {
            "Bewaard" -> status = context.getString(R.string.cyrebex_adapter_status_value_bewaard)

            "Verzonden" -> status = context.getString(R.string.cyrebex_adapter_status_value_verzonden)

            "Klaargezet" -> status =
                context.getString(R.string.cyrebex_adapter_status_value_klaargezet)
        }
        return status
    }

    /**
     * Uses the same three stored values as getStatusTranslation. Any other string, including an
     * empty status, gets outsmart_secondary, the same colour used for today's date header.
     */
    private fun getStatusBarColor(statusNr: String): Int {
        return when (statusNr) {
            "Bewaard" -> ContextCompat.getColor(
                context,
                R.color.holo_orange_light
            )

            "Verzonden" -> ContextCompat.getColor(
                context,
                R.color.holo_gray_light
            )

            "Klaargezet" -> ContextCompat.getColor(
                context,
                R.color.holo_green_light
            )

            else -> ContextCompat.getColor(
                context,
                R.color.outsmart_secondary
            )
        }
    }
}
