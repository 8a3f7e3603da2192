/*
 * Android Context helpers for color lookup, a connectivity check, opening web links, showing
 * toasts and turning dimension resources into pixel and density-independent values.
 */
package com.welvetia.redmine.other.extensions

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat

fun Context.getColorCompat(resourceId: Int) =
    ContextCompat.getColor(this, resourceId)

fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = cm.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
}

fun Context.openLink(link: String?) {
    if (!link.isNullOrEmpty()) {
        val url = if (!link.startsWith("http://") && !link.startsWith("https://"))
            "https://$link"
        else link

        val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The activity starts only when some installed app can handle the view intent, which
        // avoids the exception startActivity raises when none can.
        if (openIntent.resolveActivity(packageManager) != null)
            startActivity(openIntent)
    }
}

fun Context.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

fun Context.toast(message: Int, duration: Int = Toast.LENGTH_SHORT) {
    toast(getString(message), duration)
}

fun Context.px(dimen: Int) = resources.getDimension(dimen).toInt()

/**
 * px truncates to whole pixels before dividing, so a 15.5px dimension at density 2.0 gives 15 /
 * 2.0 = 7.5.
 */
fun Context.dp(dimen: Int) = px(dimen) / resources.displayMetrics.density
