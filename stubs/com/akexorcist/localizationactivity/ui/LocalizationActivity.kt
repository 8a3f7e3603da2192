/*
 * Stand-in for com.akexorcist:localization (see LanguageSetting): an AppCompatActivity that shows itself in the
 * chosen language, and comes back in the new one when the language changes.
 */
package com.akexorcist.localizationactivity.ui

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.akexorcist.localizationactivity.core.LanguageSetting
import java.util.Locale

abstract class LocalizationActivity : AppCompatActivity() {

    private var shownLanguage: Locale? = null

    override fun attachBaseContext(newBase: Context) {
        shownLanguage = LanguageSetting.getLanguage(newBase)
        super.attachBaseContext(LanguageSetting.applyLanguage(newBase))
    }

    /** An activity that was behind the one where the language changed is made anew in the new language. */
    override fun onResume() {
        super.onResume()
        if (shownLanguage != LanguageSetting.getLanguage(this)) recreate()
    }

    /** Chooses the language, for example "de", for every screen, and shows this one in it. */
    fun setLanguage(language: String) {
        LanguageSetting.setLanguage(this, Locale(language))
        recreate()
    }
}
