/*
 * Wraps the single issue object returned under the issue key.
 */
package com.welvetia.redmine.domain.dto.issues

import com.google.gson.annotations.SerializedName

data class IssueDetailDto(
    @SerializedName("issue")
    var issue: Issue? = null
) {}
