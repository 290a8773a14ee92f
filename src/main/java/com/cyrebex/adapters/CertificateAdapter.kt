/*
 * ListView adapter that shows one row per certificate, with its name and number, its expiration
 * and start dates, and a PDF icon. Rows reuse inflated views through a ViewHolder kept in the view
 * tag, so every bind sets each field again. On API 26 and later, dates are parsed as ISO text and
 * shown in the device's long localized form; older devices show the raw text. Certificates whose
 * esc_active is "0" get a red subtitle.
 */
package com.cyrebex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.cyrebex.R
import com.cyrebex.objects.CertificateItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

class CertificateAdapter(private val context: Context, val items: List<CertificateItem>) :
    BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): CertificateItem {
        return items[position]
    }

    /**
     * Every row reports id 0, so item ids do not tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    @SuppressLint("CheckResult")
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // A null convertView means there is no view to recycle, so a new row is inflated and its
        // holder is stored in the tag for later reuse.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.certificate_row, viewGroup, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // An empty crt_name shows the no_title text instead of the title built from name and
        // number.
        if (items[position].crt_name != "") {

            holder.certificateTitle.text = context.getString(
                R.string.certificates_title,
                items[position].crt_name,
                items[position].ecr_certificate_number
            )
        } else {
            holder.certificateTitle.text = context.getString(R.string.no_title)
        }


        holder.certificateIcon.setImageResource(R.drawable.ic_pdf)
        holder.certificateSubtitle.text =
            context.getString(
                R.string.certificates_subtitle,
                getDateFormat(items[position].ecr_date_expiration),
                getDateFormat(items[position].ecr_date_start)
            )

        val certificate_is_active = items[position].esc_active
        // Any value other than "0" counts as active, and resetting to black matters because a
        // recycled row may still be red.
        if (certificate_is_active == "0") {
            holder.certificateSubtitle.setTextColor(Color.RED)
        } else {
            holder.certificateSubtitle.setTextColor(Color.BLACK)
        }


        return view

    }

    private fun getDateFormat(date: String): String {
        var receivedDate = date

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // LocalDate.parse accepts only ISO yyyy-MM-dd text and throws DateTimeParseException
            // for anything else.
            val localDate = LocalDate.parse(date)
            receivedDate =
                localDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))
        }
        return receivedDate
    }


    private class ViewHolder(view: View) {
        val certificateTitle: TextView = view.findViewById(R.id.certificateTitle)
        val certificateSubtitle: TextView = view.findViewById(R.id.certificateSubtitle)
        val certificateIcon: AppCompatImageView = view.findViewById(R.id.certificateIcon)
        val arrow: AppCompatImageView = view.findViewById(R.id.arrow)
    }
}
