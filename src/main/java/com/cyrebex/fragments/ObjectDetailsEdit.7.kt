package com.cyrebex.fragments

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.asynctasks.UpdateObjectField
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.objects.WorkorderObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import org.chalup.microorm.MicroOrm

class ObjectDetailsEdit : Fragment(),
        DatePickerCallback,
        TimePickerCallback,
        MultiPaneActivity.OnBackPressedListener {

    private var rawObjects: List<WorkorderObject> = emptyList()
    private var allObjects: List<WorkorderObject> = emptyList()

    private fun sendUpdateObjFields(obj: WorkorderObject) {
        // Each column is sent as its own task on the shared thread pool, keyed by objCode. The
        // tasks may finish in any order, so no update may depend on another having been applied
        // first.
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_description", obj.objDescription, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_brand", obj.objBrand, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_model", obj.objModel, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_serialnumber", obj.objSerialnumber, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_floor_level", obj.objFloorLevel, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_location", obj.objLocation, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_price", obj.objPrice, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_modified", obj.objModified, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_installation", obj.objDateInstallation, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_last_inspection", obj.objDateLastInspection, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_date_warranty_expires", obj.objDateWarrantyExpires, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_obj_code", obj.objObjCode, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_type", obj.objType, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_latitude", obj.objectLatitude, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_longitude", obj.objectLongitude, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_1", obj.objFreefield1, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_2", obj.objFreefield2, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_3", obj.objFreefield3, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_4", obj.objFreefield4, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_5", obj.objFreefield5, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_6", obj.objFreefield6, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_7", obj.objFreefield7, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_8", obj.objFreefield8, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_9", obj.objFreefield9, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_10", obj.objFreefield10, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_11", obj.objFreefield11, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_12", obj.objFreefield12, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_13", obj.objFreefield13, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_14", obj.objFreefield14, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_15", obj.objFreefield15, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_16", obj.objFreefield16, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_17", obj.objFreefield17, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_18", obj.objFreefield18, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_19", obj.objFreefield19, obj.objCode)
        UpdateObjectField(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "obj_freefield_20", obj.objFreefield20, obj.objCode)
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager : ConnectivityManager  = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo : NetworkInfo? = connectivityManager.activeNetworkInfo
        // This reports false when there is no active network as well as when one exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    // Converts "dd-MM-yyyy" to "yyyy-MM-dd"; a date that already starts with a year is returned as is.
    private fun reformatDate(date: String): String {
        var result = date
        if (date != "") {
            val optYear = (date.substring(0, 4))
            val hasYear: Int? = optYear.intOrString()
            // The branch runs only when the first four characters are not a number, i.e. the date
            // is day-first. For example, "25-12-2023" starts "25-1", which is not numeric, so it
            // becomes "2023-12-25". "2023-12-25" starts with "2023" and is returned unchanged.
            if (!(hasYear !== null)) {
                try {
                    val currFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(date)
                    result = SimpleDateFormat("yyyy-MM-dd").format(currFormat.time)
                } catch (e : Exception) {
                    // An unparsable day-first date becomes an empty string rather than passing
                    // through, and the user sees the parser message.
                    result = ""
                    Toast.makeText(context, "DateFormat Error: " + e.message, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            result = ""
        }
        return result
    }

    // Converts a date that starts with a year ("yyyy-MM-dd" or "yyyy/MM/dd") to the readable day-first form.
    private fun reformatDateToRead(date: String): String {
        var result = date
        if (date != "") {
            val optYear = (date.substring(0, 4))
            val hasYear: Int? = optYear.intOrString()
            // Only year-first input is converted; a day-first string is returned exactly as given.
            if ((hasYear !== null)) {
                try {
                    val currFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date)
                    // For example, "2023-12-25" becomes "25-12-2023".
                    result = SimpleDateFormat("dd-MM-yyy").format(currFormat.time)
                } catch (e : Exception) {
                    try {
                        // This is a fallback for year-first dates written with slashes, such as
                        // "2023/12/25". The result is an empty string only when neither pattern
                        // parses.
                        val currFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).parse(date)
                        result = SimpleDateFormat("dd-MM-yyy").format(currFormat.time)
                    } catch (e : Exception) {
                        result = ""
                        Toast.makeText(context, "Date format invalid", Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            result = ""
        }
        return result
    }

    fun String.intOrString(): Int? {
        return this.toIntOrNull()
    }

    private fun getExistingObjects(): List<WorkorderObject>? {
        // rawObjects is reloaded before filtering so the list reflects the current database
        // contents.
        setRawObjects()
        var list : List<WorkorderObject>? = null
        // Without an attached context, nothing is filtered and the caller gets null instead of an
        // empty list.
        if (context != null) {
            // The same klant debtor number is passed for both the customer and the invoice slot,
            // so only rawObjects owned by the klant are returned.
            list = filterObjects(
                    context!!,
                    rawObjects,
                    MainActivity.edit.klant.debtorno,
                    MainActivity.edit.klant.debtorno,
                    null
            )
        }
        return list
    }

    fun setRawObjects() {
        val instance = DatabaseHelper.getInstance(context)
        val readableDatabase: SQLiteDatabase? = instance?.readableDatabase
        if (MainActivity.edit != null && MainActivity.edit.klant != null) {
            val debtorno = MainActivity.edit.klant.debtorno
            if (debtorno != null && readableDatabase != null) {
                val list = DatabaseHelper.getObjects(readableDatabase, MicroOrm(), debtorno)
                if (list != null) {
                    // A null query result keeps the previously loaded rawObjects rather than
                    // clearing them.
                    rawObjects = list
                }
            }
        }

        if (MainActivity.edit != null && MainActivity.edit.klant != null && MainActivity.edit.opdrachtgever != null) {
            val debtorno = MainActivity.edit.opdrachtgever.debtorno
            // allObjects is loaded only when the opdrachtgever has a debtor number that differs
            // from the klant's. Otherwise it keeps its previous value, which starts as an empty
            // list.
            if (debtorno != null && MainActivity.edit.klant.debtorno != debtorno)
                if (readableDatabase != null) {
                    var list = DatabaseHelper.getObjectsWithCustomer(
                        readableDatabase,
                        MicroOrm(),
                        MainActivity.edit.klant.debtorno,
                        debtorno
                    )
                    if (list != null) {
                        allObjects = list
                    }
                }
        }
    }

    private fun filterObjects(
        context: Context,
        rawObjects: List<WorkorderObject>?,
        customerDebtorNr: String,
        customerDebtorNrInvoice: String,
        filter: String?
    ): List<WorkorderObject> {
        // No parent code is passed, so the configured object filters and the optional text filter
        // apply.
        return filterObjects(context, rawObjects, customerDebtorNr, customerDebtorNrInvoice, filter, null)
    }

    private fun filterObjects(
        context: Context,
        rawObjects: List<WorkorderObject>?,
        customerDebtorNr: String,
        customerDebtorNrInvoice: String,
        filter: String?,
        parentObject: String?
    ): List<WorkorderObject>{
        val filteredObjects = ArrayList<WorkorderObject>()
        val objectFilterValues = Helper.getObjectFilterValues(context)
        if (rawObjects != null) {
            for (o in rawObjects) {
                // An object is kept when its debtor number equals either of the two given numbers.
                // A null debtor number never matches.
                if (o.objDebiteurNummer != null && (o.objDebiteurNummer == customerDebtorNr || o.objDebiteurNummer == customerDebtorNrInvoice)) {
                    // A parent code bypasses both the configured object filters and the text
                    // filter. Only objects whose objObjCode equals the parent are returned.
                    if (parentObject !=null) {
                        if (o.objObjCode != null && o.objObjCode == parentObject) {
                            filteredObjects.add(o)
                        }
                    }
                    else if (matchObjectFilters(o, objectFilterValues)) {
                        if (filter !== null) {
                            // The text filter is a case-insensitive substring match on the
                            // object's toString(), lowered with the default locale on both sides.
                            if (o.toString().lowercase(Locale.getDefault()).contains(filter.lowercase(Locale.getDefault()))) {
                                filteredObjects.add(o)
                            }
                        } else {
                            filteredObjects.add(o)
                        }
                    }
                }
            }
        }
        return filteredObjects
    }

    // An object matches only when every filter entry compares as a match.
    private fun matchObjectFilters(
        o: WorkorderObject,
        filters: HashMap<String, String>
    ): Boolean {
        val filterSize = filters.size
        var filterNumber = 0
        for (filter in filters) {
            try {
                // compareObject is taken to add 1 for a match; an entry that throws adds nothing,
                // so it counts as a non-match.
                filterNumber += compareObject(filter, o)
            } catch (e: Exception) {
            }
        }
        // Only a full count passes, so every entry in the filter map must match. An empty map
        // gives 0 == 0, which lets every object through.
        return filterSize == filterNumber
    }
}
