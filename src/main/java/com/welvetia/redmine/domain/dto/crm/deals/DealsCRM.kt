/*
 * One page of CRM deals with the server's total count across pages.
 */
package com.welvetia.redmine.domain.dto.crm.deals

import com.google.gson.annotations.SerializedName

data class DealsCRM(
    @SerializedName("deals")
    var deals: List<Deal>? = null,
    @SerializedName("total_count")
    var totalCount: Int? = null
)
