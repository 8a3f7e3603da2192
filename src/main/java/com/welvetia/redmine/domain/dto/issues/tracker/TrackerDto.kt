/*
 * The server's trackers, and the list is empty when the key is missing.
 */
package com.welvetia.redmine.domain.dto.issues.tracker

import com.welvetia.redmine.domain.dto.issues.Tracker
import com.google.gson.annotations.SerializedName

data class TrackerDto(
    @SerializedName("trackers")
    val trackers: List<Tracker> = emptyList()
)
