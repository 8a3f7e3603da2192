/*
 * Stand-in for williamchart 2.x's com.db.chart API (see Animation): the data of a bar chart, a set of labelled
 * bars.
 */
package com.db.chart.model

import android.graphics.Color

class Bar(val label: String, val value: Float) {
    var color: Int = Color.BLACK
}

abstract class ChartSet {
    val entries = ArrayList<Bar>()

    fun getEntry(index: Int): Bar = entries[index]
}

class BarSet : ChartSet() {
    internal var gradientColors: IntArray? = null
    internal var gradientPositions: FloatArray? = null

    fun addBar(bar: Bar) {
        entries.add(bar)
    }

    /** Fills every bar with this gradient, from the base of the bars to the top value, in place of its colour. */
    fun setGradientColor(colors: IntArray, positions: FloatArray) {
        gradientColors = colors
        gradientPositions = positions
    }
}
