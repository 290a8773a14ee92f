/*
 * Binds the worksheet's CustomForm list to cards showing each form's name and a complete or
 * incomplete status. When the listener is a SlidingExtraElementen, that panel's own click and
 * long-click listeners are used. Otherwise a click selects and builds the form, and a long click
 * asks for confirmation before deleting it. A confirmed deletion removes the form from the
 * worksheet's WORKSHEET_FORM and from this list, flags the worksheet as changed and redraws the
 * list.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.CustomForm
import com.cyrebex.fragments.flowsteps.interfaces.FormSelectedListener
import com.cyrebex.layers.SlidingExtraElementen

/**
 * Lists the forms attached to the open worksheet; a click opens the form through the listener, a
 * long click removes it from the worksheet after confirmation.
 */
class FormsListAdapter @JvmOverloads constructor(
    private val mContext: Context,
    private val formList: MutableList<CustomForm>?,
    var elementsView: FormSelectedListener,
    private val fragment: Fragment? = null
) : RecyclerView.Adapter<FormsListAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val status: TextView = view.findViewById(R.id.formStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.form_card, parent, false))

    /**
     * A null list shows no rows, so the null return in onBindViewHolder is only a guard.
     */
    override fun getItemCount(): Int = formList?.size ?: 0

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val form: CustomForm = formList?.get(position) ?: return
        holder.title.text = form.name
        // Completeness is recomputed through validateData on every bind, so the status reflects
        // the form's current data whenever the card is rebound.
        holder.status.text = mContext.getString(if (form.validateData()) R.string.form_status_complete else R.string.form_status_incomplete)
        val sliding = elementsView as? SlidingExtraElementen
        if (sliding != null) {
            // The sliding panel has its own listeners for forms already on the worksheet.
            holder.itemView.setOnClickListener(sliding.NewFormOnClickListener(form, true))
            holder.itemView.setOnLongClickListener(sliding.NewFormOnLongClickListener(form))
            return
        }
        holder.itemView.setOnClickListener {
            elementsView.selectedForm = form
            elementsView.buildForm(form)
        }
        holder.itemView.setOnLongClickListener {
            AlertDialog.Builder(mContext)
                .setTitle(R.string.form_popup_delete_title)
                .setMessage(R.string.form_popup_delete_text)
                .setPositiveButton(R.string.form_popup_delete_button_confirm) { _, _ ->
                    MainActivity.edit.WORKSHEET_FORM.remove(form)
                    // Removes the form from both lists. If they are the same list object, this
                    // second remove finds nothing and simply returns false.
                    formList?.remove(form)
                    MainActivity.edit.formsChanged = true
                    MainActivity.edit.setChanged(true, true, false, mContext)
                    // A full refresh is used because the clicked position is not kept.
                    notifyDataSetChanged()
                }
                .setNegativeButton(R.string.form_popup_delete_button_cancel, null)
                .show()
            // Returning true consumes the long click, so the normal click listener does not fire
            // as well.
            true
        }
    }
}
