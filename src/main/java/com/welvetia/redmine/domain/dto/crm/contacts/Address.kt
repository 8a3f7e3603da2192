/*
 * Gson-mapped postal address used by Contact. It keeps flat fields next to a nested FullAddress
 * record. The derived one-line string uses only country, region, city and street, and ignores
 * postcode, countryCode and fullAddress.
 */
package com.welvetia.redmine.domain.dto.crm.contacts

import com.google.gson.annotations.SerializedName

class Address {
    @SerializedName("full_address")
    var fullAddress: FullAddress? = null

    @SerializedName("region")
    var region: String? = null

    @SerializedName("postcode")
    var postcode: String? = null

    @SerializedName("street")
    var street: String? = null

    @SerializedName("city")
    var city: String? = null

    @SerializedName("country")
    var country: String? = null

    @SerializedName("country_code")
    var countryCode: String? = null

    // Joins the non-empty parts as "country, region, city, street"; null when all are empty
    val address: String?
        get() {
            var address: String? = null
            if (!country.isNullOrEmpty()) address = "$country, "
            // orEmpty turns a null start into "", so a missing country adds no "null" text.
            if (!region.isNullOrEmpty()) address = address.orEmpty() + "$region, "
            if (!city.isNullOrEmpty()) address = address.orEmpty() + "$city, "
            // Street is the only part added without a trailing separator. Without a street the
            // result ends in ", ": country "CH" and city "Bern" give "CH, Bern, ".
            if (!street.isNullOrEmpty()) address = address.orEmpty() + street
            return address
        }
}
