/*
 * Gson wrapper that unpacks the time_entry_activities array of a response.
 */
package com.welvetia.redmine.domain.dto.time_entry

import com.google.gson.annotations.SerializedName

class TimeEntryActivitiesDto {
    @SerializedName("time_entry_activities")
    var timeEntryActivities: List<TimeEntryActivity>? = null

}
