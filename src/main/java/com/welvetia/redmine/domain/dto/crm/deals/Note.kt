/*
 * Holds one note as Gson reads or writes it in JSON, with each property bound to its snake_case
 * key and left null when that key is missing.
 */
package com.welvetia.redmine.domain.dto.crm.deals

import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.annotations.SerializedName

data class Note(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("content")
    var content: String? = null,
    @SerializedName("type_id")
    var typeId: Int? = null,
    @SerializedName("author")
    var author: User? = null,
    @SerializedName("created_on")
    var createdOn: String? = null,
    @SerializedName("updated_on")
    var updatedOn: String? = null
)
