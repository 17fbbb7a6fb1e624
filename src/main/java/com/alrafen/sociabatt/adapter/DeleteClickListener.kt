/*
 * Handles the delete choice in a battle's menu: it opens a confirmation dialog and closes the
 * bottom sheet at once, without waiting for an answer. On confirmation it asks VolleyHelper to
 * remove the battle, passing the battle id, owner id and topic id with the session's user id and
 * uid. When the reply's error flag is false, it drops that battle from the shared list and
 * refreshes the list.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

class DeleteClickListener(private val outer: BattleMenuClickListener, private val context: Context, private val pos: Int, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        MaterialDialog.Builder(this.context)
                .title(this.context.resources.getString(R.string.lbl_battle_delete_confirmation))
                .content(this.context.resources.getString(R.string.lbl_battle_delete_confirmation_description))
                .positiveText(this.context.resources.getString(R.string.lbl_ok)).negativeText(this.context.resources.getString(R.string.lbl_cancel))
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                        // The battle object is captured at confirmation time, and the later
                        // removal goes by object rather than by index, so the row that was
                        // confirmed is the one removed even if positions shift before the reply
                        // arrives.
                        val target = this@DeleteClickListener.outer.outer.outer.battleList[pos]
                        VolleyHelper.removeMyBattle(this@DeleteClickListener.outer.outer.outer.battleList[pos].battleId,
                                this@DeleteClickListener.outer.outer.outer.session.userId.toString(),
                                this@DeleteClickListener.context,
                                this@DeleteClickListener.outer.outer.outer.battleList[pos].userId,
                                this@DeleteClickListener.outer.outer.outer.session.userUid.toString(),
                                this@DeleteClickListener.outer.outer.outer.battleList[pos].topicId!!, object : VolleyCallback {
                            override fun onSuccess(result: String) {
                                try {
                                    val obj = JSONObject(result)

                                    // Only a false error flag changes the list; a true flag leaves
                                    // it as it was, and unparsable JSON just prints a stack trace.
                                    if (!obj.getBoolean("error")) {
                                        this@DeleteClickListener.outer.outer.outer.battleList.remove(target)
                                        this@DeleteClickListener.outer.outer.outer.notifyDataSetChanged()
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        })
                    }
                })
                .show()
        this.bottomSheetDialog.dismiss()
    }
}
