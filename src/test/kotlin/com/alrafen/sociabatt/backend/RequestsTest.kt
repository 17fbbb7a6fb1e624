package com.alrafen.sociabatt.backend

import android.content.Intent
import android.net.Uri
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.feed.BattleData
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
 * The image folders (AppConfig.URL_PATH_BATTLE1/2, _TOPICS, _COUNTRIES): the pictures the app shows are fetched from the backend and
 * decoded by Fresco. Native graphics, as Fresco needs it under Robolectric (RUNTIME-NOTES §1).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RequestsTest {

    @Before
    fun setUp() {
        AppTestSupport.startBackend()
    }

    @Test
    fun anImageBattlePageLoadsBothPicturesTheTopicImageAndTheFlagFromTheServer() {
        val owner = BattleData.account("imgowner")
        AppTestSupport.post("userprofile", mapOf("uid" to owner.id.toString(), "post_type" to "save_profile", "first_name" to "Ima",
            "last_name" to "Owner", "title" to "", "bio" to "", "birthday" to "Jan 01, 1990", "phone" to "NULL", "country" to "France",
            "gender" to "Male", "profile_email" to owner.name + "@mail.test", "app_lang" to "en", "device_lang" to "en"))
        val id = BattleData.battle(owner, "Red or blue", image = true)
        BattleData.signIn(BattleData.account("imgviewer"))
        val intent = Intent(RuntimeEnvironment.getApplication(), NewSingleBattleActivity::class.java).putExtra("battle_id", id.toString())
        val activity = Robolectric.buildActivity(NewSingleBattleActivity::class.java, intent).setup().get()
        idleUntil(what = "battle page") { activity.battle != null }
        val battle = activity.battle!!
        assertTrue(battle.firstImage, battle.firstImage!!.startsWith(AppConfig.URL_PATH_BATTLE1))
        assertTrue(battle.secondImage, battle.secondImage!!.startsWith(AppConfig.URL_PATH_BATTLE2))
        assertTrue(battle.topicImg, battle.topicImg!!.startsWith(AppConfig.URL_PATH_TOPICS))
        assertTrue(battle.location, battle.location!!.startsWith(AppConfig.URL_PATH_COUNTRIES))
        BattleData.layout(activity)
        for (url in listOf(battle.firstImage!!, battle.secondImage!!, battle.topicImg!!, battle.location!!)) {
            idleUntil(what = "picture $url") {
                BattleData.layout(activity)
                Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url))
            }
        }
    }
}
