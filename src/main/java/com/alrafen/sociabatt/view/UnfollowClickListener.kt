package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.utilities.VolleyHelper

/**
 * Handle the unfollow click action initiated by the user.
 */
class UnfollowClickListener
/**
 * Constructor that initializes the object with attributes
 *
 * @param activity Activity context
 */
(
    /**
     * The variable [activity] refers to the current activity.
     */
    val activity: UserProfileActivity) : MaterialDialog.SingleButtonCallback {

    /**
     * Handle the unfollow action confirmed by the user.
     * After user confirmation, a follow request with status 0 is sent to the API,
     * and its response is handled by [UnfollowResponseCallback].
     *
     * @param dialog Native dialog for displaying messages
     * @param action Different action on the dialog like OK, Cancel...
     */
    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        // Status 0 asks the follow endpoint to unfollow. It stays on the activity even if the
        // request fails. A null userProfile sends the target id as the string "null".
        activity.friendStatus = 0

        //send unfollow request to API
        VolleyHelper.followRequest(
                activity, activity.session!!.userId.toString(), activity.userProfile?.id.toString(),
                activity.friendStatus.toString(), UnfollowResponseCallback(this))
    }
}
