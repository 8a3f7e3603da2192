package com.welvetia.redmine.domain.api.error

import com.google.gson.annotations.SerializedName

/** Redmine's error body: {"errors":["Subject cannot be blank", ...]}. */
class ErrorDto(
    @SerializedName("errors")
    var errors: List<String>? = null
)
