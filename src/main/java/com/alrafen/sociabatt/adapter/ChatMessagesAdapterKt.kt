/*
 * Holds the date pattern that the chat message holders use to format message timestamps.
 */
@file:JvmName("ChatMessagesAdapterKt")

package com.alrafen.sociabatt.adapter

import java.text.SimpleDateFormat

val sdf = SimpleDateFormat("dd/MM/yy hh:mm a")
private const val VIEW_TYPE_MY_MESSAGE = 1
private const val VIEW_TYPE_OTHER_MESSAGE = 2
