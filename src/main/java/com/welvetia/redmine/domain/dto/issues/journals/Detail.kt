/*
 * Gson maps one change record with property, name, new_value and old_value keys onto nullable
 * strings; any absent key stays null.
 */
package com.welvetia.redmine.domain.dto.issues.journals

import com.google.gson.annotations.SerializedName

data class Detail(
    @SerializedName("property") var property: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("new_value") var newValue: String? = null,
    @SerializedName("old_value") var oldValue: String? = null
)
