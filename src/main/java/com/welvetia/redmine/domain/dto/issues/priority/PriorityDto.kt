/*
 * Issue priorities, and the list is empty when the key is missing.
 */
package com.welvetia.redmine.domain.dto.issues.priority

import com.google.gson.annotations.SerializedName

data class PriorityDto(
    @SerializedName("issue_priorities")
    val priorities: List<Priority> = emptyList()
)
