/*
 * Binds a list of work-order objects into RecyclerView rows, each showing an image, a
 * code-and-description title, a subtitle built from configured fields and an inspection status
 * icon. onBindViewHolder loads the image with Picasso and copies the maintenance-days tablet
 * setting into the shared inspectionRange field. It then hands the last-inspection date, converted
 * by reformatDateToRead, to initInspectionIcon. That method measures the age of the date with
 * daysBetween and picks an icon. The subtitle fields come from a config list that each view holder
 * loads once when it is created, and bad dates end in a Toast instead of an exception.
 */
package com.cyrebex.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.objects.TableListRow
import com.cyrebex.objects.WorkorderObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * context is used for string resources, tablet settings and toasts, and items is read by position
 * on every bind and is never changed here.
 */
class CustomObjectAdapter(
    private val context: Context,
    val items: List<WorkorderObject>,
    private val isFlow: Boolean
) :
    RecyclerView.Adapter<CustomObjectAdapter.MyViewHolder>() {
    /**
     * Shared by every row: onBindViewHolder overwrites it before each call to initInspectionIcon,
     * which reads it as a whole number of days.
     */
    private var inspectionRange: String = ""
    /**
     * Holds the last toast from initInspectionIcon so that a new error message can cancel the one
     * still showing.
     */
    private var toast: Toast? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): MyViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val view = layoutInflater.inflate(R.layout.object_row, viewGroup, false)
        // Returning true marks every long press on a row as consumed, so no further long-click
        // handling runs for it.
        view.setOnLongClickListener { true }
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Rows are recycled, so any pending load for the previous object is cancelled and the old
        // picture cleared; otherwise a late image could land on the wrong row.
        Picasso.get().cancelRequest(holder.image)
        holder.image.setImageDrawable(null)
        // A null, empty or "img/no-image.png" path leaves the image blank, because it was cleared
        // above.
        if (items[position].objImage != null) {
            if (items[position].objImage != "" && items[position].objImage != "img/no-image.png") {
                if (items[position].objImage!!.startsWith("http"))//check if the image is local or online
                    Picasso.get().load(items[position].objImage).fit().centerInside()
                        .into(holder.image)
                else
                    Picasso.get().load("file://" + items[position].objImage).fit().centerInside()
                        .into(holder.image)
            }
        }


        if (items[position].objDescription != "")
            holder.title.text = "${items[position].objCode} - ${items[position].objDescription}"
        else holder.title.text =
            "${items[position].objCode} - ${context.getString(R.string.no_description_available)}"



        // The icons are only evaluated when the setting is non-null and non-empty; in every other
        // case both are hidden.
        if (Helper.getTabletSetting(
                context,
                "OBJECT_MAINTENANCE_PERFORMED_DAYS"
            ) != null && Helper.getTabletSetting(
                context,
                "OBJECT_MAINTENANCE_PERFORMED_DAYS"
            ) != ""
        ) {
            // Must be stored before initInspectionIcon runs, because that method reads the field
            // rather than taking the value as a parameter.
            inspectionRange = Helper.getTabletSetting(context, "OBJECT_MAINTENANCE_PERFORMED_DAYS")

            // A row with no last-inspection date gets no call to initInspectionIcon, so both of its
            // icons stay hidden.
            holder.inspectionDone.visibility = View.GONE
            holder.inspectionNeeded.visibility = View.GONE
            if (items[position].objDateLastInspection != null) {
                if (items[position].objDateLastInspection != "") {

                    // reformatDateToRead turns "2023-03-05" into "05-03-2023", which matches the
                    // first pattern initInspectionIcon tries.
                    initInspectionIcon(
                        items[position].objCode,
                        reformatDateToRead(items[position].objDateLastInspection),
                        holder
                    )
                }

            }

        } else {
            holder.inspectionDone.visibility = View.GONE
            holder.inspectionNeeded.visibility = View.GONE
        }

        // With an empty config list the subtitle text is left as it is.
        if (holder.objectList.size > 0) {
            // Configured rows are walked in list order, and each non-null, non-empty value appends
            // "Label: value, ". For rows obj_brand and obj_freefield_1, with brand "B2" and an
            // empty free field, the result is the brand label, then ": B2, ", and nothing more.
            // The trailing ", " is kept, and names without a branch add nothing.
            var objectRow = ""
            for (rowName in holder.objectList) {
                // Logs every configured raw name on every bind under the tag "dbNaam".
                Log.d("dbNaam", rowName.rawDatabaseName)
                when (rowName.rawDatabaseName) {
                    "obj_freefield_1" -> {
                        // Free fields take their label from the config row's prettyName, while the
                        // fixed object fields below use string resources.
                        if (items[position].objFreefield1 != null && items[position].objFreefield1 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield1}, "
                    }
                    "obj_freefield_2" -> {
                        if (items[position].objFreefield2 != null && items[position].objFreefield2 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield2}, "
                    }
                    "obj_freefield_3" -> {
                        if (items[position].objFreefield3 != null && items[position].objFreefield3 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield3}, "
                    }
                    "obj_freefield_4" -> {
                        if (items[position].objFreefield4 != null && items[position].objFreefield4 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield4}, "
                    }
                    "obj_freefield_5" -> {
                        if (items[position].objFreefield5 != null && items[position].objFreefield5 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield5}, "
                    }
                    "obj_freefield_6" -> {
                        if (items[position].objFreefield6 != null && items[position].objFreefield6 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield6}, "
                    }
                    "obj_freefield_7" -> {
                        if (items[position].objFreefield7 != null && items[position].objFreefield7 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield7}, "
                    }
                    "obj_freefield_8" -> {
                        if (items[position].objFreefield8 != null && items[position].objFreefield8 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield8}, "
                    }
                    "obj_freefield_9" -> {
                        if (items[position].objFreefield9 != null && items[position].objFreefield9 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield9}, "
                    }
                    "obj_freefield_10" -> {
                        if (items[position].objFreefield10 != null && items[position].objFreefield10 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield10}, "
                    }
                    "obj_freefield_11" -> {
                        if (items[position].objFreefield11 != null && items[position].objFreefield11 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield11}, "
                    }
                    "obj_freefield_12" -> {
                        if (items[position].objFreefield12 != null && items[position].objFreefield12 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield12}, "
                    }
                    "obj_freefield_13" -> {
                        if (items[position].objFreefield13 != null && items[position].objFreefield13 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield13}, "
                    }
                    "obj_freefield_14" -> {
                        if (items[position].objFreefield14 != null && items[position].objFreefield14 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield14}, "
                    }
                    "obj_freefield_15" -> {
                        if (items[position].objFreefield15 != null && items[position].objFreefield15 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield15}, "
                    }
                    "obj_freefield_16" -> {
                        if (items[position].objFreefield16 != null && items[position].objFreefield16 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield16}, "
                    }
                    "obj_freefield_17" -> {
                        if (items[position].objFreefield17 != null && items[position].objFreefield17 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield17}, "
                    }
                    "obj_freefield_18" -> {
                        if (items[position].objFreefield18 != null && items[position].objFreefield18 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield18}, "
                    }
                    "obj_freefield_19" -> {
                        if (items[position].objFreefield19 != null && items[position].objFreefield19 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield19}, "
                    }
                    "obj_freefield_20" -> {
                        if (items[position].objFreefield20 != null && items[position].objFreefield20 != "") objectRow += "${rowName.prettyName}: ${items[position].objFreefield20}, "
                    }
                    //Object fields
                    "obj_location" -> {
                        if (items[position].objLocation != null && items[position].objLocation != "") objectRow += "${context.getString(
                            R.string.obj_location
                        )}: ${items[position].objLocation}, "
                    }
                    "obj_model" -> {
                        if (items[position].objModel != null && items[position].objModel != "") objectRow += "${context.getString(
                            R.string.obj_model
                        )}: ${items[position].objModel}, "
                    }
                    "obj_brand" -> {
                        if (items[position].objBrand != null && items[position].objBrand != "") objectRow += "${context.getString(
                            R.string.obj_brand
                        )}: ${items[position].objBrand}, "
                    }
                    "obj_type" -> {
                        if (items[position].objType != null && items[position].objType != "") objectRow += "${context.getString(
                            R.string.obj_type
                        )}: ${items[position].objType}, "
                    }
                    "obj_serialnumber" -> {
                        if (items[position].objSerialnumber != null && items[position].objSerialnumber != "") objectRow += "${context.getString(
                            R.string.obj_serialnumber
                        )}: ${items[position].objSerialnumber}, "
                    }
                    "obj_resource_category" -> {
                        if (items[position].materieelCategory != null && items[position].materieelCategory != "") objectRow += "${context.getString(
                            R.string.materieel_type
                        )}: ${items[position].materieelCategory}, "
                    }
                    "obj_floor_level" -> {
                        if (items[position].objFloorLevel != null && items[position].objFloorLevel != "") objectRow += "${context.getString(
                            R.string.obj_floor_level
                        )}: ${items[position].objFloorLevel}, "
                    }
                    "obj_date_installation" -> {
                        // Date fields are shown day-first; an unparseable date adds an empty value
                        // after the label and shows the "Date format invalid" toast.
                        if (items[position].objDateInstallation != null && items[position].objDateInstallation != "") objectRow += "${context.getString(
                            R.string.obj_date_installation
                        )}: ${reformatDateToRead(items[position].objDateInstallation!!)}, "
                    }
                    "obj_date_warranty_expires" -> {
                        if (items[position].objDateWarrantyExpires != null && items[position].objDateWarrantyExpires != "") objectRow += "${context.getString(
                            R.string.obj_date_warranty_expires
                        )}: ${reformatDateToRead(items[position].objDateWarrantyExpires!!)}, "
                    }
                    "obj_date_last_inspection" -> {
                        // The last-inspection text appears whenever it is configured, whether or
                        // not the maintenance-days setting turned on the icons.
                        if (items[position].objDateLastInspection != null && items[position].objDateLastInspection != "") objectRow += "${context.getString(
                            R.string.last_maintenance
                        )}: ${reformatDateToRead(items[position].objDateLastInspection!!)}, "
                    }
                }
            }
            // Assigned once after the loop, so a recycled row's old subtitle is fully replaced
            // whenever the config list is non-empty.
            holder.subTitle.text = objectRow
        }

    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return 0;
    }

    /**
     * The first four characters must parse as an integer, or the input is returned unchanged; for
     * example, "05-03-2023" fails on "05-0". Otherwise "yyyy-MM-dd" is tried, then "yyyy/MM/dd",
     * and output is "dd-MM-yyy". If both fail, a toast is shown and "" is returned, and empty
     * input also gives "".
     */
    private fun reformatDateToRead(date: String): String {
        var correctDate = ""
        if (date != "") {
            val datePartOne = date.take(4)
            try {
                // The parsed number is discarded; the call only serves as the year-first check.
                datePartOne.toInt()
                var sdf1: SimpleDateFormat
                val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                val netDate: Date
                try {
                    // SimpleDateFormat is lenient by default, so "2023-13-05" rolls over to
                    // January of the next year and becomes "05-01-2024".
                    netDate = sdf.parse(date)
                    // With three y letters the year is formatted as a plain number, so 2023 prints
                    // as "2023" and is not shortened.
                    sdf1 = SimpleDateFormat("dd-MM-yyy")
                    correctDate = sdf1.format(netDate.time)
                } catch (e: Exception) {
                    try {
                        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
                        val netDate = sdf.parse(date)
                        sdf1 = SimpleDateFormat("dd-MM-yyy")
                        correctDate = sdf1.format(netDate.time)
                    } catch (e: Exception) {
                        Toast.makeText(context, "Date format invalid", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: NumberFormatException) {
                // Returning here skips both parse attempts and the toast.
                return date
            }
        }
        return correctDate
    }

    fun String.intOrNull(): Int? = this.toIntOrNull()

    /**
     * The date is first read as "dd-MM-yyy" and then, if that fails, as "yyyy/MM/dd". Its distance
     * from now is compared with inspectionRange: more days shows inspectionNeeded, and equal or
     * fewer shows inspectionDone. With a range of "7", an inspection 10 days ago gives 10 > 7, so
     * the icon is needed, while one exactly 7 days ago shows as done.
     */
    private fun initInspectionIcon(objCode: String, inspectionDate: String, vh: MyViewHolder) {
        var sdf: SimpleDateFormat = SimpleDateFormat("dd-MM-yyy")
        try {
            val d1 = sdf.parse(inspectionDate)
            // The current time includes the time of day, while a parsed date starts at midnight,
            // so the hours elapsed today count towards the difference.
            val d2 = Date(System.currentTimeMillis())

            var c1 = Calendar.getInstance()
            var c2 = Calendar.getInstance()

            c1.time = d1
            c2.time = d2


            val differenceInDays = daysBetween(c1, c2)
            // onBindViewHolder only calls this after storing a non-empty setting, so this test
            // normally passes.
            if (inspectionRange != "") {
                // A non-numeric setting makes toInt throw, which sends control into the catch
                // branch; the same failure there ends in the toast.
                if (differenceInDays.toInt() > inspectionRange.toInt()) {
                    vh.inspectionNeeded.visibility = View.VISIBLE
                    vh.inspectionDone.visibility = View.GONE

                } else {
                    vh.inspectionDone.visibility = View.VISIBLE
                    vh.inspectionNeeded.visibility = View.GONE
                }
            } else {
                vh.inspectionDone.visibility = View.GONE
                vh.inspectionNeeded.visibility = View.GONE
            }

        } catch (e: Exception) {
            // Only reached after the first pattern or the range comparison threw; this repeats the
            // same steps with the slash pattern.
            try {
                sdf = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
                val d1 = sdf.parse(inspectionDate)
                val d2 = Date(System.currentTimeMillis())

                val c1 = Calendar.getInstance()
                val c2 = Calendar.getInstance()

                c1.time = d1
                c2.time = d2


                val differenceInDays = daysBetween(c1, c2)
                if (inspectionRange != "") {
                    if (differenceInDays.toInt() > inspectionRange.toInt()) {
                        vh.inspectionNeeded.visibility = View.VISIBLE
                        vh.inspectionDone.visibility = View.GONE

                    } else {
                        vh.inspectionDone.visibility = View.VISIBLE
                        vh.inspectionNeeded.visibility = View.GONE
                    }
                } else {
                    vh.inspectionDone.visibility = View.GONE
                    vh.inspectionNeeded.visibility = View.GONE
                }


            } catch (e: Exception) {
                // Cancelling first means that binding several rows with bad dates replaces the
                // message instead of queueing one toast per row.
                toast?.cancel()
                toast = Toast.makeText(
                    context,
                    "Inspection date invalid: $inspectionDate for object with code: $objCode ",
                    Toast.LENGTH_LONG
                )
                toast?.show()
            }
        }
    }

    /**
     * Uses the absolute difference, so a future date counts the same as a past one, and truncates
     * to whole days. For example, 39 hours gives 1 day, so a date from yesterday only passes 1
     * once a full 24 hours have gone.
     */
    private fun daysBetween(startDate: Calendar, endDate: Calendar): Long {
        val end = endDate.timeInMillis
        val start = startDate.timeInMillis
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start))
    }


    /**
     * The views are looked up once per holder and reused on every bind of that holder.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var image: ImageView
        lateinit var title: TextView
        lateinit var subTitle: TextView
        lateinit var inspectionNeeded: AppCompatImageView
        lateinit var inspectionDone: AppCompatImageView
        lateinit var arrow: AppCompatImageView
        /**
         * Read from MainActivity.helper when the holder is created, so a later change to the
         * object config only reaches holders created after it; rows bound to an existing holder
         * keep the old field list.
         */
        val objectList: List<TableListRow>

        init {
            image = view.findViewById(R.id.objectImage)
            title = view.findViewById(R.id.objectTitleBlock)
            subTitle = view.findViewById(R.id.objectOverviewSubTitle)
            inspectionNeeded = view.findViewById(R.id.inspectionNeeded)
            inspectionDone = view.findViewById(R.id.inspectionDone)
            arrow = view.findViewById(R.id.arrow)
            objectList = MainActivity.helper.getDefaultObjectConfig(view.context)
        }
    }
}
