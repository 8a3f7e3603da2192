package com.welvetia.redmine.domain.vo

import com.google.gson.annotations.SerializedName

/** A user that can be picked as assignee, author, watcher or co-worker. */
data class Person(
    @SerializedName("id")
    var id: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("avatar_url")
    var avatarUrl: String? = null,

    var selected: Boolean = false
)
