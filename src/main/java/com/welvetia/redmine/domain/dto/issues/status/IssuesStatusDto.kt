/*
 * The server's issue statuses, and the list is empty when the key is missing.
 */
package com.welvetia.redmine.domain.dto.issues.status

import com.welvetia.redmine.domain.dto.issues.Status
import com.google.gson.annotations.SerializedName

data class IssuesStatusDto(
    @SerializedName("issue_statuses")
    val issueStatuses: List<Status> = emptyList()
)
