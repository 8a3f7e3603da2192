/*
 * Gson-mapped detailed address record that Address holds under full_address. It has two street
 * lines, location parts, a prebuilt full_address string, the owning record's id and type, and
 * timestamps. As a data class it gets value equality, copy and toString over all thirteen
 * properties. Each property is nullable and defaults to null.
 */
package com.welvetia.redmine.domain.dto.crm.contacts

import com.google.gson.annotations.SerializedName

data class FullAddress(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("street1")
    var street1: String? = null,

    @SerializedName("street2")
    var street2: String? = null,

    @SerializedName("city")
    var city: String? = null,

    @SerializedName("region")
    var region: String? = null,

    @SerializedName("postcode")
    var postcode: String? = null,

    @SerializedName("country_code")
    var countryCode: String? = null,

    @SerializedName("full_address")
    var fullAddress: String? = null,

    @SerializedName("address_type")
    var addressType: String? = null,

    @SerializedName("addressable_id")
    var addressableId: Int? = null,

    @SerializedName("addressable_type")
    var addressableType: String? = null,

    @SerializedName("created_at")
    var createdAt: String? = null,

    @SerializedName("updated_at")
    var updatedAt: String? = null
)
