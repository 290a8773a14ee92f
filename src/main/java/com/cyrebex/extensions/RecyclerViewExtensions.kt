package com.cyrebex.extensions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Called with the adapter position of the tapped row of a RecyclerView. */
interface OnItemClickListener {
    fun onItemClicked(position: Int, view: View)
}

/** Makes every row of this RecyclerView report taps to onClickListener. */
fun RecyclerView.addOnItemClickListener(onClickListener: OnItemClickListener) {
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener {
                val position = getChildViewHolder(view).adapterPosition
                if (position != RecyclerView.NO_POSITION) onClickListener.onItemClicked(position, view)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnClickListener(null)
        }
    })
}
