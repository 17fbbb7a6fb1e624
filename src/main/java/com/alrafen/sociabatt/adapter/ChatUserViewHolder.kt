/*
 * Base holder for chat user rows; bind does nothing unless a subclass overrides it.
 */
package com.alrafen.sociabatt.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.alrafen.sociabatt.model.ChatUser

open class ChatUserViewHolder(view:View) : RecyclerView.ViewHolder(view) {
    open fun bind(user:ChatUser){}
}
