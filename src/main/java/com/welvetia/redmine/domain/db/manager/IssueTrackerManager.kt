/*
 * Stores Tracker rows with Sugar ORM, scoped to one account at a time. Each write first stamps
 * AccountManager.currentId() on the item, and reads and bulk deletes filter on the account_id
 * column, so every call acts on whichever account is current when it runs.
 */
package com.welvetia.redmine.domain.db.manager

import com.welvetia.redmine.domain.dto.issues.Tracker
import com.orm.SugarRecord

class IssueTrackerManager {
    companion object {

        @JvmStatic
        fun save(list: List<Tracker>) {
            // Each item is saved through its own saveInTx call, and an empty list writes nothing.
            for (item in list) {
                item.accountId = AccountManager.currentId()
                SugarRecord.saveInTx(item)
            }
        }

        @JvmStatic
        fun update(tracker: Tracker) {
            tracker.accountId = AccountManager.currentId()
            // Saved, not updated: Sugar's update matches no @Unique field here and would overwrite
            // every cached tracker; the @MultiUnique(idTracker, accountId) row is replaced on save.
            SugarRecord.save(tracker)
        }

        @JvmStatic
        fun update(priorities: List<Tracker>) {
            // Although the parameter is named priorities, it holds trackers, and each one goes
            // through the single-item update so it gets the current account id.
            priorities.forEach { update(it) }
        }

        @JvmStatic
        fun getAllForAccount(): MutableList<Tracker> {
            // A null result from find becomes an empty mutable list.
            return SugarRecord.find(
                    Tracker::class.java,
                    "account_id = ?",
                    AccountManager.currentId().toString()
            ) ?: mutableListOf()
        }

        fun removeAllForAccount(accountId: Long? = null) {
            // A null argument falls back to the current account.
            val id = accountId ?: AccountManager.currentId()
            SugarRecord.deleteAll(
                    Tracker::class.java,
                    "account_id = ?",
                    id.toString()
            )
        }
    }
}
