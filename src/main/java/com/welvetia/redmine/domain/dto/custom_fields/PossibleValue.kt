/*
 * Pairs a stored value with its display label, both read by Gson.
 */
package com.welvetia.redmine.domain.dto.custom_fields

import com.google.gson.annotations.SerializedName

data class PossibleValue(
    @SerializedName("value")
    var value: String? = null,
    @SerializedName("label")
    var label: String? = null,
)
