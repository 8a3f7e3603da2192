package com.welvetia.redmine.domain.dto.push

import com.google.gson.annotations.SerializedName

/** The push plugin's answer to a (un)subscription: the server's host and the user's id. */
data class PushSubscribe(
    @SerializedName("host")
    var host: String? = null,

    @SerializedName("user_id")
    var userId: Int? = null
)
