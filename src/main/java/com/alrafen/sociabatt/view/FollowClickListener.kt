package com.alrafen.sociabatt.view

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.utilities.VolleyHelper

/**
 * Handle the follow button click action on the user profile.
 */
class FollowClickListener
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
     * Sets the follow status from the current following state of the profile
     * and sends a follow request to the API with it.
     *
     * @param dialog Native dialog for displaying messages
     * @param action Different action on the dialog like OK, Cancel...
     */
    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        // An isFollowing of "1", the literal string "null", or an empty string gives status 1. Any
        // other value gives 2, including the null from a missing userProfile. The status is stored
        // on the activity before the request is sent.
        activity.friendStatus = if (activity.userProfile?.isFollowing == "1" || activity.userProfile?.isFollowing == "null" || activity.userProfile?.isFollowing == "") 1 else 2

        //send follow request to API
        VolleyHelper.followRequest(
                activity, activity.session!!.userId.toString(), activity.userProfile?.id.toString(),
                activity.friendStatus.toString(), FollowResponseCallback(this))
    }

}
