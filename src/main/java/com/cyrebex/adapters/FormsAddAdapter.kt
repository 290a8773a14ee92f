/*
 * Lists custom forms in a RecyclerView, each row with a title and an add button. Tapping the row
 * or the button passes its form to the FormSelectedListener and sets
 * MainActivity.edit.formsChanged. When addToOrder is true, the form is also appended to
 * MainActivity.edit.WORKSHEET_FORM. The listener is then asked to build the form.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.CustomForm
import com.cyrebex.fragments.flowsteps.interfaces.FormSelectedListener

class FormsAddAdapter @JvmOverloads constructor(private val mContext: Context, private val formList: List<CustomForm?>?, var elementsView: FormSelectedListener, private val addToOrder: Boolean = false) : RecyclerView.Adapter<FormsAddAdapter.MyViewHolder>() {
	
	inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		var title: TextView = view.findViewById(R.id.title)
		val addForm: ImageButton = view.findViewById(R.id.addForm)
	}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
		val view: View = LayoutInflater.from(parent.context).inflate(R.layout.form_card_add, parent, false)
		return MyViewHolder(view)
	}

	override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
		// A null formList makes getItemCount 0, so this is only reached with a non-null list.
		val form: CustomForm? = formList?.get(position)
		// A null form shows "-", hides the add button and clears the click listeners of a reused
		// holder.
		if(form == null){
			holder.title.text = "-"
			holder.addForm.visibility = View.GONE
			holder.itemView.setOnClickListener(null)
			holder.addForm.setOnClickListener(null)
		} else{
			holder.title.text = form.name
			holder.addForm.visibility = View.VISIBLE
			// The row and the button get separate listeners carrying the same form, so either tap
			// has the same effect.
			holder.itemView.setOnClickListener(NewFormOnClickListener(form, elementsView))
			holder.addForm.setOnClickListener(NewFormOnClickListener(form, elementsView))
		}
	}
	
	/**
	 * Inner, so onClick reads the adapter's addToOrder.
	 */
	inner class NewFormOnClickListener constructor(var form: CustomForm, var elementsView: FormSelectedListener) : View.OnClickListener{
		override fun onClick(v: View) {
			// selectedForm is set first because both later steps read it back from the listener.
			elementsView.selectedForm = form
			MainActivity.edit.formsChanged = true

			// The form is added to the worksheet before buildForm runs, so the build sees it
			// already in WORKSHEET_FORM.
			if(addToOrder) MainActivity.edit.WORKSHEET_FORM.add(elementsView.selectedForm)

			elementsView.buildForm(elementsView.selectedForm)
		}
	}
	
	override fun getItemCount(): Int {
		return formList?.size ?: 0
	}
}
