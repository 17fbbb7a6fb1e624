/*
 * Checks that an image battle page shows pictures fetched from the backend. The test first stores
 * server data: a profile whose country is France, an uploaded profile picture, an image battle,
 * and a comment by the owner. It then signs in as a second account and opens the battle page. It
 * checks that each picture address starts with its image folder. Last, it waits until Fresco holds
 * each of the five pictures in its bitmap memory cache, which shows each one was fetched and
 * decoded.
 */
package com.alrafen.sociabatt.backend

import android.content.Intent
import android.net.Uri
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.feed.BattleData
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.view.NewSingleBattleActivity
import com.facebook.drawee.backends.pipeline.Fresco
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The image folders (AppConfig.URL_PATH_BATTLE1/2, _TOPICS, _COUNTRIES, _USER): the pictures the app shows are fetched from the backend and
 * decoded by Fresco. Native graphics, as Fresco needs it under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RequestsTest {

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
    }

    @Test
    fun anImageBattlePageLoadsItsPicturesTopicImageFlagAndACommentersAvatarFromTheServer() {
        val owner = BattleData.account("imgowner")
        // The profile's country sets the battle's location, which the test later expects to be a
        // flag address under the countries folder.
        AppTestSupport.post("userprofile", mapOf("uid" to owner.id.toString(), "post_type" to "save_profile", "first_name" to "Ima",
            "last_name" to "Owner", "title" to "", "bio" to "", "birthday" to "Jan 01, 1990", "phone" to "NULL", "country" to "France",
            "gender" to "Male", "profile_email" to owner.name + "@mail.test", "app_lang" to "en", "device_lang" to "en"))
        // Builds a 4x4 PNG with the JVM's ImageIO, so this test needs no Android bitmap to make an
        // upload body.
        val image = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }
        // The picture is sent as Base64 in a form field, the same way an upload from the app would
        // send it.
        AppTestSupport.post("upload", mapOf("post_type" to "save_user_image", "user_id" to owner.id.toString(), "user_unique_id" to owner.uid,
            "image" to java.util.Base64.getEncoder().encodeToString(image.toByteArray()), "profile_image" to "me.png", "old_image" to "", "image_case" to "1"))
        val id = BattleData.battle(owner, "Red or blue", image = true)
        BattleData.comment(owner, id, owner, "mine")
        // Signing in as a different account means the page is seen by a viewer, not by the
        // battle's owner.
        BattleData.signIn(BattleData.account("imgviewer"))
        val intent = Intent(RuntimeEnvironment.getApplication(), NewSingleBattleActivity::class.java).putExtra("battle_id", id.toString())
        val activity = Robolectric.buildActivity(NewSingleBattleActivity::class.java, intent).setup().get()
        idleUntil(what = "battle page") { activity.battle != null }
        val battle = activity.battle!!
        assertTrue(battle.firstImage, battle.firstImage!!.startsWith(AppConfig.URL_PATH_BATTLE1))
        assertTrue(battle.secondImage, battle.secondImage!!.startsWith(AppConfig.URL_PATH_BATTLE2))
        assertTrue(battle.topicImg, battle.topicImg!!.startsWith(AppConfig.URL_PATH_TOPICS))
        assertTrue(battle.location, battle.location!!.startsWith(AppConfig.URL_PATH_COUNTRIES))
        // Two entries means the battle itself at index 0 plus the one comment at index 1, which is
        // why index 1 is cast to Reply.
        idleUntil(what = "the comment") { activity.battleList.size == 2 }
        val avatar = (activity.battleList[1] as Reply).user.avatarUrl
        assertTrue(avatar, avatar.startsWith(AppConfig.URL_PATH_USER))
        // Laying out the views binds them, and binding starts Fresco's requests for the pictures.
        BattleData.layout(activity)
        for (url in listOf(battle.firstImage!!, battle.secondImage!!, battle.topicImg!!, battle.location!!, avatar)) {
            idleUntil(what = "picture $url") {
                // The layout is repeated on each poll so that views bound late also start their
                // requests.
                BattleData.layout(activity)
                Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url))
            }
        }
    }
}
