package com.alrafen.sociabatt.preferences

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import androidx.preference.PreferenceManager
import com.alrafen.sociabatt.app.AppController

/*
    This class is use to manage the First Time use of app. Mean firstly you run this app or Updated the App. You'll see Different explanations
    of this app.
 */
class PrefManager {
    private var mContext: Context? = null
    private var pref: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    /**
     * Runs when the shared instance is first built, so AppController.context must already be set
     * or the !! throws.
     */
    init {
        this.mContext = AppController.context

        // 0 is the value of Context.MODE_PRIVATE.
        pref = mContext!!.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        editor = pref!!.edit()
    }

    fun setFirstTimeLaunch(isFirstTime: Boolean) {
        editor!!.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime)
        // commit writes synchronously, unlike the apply used in checkAppStart.
        editor!!.commit()
    }

    /**
     * A missing key counts as a first launch.
     */
    val isFirstTimeLaunch: Boolean
        get() = pref!!.getBoolean(IS_FIRST_TIME_LAUNCH, true)

    /**
     * Check "last app version" vs "current app version" for the given activity name to determine whether this is:
     *
     * 1. A normal startup.
     * 2. A first time startup ever, or after clean install / app data clear.
     * 3. A first time startup of the app after an update.
     *
     * A downgrade is treated as a normal startup.
     *
     * This assumes that version codes increase numerically with each release, as
     * is the standard.
     *
     * NOTE: every call records the current version code as the last app version
     * for the given activity name.
     *
     * @param activityName name used to keep a separate last version per activity
     *
     * @return activityName + "_" + the start status, or NORMAL if the app version cannot be read
     */

    fun checkAppStart(activityName: String): String {

        // These version keys live in the default preferences, not in the PREF_NAME file.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppController.context)

        var appStatus = NORMAL
        try {
            val pInfo = AppController.context!!.packageManager.getPackageInfo(AppController.context!!.packageName, 0)

            // One key per activity, e.g. "last_app_version_Main"; -1 means no version was stored
            // yet.
            val lastVersionCode = sharedPreferences.getInt(LAST_APP_VERSION+"_"+activityName, -1)
            val currentVersionCode = pInfo.versionCode
            // Example: stored 4 and current 5 gives activityName + "_1".
            appStatus = activityName + "_" + checkAppStart(currentVersionCode, lastVersionCode)

            // Update version in preferences
            sharedPreferences.edit().putInt(LAST_APP_VERSION+"_"+activityName, currentVersionCode).apply()
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("aa",
                "Unable to determine current app version from pacakge manager. Defenisvely assuming normal app start.")
        }

        return appStatus

    }

    /**
     * -1 gives FIRST_TIME ("0"), a higher current version gives FIRST_TIME_VERSION ("1"), and an
     * equal or lower one gives NORMAL ("2").
     */
    private fun checkAppStart(currentVersionCode: Int, lastVersionCode: Int): String {
        if (lastVersionCode == -1) {
            return FIRST_TIME
        } else if (lastVersionCode < currentVersionCode) {
            return FIRST_TIME_VERSION
        } else if (lastVersionCode > currentVersionCode) {
            Log.d("aaa",
                "Current version code ($currentVersionCode) is less then the one recognized on last startup ($lastVersionCode). Defenisvely assuming normal app start.")
            return NORMAL
        } else {
            return NORMAL
        }
    }

    companion object {

        // Sharedpref file name
        private val PREF_NAME = "androidhive-welcome"

        private val PRIVATE_MODE = 0

        private val IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch"

        private val LAST_APP_VERSION = "last_app_version"

        /**
         * These codes are appended to the activity name, so callers compare whole strings such as
         * "Main_0".
         */
        const val FIRST_TIME_VERSION = "1"

        const val FIRST_TIME = "0"

        const val NORMAL = "2"

        // Shared instance
        val instance:PrefManager = PrefManager()

        @JvmName("sharedInstance")
        fun getInstance(): PrefManager = instance
    }

}
