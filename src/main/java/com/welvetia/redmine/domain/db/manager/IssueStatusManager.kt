package com.welvetia.redmine.domain.db.manager

import com.welvetia.redmine.domain.dto.issues.Status
import com.orm.SugarRecord

class IssueStatusManager {

    companion object {

        @JvmStatic
        fun save(list: List<Status>) {
            for (item in list) {
                // Each status is tagged with the current account before saving, so
                // getAllForAccount finds it.
                item.accountId = AccountManager.currentId()
                SugarRecord.saveInTx(item)
            }
        }

        @JvmStatic
        fun update(status: Status) {
            // Also re-tags the row with the current account. Saved, not updated: Sugar's update
            // matches no @Unique field here and would overwrite every cached status; the
            // @MultiUnique(idStatus, accountId) row is replaced on save.
            status.accountId = AccountManager.currentId()
            SugarRecord.save(status)
        }

        @JvmStatic
        fun update(priorities: List<Status>) {
            for (priority in priorities) {
                update(priority)
            }
        }

        @JvmStatic
        fun getAllForAccount(): List<Status> {
            return SugarRecord.find(Status::class.java, "account_id = ?", AccountManager.currentId().toString())
                    ?: arrayListOf()
        }

        /**
         * A null id clears the current account; passing an id clears that account's statuses.
         */
        fun removeAllForAccount(accountId: Long? = null) {
            val id = accountId ?: AccountManager.currentId()
            SugarRecord.deleteAll(Status::class.java, "account_id = ?", id.toString())
        }
    }
}
