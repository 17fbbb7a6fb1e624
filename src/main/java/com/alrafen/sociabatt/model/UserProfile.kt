/*
 * Holds a full user profile with raw text fields and decodes the names, title and bio on each
 * read. The avatar URL is built from the user's id and uid. Counts and percentages stay as
 * strings, and settings is kept as a string map without further checks.
 */
package com.alrafen.sociabatt.model

import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.utilities.Helper

class UserProfile(
        val id: Int,
        val uid: String,
        private val rawFirstName: String,
        private val rawLastName: String,
        val userName: String,
        private val rawTitle: String,
        private val rawBio: String,
        private val rawAvatarUrl: String,
        val avatarName: String,
        var gender: String,
        val dateOfBirth: String,
        val phoneNumber: String,
        val status: Int,
        facebookId: String,
        val battleCount: String,
        val googleId: String,
        val discordId: String,
        val country: String,
        val favTopicCount: String,
        var isFollowing: String,
        val isFollowingMe: String,
        val isNotify: String,
        val followingCount: String,
        val followersCount: String,
        val battleWinPerc: String,
        val battleLossPerc: String,
        val battleDrawPerc: String,
        val topSupporterCount:String,
        val settings: Map<String, String>) {

    /**
     * Each read decodes again, and the raw values are never changed.
     */
    val firstName: String
        get() = Helper!!.decodeText(rawFirstName)

    val lastName: String
        get() = Helper!!.decodeText(rawLastName)

    val avatarUrl: String
        get() {
            // An empty avatar name gives an empty URL. Otherwise, for example, id 7, uid abc and
            // file pic.jpg give the user path plus 7_abc/7_pic.jpg.
            if (rawAvatarUrl != "") {
                return AppConfig.URL_PATH_USER + id + "_" + uid + "/" + id + "_" + rawAvatarUrl
            }
            return ""
        }

    val title: String
        get() = Helper!!.decodeText(rawTitle)

    val bio: String
        get() = Helper!!.decodeText(rawBio)

}
