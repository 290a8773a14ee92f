/*
 * Shows a full-screen category picker that drills down a category tree read from the
 * wba_cat_category table and hands the chosen category to Helper. The CategoriesAdapter starts on
 * the first-level rows and is given this activity as its OnCategorySelected, so each tapped row
 * runs loadCategoryAdapter with that row's code. loadCategoryAdapter keeps selectedCatCode as a
 * stack of the path taken, rebuilds the breadcrumb text, swaps in a cursor of the children and
 * toggles the back and close buttons. The deepest chosen code is kept in the TextView's tag until
 * the products button stores it and finishes with RESULT_OK.
 */
package com.cyrebex.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.CategoriesAdapter
import com.cyrebex.custom.EmptyRecyclerView
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.fragments.flowsteps.interfaces.OnCategoriesSelectedListener
import com.cyrebex.fragments.flowsteps.interfaces.OnCategorySelected
import com.cyrebex.objects.Category

@Suppress("unused", "KotlinConstantConditions")
class SelectMaterialCategoriesDialog : AppCompatActivity(), OnCategorySelected {

    var selectedCatCode: ArrayList<String>? = ArrayList()
    private var callback: OnCategoriesSelectedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_categories)
        initCategoriesRecyclerview()

        // selectedCatCode is created fresh with the activity, so on a new screen this list is
        // empty and the back button starts hidden.
        findViewById<ImageView>(R.id.backBtn).visibility = if (selectedCatCode != null && selectedCatCode!!.size > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }

        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            loadCategoryAdapter(null)
        }

        // The close button is forced visible only when the caller passes fromNormalWorkorder as
        // true; otherwise it keeps the layout's visibility until loadCategoryAdapter sets it.
        if ( intent?.getBooleanExtra("fromNormalWorkorder", false) == true) {
            findViewById<ImageView>(R.id.closeCategoryDialogBtn).visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.closeCategoryDialogBtn).setOnClickListener { finish() }
    }

    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))

    private fun initCategoriesRecyclerview() {
        findViewById<EmptyRecyclerView>(R.id.recycler_view).setEmptyView(findViewById<CardView>(R.id.emptyPlaceHolder))
        // Returning false leaves every touch unconsumed, so scrolling and item clicks are handled
        // as usual.
        findViewById<EmptyRecyclerView>(R.id.recycler_view).setOnTouchListener { _, _ -> false }

        findViewById<Button>(R.id.buttonViewProducts).setOnClickListener {

            // The tag holds the code of the deepest chosen category, or null when back at the
            // first level, so null is stored when nothing is picked.
            if ( findViewById<TextView>(R.id.textViewSelectedCategory).tag != null) {
                Helper.setSelectedCategory(
                    this, findViewById<TextView>(R.id.textViewSelectedCategory).tag as String?
                )
            } else {
                Helper.setSelectedCategory(this, null)
            }
            // The result Intent carries no extras; the chosen code reaches the caller only through
            // Helper.setSelectedCategory.
            setResult(RESULT_OK, Intent(this, MaterialSearchDialog::class.java))
            finish()
        }

        /**
         *
         * Layout manager for recyclerview list. Two column grid layout for portrait orientation
         * and three column grid layout for all other orientations.
         *
         */
        val adapter = CategoriesAdapter(
            this, DatabaseHelper.getInstance(this)?.readableDatabase?.rawQuery("SELECT * FROM wba_cat_category WHERE cat_cat_code = '';", null), this
        )
        // The spacing decoration below uses the grid's column count.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<EmptyRecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(this, 2)
        } else {
            findViewById<EmptyRecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(this, 3)
        }
        findViewById<EmptyRecyclerView>(R.id.recycler_view).addItemDecoration(
            CategoriesAdapter.GridSpacingItemDecoration(
                (findViewById<EmptyRecyclerView>(R.id.recycler_view).layoutManager as GridLayoutManager).spanCount,
                dpToPx(10), true
            )
        )
        findViewById<EmptyRecyclerView>(R.id.recycler_view).itemAnimator = DefaultItemAnimator()
        findViewById<EmptyRecyclerView>(R.id.recycler_view).adapter = adapter
        ViewCompat.setNestedScrollingEnabled(findViewById<EmptyRecyclerView>(R.id.recycler_view), false)
    }

    /**
     *
     * Converts dp units to pixels so that RecyclerView spaces can be used. Value is in pixels
     *
     */
    private fun dpToPx(dp: Int): Int {
        // applyDimension multiplies by the screen density, e.g. 10 dp at density 2.0 gives 20.0,
        // which rounds to 20 px.
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Binds the given row view to a listener holding that row's Category, so tapping it drills
     * into that category.
     */
    override fun setOnCategorySelectedListener(view: View, cat: Category) {
        view.setOnClickListener(OnCategoryClickListener(cat))
    }

    /**
     *
     * This is an OnClickListener for RecyclerView list items
     *
     */
    inner class OnCategoryClickListener(internal var category: Category) : View.OnClickListener {

        override fun onClick(v: View) {
            loadCategoryAdapter(category.cat_code)
        }
    }

    /**
     * A null catCode means a step back along the path; a non-null code means a step forward into
     * that category.
     */
    fun loadCategoryAdapter(catCode: String?) {

        var cat = catCode
        if ( catCode == null) { // when going back
            // Going back from a single level empties the stack and uses the empty code, which
            // repeats the first-level query from initCategoriesRecyclerview. Example: [A, B] back
            // gives [A] and lists A's children; [A] back gives [] and the first-level list.
            if (selectedCatCode != null &&  selectedCatCode!!.size == 1) {
                selectedCatCode = ArrayList()
                cat = ""
            } else {
                selectedCatCode?.removeAt( selectedCatCode!!.size-1)
                cat = selectedCatCode?.get(selectedCatCode!!.size-1)
            }
        } else { // Forwards
            // Forward step pushes the tapped code, e.g. [A] plus B gives [A, B].
            selectedCatCode?.add(cat!!)
        }

        if (cat != null && cat != "") {
            var category = DatabaseHelper.getCategory(this, cat)

            findViewById<TextView>(R.id.textViewSelectedCategory).setText("")
            // The products button later reads this tag as the current choice.
            findViewById<TextView>(R.id.textViewSelectedCategory).tag = category!!.cat_code

            var categoryLabel = ""
            // The breadcrumb walks every code on the stack in order, adding each name followed by
            // " > ", and then the last two characters are cut off.
            for (code in selectedCatCode!!) {
                val selectedCategory = DatabaseHelper.getCategory(this, code)
                categoryLabel = categoryLabel + selectedCategory!!.cat_name + " > "
            }
            categoryLabel = categoryLabel.substring(0, categoryLabel.length - 2)

            findViewById<TextView>(R.id.textViewSelectedCategory).setText(categoryLabel)
        } else {
            findViewById<TextView>(R.id.textViewSelectedCategory).setText("")
            findViewById<TextView>(R.id.textViewSelectedCategory).tag = null
        }

        var sSelectQuery: String?
        var sSelectArgs: Array<String>? = null
        // A null code lists every category; otherwise only rows whose cat_cat_code equals the
        // current code, passed as a bound argument.
        if (cat == null) {
            sSelectQuery = "SELECT * FROM wba_cat_category;"
        } else {
            sSelectQuery = "SELECT * FROM wba_cat_category WHERE cat_cat_code = ?;"
            sSelectArgs = arrayOf(cat)
        }
        val db = DatabaseHelper.getInstance(this)?.readableDatabase
        var sSelectCursor: Cursor? = db?.rawQuery(sSelectQuery, sSelectArgs)
        // The adapter set up in initCategoriesRecyclerview is reused; only its cursor is replaced.
        var adapter = findViewById<EmptyRecyclerView>(R.id.recycler_view).adapter as CategoriesAdapter
        adapter.swapCursor(sSelectCursor)

        // At the first level only the close button shows; anywhere deeper only the back button
        // shows.
        if (selectedCatCode!!.size > 0) {
            findViewById<ImageView>(R.id.backBtn).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.closeCategoryDialogBtn).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.backBtn).visibility = View.GONE
            findViewById<ImageView>(R.id.closeCategoryDialogBtn).visibility = View.VISIBLE
        }

    }
}
