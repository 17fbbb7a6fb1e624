/*
 * Applies the user's stored settings before each activity is built. attachBaseContext wraps the
 * incoming context with the stored language through LocalHelper. onCreate then sets the stored
 * dark mode value and the locale again before calling super. Finally it reloads the manifest
 * label, so the title is looked up after the locale is set.
 */
package com.alrafen.sociabatt.view

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.alrafen.sociabatt.utilities.BaseDarkMode
import com.alrafen.sociabatt.utilities.LocalHelper
import com.alrafen.sociabatt.utilities.SessionManager

open class BaseActivity : AppCompatActivity() {
    protected var sessionUser: SessionManager? = null
    protected var isDark = 0

    @JvmName("sessionUserOf")
    protected fun getSessionUser(): SessionManager? = sessionUser

    override fun onCreate(savedInstanceState: Bundle?) {
        sessionUser = SessionManager(this)
        isDark = sessionUser!!.isDarkTheme
        BaseDarkMode.setDarkMode(isDark)
        LocalHelper.setLocale(this, sessionUser!!.userLanguage)
        super.onCreate(savedInstanceState)
        resetTitles()
    }

    override fun attachBaseContext(base: Context) {
        // A new SessionManager is built here because attachBaseContext runs before onCreate, when
        // sessionUser is still null.
        val session = SessionManager(base)
        super.attachBaseContext(LocalHelper.setLocale(base, session.userLanguage))
    }

    protected fun resetTitles() {
        try {
            val info = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            // A labelRes of 0 means the activity declares no label resource, so the current title
            // is kept.
            if (info.labelRes != 0) {
                setTitle(info.labelRes)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }
}
