/*
 * Immutable set of avatar address strings at four sizes; any size absent from input stays null.
 */
package com.welvetia.redmine.domain.dto.user

import com.google.gson.annotations.SerializedName

data class AvatarUrls(
        @SerializedName("original")
        val original: String? = null,
        @SerializedName("large")
        val large: String? = null,
        @SerializedName("medium")
        val medium: String? = null,
        @SerializedName("small")
        val small: String? = null
)
