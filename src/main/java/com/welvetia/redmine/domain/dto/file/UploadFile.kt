package com.welvetia.redmine.domain.dto.file

import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.google.gson.annotations.SerializedName

/** Redmine's answer to POST uploads.json: {"upload":{"id":..,"token":".."}}. */
data class UploadFile(
    @SerializedName("upload")
    var attachment: Attachment? = null
)
