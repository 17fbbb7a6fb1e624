package com.alrafen.sociabatt

import android.os.Looper
import com.alrafen.sociabatt.server.BackendServer
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Shared by the app's tests: one replacement backend per test JVM on a free 127.0.0.1 port, the
 * app pointed at it through the sociabatt.server setting, and small helpers that prepare accounts
 * and data over HTTP the way the app's own requests send them.
 */
object AppTestSupport {
    val server: BackendServer by lazy { BackendServer(0).start() }

    /** Points AppConfig at the test backend; call before the app builds any URL. */
    fun startBackend(): BackendServer {
        System.setProperty("sociabatt.server", server.baseUrl())
        return server
    }

    /** Runs [block] with the app pointed at a port where no server listens, then back at the backend. */
    fun withServerUnreachable(block: () -> Unit) {
        System.setProperty("sociabatt.server", "http://127.0.0.1:1/")
        try {
            block()
        } finally {
            startBackend()
        }
    }

    /** Runs the main looper until [done] holds (Volley answers and Firestore listeners arrive there). */
    fun idleUntil(timeoutMs: Long = 10_000, what: String = "condition", done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A form POST to BASE_URL + [path], as Volley sends it; returns the JSON answer. */
    fun post(path: String, fields: Map<String, String>): JSONObject = JSONObject(postText(path, fields))

    /** A form POST whose answer is kept as text (some lists answer a bare JSON array). */
    fun postText(path: String, fields: Map<String, String>): String {
        val body = fields.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    }

    /** Registers an account through the register endpoint (RegisterActivity's fields). */
    fun register(username: String, password: String = "secret12", email: String = "$username@mail.test",
                 firstName: String = username.replaceFirstChar { it.uppercase() }, lastName: String = "Tester"): JSONObject =
        post("register", mapOf("username" to username, "email" to email, "password" to password,
            "firstname" to firstName, "lastname" to lastName, "lang" to "en"))

    /** Logs in through normal_login and stores the session as LoginActivity does after a success. */
    fun signIn(username: String, password: String = "secret12"): JSONObject {
        val answer = login(username, password)
        val user = answer.getJSONObject("user")
        val session = SessionManager(RuntimeEnvironment.getApplication())
        session.setLogin(true)
        session.userStatus = "1"
        session.setUserId(user.getString("pk_user_id").toInt())
        session.setUserUid(answer.getString("uid"))
        session.setUserEmail(user.getString("email"))
        session.setFullName(user.getString("fullname"))
        session.setFirstName(user.getString("first_name"))
        session.setPassword(user.getString("password"))
        return answer
    }

    /** A normal_login request as LoginActivity sends it; the app's session is left as it is. */
    fun login(username: String, password: String = "secret12"): JSONObject =
        post("login", mapOf("post_type" to "normal_login", "username" to username, "password" to password,
            "user_agent" to "test", "app_lang" to "en", "device_lang" to "en", "device_type" to "test"))

    /** register() then signIn(); returns the account's numeric id (as text). */
    fun registerAndSignIn(username: String): String {
        register(username)
        return signIn(username).getJSONObject("user").getString("pk_user_id")
    }

    /** An account's numeric id, unique id and username, as its login answers them. */
    class Account(val id: Int, val uid: String, val name: String)

    /** Registers [username] and reads its ids from a login, without touching the app's session. */
    fun account(username: String): Account {
        register(username)
        val user = login(username)
        return Account(user.getJSONObject("user").getString("pk_user_id").toInt(), user.getString("uid"), username)
    }
}
