package com.welvetia.redmine.other

import android.view.View

private const val APPEARING_DURATION = 300L

/**
 * Fades the view in from transparent, then runs onEnd (the profile tab starts its charts there).
 */
fun animateViewAppearing(view: View, onEnd: (() -> Unit)? = null) {
    view.alpha = 0f
    view.animate().alpha(1f).setDuration(APPEARING_DURATION).withEndAction { onEnd?.invoke() }.start()
}

fun View.animateViewAppearing() = animateViewAppearing(this, null)
