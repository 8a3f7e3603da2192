/*
 * Manages TimerIssue records for the current account in Sugar ORM, along with the running timer's
 * id kept in App.preference. A single stored id marks the running timer, and isRunning compares
 * against it, so isRunning(null) is true whenever that stored id is null. create stamps the
 * account and creation time and returns the saved id. update copies the editable fields onto the
 * stored row found by id, and list reads are filtered by account, newest first.
 */
package com.welvetia.redmine.domain.db.manager

import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.other.Utils
import com.orm.SugarRecord
import com.orm.query.Select

class TimerManager {
    companion object {
        @JvmStatic
        fun getRunningId(): Long? {
            return App.preference.runningTimerId
        }

        @JvmStatic
        fun setRunningId(id: Long?) {
            App.preference.runningTimerId = id
        }

        @JvmStatic
        fun isRunning(id: Long?): Boolean {
            return getRunningId() == id
        }

        @JvmStatic
        fun create(issueId: String? = null, subject: String? = null, projectId: String? = null, projectName: String? = null): Long {
            return TimerIssue().apply {
                issue = subject
                this.issueId = issueId
                project = projectName
                this.projectId = projectId
                accountId = AccountManager.currentId()
                // getAllForAccount sorts on this value through create_at DESC.
                createAt = Utils.getTimeStamp()
            }.save()
        }

        fun update(timer: TimerIssue?) {
            timer?.also { timer ->
                getItem(timer.id)?.apply {
                    issueId = timer.issueId
                    issue = timer.issue
                    project = timer.project
                    projectId = timer.projectId
                    time = timer.time
                    save()
                }
            }
        }

        fun remove(item: TimerIssue?) {
            // A null item is ignored, and the given object is deleted directly, with no lookup.
            item?.delete()
        }

        @JvmStatic
        fun getAllForAccount(): MutableList<TimerIssue> {
            return Select.from(TimerIssue::class.java)
                .where("account_id = ?", arrayOf(AccountManager.currentId().toString()))
                .orderBy("create_at DESC")
                .list()
        }

        @JvmStatic
        fun getItem(timerId: Long): TimerIssue? {
            // findById has no account filter, so a timer of any account can be returned by its id.
            return SugarRecord.findById(
                TimerIssue::class.java,
                timerId
            )
        }

        @JvmStatic
        fun getItemByIssueId(issueId: String): TimerIssue? {
            // If several timers exist for one issue, only the first match is returned.
            return SugarRecord.find(
                TimerIssue::class.java,
                "issue_id = ? AND account_id = ?",
                issueId,
                AccountManager.currentId().toString()
            ).firstOrNull()
        }
    }

}
