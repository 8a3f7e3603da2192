/*
 * Maps the search result "type" strings to constants. Gson leaves the field null for a string that
 * is not listed here.
 */
package com.welvetia.redmine.domain.dto.search

import com.google.gson.annotations.SerializedName

/** The "type" of a Redmine search result. */
enum class Type {
    @SerializedName("issue")
    ISSUE,

    @SerializedName("issue-closed")
    ISSUE_CLOSED,

    @SerializedName("project")
    PROJECT,

    @SerializedName("news")
    NEWS,

    @SerializedName("wiki-page")
    WIKI_PAGE
}
