// The project's replacement for its backend server (a stand-in, not the real backend).
// Plain GETs: uploaded images (or a generated solid-colour PNG where none is stored), the image
// search in the Google Custom Search JSON shape, and the HTML pages behind share links.
package com.alrafen.sociabatt.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal class Media(private val s: Store) {
    private val generated = HashMap<String, ByteArray>()

    /** The bytes and content type for a path below "images/". */
    fun image(path: String): Pair<String, ByteArray> {
        val stored = synchronized(s) { s.images[path] }
        if (stored != null) return typeOf(stored) to stored
        val name = path.substringAfterLast('/').substringBeforeLast('.').lowercase()
        val key = when {
            path.startsWith("countries/") -> "country:" + (synchronized(s) { s.seeds.countryByLabel(name) }?.code ?: name)
            else -> path.substringBeforeLast('.').lowercase()
        }
        return "image/png" to synchronized(generated) { generated.getOrPut(key) { png(key) } }
    }

    private fun typeOf(b: ByteArray): String = when {
        b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
        b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
        b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "image/gif"
        b.size > 11 && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> "application/octet-stream"
    }

    /** A 64x64 PNG of one colour derived from the key; a "_selected" topic image is a darker shade. */
    private fun png(key: String): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val h = key.removeSuffix("_selected").hashCode()
        var color = Color.getHSBColor(((h ushr 8) % 360) / 360f, 0.55f, 0.85f)
        if (key.endsWith("_selected")) color = color.darker()
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = color
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }

    // ------------------------------------------------------------------ image search

    /**
     * GET customsearch/v1?q=...: the images of public battles this server holds whose battle title
     * or file name contains q (all of them when none does; the topic images when none is held), with links
     * to this server's own image URLs.
     */
    fun customSearch(c: Call, base: String): Any {
        val q = c.s("q").trim()
        data class Hit(val link: String, val title: String, val page: String, val bytes: ByteArray?)
        val hits = synchronized(s) {
            val all = s.battles.values.filter { it.type == "image" && s.canSee(0, it) }.flatMap { b ->
                val owner = s.users[b.ownerId]
                listOf(b.firstImage, b.secondImage).filter { it.isNotEmpty() && owner != null }.map { file ->
                    val path = "battles/${owner!!.id}_${owner.uid}/$file"
                    Hit(base + "images/" + path, b.title, base + "web/battle/view?bid=" + b.uid, s.images[path]) to file
                }
            }
            val matching = all.filter { (h, file) -> q.isNotEmpty() && (h.title.contains(q, true) || file.contains(q, true)) }
            val chosen = (matching.ifEmpty { all }).map { it.first }
            chosen.ifEmpty { s.seeds.topics.map { Hit(base + "images/topics/" + it.image, it.names.en, base, null) } }
        }
        val items = hits.map { h ->
            val bytes = h.bytes ?: image(h.link.substringAfter(base + "images/")).second
            val size = try { ImageIO.read(ByteArrayInputStream(bytes))?.let { it.width to it.height } } catch (e: Exception) { null } ?: (64 to 64)
            linkedMapOf<String, Any?>(
                "kind" to "customsearch#result", "title" to h.title, "htmlTitle" to h.title, "link" to h.link,
                "displayLink" to base.removePrefix("http://").trimEnd('/'), "mime" to typeOf(bytes).let { if (it.startsWith("image/")) it else "image/jpeg" },
                "image" to linkedMapOf("contextLink" to h.page, "height" to size.second, "width" to size.first,
                    "byteSize" to bytes.size, "thumbnailLink" to h.link, "thumbnailHeight" to size.second, "thumbnailWidth" to size.first))
        }
        return linkedMapOf("kind" to "customsearch#search", "items" to items)
    }

    // ------------------------------------------------------------------ share pages

    /** web/battle/view?bid=, web/comment/view?cid=&bid=, web/user/view?uid=, web/resetpassword?e=&token= */
    fun webPage(path: String, c: Call): String = synchronized(s) {
        val (title, body) = when (path) {
            "battle/view", "comment/view" -> {
                val b = s.battleByKey(c.s("bid"))
                if (b == null || b.status != 1) "Battle not found" to "<p>This battle is not available.</p>" else {
                    val owner = s.users[b.ownerId]
                    val sides = if (b.type == "image") "<p>Image battle</p>" else "<p>${esc(b.first)}</p><p>versus</p><p>${esc(b.second)}</p>"
                    val comment = c.s("cid").toIntOrNull()?.let { s.comments[it] }?.takeIf { it.battleId == b.id }
                        ?.let { "<blockquote>${esc(it.text)}</blockquote>" } ?: ""
                    b.title to "<h1>${esc(b.title)}</h1><p>by ${esc(owner?.fullName ?: "")}</p>$sides$comment"
                }
            }
            "user/view" -> {
                val u = s.userByKey(c.s("uid"))
                if (u == null || u.status == "4") "User not found" to "<p>This profile is not available.</p>"
                else u.fullName to "<h1>${esc(u.fullName)}</h1><p>@${esc(u.username)}</p><p>${esc(u.bio)}</p>"
            }
            "resetpassword" -> "Reset password" to "<p>Open this link in the app to choose a new password for ${esc(c.s("e"))}.</p>"
            else -> "Battles" to "<p>Nothing here.</p>"
        }
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body>$body</body></html>"
    }

    private fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
