/*
 * One page of search results with the total count of all hits.
 */
package com.welvetia.redmine.domain.dto.search

import com.google.gson.annotations.SerializedName

data class SearchDto(
    @SerializedName("results")
    var results: List<Result>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null
)
