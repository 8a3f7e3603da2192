/*
 * Wraps one page of custom fields with total_count, offset and limit for paging, and the counts
 * stay 0 when their keys are absent.
 */
package com.welvetia.redmine.domain.dto.custom_fields

import com.google.gson.annotations.SerializedName

data class CustomFieldsDto(
    @SerializedName("custom_fields")
    var customFields: List<CustomField>? = null,
    @SerializedName("total_count")
    var totalCount: Int? = 0,
    @SerializedName("offset")
    var offset: Int? = 0,
    @SerializedName("limit")
    var limit: Int? = 0,
)
