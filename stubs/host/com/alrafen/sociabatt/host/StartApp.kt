package com.alrafen.sociabatt.host

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.server.BackendServer
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.SplashTopicsActivity
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Base64

/**
 * The start host: Robolectric plays Android. It starts the replacement backend, points the app at it,
 * launches the manifest's launcher activity the way Android would, follows every screen the app starts,
 * and prints and draws (target/start/NN-Screen.png) each screen reached.
 *
 * System properties: sociabatt.port (backend port, default 0 = a free one); sociabatt.user and
 * sociabatt.password (an account: the host then signs in from the sign-in hub as a user would);
 * sociabatt.seed=true (set-up step of the host only: before the app starts, it creates that account and
 * two battles on the empty backend through its HTTP API, with the form fields the app sends).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    companion object {
        private val user: String? = System.getProperty("sociabatt.user")?.takeIf { it.isNotBlank() }
        private val password: String = System.getProperty("sociabatt.password", "")
        private lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startBackend() {
            server = BackendServer(System.getProperty("sociabatt.port", "0").toInt()).start()
            System.setProperty("sociabatt.server", server.baseUrl())
            println("Backend: ${server.baseUrl()}")
            if (System.getProperty("sociabatt.seed") == "true") seed()
        }

        @AfterClass @JvmStatic
        fun stopBackend() = server.stop()

        /** Host set-up only: the account (register) and one statement and one image battle (new_create_battle). */
        private fun seed() {
            val name = user ?: error("sociabatt.seed needs sociabatt.user and sociabatt.password")
            val email = if (name.contains('@')) name else "$name@mail.test"
            val account = post("register", mapOf("username" to name.substringBefore('@'), "email" to email,
                "password" to password, "firstname" to name.substringBefore('@').replaceFirstChar { it.uppercase() },
                "lastname" to "Player", "lang" to "en"))
            check(!account.getBoolean("error")) { "register refused: $account" }
            val owner = mapOf("uid" to account.getJSONObject("user").getString("pk_user_id"), "unique_id" to account.getString("uid"),
                "post_type" to "new_create_battle", "permission" to "Public", "lifeTime" to "72", "userChoice" to "1")
            val image = { path: String -> Base64.getEncoder().encodeToString(URL(server.baseUrl() + path).readBytes()) }
            val battles = listOf(
                owner + mapOf("battle_type" to "statement", "battleTitle" to "Tea or coffee in the morning?", "topic" to "Sports",
                    "firstStatement" to "Tea, calm and warm", "secondStatement" to "Coffee, strong and quick"),
                owner + mapOf("battle_type" to "image", "battleTitle" to "Which colour wins?", "topic" to "Music",
                    "firstImageName" to "first.png", "firstImageBitmap" to image("images/topics/sports.png"),
                    "secondImageName" to "second.png", "secondImageBitmap" to image("images/topics/music.png")))
            for (battle in battles) {
                val answer = post("battles", battle)
                check(!answer.getBoolean("error")) { "new_create_battle refused: $answer" }
            }
            println("Seeded: account $name and ${battles.size} battles")
        }

        private fun post(path: String, fields: Map<String, String>): JSONObject {
            val body = fields.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
            val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
            return JSONObject(connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
        }
    }

    private val outDir = File("target/start").apply { mkdirs() }
    private var step = 0

    @Test
    fun start() {
        // The Application (AppController.onCreate) is already up: Robolectric created it from the manifest.
        val context = RuntimeEnvironment.getApplication()
        // An installed app is signed; Robolectric's package record has no signatures (the sign-in screens read them).
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature("0102"))
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: fail("no MAIN/LAUNCHER activity in the manifest") as Nothing
        var intent: Intent? = launch
        var reached = ""
        while (intent != null) {
            val activity = launchScreen(intent)
            reached = activity.javaClass.simpleName
            intent = actOn(activity)
        }
        if (user == null) assertTrue("reached $reached", reached == "SocialLoginActivity")
        else assertTrue("reached $reached", reached == "MainActivity")
    }

    private fun launchScreen(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /** Does on each screen what a user (or the clock) does there; returns the next screen's Intent, or null to stop. */
    private fun actOn(activity: Activity): Intent? {
        val shadow = shadowOf(activity)
        when (activity.javaClass.simpleName) {
            "SplashScreenActivity" -> { snapshot(activity); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
            "WelcomeActivity" -> { snapshot(activity); activity.findViewById<Button>(R.id.btn_welcome_start).performClick() }
            "SocialLoginActivity" -> {
                snapshot(activity)
                if (user == null) return null
                activity.findViewById<View>(R.id.loginView).performClick()
            }
            "LoginActivity" -> {
                activity.findViewById<EditText>(R.id.input_username).setText(user)
                activity.findViewById<EditText>(R.id.input_password).setText(password)
                snapshot(activity)
                activity.findViewById<Button>(R.id.btn_sign_in).performClick()
                waitFor("the sign-in answer") { activity.isFinishing }
            }
            "SplashTopicsActivity" -> {
                waitFor("the topics") { (activity as SplashTopicsActivity).findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 2 }
                settle()
                snapshot(activity)
                activity.window.decorView.findViewById<View>(R.id.lbl_skip).performClick()
            }
            "MainActivity" -> {
                val main = activity as MainActivity
                waitFor("the feed") { main.battleList!!.isNotEmpty() || main.isFinishing }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the shimmer gives way to the list
                settle()
                snapshot(activity)
                println("  feed: ${main.battleList!!.size} battles: " + main.battleList!!.joinToString { "\"${it.name}\"" })
                if (user != null) assertTrue("at least two battles in the feed", main.battleList!!.size >= 2)
                return null
            }
            else -> { snapshot(activity); idle() }
        }
        return shadow.nextStartedActivity ?: run { println("  (no further screen)"); null }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets frames run (the looper clock moves) and gives the image loader's threads real time to bring the pictures in. */
    private fun settle() = repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** Prints the screen's name and writes a PNG of its window after a layout pass. */
    private fun snapshot(activity: Activity) {
        val decor = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        // The first drawing starts the pictures' fade-in; move the clock past it and draw again.
        decor.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        bitmap.eraseColor(0)
        decor.draw(Canvas(bitmap))
        val file = File(outDir, "%02d-%s.png".format(++step, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.simpleName} -> ${file.path}")
    }
}
