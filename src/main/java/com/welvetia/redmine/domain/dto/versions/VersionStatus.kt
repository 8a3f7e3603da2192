/*
 * Version states, read and written by Gson as the lowercase strings open, locked and closed.
 */
package com.welvetia.redmine.domain.dto.versions

import com.google.gson.annotations.SerializedName

enum class VersionStatus {

    @SerializedName("open")
    OPEN,

    @SerializedName("locked")
    LOCKED,

    @SerializedName("closed")
    CLOSED

}
