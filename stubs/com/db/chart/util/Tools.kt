/*
 * Stand-in for williamchart 2.x's com.db.chart API (see Animation).
 */
package com.db.chart.util

import android.content.res.Resources

object Tools {
    @JvmStatic
    fun fromDpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
