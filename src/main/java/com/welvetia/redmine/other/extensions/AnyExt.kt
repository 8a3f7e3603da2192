/*
 * Collects app-wide helpers as top-level functions and extensions: tagged logging, a try/catch
 * wrapper, span builders for styled text, Gson parsing, letter-avatar drawables, resource and
 * theme lookups, attachment and file-size helpers, project-tree building, and server URL and
 * API-key helpers. Many of them read App.instance for context and resources, or App.preference for
 * the server URL and API key, at call time. Each span builder wraps all of its text in one span.
 * The plus operators join styled pieces and keep their spans.
 */
package com.welvetia.redmine.other.extensions

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.chad.library.adapter.base.entity.node.BaseNode
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.domain.dto.projects.Project
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

/*** Extensions for the entire application
 *
 */


/*** Simple Logging
 * Example: logE("My Message: Cats are the best!") (Will log an error message)
 */
fun Any.logE(message: String) {
    // The tag is the simple name of the receiver's runtime class, so calls made inside an object
    // are logged under that class's name.
    Log.e(javaClass.simpleName, message)
}

/**
 * logD, logV and logW are expression bodies, so they return the Int from Log, while logE and logI
 * return Unit.
 */
fun Any.logD(message: String) =
        Log.d(javaClass.simpleName, message)

fun Any.logV(message: String) =
        Log.v(javaClass.simpleName, message)

fun Any.logW(message: String) =
        Log.w(javaClass.simpleName, message)

fun Any.logI(message: String) {
    Log.i(javaClass.simpleName, message)
}


/*** Make try/catch/finally blocks easy to use.
 * Example:
 * tryCatch(
 *   tryBlock = { "not a double".toDouble() },
 *   catchBlock = { e -> searchForHelp(e) },
 *   finalBlock = { finish() }
 * )
 */
fun Any.tryCatch(tryBlock: () -> Unit,
                 catchBlock: ((Throwable) -> Unit)? = null,
                 finalBlock: (() -> Unit)? = null) {
    try {
        tryBlock()
    } catch (e: Exception) {
        catchBlock?.invoke(e)
    } finally {
        finalBlock?.invoke()
    }
}

/*** SpannableString ***/

// Usage: spannable { bold(color(Color.BLACK, "string")) + color(..., "string 2")... }
fun spannable(func: () -> SpannableString): SpannableString {
    return func()
}

// Creates a span with given CharSequence (either String or SpannableString) and span type
private fun span(s: CharSequence, o: Any): SpannableString {
    // A String is wrapped in a new SpannableString. A SpannableString is reused and changed in
    // place, so bold(color(c, "a")) stacks both spans on one object. Any other CharSequence, such
    // as a SpannedString or a StringBuilder, becomes empty text.
    val ss = (s as? String)?.let{ SpannableString(s) } ?: s as? SpannableString ?: SpannableString("")
    // With EXCLUSIVE_EXCLUSIVE, text inserted later at either edge does not take on the style.
    ss.setSpan(o, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return ss
}

// SpannableString plus string operator override
operator fun SpannableString.plus(s: SpannableString): SpannableString {
    // TextUtils.concat keeps the spans of Spanned parts, and wrapping its result gives a new
    // object, so neither operand is changed.
    return SpannableString(TextUtils.concat(this, s))
}

operator fun SpannableString.plus(s: String): SpannableString {
    return SpannableString(TextUtils.concat(this, s))
}

fun bold(s: CharSequence) = span(s, StyleSpan(Typeface.BOLD))

/** Shows the text bold or in the regular weight. */
fun android.widget.TextView.bold(isBold: Boolean) {
    // The new typeface is derived from the current one, so the family is kept. Passing false sets
    // NORMAL, which also drops any italic style.
    setTypeface(Typeface.create(typeface, if (isBold) Typeface.BOLD else Typeface.NORMAL))
}

fun italic(s: CharSequence) = span(s, StyleSpan(Typeface.ITALIC))

fun underline(s: CharSequence) = span(s, UnderlineSpan())

fun strike(s: CharSequence) = span(s, StrikethroughSpan())

fun sup(s: CharSequence) = span(s, SuperscriptSpan())

fun sub(s: CharSequence) = span(s, SubscriptSpan())

/**
 * The size is a multiplier of the current text size, for example 1.5f for 150%.
 */
fun size(size: Float, s: CharSequence) = span(s, RelativeSizeSpan(size))

fun color(color: Int, s: CharSequence) = span(s, ForegroundColorSpan(color))

fun background(color: Int, s: CharSequence) = span(s, BackgroundColorSpan(color))

fun url(url: String, s: CharSequence) = span(s, URLSpan(url))


/**
 * Parse utils
 */
inline fun <reified T> Any?.listOfType(): List<T> {
    val itemsList = mutableListOf<T>()
    // Every branch yields itemsList, so the result is empty for null, for non-ArrayList
    // collections and for any other type.
    val items = when (this) {
        is ArrayList<*> -> {
            for (item in this) {
                if (item is T) {
                    (itemsList as ArrayList<T>).add(item)
                }
            }
            itemsList
        }
        is String -> {
            // The split is on exactly ", ". With T as String, "a, b,c" gives ["a", "b,c"], and
            // with any other T nothing matches.
            for (item in split(", ")) {
                if (item is T) {
                    (itemsList as ArrayList<T>).add(item)
                }
            }
            itemsList
        }
        else -> {
            itemsList
        }
    }
    return items
}

/**
 * Parse utils
 */
fun String?.clean(): String {
    // Keeps only ASCII letters, digits and spaces, so "Bug #12!" becomes "Bug 12". A null receiver
    // becomes "null" through toString.
    val pattern = "[^A-Za-z0-9 ]".toRegex()
    return pattern.replace(this.toString(), "")
}

inline fun <reified T> parse(json: String?): T {
    // T::class.java erases type arguments, so parse suits plain classes. Generic targets such as
    // lists need parseList with a full Type.
    val gson = Gson()
    return gson.fromJson<T>(json, T::class.java)
}

fun <T> parseList(json: String?, typeToken: Type): T {
    // typeToken carries the full generic type, for example from a Gson TypeToken. T is not checked
    // against it.
    return GsonBuilder().create().fromJson<T>(json, typeToken)
}

/**
 * Text drawable utils
 */
fun String.toDrawable(): Drawable {
    // The colour comes from the whole string, so equal strings always get the same colour. Only
    // the first character is drawn, in upper case. An empty string throws from substring.
    val generator = ColorGenerator.MATERIAL
    val builder: TextDrawable.IShapeBuilder = TextDrawable.builder()
        .beginConfig()
        .textColor(Color.WHITE)
        .useFont(Typeface.DEFAULT)
        .bold()
        .toUpperCase()
        .endConfig()
    return builder.buildRound(substring(0, 1), generator.getColor(this))
}

fun String.toBitmap(w: Int, h: Int): Bitmap {
    val generator: ColorGenerator = ColorGenerator.MATERIAL
    val builder: TextDrawable.IShapeBuilder = TextDrawable.builder()
            .beginConfig()
            .textColor(Color.WHITE)
            .useFont(Typeface.DEFAULT)
            .bold()
            .toUpperCase()
            .endConfig()
    // androidx toBitmap renders the round drawable at exactly w by h pixels.
    return builder.buildRound(substring(0, 1), generator.getColor(this)).toBitmap(w, h)
}

fun String?.toColor(): Int {
    val generator = ColorGenerator.DEFAULT
    // This uses the DEFAULT palette rather than the MATERIAL palette of toDrawable, so the same
    // text can get a different colour. A null receiver takes the colour of "default".
    return generator.getColor(this ?: "default")
}

/**
 * Extension method to draw custom icons for the swipe gesture.
 */
fun Canvas.drawSwipeIcon(icon: Int, tint: Int, background: Int, view: View) {
    // drawPaint fills the whole canvas with the background colour resource. The icon is drawn at x
    // = 80, and its y is half the view height minus the bitmap height, plus 6.px. For example, a
    // view 200 high and a 48-high bitmap gives 52 + 6.px.
    Paint().apply {
        color = ContextCompat.getColor(App.instance, background)
        drawPaint(this)
        icon.bitmap(tint)?.run {
            drawBitmap(this, 80f, (view.height / 2 - height).toFloat() + 6.px, this@apply)
        }
    }
}

/**
 * The receiver is used as a string resource id.
 */
fun Int.string(): String = App.instance.getString(this)

fun Any.baseUrl(): String {
    // A trailing slash is added when missing, so "host/api" becomes "host/api/", and relative
    // paths can be appended directly.
    val url = App.preference.URL ?: ""
    return if (!url.endsWith("/")) "$url/" else url
}

fun Any.isEaseRedmineServer() = baseUrl().contains("easyproject.com")

fun String.extension(): String {
    // Takes the text after the last dot, so "report.final.pdf" gives "pdf". More than 8 characters
    // gives "unknown", and a name with no dot gives "file".
    return if (contains(".")) substring(lastIndexOf(".") + 1).let { ext ->
        if (ext.length > 8) "unknown"
        else ext
    } else "file"
}

fun Attachment.extension(): String? {
    // The order is contentType, then thumbnailUrl, then contentUrl. For a MIME type the subtype is
    // taken, so "image/png" gives "png", and a value with no slash is returned whole.
    return when {
        contentType != null -> contentType!!.substring(contentType!!.lastIndexOf("/") + 1, contentType!!.length)
        thumbnailUrl != null -> thumbnailUrl!!.extension()
        contentUrl != null -> contentUrl!!.extension()
        else -> null
    }
}

/** The attachment's size for display, e.g. "1.2 kB". */
val Attachment.fileSizeFormatted: String
    get() = com.welvetia.redmine.other.Utils.convertByteFileSize(filesize ?: 0, true)

/**
 * Loads a drawable resource as a bitmap, tinting vector drawables with the given color resource.
 */
fun Int.bitmap(color: Int): Bitmap? {
    // Returns null when the resource is missing, is neither a bitmap nor a vector, or throws while
    // drawing.
    var bitmap: Bitmap? = null
    try {
        val drawable = ContextCompat.getDrawable(App.instance, this) ?: return null
        // A BitmapDrawable's own bitmap is returned untinted.
        if (drawable is BitmapDrawable) {
            bitmap = drawable.bitmap
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable is VectorDrawable
                || drawable is VectorDrawableCompat) {
            // A vector is drawn at its intrinsic size. SRC_IN keeps its shape and fills it with
            // the colour resolved from the colour resource.
            val result = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            drawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(App.instance, color), PorterDuff.Mode.SRC_IN))
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap = result
        }
    } catch (e: Exception) {
        // resource could not be turned into a bitmap
    }
    return bitmap
}

/**
 * Unlike bitmap(), this uses color directly as a colour int. It throws on `!!` when the resource
 * is not found.
 */
fun Int.drawable(color: Int): Drawable {
    val drawable = ContextCompat.getDrawable(App.instance, this)
    drawable?.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
    return drawable!!
}

/**
 * A first pass maps each id to its project. A second pass links each project to its parent, when
 * the parent is in the list, and sets level to the parent's level plus 1. That level is read when
 * the child is visited, so for [A, B under A, C under B] the levels count up in order.
 */
fun List<Project>?.flatTreeList(): List<BaseNode> {
    val map: MutableMap<Int?, Project> = HashMap()
    this?.forEach {
        val id = it.id
        map[id] = it
    }
    this?.forEach { project ->
        val parent: Project? = project.parent
        if (parent != null) {
            val parentFinal = map[parent.id]
            if (parentFinal != null) {
                project.level = parentFinal.level + 1
                project.parentProject = parentFinal
                parentFinal.addChild(project)
                map[parent.id] = parentFinal
                map[project.id] = project
            }
        }
    }
    val fResult = arrayListOf<BaseNode>()
    this?.forEach { project ->
        val parent: Project? = project.parent
        // Only projects with no parent become roots. A project whose parent is absent from the
        // list is neither a root nor attached, so it is left out of the result.
        if (parent == null) {
            fResult.add(map[project.id]!!.also { it.isExpanded = false })
        }
    }
    return fResult
}

@ColorInt
fun Int.colorByTheme(): Int {
    // The attribute is resolved against the application theme, not an activity theme. data holds
    // the colour int when the attribute resolves to a colour.
    val typedValue = TypedValue()
    App.instance.theme.resolveAttribute(this, typedValue, true)
    return typedValue.data
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@ColorInt
fun Context.colorAttr(
        @AttrRes attrColor: Int,
        typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true
): Int {
    // A caller can pass in a TypedValue to reuse it across lookups.
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}

fun Any.emptyString() = ""

fun Any.randomColor(): Int {
    // nextInt(255) gives 0 to 254 for each channel, and alpha is always fully opaque.
    val rnd = Random()
    return Color.argb(255, rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255))
}

/**
 * The pattern gives local time as year, month, day, an underscore, then hour, minute and second,
 * which sorts in time order.
 */
fun Any.timeStamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().time)

/**
 * Gets the number of bytes
 *
 * @return the number of bytes
 */
val File.size: Double
    get() {
        // A missing file counts as 0 bytes, so every larger unit is 0 as well.
        return if(!exists()) 0.0 else length().toDouble()
    }
/**
 * Gets the number of kilo bytes
 *
 * @return the number of kilo bytes
 */
val File.sizeInKb: Double
    get() {
        // Units are binary, with each step dividing the previous one by 1024, so 1536 bytes gives
        // 1.5.
        return size / 1024
    }
/**
 * Gets the number of mega bytes
 *
 * @return the number of mega bytes
 */
val File.sizeInMb: Double
    get() {
        return sizeInKb / 1024
    }
/**
 * Gets the number of giga bytes
 *
 * @return the number of giga bytes
 */
val File.sizeInGb: Double
    get() {
        return sizeInMb / 1024
    }
/**
 * Gets the number of tera bytes
 *
 * @return the number of tera bytes
 */
val File.sizeInTb: Double
    get() {
        return sizeInGb / 1024
    }

fun String?.toAuthKey(): String {
    val key = App.preference.apiKey
    // Appends "?key=" and the stored API key, so "a/b.json" becomes "a/b.json?key=K". With no key
    // the string is returned unchanged, and a null receiver becomes "null".
    return if (!key.isNullOrEmpty()) "$this?key=$key" else this.toString()
}

/**
 * Gives the 32-character lowercase hex MD5 digest of the string's UTF-8 bytes.
 */
fun String.md5(): String =
        MessageDigest.getInstance("MD5").digest(this.toByteArray(StandardCharsets.UTF_8))!!.toHex()

@Throws(IOException::class)
fun ByteArray.toHex(): String =
        this.joinToString(separator = "") { String.format("%02x", it) }

/** Call forms of the extensions above, as the mappers and presenters write them. */
@JvmName("stringOf")
fun string(@StringRes id: Int): String = id.string()

/**
 * string(id) and the Int.string() extension would both compile to the same JVM signature, as would
 * clean(value) and String?.clean(), so JvmName gives these call forms distinct names.
 */
@JvmName("cleanOf")
fun clean(value: String?): String = value.clean()
