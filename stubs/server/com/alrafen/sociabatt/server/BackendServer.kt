// The project's replacement for its backend server (a stand-in, not the real backend).
// A plain JDK HTTP server on 127.0.0.1: every API path takes a form-urlencoded POST and answers
// HTTP 200 with JSON; images, the image search and share pages are plain GETs.
package com.alrafen.sociabatt.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One request: its form fields (and query), plus the numeric user id from the "id" header. */
internal class Call(val params: Map<String, String>, val headerId: Int) {
    fun s(key: String): String = params[key] ?: ""
    fun i(key: String): Int = params[key]?.trim()?.toIntOrNull() ?: 0
    fun has(key: String) = params.containsKey(key)
    val postType get() = s("post_type")
    val page get() = s("page").trim().toIntOrNull() ?: 0
}

internal fun okay(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> = linkedMapOf("error" to false, *pairs)
internal fun refused(vararg pairs: Pair<String, Any?>): LinkedHashMap<String, Any?> = linkedMapOf("error" to true, *pairs)

class BackendServer(port: Int) {
    private val requestedPort = port
    private val store = Store(Seeds())
    private val accounts = AccountApi(store)
    private val profiles = ProfileApi(store)
    private val battles = BattleApi(store)
    private val catalog = CatalogApi(store)
    private val media = Media(store)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port (the real one when 0 was asked for). */
    val port: Int get() = server?.address?.port ?: requestedPort

    fun baseUrl(): String = "http://127.0.0.1:$port/"

    fun start(): BackendServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> serve(ex) }
        s.start()
        server = s
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The mails the server "sent" (password reset links, absolute), oldest first. */
    fun sentMails(): List<Mail> = synchronized(store) { store.mails.map { it.copy(link = baseUrl() + it.link) } }

    /** Moves the server clock forward (or back), e.g. to let battles end. */
    fun shiftClock(millis: Long) {
        synchronized(store) { store.clockOffset += millis }
    }

    /** Answers a report as the support team does (admin reply, status 2 reviewed); false when there is none. */
    fun replyToReport(reportId: Int, reply: String): Boolean = synchronized(store) {
        val r = store.reports[reportId] ?: return false
        r.adminReply = reply
        r.status = 2
        r.replyTime = store.now()
        true
    }

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trim('/').removeSuffix(".php")
            val params = LinkedHashMap<String, String>()
            parseForm(ex.requestURI.rawQuery, params)
            if (ex.requestMethod == "POST") parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8), params)
            val call = Call(params, ex.requestHeaders.getFirst("id")?.trim()?.toIntOrNull() ?: 0)
            val api: ((Call) -> Any?)? = when (path) {
                "battles" -> battles::battles
                "votes" -> battles::votes
                "search" -> battles::search
                "userprofile" -> profiles::userProfile
                "notifications" -> profiles::notifications
                "supporters" -> profiles::supporters
                "upload" -> profiles::upload
                "login" -> accounts::login
                "register" -> accounts::register
                "resetpassword" -> accounts::resetPassword
                "settings" -> accounts::settings
                "download" -> accounts::download
                "ticket" -> accounts::ticket
                "topics" -> catalog::topics
                "country" -> catalog::country
                "reports" -> catalog::reports
                else -> null
            }
            when {
                api != null -> {
                    val answer = synchronized(store) { api(call) } ?: refused("error_msg" to "unknown_post_type", "msg" to "unknown_post_type")
                    send(ex, 200, "application/json; charset=utf-8", Json.write(answer).toByteArray(Charsets.UTF_8))
                }
                path.startsWith("images/") -> {
                    val (type, bytes) = media.image(path.removePrefix("images/"))
                    send(ex, 200, type, bytes)
                }
                path.endsWith("customsearch/v1") ->
                    send(ex, 200, "application/json; charset=utf-8", Json.write(media.customSearch(call, baseUrl())).toByteArray(Charsets.UTF_8))
                path == "web" || path.startsWith("web/") ->
                    send(ex, 200, "text/html; charset=utf-8", media.webPage(path.removePrefix("web").trim('/'), call).toByteArray(Charsets.UTF_8))
                else -> send(ex, 404, "application/json; charset=utf-8", Json.write(refused("error_msg" to "not_found")).toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                send(ex, 200, "application/json; charset=utf-8", Json.write(refused("error_msg" to "server_error", "msg" to "server_error")).toByteArray(Charsets.UTF_8))
            } catch (ignored: Exception) {
            }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    private fun parseForm(text: String?, into: MutableMap<String, String>) {
        if (text.isNullOrEmpty()) return
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), "UTF-8")
            val value = if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            into[key] = value
        }
    }
}

/** Runs the server on the port in system property "sociabatt.port" (default 8080) until killed. */
fun main() {
    val port = System.getProperty("sociabatt.port")?.toIntOrNull() ?: 8080
    val server = BackendServer(port).start()
    println("Backend stand-in listening on ${server.baseUrl()}")
    CountDownLatch(1).await()
}
