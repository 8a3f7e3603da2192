/*
 * Gson fills one journal entry with an id, the User who made it, notes, a creation time kept as
 * unparsed text, and its list of Detail changes.
 */
package com.welvetia.redmine.domain.dto.issues.journals

import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.annotations.SerializedName

data class Journal(
    @SerializedName("id") var id: Int? = null,
    @SerializedName("user") var user: User? = null,
    @SerializedName("notes") var notes: String? = null,
    @SerializedName("created_on") var createdOn: String? = null,
    @SerializedName("details")var details: List<Detail>? = null
)
