/*
 * Stand-in for williamchart 2.x's com.db.chart API (see Animation): where the labels of an axis go.
 */
package com.db.chart.renderer

abstract class AxisRenderer {
    enum class LabelPosition { NONE, OUTSIDE }
}
