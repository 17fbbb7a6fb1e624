/*
 * Chat contact model holding identity, username, profile picture, last message and its date, with
 * lowercase Java-style getters. Its companion builds a shortened display name from the decoded
 * name.
 */
package com.alrafen.sociabatt.model

import com.alrafen.sociabatt.utilities.Helper

import java.util.Date

class ChatUser
(val uid: String, name: String, val id: String, val username: String,
 val profilepic: String, val date: Date, val message: String) {
    var name: String
    fun getuid(): String {
        return uid
    }

    fun getid(): String {
        return id
    }

    fun getname(): String {
        return name
    }

    fun getprofilepic(): String {
        return profilepic
    }

    fun getdate(): Date {
        return date
    }

    fun getmessage(): String {
        return message
    }

    fun getusername(): String {
        return username
    }

    fun setid(): String {
        return id
    }

    init {
        this.name = name
    }

    companion object {
        // Stores the decoded name back on the user before shortening it
        fun getName(user: ChatUser): String {
            user.name = Helper.decodeText(user.name)
            var chatName = user.name
            // A name over 21 characters keeps its first 20 plus "...", so 25 characters become 23,
            // while exactly 21 stay whole.
            if (chatName.length > 21) {
                chatName = chatName.substring(0, 20) + "..."
            }
            return chatName
        }
    }
}
