package com.cyrebex.asynctasks

import android.app.Activity
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.CustomerContact
import com.google.gson.Gson
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import cz.msebera.android.httpclient.message.BasicNameValuePair
import org.greenrobot.eventbus.EventBus

/**
 * Sends one contact person (Gson JSON of CustomerContact, an empty code makes a new one) and
 * reads back the stored contact. On success the contact is posted on the EventBus and, when an
 * activity was given, the contact list is fetched again.
 */
class SendClientContact(private val activity: Activity?) : AsyncTask<String, Void, CustomerContact?>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String?): CustomerContact? {
        try {
            val httpPost = HttpPost(UrlManager.SYNC_CONTACT + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID)
            httpPost.entity = UrlEncodedFormEntity(listOf(BasicNameValuePair("contactData", params[0])), "UTF-8")
            val output = DefaultHttpClient().execute(httpPost).entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return Gson().fromJson(output, CustomerContact::class.java)
        } catch (ignored: Exception) {
        }
        return null
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: CustomerContact?) {
        if (result == null) return
        EventBus.getDefault().post(result)
        if (activity != null && !activity.isFinishing) GetContacts(activity, false).execute()
    }
}
