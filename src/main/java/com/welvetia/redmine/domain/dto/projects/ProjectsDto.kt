/*
 * One page of projects with total_count, offset and limit, from which a caller can work out
 * whether more pages remain.
 */
package com.welvetia.redmine.domain.dto.projects

import com.google.gson.annotations.SerializedName

data class ProjectsDto(
    @SerializedName("projects")
    var projects: List<Project>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null,

    @SerializedName("offset")
    var offset: Int? = null,

    @SerializedName("limit")
    var limit: Int? = null
)
