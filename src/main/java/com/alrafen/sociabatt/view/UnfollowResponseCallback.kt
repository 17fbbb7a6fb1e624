package com.alrafen.sociabatt.view

import com.alrafen.sociabatt.interfaceHandler.VolleyCallback

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles user unfollow request based on [UnfollowClickListener].
 * After the request, the view is updated based on user action executed.
 */
class UnfollowResponseCallback(private val clickListener: UnfollowClickListener) : VolleyCallback {

    override fun onSuccess(result: String) {

        try {
            val obj = JSONObject(result)
            // Only a response whose error is false updates the UI. Malformed JSON or missing keys
            // are printed and leave the view as it was.
            if (!obj.getBoolean("error")) {
                val user = obj.getJSONObject("user")
                clickListener.activity.updateUIOnFollow(user.getString("case"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
