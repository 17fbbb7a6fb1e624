/*
 * Shows an options menu for a long-pressed reply and acts on the choice. Which list is shown
 * depends on whether the signed-in user owns the battle or wrote the reply. Item 0 copies the
 * reply text. Item 1 either asks to confirm deletion and sends it through VolleyHelper, or opens a
 * list of report reasons that ends in the adapter's executeReporting. The chosen reply's id is
 * stored on the adapter as commentId before any action, and the later callbacks read it from
 * there.
 */
package com.alrafen.sociabatt.adapter

import android.text.InputType
import android.view.View

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.VolleyHelper

import org.json.JSONException
import org.json.JSONObject

internal class ReplyLongClickListener(private val holder: SingleBattlesAdapter.ItemViewHolder) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        val position = view.tag as Int
        // The view's tag must hold the row position as an Int, and the item there must be a Reply,
        // or the casts throw.
        val comment = holder.adapter.battleList!![position] as Reply

        val session_id = holder.adapter.session.userId
        val battle_owner_id = holder.adapter.battle!!.userId
        val options: Int
        // Battle owner and comment author get the delete option, everyone else the report option
        if (session_id != null && session_id == battle_owner_id || session_id != null && session_id == comment!!.user!!.id) {
            options = R.array.comment_options
        } else
            options = R.array.comment_options_1

        MaterialDialog.Builder(view.context)
                .items(options)
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(dialog: MaterialDialog, itemView: View?, i: Int, text: CharSequence) {
                        // This is set on every selection, including copy, so the delete and report
                        // callbacks below read this reply's id.
                        holder.adapter.commentId = comment!!.id.toString()
                        val copyMessage = holder.adapter.mContext.resources.getString(R.string.msg_copy_comment)
                        // Index 0 copies in both lists; the branch below only decides what index 1
                        // does, and other indexes do nothing here.
                        if (i == 0)
                            Helper.copyAndPasteElement(holder.adapter.mContext, comment.comment, copyMessage, "text")

                        val owner_id = holder.adapter.session.userId
                        val battle_owner_id = holder.adapter.battle!!.userId
                        val author_id = holder.adapter.session.userId

                        // The permission check is repeated when an item is picked, so index 1
                        // means delete for the battle owner or reply author and report for anyone
                        // else, matching the list chosen above.
                        if (owner_id != null && owner_id == battle_owner_id || author_id != null && author_id == comment.user!!.id) {
                            if (i == 1)
                                MaterialDialog.Builder(holder.adapter.mContext)
                                        .title(holder.adapter.mContext.resources.getString(R.string.lbl_comment_delete_confirmation))
                                        .content(holder.adapter.mContext.resources.getString(R.string.lbl_comment_delete_confirmation_description))
                                        .positiveText(holder.adapter.mContext.resources.getString(R.string.lbl_ok))
                                        .negativeText(holder.adapter.mContext.resources.getString(R.string.lbl_cancel))
                                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                                            // This runs only on the positive button; cancel closes
                                            // the dialog without sending a request.
                                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                                val onlyDelete = "1"
                                                VolleyHelper.removeComment(holder.adapter.commentId!!, onlyDelete, holder.adapter.battle!!.battleId.toString(), holder.adapter.mContext, object : VolleyCallback {
                                                    override fun onSuccess(result: String) {
                                                        var responseObj: JSONObject? = null
                                                        try {
                                                            responseObj = JSONObject(result)
                                                            val error = responseObj.getBoolean("error")
                                                            // The server reply must be JSON with a boolean
                                                            // "error"; only when it is false is the reply
                                                            // removed from the list and the whole list redrawn.
                                                            if (!error) {
                                                                holder.adapter.battleList!!.remove(comment)
                                                                holder.adapter.notifyDataSetChanged()
                                                            }
                                                        } catch (e: JSONException) {
                                                            // A missing or malformed field lands here and leaves
                                                            // the list unchanged.
                                                            e.printStackTrace()
                                                        }

                                                    }
                                                })
                                            }
                                        })
                                        .show()
                        } else {
                            if (i == 1) {
                                MaterialDialog.Builder(holder.adapter.mContext)
                                        .title(holder.adapter.mContext.resources.getString(R.string.lbl_comment_report))
                                        .items(*holder.adapter.mContext.resources.getStringArray(R.array.report_array))
                                        .itemsCallback(object : MaterialDialog.ListCallback {
                                            // Here i is the index in report_array, which shadows
                                            // the outer menu index.
                                            override fun onSelection(dialog: MaterialDialog, itemView: View?, i: Int, text: CharSequence) {

                                                // Index 1 needs typed detail: its label is kept in
                                                // reasonText, and an input dialog asks for 4 to 255
                                                // characters before the report is sent.
                                                if (i == 1) {
                                                    holder.adapter.reasonText = text.toString()
                                                    MaterialDialog.Builder(holder.adapter.mContext)
                                                            .negativeText(holder.adapter.mContext.resources.getString(R.string.lbl_cancel))
                                                            .inputRangeRes(4, 255, R.color.main_red)
                                                            .content(holder.adapter.mContext.resources.getString(R.string.lbl_specify_person))
                                                            .inputType(InputType.TYPE_CLASS_TEXT)
                                                            .input("", "", object : MaterialDialog.InputCallback {
                                                                override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                                                                    // The typed text goes to reasonComment on the
                                                                    // adapter rather than into the call; the report is
                                                                    // sent with reason index 1 and the stored label.
                                                                    holder.adapter.reasonComment = input.toString()
                                                                    holder.adapter.executeReporting(1, holder.adapter.reasonText, holder.adapter.commentId, "comment")
                                                                }
                                                            })
                                                            .show()
                                                } else {
                                                    // Other reasons are reported at once with their
                                                    // index and label.
                                                    holder.adapter.executeReporting(i, text, holder.adapter.commentId, "comment")
                                                }
                                            }
                                        }).show()
                            }

                        }

                    }
                })
                .show()
        // Returning true consumes the long press, so the view's ordinary click is not also fired.
        return true
    }
}
