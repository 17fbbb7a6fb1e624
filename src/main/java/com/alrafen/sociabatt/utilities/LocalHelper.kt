package com.alrafen.sociabatt.utilities

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * Applies the app language ("fr", "en", "ar", or any device language code) to a context.
 */
object LocalHelper {

    /**
     * Used by the Application before anything else runs.
     */
    fun onAttach(context: Context, language: String): Context {
        return setLocale(context, language)
    }

    /**
     * "dv" and "lanDevice" (the device-language choices kept under "keyLan") use the system
     * locale. Only resources follow the language; the JVM default locale is left alone. The
     * returned context carries the new configuration; the given one is updated too.
     */
    fun setLocale(context: Context, language: String): Context {
        val locale = if (language == "dv" || language == "lanDevice" || language == "") {
            ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0) ?: Locale.getDefault()
        } else {
            Locale(language)
        }

        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context.createConfigurationContext(configuration)
        } else {
            context
        }
    }
}
