/*
 * Gson wrapper whose "deal" key holds a single CRM deal.
 */
package com.welvetia.redmine.domain.dto.crm.deals

import com.google.gson.annotations.SerializedName

data class DealDetailDto(
    @SerializedName("deal")
    var deal: Deal? = null
)
