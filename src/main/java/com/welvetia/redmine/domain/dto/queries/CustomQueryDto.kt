/*
 * Reads saved queries from either the "queries" or the "easy_queries" key, and a missing key
 * leaves its list null.
 */
package com.welvetia.redmine.domain.dto.queries

import com.welvetia.redmine.domain.dto.issues.CustomQuery
import com.google.gson.annotations.SerializedName

data class CustomQueryDto(
    @SerializedName("queries")
    var queries: List<CustomQuery>? = null,

    @SerializedName("easy_queries")
    var easeQueries: List<CustomQuery>? = null
)
