package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Handle the unblock button confirmed by the user on a blocked profile.
 */
class UnblockCallback(val activity: UserProfileActivity) : MaterialDialog.SingleButtonCallback {

    /**
     * Sends the follow request with status 0, as the block confirmation does; the server answers
     * "unblocked" for a blocked profile and the view is updated from that case.
     */
    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        activity.friendStatus = 0

        VolleyHelper.followRequest(
                activity, activity.session.userId.toString(), activity.userProfile?.id.toString(),
                activity.friendStatus.toString(), object : VolleyCallback {
            override fun onSuccess(result: String) {
                try {
                    val obj = JSONObject(result)
                    if (!obj.getBoolean("error")) {
                        val user = obj.getJSONObject("user")
                        activity.updateUIOnFollow(user.getString("case"))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }
}
