/*
 * One search hit with id, title, kind, link, description and timestamp as text. Its type stays
 * null for a kind that Type does not list.
 */
package com.welvetia.redmine.domain.dto.search

import com.google.gson.annotations.SerializedName

data class Result(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("title")
    var title: String? = null,

    @SerializedName("type")
    var type: Type? = null,

    @SerializedName("url")
    var url: String? = null,

    @SerializedName("description")
    var description: String? = null,

    @SerializedName("datetime")
    var datetime: String? = null
)
