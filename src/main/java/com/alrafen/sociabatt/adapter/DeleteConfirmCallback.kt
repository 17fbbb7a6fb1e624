/*
 * On confirmation, asks the server through VolleyHelper to remove the current battle, passing its
 * battleId, owner userId and topicId along with the session's user id and uid. When the JSON reply
 * reports no error, the battle is removed from battleList and notifyDataSetChanged redraws the
 * adapter.
 */
package com.alrafen.sociabatt.adapter

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

internal class DeleteConfirmCallback(private val outer: BattleViewHolderClick.DeleteClickListener) : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        // The battle and its topicId are force-unwrapped, so if either is null a
        // NullPointerException is thrown before any request is sent.
        VolleyHelper.removeMyBattle(outer.outer.outer.outer.battle!!.battleId, outer.outer.outer.outer.session.userId.toString(),
                outer.context, outer.outer.outer.outer.battle!!.userId, outer.outer.outer.outer.session.userUid.toString(), outer.outer.outer.outer.battle!!.topicId!!, object : VolleyCallback {
            override fun onSuccess(result: String) {
                try {
                    val jsonObject = JSONObject(result)
                    if (!jsonObject.getBoolean("error")) {
                        outer.outer.outer.outer.battleList!!.remove(outer.outer.outer.outer.battle!!)
                        outer.outer.outer.outer.notifyDataSetChanged()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }
}
