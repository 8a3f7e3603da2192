package com.welvetia.redmine.domain.dto.issues

import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.annotations.SerializedName

/**
 * This is the sub wrapper that contains the Issue Category information
 */
data class IssueCategory(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("project")
    var project: Project? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("assigned_to")
    var assignedTo: User? = null
)
