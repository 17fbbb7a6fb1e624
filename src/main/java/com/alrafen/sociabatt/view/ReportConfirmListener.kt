package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.VolleyHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the confirmation of an item clicked on the report options.
 */
internal class ReportConfirmListener
/**
 * Constructor that keeps the [ReportOptions] object.
 * This way the context is the one of UserProfileActivity.
 *
 * @param reportOptions Object of [ReportOptions] class
 */
(
    /**
     * The variable [reportOptions] refers to the report options object.
     */
    private val reportOptions: ProfileOptionsListener) : MaterialDialog.SingleButtonCallback {


    /**
     * Unfollows the user after confirmation by sending
     * a follow request with status 0 to the API.
     *
     * @param dialog     Native dialog for displaying messages
     * @param whichButton Different action on the dialog like OK, Cancel ...
     */
    override fun onClick(dialog: MaterialDialog, whichButton: DialogAction) {
        // Status 0 asks the follow endpoint to unfollow. It is set on the activity before the
        // request and stays there even if the request fails.
        reportOptions.activity.friendStatus = 0
        // The target uid is the activity's, set from the deep link or from the "uid" extra.
        VolleyHelper.followRequest(reportOptions.activity, reportOptions.activity.session!!.userId.toString(),
                reportOptions.activity.uid!!, reportOptions.activity.friendStatus.toString(), object : VolleyCallback {
            override fun onSuccess(result: String) {
                try {
                    val obj = JSONObject(result)
                    // The UI is updated only when error is false. Parse failures are printed and
                    // leave the follow state shown as it was.
                    if (!obj.getBoolean("error")) {
                        val user = obj.getJSONObject("user")
                        reportOptions.activity.updateUIOnFollow(user.getString("case"))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })


    }
}
