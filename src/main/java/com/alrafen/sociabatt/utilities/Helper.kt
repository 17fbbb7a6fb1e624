/*
 * Collects the app's shared UI, formatting, navigation, storage and network helpers into one
 * singleton that screens and adapters call directly. Navigation helpers build an Intent, put
 * extras under keys the target screens read, and start it from the view's or activity's context,
 * often after setFirebaseLogEvent has logged the action. Formatting helpers turn millisecond
 * spans, server dates, counts and vote shares into display text. Preference helpers reach storage
 * through Instabug.getApplicationContext(), so they store nothing and return null while no
 * application context is available. The spinner loaders post Volley requests and fill the spinner
 * only when a response arrives.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.instabug.library.Instabug
import com.onesignal.OneSignal
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.model.ChatUser
import com.alrafen.sociabatt.model.Country
import com.alrafen.sociabatt.view.BattlesByTopicActivity
import com.alrafen.sociabatt.view.ChatActivity
import com.alrafen.sociabatt.view.FollowersActivity
import com.alrafen.sociabatt.view.FullBattleImageActivity
import com.alrafen.sociabatt.view.MainActivity
import com.alrafen.sociabatt.view.NewCreateBattleActivity
import com.alrafen.sociabatt.view.NewRepliesActivity
import com.alrafen.sociabatt.view.NewSingleBattleActivity
import com.alrafen.sociabatt.view.SingleReportItemActivity
import com.alrafen.sociabatt.view.SocialLoginActivity
import com.alrafen.sociabatt.view.UserProfileActivity
import com.alrafen.sociabatt.view.VotesListActivity
import de.cketti.mailto.EmailIntentBuilder
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import io.github.ponnamkarthik.richlinkpreview.ViewListener
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.NavigableMap
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.pow
import kotlin.math.roundToInt

object Helper {

    private val suffixes: NavigableMap<Long, String> = TreeMap()

    /**
     * Matched by isHasLink against the whole text, since it is anchored at both ends. Host parts
     * take only lowercase letters, digits and hyphens, and no case-insensitive flag is used, so an
     * uppercase host does not match. A sentence with words around a link does not match either.
     * The scheme is optional, so any dotted pair such as "a.b" counts.
     */
    val URL_REGEX = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$"
    val MENTION_REGEX = "@\\w+[^ ]+"

    init {
        suffixes[1_000L] = "k"
        suffixes[1_000_000L] = "M"
        suffixes[1_000_000_000L] = "G"
        suffixes[1_000_000_000_000L] = "T"
        suffixes[1_000_000_000_000_000L] = "P"
        suffixes[1_000_000_000_000_000_000L] = "E"
    }

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus
        // Without a focused view there is no window token to hide the keyboard from. The
        // soft-input mode below is still set, so the keyboard stays hidden when the window next
        // takes focus.
        if (view != null) {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    fun forceHideKeyboard(getWindow: Window){
        // Only changes the window's soft-input state and makes no InputMethodManager call, unlike
        // hideKeyboard.
        getWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    fun updateTextLength(tv: TextView, et: EditText, maxLength: String) {
        // Shows the current length against the given limit: 12 typed characters and "140" give "12
        // / 140". The colour is set to main red on every call whatever the count, and is left
        // unchanged when AppController.context is null.
        tv.text = et.length().toString() + " / " + maxLength
        AppController.context?.let {
            tv.setTextColor(
                ContextCompat.getColor(it, R.color.main_red)
            )
        }
    }

    fun setCountDownTimer(start_millis: Long, end_millis: Long, timer: TextView) {
        // Counts down the span between the two instants, ticking once a second. The timer object
        // is not returned, so it runs until it finishes and keeps writing to the TextView.
        val millis: Long = end_millis - start_millis
        object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Hours are not wrapped at 24; minutes and seconds are remainders. With 3,725,000
                // ms left this shows "01:02:05".
                val hours = millisUntilFinished / 3600000
                val minutes = millisUntilFinished / 60000 % 60
                val seconds = millisUntilFinished / 1000 % 60
                timer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            }

            override fun onFinish() {
                // The last onTick may run with some time still left, so the zeros are written here
                // explicitly.
                timer.text = "00:00:00"
            }
        }.start()
    }

    fun getMilliFromDate(dateFormat: String?): Long {
        var date: Date = Date()
        // Parses with AppConfig.DATE_PATTERN in the device's default time zone. When parsing fails
        // the initial Date() stands, so the result is the current time rather than an error.
        val formatter = SimpleDateFormat(AppConfig.DATE_PATTERN)
        try {
            date = formatter.parse(dateFormat)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date.time

    }

    fun volleyHandlerErrors(error: VolleyError): String? {
        // Maps each Volley error subclass to a user-facing message. The order of checks matters:
        // in Volley, NoConnectionError is a subclass of NetworkError, so it must be tested first
        // to reach its own branch.
        return when (error) {
            is TimeoutError -> {
                "Connection TimeOut! Please check your internet connection."
            }
            is NoConnectionError -> {
                "Cannot connect to Internet...Please check your connection!"
            }
            is AuthFailureError -> {
                "Cannot connect to Internet...Please check your connection!"
            }
            is ServerError -> {
                "The server could not be found. Please try again after some time!!"
            }
            is NetworkError -> {
                "Cannot connect to Internet...Please check your connection!"
            }
            is ParseError -> {
                "Parsing error! Please try again after some time!!"
            }
            else -> {

                // For any other error, the raw message is returned when the server answered, or the
                // error's own text when it has no message. With no response at all, the timeout text is used.
                val nr = error.networkResponse
                if (nr != null) {
                    error.message ?: error.toString()
                } else {
                    "Connection TimeOut! Please check your internet connection."
                }
            }
        }

    }

    fun populateSpinnerData(
        arrayList: List<*>?,
        populatedSpinner: Spinner,
        context: Context?,
        idItemSpinner: List<Int> = ArrayList()

    ) {
        // The list is cast to MutableList<Any>, and each item is shown through its toString().
        // context must be non-null or the !! throws. Rows use spinner_item and the open list uses
        // spinner_dropdown_item.
        val arrayAdapter = ArrayAdapter(context!!, R.layout.spinner_item, arrayList as MutableList<Any>)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        populatedSpinner.adapter = arrayAdapter
    }

    fun populateSpinnerStaticData(dataArr: List<String>, populatedSpinner: Spinner?, dataValue: String) {
        // Selects the last index whose entry equals dataValue, or index 0 when none matches. With
        // a null spinner nothing is selected.
        var select = 0
        for (i in 0 until dataArr.size){
            if(dataArr[i] == dataValue){
                select = i
            }
        }
        populatedSpinner?.setSelection(select)
    }

    fun getLifeTimeValue(position: Int?): Int {
        var time = 0
        // Maps a spinner position to a battle lifetime in hours: 0→72, 1→48, 2→24, 3→12, 4→6, 5→3.
        // Null or any other position gives 0. getLifeTimePosition inverts this table.
        if (position != null && position == 0) {time = 72}
        if (position != null && position == 1) {time = 48}
        if (position != null && position == 2) {time = 24}
        if (position != null && position == 3) {time = 12}
        if (position != null && position == 4) {time = 6}
        if (position != null && position == 5) {time = 3}

        return time
    }

    /**Convert the date sent by server in local date
     * @param serverDate the sent date by server
     * @return the local date converted in string format
     * **/
    fun convertInLocalTime(serverDate: String?): String {
        // The server string is read as UTC and written back in the device's default zone with the
        // same pattern, so only the clock value shifts. For example, 10:00:00 UTC reads 12:00:00
        // on a device two hours ahead. The zone must be set to UTC before parse and changed before
        // format. Any failure, including a null input, returns "".
        var apiFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        try {
            apiFormat.timeZone = TimeZone.getTimeZone("UTC")
            val value = apiFormat.parse(serverDate)
            apiFormat.timeZone = TimeZone.getDefault()
            val dateFormatted = apiFormat.format(value)
            return dateFormatted

        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun getDateDifference(date2: Date, type: String): Long {
        var date1: Date = Date()
        var diff: Long = 0

        // Gives the elapsed time from date2 to now in the requested unit, each unit truncated from
        // the one below. For 90,061,000 ms that is 90,061 seconds, 1,501 minutes, 25 hours or 1
        // day. A date2 not before now, or an unknown type, gives 0.
        if (date2.before(date1)) {
            diff = date1.time - date2.time
            val seconds = diff / 1000
            val minutes = seconds / 60
            val hours = minutes / 60
            val days = hours / 24
            diff = if (type == "seconds") {
                seconds
            } else if (type == "minutes") {
                minutes
            } else if (type == "hours") {
                hours
            } else if (type == "days") {
                days
            } else {
                0
            }
        }

        return diff
    }

    fun showSnackBar(
        activity: Activity,
        message: String?,
        duration: Int,
        type: String,
        action_text: CharSequence?,
        callback: View.OnClickListener?
    ) {
        // Anchors the snackbar to the activity's content view. Only "normal" and "action" show
        // anything; any other type shows nothing. A null message throws at the !!.
        val view = activity.window.decorView.findViewById(android.R.id.content) as View
        if (type == "normal") {
            Snackbar.make(view, message!!, duration).show()
        }
        if (type == "action") {
            Snackbar.make(view, message!!, duration)
                .setAction(action_text, callback)
                .show()
        }

    }

    fun gotoBattleByTopicActivity(v: View, topicId: String?) {
        val context: Context = v.context
        val bundle = Bundle()
        // The topic id travels as a string extra under "topic_id", and the receiving screen must
        // read it with the same key and type.
        bundle.putString("topic_id", topicId)
        val intentSimpleBattle = Intent(context, BattlesByTopicActivity::class.java)
        intentSimpleBattle.putExtras(bundle)
        context.startActivity(intentSimpleBattle)

    }

    fun gotoVoteListActivity(v: View, battleList: List<Battle>, pos: Int, nameActivity: String?) {
        val context: Context = v.context
        val bundle = Bundle()
        // All four battle values are passed as strings, so VotesListActivity receives ids and
        // counts as text. pos must be a valid index in battleList.
        bundle.putString("battle_id", battleList[pos].battleId.toString())
        bundle.putString("vote_sideone_count", battleList[pos].sideOneCount.toString())
        bundle.putString("vote_sidetwo_count", battleList[pos].sideTwoCount.toString())
        bundle.putString("battle_type", battleList[pos].type.toString())
        bundle.putString("nameActivity", nameActivity)

        val intentVotesList = Intent(context, VotesListActivity::class.java)
        intentVotesList.putExtras(bundle)
        context.startActivity(intentVotesList)

    }

    fun gotoUserProfileActivity(v: View, userId: Int) {
        val context: Context = v.context
        val bundle = Bundle()
        bundle.putString("user_id", userId.toString())
        // setFirebaseLogEvent writes extra fields into the bundle it receives. A separate bundle
        // therefore keeps those fields out of the intent, which carries only "uid".
        setFirebaseLogEvent("user_profile", bundle)

        val bundleProfile = Bundle()
        bundleProfile.putString("uid", userId.toString())
        val intentSimpleBattle = Intent(context, UserProfileActivity::class.java)
        intentSimpleBattle.putExtras(bundleProfile)
        context.startActivity(intentSimpleBattle)
    }

    fun gotoSingleBattle(v: View, battleId: Int) {
        val context: Context = v.context
        val bundle = Bundle()
        bundle.putString("battle_id", battleId.toString())

        val intentSimpleBattle =
            Intent(context, NewSingleBattleActivity::class.java)
        intentSimpleBattle.putExtras(bundle)
        context.startActivity(intentSimpleBattle)
    }

    fun logoutUser(
        session: SessionManager,
        db: SQLiteHandler,
        activity: Activity,
        context: Context?
    ) {
        // Signs the user out of the session, Firebase and OneSignal, and disables push for this
        // device before local data is cleared.
        session.setLogin(false)
        FirebaseAuth.getInstance().signOut()
        OneSignal.logoutEmail()
        OneSignal.disablePush(true)


        // Clearing all data from database
        if (db.userDetails != null) {
            // Stored users are deleted only when the details are non-null and non-empty.
            if (!db.userDetails!!.isEmpty()) {
                db.deleteUsers()
            }
        }

        // save the DarkTheme status
        val darkTheme = session.isDarkTheme()
        // clear the session
        session.clearSession()
        session.setDarkTheme(darkTheme)


        // Launching the login activity
        val intent = Intent(context, SocialLoginActivity::class.java)
        // These flags clear the whole back stack and start the login screen in a fresh task, so
        // Back cannot return to a signed-in screen. finish() also closes the calling activity.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()

    }

    fun gotoReportedItem(
        act: Activity,
        v: View,
        itemId: String?,
        itemName: String?,
        itemPosition: Int
    ) {
        val context: Context = v.context
        val bundle = Bundle()
        bundle.putString("report_id", itemId)
        bundle.putString("report_name", itemName)
        bundle.putString("item_position", itemPosition.toString())
        val intentSingleReport =
            Intent(context, SingleReportItemActivity::class.java)
        intentSingleReport.putExtras(bundle)
        // Uses request code 1, so the calling activity's onActivityResult must check for 1 to
        // receive the report screen's result. The position is passed as a string.
        act.startActivityForResult(intentSingleReport, 1)
    }

    fun gotoFullBattleImageActivity(v: View, battle: Battle, caseImage: Int) {
        val context: Context = v.context
        var intentFullImage: Intent

        val params = Bundle()
        params.putString("case_image", caseImage.toString())
        setFirebaseLogEvent("full_battle_image", params)

        intentFullImage = Intent(context, FullBattleImageActivity::class.java)
          // Case 1 keeps the battle's order. Any other value swaps the two names, so the second
          // image is passed as "battleFirstImageName".
          if (caseImage == 1) {
              intentFullImage.putExtra("battleFirstImageName",battle.firstImage)
              intentFullImage.putExtra("battleSecondImageName",battle.secondImage)
          }else {
              intentFullImage.putExtra("battleFirstImageName",battle.secondImage)
              intentFullImage.putExtra("battleSecondImageName",battle.firstImage)
          }

        context.startActivity(intentFullImage)
    }

    fun gotoNotificationItem(
        context: Context,
        itemId: String?,
        activityId: String?,
        activityType: String?,
        itemName: String,
        itemType: String,
        itemUid: String?,
        fullName: String?,
        itemUidTemp: Int?,
        fromTarget: String,
        count: Int
    ) {
        // Logs the notification tap, then routes by activityType. The flagged branches add
        // FLAG_ACTIVITY_NEW_TASK, which lets them start from a context that is not an Activity.
        val params = Bundle()
        params.putString("activity_type", activityType)
        params.putString("item_name", itemName)
        params.putString("item_uid", itemUid)
        params.putString("activity_id", activityId)
        params.putString("item_id", itemId)
        setFirebaseLogEvent("notification", params)

        val instabugContext = Instabug.getApplicationContext()
        // Used only by the followers list. It is null when Instabug has no application context,
        // and then no "user_id" extra is sent.
        val sessionManager = instabugContext?.let { SessionManager(it) }

        // When called from the notifications list, the context must be an Activity, since it is
        // cast and finished before the target starts. A context of any other type would throw
        // here.
        if (fromTarget == "notifications") {
            (context as Activity).finish()
        }

        val bundle = Bundle()
        when (activityType) {
            "report" -> {
                val intent = Intent(context, SingleReportItemActivity::class.java)
                bundle.putString("report_id", activityId)
                // The report title joins the localized "reported" label, itemType and the quoted
                // itemName. It needs AppController.context to be non-null.
                bundle.putString(
                    "report_name",
                    (AppController.context!!.resources.getString(R.string.lbl_reported) + " " + itemType + " \"" + itemName + "\"")
                )
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
            "comment" -> {
                // Open the battle commented, identified by [item_id].
                val intent = Intent(context, NewSingleBattleActivity::class.java)
                bundle.putString("battle_id", itemId)
                bundle.putString("from_target", "notifications")
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
            "follow" -> {
                // Open the profile of the [item_id] for a single notification, else the followers list.
                if (count == AppConfig.NOTIFICATIONS_GROUP_COUT) {
                    val intent = Intent(context, UserProfileActivity::class.java)
                    bundle.putString("uid", itemId)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtras(bundle)
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, FollowersActivity::class.java)
                    if (sessionManager != null) {
                        intent.putExtra("user_id", sessionManager.userId.toString())
                    }
                    context.startActivity(intent)
                }
            }
            "reply" -> {
                // Open the replies to the comment [activity_id].
                val intent = Intent(context, NewRepliesActivity::class.java)
                // activityId must be a numeric string and itemUidTemp must be non-null. Otherwise
                // this branch throws (NumberFormatException or NullPointerException) before
                // anything starts.
                val commentId = Integer.valueOf(activityId!!)
                bundle.putInt("commentId", commentId)
                bundle.putInt("battleOwnerId",itemUidTemp!!)
                bundle.putString("battleTitle", itemName)
                bundle.putString("battleOwnerName", fullName)
                bundle.putString("from_target", "notifications")
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
            "vote_on_battle", "mention_tagging", "invite_battle", "create_battle" -> {
                // Open the battle with [item_id].
                val intent = Intent(context, NewSingleBattleActivity::class.java)
                bundle.putString("battle_id", itemId)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
            "requested" -> {
                // Open the profile of the [item_id].
                val intent = Intent(context, UserProfileActivity::class.java)
                bundle.putString("uid", itemId)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
            "sent_chat_message" -> {
                val intent = Intent(context, ChatActivity::class.java)
                // Uses the same extra keys as gotoChatRoomActivity, spelled as they are. Here
                // "recieverUserId" carries activityId and "id_to" carries itemId.
                intent.putExtra("recieverFullName", itemName)
                intent.putExtra("recieverUserId", activityId)
                intent.putExtra("id_to", itemId)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                context.startActivity(intent)
            }

            "create_special_battle" -> {
                // Open the activity to create a new battle of a random type.
                val intent = Intent(context, NewCreateBattleActivity::class.java)
                // (0..10).random() is uniform over 11 values, and only 7 to 10 exceed 6. So
                // "image" comes up 4 times in 11 and "statement" 7 times in 11.
                val battleType = if ((0..10).random() > 6) {
                    "image"
                } else {
                    "statement"
                }
                bundle.putString("battle_type", battleType)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
            "default" -> {
                // "default" is matched as a literal value. A type not listed falls into the empty
                // else and opens nothing, though a notifications-list caller has already been
                // finished.
                val intent = Intent(context, MainActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                context.startActivity(intent)
            }
            else -> {
            }
        }

    }

    fun copyAndPasteElement(context: Context, copiedItem: String?, message: CharSequence?, copyType: String) {
        var clip: ClipData? = null

        val params = Bundle()
        params.putString("copy_type", copyType)
        params.putString("copied_item", copiedItem)
        setFirebaseLogEvent("copy", params)

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Only "link" (copied as a URI clip) and "text" (copied as plain text) produce a clip. Any
        // other copyType copies nothing and shows no toast, but the copy event above is still
        // logged.
        if (copyType == "link") {
            val uri = Uri.parse(copiedItem)
            clip = ClipData.newUri(context.contentResolver,"URI",uri)
        }
        if (copyType == "text") {
            clip = ClipData.newPlainText("label",copiedItem)
        }

        // Set it as primary clip data to copy text to the clipboard
        if (clip != null) {
            // Below API 11 the legacy text clipboard takes the raw string; otherwise the prepared
            // clip becomes the primary clip. The toast then confirms the copy with the caller's
            // message.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
                clipboard.text = copiedItem
            }else {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(clip)
            }
            showToast(context, message, Toast.LENGTH_LONG)
        }

    }

    fun getReportStatus(status: Int): String {
        var text = ""
        // Status 1 is open, 2 is reviewed and 0 is closed. Any other code returns "".
        when(status){
            1 -> { text = AppController.context?.resources?.getString(R.string.lbl_report_open).toString()}
            2-> { text = AppController.context?.resources?.getString(R.string.lbl_report_reviewed).toString()}
            0 -> { text = AppController.context?.resources?.getString(R.string.lbl_report_close).toString()}
        }
        return text
    }

    fun shareBattle(context: Context, itemValue: String, contentShare: String, battle: Battle) {
        var txtContent: String
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        val bundle = Bundle()
        bundle.putString("battle_title", Battle.getName(battle))
        firebaseAnalytics.logEvent("share_image", bundle)

        // An empty contentShare produces the localized share message with the battle's name, a
        // blank line, then itemValue. Otherwise the caller's text comes first, then a blank line
        // and itemValue.
        txtContent = if (contentShare == "") {
            " ${AppController.context?.resources?.getText(R.string.lbl_share_battle_msg)}: '${Battle.getName(battle)}'" +
                    "\n\n${itemValue}"
        } else {
            "${contentShare}\n\n${itemValue}"
        }

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, txtContent)

        // The chooser lists the apps that accept plain text. If no activity can handle it, the
        // ActivityNotFoundException is ignored and nothing appears.
        try {
            context.startActivity(
                Intent.createChooser(
                    sendIntent,
                    AppController.context?.resources?.getText(R.string.lbl_share_title_battle_msg)
                )
            )
        } catch (ex: ActivityNotFoundException) {

        }

    }

    fun sendEmail(email: String, subject: String, body: String, context: Context) {
        EmailIntentBuilder.from(context)
            .to(email)
            .subject(subject)
            .body(body)
            .start()
    }

    fun formatLongNumber(count: Long): String {
        // Counts under 1000, including negatives, print as plain digits.
        if (count < 1000) return "" + String.format("%d", count)
        // exp is the whole number of thousand-powers in count, and the letter is "kMGTPE"[exp-1].
        // For example, 1,500 gives exp 1 and "1.5 k", and 2,345,678 gives exp 2 and "2.3 M". The
        // default locale chooses the decimal mark.
        val exp = (Math.log(count.toDouble())/ Math.log(1000.0)).toInt()
        return String.format("%.1f %c",count/ 1000.0.pow(exp.toDouble()), "kMGTPE"[exp-1])
    }

    fun getPercentageValues(number: String?, total: String?): String{

        //total to be equal to 100
        val numberVal = number!!.toDouble()*100
        val totalVal = total!!.toDouble()

        //then round up the number
        val round = Math.round(numberVal/totalVal)

        return round.toString()
    }

    fun getUserAgent(context: Context): String {
        var version: String? = null

        try {
            // If the package lookup fails, version stays null and appears as "null" in the report
            // built below from the OS release, brand, model, manufacturer and screen density.
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val release = Build.VERSION.RELEASE
        val brand = Build.BRAND
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val density = context.resources.displayMetrics.density

        return " Device OS: Android \n Device OS version: $release\n" +
                " App Version: " + version + "\n Device Brand: " + brand +
                "\n Device Model: " + model + "\n Device Manufacturer: " + manufacturer+
                "\n Screen Density: " + density

    }

    fun isHasLink(text: String?): Boolean {
        // The pattern is compiled on each call. Because of its ^ and $ anchors, find() succeeds
        // only when the whole text is one link. Pattern.matcher does not accept null text.
        val pattern = Pattern.compile(URL_REGEX)
        val urlMatcher = pattern.matcher(text)
        return urlMatcher.find()
    }

    fun getDefaultImage(genderString: String?): Uri {
        return when (genderString) {
            "Male" -> Uri.parse(AppConfig.APP_DRAWABLE + "user_avatar")
            "Female" -> Uri.parse(AppConfig.APP_DRAWABLE + "user_avatar")
            else -> Uri.parse(AppConfig.APP_DRAWABLE + "user_avatar")
        }
    }

    fun showToast(context: Context?, message: CharSequence?, duration: Int) {
        // duration is expected to be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        val toast = Toast.makeText(context, message, duration)
        toast.show()
    }

    fun addToolTip(context: Context?, v: View?, message: Int, gravity: Int, showArrow: Boolean?) {
        // message is a string resource id, and showArrow must be non-null or the !! throws. The
        // tooltip uses tooltip_custom with its text in tv_text, animates, and draws a transparent
        // overlay.
        val tooltip = SimpleTooltip.Builder(context)
            .anchorView(v)
            .text(message)
            .gravity(gravity)
        tooltip.showArrow(showArrow!!)
            .animated(true).transparentOverlay(true)
            .highlightShape(1)
            .contentView(R.layout.tooltip_custom, R.id.tv_text)
            .build()
            .show()
    }

    fun kickUserOut(userStatus: String?): Boolean {
        var kick = false
        // Statuses "2", "4", "5", "6" and "database_deletion" return true. Null and any other
        // value, such as "1" or "3", return false.
        when (userStatus) {
            ("2") ->
                kick = true
            ("4") ->
                kick = true
            ("5") ->
                kick = true
            ("6") ->
                kick = true
            ("database_deletion") ->
                kick = true
            else -> kick = false
        }

        return kick
    }

    fun getLifeTimePosition(lifetime: Int): Int {
        var pos = 0
        // Inverts getLifeTimeValue. An unlisted lifetime falls back to 0, which is the 72-hour
        // slot.
        when(lifetime){
            72 -> {pos = 0}
            48 -> {pos = 1}
            24 -> {pos = 2}
            12 -> {pos = 3}
            6 -> {pos = 4}
            3 -> {pos = 5}
        }

        return pos
    }

    fun getExtendTimeValue(position: Int?): Int {
        var time = 0

        // Extension choices run in ascending order, 0→3 up to 5→72 hours, the reverse of
        // getLifeTimeValue. Positions from one list therefore cannot be used with the other.
        if (position != null && position == 0) {time = 3}
        if (position != null && position == 1) {time = 6}
        if (position != null && position == 2) {time = 12}
        if (position != null && position == 3) {time = 24}
        if (position != null && position == 4) {time = 48}
        if (position != null && position == 5) {time = 72}

        return time
    }

    fun playSoundFile(fileName: Int?) {
        if(fileName != null) {
            // fileName is a raw resource id. MediaPlayer.create returns null when it cannot
            // prepare the sound, and that case is skipped. Each player releases itself on
            // completion, so overlapping calls each hold their own player until done.
            val mediaPlayer: MediaPlayer? = MediaPlayer.create(Instabug.getApplicationContext(), fileName)
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener { it.release() }
                mediaPlayer.start()
            }
        }
    }

    fun encodeText(text: String): String {
        return text
    }

    fun decodeText(text: String): String {
        return text
    }

    fun richLinkViewListener(): ViewListener{
        // Both callbacks ignore their result. This is for callers that must supply a ViewListener
        // but need no reaction.
        return object : ViewListener {
            override fun onSuccess(status: Boolean) {
                // Do nothing.
            }

            override fun onError(e: Exception) {
                // Do nothing.
            }
        }
    }

    fun isValidUrl(url: String?): Boolean {
        try {
            // The URL constructor rejects null and unknown protocols, and toURI() rejects
            // characters URI syntax does not allow. Any exception gives false.
            URL(url).toURI().normalize()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    fun saveBooleanPreferences(key: String?, x: Boolean) {

        val context: Context? = Instabug.getApplicationContext()
        // The key serves as both the preferences file name and the entry name, unlike the other
        // helpers, which take a separate file name. With no application context nothing is stored.
        val sharedpreferences: SharedPreferences? = context?.getSharedPreferences(key, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedpreferences?.edit()
        editor?.putBoolean(key, x)
        editor?.apply()

    }

    fun loadBooleanPreferences(key: String?, x: Boolean): Boolean? {
        val context: Context? = Instabug.getApplicationContext()
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences(key, Context.MODE_PRIVATE)

        // Returns null, not the default x, when no application context exists, so callers must
        // handle null.
        return sharedPreferences?.getBoolean(key, x)
    }

    fun savePreferences(key: String?, value: Int, keyShared: String?) {

        val context: Context? = Instabug.getApplicationContext()
        // Stores the integer in the file named keyShared; apply() writes it in the background.
        val sharedpreferences: SharedPreferences? = context?.getSharedPreferences(keyShared, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sharedpreferences?.edit()
        editor?.putInt(key, value)
        editor?.apply()

    }

    fun loadPreferences(key: String?, keyShared: String?): Int? {
        val context: Context? = Instabug.getApplicationContext()
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences(keyShared, Context.MODE_PRIVATE)
        // A missing key reads as 0. The result is null when there is no application context.
        return sharedPreferences?.getInt(key, 0)
    }

    fun savePrefSpinner(key: String?, value: Int, sharedKey: String?) {

        // Uses the same file-and-key scheme as savePreferences, so values written by either one
        // can be read by loadPreferences or loadPrefSpinner.
        val sharedpreferences = Instabug.getApplicationContext()?.getSharedPreferences(sharedKey, Context.MODE_PRIVATE)

        // Save.
        val editor = sharedpreferences?.edit()
        editor?.putInt(key, value)
        editor?.apply() // asynchronous
    }

    fun loadPrefSpinner(key: String?, sharedKey: String?, defaultValue: Int): Int? {
        val context: Context? = Instabug.getApplicationContext()
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences(sharedKey, Context.MODE_PRIVATE)

        // Retrieve the saved item
        return sharedPreferences?.getInt(key, defaultValue)

    }

    fun saveSharedPreference(key: String?, value: String?, sharedKey: String?) {
        val sharedpreferences = Instabug.getApplicationContext()?.getSharedPreferences(sharedKey, Context.MODE_PRIVATE)

        // Save.
        val editor = sharedpreferences?.edit()
        // A null value acts as removal of the key, as SharedPreferences.Editor.putString defines.
        editor?.putString(key, value)
        editor?.apply() // asynchronous
    }

    fun loadSharedPreference(key: String?, sharedKey: String?, defaultValue: String?): String? {
        val context: Context? = Instabug.getApplicationContext()
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences(sharedKey, Context.MODE_PRIVATE)

        // Retrieve the saved item
        return sharedPreferences?.getString(key, defaultValue)

    }

    fun saveSharedPref(activity: Activity, key: String?, value: String?) {
        // Store a value.
        val sharedPref =
            activity.getPreferences(Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPref.edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun loadSharedPref(activity: Activity, key: String?, defaultValue: String?): String? {
        // Retrieve a value.
        val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
        // Reads from the same per-activity store that saveSharedPref writes.
        return sharedPref.getString(key, defaultValue)
    }

    fun removeSharedPreference(activity: Activity, key: String?){
        val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
        if (sharedPref != null) {
            val editor = sharedPref.edit()
            // Removes the key from the per-activity store, committing synchronously.
            editor?.remove(key)?.commit()
        }
    }

    fun getAllTopics(spTopics: Spinner, activity: AppCompatActivity, withSpecialTopic: Boolean) {

        val context: Context? = Instabug.getApplicationContext()
        val session: SessionManager? = context?.let { SessionManager(it) }

        // Tag used to cancel the request
        val TAG_REQUEST = "req_read_topics"

        // Position 0 is the "no topic" entry that the filter sheets and the create form expect.
        val topicsList = arrayListOf(activity.resources.getString(R.string.lbl_select_topic))

        // Volley delivers the response on the main thread. Names are appended after the
        // placeholder, and the spinner is filled only after the whole array parses; a
        // JSONException leaves the spinner as it was.
        val strReq: StringRequest = object :
            StringRequest(
                Request.Method.POST, AppConfig.URL_TOPICS,
                Response.Listener<String> { response ->
                    try {
                        val topics = JSONObject(response).getJSONArray("topics")
                        for (i in 0 until topics.length()) {
                            topicsList.add(topics.getJSONObject(i).getString("name"))
                        }
                        populateSpinnerData(topicsList, spTopics, activity)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    showSnackBar(activity, volleyHandlerErrors(error), Snackbar.LENGTH_LONG, "normal", null, null)
                }
            ) {
            @Throws(com.android.volley.AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                // withSpecialTopic requests the "read_create_battle_topics" list instead of
                // "read_topics". uid is sent only when a session could be built.
                if (withSpecialTopic){
                    params["post_type"] = "read_create_battle_topics"
                }else {
                    params["post_type"] = "read_topics"
                }
                if (session != null) {
                    params["uid"] = session.userId.toString()
                }
                return params
            }
        }

        // Adding request to request queue
        AppController.instance?.addToRequestQueue(strReq, TAG_REQUEST)
    }

    /**
     * Fills a filter sheet's country and topic spinners, each headed by its "Select ..." entry;
     * CountriesResponseListener and TopicsResponseListener then select what the calling screen saved.
     */
    fun getFilterSheetLists(spCountries: Spinner, spTopics: Spinner, activity: AppCompatActivity) {
        // The language is read once from the "keyLan" entry of "keysharedLan", defaulting to "dv",
        // and passed to the countries request.
        val lang = loadSharedPreference("keyLan", "keysharedLan", "dv").toString()
        val countries = arrayListOf(Country("", activity.getString(R.string.lbl_select_country)))
        AppController.instance?.addToRequestQueue(CountriesRequest(lang, countries, spCountries, activity, Request.Method.POST,
                AppConfig.URL_COUNTRY, CountriesResponseListener(lang, countries, spCountries, activity), CountriesErrorListener(activity)), "req_read_countries")
        // The countries and topics requests are queued back to back and may finish in either
        // order.
        AppController.instance?.addToRequestQueue(object : StringRequest(Request.Method.POST, AppConfig.URL_TOPICS,
                TopicsResponseListener(ArrayList(), activity, spTopics), TopicsErrorListener(activity)) {
            // getParams runs when the request body is built, so uid is read from the session at
            // that moment.
            override fun getParams(): Map<String, String> = hashMapOf("post_type" to "read_topics", "uid" to SessionManager(activity).userId.toString())
        }, "req_read_topics")
    }

    fun getAllCountries(spCountries: Spinner, activity: AppCompatActivity) {
        val TAG_REQUEST = "req_read_country"

        // Unlike getAllTopics, no placeholder entry is added, so position 0 is the first country
        // the server returns.
        val countries = arrayListOf<String>()
        val lang =  loadSharedPreference("keyLan", "keysharedLan", "dv")

        val newReq: StringRequest = object : StringRequest(
            Request.Method.POST, AppConfig.URL_COUNTRY,
            Response.Listener<String> { response ->
                try {
                    val countriesArray = JSONObject(response).getJSONArray("countries")
                    for (i in 0 until countriesArray.length()) {
                        countries.add(countriesArray.getJSONObject(i).getString("name"))
                    }
                    populateSpinnerData(countries, spCountries, activity)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                showSnackBar(activity, volleyHandlerErrors(error), Snackbar.LENGTH_LONG, "normal", null, null)
            }
        ) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["post_type"] = "read_country"
                params["lang"] = lang.toString()
                return params
            }
        }
        // Caching is turned off, so each call fetches the list from the server instead of reusing
        // a stored response.
        newReq.setShouldCache(false)
        // Adding request to request queue
        AppController.instance?.addToRequestQueue(newReq, TAG_REQUEST)
    }

    fun mentionedUserFiltered(input: String, mapList: HashMap<String, String>?): ArrayList<String> {

        // Each match has its leading "@" removed and is looked up in mapList. Only names found
        // there are kept, each once, in first-seen order: "@bob hi @bob" with bob→Bob gives
        // ["Bob"]. mapList must be non-null once any match is found.
        val pattern: Pattern = Pattern.compile(MENTION_REGEX)
        val matcher: Matcher = pattern.matcher(input)
        var listMentions = arrayListOf<String>()

        while (matcher.find()) {
            var mention = StringBuilder(matcher.group()).deleteCharAt(0).toString()
            var realName = mapList!![mention]
            if (realName != null) { if (realName !in listMentions) { listMentions.add(realName) } }
        }

        return listMentions
    }

    fun getMentionedUsername(input: String, mapList: HashMap<String, String>?): ArrayList<String> {

        // Returns every mention without its "@", in order and with repeats, with no lookup.
        val pattern = Pattern.compile(MENTION_REGEX)
        val matcher: Matcher = pattern.matcher(input)
        val listMentions = arrayListOf<String>()

        while (matcher.find()) {
            val mention = StringBuilder(matcher.group()).deleteCharAt(0).toString()
            listMentions.add(mention)
        }

        return listMentions
    }

    fun removeCropImageCache(uri: Uri) {
        // Only an existing file is deleted. The media scanner is then asked to rescan the path so
        // media indexes drop the removed file. uri.path must be non-null.
        val file = File(uri.path)
        if (file.exists()) {
            file.delete()

            Instabug.getApplicationContext()?.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(File(uri.path))
                )
            )
        }
    }

    fun setFirebaseLogEvent(eventType: String?, params: Bundle) {
        var sessionManager: SessionManager? = null
        Instabug.getApplicationContext()?.let {
            sessionManager = SessionManager(it)
        }

        // activity_triggered is the simple class name of AppController.context.
        val activity = AppController.context?.javaClass?.simpleName

        // These three fields are written into the caller's own bundle, so they remain in it after
        // the call. A null eventType logs nothing, but the bundle is still changed.
        params.putString("app_version", AppConfig.FINAL_ENV)
        params.putString("user_clicked", sessionManager?.getUserEmail())
        params.putString("activity_triggered", activity)

        val firebaseAnalytics = AppController.context?.let { FirebaseAnalytics.getInstance(it) }
        if (eventType != null) {
            firebaseAnalytics?.logEvent(eventType, params)
        }
    }

    fun filterOffensiveWords(text: String): Int {
        var pos = -1
        val tokenizer = StringTokenizer(text)
        // Returns the index of the first listed word found, or -1. With two or more
        // whitespace-separated tokens, each token is lowercased and looked up in turn, stopping at
        // the first hit. A single token compares the whole lowercased text. Matching is on whole
        // tokens, so attached punctuation prevents a match.
        val offensiveWords = ArrayList(Arrays.asList("sex", "sexuality", "nudity", "nude", "porn", "porno", "fuck", "shit", "whore", "bitch"))

        var bannedWords = arrayListOf<String>()
        if (tokenizer.countTokens() > 1){
            while (tokenizer.hasMoreElements()) {
                var word = tokenizer.nextElement().toString()
                bannedWords.add(word.lowercase(Locale.getDefault()))
            }

            for (x in 0 until bannedWords.size){
                pos = offensiveWords.indexOf(bannedWords[x])
                if (pos >= 0){
                    break
                }
            }
        }else{
            pos = offensiveWords.indexOf(text.lowercase(Locale.getDefault()))
        }

        return pos
    }

    fun dpToPx(dp: Int): Int {
        // Converts using the application's display density and rounds to the nearest pixel: 16 dp
        // is 32 px at density 2.0 and 24 px at density 1.5.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Instabug.getApplicationContext()?.resources?.displayMetrics)
            .roundToInt()
    }

    fun getJSONData(context: Context, textFileName: String?): String {
        val stringBuilder = StringBuilder()
        try {
            // Reads the asset as UTF-8, line by line, and joins the lines without separators. An
            // IOException leaves whatever was read so far, often "".
            val bufferedReader =
                BufferedReader(InputStreamReader(context.assets.open(textFileName!!), "UTF-8"))
            var str: String? = bufferedReader.readLine()
            while (str != null) {
                stringBuilder.append(str)
                str = bufferedReader.readLine()
            }
            bufferedReader.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return stringBuilder.toString()
    }

    fun finishActivity(v: View){
        // Above KitKat the view's own context is taken as the activity; otherwise the root view's
        // context is used. Either cast throws if the context is not an Activity.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            (v.context as AppCompatActivity).finish()
        } else {
            (v.rootView.context as Activity).finish()
        }
    }

    fun setBattleResultTextView(battle: Battle, battleResult: TextView) {

        // Percentages are truncated to whole numbers before comparing. With ownerVote "1", 60
        // against 40 is a win and 40 against 60 a loss; equal values or any other ownerVote give a
        // draw. Both percentages must be non-null. The text starts red and turns green only for a
        // win.
        val sideOnePerc = battle.sideOnePerc?.toInt()
        val sideTwoPerc = battle.sideTwoPerc?.toInt()
        battleResult.setTextColor(ContextCompat.getColor(AppController.context!!, R.color.main_red))

        if (((sideOnePerc!! > sideTwoPerc!!) && (battle.ownerVote == "1"))
            || ((sideOnePerc < sideTwoPerc) && (battle.ownerVote == "2"))) {
            //Win
            battleResult.setTextColor(
                ContextCompat.getColor(
                    AppController.context!!,
                    R.color.green
                )
            )
            battleResult.text = AppController.context?.resources?.getString(R.string.lbl_battle_result_won)
        }
        else if (((sideOnePerc > sideTwoPerc) && (battle.ownerVote == "2"))
            || ((sideOnePerc < sideTwoPerc) && (battle.ownerVote == "1"))) {
            //Lost
            battleResult.text =
                AppController.context?.resources?.getString(R.string.lbl_battle_result_lost)
        } else {
            //Draw
            battleResult.text =
                AppController.context?.resources?.getString(R.string.lbl_battle_result_draw)
        }
    }

    fun updateEmptyActivityLayout(view: View, list: List<*>){
        // The empty-state view is visible only when the list is empty.
        view.visibility = View.GONE
        if (list.isEmpty()) {
            view.visibility = View.VISIBLE
        }else{
            view.visibility = View.GONE
        }
    }

    val deviceLanguage: String
        @JvmName("deviceLanguageValue")
        get() = getDeviceLanguage()

    fun getDeviceLanguage(): String {
        // Reads the system configuration rather than the app's own resources, so it returns the
        // language code of the device's first locale, such as "en", whatever language the app
        // itself uses.
        val device_lang = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)!!.language
        return device_lang
    }

    /**
     * "hh:mm:ss" as the battle timers show it; hours do not wrap, so 90,000,000 ms gives "25:00:00".
     */
    fun getTimeRemaining(millis: Long): String {
        // Minutes and seconds are the remainders after whole hours and whole minutes, so 3,725,000
        // ms gives "01:02:05".
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
    }

    /**
     * Shows the HTML that embeds the battle's public page; OK copies it.
     */
    fun openEmbedDialog(battleUid: String?, activity: Activity) {
        // Embeds the battle view page at full width and 600 px high. OK copies the code as text
        // through copyAndPasteElement, which also logs a copy event.
        val embedCode = "<iframe src=\"" + AppConfig.APP_URL + "battle/view?bid=" + battleUid +
                "\" width=\"100%\" height=\"600\" frameborder=\"0\"></iframe>"
        AlertDialog.Builder(activity)
            .setMessage(embedCode)
            .setPositiveButton(R.string.lbl_ok) { dialog, which ->
                copyAndPasteElement(activity, embedCode, activity.resources.getString(R.string.msg_copy_url_battle), "text")
            }
            .show()
    }

    /**
     * A message with an OK button that only closes it.
     */
    fun showAlert(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.lbl_ok) { dialog, which -> dialog.dismiss() }
            .show()
    }

    fun setImageGray(imageView: ImageView) {
        val matrix = ColorMatrix()
        matrix.setSaturation(0f) // 0 means grayscale
        val cf = ColorMatrixColorFilter(matrix)
        // The grayscale filter replaces any colour filter already set on the view.
        imageView.colorFilter = cf
    }

    fun gotoChatRoomActivity(v: View, user: ChatUser){
        val context: Context = v.context
        val intentSendMessage = Intent(context, ChatActivity::class.java)
        // Uses the same extra keys as the "sent_chat_message" notification branch, spelled as they
        // are, plus the receiver uid and profile picture. Here "recieverUserId" carries user.uid,
        // while that branch passes activityId.
        intentSendMessage.putExtra("recieverFullName", user.name)
        intentSendMessage.putExtra("recieverUserId", user.uid)
        intentSendMessage.putExtra("id_to", user.id)
        intentSendMessage.putExtra("recieverUid", user.uid)
        intentSendMessage.putExtra("profileIcon", user.profilepic)
        context.startActivity(intentSendMessage)
    }

    fun getCurrentUserImageProfilePath(session: SessionManager): String{

        var profImg = ""

        // The result is empty when the session has no image. Otherwise it is URL_PATH_USER +
        // "<id>_<uid>/<id>_<image>": id 7, uid "ab" and image "p.jpg" give "7_ab/7_p.jpg" after
        // the base path.
        session.userImg.let{
            if (it != "") {
                profImg = (AppConfig.URL_PATH_USER + session.userId
                        + "_" + session.userUid + "/" + session.userId + "_"
                        + session.userImg)
            }
        }
        return profImg
    }

    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) return false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 29 the active network must have a cellular, Wi-Fi or Ethernet transport; other
        // transports, or no active network, give false. Only the transport is checked, not whether
        // the network reaches the internet. Older versions rely on NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= 29) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            }
        } else {

            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                return true
            }
        }
        return false
    }

    open class CheckURLExist : AsyncTask<URL, Void, Int>() {
        /**
         * Runs on the AsyncTask background thread and returns the HTTP status of a HEAD request
         * for the first URL; any further URLs are ignored. An IOException yields 0, which a
         * subclass's onPostExecute receives as the result.
         */
        override fun doInBackground(vararg params: URL?): Int {

            var code = 0
            val url = params[0]
            // setFollowRedirects is static, so it applies to every HttpURLConnection in the
            // process, not only this one.
            HttpURLConnection.setFollowRedirects(true)

            try {
                // The connection is wrapped by Firebase Performance so the request is recorded in
                // its network monitoring.
                val connection = (if (url != null) FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection else null) as HttpURLConnection
                connection.setRequestMethod("HEAD")
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)")
                code = connection.getResponseCode()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return code
        }

    }
}
