/*
 * Handles the reply to a set or unset following request by logging the body and parsing it. A long
 * toast with the generic error text appears only when the error flag is true, and the raw reply
 * goes to the callback in both cases.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import org.json.JSONException
import org.json.JSONObject

internal class FollowRequestResponseListener(private val context: Context, private val callback: VolleyCallback) : Response.Listener<String> {

    override fun onResponse(response: String) {
        Log.i("tagconvertstr", "[" + response + "]")
        try {
            val jObj = JSONObject(response)
            // A body that is not JSON or lacks a boolean error key throws JSONException, which is
            // only printed, and the callback is then not called.
            val error = jObj.getBoolean("error")

            if (error) {
                // Error occurred
                val errorMsg = context.resources.getString(R.string.msg_error_occurred)
                Helper.showToast(context, errorMsg, Toast.LENGTH_LONG)
            }
            callback.onSuccess(response)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
