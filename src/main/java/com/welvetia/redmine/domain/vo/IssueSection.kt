package com.welvetia.redmine.domain.vo

import com.welvetia.redmine.domain.dto.issues.Issue
import com.chad.library.adapter.base.entity.JSectionEntity

/** A row of an issue list: a group header, or one issue. */
class IssueSection private constructor(val issue: Issue?, val header: String?) : JSectionEntity() {

    constructor(issue: Issue) : this(issue, null)

    constructor(header: String) : this(null, header)

    override val isHeader: Boolean
        get() = header != null
}
