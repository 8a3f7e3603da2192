/*
 * Lists the relation kinds, and each SerializedName gives the lowercase JSON text that Gson reads
 * and writes for that constant.
 */
package com.welvetia.redmine.domain.dto.issues.relations

import com.google.gson.annotations.SerializedName

/**
 * Gson's enum adapter gives null for a JSON string that matches none of these names.
 */
enum class RelationType {
    @SerializedName("relates")
    RELATES,

    @SerializedName("duplicates")
    DUPLICATES,

    @SerializedName("duplicated")
    DUPLICATED,

    @SerializedName("blocks")
    BLOCKS,

    @SerializedName("blocked")
    BLOCKED,

    @SerializedName("precedes")
    PRECEDES,

    @SerializedName("follows")
    FOLLOWS,

    @SerializedName("copied_to")
    COPIED_TO,

    @SerializedName("copied_from")
    COPIED_FROM,

    @SerializedName("start_to_start")
    START_TO_START,

    @SerializedName("finish_to_finish")
    FINISH_TO_FINISH,

    @SerializedName("start_to_finish")
    START_TO_FINISH
}
