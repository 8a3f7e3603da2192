/*
 * Stand-in for com.akexorcist:localization (not served here): keeps the language that the user chose, and the
 * default one used until a choice is made, and puts that language on a context.
 */
package com.akexorcist.localizationactivity.core

import android.content.Context
import android.content.res.Configuration
import androidx.core.os.ConfigurationCompat
import java.util.Locale

object LanguageSetting {

    private const val PREFERENCES = "localization"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_DEFAULT_LANGUAGE = "default_language"

    @JvmStatic
    fun setDefaultLanguage(context: Context, locale: Locale) {
        preferences(context).edit().putString(KEY_DEFAULT_LANGUAGE, locale.toLanguageTag()).apply()
    }

    @JvmStatic
    fun setLanguage(context: Context, locale: Locale) {
        preferences(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply()
    }

    /** The chosen language, else the default one, else the system's. */
    @JvmStatic
    fun getLanguage(context: Context): Locale {
        val preferences = preferences(context)
        val tag = preferences.getString(KEY_LANGUAGE, null) ?: preferences.getString(KEY_DEFAULT_LANGUAGE, null)
        return tag?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
    }

    /**
     * The context itself when it already has the language, else a copy of it with the language. A chosen language
     * also becomes the JVM's default, for the formats that take no locale.
     */
    internal fun applyLanguage(context: Context): Context {
        val locale = getLanguage(context)
        if (preferences(context).contains(KEY_LANGUAGE)) Locale.setDefault(locale)
        if (ConfigurationCompat.getLocales(context.resources.configuration)[0] == locale) return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
