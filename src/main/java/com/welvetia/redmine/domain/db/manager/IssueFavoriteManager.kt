/*
 * Keeps a per-account table of favourite issues in Sugar ORM. Every lookup and list is filtered by
 * AccountManager.currentId(), so switching accounts changes which favourites are visible.
 * createOrUpdate copies display fields from an Issue into a new or existing row; the other methods
 * read or delete those rows.
 */
package com.welvetia.redmine.domain.db.manager

import com.welvetia.redmine.domain.db.FavoriteIssue
import com.welvetia.redmine.domain.dto.issues.Issue
import com.orm.SugarRecord

class IssueFavoriteManager {

    companion object {
        @JvmStatic
        fun createOrUpdate(issue: Issue) {
            // The row is found by issue.idIssue, while the stored issueId is taken from issue.id,
            // with 0 when that is null.
            val item = getItem(issue.idIssue) ?: FavoriteIssue()

            item.issueId = issue.id ?: 0
            item.subject = issue.subject
            item.author = issue.author?.name
            item.done = issue.doneRatio
            item.priority = issue.priority?.name
            item.priorityId = issue.priority?.idPriority ?: 0
            item.status = issue.status?.name
            item.project = issue.project?.name
            item.accountId = AccountManager.currentId()
            item.save()
        }

        @JvmStatic
        fun remove(issueId: String) {
            getItem(issueId)?.delete()
        }

        @JvmStatic
        fun isFavorite(issueId: String): Boolean {
            return getItem(issueId) != null
        }

        @JvmStatic
        fun getAllForAccount(): List<FavoriteIssue> {
            // The elvis gives callers an empty list if Sugar returns null.
            return SugarRecord.find(FavoriteIssue::class.java, "account_id = ?", AccountManager.currentId().toString())
                ?: arrayListOf()
        }

        @JvmStatic
        fun itemsMap(): Map<Int, FavoriteIssue> {
            val map = hashMapOf<Int, FavoriteIssue>()
            // Keyed by issueId, so if two rows share an id the later one in the list wins.
            for (item in getAllForAccount()) {
                map[item.issueId] = item
            }
            return map
        }

        /**
         * Returns the first matching row, or null when the current account has no such favourite,
         * which makes remove a no-op.
         */
        private fun getItem(issueId: String): FavoriteIssue? {
            return SugarRecord.find(
                FavoriteIssue::class.java,
                "issue_id = ? AND account_id = ?",
                issueId,
                AccountManager.currentId().toString()
            )
                .firstOrNull()
        }
    }
}
