/*
 * Turns a list of custom fields into edit view objects, one per field, in the same order, each
 * wrapping its source field and carrying a display value in viewData. For the reference formats
 * (contact, company, user, deal and version), objects of the matching type are picked out of the
 * field's data, and their names are joined into one string by the print extension. Any other
 * format, or a missing format, copies data into viewData unchanged. All the work happens in map.
 * The four name helpers only turn a typed list into a string.
 */
package com.welvetia.redmine.domain.mapper

import com.welvetia.redmine.domain.dto.crm.contacts.Contact
import com.welvetia.redmine.domain.dto.crm.deals.Deal
import com.welvetia.redmine.domain.dto.custom_fields.CustomField
import com.welvetia.redmine.domain.dto.custom_fields.FieldFormat
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.domain.vo.CustomFieldEdit
import com.welvetia.redmine.other.extensions.print

class CustomFieldMapper : BaseMapper<List<CustomField>, List<CustomFieldEdit>>() {

    override fun map(from: List<CustomField>): List<CustomFieldEdit> {
        // Accumulates the results in input order, so the output index matches the input index.
        val customFieldEdits: MutableList<CustomFieldEdit> = mutableListOf()
        from.forEach { customField ->
            val customFieldEdit = CustomFieldEdit(customField)
            // A null fieldFormat skips the when and reaches the run block below, which passes data
            // through unchanged.
            customField.fieldFormat?.let { format ->
                when (format) {

                    FieldFormat.CONTACT -> {
                        val list: MutableList<Contact> = mutableListOf()
                        val data = customField.data
                        // Only list elements that are Contact instances are kept; others are
                        // dropped. For example, a list holding one Contact and one map yields a
                        // single name.
                        if (data is ArrayList<*>) {
                            for (e in data) {
                                if (e is Contact) {
                                    list.add(e)
                                }
                            }
                        } else if (data is String) {
                            for (e: Any in data.split(", ")) {
                                if (e is Contact) list.add(e)
                            }
                        }
                        customFieldEdit.viewData = contactInfo(list)
                    }

                    // Company fields are handled exactly like contact fields: they collect Contact
                    // objects and render them through contactInfo.
                    FieldFormat.COMPANY -> {

                        val list: MutableList<Contact> = mutableListOf()
                        val data = customField.data
                        if (data is ArrayList<*>) {
                            for (e in data) {
                                if (e is Contact) {
                                    list.add(e)
                                }
                            }
                        } else if (data is String) {
                            for (e: Any in data.split(", ")) {
                                if (e is Contact) list.add(e)
                            }
                        }
                        customFieldEdit.viewData = contactInfo(list)
                    }

                    // Same collection steps as the contact branch, but it keeps only User
                    // instances.
                    FieldFormat.USER -> {
                        val list: MutableList<User> = mutableListOf()
                        val data = customField.data
                        if (data is ArrayList<*>) {
                            for (e in data) {
                                if (e is User) {
                                    list.add(e)
                                }
                            }
                        } else if (data is String) {
                            for (e: Any in data.split(", ")) {
                                if (e is User) list.add(e)
                            }
                        }
                        customFieldEdit.viewData = userInfo(list)
                    }

                    // Same collection steps, but it keeps only Deal instances.
                    FieldFormat.DEAL -> {
                        val list: MutableList<Deal> = mutableListOf()
                        val data = customField.data
                        if (data is ArrayList<*>) {
                            for (e in data) {
                                if (e is Deal) {
                                    list.add(e)
                                }
                            }
                        } else if (data is String) {
                            for (e: Any in data.split(", ")) {
                                if (e is Deal) list.add(e)
                            }
                        }
                        customFieldEdit.viewData = dealInfo(list)
                    }

                    // Same collection steps, but it keeps only Version instances.
                    FieldFormat.VERSION -> {
                        val list: MutableList<Version> = mutableListOf()
                        val data = customField.data
                        if (data is ArrayList<*>) {
                            for (e in data) {
                                if (e is Version) {
                                    list.add(e)
                                }
                            }
                        } else if (data is String) {
                            for (e: Any in data.split(", ")) {
                                if (e is Version) list.add(e)
                            }
                        }
                        customFieldEdit.viewData = versionInfo(list)
                    }
                    else -> {
                        // Formats with no name lookup keep their raw data, which may be a string,
                        // a list or null.
                        customFieldEdit.viewData = customField.data
                    }
                }
            } ?: run {
                customFieldEdit.viewData = customField.data
            }

            customFieldEdits.add(customFieldEdit)
        }

        return customFieldEdits
    }

    /**
     * A null name becomes an empty string, so each collected item still has one entry in the
     * joined text. A null list passes null straight to print.
     */
    private fun dealInfo(list: List<Deal>?): String {
        val names = list?.map { it.name ?: "" }

        return print(names)
    }

    private fun contactInfo(list: List<Contact>?): String {
        val names = list?.map { it.name ?: "" }

        return print(names)
    }

    private fun userInfo(list: List<User>?): String {
        val names = list?.map { it.name ?: "" }

        return print(names)
    }

    private fun versionInfo(list: List<Version>?): String {
        val names = list?.map { it.name ?: "" }

        return print(names)
    }

}
