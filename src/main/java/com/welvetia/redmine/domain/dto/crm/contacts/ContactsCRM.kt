/*
 * One page of CRM contacts with the server's total count across pages.
 */
package com.welvetia.redmine.domain.dto.crm.contacts

import com.google.gson.annotations.SerializedName

data class ContactsCRM(
    @SerializedName("contacts")
    var contacts: List<Contact>? = null,
    @SerializedName("total_count")
    var totalCount: Int? = null
)
