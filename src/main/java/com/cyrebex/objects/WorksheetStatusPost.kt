/*
 * Builds the body for posting a worksheet's status. It copies the worksheet's id and status and
 * stamps a time when it is constructed.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Date

class WorksheetStatusPost (w: Worksheet, ts:String)
{
    @SerializedName("WorkStatus")
    private var workStatus: String = ""
    @SerializedName("timestamp")
    private var timestamp : String = ""
    @SerializedName("id")
    private var id : String? = null

    init {
        workStatus = ""
        timestamp = ""
        // The id stays null when the text is empty or "null", so default Gson leaves it out.
        if (w.worksheet_id != null && w.worksheet_id != "" && w.worksheet_id != "null")
        {
            id = w.worksheet_id
        }
        try {
            workStatus = w.workStatus
        } catch (e: Exception) {

        }

        // An empty ts takes the current local time as yyyy-MM-dd HH:mm:ss. Any other ts passes
        // through unchecked.
        if (ts == "")
        {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            timestamp = sdf.format(Date())
        }
        else
        {
            timestamp = ts
        }

    }
}
