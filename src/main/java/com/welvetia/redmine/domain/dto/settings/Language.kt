/*
 * One language entry: display name, drawable resource id, isAction flag and code.
 */
package com.welvetia.redmine.domain.dto.settings

data class Language(
    var language: String,
    var icon: Int,
    var isAction: Boolean,
    var slug: String
)
