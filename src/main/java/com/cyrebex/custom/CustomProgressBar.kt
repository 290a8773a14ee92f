/*
 * Shows a full-screen progress dialog built from layout_progress_bar, with an optional title, a
 * tinted spinner and a cancel button that becomes visible five seconds after each layout is
 * prepared. initializeDialog can build the dialog and a layout ahead of time. show(context, title)
 * uses that layout once, or inflates a new one, then sets it as content, styles it and shows the
 * shared dialog. One Dialog is kept in a lateinit field and reused across calls. cancelBtn is
 * reassigned to the button of the layout shown last, so callers must attach listeners after
 * calling show.
 */
package com.cyrebex.custom

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.cyrebex.R

class CustomProgressBar {
    lateinit var dialog: Dialog
    lateinit var cancelBtn: Button
    /**
     * This holds the layout inflated by initializeDialog until it is shown; show(context, title)
     * clears it once it has taken it.
     */
    private var pendingLayout: View? = null

    fun initializeDialog(context: Context) {
        val li: View = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.layout_progress_bar,
            null
        )

        dialog = Dialog(context, R.style.CustomProgressBarTheme).apply {
        }
        // Keeps the button from this inflated layout, which the next show call sets as the
        // dialog's content.
        cancelBtn = li.findViewById(R.id.cancelButton);
        pendingLayout = li

        // Handler() with no Looper argument binds to the calling thread's Looper, so this must run
        // on a thread that has one, normally the main thread.
        Handler().postDelayed({
            li.findViewById<Button>(R.id.cancelButton).visibility = View.VISIBLE
        }, 5000)

    }

    fun show(context: Context): Dialog {
        val li = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.layout_progress_bar,
            null
        )
        // The dialog is created with the theme only when none exists yet; an existing dialog keeps
        // the Context it was built with.
        if (!::dialog.isInitialized) {
            dialog = Dialog(context, R.style.CustomProgressBarTheme)
        }
        cancelBtn = li.findViewById(R.id.cancelButton);
        Handler().postDelayed({
            li.findViewById<Button>(R.id.cancelButton).visibility = View.VISIBLE
        }, 5000)
        // This passes no title, so the layout's own title text stays; the overload below reassigns
        // cancelBtn to the view it displays.
        return show(context, null)

    }

    fun show(context: Context, title: CharSequence?): Dialog {
        val li = pendingLayout ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.layout_progress_bar,
            null
        )
        pendingLayout = null

        if (!::dialog.isInitialized) {
            dialog = Dialog(context, R.style.CustomProgressBarTheme).apply {

            }
        }

        // A layout prepared by initializeDialog is used once, otherwise a new one is inflated, so
        // cancelBtn and the delayed reveal always refer to the view now shown.
        dialog.setContentView(li)

        if (title != null) {
            li.findViewById<TextView>(R.id.cp_title).text = title
        }

        val bgView = li.findViewById<ConstraintLayout>(R.id.cp_bg_view)
        // Both colours are translucent black in #AARRGGBB form; the card's alpha of 0x70 is a
        // little higher than the backdrop's 0x60, so the card looks darker.
        bgView.setBackgroundColor(Color.parseColor("#60000000"))

        val card = li.findViewById<CardView>(R.id.cp_cardview)
        card.setCardBackgroundColor(Color.parseColor("#70000000"))

        val pBar = li.findViewById<ProgressBar>(R.id.cp_pbar)
        val d = pBar.indeterminateDrawable
        setColorFilter(d, ResourcesCompat.getColor(context.resources, R.color.colorPrimary, null))

        li.findViewById<TextView>(R.id.cp_title).setTextColor(Color.WHITE)
        cancelBtn = li.findViewById(R.id.cancelButton);

        // 5000 ms after the dialog is shown, this layout's cancel button is made visible; the
        // runnable holds li, so it acts on this layout even if a later call has replaced the
        // content.
        Handler().postDelayed({
            li.findViewById<Button>(R.id.cancelButton).visibility = View.VISIBLE
        }, 5000)

        dialog.show()


        return dialog
    }

    fun setColorFilter(drawable: Drawable, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Implement if this is required
        } else {
            // SRC_ATOP keeps the drawable's alpha and replaces its colour, so the spinner's shape
            // is drawn in colorPrimary.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }
}
