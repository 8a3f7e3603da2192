/*
 * Turns numbers, money, percentages, dates and durations into display strings, and parses date
 * strings into epoch milliseconds or Date objects. toDate and toDateTime parse in UTC and fall
 * back to the current time when parsing fails, while the dateFormatted string variants return an
 * empty string instead. The top-level functions at the end forward to the extensions under their
 * own JVM names.
 */
package com.welvetia.redmine.other.extensions

import android.annotation.SuppressLint
import android.text.format.DateUtils
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Uses French formatting conventions; a null value gives an empty string, and a non-empty currency
 * code replaces the locale's currency.
 */
fun Double?.price(currency: String?) = if (this == null) "" else NumberFormat.getCurrencyInstance(Locale.FRANCE).apply {
    if (!currency.isNullOrEmpty()) this.currency = Currency.getInstance(currency)
}.format(this)


fun Double.percent() = NumberFormat.getPercentInstance().apply {
    // Values below 0.1 get at least two decimals so small shares keep detail, e.g. 0.0123 prints
    // as 1.23 percent instead of 1.
    if (this@percent < 0.1) minimumFractionDigits = 2
}.format(this)!!


/**
 * Parsing goes through toDate, so an unparseable string is shown relative to now; minResolution
 * sets the smallest unit reported, days by default.
 */
fun String?.dateRelative(format: String, minResolution: Long = DateUtils.DAY_IN_MILLIS) =
    DateUtils.getRelativeTimeSpanString(toDate(format), System.currentTimeMillis(), minResolution, DateUtils.FORMAT_ABBREV_RELATIVE).toString()

@SuppressLint("SimpleDateFormat")
fun String?.toDate(format: String) = SimpleDateFormat(format, Locale.getDefault()).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}.let {
    try {
        it.parse(this).time
    } catch (e: Exception) {
        Date().time
    }!!
}

@SuppressLint("SimpleDateFormat")
fun String?.toDateTime(format: String) = SimpleDateFormat(format, Locale.getDefault())
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .let {
        try {
            it.parse(this)
        } catch (e: Exception) {
            Calendar.getInstance().time
        }!!
    }

@SuppressLint("SimpleDateFormat")
fun String?.dateFormatted(format: String?): String {
    return if (!isNullOrEmpty()) {
        // Input must match this fixed pattern with a literal Z; this parser keeps the device
        // default time zone, unlike toDate and toDateTime.
        val fromFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        val toFormat = SimpleDateFormat(format, Locale.getDefault())
        try {
            val date = fromFormat.parse(this!!)
            toFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            ""
        }
    } else ""
}

@SuppressLint("SimpleDateFormat")
fun Date.dateFormatted(format: String = "dd.MM.yyyy"): String {
    var dataFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(this)
    // Falls back to "dd.MM.yyyy" when the requested format is invalid
    tryCatch({
        dataFormat = SimpleDateFormat(format, Locale.ENGLISH).format(this)
    })
    return dataFormat
}

@SuppressLint("SimpleDateFormat")
fun String?.dateFormatted(fromFormat: String, toFormat: String): String {
    return if (!isNullOrEmpty()) {
        val from = SimpleDateFormat(fromFormat, Locale.ENGLISH)
        val to = SimpleDateFormat(toFormat, Locale.getDefault())
        try {
            val date = from.parse(this!!)
            to.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    } else ""
}

/**
 * Each unit is wrapped to its range, e.g. 3,723,000 ms gives 01:02:03; hours wrap at 24, so 25
 * hours prints as 01:00:00, and null counts as zero.
 */
fun Long?.timer(): String {
    val millis = this ?: 0
    val secondsValue = millis / 1000
    val seconds = secondsValue % 60
    val minutes = millis / (1000 * 60) % 60
    val hours = millis / (1000 * 60 * 60) % 24
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
}

/**
 * Same split without seconds, e.g. 5,400,000 ms gives 01:30.
 */
fun Long?.toSpentTime(): String {
    val millis = this ?: 0
    val minutes = millis / (1000 * 60) % 60
    val hours = millis / (1000 * 60 * 60) % 24
    return String.format(Locale.ENGLISH, "%02d:%02d", hours, minutes)
}

/**
 * Always two decimals, so 1.5 becomes 1.50, with the default locale's decimal separator; null
 * prints 0.00.
 */
fun Double?.spentHours(): String = DecimalFormat("#0.00").format(this ?: 0.0)

fun Float?.spentHours(): String = DecimalFormat("#0.00").format(this ?: 0f)

fun List<String>?.print(): String {
    val sb = StringBuilder()
    // Items are joined with a comma and space and no trailing separator; a null or empty list
    // gives an empty string.
    this?.forEachIndexed { index, string ->
        sb.append(string)
        if (index != lastIndex) sb.append(", ")
    }
    return sb.toString()
}

fun Array<String>.print() = this.toList().print()

/** Call forms of the extensions above, as the mappers write them. */
@JvmName("dateRelativeOf")
fun dateRelative(date: String?, format: String, minResolution: Long = DateUtils.DAY_IN_MILLIS) =
    date.dateRelative(format, minResolution)

@JvmName("dateFormattedOf")
fun dateFormatted(date: String?, fromFormat: String, toFormat: String) = date.dateFormatted(fromFormat, toFormat)

@JvmName("printOf")
fun print(list: List<String>?): String = list.print()
