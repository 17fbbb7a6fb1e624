/*
 * Shows chat messages in the order they arrive, choosing one of two row layouts per message.
 * getItemViewType compares the message's userId with the session's user id and returns 1 for the
 * user's own messages and 2 for all others. onCreateViewHolder inflates the layout for that type,
 * and onBindViewHolder hands the message to that holder's bind. addMessage and clear change the
 * list and then redraw every row.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.Message
import com.alrafen.sociabatt.utilities.SessionManager

class ChatMessagesAdapter(val context: Context) : RecyclerView.Adapter<MessageViewHolder>() {
    companion object {
        val TAG:String = "ChatMessagesAdapter"
    }

    /**
     * Backs getItemCount and the position lookups; only addMessage and clear change it.
     */
    private val messages = mutableListOf<Message>()
    private var session: SessionManager? = null

    fun addMessage(message: Message) {
        messages.add(message)
        // Sends a full refresh rather than an insert notification, so every visible row binds
        // again on each new message.
        notifyDataSetChanged()
    }

    fun clear() {
        messages.clear()
        notifyDataSetChanged()
    }

    // View type 1 is the own message, 2 a message of another user
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val holder: MessageViewHolder
        if (viewType == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.activity_mymessage_chat, parent, false)
            holder =  MyMessageViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.activity_othermessage_chat, parent, false)
            holder = OtherMessageViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        holder.bind(message)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun getItemViewType(position:Int):Int {
        val message = messages[position]
        // A new SessionManager is built on every call, and the ids are compared as strings, so the
        // session id must have the same text form as message.userId.
        session = SessionManager(context.applicationContext)
        return if (session!!.userId.toString() == message.userId) {
            1
        } else {
            2
        }
    }

    inner class MyMessageViewHolder(view: View) : MessageViewHolder(view) {
        private var messageText: TextView = view.findViewById(R.id.txtMyMessage)
        private var timeText: TextView = view.findViewById(R.id.txtMyMessageTime)

        override fun bind(message: Message) {
            messageText.text = message.message
            // Uses the shared top-level formatter, which gives day/month/year with a 12-hour clock
            // and an AM/PM marker.
            timeText.text = sdf.format(message.time.toDate()).toString()
        }
    }

    inner class OtherMessageViewHolder(view: View) : MessageViewHolder(view) {
        private var messageText: TextView = view.findViewById(R.id.txtOtherMessage)
        private var userText: TextView = view.findViewById(R.id.txtOtherUser)
        private var timeText: TextView = view.findViewById(R.id.txtOtherMessageTime)
        private var otherUserProfile: SimpleDraweeView = view.findViewById(R.id.chatUserImg)

        override fun bind(message: Message) {
            messageText.text = message.message
            userText.text = message.userName
            // An empty icon string clears the image, so a recycled row does not keep the previous
            // sender's picture.
            if (message.userChatIcon != "") {
                val uri: Uri = Uri.parse(message.userChatIcon)
                val roundingParams: RoundingParams = RoundingParams.fromCornersRadius(5f)
                // Circle rounding is set on the view's hierarchy before the image is loaded, so
                // the avatar is drawn as a circle.
                roundingParams.setRoundAsCircle(true)
                val hierarchy: GenericDraweeHierarchy = otherUserProfile.hierarchy
                hierarchy.roundingParams = roundingParams
                otherUserProfile.setImageURI(uri)
            } else {
                otherUserProfile.setImageURI(null as Uri?)
            }
            timeText.text = sdf.format(message.time.toDate()).toString()
        }
    }

}
