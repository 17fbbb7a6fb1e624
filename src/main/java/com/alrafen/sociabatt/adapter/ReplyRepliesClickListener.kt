/*
 * Opens NewRepliesActivity for the reply in the clicked row, passing the reply id and the current
 * battle's id, title, owner id and owner name as extras.
 */
package com.alrafen.sociabatt.adapter

import android.content.Intent
import android.view.View

import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.view.NewRepliesActivity

internal class ReplyRepliesClickListener(private val holder: SingleBattlesAdapter.ItemViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        val position = view.tag as Int
        val i = Intent(holder.adapter.mContext, NewRepliesActivity::class.java)
        // The reply is also stored as the adapter's current comment; a null list or battle throws
        // at the !! checks.
        holder.adapter.comment = holder.adapter.battleList!![position] as Reply
        i.putExtra("commentId", holder.adapter.comment!!.id)
        i.putExtra("battleOwnerId", holder.adapter.battle!!.userId)
        i.putExtra("battleTitle", Battle.getName(holder.adapter.battle!!))
        i.putExtra("battleOwnerName", holder.adapter.battle!!.username)
        i.putExtra("battleId", holder.adapter.battle!!.battleId)
        holder.adapter.mContext.startActivity(i)
    }
}
