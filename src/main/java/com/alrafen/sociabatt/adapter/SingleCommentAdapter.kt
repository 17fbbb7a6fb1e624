/*
 * Shows one comment and its replies in a RecyclerView. Position 0 of commentList is bound as the
 * header comment and every later position as a reply row. Binding copies the item into the
 * adapter-wide comment or reply field, and the holders' click and long-press listeners read those
 * fields. A long press opens a MaterialDialog whose entries depend on whether the session user
 * owns the battle or wrote the item: copy, then either report through SetReporting or delete
 * through VolleyHelper.removeComment. Report details are gathered across nested dialogs into
 * shared fields, and executeReporting reads them.
 */
package com.alrafen.sociabatt.adapter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.asynctask.AsyncTaskParams
import com.alrafen.sociabatt.asynctask.SetReporting
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import io.github.ponnamkarthik.richlinkpreview.RichLinkViewTwitter

import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.VolleyHelper
import com.alrafen.sociabatt.view.NewSingleBattleActivity

import org.json.JSONException
import org.json.JSONObject

/**
 * commentList holds the header and its replies in one list and is changed here when a reply is
 * deleted. battleOwnerId decides which long-press menu appears, and battleOwnerName fills the
 * header's reply-to name.
 */
class SingleCommentAdapter(private val session: SessionManager, private val commentList: MutableList<Reply?>, private val battleOwnerId: Int, private val battleOwnerName: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Last header item bound. The header's listeners read this field when clicked; they do not
     * look the item up by tag.
     */
    private var comment: Reply? = null
    /**
     * Last reply bound or clicked. Reply listeners reload it from the view tag before using it,
     * because binding other rows overwrites it.
     */
    private var reply: Reply? = null
    private var battleId: Int? = null
    /**
     * Id of the item whose menu entry was last picked, stored as text. A null id becomes the
     * string "null", not a null value, because it is built with a string template.
     */
    private var commentId: String? = null
    /**
     * Reason label picked from the report list. It is kept here so the free-text dialog that
     * follows can still pass it on.
     */
    private var reasonText = ""
    /**
     * Free text typed for report reason 1. executeReporting sends it once and then resets it to
     * empty, so a later report that skips the input step sends an empty comment.
     */
    private var reasonComment = ""

    /**
     * TYPE_HEADER inflates the header layout. Any other type inflates a reply row, including the
     * -1 that getItemViewType returns past position 1.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> CommentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.reply_comment_header, parent, false))
            else -> RepliesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.comment_replies_list, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentViewHolder) {
            // Stores the bound item in the shared field so the header listeners, created once in
            // the holder's init, can reach it.
            comment = commentList[position]
            battleId = comment?.battleId
            // Each view carries its adapter position as a tag, because holders are recycled while
            // their listeners are set only once.
            holder.commentUsername.tag = position
            holder.commentUserProfile.tag = position
            holder.txtReplyName.tag = position
            holder.txtReplyPost.tag = position
            holder.commentLayout.tag = position

            holder.commentUsername.text = comment?.user?.let { User.getFullName(it) }
            holder.commentText.text = comment?.comment
            holder.commentTimestamp.text = comment?.getCreationDate()
            holder.txtReplyName.text = battleOwnerName

            // The default image is set first so a recycled header does not keep an earlier avatar.
            // A non-empty avatarUrl then replaces it and switches the view to circular rounding.
            val defaultImage = Helper.getDefaultImage("")
            holder.commentUserProfile.setImageURI(defaultImage, holder)

            if (comment?.user?.avatarUrl != "") {
                val roundingParams = RoundingParams.fromCornersRadius(5f)
                roundingParams.setRoundAsCircle(true)
                holder.commentUserProfile.hierarchy.roundingParams = roundingParams
                holder.commentUserProfile.setImageURI(Uri.parse(comment?.user?.avatarUrl), holder)
            }

            // A link preview is requested only when the comment text both parses as a URL and
            // contains a link; otherwise the card is hidden.
            holder.richLinkView.visibility = View.GONE
            if (Helper.isValidUrl(comment?.comment) && Helper.isHasLink(comment?.comment)) {
                holder.richLinkView.visibility = View.VISIBLE
                holder.richLinkView.setLink(comment?.comment, Helper.richLinkViewListener())
            }
        } else if (holder is RepliesViewHolder) {
            // Replies are read from the same list at the same position, so element 0 is the header
            // and replies start at index 1.
            reply = commentList[position]
            battleId = reply?.battleId
            holder.replyUsername?.tag = position
            holder.replyUserProfile.tag = position
            holder.replyLayout?.tag = position

            holder.replyUsername?.text = reply?.user?.let { User.getFullName(it) }
            holder.replyText?.text = reply?.comment
            holder.replyTimestamp?.text = reply?.getCreationDate()

            // Circular rounding is applied to every reply avatar. An empty avatarUrl then falls
            // back to the default image.
            val roundingParams = RoundingParams.fromCornersRadius(5f)
            roundingParams.setRoundAsCircle(true)
            holder.replyUserProfile.hierarchy.roundingParams = roundingParams
            if (reply?.user?.avatarUrl != "") {
                holder.replyUserProfile.setImageURI(Uri.parse(reply?.user?.avatarUrl), holder)
            } else {
                holder.replyUserProfile.setImageURI(Helper.getDefaultImage(""), holder)
            }

            // The preview is hidden first so a recycled row that showed one does not keep it. The
            // same URL and link check used for the header decides whether to show it again.
            holder.richLinkView?.visibility = View.GONE
            if (Helper.isValidUrl(reply?.comment) && Helper.isHasLink(reply?.comment)) {
                holder.richLinkView?.visibility = View.VISIBLE
                holder.richLinkView?.setLink(reply?.comment, Helper.richLinkViewListener())
            }
        }
    }

    /**
     * The count includes the header, because the header and its replies share commentList.
     */
    override fun getItemCount(): Int {
        return commentList.size
    }

    /**
     * Only positions 0 and 1 get named types. Position 2 and beyond return -1, which
     * onCreateViewHolder still inflates as a reply row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HEADER
            1 -> REPLIES_ITEM
            else -> -1
        }
    }

    /**
     * Builds report parameters from the session user id, the item id, the action index as text,
     * the fixed kind "comment", the typed comment and the reason label, then runs SetReporting. A
     * null commentId passes null parameters. reasonComment is read before it is cleared, so
     * callers must set it first. For example, picking report entry 3 sends action "3" with an
     * empty typed comment.
     */
    private fun executeReporting(reasonAction: Int, reasonText: CharSequence, commentId: String?) {
        this.reasonText = reasonText.toString()
        val params = when (commentId != null) {
            true -> AsyncTaskParams("${session.userId}", commentId, "$reasonAction", "comment", reasonComment, this.reasonText)
            else -> null
        }
        reasonComment = ""
        SetReporting().execute(params)
    }

    /**
     * Holder for the header comment at position 0. Its listeners act on the shared comment field.
     */
    inner class CommentViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val txtReplyName: TextView = view.findViewById<View>(R.id.txt_reply_in_replie_name) as TextView
        val txtReplyPost: TextView = view.findViewById<View>(R.id.txt_reply_in_replies_post) as TextView
        var commentUserProfile: SimpleDraweeView = view.findViewById<View>(R.id.comment_reply_user_profile) as SimpleDraweeView
        val commentUsername: TextView = view.findViewById<View>(R.id.comment_reply_username) as TextView
        val commentTimestamp: TextView = view.findViewById<View>(R.id.comment_reply_timestamp) as TextView
        val commentText: TextView = view.findViewById<View>(R.id.comment_reply_text) as TextView
        val richLinkView: RichLinkViewTwitter = view.findViewById<View>(R.id.richLinkView) as RichLinkViewTwitter
        val commentLayout: RelativeLayout = view.findViewById<View>(R.id.comment_layout) as RelativeLayout

        /**
         * The header layout contains the show-more, reply-link and reply-icon views, and this init
         * hides all three. The first two lookups use safe calls, so a layout without those ids is
         * tolerated.
         */
        init {
            view.findViewById<TextView>(R.id.show_more_replies_link)?.visibility = View.GONE
            view.findViewById<TextView>(R.id.reply_link)?.visibility = View.GONE
            (view.findViewById<View>(R.id.reply_icon) as ImageView).visibility = View.GONE
            AppController.instance?.setTypeface(commentUsername)
            AppController.instance?.setTypeface(commentTimestamp)
            AppController.instance?.setTypeface(commentText)

            // Profile taps use the comment field, the last bound header, rather than a tag lookup.
            commentUsername.setOnClickListener {
                comment?.user?.let { user -> Helper.gotoUserProfileActivity(it, user.id) }
            }
            commentUserProfile.setOnClickListener {
                comment?.user?.let { user -> Helper.gotoUserProfileActivity(it, user.id) }
            }
            txtReplyPost.setOnClickListener {
                comment?.let { current -> Helper.gotoSingleBattle(it, current.battleId) }
            }

            // The reply-to name always opens the battle owner's profile, whichever comment is
            // shown.
            txtReplyName.setOnClickListener {
                Helper.gotoUserProfileActivity(it, battleOwnerId)
            }

            commentLayout.setOnLongClickListener {
                val context = it.context
                // comment_options_1 is chosen when the session user is neither the battle owner
                // nor the comment's author, and comment_options otherwise. For example, with owner
                // 7, author 9 and session user 12, comment_options_1 is shown; session user 9 or 7
                // gets comment_options.
                val options = when (session.userId != battleOwnerId) {
                    true -> when (session.userId != comment?.user?.id) { true -> R.array.comment_options_1 else -> R.array.comment_options }
                    else -> R.array.comment_options
                }

                MaterialDialog.Builder(context)
                        .items(options)
                        .itemsCallback { _, _, which, text ->
                            commentId = "${comment?.id}"

                            // Entry 0 copies the comment text in both menus. Entry 1 means report
                            // or delete, decided by the same ownership test that chose the menu.
                            if (which == 0) Helper.copyAndPasteElement(context, comment?.comment, context.resources.getString(R.string.msg_copy_comment), "text")
                            // Users who neither own the battle nor wrote the comment may only report it
                            if (session.userId != battleOwnerId && session.userId != comment?.user?.id) {
                                // Entry 1 opens the report reasons. The index picked there becomes
                                // the action sent to executeReporting.
                                if (which == 1) {
                                    MaterialDialog.Builder(context)
                                            .title(context.resources.getString(R.string.lbl_comment_report))
                                            .items(*context.resources.getStringArray(R.array.report_array))
                                            .itemsCallback { _, _, which, text ->
                                                when (which == 1) {
                                                    // Reason index 1 asks for free text of 4 to 255
                                                    // characters and sends action 1 once text is
                                                    // entered. Every other index is sent straight away
                                                    // with its own label.
                                                    true -> {
                                                        reasonText = text.toString()
                                                        MaterialDialog.Builder(context)
                                                                .negativeText(context.resources.getString(R.string.lbl_cancel))
                                                                .inputRangeRes(4, 255, R.color.main_red)
                                                                .content(context.resources.getString(R.string.lbl_specify_person))
                                                                .inputType(InputType.TYPE_CLASS_TEXT)
                                                                .input("", "") { _, input ->
                                                                    reasonComment = "$input"
                                                                    // reasonComment has just been set in this callback,
                                                                    // so executeReporting sends the typed text with this
                                                                    // report.
                                                                    executeReporting(1, reasonText, commentId)
                                                                }
                                                                .show()
                                                    }
                                                    else -> executeReporting(which, text, commentId)
                                                }
                                            }
                                            .show()
                                }
                            } else {
                                // For the battle owner or the author, entry 1 asks for
                                // confirmation, then deletes through VolleyHelper.removeComment
                                // with the fixed flag "1" and the comment's battle id.
                                if (which == 1) {
                                    MaterialDialog.Builder(context)
                                            .title(context.resources.getString(R.string.lbl_comment_delete_confirmation))
                                            .content(context.resources.getString(R.string.lbl_comment_delete_confirmation_description))
                                            .positiveText(context.resources.getString(R.string.lbl_ok))
                                            .negativeText(context.resources.getString(R.string.lbl_cancel))
                                            .onPositive { _, _ ->
                                                VolleyHelper.removeComment(commentId!!, "1", "${comment?.battleId}", context, object: VolleyCallback {
                                                    override fun onSuccess(result: String) {
                                                        try {
                                                            val response = JSONObject(result)
                                                            // A false error flag counts as success. The battle
                                                            // screen is then opened again for the same battle id
                                                            // instead of this list being updated.
                                                            if (!response.getBoolean("error")) {
                                                                val bundle = Bundle()
                                                                val intent = Intent(context, NewSingleBattleActivity::class.java)
                                                                bundle.putString("battle_id", "${comment?.battleId}")
                                                                intent.putExtras(bundle)
                                                                context.startActivity(intent)
                                                            }
                                                        } catch (ex: JSONException) {
                                                            // A reply that is not valid JSON, or that lacks the
                                                            // error key, only prints the stack trace; the user
                                                            // sees nothing.
                                                            ex.printStackTrace()
                                                        }
                                                    }
                                                })
                                            }
                                            .show()
                                }
                            }
                        }
                        .show()
                // Returning true consumes the long press, so no ordinary click is delivered after
                // it.
                return@setOnLongClickListener true
            }
        }
    }

    /**
     * Holder for reply rows. Its listeners reload the tapped item from the view tag before acting.
     */
    inner class RepliesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Nullable casts let a layout leave out these views, and every use goes through a safe
         * call. replyUserProfile has no nullable cast.
         */
        val replyUsername: TextView? = view.findViewById<View>(R.id.reply_username) as TextView?
        val replyTimestamp: TextView? = view.findViewById<View>(R.id.reply_timestamp) as TextView?
        val replyText: TextView? = view.findViewById<View>(R.id.reply_text) as TextView?
        var replyUserProfile: SimpleDraweeView = view.findViewById<View>(R.id.reply_user_profile) as SimpleDraweeView
        val replyLayout: RelativeLayout? = view.findViewById<View>(R.id.reply_replies_layout) as RelativeLayout?
        val richLinkView: RichLinkViewTwitter? = view.findViewById<View>(R.id.richLinkView) as RichLinkViewTwitter?

        init {
            AppController.instance?.setTypeface(replyUsername)
            AppController.instance?.setTypeface(replyTimestamp)
            AppController.instance?.setTypeface(replyText)

            replyUsername?.setOnClickListener {
                // Reloads reply from the tag at click time, because the shared field holds
                // whichever row was bound last.
                reply = commentList[it.tag as Int]
                reply?.user?.let { user -> Helper.gotoUserProfileActivity(it, user.id) }
            }
            replyUserProfile.setOnClickListener {
                reply = commentList[it.tag as Int]
                reply?.user?.let { user -> Helper.gotoUserProfileActivity(it, user.id) }
            }
            replyLayout?.setOnLongClickListener {
                val context = it.context
                // The position is captured now because the delete callback runs later, when the
                // shared fields may already point at another row.
                val position: Int = it.tag as Int
                reply = commentList[position]
                // pressedReply pins the exact item to remove if the server confirms, because reply
                // can be overwritten before the response arrives.
                val pressedReply = reply
                // Same menu rule as the header, tested against the reply's author instead of the
                // header comment's author.
                val options = when (session.userId != battleOwnerId) {
                    true -> when (session.userId != reply?.user?.id) { true -> R.array.comment_options_1 else -> R.array.comment_options }
                    else -> R.array.comment_options
                }
                MaterialDialog.Builder(context)
                        .items(options)
                        .itemsCallback { _, _, which, text ->
                            commentId = "${reply?.id}"

                            // Same entry meanings as the header: 0 copies the reply text, and 1
                            // reports or deletes.
                            if (which == 0) Helper.copyAndPasteElement(context, reply?.comment, context.resources.getString(R.string.msg_copy_comment), "text")
                            // Users who neither own the battle nor wrote the reply may only report it
                            if (session.userId != battleOwnerId && session.userId != reply?.user?.id) {
                                if (which == 1) {
                                    MaterialDialog.Builder(context)
                                            .title(context.resources.getString(R.string.lbl_comment_report))
                                            .items(*context.resources.getStringArray(R.array.report_array))
                                            .itemsCallback { _, _, which, text ->
                                                when (which == 1) {
                                                    // As in the header, reason index 1 collects 4 to 255
                                                    // characters of free text before sending action 1.
                                                    true -> {
                                                        reasonText = text.toString()
                                                        MaterialDialog.Builder(context)
                                                                .negativeText(context.resources.getString(R.string.lbl_cancel))
                                                                .inputRangeRes(4, 255, R.color.main_red)
                                                                .content(context.resources.getString(R.string.lbl_specify_person))
                                                                .inputType(InputType.TYPE_CLASS_TEXT)
                                                                .input("", "") { _, input ->
                                                                    reasonComment = "$input"
                                                                    executeReporting(1, reasonText, commentId)
                                                                }
                                                                .show()
                                                    }
                                                    else -> executeReporting(which, text, commentId)
                                                }
                                            }
                                            .show()
                                }
                            } else {
                                // Deleting a reply sends the battle id of the item at the captured
                                // position, not the one in the shared reply field.
                                if (which == 1) {
                                    MaterialDialog.Builder(context)
                                            .title(context.resources.getString(R.string.lbl_comment_delete_confirmation))
                                            .content(context.resources.getString(R.string.lbl_comment_delete_confirmation_description))
                                            .positiveText(context.resources.getString(R.string.lbl_ok))
                                            .negativeText(context.resources.getString(R.string.lbl_cancel))
                                            .onPositive { _, _ ->
                                                VolleyHelper.removeComment(commentId!!, "1", "${commentList[position]?.battleId}", context, object: VolleyCallback {
                                                    override fun onSuccess(result: String) {
                                                        try {
                                                            val response = JSONObject(result)
                                                            // On success the pressed reply is removed from the
                                                            // list, and the whole list is redrawn because the
                                                            // positions stored in the tags have shifted.
                                                            if (!response.getBoolean("error")) {
                                                                commentList.remove(pressedReply)
                                                                notifyDataSetChanged()
                                                            }
                                                        } catch (ex: JSONException) {
                                                            ex.printStackTrace()
                                                        }
                                                    }
                                                })
                                            }
                                            .show()
                                }
                            }
                        }
                        .show()
                // Consumes the long press so the row's regular click handling does not also run.
                return@setOnLongClickListener true
            }
        }
    }

    /**
     * View types for getItemViewType. onCreateViewHolder matches only TYPE_HEADER; REPLIES_ITEM
     * and -1 both fall through to the reply layout.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val REPLIES_ITEM = 1
    }
}
