/*
 * Checks the server's reply to a settings save. It shows a toast only when the error flag is true.
 * Success gives no feedback, and malformed JSON is only printed.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.android.volley.Response
import com.alrafen.sociabatt.R

import org.json.JSONException
import org.json.JSONObject

class UserSettingsListener(private val mContext: Context) : Response.Listener<String> {
    override fun onResponse(response: String) {

        try {
            // The brackets around the logged response show any leading or trailing whitespace,
            // which would make the JSON parse fail.
            Log.i("tagconvertstr", "[$response]")
            val jObj = JSONObject(response)
            val error = jObj.getBoolean("error")
            if (error) {
                Helper.showToast(mContext,mContext.resources.getString(R.string.msg_error_saving), Toast.LENGTH_LONG)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
