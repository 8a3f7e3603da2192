package com.welvetia.redmine.domain.dto.crm.deals

import com.google.gson.annotations.SerializedName

/** A deal of the CRM plugin. */
data class Deal(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("price")
    var price: Double? = null,
    @SerializedName("currency")
    var currency: String? = null,
    @SerializedName("status")
    var status: DealStatus? = null
)
