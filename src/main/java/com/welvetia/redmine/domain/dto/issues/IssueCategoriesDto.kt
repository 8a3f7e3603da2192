package com.welvetia.redmine.domain.dto.issues

import com.google.gson.annotations.SerializedName

/*
* This class is the main wrapper for the issue category response
* */
data class IssueCategoriesDto(
    @SerializedName("issue_categories")
    var issueCategories: List<IssueCategory>? = null,

    @SerializedName("total_count")
    var totalCount: Int? = null
)
