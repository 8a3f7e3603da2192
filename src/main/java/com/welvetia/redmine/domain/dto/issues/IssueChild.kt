/*
 * Gson model of a child issue listed under its parent, with id, tracker and subject.
 */
package com.welvetia.redmine.domain.dto.issues

import com.google.gson.annotations.SerializedName

class IssueChild(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("tracker")
    var tracker: Tracker? = null,

    @SerializedName("subject")
    var subject: String?  = null
)
