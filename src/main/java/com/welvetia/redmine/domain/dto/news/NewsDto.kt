/*
 * One page of news items, held in a mutable list, with the server's total count.
 */
package com.welvetia.redmine.domain.dto.news

import com.google.gson.annotations.SerializedName

data class NewsDto(
    @SerializedName("news")
    val news: MutableList<News>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null
)
