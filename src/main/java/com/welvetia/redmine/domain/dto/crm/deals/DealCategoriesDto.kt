/*
 * Gson wrapper for the "deal_categories" list, read as DealStatus items.
 */
package com.welvetia.redmine.domain.dto.crm.deals

import com.google.gson.annotations.SerializedName

data class DealCategoriesDto(
    @SerializedName("deal_categories")
    var dealCategories: List<DealStatus>? = null
)
