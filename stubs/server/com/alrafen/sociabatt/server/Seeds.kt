// The project's replacement for its backend server (a stand-in, not the real backend).
// Seed data the app cannot create itself, read from the class path under "seed/" (line format,
// fields separated by '|', '#' starts a comment line).
package com.alrafen.sociabatt.server

/** A name in the three languages the app reads (base key, "_fr", "_ar"). */
internal data class Names(val en: String, val fr: String, val ar: String) {
    fun matches(label: String): Boolean {
        val l = label.trim()
        return l.isNotEmpty() && (l.equals(en, true) || l.equals(fr, true) || l.equals(ar, true))
    }

    fun inLang(lang: String?): String = when (lang) {
        "fr" -> fr.ifEmpty { en }
        "ar" -> ar.ifEmpty { en }
        else -> en
    }
}

internal data class Country(val code: String, val names: Names)
internal data class Topic(val id: Int, val names: Names, val image: String)
internal data class BadgeKind(val id: Int, val names: Names, val image: String, val criteria: Int, val type: String)
internal data class Reason(val id: Int, val names: Names)
internal data class CloseReason(val id: Int, val name: String, val status: Int)
internal data class Permission(val id: Int, val names: Names)

internal class Seeds {
    /** Real countries; the placeholder row (empty code) is kept apart. */
    val countries: List<Country>
    val countryPlaceholder: Names
    val topics: List<Topic> = rows("topics.txt").map { Topic(it[0].toInt(), names(it, 1), it[4]) }
    val badges: List<BadgeKind> = rows("badges.txt").map {
        BadgeKind(it[0].toInt(), names(it, 1), it[4], it[5].toInt(), it[6])
    }.sortedBy { it.criteria }
    val reportReasons: List<Reason> = rows("report_reasons.txt").map { Reason(it[0].toInt(), names(it, 1)) }
    val closeReasons: List<CloseReason> = rows("close_account_reasons.txt").map {
        CloseReason(it[0].toInt(), it[1], it[2].toInt())
    }
    val permissions: List<Permission> = rows("permissions.txt").map { Permission(it[0].toInt(), names(it, 1)) }

    init {
        val all = rows("countries.txt").map { Country(it[0].uppercase(), names(it, 1)) }
        countries = all.filter { it.code.isNotEmpty() }
        countryPlaceholder = all.firstOrNull { it.code.isEmpty() }?.names ?: Names("Select country", "", "")
    }

    fun country(code: String?): Country? =
        if (code.isNullOrEmpty()) null else countries.firstOrNull { it.code.equals(code, true) }

    fun countryByLabel(label: String?): Country? {
        if (label.isNullOrBlank()) return null
        return countries.firstOrNull { it.names.matches(label) || it.code.equals(label.trim(), true) }
    }

    fun topic(id: Int?): Topic? = topics.firstOrNull { it.id == id }

    fun topicByLabel(label: String?): Topic? {
        if (label.isNullOrBlank()) return null
        label.trim().toIntOrNull()?.let { id -> topic(id)?.let { return it } }
        return topics.firstOrNull { it.names.matches(label) }
    }

    fun permission(id: Int): Permission = permissions.firstOrNull { it.id == id } ?: permissions.first()

    /** A permission label from the app's spinner, or an id; anything unknown is public. */
    fun permissionByLabel(label: String?): Permission {
        val l = label?.trim().orEmpty()
        l.toIntOrNull()?.let { id -> permissions.firstOrNull { it.id == id }?.let { return it } }
        return permissions.firstOrNull { it.names.matches(l) } ?: permissions.first()
    }

    private fun names(row: List<String>, from: Int) = Names(row[from], row.getOrElse(from + 1) { "" }, row.getOrElse(from + 2) { "" })

    private fun rows(file: String): List<List<String>> {
        val stream = Seeds::class.java.classLoader.getResourceAsStream("seed/$file")
            ?: throw IllegalStateException("seed/$file is not on the class path")
        return stream.bufferedReader(Charsets.UTF_8).use { r ->
            r.readLines().map { it.trimEnd('\r') }
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { line -> line.split('|').map { it.trim() } }
        }
    }
}
