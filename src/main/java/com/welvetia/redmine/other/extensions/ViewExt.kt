/*
 * Stateless view helpers used across the screens: visibility toggles, listeners cut down to the
 * one value callers use, outlined backgrounds, tinted or inverted icons, a top margin, a
 * transparent status bar, keyboard hiding and dp-to-px conversion. Both px and shape read the
 * screen density through App.instance, so they need the application object to exist.
 */
package com.welvetia.redmine.other.extensions

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.welvetia.redmine.app.App
import java.io.File

/** gone(true) hides the view (GONE), gone(false) shows it. */
fun View.gone(isGone: Boolean) {
    visibility = if (isGone) View.GONE else View.VISIBLE
}

/** visible(true) shows the view, visible(false) hides it (GONE). */
fun View.visible(isVisible: Boolean) = gone(!isVisible)

fun RecyclerView.addDivider() {
    // Each call adds one more decoration, so calling it twice on the same list draws doubled
    // dividers.
    addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
}

/** A rounded outline in the given colour behind the view, as for tags. */
fun View.shape(color: Int) {
    // This replaces any background the view had, using 4 dp corners and a 1 dp stroke; px
    // truncates, so at density 1.5 the radius is 6 px and the stroke 1 px.
    background = GradientDrawable().apply {
        cornerRadius = 4.px.toFloat()
        setStroke(1.px, color)
        setColor(Color.TRANSPARENT)
    }
}

fun EditText.onChange(action: (String) -> Unit) {
    // Every call adds another watcher and never replaces one. The action gets the whole text after
    // each change, including changes made by setText, and gets "" when the editable is null.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s?.toString().orEmpty())
    })
}

fun SeekBar.onChange(action: (Int) -> Unit) {
    // This replaces any earlier listener on the bar. The action runs for user drags and for
    // programmatic progress changes alike, since fromUser is ignored.
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = action(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    })
}

/**
 * Nothing happens when the layout params carry no margins. Assigning layoutParams back makes the
 * view lay out again with the new margin.
 */
fun View.setMarginTop(margin: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.topMargin = margin
        layoutParams = it
    }
}

/** Shows the drawable tinted with the colour. */
fun ImageView.colorIcon(color: Int, @DrawableRes drawable: Int) {
    setImageDrawable(drawable.drawable(color))
}

fun ImageView.colorIconRes(@ColorRes color: Int, @DrawableRes drawable: Int) {
    // Resolves the colour resource through the view's own context before tinting.
    colorIcon(ContextCompat.getColor(context, color), drawable)
}

/** The drawable with its colours inverted. */
fun Resources.inverseDrawableColor(@DrawableRes drawable: Int): Drawable? =
    ResourcesCompat.getDrawable(this, drawable, null)?.mutate()?.apply {
        colorFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f
        )))
    }

fun Activity.makeStatusBarTransparent() {
    // Below Lollipop nothing changes. The layout flags let the content start at the top of the
    // screen, under the now transparent status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}

/** dp to px. */
val Int.px: Int
    get() = (this * App.instance.resources.displayMetrics.density).toInt()

fun File.getSizeInKb(): Double = sizeInKb

/**
 * Uses this view's window token; the activity only supplies the input method service.
 */
fun View.hideKeyboard(activity: Activity) {
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}
