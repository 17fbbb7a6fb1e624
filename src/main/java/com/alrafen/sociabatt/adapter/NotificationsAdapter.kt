/*
 * Renders a mixed list of date headers and notification rows, picking the holder kind from each
 * ListItem's type. Headers read their date straight from items, while notification rows go through
 * indexes to reach notifications, so the three collections must be filled together and kept in
 * step; clear empties all three at once. The adapter position is stored as the row's tag at bind
 * time and read back on tap to find the same notification.
 */
package com.alrafen.sociabatt.adapter

import android.net.Uri
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.listItem.HeaderItem
import com.alrafen.sociabatt.listItem.ListItem
import com.alrafen.sociabatt.model.Notification
import com.alrafen.sociabatt.utilities.Helper

/**
 * Notification list grouped under date headers. items holds the headers and rows in display
 * order; indexes maps each row position to its notification in notifications (-1 for a header).
 * A tap on a row opens its item through Helper.gotoNotificationItem, which closes the list.
 */
class NotificationsAdapter(private val items: MutableList<ListItem>, private val notifications: MutableList<Notification>,
                           private val indexes: SparseIntArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // The item's own type decides which holder onCreateViewHolder builds for this position.
        return items[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than TYPE_HEADER gets a notification holder.
        return if (viewType == ListItem.TYPE_HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.item_notification_header, parent, false))
        } else {
            NotificationViewHolder(inflater.inflate(R.layout.item_notification, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // The cast needs the item at every header position to be a HeaderItem.
            holder.header.text = (items[position] as HeaderItem).date
        } else if (holder is NotificationViewHolder) {
            // Every notification position must have an entry in indexes; SparseIntArray.get
            // returns 0 for an absent key.
            val notification = notifications[indexes.get(position)]
            holder.text.text = notification.commentNotify
            holder.time.text = notification.getTimeStamp()
            // The default image goes first so that a recycled row does not keep an old sender
            // picture when imgSenderUrl is empty.
            holder.image.setImageURI(Helper.getDefaultImage(""))
            if (notification.imgSenderUrl != "") {
                holder.image.setImageURI(Uri.parse(notification.imgSenderUrl))
            }
            // Read back by the click listener in init to look up this row's notification.
            holder.itemView.tag = position
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Empties the rows, the notifications and the index map before a refresh fills them again.
     */
    fun clear() {
        items.clear()
        notifications.clear()
        indexes.clear()
        // All content is gone, so the whole list is redrawn instead of single rows.
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: TextView = view.findViewById(R.id.notification_header)
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: SimpleDraweeView = view.findViewById(R.id.notification_img)
        val text: TextView = view.findViewById(R.id.notification_text)
        val time: TextView = view.findViewById(R.id.notification_time)

        init {
            // Set once per holder; because the position comes from the tag, the tap follows
            // whatever notification the holder was last bound to.
            view.setOnClickListener { v ->
                val notification = notifications[indexes.get(v.tag as Int)]
                Helper.gotoNotificationItem(v.context, notification.itemId, notification.activityId,
                        notification.activityType, notification.itemName, notification.itemType,
                        notification.itemUid.toString(), notification.itemOwnerName, notification.itemIdTemp,
                        "notifications", notification.count)
            }
        }
    }
}
