/*
 * Aggregates time entries once, in the constructor, into three maps: hours per project name, hours
 * per issue id, and for each weekday name the largest single-day total seen. Day totals come from
 * summing consecutive entries that share a date, so entries must arrive grouped by date for the
 * weekday figures to be complete. Weekday names follow the device locale.
 */
package com.welvetia.redmine.domain.mapper

import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.other.extensions.toDate
import java.text.SimpleDateFormat
import java.util.Locale

class StatsMapper(from: List<TimeEntry>) {

    var productivityDayOfWeek: Map<String, Float> = HashMap()
    var statsByProjects: Map<String, Float> = HashMap()
    var statsByIssues: Map<Int, Float> = HashMap()

    init {
        convert(from)
    }

    private fun convert(from: List<TimeEntry>) {
        val productivityDayOfWeek = mutableMapOf<String, Float>()
        val statsByProjects = mutableMapOf<String, Float>()
        val statsByIssues = mutableMapOf<Int, Float>()
        var prevDate: String? = null
        var sum = 0f
        from.forEach { timeEntry ->
            val hours = timeEntry.hours?.toFloat() ?: 0f
            // The running sum continues while spentOn contains the previous date; otherwise it
            // restarts at this entry's hours. For example, 2h and 3h on one day followed by 1h on
            // the next give sums of 2, 5 and then 1.
            if (!prevDate.isNullOrBlank() && timeEntry.spentOn!!.contains(prevDate!!)) {
                sum += hours
            } else {
                sum = hours
                prevDate = timeEntry.spentOn
            }
            try {
                val d = timeEntry.spentOn?.toDate("yyyy-MM-dd")
                val df = SimpleDateFormat("EEEE", Locale.getDefault()).format(d)
                // A partial sum is recorded after every entry, so keeping the maximum leaves the
                // full day total. In the example above, the weekday holds 5 rather than 2.
                if (productivityDayOfWeek.containsKey(df)) {
                    val t = productivityDayOfWeek.get(df)!!
                    if (t < sum) {
                        productivityDayOfWeek[df] = sum
                    }
                } else {
                    productivityDayOfWeek[df] = sum
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Entries without a project or an issue add nothing to that map.
            timeEntry.project?.let { project ->
                if (statsByProjects.containsKey(project.name!!)) {
                    val value = statsByProjects[project.name!!]!!
                    statsByProjects[project.name!!] = value + hours
                } else {
                    statsByProjects[project.name!!] = hours
                }
            }
            timeEntry.issue?.let { issue ->
                if (statsByIssues.containsKey(issue.id!!)) {
                    val value = statsByIssues[issue.id!!]!!
                    statsByIssues[issue.id!!] = value + hours
                } else {
                    statsByIssues[issue.id!!] = hours
                }
            }
        }
        this.statsByIssues = statsByIssues
        this.statsByProjects = statsByProjects
        this.productivityDayOfWeek = productivityDayOfWeek
    }
}
