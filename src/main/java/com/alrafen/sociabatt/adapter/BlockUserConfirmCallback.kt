/*
 * On confirmation, sends VolleyHelper.followRequest with the session's user id, the target userId
 * and the string "0", then parses the JSON reply. A msg_user_blocked toast appears only when the
 * reply's "error" field is false; a failed request shows nothing.
 */
package com.alrafen.sociabatt.adapter

import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

internal class BlockUserConfirmCallback(private val outer: BattleViewHolderClick.BlockUserClickListener) : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        VolleyHelper.followRequest(outer.context, outer.outer.outer.outer.session.userId.toString(), outer.outer.outer.outer.userId.toString(), 0.toString(), object : VolleyCallback {
            override fun onSuccess(result: String) {
                try {
                    // A reply that is not JSON, or that has no "error" key, throws JSONException,
                    // which is only printed.
                    if (!JSONObject(result).getBoolean("error")) {
                        Helper.showToast(outer.context, outer.context.resources.getString(R.string.msg_user_blocked), Toast.LENGTH_LONG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })

    }
}
