/*
 * Handles the reply to a battle time extension by logging the body, parsing it as JSON and reading
 * its error flag. A long confirmation toast appears only on success, and the raw reply goes to the
 * callback either way.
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

internal class ExtendBattleTimeResponseListener(private val context: Context, private val callback: VolleyCallback) : Response.Listener<String> {

    override fun onResponse(response: String) {
        try {
            Log.i("tagconvertstr", "[" + response + "]")
            val jObj = JSONObject(response)
            // getBoolean throws JSONException when the key is missing or not a boolean, which
            // skips both the toast and the callback.
            val error = jObj.getBoolean("error")

            val msg: String
            if (!error) {
                msg = context.resources.getString(R.string.lbl_extend_battle)
                Helper.showToast(context, msg, Toast.LENGTH_LONG)
            } else {
                msg = context.resources.getString(R.string.msg_error_occurred)
            }
            callback.onSuccess(response)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
