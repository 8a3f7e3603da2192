/*
 * Applies and switches the light or dark theme stored under the pref_app_theme preference.
 * updateTheme reads the stored id, sets the matching style and tints the status bar from that
 * style's colorPrimaryDark; since setTheme affects only views inflated afterwards, it belongs
 * before the activity builds its layout. changeTheme saves a new id and restarts the app's launch
 * activity so the whole UI is rebuilt under it.
 */
package com.welvetia.redmine.other

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.WindowManager
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App

object ThemeUtils {
    const val THEME_LIGHT = 0
    const val THEME_DARK = 1

    /**
     * Update application UI theme depending on user settings
     */
    fun updateTheme(activity: Activity) {
        val themeId = App.preference.getInt("pref_app_theme")

        // A stored value other than 0 or 1 sets no style, leaving the activity's existing theme.
        when (themeId) {
            THEME_LIGHT -> {
                activity.setTheme(R.style.AppTheme)
            }
            THEME_DARK -> {
                activity.setTheme(R.style.DarkTheme)
            }
        }

        // change the statusbar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Read after setTheme so the color comes from the theme just applied.
            val color = Utils.getAttrColor(activity, R.attr.colorPrimaryDark)
            activity.window.statusBarColor = color
        }
    }

    /**
     * Change application theme and relaunch the app's launch activity
     */
    fun changeTheme(activity: Activity, theme: Int) {
        App.preference.putInt("pref_app_theme", theme)
        updateTheme(activity)

        val intent = activity.baseContext.packageManager
            .getLaunchIntentForPackage(activity.baseContext.packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }

        // The launch activity is started with CLEAR_TOP and this one finished, so the screens are
        // recreated under the new theme.
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Exposed as a static getter for Java callers; the preference is read again on every access.
     */
    @JvmStatic
    val currentTheme: Int
        get() = App.preference.getInt("pref_app_theme")
}
