/*
 * Base row holder whose bind does nothing; the adapter's subclass fills each row from a ChatUser.
 */
package com.alrafen.sociabatt.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alrafen.sociabatt.model.ChatUser

open class UsersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    open fun bind(user: ChatUser) {}
}
