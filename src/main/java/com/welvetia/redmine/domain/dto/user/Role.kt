/*
 * Gson-mapped role with id, name and inherited flag, each nullable so absent keys stay null.
 */
package com.welvetia.redmine.domain.dto.user

import com.google.gson.annotations.SerializedName

data class Role(@SerializedName("id")
                var id: Int? = null,
                @SerializedName("name")
                var name: String? = null,
                @SerializedName("inherited")
                var inherited: Boolean? = null)
