/*
 * Shows a read-only preview of a battle that is still being created and, on publish, sends it to
 * the server. onCreate builds a String map from the "BattleList" intent extra and lets image
 * entries saved in the MyPrefsImagesFile preferences replace its image fields. It then binds the
 * views in setBattle, fills them from the map in readBattle and may show a tooltip; setBattle must
 * run first because readBattle and setToolTip use the views it binds. Publishing clears the saved
 * draft and hands the map to createBattle, which posts it with Volley, tracks progress in one
 * notification and pushes notices to the user ids the server returns.
 */
package com.alrafen.sociabatt.view

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.snackbar.Snackbar
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig.CHANNEL_ID
import com.alrafen.sociabatt.app.AppConfig.NUMBER_OF_ELEMENTS_IN_LOOP
import com.alrafen.sociabatt.app.AppConfig.URL_BATTLES
import com.alrafen.sociabatt.app.AppConfig.URL_PATH_TOPICS
import com.alrafen.sociabatt.app.AppConfig.URL_PATH_USER
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.app.AppController.Companion.instance
import com.alrafen.sociabatt.preferences.PrefManager
import com.alrafen.sociabatt.utilities.Helper.addToolTip
import com.alrafen.sociabatt.utilities.Helper.encodeText
import com.alrafen.sociabatt.utilities.Helper.getDefaultImage
import com.alrafen.sociabatt.utilities.Helper.loadSharedPreference
import com.alrafen.sociabatt.utilities.Helper.removeCropImageCache
import com.alrafen.sociabatt.utilities.Helper.savePrefSpinner
import com.alrafen.sociabatt.utilities.Helper.saveSharedPreference
import com.alrafen.sociabatt.utilities.Helper.showSnackBar
import com.alrafen.sociabatt.utilities.Helper.showToast
import com.alrafen.sociabatt.utilities.Helper.volleyHandlerErrors
import com.alrafen.sociabatt.utilities.NotificationHelper.sendPushNotification
import com.alrafen.sociabatt.utilities.SessionManager

import java.util.HashMap
import java.util.Locale

import kotlin.math.ceil

import org.json.JSONException
import org.json.JSONObject

class PreviewBattleActivity : BaseActivity() {
    private var name: TextView? = null
    private var userFullName: TextView? = null
    private var lifetime: TextView? = null
    private var remainTime: TextView? = null
    private var battletimer: TextView? = null
    private var battleProfile: SimpleDraweeView? = null
    private var firstStatement: TextView? = null
    private var secondStatement: TextView? = null
    private var battleCreatedOn: TextView? = null
    private var firstImage: SimpleDraweeView? = null
    private var secondImage: SimpleDraweeView? = null
    private var firstMagnet: ImageView? = null
    private var secondMagnet: ImageView? = null
    private var imageVs: TextView? = null
    private var statementVs: TextView? = null
    private var permission: SimpleDraweeView? = null
    private var settings: ImageView? = null
    private var favBattle: ImageView? = null
    /**
     * Battle fields keyed by names such as battleTitle, topic, battle_type and firstImageUri. It
     * is set to null after publish, so readBattle must not run again after that.
     */
    private var battleList: HashMap<String, String>? = null
    private var session: SessionManager? = null
    /**
     * Opened on MY_PREFS_NAME in onCreate; it holds the image name and bitmap entries that
     * override the map's image fields.
     */
    private lateinit var images: SharedPreferences
    private var btnback: Button? = null
    private var btnPublish: Button? = null
    private var actionBar: ActionBar? = null
    private var topicImage: ImageView? = null
    private var topicImageUri: Uri? = null
    /**
     * One fixed id, so every notify call in createBattle updates the same notification instead of
     * adding a new one.
     */
    private var notificationId = 100

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battle_preview)
        setupActionBar()
        battleList = HashMap()
        session = SessionManager(applicationContext)
        images = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE)

        createNotificationChannel()
        val intent = intent
        val getExtras = intent.extras
        if (getExtras != null) {
            val getBattleList = getExtras.getSerializable("BattleList")
            // The map is replaced only when the extra really is a HashMap; otherwise it stays
            // empty. readBattle expects at least a userlocation entry, because it reads that entry
            // with !!.
            if (getBattleList is HashMap<*, *>) battleList = getBattleList as HashMap<String, String>
        }

        // Images saved in "MyPrefsImagesFile" override any image entries from the intent extras.
        // "empty" is the fallback for an absent key, and a stored "" is skipped as well.
        if (images.getString("firstImageName", "empty") !in listOf("empty", "")) {
            // Name and bitmap are copied as a pair, because createBattle sends an image only when
            // both keys are present.
            battleList!!["firstImageName"] = images.getString("firstImageName", "empty")!!
            battleList!!["firstImageBitmap"] = images.getString("firstImageBitmap", "empty")!!
        }
        if (images.getString("secondImageName", "empty") !in listOf("empty", "")) {
            battleList!!["secondImageName"] = images.getString("secondImageName", "empty")!!
            battleList!!["secondImageBitmap"] = images.getString("secondImageBitmap", "empty")!!
        }
        setBattle()
        readBattle()
        setToolTip()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setBattle() {
        name = findViewById<View>(R.id.single_battle_name) as TextView
        battleProfile = findViewById<View>(R.id.single_battle_profile) as SimpleDraweeView
        userFullName = findViewById<View>(R.id.single_battle_location) as TextView
        remainTime = findViewById<View>(R.id.txt_remain_time) as TextView
        battletimer = findViewById<View>(R.id.single_battle_timer) as TextView
        settings = findViewById<View>(R.id.battles_setting) as ImageView
        favBattle = findViewById<View>(R.id.battles_favorite) as ImageView
        // These four views are hidden for the preview and are never filled by readBattle.
        remainTime!!.visibility = View.GONE
        battletimer!!.visibility = View.GONE
        settings!!.visibility = View.GONE
        favBattle!!.visibility = View.GONE
        firstStatement = findViewById<View>(R.id.single_battle_first_statement) as TextView
        secondStatement = findViewById<View>(R.id.single_battle_second_statement) as TextView
        topicImage = findViewById<View>(R.id.battle_topic) as ImageView
        firstImage = findViewById<View>(R.id.single_battle_first_image) as SimpleDraweeView
        secondImage = findViewById<View>(R.id.single_battle_second_image) as SimpleDraweeView
        firstMagnet = findViewById<View>(R.id.first_image_magnet) as ImageView
        secondMagnet = findViewById<View>(R.id.second_image_magnet) as ImageView
        lifetime = findViewById<View>(R.id.lifetime) as TextView
        permission = findViewById<View>(R.id.single_battle_permission) as SimpleDraweeView
        battleCreatedOn = findViewById<View>(R.id.single_battle_timestamp) as TextView
        imageVs = findViewById<View>(R.id.image_vs) as TextView
        statementVs = findViewById<View>(R.id.statement_vs) as TextView
        btnback = findViewById<View>(R.id.btn_edit_battle) as Button
        // Edit goes back to NewCreateBattleActivity. CLEAR_TOP with SINGLE_TOP reuses an instance
        // already in the task and removes this preview above it, rather than stacking a second
        // creation screen.
        btnback!!.setOnClickListener {
            val createEditBattle =
                Intent(this@PreviewBattleActivity, NewCreateBattleActivity::class.java)
            createEditBattle.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(createEditBattle)
        }
        btnPublish = findViewById<View>(R.id.btn_publish_battle) as Button
        btnPublish!!.setOnClickListener {
            // Blanking the four image entries stops a later preview from overriding its map with
            // this battle's images; onCreate skips stored "" values.
            images.edit().putString("firstImageName", "").apply()
            images.edit().putString("firstImageBitmap", "").apply()
            images.edit().putString("secondImageName", "").apply()
            images.edit().putString("secondImageBitmap", "").apply()
            // createBattle keeps its own reference to the map as battleData, so clearing the field
            // on the next line does not empty the request that getParams builds later.
            createBattle(battleList)
            battleList = null
            // The draft title and statements are reset to "", and the lifetime, topic and
            // permission spinners go back to position 0, so the creation form starts empty next
            // time.
            saveSharedPreference("KEY_TITLE_CREATE_BATTLE", "", "KEYSHARED_TITLE_CREATE_BATTLE")
            saveSharedPreference("KEY_FIRST_STATEMENT", "", "KEYSHARED_FIRST_STATEMENT")
            saveSharedPreference("KEY_SECOND_STATEMENT", "", "KEYSHARED_SECOND_STATEMENT")
            savePrefSpinner("KEY_LIFETIME_CREATE_BATTLE", 0, "KEYSHARED_LIFETIME_CREATE_BATTLE")
            savePrefSpinner("KEY_TOPIC_CREATE_BATTLE", 0, "KEYSHARED_TOPIC_CREATE_BATTLE")
            savePrefSpinner("KEY_PERM_CREATE_BATTLE", 0, "KEYSHARED_PERM_CREATE_BATTLE")
            // Both web URIs are read before their keys are blanked below, so the cropped image
            // cache files they point to can still be removed.
            val firstImageWebUri =
                Uri.parse(loadSharedPreference("KEY_FIRST_IMAGE_WEBURI", "KEYSHARED_FIRST_IMAGE_WEBURI", ""))
            val secondImageWebUri =
                Uri.parse(loadSharedPreference("KEY_SECOND_IMAGE_WEBURI", "KEYSHARED_SECOND_IMAGE_WEBURI", ""))
            removeCropImageCache(firstImageWebUri)
            removeCropImageCache(secondImageWebUri)
            saveSharedPreference("KEY_FIRST_IMAGE_WEBNAME", "", "KEYSHARED_FIRST_IMAGE_WEBNAME")
            saveSharedPreference("KEY_FIRST_IMAGE_WEBBITMAP", "", "KEYSHARED_FIRST_IMAGE_WEBBITMAP")
            saveSharedPreference("KEY_FIRST_IMAGE_WEBURI", "", "KEYSHARED_FIRST_IMAGE_WEBURI")
            saveSharedPreference("KEY_SECOND_IMAGE_WEBNAME", "", "KEYSHARED_SECOND_IMAGE_WEBNAME")
            saveSharedPreference("KEY_SECOND_IMAGE_WEBBITMAP", "", "KEYSHARED_SECOND_IMAGE_WEBBITMAP")
            saveSharedPreference("KEY_SECOND_IMAGE_WEBURI", "", "KEYSHARED_SECOND_IMAGE_WEBURI")
        }
        val appManager = application as AppController
        appManager.setTypeface(btnback)
        appManager.setTypeface(btnPublish)
    }

    private fun readBattle() {
        // The topic is turned into an icon file name. For example, "Rock 'n' Roll" becomes
        // "Rock_'n'_Roll", then "Rock_n_Roll", then "rock_n_roll.png", which is appended to
        // URL_PATH_TOPICS.
        if (battleList!!["topic"] != null) {
            val topic = battleList!!["topic"]
            val reducedTopic = topic!!.replace(" ".toRegex(), "_")
            val reducedTopic1 = reducedTopic.replace("'".toRegex(), "")
            topicImageUri = Uri.parse(URL_PATH_TOPICS + reducedTopic1.lowercase(Locale.ROOT) + ".png")
            topicImage!!.setImageURI(topicImageUri)
        }
        // The default image is set first, so it stays when avatarLink is "". A missing avatarLink
        // is null, which is not "", so that case still takes the avatar branch.
        val imageUri = getDefaultImage("")
        battleProfile?.setImageURI(imageUri)
        if (battleList!!["avatarLink"] != "") {
            val roundingParams = RoundingParams.fromCornersRadius(5f)
            roundingParams.roundAsCircle = true
            battleProfile?.hierarchy?.roundingParams = roundingParams
            // Builds the avatar path from the map. For example, uid "12", userUniqueId "ab" and
            // avatarLink "me.jpg" give URL_PATH_USER + "12_ab/12_me.jpg".
            val avatarUri =
                Uri.parse(URL_PATH_USER + battleList!!["uid"] + "_" + battleList!!["userUniqueId"] + "/" + battleList!!["uid"] + "_" + battleList!!["avatarLink"])
            battleProfile?.setImageURI(avatarUri)
        }
        name?.text = battleList!!["battleTitle"]
        supportActionBar?.title = applicationContext.resources.getString(R.string.title_battle_preview)
        firstStatement?.text = battleList!!["firstStatement"]
        secondStatement?.text = battleList!!["secondStatement"]
        // A lifeTime of "24" is shown as "24 hours".
        lifetime?.text = "${battleList!!["lifeTime"]} hours"
        // Any permission other than exactly "Public", including a missing one, shows the friend
        // icon.
        if (battleList!!["permission"] == "Public") permission!!.setActualImageResource(R.drawable.perm_public) else permission!!.setActualImageResource(
            R.drawable.perm_friend
        )
        // The location is added after the username only when it is non-empty, e.g. "sam - Paris";
        // a missing userlocation entry throws here.
        if (battleList!!["userlocation"]!!.isNotEmpty()) {
            val locationUserInfo = battleList!!["username"] + " - " + battleList!!["userlocation"]
            userFullName?.text = locationUserInfo
        } else {
            userFullName?.text = battleList!!["username"]
        }
        // The battle does not exist on the server yet, so the timestamp is always the "just now"
        // label.
        battleCreatedOn?.text = AppController.context?.resources?.getString(R.string.lbl_just_now)
        // All type-specific views are hidden first and then shown again by battle_type. A type
        // other than "statement" or "image" leaves every one of them hidden.
        firstStatement?.visibility = View.GONE
        secondStatement?.visibility = View.GONE
        firstImage?.visibility = View.GONE
        secondImage?.visibility = View.GONE
        firstMagnet?.visibility = View.GONE
        secondMagnet?.visibility = View.GONE
        imageVs?.visibility = View.GONE
        statementVs?.visibility = View.GONE

        if (battleList!!["battle_type"] == "statement") {
            firstStatement?.visibility = View.VISIBLE
            secondStatement?.visibility = View.VISIBLE
            statementVs?.visibility = View.VISIBLE
        }
        if (battleList!!["battle_type"] == "image") {
            // The image URIs are passed as strings, straight from the map.
            firstImage?.setImageURI(battleList!!["firstImageUri"])
            firstImage?.visibility = View.VISIBLE
            firstMagnet?.visibility = View.VISIBLE
            secondImage?.setImageURI(battleList!!["secondImageUri"])
            secondImage?.visibility = View.VISIBLE
            secondMagnet?.visibility = View.VISIBLE
            imageVs?.visibility = View.VISIBLE
        }
    }

    private fun createBattle(battleData: Map<String, String>?) {
        showToast(applicationContext, applicationContext.resources.getString(R.string.lbl_battle_creation), Toast.LENGTH_SHORT)
        // The notification starts as a determinate bar at 0 of 100. Each later update calls
        // setProgress(0, 0, false), which removes the bar and leaves only the result text.
        val mNotifyManager = NotificationManagerCompat.from(this)
        val mBuilder = NotificationCompat.Builder(this@PreviewBattleActivity, CHANNEL_ID)
            .setContentTitle(applicationContext.resources.getString(R.string.lbl_battle_creation_process))
            .setContentText(applicationContext.resources.getString(R.string.lbl_battle_creation_progress))
            .setSmallIcon(R.mipmap.ic_launcher)
        mBuilder.priority = NotificationCompat.PRIORITY_LOW
        val progressMax = 100
        mBuilder.setProgress(progressMax, 0, false)
        mNotifyManager.notify(notificationId, mBuilder.build())
        // A refused or unreadable answer: a toast, and the notification ends on the error text.
        fun showCreationFailed() {
            showToast(
                applicationContext,
                applicationContext.resources.getString(R.string.msg_error_battle_create),
                Toast.LENGTH_LONG
            )
            mBuilder.setContentText(applicationContext.resources.getString(R.string.msg_error_battle_create))
                .setProgress(0, 0, false)
            mNotifyManager.notify(notificationId, mBuilder.build())
        }
        // The server's answer must be a JSON object with a boolean "error". On success it also
        // carries "notify_user_ids" as a comma-separated list and "battle_id".
        val strReq: StringRequest = object : StringRequest(Request.Method.POST, URL_BATTLES, Response.Listener { response ->
            try {
                val jObj = JSONObject(response)
                val error = jObj.getBoolean("error")
                if (!error) {
                    mBuilder.setContentText(applicationContext.resources.getString(R.string.msg_battle_created))
                        .setProgress(0, 0, false)
                    mNotifyManager.notify(notificationId, mBuilder.build())
                    val appName = getString(R.string.app_name)
                    val notifyUserIds = jObj.getString("notify_user_ids")
                    // An empty list or a single "0" means no push notifications are sent, but the
                    // success path still finishes below.
                    if (notifyUserIds != "") {
                        if(notifyUserIds != "0") {
                            val itemId = jObj.getString("battle_id")
                            val message =
                                "${session!!.fullName} ${getString(R.string.lbl_create_battle)} '${battleData!!["battleTitle"]}'"
                            // This is a JSON fragment without braces; it carries the activity name
                            // and the new battle id to the push helper.
                            val extraData = "\"activity\": \"create_battle\",\"itemId\": \"${itemId}\""
                            val idList = notifyUserIds.split(",")
                            val sizeList = idList.size
                            val size = NUMBER_OF_ELEMENTS_IN_LOOP
                            // Lists longer than NUMBER_OF_ELEMENTS_IN_LOOP are sent in slices of
                            // that size. Shorter lists go in one call with the server's string
                            // unchanged.
                            if (sizeList > size) {
                                // Send the notifications in batches of user ids
                                var startIndex = 0
                                // counter is the index of the last batch, computed with a divisor
                                // of 98. With 250 ids and a batch size of 98, counter =
                                // ceil(250/98) - 1 = 2.
                                val counter = ceil(sizeList / 98.0).toInt() - 1
                                for (pager in 0..counter) {
                                    // Slices that are not the last one span [size*pager,
                                    // size*pager+size), and startIndex adds up how many ids they
                                    // held. For the last slice, lastIndex = size*pager + sizeList
                                    // - startIndex. In the 250-id example, pagers 0 and 1 send
                                    // 0..98 and 98..196, giving startIndex 196, and pager 2 ends
                                    // at 196 + 250 - 196 = 250.
                                    var lastIndex = size * pager + size
                                    if (pager == counter) lastIndex = size * pager + sizeList - startIndex
                                    else startIndex += idList.subList(size * pager, lastIndex).size

                                    // The ids of one slice are joined back into the
                                    // comma-separated form that sendPushNotification takes.
                                    val message2 = TextUtils.join(",", idList.subList( size * pager, lastIndex))
                                    sendPushNotification(
                                        message2,
                                        appName,
                                        message,
                                        "create_battle",
                                        "create_battle",
                                        URL_PATH_USER + session!!.userId.toString() + "_" + session!!.userUid + "/" + session!!.userId.toString() + "_" + session!!.userImg,
                                        extraData,
                                        1
                                    )
                                }
                            } else {
                                sendPushNotification(
                                    notifyUserIds,
                                    appName,
                                    message,
                                    "create_battle",
                                    "create_battle",
                                    URL_PATH_USER + session!!.userId.toString() + "_" + session!!.userUid + "/" + session!!.userId.toString() + "_" + session!!.userImg,
                                    extraData,
                                    1
                                )
                            }
                        }
                    }
                    // This closes the preview and, when its companion reference is still set, the
                    // creation screen, so neither stays on the back stack.
                    finish()
                    NewCreateBattleActivity.createActivity?.finish()
                } else {
                    showCreationFailed()
                }
            } catch (e: JSONException) {
                // A malformed response is logged and reported like a failed creation.
                e.printStackTrace()
                showCreationFailed()
            }
        }, Response.ErrorListener { error ->
            Log.e(TAG, "create battle Error: " + error.message)
            // The Volley error is turned into user-facing text for the snackbar, and the
            // notification is moved to the error text without a progress bar.
            val errors = volleyHandlerErrors(error)
            showSnackBar(this@PreviewBattleActivity, errors, Snackbar.LENGTH_LONG, "action", "") {}
            mBuilder.setContentText(applicationContext.resources.getString(R.string.msg_error_battle_create))
                .setProgress(0, 0, false)
            mNotifyManager.notify(notificationId, mBuilder.build())
        }) {
            // Volley calls this when it builds the POST body, using the map passed to
            // createBattle. Title and statements go through encodeText. Statements are sent only
            // when present, and each image only when both its name and bitmap exist. The remaining
            // fields are always put in, even when the map lacks them.
            override fun getParams(): Map<String, String?> {
                val params: MutableMap<String, String?> = HashMap()
                params["uid"] = battleData!!["uid"]
                params["unique_id"] = session!!.userUid
                params["battleTitle"] = battleData["battleTitle"]?.let { encodeText(it) }
                params["topic"] = battleData["topic"]
                params["permission"] = battleData["permission"]
                params["lifeTime"] = battleData["lifeTime"]
                if (battleData["firstStatement"] != null) {
                    params["firstStatement"] = battleData["firstStatement"]?.let { encodeText(it) }
                }
                if (battleData["secondStatement"] != null) {
                    params["secondStatement"] = battleData["secondStatement"]?.let { encodeText(it) }
                }
                if (battleData["firstImageName"] != null && battleData["firstImageBitmap"] != null) {
                    params["firstImageName"] = battleData["firstImageName"]
                    params["firstImageBitmap"] = battleData["firstImageBitmap"]
                }
                if (battleData["secondImageName"] != null && battleData["secondImageBitmap"] != null) {
                    params["secondImageName"] = battleData["secondImageName"]
                    params["secondImageBitmap"] = battleData["secondImageBitmap"]
                }
                params["userChoice"] = battleData["userChoice"]
                params["post_type"] = battleData["post_type"]
                params["battle_type"] = battleData["battle_type"]
                return params
            }
        }
        //Backoff Policy
        strReq.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Caching is turned off, so the POST result is never served from Volley's cache.
        strReq.setShouldCache(false)
        // The screen is finished and MainActivity opened before the request is queued. The
        // listeners above run later and still update the notification through the captured
        // builder.
        finish()
        startActivity(Intent(this@PreviewBattleActivity, MainActivity::class.java))
        // The request is queued under the tag "req_load_profile", which is the tag used to cancel
        // it through the queue.
        instance?.addToRequestQueue(strReq, "req_load_profile")
    }

    /**
     * Runs in onCreate before any notify call. Notification channels exist only from API 26, and
     * registering an id that already exists does not create a second channel.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description

            // Register the channel with the system.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * checkAppStart returns a string for this screen's simple name. The tooltip is anchored on the
     * title view and shown only when the result is "PreviewBattleActivity_0" or
     * "PreviewBattleActivity_1"; both cases show the same tip.
     */
    private fun setToolTip() {
        val activity = this::class.java.simpleName
        val step1 = "${activity}_0"
        val step2 = "${activity}_1"
        when(PrefManager.getInstance().checkAppStart(activity)) {
            step1 -> addToolTip(this, name, R.string.preview_battle_tip, Gravity.START, false)
            step2 -> addToolTip(this, name, R.string.preview_battle_tip, Gravity.START, false)
            else -> {}
        }
    }

    companion object {
        /**
         * Name of the preferences file that holds the image override entries. It is read in
         * onCreate, and four of its entries are blanked on publish.
         */
        const val MY_PREFS_NAME = "MyPrefsImagesFile"
        private const val TAG = "PreviewBattleActivity"
    }
}
