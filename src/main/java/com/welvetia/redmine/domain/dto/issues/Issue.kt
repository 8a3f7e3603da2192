/*
 * Gson model of a single issue from the JSON API. Each property is filled from the key named in
 * its SerializedName annotation. Keys missing from the payload keep the initial values given here.
 * Only id and subject are constructor parameters; every other field is assigned after the object
 * is built.
 */
package com.welvetia.redmine.domain.dto.issues

import com.welvetia.redmine.domain.dto.custom_fields.CustomField
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.domain.dto.issues.journals.Journal
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.domain.dto.issues.relations.Relation
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.domain.dto.versions.Version
import com.google.gson.annotations.SerializedName

class Issue (
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("subject")
    var subject: String? = null
) {

    @SerializedName("easy_email_to")
    var easyEmailTo: String? = null

    @SerializedName("project")
    var project: Project? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("created_on")
    var createdOn: String? = null

    @SerializedName("updated_on")
    var updatedOn: String? = null

    @SerializedName("start_date")
    var startDate: String? = null

    @SerializedName("due_date")
    var dueDate: String? = null

    @SerializedName("closed_on")
    var closedOn: String? = null

    /**
     * Non-null with a default of 0, so a missing done_ratio reads as 0 rather than null.
     */
    @SerializedName("done_ratio")
    var doneRatio: Int = 0

    /**
     * The private setter limits assignment to this class, but Gson still fills the field by
     * reflection while parsing.
     */
    @SerializedName("watchers")
    var watchers: List<Watcher>? = null
        private set

    @SerializedName("tracker")
    var tracker: Tracker? = null

    @SerializedName("status")
    var status: Status? = null

    @SerializedName("priority")
    var priority: Priority? = null

    @SerializedName("custom_fields")
    var customFields: List<CustomField>? = null

    @SerializedName("author")
    var author: User? = null

    @SerializedName("assigned_to")
    var assignedTo: User? = null

    @SerializedName("spent_hours")
    var spentHours: Double? = null

    @SerializedName("total_spent_hours")
    var totalSpentHours: Double? = null

    /**
     * Defaults to 0.0 rather than null, so a missing estimated_hours reads as zero.
     */
    @SerializedName("estimated_hours")
    var estimatedHours: Double? = 0.0

    /**
     * Copied from estimatedHours once, at construction, so it starts at 0.0 and does not follow
     * later changes. For example, a payload with estimated_hours 5.0 and no total_estimated_hours
     * leaves this at 0.0.
     */
    @SerializedName("total_estimated_hours")
    var totalEstimatedHours: Double? = estimatedHours

    @SerializedName("journals")
    var journals: List<Journal>? = null

    /**
     * Mapped from the fixed_version key, and writable from outside only through parsing.
     */
    @SerializedName("fixed_version")
    var version: Version? = null
        private set

    @SerializedName("category")
    var category: Category? = null
        private set

    @SerializedName("is_favorited")
    var isFavorited: Boolean? = false

    @SerializedName("relations")
    var relations: List<Relation>? = null

    @SerializedName("attachments")
    var attachments: List<Attachment>? = null

    @SerializedName("children")
    var children: List<IssueChild>? = null

    /**
     * Text form of id; a null id yields the string "null".
     */
    val idIssue: String
        get() = id.toString()
}
