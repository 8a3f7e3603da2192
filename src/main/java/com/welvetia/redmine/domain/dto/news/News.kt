/*
 * Holds one news entry that Gson fills from JSON, with its project, author and text fields.
 */
package com.welvetia.redmine.domain.dto.news

import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so keys missing from the JSON stay null; createdOn
 * stays a raw string rather than a parsed date.
 */
data class News(
    @SerializedName("id") var id: Int? = null,
    @SerializedName("project") var project: Project? = null,
    @SerializedName("author") var author: User? = null,
    @SerializedName("title") var title: String? = null,
    @SerializedName("summary") var summary: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("created_on") var createdOn: String? = null
)
