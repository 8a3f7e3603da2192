/*
 * Checks whether a Date falls on the current day by the device's clock and time zone, using
 * Android's DateUtils.
 */
package com.welvetia.redmine.other

import java.util.Date

object DateUtils {

    @JvmStatic
    fun isToday(date: Date): Boolean = android.text.format.DateUtils.isToday(date.time)
}
