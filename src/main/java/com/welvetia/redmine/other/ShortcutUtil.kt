/*
 * Manages app launcher shortcuts through Android's shortcut APIs. create adds a dynamic shortcut,
 * isUsedShortcut looks for one by id and removeAllShortcuts clears them, each only on API level
 * N_MR1 or later and doing nothing below it. createOnHomeScreen instead asks the launcher to pin a
 * shortcut through the AndroidX compat layer, which carries its own support check.
 */
package com.welvetia.redmine.other

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

object ShortcutUtil {
    fun create(
        context: Context,
        id: String,
        name: String,
        icon: Int,
        intent: Intent?
    ) {
        // Below N_MR1 nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = context
                .getSystemService(ShortcutManager::class.java)

            // The icon is a bitmap rendered from the given vector drawable resource.
            val shortcutInfo = ShortcutInfo.Builder(context, id)
                .setShortLabel(name)
                .setIcon(
                    Icon.createWithBitmap(
                        Utils.getBitmapFromVectorDrawable(
                            context,
                            icon
                        )
                    )
                )
                .setIntent(intent!!)
                .build()

            // A shortcut whose id already exists is updated rather than added twice; if the
            // service is unavailable nothing happens.
            shortcutManager?.addDynamicShortcuts(listOf(shortcutInfo))
        }
    }

    @Suppress("unused")
    fun createOnHomeScreen(
        context: Context,
        id: String,
        name: String?,
        icon: Int,
        intent: Intent
    ) {
        // Does nothing when the launcher cannot pin shortcuts; the label falls back to "Shortcut"
        // and the icon is set only when the bitmap could be made.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            val shortcutIcon =
                Utils.getBitmapFromVectorDrawable(context, icon)

            val shortcutInfo = ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(name ?: "Shortcut")
                .setIntent(intent)
                .apply { shortcutIcon?.let { setIcon(IconCompat.createWithBitmap(it)) } }
                .build()

            // With a null callback the app gets no notice when the user accepts the pin.
            ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, null)
        }
    }

    @Suppress("unused")
    fun isUsedShortcut(context: Context, id: String): Boolean {
        var isUsed = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = context
                .getSystemService(ShortcutManager::class.java)

            // Only dynamic shortcuts are searched, and below N_MR1 the result stays false.
            shortcutManager?.dynamicShortcuts?.forEach {
                if (it.id == id) {
                    isUsed = true
                }
            }
        }

        return isUsed
    }

    fun removeAllShortcuts(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = context
                .getSystemService(ShortcutManager::class.java)
            // Removes only dynamic shortcuts; pinned shortcuts stay on the home screen.
            shortcutManager?.removeAllDynamicShortcuts()
        }
    }
}
