/*
 * Gson-mapped record of one logged time entry. It links nested project, issue, user and activity
 * objects with hours, a comment and date strings kept unparsed. Each field defaults to null, so
 * input may omit any of them.
 */
package com.welvetia.redmine.domain.dto.time_entry

import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.annotations.SerializedName

import java.text.DecimalFormat

data class TimeEntry(@SerializedName("id")
                     var id: Int? = null,
                     @SerializedName("project")
                     var project: Project? = null,
                     @SerializedName("issue")
                     var issue: Issue? = null,
                     @SerializedName("user")
                     var user: User? = null,
                     @SerializedName("activity")
                     var activity: Activity? = null,
                     @SerializedName("hours")
                     var hours: Double? = null,
                     @SerializedName("comments")
                     var comments: String? = null,
                     @SerializedName("spent_on")
                     var spentOn: String? = null,
                     @SerializedName("created_on")
                     var createdOn: String? = null,
                     @SerializedName("updated_on")
                     var updatedOn: String? = null) {
    val hoursFormatted: String
        get() {
            // A new formatter is built on every read, using the default locale's separator; the
            // pattern gives two decimals and at least one integer digit, so 1.5 reads "1.50" and
            // 0.333 reads "0.33".
            val df = DecimalFormat("#0.00")
            return df.format(hours)
        }

}
