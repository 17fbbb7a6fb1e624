package com.alrafen.sociabatt.adapter

import android.view.View

internal class ReplyClickListener(private val holder: SingleBattlesAdapter.ItemViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        val position = view.tag as Int
        // With no list, a null comment is stored and passed on with the position.
        holder.adapter.comment = holder.adapter.battleList?.get(position)
        holder.adapter.replyProcess.replyProcess(holder.adapter.comment, position)
    }
}
