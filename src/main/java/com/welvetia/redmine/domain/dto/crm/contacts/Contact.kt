/*
 * Gson-mapped CRM contact, either a person or a company, bundling names, author and assignee
 * users, phones, emails, website, address, tags, custom fields, deals and notes. Every property is
 * nullable and defaults to null, so any missing JSON key stays null. The name getter computes a
 * display name and writes it back into the backing field. Later reads therefore return that stored
 * value even if firstName, lastName or company change.
 */
package com.welvetia.redmine.domain.dto.crm.contacts

import com.welvetia.redmine.domain.dto.crm.deals.Deal
import com.welvetia.redmine.domain.dto.crm.deals.Note
import com.welvetia.redmine.domain.dto.custom_fields.CustomField
import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class Contact {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("company")
    var company: String? = null

    @SerializedName("first_name")
    var firstName: String? = null

    @SerializedName("last_name")
    var lastName: String? = null

    @SerializedName("middle_name")
    var middleName: String? = null

    @SerializedName("author")
    var author: User? = null

    @SerializedName("assigned_to")
    var assignedTo: User? = null

    @SerializedName("job_title")
    var jobTitle: String? = null

    @SerializedName("background")
    var background: String? = null

    @SerializedName("skype_name")
    var skypeName: String? = null

    @SerializedName("is_company")
    var isCompany: Boolean? = null

    @SerializedName("avatar")
    var avatar: Avatar? = null

    @SerializedName("birthday")
    var birthday: String? = null

    @SerializedName("created_on")
    var createdOn: String? = null

    @SerializedName("updated_on")
    var updatedOn: String? = null

    // Falls back to the company name or "first last" when no name is set
    @SerializedName("name")
    var name: String? = null
        get() {
            // Recomputes only while the stored name is null or empty; once a non-empty fallback is
            // stored it is reused.
            if (field.isNullOrEmpty()) {
                // A null isCompany counts as a person. A person always gets a non-empty value, for
                // example first "Ann" with last null gives "Ann ".
                if (isCompany == true) {
                    // For a company, firstName is the default and company replaces it when
                    // non-empty. If both are missing the field stays null and is recomputed on the
                    // next read.
                    field = firstName
                    if (!company.isNullOrEmpty()) field = company
                } else field = "${firstName ?: ""} ${lastName ?: ""}"
            }
            return field
        }

    @SerializedName("custom_fields")
    var customFields: List<CustomField>? = null

    @SerializedName("tag_list")
    var tagList: List<String>? = null

    @SerializedName("phones")
    var phones: List<Phone>? = null

    @SerializedName("emails")
    var emails: List<Email>? = null

    @SerializedName("website")
    var website: String? = null

    @SerializedName("address")
    var address: Address? = null

    @SerializedName("deals")
    var deals: ArrayList<Deal>? = null

    @SerializedName("notes")
    var notes: ArrayList<Note>? = null
}
