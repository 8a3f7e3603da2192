/*
 * Stand-in for com.amulyakhare:textdrawable (see TextDrawable): picks a colour from a palette by a key, the same
 * one for equal keys.
 */
package com.amulyakhare.textdrawable.util

import android.graphics.Color

class ColorGenerator private constructor(private val colors: List<Int>) {

    fun getColor(key: Any): Int = colors[Math.floorMod(key.hashCode(), colors.size)]

    companion object {
        @JvmField
        val DEFAULT = ColorGenerator(
            listOf("#e57373", "#f06292", "#ba68c8", "#9575cd", "#7986cb", "#64b5f6", "#4db6ac", "#81c784", "#ffb74d", "#a1887f")
                .map(Color::parseColor)
        )

        @JvmField
        val MATERIAL = ColorGenerator(
            listOf("#f44336", "#e91e63", "#9c27b0", "#673ab7", "#3f51b5", "#2196f3", "#03a9f4", "#00bcd4", "#009688",
                "#4caf50", "#8bc34a", "#ff9800", "#ff5722", "#795548", "#607d8b").map(Color::parseColor)
        )
    }
}
