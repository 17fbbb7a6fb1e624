/*
 * Content row for a list that wraps exactly one Notification object.
 */
package com.alrafen.sociabatt.listItem

import com.alrafen.sociabatt.model.Notification

class NotificationItem
(
        val notification: Notification) : ListItem() {

    override val type: Int
        get() = ListItem.TYPE_CONTENT
}
