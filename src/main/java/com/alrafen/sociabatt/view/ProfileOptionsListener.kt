/*
 * Handles taps on the profile options list by position: 0 opens a list of report reasons, 1 asks
 * to confirm a block or unblock, 2 copies the profile link, and 3 toggles notifications through a
 * server call. Each branch reads its state from the UserProfileActivity held here, and each
 * follow-up callback is built with this listener as its argument.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.VolleyHelper

class ProfileOptionsListener(val activity: UserProfileActivity) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?) {

        // The report reasons come from the report_array resource, and the chosen one goes to
        // ReportSelectionCallback.
        if (which == 0) {

            MaterialDialog.Builder(activity)
                    .title(activity.applicationContext.resources.getString(R.string.lbl_profile_report))
                    .items(*activity.applicationContext.resources.getStringArray(R.array.report_array))
                    .itemsCallback(ReportSelectionCallback(this@ProfileOptionsListener))
                    .show()
        }

        if (which == 1) {

            // The event is logged as soon as this option is picked, before the user confirms, and
            // for both block and unblock.
            val bundleFb = Bundle()
            bundleFb.putString("user_blocked", activity.userFirstName)
            Helper.setFirebaseLogEvent("block_user",bundleFb)

            val confirmDialogTitle: String
            val confirmDialogText: String
            // isBlocked picks the wording: a profile that is not blocked gets the block label plus
            // "?", used both as the title prefix and as the confirm button text.
            if (!activity.isBlocked) {
                confirmDialogTitle = activity.applicationContext.resources.getString(R.string.lbl_block) + "?"
                confirmDialogText = activity.applicationContext.resources.getString(R.string.msg_block)
            } else {
                confirmDialogTitle = activity.applicationContext.resources.getString(R.string.lbl_unblock) + "?"
                confirmDialogText = activity.applicationContext.resources.getString(R.string.msg_unblock)
            }

            MaterialDialog.Builder(activity)
                    .title("$confirmDialogTitle " + activity.userFirstName)
                    .content(activity.userFirstName + " " + confirmDialogText)
                    .positiveText(confirmDialogTitle)
                    .negativeText(activity.applicationContext.resources.getString(R.string.lbl_cancel))
                    .onPositive(ReportConfirmListener(this@ProfileOptionsListener))
                    .show()
        }

        if (which == 2) {

            // The uid is this screen's loaded profile, not AppController.userUid, which every
            // profile screen overwrites.
            val profileUid = activity.userProfile?.uid ?: return
            // For example, a profile uid of 42 gives APP_URL followed by "user/view?uid=42"; with
            // no loaded profile, the return above skips the copy.
            val userLink = AppConfig.APP_URL + "user/view?uid=" +
                    profileUid

            Helper.copyAndPasteElement(activity, userLink,
                    activity.applicationContext.resources.getString(R.string.msg_copy_url_profile),
                    "link")
        }

        if (which == 3) {

            val session = activity.session
            // Throws if there is no session. pid is the uid from the deep link or the extras.
            session!!
            val uid = session.userId.toString()
            val pid = activity.uid
            // pid!! throws if activity.uid is null; the current isBlocked and isNotify values are
            // sent, and NotificationCaseCallback handles the result.
            VolleyHelper.setUserNotification(activity, uid, pid!!, activity.isBlocked,
                    activity.isNotify.toString(), NotificationCaseCallback(this@ProfileOptionsListener))
        }
    }
}
