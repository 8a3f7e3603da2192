/*
 * A module enabled in a project, with its id and name, both nullable.
 */
package com.welvetia.redmine.domain.dto.projects

import com.google.gson.annotations.SerializedName

data class EnabledModule(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("name")
    var name: String? = null
)
