package com.alrafen.sociabatt.adapter

import android.view.View

import com.alrafen.sociabatt.model.Reply

internal class ReplyClickListener(private val holder: SingleBattlesAdapter.ItemViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        val position = view.tag as Int
        // With no list, a null comment is stored, and passing it on throws.
        holder.adapter.comment = holder.adapter.battleList?.get(position) as Reply?
        holder.adapter.replyProcess.replyProcess(holder.adapter.comment!!, position)
    }
}
