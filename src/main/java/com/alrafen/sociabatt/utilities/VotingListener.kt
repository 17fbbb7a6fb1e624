/*
 * Handles the server's reply to a vote request. A false error flag forwards the raw response to
 * the callback. A true flag or unparsable JSON shows the same vote-error toast, so the callback is
 * reached only on success.
 */
package com.alrafen.sociabatt.utilities

import android.content.Context
import android.widget.Toast

import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import org.json.JSONException
import org.json.JSONObject

class VotingListener(private val callback: VolleyCallback, private val mContext: Context) : Response.Listener<String> {
    override fun onResponse(response: String) {
        try {
            val jObj = JSONObject(response)
            val error = jObj.getBoolean("error")
            if (!error) {
                callback.onSuccess(response)
            } else {
                Helper.showToast(mContext, mContext.resources.getString(R.string.lbl_error_vote), Toast.LENGTH_LONG)
            }
        } catch (e: JSONException) {
            // Unlike the other listeners, a parse failure here also tells the user, with the same
            // toast as a server-reported error.
            e.printStackTrace()
            Helper.showToast(mContext, mContext.resources.getString(R.string.lbl_error_vote), Toast.LENGTH_LONG)
        }

    }

}
