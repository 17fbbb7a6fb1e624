/*
 * Builds accounts, battles, votes and comments for the feed tests by posting the same form fields
 * the app sends, and returns the ids the tests need later. account() logs in only to read the new
 * account's ids, while signIn() is the separate step that makes an account the app's user.
 * battle() turns a failed creation into an immediate exception. The two layout helpers measure
 * views at fixed sizes so that Robolectric tests can reach bound rows.
 */
package com.alrafen.sociabatt.feed

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alrafen.sociabatt.AppTestSupport
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** Accounts and battles for the feed, battle-page and voting tests, made over HTTP as the app sends them. */
internal object BattleData {
    private var counter = 0

    class Account(val name: String, val id: Int, val uid: String)

    /** Registers a fresh account and reads its ids from a login, without touching the app's session. */
    fun account(prefix: String): Account {
        /**
         * The counter plus the last five digits of nanoTime keeps names unique; prefix "one" with
         * counter 3 at a time ending in 12345 gives "one312345".
         */
        val name = prefix + (++counter) + System.nanoTime() % 100000
        AppTestSupport.register(name)
        val answer = AppTestSupport.login(name)
        /**
         * pk_user_id arrives as a string and is parsed to an Int here.
         */
        return Account(name, answer.getJSONObject("user").getString("pk_user_id").toInt(), answer.getString("uid"))
    }

    /** Signs the account in as the app's user. */
    fun signIn(a: Account): Account { AppTestSupport.signIn(a.name); return a }

    /**
     * Builds a 4 by 4 image of a single colour, encodes it as PNG and returns it as Base64 text,
     * the form in which the create request carries images.
     */
    private fun png(rgb: Int): String {
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 4) for (y in 0 until 4) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /** new_create_battle with the fields the create screen sends; answers the new battle's numeric id. */
    fun battle(owner: Account, title: String, image: Boolean = false, topic: String = "Sports", lifeTime: String = "24",
               permission: String = "Public"): Int {
        // battle_type selects which pair of fields follows: two images, or two statements.
        val fields = mutableMapOf("post_type" to "new_create_battle", "uid" to owner.id.toString(), "unique_id" to owner.uid,
            "battleTitle" to title, "topic" to topic, "permission" to permission, "lifeTime" to lifeTime, "userChoice" to "1",
            "battle_type" to if (image) "image" else "statement")
        if (image) {
            fields += mapOf("firstImageName" to "first.png", "firstImageBitmap" to png(0xff0000),
                "secondImageName" to "second.png", "secondImageBitmap" to png(0x0000ff))
        } else {
            // The statements derive from the title, so "Tea or coffee" gives sides "Tea or coffee
            // one" and "Tea or coffee two".
            fields += mapOf("firstStatement" to "$title one", "secondStatement" to "$title two")
        }
        val answer = AppTestSupport.post("battles", fields)
        // check throws IllegalStateException with the whole answer as its message when the server
        // reports an error.
        check(!answer.getBoolean("error")) { answer.toString() }
        return answer.getString("battle_id").toInt()
    }

    /**
     * side is sent as vote_number, 1 or 2; the other fields are fixed values.
     */
    fun vote(voter: Account, battleId: Int, side: Int): JSONObject = AppTestSupport.post("votes", mapOf("post_type" to "set_unset_vote",
        "uid" to voter.id.toString(), "battle_id" to battleId.toString(), "battle_user_id" to "0", "battle_title" to "t",
        "vote_number" to side.toString(), "mode_type" to "statement", "isVoted" to "0"))

    /** The battle page's own read as the given user sees it. */
    fun read(viewer: Account, battleId: Int): JSONObject = AppTestSupport.post("battles", mapOf("post_type" to "read_single_battle",
        "uid" to viewer.id.toString(), "battle_id" to battleId.toString(), "parent_id" to "0", "page" to "0"))

    /**
     * parentId 0 makes a top-level comment; the returned replyId can be passed as parentId to
     * answer that comment.
     */
    fun comment(author: Account, battleId: Int, owner: Account, text: String, parentId: Int = 0): Int =
        AppTestSupport.post("battles", mapOf("post_type" to "create_battle_reply", "bid" to battleId.toString(), "uid" to author.id.toString(),
            "comment" to text, "battleUid" to owner.id.toString(), "battleTitle" to "t", "parentId" to parentId.toString(),
            "replyToUserId" to "0", "battleOwnerName" to owner.name, "mentionUserId" to "")).getInt("replyId")

    /**
     * Measures and lays out the whole window at 1080 by 1920.
     */
    fun layout(activity: Activity) {
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
    }

    /** Lays the list out tall enough to hold [position] and answers its holder there. */
    fun holderAt(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // A 20000-pixel height lets the list bind rows far down; if no holder exists at that
        // position, error() throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position) ?: error("no holder at $position")
    }
}
