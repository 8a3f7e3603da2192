/*
 * One page of time entries. When a key is missing, the list defaults to empty and the count to
 * zero, while offset and limit stay null.
 */
package com.welvetia.redmine.domain.dto.time_entry

import com.google.gson.annotations.SerializedName

data class TimeEntriesDto(
    @SerializedName("time_entries")
    val timeEntries: List<TimeEntry> = emptyList(),

    @SerializedName("total_count")
    val totalCount: Int = 0,

    @SerializedName("offset")
    var offset: Int? = null,

    @SerializedName("limit")
    var limit: Int? = null
)
