/*
 * A time entry activity, with its id and name, both nullable.
 */
package com.welvetia.redmine.domain.dto.time_entry

import com.google.gson.annotations.SerializedName

data class Activity(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("name")
    var name: String? = null
)
