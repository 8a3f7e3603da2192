/*
 * Stores a saved issue filter as one Sugar ORM row per account, holding names and ids for project,
 * author, assignee and watcher, plus an optional server query. Tracker, status and priority lists
 * live in JSON text columns. The typed properties convert through Gson on every get and set.
 * isActive is not stored, so it holds only in memory.
 */
package com.welvetia.redmine.domain.db

import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orm.SugarRecord
import com.orm.dsl.Ignore

/** A saved issue filter, or a server query picked as one. The lists are stored as JSON. */
class Filter : SugarRecord() {
    var filterName: String? = null
    var accountId: Long? = null
    var projectId: String? = null
    var project: String? = null
    var author: String? = null
    var authorId: String? = null
    var assignTo: String? = null
    var assignToId: String? = null
    var watcher: String? = null
    var watcherId: String? = null
    var customQueryId: String? = null
    var customQueryName: String? = null
    var customQueryProjectId: String? = null
    var trackersJson: String? = null
    var statusesJson: String? = null
    var prioritiesJson: String? = null

    @Ignore
    var isActive: Boolean = false

    /**
     * Each read parses the JSON anew, so a change to an element of the returned list is lost
     * unless the list is assigned back.
     */
    var trackers: List<Tracker>
        get() = fromJson(trackersJson)
        set(value) { trackersJson = Gson().toJson(value) }

    var statuses: List<Status>
        get() = fromJson(statusesJson)
        set(value) { statusesJson = Gson().toJson(value) }

    var priorities: List<Priority>
        get() = fromJson(prioritiesJson)
        set(value) { prioritiesJson = Gson().toJson(value) }
}

/**
 * Parses a JSON array into a list of T, and a null column gives an empty list. Reified T lets the
 * TypeToken keep the element type at run time.
 */
internal inline fun <reified T> fromJson(json: String?): List<T> =
    json?.let { Gson().fromJson<List<T>>(it, object : TypeToken<List<T>>() {}.type) } ?: listOf()
