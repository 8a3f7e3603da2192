package com.welvetia.redmine.domain.dto.issues

import com.google.gson.annotations.SerializedName

/** A query saved on the server (queries.json). */
data class CustomQuery(
    @SerializedName("id")
    var queryId: Int? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("project_id")
    var projectId: Int? = null
)
