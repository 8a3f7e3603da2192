package com.welvetia.redmine.domain.mapper

import com.welvetia.redmine.R

/** Turns a server answer into what a screen shows. */
abstract class BaseMapper<F, T> {
    abstract fun map(from: F): T
}

/** Labels of the issue attributes that a journal names when it records a change. */
val tagsMap: Map<String?, Int> = mapOf(
    "subject" to R.string.issue_attr_subject,
    "description" to R.string.issue_attr_description,
    "status_id" to R.string.issue_attr_status,
    "assigned_to_id" to R.string.issue_attr_assigned_to,
    "priority_id" to R.string.issue_attr_priority,
    "tracker_id" to R.string.issue_attr_tracker,
    "done_ratio" to R.string.issue_attr_done_ratio,
    "start_date" to R.string.issue_attr_start_date,
    "due_date" to R.string.issue_attr_due_date,
    "estimated_hours" to R.string.issue_attr_estimated_hours,
    "fixed_version_id" to R.string.issue_attr_version,
    "category_id" to R.string.issue_attr_category,
    "parent_id" to R.string.issue_attr_parent,
    "project_id" to R.string.issue_attr_project,
    "is_private" to R.string.issue_attr_private
)
