/*
 * Builds a text report from a template and a list of Report rows. report() splits the template at
 * the last {START} and {END} markers into a header, a per-row body and a footer. Header and footer
 * get total hours, user and date tags through replaceOther, while the body is repeated for every
 * row, grouped by project in first-seen order, through replace. The date field supplies the date
 * for {DATE} and {DATE_...} tags and can be set before report() is called.
 */
package com.welvetia.redmine.other

import android.util.Log
import com.welvetia.redmine.domain.dto.csv.Report
import com.welvetia.redmine.other.extensions.baseUrl
import com.welvetia.redmine.other.extensions.dateFormatted
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap

/**
 * Helper for formatting data from [Report] objects.
 **/
class ReportFormatter {
    /**
     * Taken when the formatter is constructed; assign another value before report() to print a
     * different date.
     */
    var date: Date = Calendar.getInstance().time

    fun report(message: String, list: List<Report>): String {
        val tagStart = "{START}"
        val tagEnd = "{END}"

        var indexStart = message.lastIndexOf(tagStart)
        val indexEnd = message.lastIndexOf(tagEnd)
        // The template comes back unchanged if either marker is missing or the last {END} comes
        // before the last {START}.
        if (indexEnd < indexStart || indexEnd == -1 || indexStart == -1) {
            return message
        }

        val builder = StringBuilder()
        indexStart += tagStart.length
        val messageFormat = message.substring(indexStart, indexEnd)

        // The header ends after {START} and the footer begins at {END}, so both markers travel
        // into the output and are stripped by the final replace calls, along with any other copies
        // of them.
        val formatStart = message.substring(0, indexStart)
        val formatEnd = message.substring(indexEnd)
        Log.i("ReportCreator", "Header: $formatStart, footer: $formatEnd. Message: $messageFormat")

        builder.append(replaceOther(formatStart, list))

        // LinkedHashMap keeps projects in first-seen order, so rows of one project print together
        // even when they are interleaved in the list; rows with a null project form one group of
        // their own.
        val groups = LinkedHashMap<String?, MutableList<Report>>()
        list.forEach {
            var group = groups[it.project]
            if (group == null) {
                group = ArrayList()
                groups[it.project] = group
            }
            group.add(it)
        }

        groups.forEach {
            it.value.forEachIndexed { index, report ->
                builder.append(replace(messageFormat, report, index == 0))
                builder.append("\n")
            }
        }

        builder.append(replaceOther(formatEnd, list))

        return builder.toString()
            .replace(tagStart, "")
            .replace(tagEnd, "")
    }

    private fun replace(
        message: String,
        report: Report,
        isShowGroupTag: Boolean
    ): String {
        val issueId = report.issue.getIssueId()
        // Example: for the second row of a group isShowGroupTag is false, so {PROJECT} becomes an
        // empty string.
        val projectName = if (report.project.isNullOrEmpty().not() && isShowGroupTag) {
            report.project.toString()
        } else {
            ""
        }

        // getGroupingMessage must run before {PROJECT} is replaced, because it locates the tag to
        // drop the line breaks around it.
        return message
            .getGroupingMessage("{PROJECT}", isShowGroupTag)
            .replace("{PROJECT}", projectName)
            .replace("{USER}", report.user ?: "")
            .replace("{ISSUE_ID}", issueId.toString())
            .replace("{ISSUE_NAME}", report.issue ?: "")
            .replace("{ISSUE_LINK}", issueId.getIssueLink())
            .replace("{ISSUE_HOURS}", report.hours ?: "")
            .replace("{ISSUE_COMMENT}", report.comment ?: "")
    }

    private fun replaceOther(
        message: String,
        allReports: List<Report>
    ): String {
        val decimalFormat: NumberFormat = DecimalFormat("#0.00")
        var totalHours = 0.0

        allReports.forEach {
            // Hours from all rows are summed and printed with two decimals, so rows of 1.5 and
            // 2.25 give 3.75, using the locale's decimal separator.
            totalHours += it.getHoursValue()
        }

        return message
            .dateFormattedMessage()
            .replace("{TOTAL}", decimalFormat.format(totalHours))
            .replace("{USER}", allReports.firstOrNull()?.user ?: "")
            .replace("{DATE}", date.dateFormatted("dd.MM.yyyy"))
    }

    private fun String.dateFormattedMessage(): String {
        var result = this
        // Only the first {DATE_...} tag is read; the text up to the next closing brace is the date
        // pattern, so {DATE_yyyy-MM} becomes the date formatted with yyyy-MM, and every identical
        // copy of that tag is replaced.
        var indexStart = indexOf("{DATE_")
        if (indexStart != -1) {
            val indexEnd = indexOf("}", indexStart)
            if (indexEnd != -1) {
                val tag = "{DATE_"
                val dateFormat = result.substring(indexStart + tag.length, indexEnd)
                Log.i("ReportCreator", "Date format: $dateFormat")
                val dateTag = result.substring(indexStart, indexEnd + 1)
                result = result.replace(dateTag, date.dateFormatted(dateFormat))
            }
        }
        return result
    }

    /**
     * When the group tag is hidden, drops the line break after it and the one right before it.
     */
    private fun String.getGroupingMessage(
        tag: String,
        isShowGroupTag: Boolean
    ): String {
        val index = indexOf(tag)
        val tagEnd = index + tag.length
        var result = this

        // Acts only when the group tag is hidden and its first occurrence is directly followed by
        // a line break.
        if (index > -1 && tagEnd < result.length && result[tagEnd] == '\n' && isShowGroupTag.not()) {
            result = result.removeRange(tagEnd, tagEnd + 1).toString()
            // After the break following the tag is removed, index still marks the tag, so index -
            // 1 is the character before it; at index 0 the check sees the tag's own brace and
            // removes nothing.
            var lineBreakIndex = index - 1
            if (lineBreakIndex < 0) {
                lineBreakIndex = 0
            }
            if (result[lineBreakIndex] == '\n') {
                // Removes that single character, so "A\n{PROJECT}\nB" becomes "A{PROJECT}B" and
                // then "AB" once the tag is replaced.
                result = result.removeRange(lineBreakIndex, index).toString()
            }
        }
        return result
    }

    /**
     * Reads the number between the first '#' and the next ':' after it, so "Bug #42: Crash" gives 42. The
     * result is null if either character is missing, if '#' is at index 0, or if the text is not
     * an integer.
     */
    private fun String?.getIssueId(): Int? {
        val indexStart = this?.indexOf("#") ?: 0
        val indexEnd = this?.indexOf(":", indexStart) ?: 0

        return if ((indexStart > 0 && indexEnd > 0).not() || this == null) {
            null
        } else {
            this.substring(indexStart + 1, indexEnd).toIntOrNull()
        }
    }

    private fun Int?.getIssueLink(): String {
        // The link is this formatter's baseUrl() followed by issues/ and the id, for example
        // ending in issues/42.
        return "${this@ReportFormatter.baseUrl()}issues/${this}"
    }
}
