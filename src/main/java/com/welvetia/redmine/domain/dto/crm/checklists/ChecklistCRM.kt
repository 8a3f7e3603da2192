package com.welvetia.redmine.domain.dto.crm.checklists

import com.google.gson.annotations.SerializedName

/** The checklist plugin's answer: a list of items, or the one item just created. */
data class ChecklistCRM(
    @SerializedName("checklists")
    var checklists: List<Checklist>? = null,
    @SerializedName("checklist")
    var checklist: Checklist? = null
)

data class Checklist(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("issue_id")
    var issueId: Int? = null,
    @SerializedName("subject")
    var subject: String? = null,
    @SerializedName("is_done")
    var isDone: Boolean? = null,
    @SerializedName("position")
    var position: Int? = null
)
