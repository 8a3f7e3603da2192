/*
 * Stand-in for williamchart 2.x's com.db.chart API (see Animation): the view of a chart's tooltip. The app makes
 * one and colours it, and sets it on no chart.
 */
package com.db.chart.tooltip

import android.content.Context
import android.widget.FrameLayout

class Tooltip(context: Context?) : FrameLayout(context!!)
