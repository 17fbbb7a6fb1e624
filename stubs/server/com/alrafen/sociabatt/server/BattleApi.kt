// The project's replacement for its backend server (a stand-in, not the real backend).
// Battles: create, edit, publish, extend, remove, lists and filters, comments and replies with
// mentions, favourites, invitations, brags, votes, chat partners and search.
package com.alrafen.sociabatt.server

internal class BattleApi(private val s: Store) {

    fun battles(c: Call): Any? = when (c.postType) {
        "new_create_battle" -> create(c)
        "edit_battle" -> edit(c, s.battles[c.i("battle_id")], c.s("battle_title"))
        "read_edit_single_battle" -> readForEdit(c.s("battle_id"))
        "publish_battles", "unpublish_battles" -> {
            val b = s.battles[c.i("bid")]
            if (b == null || b.ownerId != c.i("uid")) refused("error_msg" to "battle_not_found") else {
                b.status = if (c.postType == "publish_battles") 1 else 2
                okay("status" to b.status)
            }
        }
        "extend_battle_time" -> extend(c)
        "remove_my_battle" -> {
            val b = s.battles[c.i("bid")]
            if (b == null || b.ownerId != c.i("battle_owner_id")) refused("error_msg" to "battle_not_found") else {
                remove(b)
                okay()
            }
        }
        "add_favorite_battle" -> {
            val b = s.battles[c.i("bid")]
            if (b == null || !s.canSee(c.i("uid"), b)) refused("error_msg" to "battle_not_found") else {
                s.favoriteBattles.add(Pair(c.i("uid"), b.id))
                okay()
            }
        }
        "remove_my_favorite_battle" -> {
            s.favoriteBattles.remove(Pair(c.i("uid"), c.i("bid")))
            okay()
        }
        "read_battles_feed" -> feed(c)
        "read_latest_battles" -> battleList(c, visibleTo(c.i("uid")))
        "read_battles_by_topic" -> battleList(c, visibleTo(c.i("uid")).filter { it.topicId == c.i("topic_id") }, filters = false)
        "read_unpublished_battles" ->
            battleList(c, s.battles.values.filter { it.ownerId == c.i("uid") && it.status == 2 }.sortedByDescending { it.created })
        "read_user_battles" -> {
            val owner = s.userByKey(c.s("uid"))
            val viewer = c.i("current_user_id")
            val list = s.battles.values.filter { it.ownerId == owner?.id && it.status == 1 && s.canSee(viewer, it) }
                .sortedByDescending { it.created }
            s.page(s.applyFilters(list, c), c.page).map { s.battleItem(it, viewer) }
        }
        "read_my_favorite_battles" -> {
            val me = c.i("uid")
            val list = s.favoriteBattles.filter { it.first == me }.mapNotNull { s.battles[it.second] }
                .filter { s.canSee(me, it) }.reversed()
            s.page(list, c.page).map { s.battleItem(it, me) }
        }
        "read_single_battle" -> readSingle(c)
        "read_battle_replies" -> readReplies(c)
        "create_battle_reply" -> comment(c)
        "remove_comment_battle" -> removeComment(c)
        "get_user_mentions" -> mentions(c)
        "get_user_chats" -> chatUsers(c.i("current_user_id"))
        "set_brag_to_users" -> bragUsers(c)
        "set_unset_brag_status" -> bragStatus(c)
        "" -> when {
            c.has("campaign_id") -> invite(c)
            c.has("battleTitle") -> {
                val owner = s.user(c.i("uid"))
                edit(c, owner?.let { s.battles[it.lastEditedBattle] }, c.s("battleTitle"))
            }
            c.has("battleId") -> readForEdit(c.s("battleId"))
            else -> null
        }
        else -> null
    }

    // ------------------------------------------------------------------ create, edit, extend, remove

    private fun create(c: Call): Any {
        val owner = s.user(c.i("uid")) ?: return refused("error_msg" to "user_not_found")
        if (!s.isActive(owner)) return refused("error_msg" to "account_inactive")
        val title = c.s("battleTitle").trim()
        val topic = s.seeds.topicByLabel(c.s("topic")) ?: return refused("error_msg" to "topic_not_found")
        val type = if (c.s("battle_type") == "image") "image" else "statement"
        val first = c.s("firstStatement").trim()
        val second = c.s("secondStatement").trim()
        if (title.isEmpty()) return refused("error_msg" to "title_missing")
        if (type == "statement" && (first.isEmpty() || second.isEmpty())) return refused("error_msg" to "statements_missing")
        val firstBytes = ProfileApi.decodeImage(c.s("firstImageBitmap"))
        val secondBytes = ProfileApi.decodeImage(c.s("secondImageBitmap"))
        if (type == "image" && (firstBytes == null || secondBytes == null)) return refused("error_msg" to "images_missing")
        val hours = c.s("lifeTime").trim().toIntOrNull()?.takeIf { it in 1..720 } ?: 24
        val now = s.now()
        val b = Battle(s.newId("battle"), s.newUid { k -> s.battles.values.any { it.uid == k } }, owner.id, title, topic.id,
            s.seeds.permissionByLabel(c.s("permission")).id, hours, type,
            if (type == "statement") first else "", if (type == "statement") second else "", "", "",
            now, now + hours * 3600_000L, owner.country, if (c.s("userChoice") == "2") 2 else 1)
        if (type == "image") {
            b.firstImage = storeBattleImage(owner, c.s("firstImageName"), firstBytes!!)
            b.secondImage = storeBattleImage(owner, c.s("secondImageName"), secondBytes!!)
        }
        s.battles[b.id] = b
        val subscribers = s.notifyOn.filter { it.second == owner.id }.map { it.first }
            .filter { id -> s.user(id)?.let { s.isActive(it) } == true && s.canSee(id, b) }
        for (id in subscribers) {
            s.notify(id, owner.id, "create_battle", activityId = b.id.toString(), itemId = b.id.toString(), itemName = b.title,
                itemType = "battle", itemUid = owner.id, itemIdTemp = owner.id, ownerName = owner.fullName)
        }
        return okay("battle_id" to b.id.toString(), "battle_uid" to b.uid, "notify_user_ids" to subscribers.joinToString(","))
    }

    private fun storeBattleImage(owner: User, name: String, bytes: ByteArray): String {
        val folder = "battles/${owner.id}_${owner.uid}/"
        var file = ProfileApi.safeName(name.ifBlank { "photo.jpg" })
        if (s.images.containsKey(folder + file)) file = "${s.now()}_$file"
        s.images[folder + file] = bytes
        return file
    }

    private fun readForEdit(key: String): Any {
        val b = s.battleByKey(key) ?: return refused("error_msg" to "battle_not_found")
        s.user(b.ownerId)?.lastEditedBattle = b.id
        val topic = s.seeds.topic(b.topicId)
        val item = s.battleItem(b, b.ownerId)
        item["name_fr"] = topic?.names?.fr ?: ""
        item["name_ar"] = topic?.names?.ar ?: ""
        item["response"] = "header_loaded"
        return okay("single_battle" to item)
    }

    /** Saves the edit screen (title, topic label, permission label) and, for edit_battle, statements and images too. */
    private fun edit(c: Call, b: Battle?, title: String): Any {
        if (b == null || b.ownerId != c.i("uid")) return refused("error_msg" to "battle_not_found")
        if (title.isNotBlank()) b.title = title.trim()
        s.seeds.topicByLabel(c.s("topic"))?.let { b.topicId = it.id }
        if (c.s("permission").isNotBlank()) b.permId = s.seeds.permissionByLabel(c.s("permission")).id
        val owner = s.users[b.ownerId]!!
        if (b.type == "statement") {
            if (c.s("firstStatement").isNotBlank()) b.first = c.s("firstStatement").trim()
            if (c.s("secondStatement").isNotBlank()) b.second = c.s("secondStatement").trim()
        } else {
            ProfileApi.decodeImage(c.s("firstImageBitmap"))?.let { b.firstImage = storeBattleImage(owner, c.s("firstImageName"), it) }
            ProfileApi.decodeImage(c.s("secondImageBitmap"))?.let { b.secondImage = storeBattleImage(owner, c.s("secondImageName"), it) }
        }
        return okay("battle_id" to b.id.toString())
    }

    private fun extend(c: Call): Any {
        val b = s.battles[c.i("bid")]
        val hours = c.i("extend_time")
        if (b == null || b.ownerId != c.i("current_user_id")) return refused("error_msg" to "battle_not_found")
        if (hours <= 0) return refused("error_msg" to "invalid_time")
        val now = s.now()
        b.endTime = maxOf(now, b.endTime) + hours * 3600_000L
        b.extended = now
        return okay("create_date" to s.date(b.created), "end_date" to s.date(b.endTime), "date_after_extend" to s.date(b.extended))
    }

    private fun remove(b: Battle) {
        s.battles.remove(b.id)
        s.votes.removeAll { it.battleId == b.id }
        s.comments.values.removeAll { it.battleId == b.id }
        s.favoriteBattles.removeAll { it.second == b.id }
        s.invitations.removeAll { it.battleId == b.id }
        val owner = s.users[b.ownerId]
        if (owner != null) {
            for (file in listOf(b.firstImage, b.secondImage)) if (file.isNotEmpty()) s.images.remove("battles/${owner.id}_${owner.uid}/$file")
        }
    }

    // ------------------------------------------------------------------ lists

    private fun visibleTo(viewer: Int) =
        s.battles.values.filter { it.status == 1 && s.canSee(viewer, it) }.sortedByDescending { it.created }

    /** An empty page answers error true, which the list screens take as "no (more) battles". */
    private fun battleList(c: Call, all: List<Battle>, filters: Boolean = true, extra: Map<String, Any?> = emptyMap()): Any {
        val viewer = c.i("uid")
        val rows = s.page(if (filters) s.applyFilters(all, c) else all, c.page).map { s.battleItem(it, viewer) }
        val answer = if (rows.isEmpty()) refused("error_msg" to "no_battles") else okay()
        answer.putAll(extra)
        answer["battles"] = rows
        return answer
    }

    private fun feed(c: Call): Any {
        val u = s.user(c.i("uid"))
            ?: return okay("current_status" to "database_deletion", "current_user" to linkedMapOf("avatar_link" to ""), "battles" to emptyList<Any>())
        s.refreshStatus(u)
        var list = visibleTo(u.id)
        if (c.s("picked_battles").trim() == "picked_battles") list = list.filter { s.voteOf(it, u.id) != null }
        else if (u.settings["ended_battles"] == "0") list = list.filter { !s.isEnded(it) }
        val current = linkedMapOf<String, Any?>("avatar_link" to u.avatar, "id" to u.id, "uid" to u.uid, "first_name" to u.firstName, "last_name" to u.lastName)
        return battleList(c, list, extra = linkedMapOf("current_status" to u.status, "current_user" to current))
    }

    // ------------------------------------------------------------------ single battle and comments

    private fun commentItem(m: Comment, withReplies: Boolean, viewer: Int): LinkedHashMap<String, Any?> {
        val a = s.users[m.userId]
        val replies = repliesOf(m, viewer)
        val item = linkedMapOf<String, Any?>(
            "replyId" to m.id, "battleId" to m.battleId, "userId" to m.userId, "first_name" to (a?.firstName ?: ""),
            "last_name" to (a?.lastName ?: ""), "avatar_link" to (a?.avatar ?: ""), "userUniqueId" to (a?.uid ?: ""),
            "comment" to m.text, "creation_date" to s.date(m.time), "count" to replies.size, "parentId" to m.parentId)
        if (withReplies) item["replies"] = replies.take(4).map { commentItem(it, false, viewer) }
        return item
    }

    private fun repliesOf(m: Comment, viewer: Int) =
        s.comments.values.filter { it.parentId == m.id && !s.blocked(viewer, it.userId) }.sortedByDescending { it.id }

    private fun readSingle(c: Call): Any {
        val viewer = c.i("uid")
        val b = s.battleByKey(c.s("battle_id"))
        if (b == null || !s.canSee(viewer, b)) return refused("error_msg" to "content_deleted")
        val header: LinkedHashMap<String, Any?> = if (c.page <= 1) s.battleItem(b, viewer).apply { put("response", "header_loaded") }
        else linkedMapOf("response" to "comments_loaded")
        val roots = s.comments.values.filter { it.battleId == b.id && it.parentId == 0 && !s.blocked(viewer, it.userId) }
            .sortedByDescending { it.id }
        val rows = s.page(roots, c.page).map { commentItem(it, true, viewer) }
        return okay("single_battle" to header, "battle_comments_error" to rows.isEmpty(), "battle_comments" to rows)
    }

    private fun readReplies(c: Call): Any {
        val viewer = c.i("current_user_id")
        val m = s.comments[c.i("comment_id")]?.let { root(it) }
        val b = m?.let { s.battles[it.battleId] }
        if (m == null || b == null || !s.canSee(viewer, b)) return refused("error_msg" to "content_deleted")
        val rows = s.page(repliesOf(m, viewer), c.page).map { commentItem(it, false, viewer) }
        return okay("single_comment" to commentItem(m, false, viewer), "replies" to rows, "battleId" to b.id)
    }

    private fun root(m: Comment): Comment {
        var cur = m
        while (cur.parentId != 0) cur = s.comments[cur.parentId] ?: break
        return cur
    }

    private fun comment(c: Call): Any {
        val author = s.user(c.i("uid")) ?: return refused("error_msg" to "user_not_found")
        val b = s.battleByKey(c.s("bid"))
        if (b == null || !s.canSee(author.id, b)) return refused("error_msg" to "battle_not_found")
        val text = c.s("comment").trim()
        if (text.isEmpty()) return refused("error_msg" to "empty_comment")
        val parent = c.i("parentId").takeIf { it != 0 }?.let { s.comments[it] }?.takeIf { it.battleId == b.id }?.let { root(it) }
        if (c.i("parentId") != 0 && parent == null) return refused("error_msg" to "comment_not_found")
        val m = Comment(s.newId("comment"), b.id, author.id, parent?.id ?: 0, text, s.now())
        s.comments[m.id] = m
        val owner = s.users[b.ownerId]
        val type = if (parent == null) "comment" else "reply"
        val receivers = if (parent == null) {
            s.comments.values.filter { it.battleId == b.id }.map { it.userId }
        } else {
            listOf(parent.userId, c.i("replyToUserId")) + s.comments.values.filter { it.parentId == parent.id }.map { it.userId }
        }.distinct().filter { it != author.id && it != b.ownerId && s.users[it] != null && !s.blocked(it, author.id) }
        val activity = (parent?.id ?: m.id).toString()
        fun tell(to: Int, kind: String) = s.notify(to, author.id, kind, activityId = activity, itemId = b.id.toString(), itemName = b.title,
            itemType = "battle", itemUid = b.ownerId, itemIdTemp = b.ownerId, ownerName = owner?.fullName ?: "")
        if (b.ownerId != author.id) tell(b.ownerId, type)
        receivers.forEach { tell(it, type) }
        for (id in c.s("mentionUserId").split(',').mapNotNull { it.trim().toIntOrNull() }.distinct()) {
            val u = s.users[id] ?: continue
            if (mayMention(author.id, u)) tell(u.id, "mention_tagging")
        }
        return okay("replyId" to m.id, "battleId" to b.id, "user_receiver_unique_id" to receivers.joinToString(","),
            "battle_owner_id" to if (b.ownerId != author.id) b.ownerId.toString() else "")
    }

    /** mention_user: "1" everyone, "2" only people the mentioned user follows, anything else no one. */
    private fun mayMention(author: Int, u: User): Boolean {
        if (u.id == author || !s.isActive(u) || s.blocked(author, u.id)) return false
        return when (u.settings["mention_user"]) {
            "1" -> true
            "2" -> s.isFollowing(u.id, author)
            else -> false
        }
    }

    private fun removeComment(c: Call): Any {
        val m = s.comments[c.i("comment_id")] ?: return refused("error_msg" to "comment_not_found")
        val owner = s.battles[m.battleId]?.ownerId
        if (c.headerId != 0 && c.headerId != m.userId && c.headerId != owner) return refused("error_msg" to "not_allowed")
        val gone = s.comments.values.filter { it.id == m.id || root(it).id == m.id }.map { it.id }
        gone.forEach { s.comments.remove(it) }
        return okay("removed" to gone.size)
    }

    private fun mentions(c: Call): Any {
        val me = c.i("user_id")
        val tag = c.s("user_tag_name").trim().removePrefix("@").lowercase()
        val rows = s.users.values.filter { u ->
            mayMention(me, u) && (tag.isEmpty() || u.username.lowercase().startsWith(tag) ||
                u.firstName.lowercase().startsWith(tag) || u.lastName.lowercase().startsWith(tag))
        }.sortedBy { it.username.lowercase() }.take(Store.PAGE_SIZE)
        return okay("nameTags" to rows.map { s.userItem(it, me).apply { put("id", it.id.toString()) } })
    }

    /** People I follow or who follow me, unless blocked; one who protects their chat must be followed by me. */
    private fun chatUsers(me: Int): Any {
        if (s.user(me) == null) return refused("error_msg" to "user_not_found")
        val rows = (s.followingOf(me) + s.followersOf(me)).distinctBy { it.id }.filter { u ->
            !s.blocked(me, u.id) && (u.settings["protect_chat"] != "1" || s.isFollowing(me, u.id))
        }
        return if (rows.isEmpty()) refused("error_msg" to "no_users") else okay("nameChatUsers" to rows.map { s.userItem(it, me) })
    }

    // ------------------------------------------------------------------ invitations and brags

    private fun invite(c: Call): Any {
        val inviter = c.i("user_id").takeIf { it != 0 } ?: c.headerId
        val b = s.battles[c.i("campaign_id")]
        val invited = s.user(c.i("id"))
        if (b == null || invited == null || s.user(inviter) == null || !s.canSee(invited.id, b)) return refused("error_msg" to "invitation_refused")
        val mine = s.invitations.filter { it.battleId == b.id && it.inviterId == inviter }
        if (mine.any { it.invitedId == invited.id } || mine.size >= 50) return refused("error_msg" to "invitation_limit")
        s.invitations.add(Invitation(b.id, inviter, invited.id, s.now()))
        s.notify(invited.id, inviter, "invite_battle", activityId = b.id.toString(), itemId = b.id.toString(), itemName = b.title,
            itemType = "battle", itemUid = b.ownerId, itemIdTemp = b.ownerId, ownerName = s.users[b.ownerId]?.fullName ?: "")
        return okay()
    }

    /** Winners and losers are the voters of the side with more and fewer votes (none on a draw). */
    private fun bragUsers(c: Call): Any {
        val me = c.i("current_user_id")
        val b = s.battles[c.i("battle_id")] ?: return refused("msg" to "no_user_found")
        val case = c.s("brag_case")
        val s1 = s.sideCount(b, 1)
        val s2 = s.sideCount(b, 2)
        val ids: List<Int> = when (case) {
            "brag_owner" -> listOf(b.ownerId)
            "brag_winners", "brag_losers" -> {
                val side = when {
                    s1 == s2 -> 0
                    (s1 > s2) == (case == "brag_winners") -> 1
                    else -> 2
                }
                s.votes.filter { it.battleId == b.id && it.side == side }.map { it.userId }
            }
            else -> emptyList()
        }.filter { id -> id != me && s.users[id]?.let { s.isActive(it) && it.settings["brag_battles"] != "0" } == true && !s.blocked(me, id) }
        return if (ids.isEmpty()) refused("msg" to "no_user_found", "brag_case" to case)
        else okay("brag_case" to case, "users_ids" to ids.joinToString(","), "msg" to "brag_sent")
    }

    /** A user may brag again about a battle BRAG_PAUSE_MINUTES after the last time; brag_time is the minutes left. */
    private fun bragStatus(c: Call): Any {
        val me = c.i("user_id")
        val battleId = c.i("battle_id")
        if (s.battles[battleId] == null) return refused("error_msg" to "battle_not_found")
        val mine = s.brags.filter { it.userId == me && it.battleId == battleId }
        if (c.s("is_save") == "true") {
            s.brags.add(Brag(me, battleId, c.s("brag_case"), s.now()))
            return okay("brag_count" to (mine.size + 1).toString())
        }
        val last = mine.maxOfOrNull { it.time }
        val left = if (last == null) 0L else BRAG_PAUSE_MINUTES - (s.now() - last) / 60_000L
        return okay("brag_count" to mine.size.toString(), "brag_time" to if (left <= 0) "0" else left.toString())
    }

    // ------------------------------------------------------------------ votes

    fun votes(c: Call): Any? = when (c.postType) {
        "set_unset_vote" -> vote(c)
        "read_votes_list" -> {
            val viewer = c.i("current_user_id")
            val b = s.battles[c.i("battle_id")]
            if (b == null || !s.canSee(viewer, b)) refused("error_msg" to "battle_not_found") else {
                val voters = s.votes.filter { it.battleId == b.id && it.side == c.i("vote_side") }.sortedByDescending { it.time }
                    .mapNotNull { s.users[it.userId] }.filter { !s.blocked(viewer, it.id) }
                okay("votes" to s.page(voters, c.page).map { s.userItem(it, viewer) })
            }
        }
        else -> null
    }

    /** Voting the side already voted removes the vote; voting the other side moves it. Ended battles refuse votes. */
    private fun vote(c: Call): Any {
        val voter = s.user(c.i("uid")) ?: return refused("error_msg" to "user_not_found")
        val b = s.battles[c.i("battle_id")]
        val side = c.i("vote_number")
        if (b == null || !s.canSee(voter.id, b)) return refused("error_msg" to "battle_not_found")
        if (s.isEnded(b)) return refused("error_msg" to "battle_ended")
        if (side != 1 && side != 2) return refused("error_msg" to "invalid_side")
        val current = s.voteOf(b, voter.id)
        val case = if (current != null && current.side == side) {
            s.votes.remove(current)
            "unvoted"
        } else {
            if (current != null) {
                current.side = side
                current.time = s.now()
            } else s.votes.add(Vote(b.id, voter.id, side, s.now()))
            if (b.ownerId != voter.id) {
                s.notify(b.ownerId, voter.id, "vote_on_battle", activityId = b.id.toString(), itemId = b.id.toString(), itemName = b.title,
                    itemType = "battle", itemUid = b.ownerId, itemIdTemp = b.ownerId, ownerName = s.users[b.ownerId]?.fullName ?: "")
            }
            "voted"
        }
        val s1 = s.sideCount(b, 1)
        val s2 = s.sideCount(b, 2)
        return okay("vote" to linkedMapOf(
            "count" to (s1 + s2).toString(), "case" to case, "voteSideOnePerc" to s.percent(s1, s1 + s2),
            "voteSideTwoPerc" to s.percent(s2, s1 + s2), "owner_id" to if (b.ownerId != voter.id) b.ownerId.toString() else "",
            "vote_sideone_count" to s1.toString(), "vote_sidetwo_count" to s2.toString()))
    }

    // ------------------------------------------------------------------ search

    fun search(c: Call): Any? = when (c.postType) {
        "search_logs" -> {
            val keyword = c.s("keyword").trim()
            if (keyword.isEmpty() || keyword == "null" || s.user(c.i("uid")) == null) refused("error_msg" to "nothing_to_log") else {
                s.searchLogs.add(SearchLog(c.i("uid"), keyword, s.now()))
                okay()
            }
        }
        "search_query" -> if (c.s("search_type") == "search_people") searchPeople(c) else searchBattles(c)
        else -> null
    }

    private fun matches(text: String, keyword: String) = keyword.isEmpty() || text.contains(keyword, ignoreCase = true)

    /**
     * Text in the title, statements, topic or owner name; topic = the app's spinner index + 1, the
     * spinner headed by its "no topic" entry ("1" or less = any topic, n = the (n-1)th topic of
     * read_topics); country = a name (unknown = any); time 1 running, 2 ended.
     */
    private fun searchBattles(c: Call): Any {
        val viewer = c.i("current_user_id")
        val keyword = c.s("keyword").trim()
        val topicId = c.s("topic").trim().toIntOrNull()?.takeIf { it > 1 }?.let { s.seeds.topics.getOrNull(it - 2)?.id ?: 0 }
        val country = s.seeds.countryByLabel(c.s("country"))
        val time = c.s("time").toIntOrNull() ?: 0
        var list = visibleTo(viewer).filter { b ->
            val owner = s.users[b.ownerId]
            val topic = s.seeds.topic(b.topicId)
            (matches(b.title, keyword) || matches(b.first, keyword) || matches(b.second, keyword) ||
                (topic != null && (matches(topic.names.en, keyword) || matches(topic.names.fr, keyword) || matches(topic.names.ar, keyword))) ||
                (owner != null && (matches(owner.fullName, keyword) || matches(owner.username, keyword)))) &&
                (topicId == null || b.topicId == topicId) && (country == null || b.country == country.code) &&
                when (time) { 1 -> !s.isEnded(b); 2, 3 -> s.isEnded(b); else -> true }
        }
        list = when (c.s("battle_type")) {
            "top" -> list.sortedWith(compareByDescending<Battle> { s.sideCount(it, 1) + s.sideCount(it, 2) }.thenByDescending { it.created })
            "image" -> list.filter { it.type == "image" }
            else -> list
        }
        val rows = s.page(list, c.page).map { s.battleItem(it, viewer) }
        return if (rows.isEmpty()) refused("error_msg" to "no_result", "battles" to rows) else okay("battles" to rows)
    }

    private fun searchPeople(c: Call): Any {
        val viewer = c.i("current_user_id")
        val keyword = c.s("keyword").trim()
        val list = s.users.values.filter { u ->
            s.isActive(u) && !s.blocked(viewer, u.id) &&
                (matches(u.username, keyword) || matches(u.fullName, keyword) || matches(u.firstName, keyword) || matches(u.lastName, keyword))
        }.sortedBy { it.username.lowercase() }
        val rows = s.page(list, c.page).map { s.userItem(it, viewer) }
        return if (rows.isEmpty()) refused("error_msg" to "no_result", "users" to rows) else okay("users" to rows)
    }

    companion object {
        const val BRAG_PAUSE_MINUTES = 5L
    }
}
