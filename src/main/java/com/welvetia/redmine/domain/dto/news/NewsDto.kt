package com.welvetia.redmine.domain.dto.news

import com.google.gson.annotations.SerializedName

data class NewsDto(
    @SerializedName("news")
    var news: List<News>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null
)
