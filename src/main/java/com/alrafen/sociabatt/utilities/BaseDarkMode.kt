package com.alrafen.sociabatt.utilities

import androidx.appcompat.app.AppCompatDelegate

/**
 * Applies the saved theme choice as the app-wide default night mode.
 */
object BaseDarkMode {

    fun setDarkMode(isDark: Boolean) {
        if (isDark) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * Takes the value kept by SessionManager.setDarkTheme: -1 follows the system (first row of the
     * Settings theme dialog, also the default), 1 light and 2 dark (the dialog's rows 1 and 2).
     * These are AppCompatDelegate's own night-mode values; anything else follows the system.
     */
    fun setDarkMode(isDark: Int) {
        when (isDark) {
            AppCompatDelegate.MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            AppCompatDelegate.MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
