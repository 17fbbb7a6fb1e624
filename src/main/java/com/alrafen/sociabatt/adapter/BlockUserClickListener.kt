/*
 * Handles the block choice in a battle's bottom-sheet menu: it logs an analytics event naming the
 * battle's author, closes the sheet and asks for confirmation in a dialog. Only the positive
 * button sends a follow request through VolleyHelper, carrying the session user id, the userId
 * field and the value 0, and a long toast confirms the block when the JSON reply's error flag is
 * false. The list, session and ids all come from the object reached through outer.outer.outer.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

class BlockUserClickListener(private val outer: BattleMenuClickListener, private val pos: Int, private val bottomSheetDialog: BottomSheetDialog, private val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        val bundle = Bundle()

        // The username comes from the battle at pos in that shared list, and it is read again
        // below for the dialog title and body.
        bundle.putString("user_blocked", (this.outer.outer.outer.battleList[pos] as Battle).username)
        Helper.setFirebaseLogEvent("block_user", bundle)

        // The sheet is closed before the dialog is built, so it is gone whichever button the user
        // later presses.
        this.bottomSheetDialog.dismiss()

        // This title, the block label plus a question mark, is used both as the start of the
        // dialog heading and as the positive button text.
        val title = context.resources.getString(R.string.lbl_block) + "?"
        val msg = context.resources.getString(R.string.msg_block)
        MaterialDialog.Builder(this.context)
                .title(title + " " + (this.outer.outer.outer.battleList[this.pos] as Battle).username)
                .content((this.outer.outer.outer.battleList[this.pos] as Battle).username + " " + msg)
                .positiveText(title).negativeText(this.outer.outer.outer.mContext.resources.getString(R.string.lbl_cancel))
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                        VolleyHelper.followRequest(context,
                                this@BlockUserClickListener.outer.outer.outer.session.userId.toString(),
                                this@BlockUserClickListener.outer.outer.outer.userId.toString(),
                                0.toString(),
                                object : VolleyCallback {
                                    override fun onSuccess(result: String) {
                                        try {
                                            val obj = JSONObject(result)

                                            // An error flag of true shows nothing, and a reply
                                            // that is not valid JSON or lacks the flag only prints
                                            // a stack trace.
                                            if (!obj.getBoolean("error")) {
                                                Helper.showToast(context, context.resources.getString(R.string.msg_user_blocked),
                                                        Toast.LENGTH_LONG)

                                            }

                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }

                                    }
                                })
                    }
                }).show()
    }
}
