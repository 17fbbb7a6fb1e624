/*
 * Opens the profile of the author of the reply in the clicked row, whose position is read from the
 * view's tag.
 */
package com.alrafen.sociabatt.adapter

import android.view.View

import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.utilities.Helper

/**
 * Open Profile page of user
 */
internal class ReplyAuthorClickListener(private val holder: SingleBattlesAdapter.ItemViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        val position = view.tag as Int
        if (holder.adapter.battleList != null)
            // Stores the reply on the adapter as the current comment; with no list, the comment
            // stored earlier is used instead.
            holder.adapter.comment = holder.adapter.battleList!![position] as Reply
        val user = holder.adapter.comment?.user
        if (user != null)
            Helper.gotoUserProfileActivity(view, user.id)
    }
}
