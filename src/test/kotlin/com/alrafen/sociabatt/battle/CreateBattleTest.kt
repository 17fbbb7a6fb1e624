/*
 * Drives the battle creation screens against the test backend. These tests cover a statement
 * battle going through preview to publishing, and the rules that turn the publish button on and
 * off. They also cover image slots filled through the crop screen or a web image search, the
 * search screen's own query box and its refusals, and a publish the server refuses. Each test
 * builds real activities with Robolectric, then hands results between them by hand: it takes each
 * started intent from the shadow and feeds crop results back with receiveResult. Before each test,
 * setUp starts the backend, resets the OneSignal test state, clears the create form's saved
 * preferences and turns on real spinner selection; tearDown turns that spinner setting off again.
 */
package com.alrafen.sociabatt.battle

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.graphics.ColorUtils
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.AppTestSupport
import com.alrafen.sociabatt.AppTestSupport.Account
import com.alrafen.sociabatt.AppTestSupport.idleUntil
import com.alrafen.sociabatt.AppTestSupport.post
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.NewCreateBattleActivity
import com.alrafen.sociabatt.view.PreviewBattleActivity
import com.alrafen.sociabatt.view.SearchImageWebActivity
import androidx.recyclerview.widget.RecyclerView
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ComponentName
import android.content.pm.PackageManager
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xmlpull.v1.XmlPullParser
import com.canhub.cropper.CropImageActivity
import com.onesignal.OneSignal
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class CreateBattleTest {

    /**
     * The counter lives in the companion object because JUnit makes a new instance for each test,
     * so a field there keeps rising across tests and every account name stays unique.
     */
    companion object { private var counter = 0 }

    /**
     * For example, the first call gives "cowner1" and the next call gives "cfan2".
     */
    private fun account(prefix: String) = AppTestSupport.account(prefix + (++counter))

    private fun battlesOf(owner: Account): JSONArray {
        // Reads page 0 of the owner's battles with empty topic and country filters, so the result
        // lists the owner's saved battles.
        val body = mapOf("post_type" to "read_user_battles", "uid" to "${owner.id}", "current_user_id" to "${owner.id}", "page" to "0",
            "topic" to "", "topic_pos" to "0", "country" to "", "country_pos" to "0", "time" to "null", "result_battles" to "null")
        return JSONArray(AppTestSupport.postText("battles", body))
    }

    private fun create(type: String?): NewCreateBattleActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NewCreateBattleActivity::class.java)
        // With a null type, no battle_type extra is sent, as when the screen is opened with no
        // form type.
        if (type != null) intent.putExtra("battle_type", type)
        val activity = Robolectric.buildActivity(NewCreateBattleActivity::class.java, intent).setup().get()
        val topics = activity.findViewById<Spinner>(R.id.spTopics)
        // More than two entries means the topic list has arrived from the backend, not just the
        // spinner's starting entries.
        idleUntil(what = "topics") { (topics.adapter?.count ?: 0) > 2 }
        return activity
    }

    /** Picks a topic as the user does: a touch on the spinner, then a row. */
    private fun pickTopic(activity: NewCreateBattleActivity, position: Int) {
        val topics = activity.findViewById<Spinner>(R.id.spTopics)
        val now = SystemClock.uptimeMillis()
        // A touch-down on the spinner is sent before the selection, and then the looper runs for
        // 100 ms so the selection listener's posted work completes.
        topics.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        topics.setSelection(position)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun picture(color: Int): Uri {
        // The counter and the colour are part of the file name, so two pictures in one test never
        // overwrite each other.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "pick_${counter}_$color.png")
        // The picture is a solid 60x40 bitmap, saved as PNG at quality 100 so the file can be
        // decoded again without loss.
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun pngBase64(color: Int): String {
        val out = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps the Base64 text on one line, so it can go into a form field as it is.
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }

    /** Runs the crop screen the app started for [caller]: picks [image], presses the crop button, returns its result. */
    private fun cropFor(caller: Activity, image: Uri?) {
        // The caller must have started the crop screen for a result; the assertion stops the test
        // at once if another screen was started instead.
        val cropIntent = shadowOf(caller).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, cropIntent.component?.className)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        // A null image skips the picker step; the web search flow uses this, since its picture has
        // already been downloaded.
        if (image != null) {
            val pick = shadowOf(crop).nextStartedActivityForResult.intent
            shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
        }
        // The crop button is found by its place in the layout: the second child of the content
        // view's root layout.
        val layout = (crop.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
        (layout.getChildAt(1) as Button).performClick()
        // Passes the crop screen's result code and intent back to the caller, as onActivityResult
        // would on a device.
        shadowOf(caller).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    private fun pickImageSlot(activity: NewCreateBattleActivity, slot: Int, image: Uri) {
        activity.findViewById<View>(slot).performClick()
        val sheet = ShadowDialog.getLatestDialog() as MaterialDialog
        // Choosing row 0 of the slot's sheet starts the crop flow; row 1 opens the web image
        // search, as shown in the web search test.
        sheet.onItemSelected(sheet, View(activity), 0, sheet.items!![0], false)
        cropFor(activity, image)
    }

    @Before
    fun setUp() {
        // A spinner tells its listener only about a changed selection, as on a device (the create
        // screen re-selects the saved topic from inside its listener).
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // The backend is started before the preferences are cleared and before any activity is
        // built, because each test depends on it from its first step.
        AppTestSupport.startBackend()
        OneSignal.resetForTesting()
        // Clearing the create form's preferences stops a draft or spinner choice saved by an
        // earlier test from filling this test's form.
        RuntimeEnvironment.getApplication().getSharedPreferences(NewCreateBattleActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    @Test
    fun writesAStatementBattlePreviewsAndPublishesIt() {
        val creator = account("cowner"); val fan = account("cfan")
        // The fan follows the creator and turns on notifications for them, so publishing should
        // send a push to the fan.
        post("userprofile", mapOf("post_type" to "set_unset_following", "uid" to "${fan.id}", "follower_id" to "${creator.id}", "status" to "1"))
        post("userprofile", mapOf("post_type" to "set_turn_notification", "uid" to "${fan.id}", "follower_id" to "${creator.id}", "status" to "1"))
        AppTestSupport.signIn(creator.name)

        val activity = create("statement")
        type(activity, R.id.battle_title, "Tea or coffee?")
        type(activity, R.id.first_statement, "Tea")
        type(activity, R.id.second_statement, "Coffee")
        // Permission position 1 is chosen here; the last assertion checks that the next form does
        // not keep this choice.
        activity.findViewById<Spinner>(R.id.spPerm).setSelection(1)
        pickTopic(activity, 1)
        assertEquals("Sports", activity.findViewById<Spinner>(R.id.spTopics).selectedItem.toString())
        // "Tea or coffee?" is 14 characters long, so the counter reads 14 out of a 100 character
        // limit.
        assertEquals("14 / 100", activity.findViewById<TextView>(R.id.txt_counter_battle).text.toString())
        val publish = activity.findViewById<Button>(R.id.btn_publish_battle)
        assertTrue(publish.isEnabled)
        publish.performClick()

        // The publish button on the form only opens the preview; nothing is saved until the
        // preview's own publish button is pressed.
        val previewIntent = shadowOf(activity).nextStartedActivity
        assertEquals(PreviewBattleActivity::class.java.name, previewIntent.component?.className)
        val preview = Robolectric.buildActivity(PreviewBattleActivity::class.java, previewIntent).setup().get()
        assertEquals("Tea or coffee?", preview.findViewById<TextView>(R.id.single_battle_name).text.toString())
        assertEquals("Coffee", preview.findViewById<TextView>(R.id.single_battle_second_statement).text.toString())
        // No lifetime was picked, so this is the lifetime the preview shows by default.
        assertEquals("72 hours", preview.findViewById<TextView>(R.id.lifetime).text.toString())

        preview.findViewById<Button>(R.id.btn_publish_battle).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(preview).nextStartedActivity.component?.className)
        // The push is recorded in OneSignal.sentNotifications, and the test waits for it because
        // publishing finishes in the background.
        idleUntil(what = "battle created") { OneSignal.sentNotifications.isNotEmpty() }

        val saved = battlesOf(creator)
        assertEquals(1, saved.length())
        assertTrue(saved.getJSONObject(0).toString().contains("Tea or coffee?"))
        assertEquals("Sports", saved.getJSONObject(0).getString("topicName"))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single() also asserts that exactly one local notification was posted.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals(preview.getString(R.string.msg_battle_created), shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        val push = OneSignal.sentNotifications.single()
        // The push is addressed to the fan by external user id, and the fan is the only follower
        // with notifications turned on.
        assertEquals("${fan.id}", push.getJSONArray("include_external_user_ids").getString(0))
        assertTrue(push.getJSONObject("contents").getString("en").contains("Tea or coffee?"))
        // The published form is closed, and the next one opens with the first permission again.
        assertTrue(activity.isFinishing)
        assertEquals("Public", create("statement").findViewById<Spinner>(R.id.spPerm).selectedItem.toString())
    }

    @Test
    fun publishStaysOffUntilTitleTopicAndBothStatementsAreGiven() {
        AppTestSupport.signIn(account("crules").name)
        val activity = create("statement")
        val publish = activity.findViewById<Button>(R.id.btn_publish_battle)
        type(activity, R.id.battle_title, "Sea or mountain?")
        type(activity, R.id.first_statement, "Sea")
        // A statement made only of spaces counts as empty, so publish stays off.
        type(activity, R.id.second_statement, "   ")
        pickTopic(activity, 1)
        assertFalse(publish.isEnabled)
        type(activity, R.id.second_statement, "Mountain")
        assertTrue(publish.isEnabled)
        type(activity, R.id.battle_title, "")
        assertFalse(publish.isEnabled)
        type(activity, R.id.battle_title, "Sea or mountain?")
        // Topic position 0 does not count as a chosen topic, even when the other fields are
        // filled.
        pickTopic(activity, 0)
        assertFalse(publish.isEnabled)

        // Leaving with a half-written draft asks first; "discard" clears the draft and goes home.
        activity.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as MaterialDialog
        // The negative button is the discard action: it clears the draft and goes to MainActivity.
        ask.getActionButton(DialogAction.NEGATIVE).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val again = create("statement")
        assertEquals("", again.findViewById<EditText>(R.id.first_statement).text.toString())

        // Without a battle type (the "create" button of the own battles list) neither form shows.
        val none = create(null)
        assertEquals(View.GONE, none.findViewById<View>(R.id.statement_fields_layout).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.image_fields_layout).visibility)
    }

    @Test
    fun picksAndCropsTwoImagesThenPublishesAnImageBattle() {
        val creator = account("cimage")
        AppTestSupport.signIn(creator.name)
        val activity = create("image")
        val publish = activity.findViewById<Button>(R.id.btn_publish_battle)
        type(activity, R.id.battle_title, "Red or blue?")
        // Choosing a topic and a title is not enough for an image battle; publish stays off until
        // both slots hold a picture.
        pickTopic(activity, 3)
        assertFalse(publish.isEnabled)
        pickImageSlot(activity, R.id.mImageFirstView_layout, picture(Color.RED))
        assertFalse(publish.isEnabled)
        pickImageSlot(activity, R.id.mImageSecondView_layout, picture(Color.BLUE))
        // The cropped pictures are stored as bitmap strings after the results arrive, so the test
        // waits until both strings are non-empty.
        idleUntil(what = "both images") { activity.secondImageBitmap.isNotEmpty() && activity.firstImageBitmap.isNotEmpty() }
        assertTrue(publish.isEnabled)
        publish.performClick()

        val preview = Robolectric.buildActivity(PreviewBattleActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.single_battle_first_image).visibility)
        preview.findViewById<Button>(R.id.btn_publish_battle).performClick()
        // Image battles are waited on through the "battle created" local notification, since this
        // test has no follower to receive a push.
        idleUntil(what = "battle created") { shadowOf(preview.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() == preview.getString(R.string.msg_battle_created) } }
        val saved = battlesOf(creator).getJSONObject(0).toString()
        assertTrue(saved.contains("Red or blue?"))
        // The saved battle names its pictures with a .jpg extension.
        assertTrue(saved.contains(".jpg"))
    }

    @Test
    fun aFailedOrCancelledCropLeavesTheSlotEmpty() {
        AppTestSupport.signIn(account("ccrop").name)
        val activity = create("image")
        // A picture that cannot be read makes the crop screen answer with its error code.
        pickImageSlot(activity, R.id.mImageFirstView_layout, Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, "missing.png")))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cropping failed"))
        // After the failure the slot has no image name, so it stays empty.
        assertEquals("", activity.firstImageName)

        // Backing out of the picker cancels the crop quietly.
        activity.findViewById<View>(R.id.mImageSecondView_layout).performClick()
        val sheet = ShadowDialog.getLatestDialog() as MaterialDialog
        sheet.onItemSelected(sheet, View(activity), 0, sheet.items!![0], false)
        val cropIntent = shadowOf(activity).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        // The picker is cancelled with no result intent; the crop screen then answers its caller,
        // and that answer is passed on in the next step.
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertEquals("", activity.secondImageName)
        assertFalse(activity.findViewById<Button>(R.id.btn_publish_battle).isEnabled)
    }

    @Test
    fun picksAWebImageFromTheImageSearchForTheFirstSlot() {
        val owner = account("cweb")
        // Stores an image battle for this owner with two Base64 PNGs before the create form is
        // opened.
        AppTestSupport.post("battles", mapOf("post_type" to "new_create_battle", "uid" to "${owner.id}", "unique_id" to owner.uid,
            "battleTitle" to "Pictures", "topic" to "Sports", "permission" to "Public", "lifeTime" to "24", "userChoice" to "1",
            "battle_type" to "image", "firstImageName" to "a.jpg", "secondImageName" to "b.jpg",
            "firstImageBitmap" to pngBase64(Color.RED), "secondImageBitmap" to pngBase64(Color.BLUE)))
        AppTestSupport.signIn(owner.name)
        val create = create("image")
        create.findViewById<View>(R.id.mImageFirstView_layout).performClick()
        val sheet = ShadowDialog.getLatestDialog() as MaterialDialog
        // Row 1 of the slot's sheet opens SearchImageWebActivity rather than the crop flow.
        sheet.onItemSelected(sheet, View(create), 1, sheet.items!![1], false)
        val searchIntent = shadowOf(create).nextStartedActivity
        assertEquals(SearchImageWebActivity::class.java.name, searchIntent.component?.className)
        // The extra's value is its own key, and it marks the first slot as the one to fill.
        assertEquals("FIRST_IMAGE_WEB", searchIntent.getStringExtra("FIRST_IMAGE_WEB"))

        // The search box sends ACTION_SEARCH to the same screen.
        searchIntent.action = Intent.ACTION_SEARCH
        searchIntent.putExtra(SearchManager.QUERY, "sport pictures")
        val search = Robolectric.buildActivity(SearchImageWebActivity::class.java, searchIntent).setup().get()
        val results = search.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil(what = "image results") { (results.adapter?.itemCount ?: 0) > 0 }
        // The list is measured and laid out at a fixed 1080x1920 size, so view holders exist for
        // findViewHolderForAdapterPosition.
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        results.layout(0, 0, 1080, 1920)
        results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.thumbnail).performClick()
        // The picture is downloaded in the background before the cropper starts, so the test waits
        // until a started-for-result intent appears.
        idleUntil(what = "downloaded image goes to the cropper") { shadowOf(search).peekNextStartedActivityForResult() != null }
        cropFor(search, null)
        val back = shadowOf(search).nextStartedActivity
        assertEquals(NewCreateBattleActivity::class.java.name, back.component?.className)
        // The cropped picture comes back as a string extra on the intent that reopens the create
        // form.
        assertTrue(back.getStringExtra("image_web_first_image_bitmap")!!.isNotEmpty())

        // Opening the form with that intent fills only the first slot; the second slot stays
        // empty.
        val filled = Robolectric.buildActivity(NewCreateBattleActivity::class.java, back).setup().get()
        assertTrue(filled.firstImageName.isNotEmpty())
        assertEquals("", filled.secondImageName)
    }

    /** SearchManager as on a device: the searchable info of an activity with a SEARCH filter and android.app.searchable meta-data. */
    @Implements(SearchManager::class)
    class ManifestSearchManager {
        @Implementation
        fun getSearchableInfo(component: ComponentName): SearchableInfo? {
            val app = RuntimeEnvironment.getApplication()
            val found = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_SEARCH).setPackage(app.packageName), PackageManager.GET_META_DATA)
                .map { it.activityInfo }.firstOrNull { it.name == component.className } ?: return null
            val xml = app.resources.getXml(found.metaData?.getInt("android.app.searchable") ?: return null)
            // Moves the parser forward to the root element, because the constructor reads its
            // attributes from the tag where the parser stands.
            while (xml.next() != XmlPullParser.START_TAG) { }
            return SearchableInfo::class.java.getDeclaredConstructor(Context::class.java, AttributeSet::class.java, ComponentName::class.java)
                .apply { isAccessible = true }.newInstance(app, xml, component)
        }
    }

    @Test
    @Config(shadows = [ManifestSearchManager::class])
    fun aQueryTypedInTheImageSearchBoxSearchesThere() {
        AppTestSupport.signIn(account("cquery").name)
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchImageWebActivity::class.java).putExtra("FIRST_IMAGE_WEB", "FIRST_IMAGE_WEB")
        val search = Robolectric.buildActivity(SearchImageWebActivity::class.java, intent).setup().get()
        // Runs the main looper so the search view's setup, including its colours, is finished
        // before it is read.
        ShadowLooper.idleMainLooper()
        val box = search.findViewById<EditText>(R.id.search_src_text)
        // The code paints the bar white: the query, its hint and the icons' tint read on it.
        val onBar = listOf(box.currentTextColor, box.currentHintTextColor,
            box.context.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.colorControlNormal)).getColorStateList(0)!!.defaultColor)
        // Each colour needs a contrast of at least 3.0 against white. If one fails, the assertion
        // message lists all three colours in hex.
        assertTrue(onBar.map { Integer.toHexString(it) }.toString(), onBar.all { ColorUtils.calculateContrast(it, Color.WHITE) >= 3.0 })
        box.setText("sport pictures")
        // The keyboard's search action sends the query as a new ACTION_SEARCH intent to this same
        // activity.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val sent = shadowOf(search).nextStartedActivity
        assertEquals(SearchImageWebActivity::class.java.name, sent.component?.className)
        assertEquals(Intent.ACTION_SEARCH, sent.action)
        assertEquals("sport pictures", sent.getStringExtra(SearchManager.QUERY))
    }

    @Test
    fun anOffensiveImageSearchIsRefused() {
        AppTestSupport.signIn(account("cbad").name)
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchImageWebActivity::class.java)
            .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nude people").putExtra("FIRST_IMAGE_WEB", "FIRST_IMAGE_WEB")
        val search = Robolectric.buildActivity(SearchImageWebActivity::class.java, intent).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The query is refused before any search runs: a dialog shows the valid_search message.
        assertEquals(search.getString(R.string.valid_search), dialog.contentView!!.text.toString())
        // The result list stays empty, so no images were fetched for the refused query.
        assertEquals(0, search.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun aRefusedPublishShowsTheErrorAndNothingIsSaved() {
        val creator = account("crefused")
        AppTestSupport.signIn(creator.name)
        val activity = create("statement")
        type(activity, R.id.battle_title, "Never saved")
        type(activity, R.id.first_statement, "A")
        type(activity, R.id.second_statement, "B")
        pickTopic(activity, 1)
        activity.findViewById<Button>(R.id.btn_publish_battle).performClick()
        val preview = Robolectric.buildActivity(PreviewBattleActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The account is deactivated meanwhile, so the server refuses the battle.
        post("settings", mapOf("post_type" to "deactivate_account", "uid" to "${creator.id}", "password" to "secret12"))
        preview.findViewById<Button>(R.id.btn_publish_battle).performClick()
        idleUntil(what = "refusal") { ShadowToast.getTextOfLatestToast() == preview.getString(R.string.msg_error_battle_create) }
        // Nothing was stored for the deactivated creator.
        assertEquals(0, battlesOf(creator).length())
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The last local notification holds the same error text as the toast.
        val shown = shadowOf(manager).allNotifications.last()
        assertEquals(preview.getString(R.string.msg_error_battle_create), shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // A refused battle sends no push.
        assertEquals(0, OneSignal.sentNotifications.size)
    }
}
