/*
 * Holds a user's identity, profile text, and follow and invite state. The combined name and bio
 * are kept raw and decoded through Helper.decodeText when read. fullName starts as the first and
 * last names joined by a space, and getFullName replaces it with its decoded form.
 */
package com.alrafen.sociabatt.model

import com.alrafen.sociabatt.utilities.Helper

class User(
        val id: Int,
        val uid: String,
        val firstName: String,
        val lastName: String,
        val username: String,
        private val rawBio: String,
        val avatarUrl: String,
        var isFollowing: String,
        private var isInvited_Status: String,
        val followersCount: Int = 0,
        val followingCount: Int = 0) {
    private val rawRealFullName: String = "$firstName $lastName"
    var fullName: String = ""

    val realFullName: String
        get() = Helper!!.decodeText(rawRealFullName)

    // An empty invite status is treated as "0"
    fun getIsInvited_Status(): String {
        // Writes "0" back into the field, so later reads and setters see the normalized value.
        if (this.isInvited_Status == "")
            this.isInvited_Status = "0"

        return this.isInvited_Status


    }

    fun setIsInvited_Status(isInvited_Status: String) {
        this.isInvited_Status = isInvited_Status
    }

    val bio: String
        get() = Helper!!.decodeText(rawBio)

    /**
     * The same as id.
     */
    val userId: Int
        get() = id

    init {
        this.fullName = "$firstName $lastName"
    }


    fun getObject(userObj: User): Any {

        return userObj
    }

    fun setIsFollowing(isFollowing: String): String {
        this.isFollowing = isFollowing

        return isFollowing
    }

    companion object {

        fun getFullName(user: User): String {
            user.fullName = Helper!!.decodeText(user.fullName)

            // Names over 21 characters are cut to 20 plus an ellipsis, so 25 characters become 23.
            // A name of exactly 21 characters stays whole.
            return if (user.fullName.length > 21) {
                user.fullName.substring(0, 20) + "..."
            } else
                user.fullName
        }
    }
}
