/*
 * Gson wrapper whose "project" key holds a single project's details.
 */
package com.welvetia.redmine.domain.dto.projects

import com.google.gson.annotations.SerializedName

data class ProjectDetailDto(
    @SerializedName("project")
    var project: Project? = null
)
