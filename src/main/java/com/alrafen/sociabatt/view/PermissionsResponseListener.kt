package com.alrafen.sociabatt.view

import android.widget.Toast
import com.android.volley.Response
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.Permission
import com.alrafen.sociabatt.utilities.Helper
import org.json.JSONException
import org.json.JSONObject

/**
 * Helper class for reading permissions response
 *
 */
class PermissionsResponseListener(private val permissions: NewBattleEditActivity.getAllPermissions) : Response.Listener<String> {
    /**
     * Parses the permission list, adds each entry to NewBattleEditActivity.permList, then fills
     * the spinner.
     */
    override fun onResponse(response: String) {
        try {
            val jObj = JSONObject(response)
            // getBoolean throws a JSONException if "error" is missing, and that exception is
            // caught below.
            val error = jObj.getBoolean("error")
            // Checking for error node in json
            if (!error) {
                val permObj = jObj.getJSONArray("permissions")
                // Each entry must have string "id" and "name" fields. Entries are appended to
                // permList, which is not cleared here.
                for (i in 0 until permObj.length()) {
                    val permObj2 = permObj.get(i) as JSONObject
                    val pm = Permission(permObj2.getString("id"),
                            permObj2.getString("name"))
                    // Adding permission to permList array
                    NewBattleEditActivity.permList!!.add(pm)
                }
                // Called only after every entry has been added, and never when the JSON fails to
                // parse.
                permissions.activity.populateSpinner()
            } else {
                // Error. Show a generic error message
                Helper.showToast(permissions.activity.applicationContext, permissions.activity.applicationContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
            }
        } catch (e: JSONException) {
            // Malformed JSON is logged and a generic error toast is shown; the spinner is not filled.
            e.printStackTrace()
            Helper.showToast(permissions.activity.applicationContext, permissions.activity.applicationContext.resources.getString(R.string.msg_error_occurred), Toast.LENGTH_LONG)
        }
    }
}
