/*
 * Binds the workflow's steps to list rows. It highlights the selected row, greys out disabled
 * steps and shows a per-type total taken from the worksheet in MainActivity.edit. Picture steps
 * share one run of image positions: each PICTURE step's slice starts after the pictureParameter2
 * counts of the PICTURE steps ordered before it in the flow, which is loaded once at construction.
 * The minPhotos, maxPhotos and order fields carry the step being worked on from call to call.
 * getView overwrites them for every PICTURE row it binds, and the public position methods reload
 * them from the selected step when it is a PICTURE step, so setSelectedIndex should be called
 * first.
 */
package com.cyrebex.workflow

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.tooltip.Tooltip
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.data.Helper
import com.cyrebex.data.TimerController
import com.cyrebex.objects.FlowStep
import com.cyrebex.objects.WorksheetImage
import java.util.Locale

class WorkflowStepsAdapter(private val context: Context, val items: List<FlowStep>) : BaseAdapter() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * -1 means no row is selected; setSelectedIndex changes it and redraws the list.
     */
    private var selectedIndex: Int = -1
    /**
     * Loaded once from the work type at construction, so later changes to
     * MainActivity.edit.typeOfWork do not reach this adapter.
     */
    private val flow = Helper.getFlow(context, MainActivity.edit.typeOfWork)
    private var minPhotos: String = ""
    private var maxPhotos: String = ""
    private var order: Int = 0

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): FlowStep {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // The first step is forced enabled on every bind, so its title is always drawn in black.
        items[0].isEnabled = true
        // A row is inflated only when no recycled view is offered, and its ViewHolder is kept in
        // the view's tag for reuse.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.workflow_step_row, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // Only the selected row gets the grey background and the info icon; every other row is
        // reset, which recycled views need.
        if (selectedIndex != -1 && position == selectedIndex) {
            holder.workflowItemRow.setBackgroundColor(context.resources.getColor(R.color.light_gray_bg))
            holder.workflowStepInformation.visibility = View.VISIBLE
        } else {
            holder.workflowItemRow.setBackgroundColor(Color.WHITE)
            holder.workflowStepInformation.visibility = View.GONE
        }

        holder.workflowStepInformation.setOnClickListener {
            val tooltip : Tooltip = Tooltip.Builder(holder.workflowStepInformation)
                    .setText(items[position].description)
                    .setBackgroundColor(ContextCompat.getColor(context, R.color.outsmart_secondary))
                    .setTextColor(Color.BLACK)
                    .setPadding(10)
                    .setCornerRadius(10F)
                    .show()
            // The tooltip is closed after 4000 ms by a Handler on the current thread's looper,
            // which is the UI thread for a click.
            Handler().postDelayed({
                tooltip.dismiss()
            }, 4000)
        }

        if (!items[position].isEnabled) {
            holder.workflowStepTitle.setTextColor(ContextCompat.getColor(context, R.color.dark_gray))
        } else {
            holder.workflowStepTitle.setTextColor(ContextCompat.getColor(context, R.color.black))
        }

        // The type string picks which worksheet total the row shows; any other type hides the
        // total.
        when(items[position].type) {
            "HOUR" -> {
                holder.workflowStepTotal.text = getHoursTotal()
                holder.workflowStepTotal.visibility = View.VISIBLE
            }
            "OBJECT" -> {
                holder.workflowStepTotal.text = getObjectsTotal()
                holder.workflowStepTotal.visibility = View.VISIBLE
            }
            "FORMS" -> {
                holder.workflowStepTotal.text = getFormsTotal()
                holder.workflowStepTotal.visibility = View.VISIBLE
            }
            "MATERIAL" -> {
                holder.workflowStepTotal.text = getMaterialsTotal()
                holder.workflowStepTotal.visibility = View.VISIBLE
            }
            "DOCUMENTS" -> {
                holder.workflowStepTotal.text = getDocumentTotal()
                holder.workflowStepTotal.visibility = View.VISIBLE
            }
            "PICTURE" -> {
                holder.workflowStepTotal.text = getPhotosTotal(items[position].parameter1, items[position].parameter2, items[position].order)
                holder.workflowStepTotal.visibility = View.VISIBLE
            }
            "TIMER" -> {
                holder.workflowStepTotal.visibility = View.GONE
                // Each time a TIMER row is bound and the flow step at the same position has an
                // empty parameter, an alert is shown and the timer is stopped; the cast throws
                // ClassCastException if the context is a different activity.
                if (flow.steps[position].parameter1.toString() == "" || flow.steps[position].parameter2.toString() == "") {
                    (context as MultiPaneWorkflowActivity)
                    context.showWrongTimerAlert()
                    TimerController.stopTimer()
                }
            }
            else -> {
                holder.workflowStepTotal.visibility = View.GONE
            }
        }

        holder.workflowStepNumber.text = items[position].order.toString()
        holder.workflowStepTitle.text = items[position].title
        return view
    }

    /**
     * Selecting also decides which step's PICTURE parameters useSelectedStep loads in the public
     * position methods.
     */
    fun setSelectedIndex(ind: Int) {
        selectedIndex = ind
        notifyDataSetChanged()
    }

    /**
     * Leaves the shared fields unchanged when nothing is selected or the selected step is not a
     * PICTURE step, so they keep whatever the last bound PICTURE row wrote.
     */
    private fun useSelectedStep() {
        if (selectedIndex in items.indices && items[selectedIndex].type == "PICTURE") {
            minPhotos = items[selectedIndex].parameter1
            maxPhotos = items[selectedIndex].parameter2
            order = items[selectedIndex].order
        }
    }

    /**
     * Sums all hour entries in minutes, raises the sum to the minimum, rounds it up and formats it
     * as HH:mm; with no entries the result is 00:00.
     */
    private fun getHoursTotal(): String {
        var total = "00:00"

        if (MainActivity.edit.uren != null && MainActivity.edit.uren.size > 0) {
            val hours: List<UrenListItem> = MainActivity.edit.uren
            var totalAmount = 0.0
            for (hour in hours) {
                val buffer = hour.getTotaal()
                // Each total is read as hours:minutes, so "02:30" adds 150 minutes; a value
                // without a colon throws IndexOutOfBoundsException.
                val min = buffer.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                totalAmount += (min[0].toDouble() * 60) + min[1].toDouble()
            }
            // The minimum is applied once to the sum of all entries.
            val minimum = MainActivity.edit.minimumHours * 60.0
            if (totalAmount < minimum) {
                totalAmount = minimum
            }
            val roundingAmount = MainActivity.edit.roundingAmount
            if (roundingAmount > 0 && totalAmount > 0) {
                // Round up to the next multiple of roundingAmount
                var remainder = totalAmount
                // Example: 130 minutes with roundingAmount 15 reduces to 10 and becomes 135; an
                // exact multiple such as 120 stops at 15, so 0 is added.
                while (remainder > roundingAmount) {
                    remainder -= roundingAmount
                }
                totalAmount += roundingAmount - remainder
            }
            // Fractions of a minute are truncated, and 135 minutes formats as 02:15.
            val uren = totalAmount.toInt()
            val urenFormat = uren / 60
            val minFormat = uren % 60
            total = String.format(Locale.getDefault(), "%02d:%02d", urenFormat, minFormat)
        }

        return total
    }

    /**
     * Returns the number of work objects, or 0 when there are none.
     */
    private fun getObjectsTotal(): String {
        var total = 0

        if (MainActivity.edit != null && MainActivity.edit.workObjects.size > 0) {
            val objecten = MainActivity.edit.workObjects
            for (ind in 0 until objecten.size) {
                total = objecten.size
            }
        }

        return total.toString()
    }

    /**
     * Returns the number of worksheet forms, or 0 when there are none.
     */
    private fun getFormsTotal(): String {
        var total = 0

        if (MainActivity.edit != null && MainActivity.edit.getWORKSHEET_FORM().size > 0) {
            val forms = MainActivity.edit.getWORKSHEET_FORM()
            for (ind in 0 until forms.size) {
                total = forms.size
            }
        }

        return total.toString()
    }

    /**
     * Returns the number of materials, or 0 when there are none.
     */
    private fun getMaterialsTotal(): String {
        var total = 0

        if (MainActivity.edit != null && MainActivity.edit.materials.size > 0) {
            val materials = MainActivity.edit.materials
            for (ind in 0 until materials.size) {
                total = materials.size
            }
        }

        return total.toString()
    }

    /**
     * Counts the documents whose visibility is not "0", so five documents with two marked "0" give
     * 3.
     */
    private fun getDocumentTotal(): String {
        var total = 0

        if (MainActivity.edit != null && MainActivity.edit.documents.size > 0) {
            val documents = MainActivity.edit.documents
            total = documents.size
            for (ind in 0 until documents.size) {
                if (documents[ind].visibility == "0") {
                    total -= 1
                }
            }
        }

        return total.toString()
    }

    /**
     * Counts the images whose positie lies in this step's slice. Example: earlier PICTURE steps
     * with pictureParameter2 of 3 and 2, and max "4", give the range 5 until 9. An empty max
     * allows 100 positions, and a max of "0" counts every image.
     */
    private fun getPhotosTotal(min: String, max: String, order: Int): String {
        var total = 0
        // These fields and order are shared by all rows; getImagesInPositionRange and
        // calculateRequiredPosition reload them from the selected PICTURE step.
        minPhotos = min
        maxPhotos = max
        this.order = order

        val startingPos = startPosition()
        // toInt throws NumberFormatException if max is not a whole number.
        val endingPos = startingPos + (if (maxPhotos == "") 100 else maxPhotos.toInt())


        val images = MainActivity.edit.images
        for (image in images) {
            if (startingPos == endingPos || (image.positie >= startingPos && image.positie < endingPos)) {
                total++
            }
        }

        return total.toString()
    }

    /**
     * Unlike getPhotosTotal, an empty maxPhotos gives a width of 0 here, so the returned list is
     * empty.
     */
    fun getImagesInPositionRange(): List<WorksheetImage> {
        useSelectedStep()
        val startingPos = getStartingPositionForImages()
        val endingPos = startingPos + (maxPhotos.takeIf { it != "" }?.toInt() ?: 0)
        val imageList: MutableList<WorksheetImage> = ArrayList()
        val images = MainActivity.edit.images
        for (image in images) {
            if (image.positie in startingPos until endingPos) {
                imageList.add(image)
            }
        }
        return imageList
    }

    /**
     * Sums pictureParameter2 over every PICTURE step ordered before the current order, scanning
     * the whole flow instead of stopping at the first later step.
     */
    fun getStartingPositionForImages(): Int {
        useSelectedStep()
        var startingPos = 0

        if (flow != null) {
            for (index in flow.steps.indices) {
                if (flow.steps[index].type ==  "PICTURE" && flow.steps[index].order < order) {
                    startingPos += Integer.parseInt(flow.steps[index].pictureParameter2)
                }
            }
        }

        return startingPos
    }

    /**
     * Gives the next image position for the selected step: its slice start plus the images already
     * in it, so a start of 5 with 2 images gives 7. Without a flow it is the image count plus one.
     */
    fun calculateRequiredPosition(): Int {
        var pos = 0
        var imageTaken = 0
        useSelectedStep()

        if (flow != null) {
            for (ind in flow.steps.indices) {
                // The scan stops at the first step ordered at or after the current one, so only
                // steps listed before it count.
                if (flow.steps[ind].order >= order) { break }

                if (flow.steps[ind].type == "PICTURE" && flow.steps[ind].order < order) {
                    pos += flow.steps[ind].pictureParameter2.toInt()
                }
            }
            imageTaken = getImagesInPositionRange().size
        } else {
            imageTaken = MainActivity.edit.images.size + 1
        }
        return pos + imageTaken
    }

    /**
     * Computes the same slice start as calculateRequiredPosition, but uses the order field as it
     * stands instead of reloading it from the selected step.
     */
    fun startPosition(): Int {
        var pos = 0
        if (flow != null) {
            for (ind in flow.steps.indices) {
                if (flow.steps[ind].order >= order) {
                    break
                }

                if (flow.steps[ind].order < order) {
                    if (flow.steps[ind].type == "PICTURE") {
                        pos += flow.steps[ind].pictureParameter2.toInt()
                    }
                }
            }
        }
        return pos
    }

    /**
     * Holds the row's child views, so a recycled row is rebound without calling findViewById
     * again.
     */
    private class ViewHolder(view: View) {
        val workflowItemRow: LinearLayout = view.findViewById(R.id.workflowItemRow)
        val workflowStepNumber: TextView = view.findViewById(R.id.workflowStepNr)
        val workflowStepTitle: TextView = view.findViewById(R.id.workflowStepTitle)
        val workflowStepTotal: TextView = view.findViewById(R.id.workflowStepTotal)
        val workflowStepInformation: AppCompatImageView = view.findViewById(R.id.workflowStepInfoCard)
    }
}
