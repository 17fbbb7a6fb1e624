// The project's replacement for its backend server (a stand-in, not the real backend).
// Seeded catalogues (topics, countries, battle permissions) with each user's favourite topics,
// and the reports users file.
package com.alrafen.sociabatt.server

internal class CatalogApi(private val s: Store) {

    private fun topicItem(t: Topic, viewer: Int) = linkedMapOf<String, Any?>(
        "id" to t.id, "name" to t.names.en, "name_fr" to t.names.fr, "name_ar" to t.names.ar, "image" to t.image,
        "count" to s.battles.values.count { it.topicId == t.id && s.canSee(viewer, it) },
        "favorite" to if (Pair(viewer, t.id) in s.favoriteTopics) 1 else 0)

    fun topics(c: Call): Any? = when (c.postType) {
        "read_topics", "read_create_battle_topics" -> okay("topics" to s.seeds.topics.map { topicItem(it, c.i("uid")) })
        "read_favorite_topics" -> {
            val u = s.userByKey(c.s("uid"))
            s.seeds.topics.filter { u != null && Pair(u.id, it.id) in s.favoriteTopics }.map { topicItem(it, u!!.id) }
        }
        "set_unset_favorite" -> {
            val u = s.user(c.i("uid"))
            val t = s.seeds.topic(c.i("topic_id"))
            if (u == null || t == null) refused("error_msg" to "topic_not_found") else {
                val key = Pair(u.id, t.id)
                val favorite = c.s("status") == "1"
                if (favorite) s.favoriteTopics.add(key) else s.favoriteTopics.remove(key)
                okay("topic" to linkedMapOf("case" to if (favorite) "favorite" else "unfavorite", "id" to t.id))
            }
        }
        "remove_favorite_topic" -> if (s.favoriteTopics.remove(Pair(c.i("uid"), c.i("tid")))) okay() else refused("error_msg" to "topic_not_favorite")
        else -> null
    }

    fun country(c: Call): Any? = when (c.postType) {
        // The filter spinners: names in the asked language, headed by the "no country" entry.
        "read_country" -> {
            val lang = c.s("lang")
            okay("countries" to (listOf(linkedMapOf("name" to s.seeds.countryPlaceholder.inLang(lang), "code" to "")) +
                s.seeds.countries.map { linkedMapOf("name" to it.names.inLang(lang), "code" to it.code) }))
        }
        "read_countries" -> okay("countries" to s.seeds.countries.map {
            linkedMapOf("code" to it.code, "name" to it.names.en, "name_fr" to it.names.fr, "name_ar" to it.names.ar)
        })
        "read_battles_permissions", "read_permission" -> okay("permissions" to s.seeds.permissions.map {
            linkedMapOf("id" to it.id, "name" to it.names.en, "name_fr" to it.names.fr, "name_ar" to it.names.ar)
        })
        else -> null
    }

    // ------------------------------------------------------------------ reports

    fun reports(c: Call): Any? = when (c.postType) {
        "save_report" -> saveReport(c)
        "read_reported_items" -> {
            val rows = s.reports.values.filter { it.userId == c.i("uid") }.sortedByDescending { it.id }
            val page = s.page(rows, c.page).map { r ->
                linkedMapOf<String, Any?>(
                    "report_id" to r.id.toString(), "case_number" to r.caseNumber, "report_title" to r.itemTitle,
                    "report_comment" to r.comments, "user_id" to r.userId.toString(), "report_reason" to reasonName(r),
                    "report_date" to s.date(r.time), "report_type" to r.itemType, "admin_reply" to r.adminReply,
                    "status" to r.status, "date_reply" to (r.replyTime?.let { s.date(it) } ?: ""))
            }
            if (page.isEmpty()) refused("error_msg" to "no_report", "reports" to page) else okay("reports" to page)
        }
        "read_single_report" -> {
            val r = s.reports[c.i("report_id")]
            if (r == null || r.userId != c.i("uid")) refused("error_msg" to "report_not_found") else okay("report" to linkedMapOf(
                "id" to r.id.toString(), "case_number" to r.caseNumber, "comments" to r.comments, "user_id" to r.userId.toString(),
                "reasonName" to reasonName(r), "created" to s.date(r.time), "item_type" to r.itemType, "item_title" to r.itemTitle,
                // The app parses date_reply even when there is no reply yet: the report's own date then.
                "admin_reply" to r.adminReply, "status" to r.status, "date_reply" to s.date(r.replyTime ?: r.time)))
        }
        "delete_report_item" -> {
            val r = s.reports[c.i("report_id")] ?: s.reports[c.i("item_id")]
            if (r == null || r.userId != c.i("uid")) refused("error_msg" to "report_not_found") else {
                s.reports.remove(r.id)
                s.notices.removeAll { it.type == "report" && it.activityId == r.id.toString() }
                okay()
            }
        }
        else -> null
    }

    private fun reasonName(r: Report) =
        r.reasonText.ifBlank { s.seeds.reportReasons.firstOrNull { it.id == r.reasonId }?.names?.en ?: "" }

    /** item_type battle / comment / reply / user; the reporter gets a "report" notification for it. */
    private fun saveReport(c: Call): Any {
        val reporter = s.user(c.i("uid")) ?: return refused("error_msg" to "user_not_found")
        val type = c.s("item_type")
        val itemId = c.s("reported_id").trim()
        val title = when (type) {
            "battle" -> s.battleByKey(itemId)?.title
            "comment", "reply" -> itemId.toIntOrNull()?.let { s.comments[it] }?.text
            "user" -> s.userByKey(itemId)?.fullName
            else -> null
        } ?: return refused("error_msg" to "item_not_found")
        val comments = c.s("comments").trim()
        val id = s.newId("report")
        val r = Report(id, "SB-%06d".format(id), reporter.id, itemId, type, title, c.i("reason_id"), c.s("reason_text"), comments, s.now())
        s.reports[id] = r
        s.notices.add(Notice(s.newId("notice"), reporter.id, reporter.id, "report", id.toString(), itemId, title, type, reporter.id, 0, reporter.fullName, s.now()))
        return okay("report_id" to id.toString(), "case_number" to r.caseNumber)
    }
}
