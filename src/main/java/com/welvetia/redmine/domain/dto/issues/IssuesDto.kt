/*
 * Gson model of one page of an issue list, holding the issues plus the total_count, offset and
 * limit values sent with it.
 */
package com.welvetia.redmine.domain.dto.issues

import com.google.gson.annotations.SerializedName

data class IssuesDto (
    @SerializedName("issues")
    var issues: List<Issue>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null,

    @SerializedName("offset")
    var offset: Int? = null,

    @SerializedName("limit")
    var limit: Int? = null

) {}
