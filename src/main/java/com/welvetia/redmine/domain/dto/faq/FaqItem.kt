package com.welvetia.redmine.domain.dto.faq

import com.google.gson.annotations.SerializedName

/** A question of the FAQ, with its answer in HTML. */
data class FaqItem(
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("text")
    var text: String? = null
)
