/*
 * Gathers stateless helpers used across the app: sharing and clipboard, theme and status-bar
 * colours, orientation locking, duration, date and file-size text, snackbar and toast messages,
 * opening links, widget refresh and vibration. The object declares no fields, so no call depends
 * on an earlier one. Several helpers branch on Build.VERSION.SDK_INT to pick a newer or older
 * platform call. The date helpers read and write yyyy-MM-dd text and show dd.MM.yyyy to the user.
 */
package com.welvetia.redmine.other

import android.app.Activity
import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.Surface
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.AttrRes
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.welvetia.redmine.R
import com.welvetia.redmine.other.analytics.AnalitycsTracker
import com.welvetia.redmine.other.extensions.md5
import com.welvetia.redmine.widget.WidgetIssues
import com.google.android.material.snackbar.Snackbar

import java.security.MessageDigest
import java.sql.Timestamp
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import kotlin.jvm.JvmStatic
import kotlin.math.ln
import kotlin.math.pow
import kotlin.text.Charsets

object Utils {

    private fun md5(input: String?): String {
        require(!input.isNullOrEmpty()) { "Input string must not be blank." }
        var res = ""
        try {
            val md = MessageDigest.getInstance("MD5")
            md.reset()
            md.update(input.toByteArray(charset = Charsets.UTF_8))
            val bytes = md.digest()
            val sb = StringBuilder()
            for (aByte in bytes) {
                // two lowercase hex digits per byte
                sb.append(Integer.toHexString((aByte.toInt() and 0xFF) or 0x100).substring(1, 3))
            }
            res = sb.toString()

        } catch (ignored: Exception) {
        }

        return res
    }

    fun shareApp(context: Context) {
        share(context, context.getString(R.string.share_description))
    }

    /**
     * Starts a chooser (no title) for a plain-text ACTION_SEND, then reports the share to
     * AnalitycsTracker after startActivity returns.
     */
    fun share(context: Context, text: String?) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        sendIntent.type = "text/plain"
        context.startActivity(Intent.createChooser(sendIntent, null))
        AnalitycsTracker.trackShare()
    }

    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Reads the colour from the context's current theme; typedValue.data is returned as is, so the
     * attribute must resolve to a colour and not to a reference.
     */
    fun getAttrColor(context: Context, @AttrRes resId: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(resId, typedValue, true)
        return typedValue.data
    }

    /**
     * Splits millis into wall-clock parts and drops whole days. For example, 3723000 gives
     * "01:02:03", while 90000000 (25 hours) gives "01:00:00" because hours are taken modulo 24.
     * The context is not read.
     */
    fun timeFormatted(context: Context?, millis: Long): String {
        val sec = millis / 1000 % 60
        val min = millis / 60000 % 60
        val hours = millis / 3600000 % 24

        return  String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, min, sec)
    }

    /**
     * A null window is ignored. Lollipop and above get a tinted status bar colour; KitKat gets the
     * translucent flag; older versions are left unchanged.
     */
    fun setTranslucentStatusBar(window: Window?) {
        if (window == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTranslucentStatusBarLollipop(window)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatusBarKiKat(window)
        }
    }

    /**
     * When disable is true, maps the display rotation to the matching fixed orientation, so the
     * screen stays as it is now. When it is false, UNSPECIFIED hands the choice back to the
     * system.
     */
    fun disableChangeOrientation(activity: Activity, disable: Boolean) {
        if (disable) {
            // lock the orientation to the current display rotation
            val display = activity.windowManager.defaultDisplay
            val rotation = display.rotation
            when (rotation) {
                Surface.ROTATION_90 -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_0 -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * From N on, the first entry of the locale list is used; older versions have only the single
     * configuration locale.
     */
    fun getCurrentLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            context.resources.configuration.locale
        }
    }

    /**
     * Scans every running service the ActivityManager reports (no limit) and matches by fully
     * qualified class name.
     */
    fun isServiceRunning(activity: Context, serviceClass: Class<*>): Boolean {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Keeps the RGB channels and scales alpha to 235/255 of its value. For example, opaque 255
     * becomes 235, and 128 becomes round(117.96) = 118.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getBadgeBackground(color: Int): Int {
        return Color.argb(
            Math.round(235f * Color.alpha(color) / 255f),
            Color.red(color),
            Color.green(color),
            Color.blue(color))
    }

    @JvmStatic
    fun getBitmapFromVectorDrawable(context: Context?, drawableId: Int): Bitmap {
        var drawable = ContextCompat.getDrawable(context!!, drawableId)!!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate()
        }

        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
            drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Any value below the unit, zero and negatives included, is returned as plain bytes. Otherwise
     * exp is the whole power of the unit, and it indexes the prefix string. For example, 1536
     * binary gives exp 1, then "Ki", then "1.5 KiB"; 1500 SI gives "1.5 kB". The decimal separator
     * follows the default locale.
     */
    fun convertByteFileSize(data: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024

        if (data < unit) return "$data B"

        val exp = (ln(data.toDouble()) / ln(unit.toDouble())).toInt()
        val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1].toString() + if (si) "" else "i"

        return String.format("%.1f %sB", data / unit.toDouble().pow(exp.toDouble()), pre)
    }

    private fun setTranslucentStatusBarLollipop(window: Window) {
        window.statusBarColor = window.context.resources.getColor(R.color.transparent_black_2)
    }

    private fun setTranslucentStatusBarKiKat(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    /**
     * Builds the avatar address from the MD5 extension of the email as given, asking for a
     * 200-pixel image. A null email yields null.
     */
    fun getUrlAvatarFromGravatar(email: String?): String? {
        return if (email != null) {
            "https://www.gravatar.com/avatar/" + email.md5() + "?s=200"
        } else {
            null
        }
    }

    fun getTimeStamp(): Long {
        return (Timestamp(System.currentTimeMillis())).time
    }

    /**
     * Reformats a yyyy-MM-dd string as dd.MM.yyyy, then swaps in the localized "today" text when
     * it equals today's date in the same format. If a ParseException occurs, the result stays
     * empty, so the today check cannot match.
     */
    fun getTimeTrackerFormat(context: Context, date: String?): String {
        var result = ""

        val curDate = java.util.Date()
        val calendar = Calendar.getInstance()
        curDate.time = calendar.timeInMillis

        try {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date)
            result = SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        try {

            if (result == SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(curDate)) {
                result = context.getString(R.string.profile_today)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Formats the current date first, then moves the same calendar back to day 1 of this month.
     * The array is therefore [today, first of month].
     */
    fun getDatePeriodCurrentMoth(): Array<String> {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val currentDate = java.util.Date()

        val calendar = GregorianCalendar.getInstance()
        calendar.time = currentDate
        val datefrom = calendar.time

        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE))
        val dateto = calendar.time

        return arrayOf<String>(sdf.format(datefrom), sdf.format(dateto))
    }

    /**
     * Month arithmetic on Date normalizes, so January minus one becomes December of the previous
     * year.
     */
    fun getDatePeriodPreviewMoth(): Array<String> {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val currentDate = java.util.Date()
        // From the 1st, so that the 29th-31st do not roll over into the current month
        currentDate.date = 1
        currentDate.month -= 1

        val calendar = GregorianCalendar.getInstance()
        calendar.time = currentDate
        // Takes the last day first and then the first day of that month from the same calendar.
        // The returned array is [last day, first day] of the previous month.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
        val dateto = calendar.time

        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE))
        val datefrom = calendar.time

        return arrayOf<String>(sdf.format(dateto), sdf.format(datefrom))
    }

    /**
     * Anchors a long snackbar to the activity's content root and paints its text white. Any
     * exception, such as a missing view, is swallowed, so no message appears.
     */
    fun showMessageSnackbar(context: Activity, @StringRes message: Int) {
        try {
            val snackbar = Snackbar.make(context.findViewById<android.view.View>(android.R.id.content)!!, message,
                    Snackbar.LENGTH_LONG)
            snackbar.setActionTextColor(context.resources.getColor(R.color.colorAccent))
            val sbView = snackbar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView?.setTextColor(Color.WHITE)
            snackbar.show()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Same as the resource variant. A null message throws inside the try, so nothing is shown.
     */
    fun showMessageSnackbar(context: Activity, message: String?) {
        try {
            val snackbar = Snackbar.make(context.findViewById<android.view.View>(android.R.id.content)!!, message!!,
                    Snackbar.LENGTH_LONG)
            snackbar.setActionTextColor(context.resources.getColor(R.color.colorAccent))
            val sbView = snackbar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView?.setTextColor(Color.WHITE)
            snackbar.show()
        } catch (ignored: Exception) {
        }
    }

    fun showToast(activity: Context?, message: String?) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    fun showToast(activity: Context?, @StringRes message: Int) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    fun openUrlInBrowser(context: Context, url: String?) {
        var urlCopy = url!!
        try {
            // strip leading and trailing spaces and control characters
            urlCopy = urlCopy.trim { it <= ' ' }

            if (urlCopy.startsWith("mailto:")) {
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(urlCopy))
                context.startActivity(intent)
            } else if (urlCopy.startsWith("tel:")) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(urlCopy))
                context.startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW)

                val generationUrl =
                    if (!urlCopy.startsWith("http://") && !urlCopy.startsWith("https://")) {
                        "https://$urlCopy"
                    } else {
                        urlCopy
                    }
                intent.data = Uri.parse(generationUrl)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns "1.0" when the package cannot be found or its versionName is null.
     */
    fun getAppVersion(context: Context): String? {
        var versionName = "1.0"

        try {
            versionName = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).versionName ?: versionName

        } catch (e: PackageManager.NameNotFoundException) {
        }

        return versionName
    }

    /**
     * Sends APPWIDGET_UPDATE straight to WidgetIssues with every id currently placed for that
     * provider, so all its instances redraw.
     */
    fun updateWidget(context: Activity) {
        val widget = Intent(context, WidgetIssues::class.java)
        widget.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName
        (context.application, WidgetIssues::class.java)))
        context.sendBroadcast(widget)
    }

    /**
     * Uses a one-shot effect at default amplitude on O and above, and the older duration call
     * below that.
     */
    fun onVibrate(context: Context) {
        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrate for 400 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v.vibrate(400)
        }
    }
}
