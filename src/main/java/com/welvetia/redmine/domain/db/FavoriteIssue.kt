package com.welvetia.redmine.domain.db

import com.orm.SugarRecord

/** An issue the user marked as favourite, with what the favourites list shows of it. */
class FavoriteIssue : SugarRecord() {
    var issueId: Int = 0
    var subject: String? = null
    var author: String? = null
    var done: Int = 0
    var priority: String? = null
    var priorityId: Int = 0
    var status: String? = null
    var project: String? = null
    var accountId: Long? = null
}
