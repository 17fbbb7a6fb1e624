// The project's replacement for its backend server (a stand-in, not the real backend).
// In-memory storage (one per server process) and the rules computed from it: relations,
// visibility, battle results, and the JSON items the app parses.
package com.alrafen.sociabatt.server

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

internal class User(val id: Int, val uid: String, var username: String, var email: String, var password: String,
           var firstName: String, var lastName: String, val created: Long) {
    var title = ""
    var bio = ""
    var birthday = ""
    var gender = ""
    var phone = "NULL"
    var country = ""
    var avatar = ""
    /** "1" active, "0" not activated, "2" blocked, "3" pending deletion, "4" deleted, "5" deactivated, "6" locked. */
    var status = "1"
    var statusSince = created
    var fbid = ""
    var googleId = ""
    var discordId = ""
    var pinCode = ""
    var resetToken: String? = null
    var resetTokenTime = 0L
    var downloadRequested: Long? = null
    var lastEditedBattle = 0
    val settings = linkedMapOf(
        "protect_battles" to "0", "ended_battles" to "1", "brag_battles" to "1", "follow_requests" to "1",
        "approve_requests" to "1", "mention_user" to "1", "protect_chat" to "0")
    val fullName get() = "$firstName $lastName".trim()
}

internal class Battle(val id: Int, val uid: String, val ownerId: Int, var title: String, var topicId: Int, var permId: Int,
             var lifeTime: Int, val type: String, var first: String, var second: String,
             var firstImage: String, var secondImage: String, val created: Long, var endTime: Long,
             val country: String, val ownerPick: Int) {
    var extended: Long? = null
    /** 1 published, 2 unpublished. */
    var status = 1
}

internal class Vote(val battleId: Int, val userId: Int, var side: Int, var time: Long)
internal class Comment(val id: Int, val battleId: Int, val userId: Int, val parentId: Int, val text: String, val time: Long)
internal class Follow(val follower: Int, val followee: Int, var pending: Boolean, var time: Long)
internal class Notice(val id: Int, val receiverId: Int, val senderId: Int, val type: String, val activityId: String,
             val itemId: String, val itemName: String, val itemType: String, val itemUid: Int, val itemIdTemp: Int,
             val ownerName: String, val time: Long) {
    var isRead = 0
}
internal class Report(val id: Int, val caseNumber: String, val userId: Int, val itemId: String, val itemType: String,
             val itemTitle: String, val reasonId: Int, val reasonText: String, val comments: String, val time: Long) {
    var status = 1
    var adminReply = ""
    var replyTime: Long? = null
}
internal class LoginEntry(val userId: Int, val country: String, val device: String, val time: Long)
internal class Invitation(val battleId: Int, val inviterId: Int, val invitedId: Int, val time: Long)
internal class Brag(val userId: Int, val battleId: Int, val case: String, val time: Long)
internal class Ticket(val id: Int, val fullName: String, val email: String, val subject: String, val message: String, val topicId: String, val time: Long)
internal class SearchLog(val userId: Int, val keyword: String, val time: Long)
/** A mail the real backend would send (password reset); tests read it through BackendServer.sentMails(). */
data class Mail(val to: String, val subject: String, val token: String, val link: String)

internal class Store(val seeds: Seeds) {
    var clockOffset = 0L
    fun now(): Long = System.currentTimeMillis() + clockOffset

    val users = LinkedHashMap<Int, User>()
    val battles = LinkedHashMap<Int, Battle>()
    val votes = ArrayList<Vote>()
    val comments = LinkedHashMap<Int, Comment>()
    val follows = ArrayList<Follow>()
    val blocks = LinkedHashSet<Pair<Int, Int>>()          // blocker to blocked
    val notifyOn = LinkedHashSet<Pair<Int, Int>>()        // user to the profile whose new battles they want to hear about
    val favoriteBattles = LinkedHashSet<Pair<Int, Int>>()  // user to battle
    val favoriteTopics = LinkedHashSet<Pair<Int, Int>>()   // user to topic
    val notices = ArrayList<Notice>()
    val reports = LinkedHashMap<Int, Report>()
    val logins = ArrayList<LoginEntry>()
    val invitations = ArrayList<Invitation>()
    val brags = ArrayList<Brag>()
    val tickets = ArrayList<Ticket>()
    val searchLogs = ArrayList<SearchLog>()
    val mails = ArrayList<Mail>()
    /** Uploaded image bytes by path below "images/" (e.g. "battles/3_ab12/x.jpg"). */
    val images = LinkedHashMap<String, ByteArray>()

    private val counters = HashMap<String, Int>()
    /** Ids count from 1 for each kind of record ("user", "battle", "comment", ...). */
    fun newId(kind: String): Int {
        val id = (counters[kind] ?: 0) + 1
        counters[kind] = id
        return id
    }
    private val random = SecureRandom()

    fun randomHex(length: Int): String {
        val sb = StringBuilder()
        while (sb.length < length) sb.append(Integer.toHexString(random.nextInt(16)))
        return sb.toString()
    }

    fun newUid(taken: (String) -> Boolean): String {
        while (true) {
            val s = randomHex(13)
            if (!taken(s)) return s
        }
    }

    fun randomDigits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }

    // ------------------------------------------------------------------ dates

    fun date(millis: Long?): String {
        if (millis == null) return "0000-00-00 00:00:00"
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(millis))
    }

    // ------------------------------------------------------------------ users

    fun user(id: Int?): User? = if (id == null) null else users[id]

    /** A user by numeric id or by unique id string (deep links carry the latter). */
    fun userByKey(key: String?): User? {
        val k = key?.trim().orEmpty()
        if (k.isEmpty()) return null
        k.toIntOrNull()?.let { id -> users[id]?.let { return it } }
        return users.values.firstOrNull { it.uid == k }
    }

    fun userByLogin(login: String): User? {
        val l = login.trim()
        return users.values.firstOrNull { it.username.equals(l, true) || it.email.equals(l, true) }
    }

    /** Applies what the clock implies: a deletion pending for 30 days becomes final. */
    fun refreshStatus(u: User) {
        if (u.status == "3" && now() - u.statusSince > 30L * 24 * 3600 * 1000) setStatus(u, "4")
    }

    fun setStatus(u: User, status: String) {
        u.status = status
        u.statusSince = now()
    }

    fun isActive(u: User): Boolean {
        refreshStatus(u)
        return u.status == "1"
    }

    fun blocked(a: Int, b: Int) = Pair(a, b) in blocks || Pair(b, a) in blocks

    fun follow(follower: Int, followee: Int): Follow? =
        follows.firstOrNull { it.follower == follower && it.followee == followee }

    fun isFollowing(follower: Int, followee: Int) = follow(follower, followee)?.pending == false

    /** The viewer's relation to [other] as the app reads "status"/"following_status": 1 following, 2 requested, 0 blocked. */
    fun relation(viewer: Int, other: Int): String = when {
        viewer == other -> ""
        Pair(viewer, other) in blocks -> "0"
        else -> when (follow(viewer, other)?.pending) {
            false -> "1"
            true -> "2"
            null -> ""
        }
    }

    fun followersOf(id: Int) = follows.filter { it.followee == id && !it.pending }.mapNotNull { users[it.follower] }.filter { isActive(it) }
    fun followingOf(id: Int) = follows.filter { it.follower == id && !it.pending }.mapNotNull { users[it.followee] }.filter { isActive(it) }

    /** The fields every user row carries; callers add the per-screen keys. */
    fun userItem(u: User, viewer: Int): LinkedHashMap<String, Any?> = linkedMapOf(
        "userId" to u.id, "id" to u.id, "user_id" to u.id, "uid" to u.uid, "userUniqueId" to u.uid,
        "first_name" to u.firstName, "last_name" to u.lastName, "username" to u.username, "bio" to u.bio,
        "avatar_link" to u.avatar, "avatarLink" to u.avatar, "status" to relation(viewer, u.id),
        "followers_count" to followersOf(u.id).size, "following_count" to followingOf(u.id).size)

    // ------------------------------------------------------------------ battles

    fun battleByKey(key: String?): Battle? {
        val k = key?.trim().orEmpty()
        if (k.isEmpty()) return null
        k.toIntOrNull()?.let { id -> battles[id]?.let { return it } }
        return battles.values.firstOrNull { it.uid == k }
    }

    fun isEnded(b: Battle) = now() >= b.endTime

    fun sideCount(b: Battle, side: Int) = votes.count { it.battleId == b.id && it.side == side }
    fun voteOf(b: Battle, userId: Int) = votes.firstOrNull { it.battleId == b.id && it.userId == userId }

    /** "win", "draw" or "lose" for the owner once the battle has ended, else null. */
    fun outcome(b: Battle): String? {
        if (!isEnded(b)) return null
        val mine = sideCount(b, b.ownerPick)
        val theirs = sideCount(b, if (b.ownerPick == 1) 2 else 1)
        return when {
            mine > theirs -> "win"
            mine == theirs -> "draw"
            else -> "lose"
        }
    }

    fun percent(part: Int, total: Int) = if (total == 0) "0" else Math.round(part * 100.0 / total).toString()

    /** Whether [viewer] may see [b]: unpublished ones only by the owner; friends-only and private owners need a follow. */
    fun canSee(viewer: Int, b: Battle): Boolean {
        val owner = users[b.ownerId] ?: return false
        if (viewer == b.ownerId) return true
        if (b.status != 1 || !isActive(owner) || blocked(viewer, b.ownerId)) return false
        if (b.permId == 2 || owner.settings["protect_battles"] == "1") return isFollowing(viewer, b.ownerId)
        return true
    }

    fun repliesCount(b: Battle) = comments.values.count { it.battleId == b.id }

    fun battleItem(b: Battle, viewer: Int): LinkedHashMap<String, Any?> {
        val owner = users[b.ownerId]
        val topic = seeds.topic(b.topicId)
        val country = seeds.country(b.country)
        val perm = seeds.permission(b.permId)
        val s1 = sideCount(b, 1)
        val s2 = sideCount(b, 2)
        return linkedMapOf(
            "battleId" to b.id, "battleUid" to b.uid, "userId" to b.ownerId, "userUniqueId" to (owner?.uid ?: ""),
            "first_name" to (owner?.firstName ?: ""), "last_name" to (owner?.lastName ?: ""),
            "avatarLink" to (owner?.avatar ?: ""), "title" to b.title,
            "creation_date" to date(b.created), "date_after_extend" to date(b.extended), "end_date" to date(b.endTime),
            "first_statement" to b.first, "second_statement" to b.second,
            "first_image" to b.firstImage, "second_image" to b.secondImage,
            "votes_count" to (s1 + s2), "vote_sideone_count" to s1.toString(), "vote_sidetwo_count" to s2.toString(),
            "replies_count" to repliesCount(b),
            "favorite" to (if (Pair(viewer, b.id) in favoriteBattles) 1 else 0),
            "status" to b.status,
            "topicName" to (topic?.names?.en ?: ""), "topicImg" to (topic?.image ?: ""), "topicId" to b.topicId.toString(),
            "currentUserPick" to (voteOf(b, viewer)?.side?.toString() ?: "0"),
            "pickValue" to b.ownerPick.toString(),
            "battles_permission_id" to perm.id.toString(), "perm_name" to perm.names.en,
            "type" to b.type, "lifeTime" to b.lifeTime.toString(),
            "country" to (country?.names?.en ?: ""), "country_fr" to (country?.names?.fr ?: ""),
            "country_ar" to (country?.names?.ar ?: ""), "cnt_code" to b.country,
            "name" to (country?.names?.en ?: ""))
    }

    /**
     * The list filters the app sends: topic (a name in any language, unknown = all), country (a
     * name, unknown = all), time (0 all, 1 running, 2 and 3 ended), result_battles (0 all, 1 won,
     * 2 lost, 3 draw, for the owner).
     */
    fun applyFilters(list: List<Battle>, c: Call): List<Battle> {
        val topic = seeds.topicByLabel(c.s("topic").takeIf { it.toIntOrNull() == null })
        val country = seeds.countryByLabel(c.s("country"))
        val time = c.s("time").toIntOrNull() ?: 0
        val result = c.s("result_battles").toIntOrNull() ?: 0
        return list.filter { b ->
            (topic == null || b.topicId == topic.id) &&
                (country == null || b.country == country.code) &&
                when (time) { 1 -> !isEnded(b); 2, 3 -> isEnded(b); else -> true } &&
                when (result) { 1 -> outcome(b) == "win"; 2 -> outcome(b) == "lose"; 3 -> outcome(b) == "draw"; else -> true }
        }
    }

    // ------------------------------------------------------------------ notifications

    fun notify(receiver: Int, sender: Int, type: String, activityId: String = "", itemId: String = "", itemName: String = "",
               itemType: String = "", itemUid: Int = 0, itemIdTemp: Int = 0, ownerName: String = "") {
        if (receiver == sender || receiver == 0 || users[receiver] == null || blocked(receiver, sender)) return
        notices.add(Notice(newId("notice"), receiver, sender, type, activityId, itemId, itemName, itemType, itemUid, itemIdTemp, ownerName, now()))
    }

    // ------------------------------------------------------------------ badges and supporters

    /** Votes from other people on the user's battles: the progress the badges measure. */
    fun awards(userId: Int): Int {
        val mine = battles.values.filter { it.ownerId == userId }.map { it.id }.toSet()
        return votes.count { it.battleId in mine && it.userId != userId }
    }

    /** People who voted for the owner's side of the user's battles, with their number of such votes, most first. */
    fun supporters(userId: Int): List<Pair<User, Int>> {
        val mine = battles.values.filter { it.ownerId == userId }.associateBy { it.id }
        return votes.filter { v -> mine[v.battleId]?.let { v.side == it.ownerPick } == true && v.userId != userId }
            .groupingBy { it.userId }.eachCount()
            .mapNotNull { (id, n) -> users[id]?.takeIf { isActive(it) }?.let { it to n } }
            .sortedWith(compareByDescending<Pair<User, Int>> { it.second }.thenBy { it.first.id })
    }

    fun <T> page(list: List<T>, page: Int, size: Int = PAGE_SIZE): List<T> {
        val index = if (page <= 1) 0 else page - 1
        return list.drop(index * size).take(size)
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
