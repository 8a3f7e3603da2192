/*
 * Gson wrapper for the "wiki_pages" list, which is null when the key is absent.
 */
package com.welvetia.redmine.domain.dto.wiki

import com.google.gson.annotations.SerializedName

data class WikiPagesDto(
    @SerializedName("wiki_pages")
    var wikiPages: List<WikiPage>? = null
)
