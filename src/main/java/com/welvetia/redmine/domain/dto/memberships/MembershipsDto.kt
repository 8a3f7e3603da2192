/*
 * One page of project memberships with the server's total count across pages.
 */
package com.welvetia.redmine.domain.dto.memberships

import com.google.gson.annotations.SerializedName

data class MembershipsDto(
    @SerializedName("memberships")
    var memberships: List<Membership>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null
)
