/*
 * Stand-in for com.akexorcist:localization (see LanguageSetting): gives the application's contexts the chosen
 * language.
 */
package com.akexorcist.localizationactivity.core

import android.content.Context
import android.content.res.Configuration

class LocalizationApplicationDelegate {

    fun attachBaseContext(context: Context): Context = LanguageSetting.applyLanguage(context)

    fun getApplicationContext(applicationContext: Context): Context = LanguageSetting.applyLanguage(applicationContext)

    /** A system change of configuration puts the system's locale back on the resources: set the chosen one again. */
    @Suppress("DEPRECATION")
    fun onConfigurationChanged(context: Context) {
        val locale = LanguageSetting.getLanguage(context)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
