/*
 * Lists chat users in the order they are added; each row shows a shortened, decoded name, the
 * username in italics, a round profile picture and a chat button. addUser and clear change the
 * list and then redraw all rows. Each bind attaches a click listener that passes the row view and
 * its user to Helper.gotoChatRoomActivity.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.ChatUser
import com.alrafen.sociabatt.utilities.Helper

import java.util.ArrayList

class ChatUserAdapter(val context:Context) : RecyclerView.Adapter<ChatUserViewHolder>() {
    private val  chatUserList = ArrayList<ChatUser>()
    /**
     * Holds only the most recently inflated row view.
     */
    var itemView:View? = null

    fun addUser(user:ChatUser) {
        chatUserList.add(user)
        notifyDataSetChanged()
    }

    fun clear() {
        chatUserList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent:ViewGroup, viewType:Int):ChatUserViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.chat_people_list, parent, false)
        itemView = view
        return MyChatUserViewHolder(view)
    }

    override fun onBindViewHolder(holder:ChatUserViewHolder, position:Int) {
        val user = chatUserList[position]
        holder.bind(user)
        // The listener is replaced on every bind, so a recycled row opens the chat for its current
        // user.
        holder.itemView.findViewById<AppCompatButton>(R.id.btn_chat).setOnClickListener {
            Helper.gotoChatRoomActivity(holder.itemView, user)
        }
    }

    fun getUserId(position:Int):String {
        // Returns the string form of the ChatUser at that position.
        return chatUserList[position].toString()
    }

    override fun getItemCount():Int {
        return chatUserList.size
    }

    override fun getItemId(position:Int):Long {
        // The id is the position itself, so an id follows the row slot, not the user.
        return position.toLong()
    }

    fun getName(user: ChatUser):String {

        // The decoded name is written back to the user before it is shortened.
        user.name = Helper.decodeText(user.name)
        // Names longer than 21 characters keep their first 20 characters plus "...", so a
        // 25-character name becomes 23 characters, while a 21-character name is kept whole.
        if (user.name.length > 21) {
            val shortenedName = user.name.substring(0,20) + "..."
            return shortenedName
        } else {
            return user.name
        }
    }

    open inner class MyChatUserViewHolder(view:View) : ChatUserViewHolder(view) {
        override fun bind(user:ChatUser) {
            val chatUserName = itemView.findViewById<TextView>(R.id.chat_user_name)
            val chatUserUsername = itemView.findViewById<TextView>(R.id.chat_user_username)
            val chatUserProfilePic:SimpleDraweeView = itemView.findViewById(R.id.chat_user_img)
            chatUserName.text = getName(user)
            chatUserUsername.typeface = ResourcesCompat.getFont(context, R.font.roboto_italic)
            chatUserUsername.text = user.username
            if (user.profilepic != "") {
                val uri: Uri = Uri.parse(user.profilepic)
                val roundingParams: RoundingParams = RoundingParams.fromCornersRadius(5f)
                roundingParams.setRoundAsCircle(true)
                val hierarchy: GenericDraweeHierarchy = chatUserProfilePic.hierarchy
                hierarchy.roundingParams = roundingParams
                chatUserProfilePic.setImageURI(uri)
            } else {
                chatUserProfilePic.setImageURI("")
            }
        }
    }

}
