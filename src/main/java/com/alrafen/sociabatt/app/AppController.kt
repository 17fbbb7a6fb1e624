/*
 * Application subclass that sets up process-wide services when the app starts and hands them to
 * the rest of the code through a static instance and context. attachBaseContext wraps the base
 * context in the user's saved language before anything else runs, and onConfigurationChanged
 * applies it again. onCreate then starts push, bug reporting, image loading, theme and analytics,
 * and stores the static instance and context. Callers reach the lazily created Volley queue
 * through addToRequestQueue and cancel requests by tag, and TextViews get one of two cached Roboto
 * typefaces.
 */
package com.alrafen.sociabatt.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.Volley
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.flurry.android.FlurryAgent
import com.instabug.library.Instabug
import com.instabug.library.invocation.InstabugInvocationEvent
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import com.alrafen.sociabatt.utilities.BaseDarkMode
import com.alrafen.sociabatt.utilities.CustomUrlStack
import com.alrafen.sociabatt.utilities.LocalHelper
import com.alrafen.sociabatt.utilities.NotificationOpenedHandler
import com.alrafen.sociabatt.utilities.SessionManager

class AppController : Application() {
    /**
     * Stays null until requestQueue is first read, and cancelPendingRequests relies on that.
     */
    private var mRequestQueue: RequestQueue? = null
    private var normalFontCache: Typeface? = null
    private var boldFontCache: Typeface? = null
    var fbidVar: String? = null
    var googleidVar: String? = null
    var discordidVar: String? = null
    var userUid: String? = null
    var passwordVar: String? = null
    var ONESIGNAL_APP_ID: String? = "YOUR_ONESIGNAL_APP_ID"

    /**
     * Read from assets on first use and kept in normalFontCache, so each font file is loaded once
     * per process.
     */
    private val normalFont: Typeface
        private get() {
            if (normalFontCache == null) {
                normalFontCache = Typeface.createFromAsset(assets, "font/roboto_regular.ttf")
            }
            return normalFontCache!!
        }
    private val boldFont: Typeface
        private get() {
            if (boldFontCache == null) {
                boldFontCache = Typeface.createFromAsset(assets, "font/roboto_bold.ttf")
            }
            return boldFontCache!!
        }

    /**
     * Runs before onCreate, so the language comes from a SessionManager built on the raw base
     * context. MultiDex is installed only below API 21, where the runtime loads just the primary
     * dex file.
     */
    override fun attachBaseContext(base: Context) {
        val sessionManager = SessionManager(base)
        super.attachBaseContext(LocalHelper.onAttach(base, sessionManager.userLanguage))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    /**
     * A configuration change can reset the locale to the system one, so the saved language is
     * applied again, on API 17 and above only.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val sessionManager = SessionManager(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LocalHelper.setLocale(this, sessionManager.userLanguage)
        }
    }

    /**
     * The shared current activity, written by screens through their AppController reference.
     */
    var currentActivity: Activity?
        get() = Companion.currentActivity
        /**
         * Renamed on the JVM because the generated setter would have the same signature as
         * setCurrentActivity below; both write the companion's shared field.
         */
        @JvmName("assignCurrentActivity")
        set(value) {
            Companion.currentActivity = value
        }

    fun setCurrentActivity(mCurrentActivity: Activity?) {
        currentActivity = mCurrentActivity
    }

    override fun onCreate() {
        super.onCreate()
        OneSignal.initWithContext(this)
        // The app id is set after initWithContext and skipped when null; disablePush(false) leaves
        // push delivery on.
        ONESIGNAL_APP_ID?.let { OneSignal.setAppId(it) }
        OneSignal.disablePush(false)
        OneSignal.setNotificationOpenedHandler(object : OneSignal.OSNotificationOpenedHandler {
            override fun notificationOpened(result: OSNotificationOpenedResult) {
                NotificationOpenedHandler.notificationsResults(result, this@AppController)
            }
        })
        Instabug.Builder(this, AppConfig.FINAL_INSTA_BUG)
            .setInvocationEvents(InstabugInvocationEvent.SHAKE, InstabugInvocationEvent.SCREENSHOT)
            .build()
        // From here on AppController.context and AppController.instance are non-null; SetReporting
        // dereferences instance with !!, so it needs this to have run.
        context = applicationContext
        instance = this
        // Fresco must be initialised before any Fresco view is inflated. Buffer memory chunks are
        // used because the native ones need Fresco's native library.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build())
        val sessionManager = SessionManager(this)
        // Only MODE_NIGHT_YES counts as dark, and any other stored mode turns dark mode off.
        if (sessionManager.isDarkTheme == AppCompatDelegate.MODE_NIGHT_YES) {
            BaseDarkMode.setDarkMode(true)
        } else {
            BaseDarkMode.setDarkMode(false)
        }
        FlurryAgent.Builder()
            .withLogEnabled(true)
            .build(this, "YOUR_FLURRY_API_KEY")
    }

    /**
     * The type is nullable, but the getter fills the field before returning, so callers use !!.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext, CustomUrlStack())
            }
            return mRequestQueue
        }

    /**
     * A null or empty tag falls back to TAG, so tag "" becomes "AppController", while SetReporting
     * passes "req_report".
     */
    fun <T> addToRequestQueue(req: Request<T>, tag: String?) {
        // set the default tag if tag is empty
        req.tag = if (TextUtils.isEmpty(tag)) TAG else tag
        requestQueue!!.add(req)
        val socketTimeout = 50000
        // 50 000 ms initial timeout with up to 5 retries; in Volley's DefaultRetryPolicy a backoff
        // multiplier of 1.0 doubles the timeout on each retry: 50 s, 100 s, 200 s and so on.
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, 5, 1.0f)
        req.retryPolicy = policy
    }

    /**
     * Always tags with TAG and keeps the request's own retry policy, unlike the two-argument
     * overload.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue!!.add(req)
    }

    /**
     * Does nothing if no request was ever queued, so the queue is not created just to cancel;
     * Volley rejects a null tag.
     */
    fun cancelPendingRequests(tag: Any?) {
        if (mRequestQueue != null) {
            mRequestQueue!!.cancelAll(tag)
        }
    }

    /**
     * A TextView whose current typeface is bold gets the bold Roboto face; a non-bold or missing
     * typeface gets the regular one, and a null view is ignored.
     */
    fun setTypeface(textView: TextView?) {
        if (textView != null) {
            if (textView.typeface != null && textView.typeface.isBold) {
                textView.typeface = boldFont
            } else {
                textView.typeface = normalFont
            }
        }
    }

    companion object {
        val TAG: String = AppController::class.java.simpleName
        @get:Synchronized
        var instance: AppController? = null
            private set
        var context: Context? = null
            private set
        var currentActivity: Activity? = null
            private set

        /**
         * The JVM names differ so these functions don't clash with the getInstance and getContext
         * getters the properties already generate.
         */
        @JvmName("instanceOrNull")
        fun getInstance(): AppController? = instance

        @JvmName("contextOrNull")
        fun getContext(): Context? = context
    }
}
