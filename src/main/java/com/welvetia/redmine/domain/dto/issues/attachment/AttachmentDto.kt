/*
 * Gson wrapper whose "attachment" key holds a single attachment's details.
 */
package com.welvetia.redmine.domain.dto.issues.attachment

import com.google.gson.annotations.SerializedName

data class AttachmentDto(
    @SerializedName("attachment")
    var attachment: Attachment? = null
)
