/*
 * Binds the rows of a database cursor to category cards in a RecyclerView grid. Each bind moves
 * the cursor to the row and converts it with DatabaseHelper.getCategory. The adapter owns its
 * cursor: swapCursor closes the previous one before taking the new one. GridSpacingItemDecoration
 * sets cell offsets so the gaps between columns come out equal.
 */
package com.cyrebex.adapters

import android.content.Context
import android.database.Cursor
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.fragments.flowsteps.interfaces.OnCategorySelected
import com.squareup.picasso.Picasso

/**
 * Grid of material categories (rows of wba_cat_category) read from a cursor; the listener wires
 * each card's click.
 */
class CategoriesAdapter(
    private val context: Context,
    private var cursor: Cursor?,
    private val listener: OnCategorySelected
) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.categoryName)
        val image: ImageView = view.findViewById(R.id.categoryImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.category_card, parent, false))

    /**
     * A null cursor gives an empty grid.
     */
    override fun getItemCount(): Int = cursor?.count ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val c = cursor ?: return
        // If the cursor cannot reach the row, the holder keeps whatever it showed before.
        if (!c.moveToPosition(position)) return
        val category = DatabaseHelper.getCategory(c)
        holder.name.text = category.cat_name
        // Clearing the drawable stops a recycled card from showing the previous category's
        // picture.
        if (!category.cat_image.isNullOrEmpty()) Picasso.get().load(category.cat_image).into(holder.image)
        else holder.image.setImageDrawable(null)
        listener.setOnCategorySelectedListener(holder.itemView, category)
    }

    /** Shows the rows of a new cursor and closes the old one. */
    fun swapCursor(newCursor: Cursor?) {
        // Passing the same cursor again returns early, so the cursor in use is never closed.
        if (newCursor === cursor) return
        cursor?.close()
        cursor = newCursor
        notifyDataSetChanged()
    }

    /** Even spacing between the cells of a grid with spanCount columns. */
    class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // The column is position modulo spanCount, which assumes every item spans one column.
            val column = position % spanCount
            if (includeEdge) {
                // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right offsets
                // 30/10, 20/20 and 10/30. Each gap between cells is then 30, and so are both outer
                // edges.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                // Only the first row gets top spacing. Every cell gets bottom spacing, so rows are
                // separated by exactly one spacing.
                if (position < spanCount) outRect.top = spacing
                outRect.bottom = spacing
            } else {
                // Without edges, spanCount 3 and spacing 30 give left/right 0/20, 10/10 and 20/0,
                // so the inner gaps are 30 and the outer edges are 0.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) outRect.top = spacing
            }
        }
    }
}
