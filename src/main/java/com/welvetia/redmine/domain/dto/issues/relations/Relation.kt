/*
 * Gson maps one link from issue issueId to issue issueToId, with an optional delay and a
 * RelationType.
 */
package com.welvetia.redmine.domain.dto.issues.relations

import com.welvetia.redmine.domain.dto.issues.Issue
import com.google.gson.annotations.SerializedName

data class Relation(
    @SerializedName("delay") var delay: Long? = null,
    @SerializedName("id") var id: Long,
    @SerializedName("issue_id") var issueId: Int,
    @SerializedName("issue_to_id") var issueToId: Int,
    @SerializedName("relation_type") var type: RelationType = RelationType.RELATES,
    var oppositeIssue: Issue? = null
)
