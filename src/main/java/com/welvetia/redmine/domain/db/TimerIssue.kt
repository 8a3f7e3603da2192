package com.welvetia.redmine.domain.db

import com.orm.SugarRecord

/** A stopwatch for an issue or project; time is the elapsed milliseconds. */
class TimerIssue : SugarRecord() {
    var issue: String? = null
    var issueId: String? = null
    var project: String? = null
    var projectId: String? = null
    var accountId: Long? = null
    var createAt: Long = 0
    var time: Long = 0
}
