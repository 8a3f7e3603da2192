/*
 * A wiki page with its title, its text, its version number, and its creation and update times as
 * strings, each null when absent.
 */
package com.welvetia.redmine.domain.dto.wiki

import com.google.gson.annotations.SerializedName

data class WikiPage(
    @SerializedName("title")
    var title: String? = null,

    @SerializedName("text")
    var text: String? = null,

    @SerializedName("version")
    var version: Int? = null,

    @SerializedName("created_on")
    var createdOn: String? = null,

    @SerializedName("updated_on")
    var updatedOn: String? = null
)
