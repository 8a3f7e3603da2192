/*
 * Saves named issue filters tagged with the current account and lists that account's filters.
 */
package com.welvetia.redmine.domain.db.manager

import com.welvetia.redmine.domain.db.Filter
import com.orm.SugarRecord

class IssueFilterManager {
    companion object {
        @JvmStatic
        fun create(name: String, filter: Filter): Long {
            filter.filterName = name
            filter.accountId = AccountManager.currentId()
            return filter.save()
        }

        @JvmStatic
        fun remove(id: Long) {
            getItem(id)?.delete()
        }

        @JvmStatic
        fun getAllForAccount(): List<Filter> {
            return SugarRecord.find(Filter::class.java, "account_id = ?", AccountManager.currentId().toString())
                ?: arrayListOf()
        }

        /**
         * Looks up by row id only, without the account check that getAllForAccount applies; remove
         * relies on this lookup.
         */
        @JvmStatic
        fun getItem(id: Long): Filter? {
            return SugarRecord.findById(Filter::class.java, id)
        }
    }
}
