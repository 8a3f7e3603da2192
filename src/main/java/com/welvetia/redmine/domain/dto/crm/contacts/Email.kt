/*
 * Gson-mapped email entry of a contact, holding only its address.
 */
package com.welvetia.redmine.domain.dto.crm.contacts

import com.google.gson.annotations.SerializedName

class Email(
    @SerializedName("address")
    var address: String? = null
)
