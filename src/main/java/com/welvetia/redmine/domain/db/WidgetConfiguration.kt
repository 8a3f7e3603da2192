/*
 * Keeps the home-screen widget's filter in a single Sugar ORM row. The row says whether the widget
 * lists my tasks or a project's tasks, and holds the chosen project, assignee, author, and the
 * tracker, status and priority lists as JSON text read through the shared fromJson.
 */
package com.welvetia.redmine.domain.db

import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.google.gson.Gson
import com.orm.SugarRecord

/** The home-screen widget's filter: one row, created on first use. The lists are stored as JSON. */
class WidgetConfiguration : SugarRecord() {
    /**
     * Holds TYPE_MY_TASKS or TYPE_PROJECT_TASKS, and a new row starts as TYPE_MY_TASKS.
     */
    var type: Int = TYPE_MY_TASKS
    var project: String? = null
    var projectId: String? = null
    var assignTo: String? = null
    var assignToId: String? = null
    var author: String? = null
    var authorId: String? = null
    var trackersJson: String? = null
    var statusesJson: String? = null
    var prioritiesJson: String? = null

    var trackerList: List<Tracker>
        get() = fromJson(trackersJson)
        set(value) { trackersJson = Gson().toJson(value) }

    var statusList: List<Status>
        get() = fromJson(statusesJson)
        set(value) { statusesJson = Gson().toJson(value) }

    var priorityList: List<Priority>
        get() = fromJson(prioritiesJson)
        set(value) { prioritiesJson = Gson().toJson(value) }

    companion object {
        const val TYPE_MY_TASKS = 0
        const val TYPE_PROJECT_TASKS = 1

        /**
         * Returns the first stored row, or saves and returns a fresh default row, so a row exists
         * after any read.
         */
        @JvmStatic
        val config: WidgetConfiguration
            get() = SugarRecord.first(WidgetConfiguration::class.java)
                ?: WidgetConfiguration().apply { save() }

        /**
         * Removes every row, so the next read of config creates a new default one.
         */
        @JvmStatic
        fun clearConfig() {
            SugarRecord.deleteAll(WidgetConfiguration::class.java)
        }
    }
}
