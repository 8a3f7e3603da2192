/*
 * Maps the JSON class names of custom field kinds to constants, so Gson reads ProjectCustomField
 * as PROJECT.
 */
package com.welvetia.redmine.domain.dto.custom_fields

import com.google.gson.annotations.SerializedName

enum class Type {
    @SerializedName("IssueCustomField")
    ISSUE,
    @SerializedName("EasyContactCustomField")
    CONTACT,
    @SerializedName("EasyProjectTemplateCustomField")
    PROJECT_TEMPLATE,
    @SerializedName("ProjectCustomField")
    PROJECT,
}
