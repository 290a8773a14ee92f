package com.cyrebex.objects

import android.content.Context
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.UrlManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL

/**
 * Registers this device for push messages: subscribes to its company's topic and tells the server
 * (REGISTER_PUSH) which topic the device listens to.
 */
class PushHelper(private val context: Context) {

    fun register() {
        val helper = MainActivity.helper ?: MainActivity.ObjectHelper(context).also { MainActivity.helper = it }
        val cuid = helper.bedrijfsID?.takeIf { it.isNotEmpty() } ?: return
        val topic = "company_$cuid"
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
        val url = UrlManager.REGISTER_PUSH + "?DEVICEID=" + helper.udid + "&CUID=" + cuid + "&topic=" + topic + "&android=1"
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
