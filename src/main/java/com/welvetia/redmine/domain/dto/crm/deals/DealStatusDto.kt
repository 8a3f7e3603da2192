/*
 * Gson wrapper for the "deal_statuses" list of the CRM plugin.
 */
package com.welvetia.redmine.domain.dto.crm.deals

import com.google.gson.annotations.SerializedName

data class DealStatusDto(
    @SerializedName("deal_statuses")
    var dealStatuses: List<DealStatus>? = null
)
