/*
 * Uploads one image to the server and hands the parsed result to a callback. doInBackground posts
 * a JSON body with the image and an optional fileName to IMAGE_UPLOAD, with the device and company
 * ids in the query string. A 200 reply is parsed as UploadedImageResult and its uploadedImage is
 * returned; any other status is reported through CrashReporter and thrown exceptions go to
 * Crashlytics. onPostExecute passes the result, or null on any failure, to the callback.
 */
package com.cyrebex.asynctasks

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.CrashReporter
import com.cyrebex.interfaces.UploadImageCallback
import com.cyrebex.objects.UploadedImage
import com.cyrebex.objects.UploadedImageResult
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

open class UploadImage(private val callback: UploadImageCallback) : AsyncTaskCoroutine<UploadedImage, UploadedImage?>() {

    override fun doInBackground(uploadedImage: UploadedImage): UploadedImage? {
        val udid = MainActivity.helper.udid
        val companyId = MainActivity.helper.bedrijfsID
        val filename = uploadedImage.filename
        val image = uploadedImage.url
        val urlText = UrlManager.IMAGE_UPLOAD + "?DEVICEID=" + udid + "&CUID=" + companyId
        var conn: HttpURLConnection? = null
        var os: OutputStream? = null
        var br: BufferedReader? = null
        var result: UploadedImage? = null

        try {
            val url = URL(urlText)
            conn = url.openConnection() as HttpURLConnection
            conn!!.requestMethod = "POST"
            conn!!.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn!!.setRequestProperty("Accept", "application/json")
            conn!!.doOutput = true
            // A connect or read timeout after 15 seconds throws into the outer catch, and the task
            // then returns null.
            conn!!.connectTimeout = 15000
            conn!!.readTimeout = 15000
            val jsonObject = JSONObject()
            // fileName is left out when it is null or empty; the url field of the input is always
            // sent as the image value.
            if (filename != null && filename != "") {
                jsonObject.put("fileName", filename)
            }
            jsonObject.put("image", image)
            os = conn!!.outputStream
            val input = jsonObject.toString().toByteArray(Charsets.UTF_8)
            os.write(input)
            // The body stream is closed before responseCode is read, which completes the request
            // and waits for the reply.
            os.close()
            val responseCode = conn!!.responseCode
            // Only status 200 counts as success; any other code, including other 2xx codes, goes
            // to the reporting branch and yields null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                br = BufferedReader(InputStreamReader(conn!!.inputStream))
                var inputLine: String?
                val response = StringBuilder()
                while (br!!.readLine().also { inputLine = it } != null) {
                    response.append(inputLine)
                }
                val jsonString = response.toString()
                val gsonBuilder = GsonBuilder()
                val gson = gsonBuilder.create()
                val returnType = object : TypeToken<UploadedImageResult?>() {}.type
                try {
                    // Malformed JSON leaves result null; an empty body makes fromJson return null,
                    // so reading uploadedImage throws into the outer catch and is recorded in
                    // Crashlytics.
                    result = gson.fromJson<UploadedImageResult>(
                        jsonString,
                        returnType
                    ).uploadedImage
                } catch (je: JsonSyntaxException) {
                    je.printStackTrace()
                }
            } else {
                // The report labels the user as "number - firstname lastname", or an empty string
                // when no employee is signed in.
                var user = ""
                if (MainActivity.helper.authEmployee != null) {
                    user = MainActivity.helper.authEmployee.number + " - " + MainActivity.helper.authEmployee.firstname + " " + MainActivity.helper.authEmployee.lastname
                }
                val companyID = MainActivity.helper.bedrijfsID
                CrashReporter.reportCustomCrashGeneral("ImageUpload", companyID, user)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        } finally {
            // Closing in finally covers exception paths; closing os a second time after the normal
            // close is harmless, and close errors are ignored so disconnect still runs.
            try {
                os?.close()
            } catch (ex: IOException) {
                // swallow
            }
            try {
                br?.close()
            } catch (ex: IOException) {
                // swallow
            }
            if (conn != null) {
                conn.disconnect()
            }
        }
        return result
    }

    override fun onPostExecute(result: UploadedImage?) {
        super.onPostExecute(result)
        // The callback is invoked on every completion, so it must handle a null result.
        callback.onUploadImageCompleted(result)
    }

}
