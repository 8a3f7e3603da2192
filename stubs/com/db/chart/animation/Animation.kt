/*
 * Stand-in for williamchart 2.x's com.db.chart API (the served williamchart has another layout): the animation
 * with which a chart shows its data, the bars growing from nothing to their values.
 */
package com.db.chart.animation

import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator

class Animation {

    /** Calls update with the shown share of the values, from 0 to 1. */
    internal fun play(update: (Float) -> Unit) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            interpolator = DecelerateInterpolator()
            addUpdateListener { update(it.animatedValue as Float) }
            start()
        }
    }
}
