/*
 * A RecyclerView adapter that shows the replies to a battle: each row has the author name, a
 * timestamp, the text, an avatar and, for link-only replies, a link preview. onBindViewHolder
 * writes the row position into the tags of the clickable views. The listeners, set once per view
 * holder, read that tag back to find the reply in replyList. A long press opens an options dialog.
 * The battle owner and the reply's author can copy or delete the reply, and everyone else can copy
 * or report it. replyId, reasonText and reasonComment are shared by the nested dialog callbacks
 * and executeReporting, so they hold the values from the most recent selection.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.net.Uri
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

import org.json.JSONException
import org.json.JSONObject

/**
 * Before building any dialog, the code checks that mContext is not null. replyList is treated as
 * possibly null only in getItemCount; everywhere else it is dereferenced with !!.
 */
class ReplyListAdapter(internal var mContext: Context?, internal var replyList: MutableList<Reply>?, internal var session: SessionManager?, internal var battleOwnerId: Int) : RecyclerView.Adapter<ReplyListAdapter.MyViewHolder>() {
    var battleId: Int? = null
    /**
     * Set from the long-pressed reply each time a dialog item is picked, and read later by the
     * delete request and by executeReporting.
     */
    internal var replyId: String? = null
    var userId: Int? = null
    /**
     * Holds the free text typed for report reason 1. It is cleared after each report is built, so
     * the text does not carry over to the next report.
     */
    internal var reasonComment: String = ""
    internal var reasonText: String = ""


    /**
     * Holders are recycled across positions, so the listeners below do not capture a position.
     * They read it from the view's tag, which onBindViewHolder refreshes on every bind.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var username: TextView
        var timestamp: TextView
        var replyText: TextView
        var userProfile: SimpleDraweeView
        var replyLayout: RelativeLayout

        var richLinkView: RichLinkViewTwitter

        init {
            username = view.findViewById(R.id.reply_username)
            timestamp = view.findViewById(R.id.reply_timestamp)
            replyText = view.findViewById(R.id.reply_text)
            userProfile = view.findViewById(R.id.reply_user_profile)
            replyLayout = view.findViewById(R.id.reply_replies_layout)
            richLinkView = view.findViewById(R.id.richLinkView)
            // These safe calls skip the typeface if AppController has no instance.
            AppController.getInstance()?.setTypeface(username)
            AppController.getInstance()?.setTypeface(replyText)
            AppController.getInstance()?.setTypeface(timestamp)
            // The tag is the adapter position written in onBindViewHolder, so this opens the
            // profile of the reply's author.
            username.setOnClickListener { v ->
                val position = v.tag as Int
                Helper.gotoUserProfileActivity(v, replyList!![position].user.id)
            }

            userProfile.setOnClickListener { v ->
                val position = v.tag as Int
                Helper.gotoUserProfileActivity(v, replyList!![position].user.id)
            }

            replyLayout.setOnLongClickListener { v ->
                val position = v.tag as Int
                // Battle owner and reply author get the delete option, everyone else the report option
                val i1: Int
                if (session!!.userId == battleOwnerId) {
                    i1 = R.array.comment_options
                } else if (session!!.userId == replyList!![position].user.id) {
                    i1 = R.array.comment_options
                } else {
                    i1 = R.array.comment_options_1
                }
                // Index 0 is copy in both option arrays. Index 1 is delete when comment_options is
                // shown and report when comment_options_1 is shown.
                MaterialDialog.Builder(v.context)
                        .items(i1)
                        .itemsCallback(object : MaterialDialog.ListCallback {
                            override fun onSelection(dialog: MaterialDialog, itemView: View, i: Int, text: CharSequence) {
                                // Stored here so that both the delete confirmation and the report
                                // dialogs, which run later, refer to this reply.
                                replyId = replyList!![position].id.toString()
                                // After copying, control falls through to the checks below; they
                                // act only when i is 1.
                                if (i == 0) {
                                    val reply = replyList!![position].comment
                                    if (mContext != null) {
                                        Helper.copyAndPasteElement(mContext!!, reply,
                                                mContext!!.resources.getString(R.string.msg_copy_comment),
                                                "text")
                                    }
                                }
                                // This repeats the test that picked the option array. For example,
                                // a user who neither owns the battle nor wrote the reply and picks
                                // index 1 goes to the report branch.
                                if (session!!.userId == battleOwnerId || session!!.userId == replyList!![position].user.id) {
                                    if (i == 1) {
                                        if (mContext != null) {
                                            MaterialDialog.Builder(mContext!!)
                                                    .title(mContext!!.resources.getString(R.string.lbl_comment_delete_confirmation))
                                                    .content(mContext!!.resources.getString(R.string.lbl_comment_delete_confirmation_description))
                                                    .positiveText(mContext!!.resources.getString(R.string.lbl_ok))
                                                    .negativeText(mContext!!.resources.getString(R.string.lbl_cancel))
                                                    .onPositive { dialog, action ->
                                                        val target = replyList!![position]
                                                        // The reply object is fetched before the request is
                                                        // sent and removed by equality afterwards. Its
                                                        // position may have shifted by the time the callback
                                                        // runs.
                                                        VolleyHelper.removeComment(replyId!!, "0",
                                                                target.battleId.toString(), mContext!!,
                                                                object : VolleyCallback {
                                                                    override fun onSuccess(result: String) {
                                                                        try {
                                                                            val obj = JSONObject(result)
                                                                            // The server reports success as "error": false. A
                                                                            // true value leaves the list unchanged, and
                                                                            // unparseable JSON is only logged.
                                                                            val responseText = obj.getBoolean("error")
                                                                            if (!responseText) {
                                                                                replyList!!.remove(target)
                                                                                // Rebinding every row also rewrites the position
                                                                                // tags, which would otherwise point one past the
                                                                                // rows that followed the removed reply.
                                                                                notifyDataSetChanged()
                                                                            }
                                                                        } catch (e: JSONException) {
                                                                            e.printStackTrace()
                                                                        }

                                                                    }
                                                                })
                                                    }.show()
                                        }
                                        // Returns from onSelection, ending the handling of this
                                        // choice once the confirmation dialog is shown.
                                        return
                                    }
                                } else if (i == 1) {
                                    if (mContext != null) {
                                        MaterialDialog.Builder(mContext!!).title(mContext!!.resources.getString(R.string.lbl_comment_report))
                                                .items(*mContext!!.resources.getStringArray(R.array.report_array))
                                                .itemsCallback { dialog, itemView, i, text ->
                                                    if (i != 1) {
                                                        // Every reason other than index 1 is sent at once,
                                                        // with whatever reasonComment currently holds
                                                        // (normally empty after the last reset).
                                                        executeReporting(i, text, replyId)
                                                    } else {
                                                        reasonText = text.toString()
                                                        // Reason 1 first asks for free text of 4 to 255
                                                        // characters. The report is sent only when that
                                                        // input is confirmed.
                                                        MaterialDialog.Builder(mContext!!).negativeText(mContext!!.resources.getString(R.string.lbl_cancel))
                                                                .inputRangeRes(4, 255, R.color.main_red)
                                                                .content(mContext!!.resources
                                                                        .getString(R.string.lbl_specify_person))
                                                                .inputType(InputType.TYPE_CLASS_TEXT)
                                                                .input("", "") { dialogs, input ->
                                                                    reasonComment = input.toString()
                                                                    // The reason label saved before the input dialog
                                                                    // opened is passed back in, because the input
                                                                    // callback does not receive the label.
                                                                    executeReporting(1, reasonText, replyId)
                                                                }
                                                                .show()
                                                    }
                                                }.show()
                                    }
                                }
                            }
                        }).show()
                // Returning true consumes the long press so no regular click follows.
                true
            }
        }
    }

    fun clear() {
        // The !! throws if the adapter was created with a null list.
        replyList!!.clear()
        notifyDataSetChanged()
    }


    fun addAll(list: List<Reply>?) {
        // Appends after the existing replies. Passing a null list throws at the !!.
        replyList!!.addAll(list!!)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows instead of failing.
        return if (replyList == null) 0 else replyList!!.size
    }

    /**
     * Sends a report for a reply, built from the current user id, the reply id, the reason index,
     * the type "reply", the typed comment and the reason label.
     */
    internal fun executeReporting(selection: Int, buttonText: CharSequence,
                                  RepliesId: String?) {
        reasonText = buttonText.toString()
        var params: AsyncTaskParams? = null
        // If no reply id is set, params stays null and null is handed to SetReporting.
        if (RepliesId != null) {
            params = AsyncTaskParams(session!!.userId.toString(), RepliesId, (selection).toString(),
                                     "reply", reasonComment, reasonText)
        }
        // Cleared only after its value has been copied into params, so this report keeps the text
        // and the next one starts empty.
        reasonComment = ""
        SetReporting().execute(params)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val reply = replyList!![position]
        // These tags are the only link between a row's views and its index in replyList for the
        // listeners set in MyViewHolder.
        holder.username.tag = position
        holder.userProfile.tag = position
        holder.replyLayout.tag = position
        holder.username.text = User.getFullName(reply.user)
        holder.timestamp.text = reply.getCreationDate()
        holder.replyText.text = reply.comment
        // The default image is set first, so a recycled holder does not keep the previous row's
        // avatar when this reply has no avatar URL.
        var photoURI = Helper.getDefaultImage("")
        holder.userProfile.setImageURI(photoURI)

        if (reply.user.avatarUrl != "") {
            photoURI = Uri.parse(reply.user.avatarUrl)
            // roundAsCircle draws the avatar as a circle. The rounding stays on the holder's
            // hierarchy after it is recycled.
            val roundingParams = RoundingParams.fromCornersRadius(5f)
            roundingParams.roundAsCircle = true
            val hierarchy = holder.userProfile.hierarchy
            hierarchy.roundingParams = roundingParams
            holder.userProfile.setImageURI(photoURI)
        }

        holder.itemView.tag = position
        // A link preview is requested only when the comment passes both URL checks; other
        // comments hide the card a recycled holder may still show.
        holder.richLinkView.visibility = View.GONE
        // For a reply that passes both checks, the whole comment text is used as the link.
        if (Helper.isValidUrl(reply.comment) && Helper.isHasLink(reply.comment)) {
            holder.richLinkView.visibility = View.VISIBLE
            holder.richLinkView.setLink(reply.comment, Helper.richLinkViewListener())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.comment_replies_list, parent, false)
        return MyViewHolder(itemView)
    }
}
