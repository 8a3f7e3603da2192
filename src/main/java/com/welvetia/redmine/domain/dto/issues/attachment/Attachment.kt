package com.welvetia.redmine.domain.dto.issues.attachment

import com.welvetia.redmine.domain.dto.user.User
import com.google.gson.annotations.SerializedName
import java.io.File

/** An issue attachment; the answer to an upload carries only id and token. */
class Attachment {
    @SerializedName("id")
    var id: Long? = null

    @SerializedName("filename")
    var filename: String? = null

    @SerializedName("filesize")
    var filesize: Long? = null

    @SerializedName("content_type")
    var contentType: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("content_url")
    var contentUrl: String? = null

    @SerializedName("thumbnail_url")
    var thumbnailUrl: String? = null

    @SerializedName("author")
    var author: User? = null

    @SerializedName("created_on")
    var createdOn: String? = null

    @SerializedName("token")
    var token: String? = null

    constructor()

    /** A local file picked for an attachment custom field, not uploaded yet: no id, its path as contentUrl. */
    constructor(file: File) {
        filename = file.name
        filesize = file.length()
        contentUrl = file.absolutePath
    }
}
