package com.welvetia.redmine.domain.dto.issues

import com.google.gson.annotations.SerializedName

/*
* This class is simple contains the watcher information
* */
data class Watcher(
    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("name")
    var name: String? = null

)
