/*
 * Gson wrapper whose "version" key holds a single version.
 */
package com.welvetia.redmine.domain.dto.versions

import com.google.gson.annotations.SerializedName

data class VersionDetail(
    @SerializedName("version")
    val version: Version? = null
)
