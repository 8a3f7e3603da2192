package com.welvetia.redmine.domain.dto.csv

/** One row of the server's time_entries.csv, as the report and export screens read it. */
class Report {
    var project: String? = null
    var date: String? = null
    var activity: String? = null
    var issue: String? = null
    var hours: String? = null
    var comment: String? = null
    var user: String? = null

    /** The hours column as a number; the CSV may use a decimal comma. Unreadable text counts as 0. */
    fun getHoursValue(): Double = hours?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
}
