/*
 * A project's versions with the server's total count across pages.
 */
package com.welvetia.redmine.domain.dto.versions

import com.google.gson.annotations.SerializedName

data class VersionDto(
    @SerializedName("versions")
    val versions: List<Version>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null
)
