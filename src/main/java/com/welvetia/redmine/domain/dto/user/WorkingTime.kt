/*
 * Gson-bound record of a named working-time entry; every field is nullable, so a key absent from
 * the JSON leaves that field null.
 */
package com.welvetia.redmine.domain.dto.user

import com.google.gson.annotations.SerializedName

data class WorkingTime(
        @field:SerializedName("id") var id: Int?,
        @field:SerializedName("name") var name: String?,
        @field:SerializedName("default_working_hours") var defaultWorkingHours: Float?,
        @field:SerializedName("time_from") var timeFrom: String?,
        @field:SerializedName("time_to") var timeTo: String?
)
