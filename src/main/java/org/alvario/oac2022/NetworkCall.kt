/*
 * Posts a device's registration form to the conference service asynchronously and reports the body
 * and HTTP status through onResponse, or null and -1 on an IOException; OkHttp calls both back on
 * its own worker thread.
 */
package org.alvario.oac2022

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException

/** Sends a device's registration to the conference service. */
class NetworkCall {

    companion object {
        /**
         * Shared by every call; tests poll its dispatcher to wait until no registration is still
         * running.
         */
        val client = OkHttpClient()
        private const val REGISTER_URL = "http://conference.example/app/register"
    }

    fun callService(
        androidId: String,
        deviceType: String,
        value1: String,
        value2: String,
        value3: String,
        firebaseToken: String?,
        context: Context,
        onResponse: (response: ResponseBody?, responseCode: Int) -> Unit
    ) {
        val form = FormBody.Builder()
            .add("android_id", androidId)
            .add("device_type", deviceType)
            .add("value1", value1)
            .add("value2", value2)
            .add("value3", value3)
            .add("firebase_token", firebaseToken ?: "")
            .build()
        val request = Request.Builder().url(REGISTER_URL).post(form).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResponse(null, -1)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the callback returns, so the body must be read
                // inside it.
                response.use { onResponse(it.body, it.code) }
            }
        })
    }
}
