package com.welvetia.redmine.domain.dto.time_entry

import com.google.gson.annotations.SerializedName

data class TimeEntriesDto(
    @SerializedName("time_entries")
    var timeEntries: List<TimeEntry>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null,

    @SerializedName("offset")
    var offset: Int? = null,

    @SerializedName("limit")
    var limit: Int? = null
)
