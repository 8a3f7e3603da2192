/*
 * Wraps a list of Relation values under the JSON key relations.
 */
package com.welvetia.redmine.domain.dto.issues.relations

import com.google.gson.annotations.SerializedName

data class RelationsDto(
    @SerializedName("relations")
    var relations: List<Relation>
)
