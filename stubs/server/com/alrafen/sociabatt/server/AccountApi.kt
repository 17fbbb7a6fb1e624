// The project's replacement for its backend server (a stand-in, not the real backend).
// Accounts: register, login (e-mail or social), password reset and change, settings, account
// deactivation and deletion, data download, support tickets.
package com.alrafen.sociabatt.server

import java.net.URLEncoder

/**
 * Each public method takes a parsed Call, picks a branch by its post type and returns an answer
 * built with okay() or refused(), or null when it does not handle that post type. All state sits
 * in the shared Store: users, logins, follows, mails, tickets and seed lists, plus its id, uid and
 * random generators. Account status strings drive most branches: delete_account sets "3",
 * cancel_deletion_account turns "3" back into "1", and deactivate_account switches between "5" and
 * "1". Before any branch that reads a status, refreshStatus runs first, so the Store's view of the
 * status is what gets answered.
 */
internal class AccountApi(private val s: Store) {

    /** The "user" object the login and register answers carry (a superset of what each screen reads). */
    private fun account(u: User) = linkedMapOf<String, Any?>(
        "pk_user_id" to u.id.toString(), "uid" to u.uid, "username" to u.username, "email" to u.email,
        "creation_date" to s.date(u.created), "fullname" to u.fullName, "first_name" to u.firstName,
        "last_name" to u.lastName, "password" to u.password, "fbid" to u.fbid, "google_id" to u.googleId,
        "discord_id" to u.discordId, "status" to u.status, "avatar_link" to u.avatar)

    /**
     * error is false by default; socialLogin sets it to true for refused statuses but still sends
     * the full user object.
     */
    private fun loginAnswer(u: User, userStatus: String, error: Boolean = false) =
        linkedMapOf("error" to error, "userStatus" to userStatus, "uid" to u.uid, "user" to account(u))

    private fun recordLogin(u: User, c: Call) {
        // A blank device_type is stored as "unknown device"; read_history_login reads these
        // entries back per user.
        s.logins.add(LoginEntry(u.id, u.country, c.s("device_type").ifEmpty { "unknown device" }, s.now()))
    }

    // ------------------------------------------------------------------ register

    fun register(c: Call): Any {
        val username = c.s("username").trim()
        val email = c.s("email").trim()
        val password = c.s("password")
        // Validation runs before the duplicate check, so an e-mail without '@' answers
        // unknown_error even when that name is taken.
        if (username.isEmpty() || !email.contains('@') || password.isEmpty()) return refused("userStatus" to "unknown_error")
        // The duplicate check ignores case and matches either field: registering "Bob" when "bob"
        // exists gives user_exist, as does a new name with an existing e-mail.
        if (s.users.values.any { it.username.equals(username, true) || it.email.equals(email, true) }) {
            return refused("userStatus" to "user_exist")
        }
        val u = newUser(username, email, password, c.s("firstname").trim(), c.s("lastname").trim())
        // userStatus is whatever status the new User starts with.
        return okay("userStatus" to u.status, "uid" to u.uid, "user" to account(u))
    }

    private fun newUser(username: String, email: String, password: String, first: String, last: String): User {
        // The lambda tells newUid whether a candidate uid is already used by a stored user.
        val u = User(s.newId("user"), s.newUid { k -> s.users.values.any { it.uid == k } }, username, email, password, first, last, s.now())
        // Read back as pin_code by read_settings.
        u.pinCode = s.randomDigits(6)
        s.users[u.id] = u
        return u
    }

    // ------------------------------------------------------------------ login

    fun login(c: Call): Any? = when (c.postType) {
        "normal_login" -> normalLogin(c)
        "social_login" -> socialLogin(c)
        else -> null
    }

    private fun normalLogin(c: Call): Any {
        val u = s.userByLogin(c.s("username"))
        // Accounts created by social login have an empty password, so they cannot sign in here
        // until save_firsttime_password sets one.
        if (u == null || u.password.isEmpty() || u.password != c.s("password")) {
            return refused("userStatus" to "wrong_credentials", "error_msg" to "wrong_credentials")
        }
        s.refreshStatus(u)
        // The status is captured before reactivation, so a deactivated account's login answers "5"
        // even though it is stored as "1" afterwards.
        val shown = u.status
        // A deactivated account comes back on its next login.
        if (u.status == "5") s.setStatus(u, "1")
        // Logins answered with another status, such as "2" or "4", are not recorded.
        if (shown in listOf("1", "3", "5")) recordLogin(u, c)
        return loginAnswer(u, shown)
    }

    private fun socialLogin(c: Call): Any {
        val socialId = c.s("social_id").trim()
        val type = c.s("social_type")
        val email = c.s("email").trim()
        if (socialId.isEmpty()) return refused("userStatus" to "unknown_error", "error_msg" to "social_id_missing")
        // Any social_type other than facebook or google is treated as the Discord id.
        fun idOf(u: User) = when (type) { "facebook" -> u.fbid; "google" -> u.googleId; else -> u.discordId }
        fun setId(u: User) = when (type) { "facebook" -> u.fbid = socialId; "google" -> u.googleId = socialId; else -> u.discordId = socialId }

        // The social id is tried first. The e-mail is tried only if that fails, and the id is then
        // linked to the account found by e-mail.
        var u = s.users.values.firstOrNull { idOf(it) == socialId }
        if (u == null && email.isNotEmpty()) {
            u = s.users.values.firstOrNull { it.email.equals(email, true) }
            if (u != null) {
                // The id lookup above already failed, so a non-empty id here is a different one of
                // the same type, and the accounts are not merged.
                if (idOf(u).isNotEmpty()) return refused("userStatus" to "error", "error_msg" to "error_merging_account")
                setId(u)
            }
        }
        if (u == null) {
            if (!email.contains('@')) return refused("userStatus" to "error", "error_msg" to "email_not_found")
            var name = email.substringBefore('@').filter { it.isLetterOrDigit() || it == '.' || it == '_' }.ifEmpty { "user" }
            val base = name
            var n = 1
            while (s.users.values.any { it.username.equals(name, true) }) name = base + n++
            u = newUser(name, email, "", c.s("first_name").trim(), c.s("last_name").trim())
            setId(u)
        }
        s.refreshStatus(u)
        // "5" is reactivated and answered as "1". "3" is recorded but flagged as an error. Any
        // other status is refused without a record.
        return when (u.status) {
            "1", "5" -> {
                if (u.status == "5") s.setStatus(u, "1")
                recordLogin(u, c)
                loginAnswer(u, "1")
            }
            "3" -> {
                recordLogin(u, c)
                loginAnswer(u, "3", error = true)
            }
            else -> loginAnswer(u, u.status, error = true)
        }
    }

    // ------------------------------------------------------------------ passwords

    fun resetPassword(c: Call): Any? = when (c.postType) {
        "reset_password" -> {
            val u = s.userByLogin(c.s("usernameOrEmail"))
            if (u == null) refused("error_msg" to "account_not_found") else {
                s.refreshStatus(u)
                // For statuses "2", "3" and "4", no token or mail is made, yet the answer is still
                // okay. Status "4" is reported as "3".
                if (u.status != "3" && u.status != "4" && u.status != "2") {
                    // Each request overwrites the previous token, so only the newest mailed link
                    // works.
                    val token = s.randomHex(32)
                    u.resetToken = token
                    u.resetTokenTime = s.now()
                    s.mails.add(Mail(u.email, "Reset your password", token, "web/resetpassword?e=" + URLEncoder.encode(u.email, "UTF-8") + "&token=$token"))
                }
                okay("status" to (if (u.status == "4") "3" else u.status))
            }
        }
        "save_firsttime_password" -> {
            val u = s.user(c.i("uid"))
            when {
                u == null -> refused("error_msg" to "account_not_found")
                // The mismatch check comes first, so two empty fields get past it and end at
                // password_empty.
                c.s("new_password") != c.s("retry_password") -> refused("error_msg" to "password_not_matched")
                c.s("new_password").isEmpty() -> refused("error_msg" to "password_empty")
                // This only sets a password where none exists, which is the case for accounts made
                // by social login.
                u.password.isNotEmpty() -> refused("error_msg" to "password_already_set")
                else -> {
                    u.password = c.s("new_password")
                    // The answer echoes the new password back.
                    okay("new_password" to u.password)
                }
            }
        }
        "save_new_password" -> {
            val u = s.user(c.i("uid"))
            when {
                u == null -> refused("error_msg" to "account_not_found")
                // The stored password must equal current_password exactly before the match and
                // empty checks run.
                u.password != c.s("current_password") -> refused("error_msg" to "wrong_current_password")
                c.s("new_password") != c.s("retry_password") -> refused("error_msg" to "password_not_matched")
                c.s("new_password").isEmpty() -> refused("error_msg" to "password_empty")
                else -> {
                    u.password = c.s("new_password")
                    okay("new_password" to u.password)
                }
            }
        }
        "" -> confirmReset(c)
        else -> null
    }

    /** The new password from the e-mailed link (e + token); a token lives one hour. */
    private fun confirmReset(c: Call): Any {
        // The e-mail is matched without case; the token must match exactly.
        val u = s.users.values.firstOrNull { it.email.equals(c.s("email").trim(), true) }
        val token = u?.resetToken
        return when {
            u == null || token == null || token != c.s("token") -> refused("error_msg" to "invalid_submittion")
            // 3 600 000 ms is one hour. An expired token is refused but kept; it is cleared only
            // when a reset succeeds, so each link works once.
            s.now() - u.resetTokenTime > 3600_000L -> refused("error_msg" to "reset_password")
            c.s("password").isEmpty() -> refused("error_msg" to "invalid_submittion")
            else -> {
                u.password = c.s("password")
                u.resetToken = null
                okay("new_password" to u.password)
            }
        }
    }

    // ------------------------------------------------------------------ settings

    fun settings(c: Call): Any? = when (c.postType) {
        "read_settings" -> s.user(c.i("current_user_id"))?.let { u ->
            okay("settings" to LinkedHashMap<String, Any?>(u.settings).apply { put("pin_code", u.pinCode) })
        } ?: refused("error_msg" to "user_not_found")
        "set_user_settings" -> {
            val u = s.user(c.i("current_user_id"))
            val name = c.s("setting_name")
            // Only names already present in u.settings can be changed, so this call never adds a
            // key.
            if (u == null || name !in u.settings) refused("error_msg" to "invalid_setting") else {
                u.settings[name] = c.s("setting_value")
                okay("setting_name" to name, "setting_value" to u.settings[name])
            }
        }
        "close_account_reasons" -> okay("close-accounts-reasons" to s.seeds.closeReasons.map {
            linkedMapOf("id" to it.id, "name" to it.name, "status" to it.status)
        })
        "deactivate_account" -> {
            val u = s.user(c.i("uid"))
            if (u == null || u.password != c.s("password")) refused("error_msg" to "invalid_password") else {
                // This toggles: "5" goes back to "1", and any other status becomes "5".
                // isDeactivated reports which way it went.
                val deactivate = u.status != "5"
                s.setStatus(u, if (deactivate) "5" else "1")
                okay("isDeactivated" to if (deactivate) 1 else 0)
            }
        }
        "delete_account" -> {
            val u = s.user(c.i("uid"))
            if (u == null || u.password != c.s("password")) refused("error_msg" to "invalid_password") else {
                // This only marks the account "3"; cancel_deletion_account below restores "1" from
                // that status alone.
                s.setStatus(u, "3")
                okay("isDeleted" to 1)
            }
        }
        "cancel_deletion_account" -> {
            val u = s.user(c.i("uid"))
            if (u == null) refused("error_msg" to "user_not_found") else {
                s.refreshStatus(u)
                if (u.status != "3") refused("error_msg" to "not_pending_deletion") else {
                    s.setStatus(u, "1")
                    okay()
                }
            }
        }
        "read_history_login" -> {
            // Entries are newest first and paged by c.page. An unknown country falls back to fixed
            // names in three languages.
            val rows = s.logins.filter { it.userId == c.i("uid") }.sortedByDescending { it.time }
            okay("history-login" to s.page(rows, c.page).map { e ->
                val n = s.seeds.country(e.country)?.names ?: Names("Unknown", "Inconnu", "غير معروف")
                linkedMapOf("name" to n.en, "name_fr" to n.fr, "name_ar" to n.ar, "device_type" to e.device, "log_date" to s.date(e.time))
            })
        }
        "read_request" -> {
            val me = c.i("userId")
            // These are still-pending follows where the caller is the follower, meaning requests
            // the caller sent, listed as the followed users.
            val rows = s.follows.filter { it.follower == me && it.pending }.sortedByDescending { it.time }
                .mapNotNull { s.users[it.followee] }
            okay("request" to s.page(rows, c.page).map { s.userItem(it, me) })
        }
        else -> null
    }

    // ------------------------------------------------------------------ data download and tickets

    fun download(c: Call): Any? {
        // The uid is resolved before the post type, so an unknown post type with an unknown uid
        // answers user_not_found instead of null.
        val u = s.user(c.i("uid")) ?: return refused("error_msg" to "user_not_found")
        return when (c.postType) {
            "time_to_download" -> {
                if (u.password != c.s("password") || !u.email.equals(c.s("email").trim(), true)) refused("error_msg" to "invalid_password") else {
                    val since = u.downloadRequested
                    // Days left are the pause minus whole days elapsed, using integer division. A
                    // request made 2.5 days ago gives 7 − 2 = 5, so "5". Never requested, or 7 or
                    // more days ago, gives "0".
                    val days = if (since == null) 0L else DOWNLOAD_PAUSE_DAYS - (s.now() - since) / (24L * 3600 * 1000)
                    okay("time_result" to if (days <= 0) "0" else days.toString())
                }
            }
            "download_ok" -> {
                // No password is needed here; this only stamps the time that time_to_download
                // counts from.
                u.downloadRequested = s.now()
                okay("msg" to "download_requested")
            }
            else -> null
        }
    }

    fun ticket(c: Call): Any? {
        if (c.postType != "submit_ticket") return null
        if (c.s("message").isBlank()) return refused("error_msg" to "empty_message")
        // Fields other than the message are stored as sent, even when empty.
        s.tickets.add(Ticket(s.newId("ticket"), c.s("fullname"), c.s("email"), c.s("subject"), c.s("message"), c.s("topicid"), s.now()))
        return okay("msg" to "ticket_created")
    }

    companion object {
        /** Days between two data downloads; time_result counts the days left. */
        const val DOWNLOAD_PAUSE_DAYS = 7L
    }
}
