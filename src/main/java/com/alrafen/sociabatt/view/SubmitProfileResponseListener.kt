/*
 * Handles the server's JSON reply to a profile submit. A reply with "error" false starts the save
 * through readSaveUserProfile with "save_profile", and that reply is then handled by
 * ReadSaveUserProfileListener. A reply with "error" true reads the user object's check flags to
 * choose a toast.
 */
package com.alrafen.sociabatt.view

import android.widget.Toast
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import org.json.JSONException
import org.json.JSONObject

class SubmitProfileResponseListener(private val clickListener: SubmitProfileFormListener)
    : Response.Listener<String> {

    override fun onResponse(response: String) {
        try {
            // JSON Object
            val jObj = JSONObject(response)

            // Parsing the json response
            val error = jObj.getBoolean("error")

            // Checking for error node in json
            if (!error) {
                // The save request is skipped when the session holds no user id.
                val uid = clickListener.activity.session!!.getUserId()
                if (uid != null) {
                    val postType = "save_profile"
                    clickListener.activity.readSaveUserProfile(uid, postType)
                }

                val userTypeClickListener = clickListener.activity.db
                if (userTypeClickListener != null)
                    Helper.logoutUser(clickListener.activity.session!!, userTypeClickListener,
                            clickListener.activity, AppController.getContext())

            } else {
                val user = jObj.getJSONObject("user")
                // check_email is tested first, so when both flags are 0 only the email message
                // appears. When neither flag is 0, no toast is shown.
                if (user.getInt("check_email") == 0) {
                    Helper.showToast(clickListener.activity.applicationContext,
                            clickListener.activity.applicationContext!!.resources!!.getString(R.string.msg_email_exist),
                            Toast.LENGTH_LONG)
                } else if (user.getInt("check_password") == 0) {
                    Helper.showToast(clickListener.activity.applicationContext,
                            clickListener.activity.applicationContext!!.resources!!.getString(R.string.msg_invalid_password),
                            Toast.LENGTH_LONG)
                }
            }
        } catch (e: JSONException) {
            // JSON error
            e.printStackTrace()
        }
    }
}
