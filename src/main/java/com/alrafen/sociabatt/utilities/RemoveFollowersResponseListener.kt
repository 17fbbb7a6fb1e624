/*
 * Parses the response as JSON and shows a long error toast when its error flag is true. It then
 * passes the raw response to the VolleyCallback in both cases.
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

class RemoveFollowersResponseListener(private val context: Context, private val callback: VolleyCallback) : Response.Listener<String> {
    override fun onResponse(response: String) {

        Log.i("tagconvertstr", "[$response]")

        try{

            // If the body is not JSON or has no boolean error key, the exception is only printed
            // and the callback is not called.
            val jsonObject = JSONObject(response)
            val error: Boolean = jsonObject.getBoolean("error")

            if(error){
                //If error occurred
                val message: String = context.resources.getString(R.string.msg_error_occurred)
                Helper.showToast(context, message, Toast.LENGTH_LONG)
            }

            // This call runs for both outcomes, so the callback has to check the error flag
            // itself.
            callback.onSuccess(response)

        }catch (e: JSONException){
            e.printStackTrace()
        }

    }
}
