/*
 * Wraps a single Relation under the JSON key relation.
 */
package com.welvetia.redmine.domain.dto.issues.relations

import com.google.gson.annotations.SerializedName

data class RelationDto(
    @SerializedName("relation")
    var relation: Relation
)
