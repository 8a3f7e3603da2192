package com.welvetia.redmine.domain.dto.crm.deals

import com.google.gson.annotations.SerializedName

/** A deal status or category: an id and a name. */
data class DealStatus(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("name")
    var name: String? = null
)
