/*
 * Gson wrapper whose "wiki_page" key holds a single page.
 */
package com.welvetia.redmine.domain.dto.wiki

import com.google.gson.annotations.SerializedName

data class WikiPageDetail(
    @SerializedName("wiki_page")
    var wikiPage: WikiPage? = null
)
