/*
 * Base holder for message rows; subclasses override bind, whose default does nothing.
 */
package com.alrafen.sociabatt.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.alrafen.sociabatt.model.Message

    open class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        open fun bind(message: Message) {

    }
}
