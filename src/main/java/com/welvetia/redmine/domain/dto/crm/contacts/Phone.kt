/*
 * Gson-mapped phone entry of a contact: a data class over its number.
 */
package com.welvetia.redmine.domain.dto.crm.contacts

import com.google.gson.annotations.SerializedName

data class Phone(
    @SerializedName("number")
    var number: String? = null
)
