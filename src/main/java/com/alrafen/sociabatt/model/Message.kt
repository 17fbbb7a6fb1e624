/*
 * Plain data holder for one chat message, timestamped with a Firebase Timestamp.
 */
package com.alrafen.sociabatt.model

import com.google.firebase.Timestamp

data class Message(
    var msgId: String,//not null
    var userId: String,//not null
    var userChatIcon: String,
    var userName: String,
    var message: String,
    var time: Timestamp
)
