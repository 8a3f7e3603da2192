/*
 * Pairs an id with a value, both read as nullable strings.
 */
package com.welvetia.redmine.domain.dto.principals

import com.google.gson.annotations.SerializedName

data class Principal (
        @SerializedName("id") var id: String?,
        @SerializedName("value") var value: String?
)
