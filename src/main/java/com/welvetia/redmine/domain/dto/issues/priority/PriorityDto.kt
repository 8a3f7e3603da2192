package com.welvetia.redmine.domain.dto.issues.priority

import com.google.gson.annotations.SerializedName

data class PriorityDto(
    @SerializedName("issue_priorities")
    var priorities: List<Priority>? = null
)
