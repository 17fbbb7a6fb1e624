// The project's replacement for its backend server (a stand-in, not the real backend).
// Profiles and people: profile read/save, avatar upload, follows and follow requests, blocks,
// badges, notifications, suggested people, top supporters.
package com.alrafen.sociabatt.server

import java.util.Base64

internal class ProfileApi(private val s: Store) {

    fun userProfile(c: Call): Any? = when (c.postType) {
        "read_profile" -> readProfile(c)
        "save_profile" -> saveProfile(c)
        "check_password_email" -> checkPasswordEmail(c)
        "set_unset_following" -> setUnsetFollowing(c)
        "approve_decline_follower" -> approveDecline(c)
        "remove_followers" -> {
            val me = c.i("uid")
            val removed = s.follows.removeAll { it.follower == c.i("follower_id") && it.followee == me }
            if (removed) okay() else refused("error_msg" to "not_a_follower")
        }
        "set_turn_notification" -> {
            // Turns on (or off, when on already or the profile is blocked) hearing about the profile's new battles.
            val profile = s.userByKey(c.s("follower_id"))
            val key = Pair(c.i("uid"), profile?.id ?: 0)
            val on = c.s("status") != "0" && key !in s.notifyOn && profile != null
            if (on) s.notifyOn.add(key) else s.notifyOn.remove(key)
            val case = if (on) "on" else "off"
            okay("user" to linkedMapOf("user_notification_case" to case, "is_notify" to if (on) "1" else "0"))
        }
        "read_followers" -> followList(c, "followers") { s.followersOf(it) }
        "read_following" -> followList(c, "following") { s.followingOf(it) }
        "read_invited_followers" -> {
            val me = c.i("current_user_id").takeIf { it != 0 } ?: c.i("uid")
            val battleId = c.i("battle_id")
            val owner = s.battles[battleId]?.ownerId ?: c.i("uid")
            val rows = s.followersOf(me).filter { it.id != owner && !s.blocked(me, it.id) }
            okay("followers" to s.page(rows, c.page).map { u ->
                s.userItem(u, me).apply {
                    put("follower_id", u.id)
                    put("Username", u.username)
                    put("Status", if (s.invitations.any { it.battleId == battleId && it.invitedId == u.id }) "1" else "0")
                }
            })
        }
        "read_blocked_users" -> {
            val me = c.i("uid")
            val rows = s.blocks.filter { it.first == me }.mapNotNull { s.users[it.second] }
            okay("users" to (if (c.has("page")) s.page(rows, c.page) else rows).map { u ->
                s.userItem(u, me).apply { put("follower_id", u.id); put("follower_Uid", u.uid) }
            })
        }
        "read_blocker_users" -> {
            val me = c.i("uid")
            okay("users" to s.blocks.filter { it.second == me }.mapNotNull { s.users[it.first] }.map { s.userItem(it, me) })
        }
        "read_badges" -> {
            val u = s.userByKey(c.s("uid")) ?: return refused("error_msg" to "user_not_found")
            val awards = s.awards(u.id)
            val earned = s.seeds.badges.filter { it.criteria <= awards }.reversed()
            if (earned.isEmpty()) refused("error_msg" to "no_badges", "awards_balance" to awards.toString())
            else okay("last_user_badges" to earned.map { badge(it) }, "awards_balance" to awards.toString())
        }
        "read_award" -> {
            val u = s.userByKey(c.s("uid")) ?: return refused("error_msg" to "user_not_found")
            okay("badges" to s.seeds.badges.map { badge(it) }, "awards" to s.awards(u.id).toString())
        }
        "" -> checkResetLink(c)
        else -> null
    }

    /** No post_type: whether the reset link of this e-mail is still usable (token "1" = not). */
    private fun checkResetLink(c: Call): Any {
        val u = s.users.values.firstOrNull { it.email.equals(c.s("email").trim(), true) }
            ?: return refused("error_msg" to "account_not_found")
        val valid = u.resetToken != null && s.now() - u.resetTokenTime <= 3600_000L
        return okay("user" to linkedMapOf("token" to if (valid) "0" else "1", "email" to u.email))
    }

    private fun badge(b: BadgeKind) = linkedMapOf<String, Any?>(
        "id" to b.id, "name" to b.names.en, "name_fr" to b.names.fr, "name_ar" to b.names.ar,
        "image" to b.image, "criteria" to b.criteria, "type" to b.type)

    private fun followList(c: Call, key: String, people: (Int) -> List<User>): Any {
        val owner = s.userByKey(c.s("uid")) ?: return refused("error_msg" to "user_not_found")
        val all = people(owner.id)
        val viewer = c.i("current_user_id")
        val rows = all.filter { !s.blocked(viewer, it.id) }
        return okay(key to s.page(rows, c.page).map { s.userItem(it, viewer) }, "${key}_count" to all.size.toString(), "uid" to owner.id)
    }

    // ------------------------------------------------------------------ profile

    private fun readProfile(c: Call): Any {
        val u = s.userByKey(c.s("uid")) ?: return refused("error_msg" to "user_not_found")
        s.refreshStatus(u)
        val viewer = if (c.has("currentUid")) c.i("currentUid") else u.id
        // Others see only active accounts; the owner sees their own status (the app acts on it).
        if (viewer != u.id && u.status != "1") return refused("error_msg" to "user_not_found")
        val self = viewer == u.id
        val country = s.seeds.country(u.country)?.names
        val mine = s.battles.values.filter { it.ownerId == u.id && it.status == 1 }
        val results = mine.mapNotNull { s.outcome(it) }
        fun perc(kind: String) = s.percent(results.count { it == kind }, results.size)
        val user = linkedMapOf<String, Any?>(
            "settings" to u.settings.map { (k, v) -> linkedMapOf("name" to k, "value" to v) },
            "country" to (country?.en ?: ""), "country_fr" to (country?.fr ?: ""), "country_ar" to (country?.ar ?: ""),
            "id" to u.id.toString(), "uid" to u.uid, "first_name" to u.firstName, "last_name" to u.lastName,
            "username" to u.username, "title" to u.title, "bio" to u.bio, "avatar_link" to u.avatar,
            "birthday" to u.birthday, "gender" to u.gender, "phone" to u.phone, "status" to u.status,
            "fbid" to u.fbid, "google_id" to u.googleId, "discord_id" to u.discordId,
            "battles_count" to mine.size.toString(),
            "fav_topics_count" to s.favoriteTopics.count { it.first == u.id }.toString(),
            "following_status" to s.relation(viewer, u.id),
            "following_me_status" to when {
                self -> ""
                Pair(u.id, viewer) in s.blocks -> "0"
                else -> s.relation(u.id, viewer)
            },
            "is_notify" to if (Pair(viewer, u.id) in s.notifyOn) "1" else "0",
            "following_count" to s.followingOf(u.id).size.toString(),
            "followers_count" to s.followersOf(u.id).size.toString(),
            "battle_win_perc" to perc("win"), "battle_loss_perc" to perc("lose"), "battle_draw_perc" to perc("draw"),
            "top_supporter_count" to s.supporters(u.id).size.toString())
        if (self) user["email"] = u.email
        return okay("user" to user)
    }

    private fun saveProfile(c: Call): Any {
        val u = s.user(c.i("uid")) ?: return refused("msg" to "user_not_found")
        val phone = c.s("phone").trim().ifEmpty { "NULL" }
        if (!phone.contains("NULL") && s.users.values.any { it.id != u.id && it.phone == phone }) return refused("msg" to "phone_number_exist")
        val email = c.s("profile_email").trim()
        if (email.isNotEmpty() && !email.equals(u.email, true)) {
            if (!email.contains('@') || s.users.values.any { it.id != u.id && it.email.equals(email, true) }) return refused("msg" to "email_exist")
            u.email = email
        }
        if (c.has("first_name")) u.firstName = c.s("first_name").trim()
        if (c.has("last_name")) u.lastName = c.s("last_name").trim()
        if (c.has("title")) u.title = c.s("title")
        if (c.has("bio")) u.bio = c.s("bio")
        if (c.has("birthday")) u.birthday = c.s("birthday")
        if (c.has("gender")) u.gender = c.s("gender")
        u.phone = phone
        if (c.has("country")) u.country = s.seeds.countryByLabel(c.s("country"))?.code ?: ""
        var avatarImg = ""
        if (c.s("profile_image").isNotBlank()) {
            avatarImg = "${s.now()}_${safeName(c.s("profile_image"))}"
            u.avatar = avatarImg
        }
        return okay("user" to linkedMapOf("avatar_img" to avatarImg, "id" to u.id.toString(), "email" to u.email), "avatar_img" to avatarImg)
    }

    private fun checkPasswordEmail(c: Call): Any {
        val u = s.user(c.i("uid")) ?: return refused("user" to linkedMapOf("check_email" to 1, "check_password" to 0))
        val email = c.s("profile_email").trim()
        val emailFree = email.contains('@') && s.users.values.none { it.id != u.id && it.email.equals(email, true) }
        val passwordOk = u.password == c.s("password")
        val answer = linkedMapOf<String, Any?>("check_email" to if (emailFree) 1 else 0, "check_password" to if (passwordOk) 1 else 0)
        return if (emailFree && passwordOk) okay("user" to answer) else refused("user" to answer)
    }

    // ------------------------------------------------------------------ follows and blocks

    /**
     * status "1" follows (a request when the target's account is private), "2" withdraws a pending
     * request (or unfollows), "0" unfollows, cancels a request, unblocks, or else blocks: the action
     * follows from the current relation.
     */
    private fun setUnsetFollowing(c: Call): Any {
        val me = s.user(c.i("uid")) ?: return refused("error_msg" to "user_not_found")
        val target = s.userByKey(c.s("follower_id")) ?: return refused("error_msg" to "user_not_found")
        if (me.id == target.id) return refused("error_msg" to "same_user")
        val current = s.follow(me.id, target.id)
        var push = 1
        val case = when (c.s("status")) {
            "0" -> when {
                Pair(me.id, target.id) in s.blocks -> { s.blocks.remove(Pair(me.id, target.id)); "unblocked" }
                current?.pending == false -> { s.follows.remove(current); s.notifyOn.remove(Pair(me.id, target.id)); "unfollowed" }
                current?.pending == true -> { withdraw(current); "unrequested" }
                else -> {
                    s.blocks.add(Pair(me.id, target.id))
                    s.follows.removeAll { (it.follower == me.id && it.followee == target.id) || (it.follower == target.id && it.followee == me.id) }
                    s.notifyOn.remove(Pair(me.id, target.id))
                    s.notifyOn.remove(Pair(target.id, me.id))
                    "blocked"
                }
            }
            "2" -> when {
                current?.pending == true -> { withdraw(current); "unrequested" }
                current?.pending == false -> { s.follows.remove(current); s.notifyOn.remove(Pair(me.id, target.id)); "unfollowed" }
                else -> null
            }
            else -> null
        } ?: run {
            if (s.blocked(me.id, target.id)) return refused("error_msg" to "blocked")
            if (current != null) return@run if (current.pending) "requested" else "followed"
            val private = target.settings["protect_battles"] == "1"
            s.follows.add(Follow(me.id, target.id, private, s.now()))
            if (private) {
                push = if (target.settings["follow_requests"] == "0") 0 else 1
                if (push == 1) s.notify(target.id, me.id, "requested", itemId = me.id.toString(), itemName = me.fullName, itemType = "user", itemUid = me.id)
                "requested"
            } else {
                s.notify(target.id, me.id, "follow", itemId = me.id.toString(), itemName = me.fullName, itemType = "user", itemUid = me.id)
                "followed"
            }
        }
        val user = linkedMapOf<String, Any?>("case" to case, "follower_id" to target.id.toString(), "is_push" to push)
        return okay("user" to user, "case" to case, "follower_id" to target.id.toString(), "is_push" to push)
    }

    private fun withdraw(request: Follow) {
        s.follows.remove(request)
        s.notices.removeAll { it.type == "requested" && it.senderId == request.follower && it.receiverId == request.followee }
    }

    /** Approving takes any of "1", "approve(d)", "accept(ed)"; every other status declines. */
    private fun approveDecline(c: Call): Any {
        val me = s.user(c.i("uid")) ?: return refused("error_msg" to "user_not_found")
        val request = s.follow(c.i("follower_id"), me.id)
        if (request == null || !request.pending) return refused("error_msg" to "no_request")
        val approve = c.s("status").trim().lowercase() in listOf("1", "approve", "approved", "accept", "accepted")
        val case = if (approve) {
            request.pending = false
            request.time = s.now()
            s.notify(request.follower, me.id, "follow", itemId = me.id.toString(), itemName = me.fullName, itemType = "user", itemUid = me.id)
            "approved"
        } else {
            s.follows.remove(request)
            "declined"
        }
        val user = linkedMapOf<String, Any?>("case" to case, "follower_id" to request.follower.toString(), "is_push" to 1)
        return okay("user" to user, "case" to case, "follower_id" to request.follower.toString(), "is_push" to 1)
    }

    // ------------------------------------------------------------------ notifications

    fun notifications(c: Call): Any? = when (c.postType) {
        "read_notifications" -> readNotifications(c.i("currentUid"), c.page)
        "read_follower_requests" -> {
            val me = c.i("current_user_id")
            val rows = s.follows.filter { it.followee == me && it.pending }.sortedByDescending { it.time }.mapNotNull { s.users[it.follower] }
            okay("users_requests" to s.page(rows, c.page).map { s.userItem(it, me) })
        }
        "read_suggested_people" -> {
            val me = c.i("currentUid")
            val profile = s.userByKey(c.s("userIdProfile"))
            val theirs = profile?.let { p -> s.followingOf(p.id).map { it.id }.toSet() } ?: emptySet()
            val rows = s.users.values.filter { u ->
                u.id != me && s.isActive(u) && s.follow(me, u.id) == null && !s.blocked(me, u.id) && u.id != profile?.id
            }.sortedWith(compareByDescending<User> { it.id in theirs }.thenByDescending { s.followersOf(it.id).size }.thenBy { it.id })
            okay("suggestedpeople" to s.page(rows, c.page).map { s.userItem(it, me) })
        }
        else -> null
    }

    /**
     * Newest first. Votes, comments and invitations on one battle, and new followers, are grouped
     * into one row whose notifyCount is the number of different senders besides the named one (0 = a single row).
     * Follow requests are listed through request_count, not as rows.
     */
    private fun readNotifications(me: Int, page: Int): Any {
        val mine = s.notices.filter { it.receiverId == me && it.type != "requested" && s.users[it.senderId] != null && !s.blocked(me, it.senderId) }
            .sortedByDescending { it.id }
        val groups = LinkedHashMap<String, MutableList<Notice>>()
        for (n in mine) {
            val key = when (n.type) {
                "comment", "vote_on_battle", "invite_battle" -> "${n.type}:${n.itemId}"
                "follow" -> "follow"
                else -> "one:${n.id}"
            }
            groups.getOrPut(key) { ArrayList() }.add(n)
        }
        val rows = s.page(groups.values.toList(), page, 50).map { group ->
            val n = group.first()
            val sender = s.users[n.senderId]!!
            linkedMapOf<String, Any?>(
                "firstName" to sender.firstName, "lastName" to sender.lastName, "avatarLink" to sender.avatar,
                "senderId" to sender.id, "senderUniqueId" to sender.uid, "receiverId" to me,
                "activityId" to n.activityId, "activityType" to n.type, "itemName" to n.itemName, "itemId" to n.itemId,
                "itemType" to n.itemType, "itemUid" to n.itemUid, "creationDate" to s.date(n.time), "ownerName" to n.ownerName,
                "itemIdTemp" to n.itemIdTemp, "isRead" to (if (group.all { it.isRead == 1 }) 1 else 0), "isHidden" to 0,
                "notifyCount" to group.map { it.senderId }.distinct().size - 1)
        }
        s.notices.filter { it.receiverId == me }.forEach { it.isRead = 1 }
        val requests = s.follows.count { it.followee == me && it.pending }
        return okay("notifications" to rows, "request_count" to requests.toString())
    }

    // ------------------------------------------------------------------ supporters

    fun supporters(c: Call): Any? {
        if (c.postType != "read_top_supporters") return null
        val u = s.userByKey(c.s("uid")) ?: return refused("error_msg" to "user_not_found")
        val viewer = c.headerId
        val rows = s.supporters(u.id).filter { !s.blocked(viewer, it.first.id) }.take(Store.PAGE_SIZE)
        return okay("supporters" to rows.map { (p, n) -> s.userItem(p, viewer).apply { put("votes", n) } })
    }

    // ------------------------------------------------------------------ avatar upload

    fun upload(c: Call): Any? {
        val u = s.user(c.i("user_id").takeIf { it != 0 } ?: c.i("uid")) ?: return refused("error_msg" to "user_not_found", "msg" to "")
        return when (c.postType) {
            "save_user_image" -> {
                val name = when {
                    c.s("image_name").isNotBlank() -> safeName(c.s("image_name"))
                    c.s("profile_image").isNotBlank() -> "${s.now()}_${safeName(c.s("profile_image"))}"
                    else -> "${s.now()}_avatar.jpg"
                }
                val bytes = decodeImage(c.s("image")) ?: return refused("error_msg" to "no_image", "oldImage" to u.avatar, "msg" to "")
                if (u.avatar.isNotEmpty() && u.avatar != name) s.images.remove("users/${u.id}_${u.uid}/${u.id}_${u.avatar}")
                u.avatar = name
                s.images["users/${u.id}_${u.uid}/${u.id}_$name"] = bytes
                okay("oldImage" to name, "msg" to "image_saved", "avatar_link" to name)
            }
            "unset_user_image" -> {
                if (u.avatar.isNotEmpty()) s.images.remove("users/${u.id}_${u.uid}/${u.id}_${u.avatar}")
                u.avatar = ""
                okay()
            }
            else -> null
        }
    }

    companion object {
        /** A file name reduced to [A-Za-z0-9._-], so it is a single safe path segment. */
        fun safeName(name: String): String =
            name.substringAfterLast('/').filter { it.isLetterOrDigit() && it.code < 128 || it == '.' || it == '_' || it == '-' }
                .trimStart('.').ifEmpty { "image.jpg" }

        /** Base64 text (standard or URL-safe, with or without line breaks) to bytes; null when it is not an image. */
        fun decodeImage(text: String): ByteArray? {
            val t = text.trim()
            if (t.isEmpty() || t == "null") return null
            return try {
                val bytes = Base64.getMimeDecoder().decode(t.substringAfter("base64,").replace('-', '+').replace('_', '/'))
                bytes.takeIf { it.size > 4 }
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
