/*
 * A group of project members, with its id and name, both nullable.
 */
package com.welvetia.redmine.domain.dto.memberships

import com.google.gson.annotations.SerializedName

data class MemberGroup(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("name")
    var name: String? = null
)
