/*
 * Chooses once, in onCreate, which screen follows the splash. It checks login state and stored
 * launch flags, then wraps the launch in a Runnable. The Runnable is posted with a delay in
 * onResume and removed in onPause. Leaving the splash early therefore cancels the jump, and
 * returning restarts the full timeout.
 */
package com.alrafen.sociabatt.view

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.preferences.PrefManager
import com.alrafen.sociabatt.utilities.SessionManager

class SplashScreenActivity : BaseActivity() {
    var session: SessionManager? = null
    var ALL_PERMISSIONS = 0
    var CheckNoPermission = false
    private val PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val splashHandler = Handler(Looper.getMainLooper())
    private var splashRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefManager = PrefManager()
        // Session manager
        session = SessionManager(applicationContext)

        // Branch order matters. A logged-in session wins over the first-launch flag, and the login
        // screen is the fallback.
        val toActivity = when {
            session!!.isLoggedIn -> {
                val packageName = this.javaClass.simpleName
                val PREF_KEY = packageName + "_1"
                val status = PrefManager.getInstance().checkAppStart(packageName)
                val PREF_TOPIC_NO_CHANGED = packageName + "_0"
                // The stored start status is compared with this class's simple name plus "_1" or
                // "_0". For example, "SplashScreenActivity_1" sends a logged-in user to
                // SplashTopicsActivity, and any other value sends them to MainActivity.
                if (status == PREF_KEY || status == PREF_TOPIC_NO_CHANGED) {
                    SplashTopicsActivity::class.java
                } else {
                    MainActivity::class.java
                }
            }
            prefManager.isFirstTimeLaunch -> {
                WelcomeActivity::class.java
            }
            else -> {
                SocialLoginActivity::class.java
            }
        }

        splashRunnable = Runnable {
            startActivity(Intent(this@SplashScreenActivity,toActivity))
            // Finishing removes the splash from the back stack, so back from the next screen does
            // not reopen it.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        splashRunnable?.let { splashHandler.postDelayed(it, AppConfig.SPLASH_TIME_OUT) }
    }

    override fun onPause() {
        // Removing the callback before pausing stops a background launch. onResume posts it again
        // with a fresh delay.
        splashRunnable?.let { splashHandler.removeCallbacks(it) }
        super.onPause()
    }
}
