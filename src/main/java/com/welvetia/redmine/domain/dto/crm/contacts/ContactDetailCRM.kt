/*
 * Gson wrapper whose "contact" key holds a single CRM contact.
 */
package com.welvetia.redmine.domain.dto.crm.contacts

import com.google.gson.annotations.SerializedName

data class ContactDetailCRM(
    @SerializedName("contact")
    var contact: Contact? = null
)
