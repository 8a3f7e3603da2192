/*
 * Caches issue priorities per account through Sugar ORM and derives badge colours from the cached
 * list. save and update stamp each priority with the current account before writing. getColor
 * rebuilds a colour map from that account's rows on each call.
 */
package com.welvetia.redmine.domain.db.manager

import androidx.core.content.ContextCompat
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.other.colors
import com.orm.SugarRecord

class IssuePriorityManager {

    companion object {

        @JvmStatic
        fun save(list: List<Priority>) {
            // Each item gets its own saveInTx call, so every write is a separate transaction.
            for (item in list) {
                item.accountId = AccountManager.currentId()
                SugarRecord.saveInTx(item)
            }
        }

        @JvmStatic
        fun update(priority: Priority) {
            priority.accountId = AccountManager.currentId()
            // Saved over the row of the same priority and account (@MultiUnique replaces it);
            // SugarRecord.update matches only @Unique fields and would rewrite every row.
            SugarRecord.save(priority)
        }

        @JvmStatic
        fun update(priorities: List<Priority>) {
            for (priority in priorities) {
                update(priority)
            }
        }

        @JvmStatic
        fun getAllForAccount(): List<Priority> {
            return SugarRecord.find(Priority::class.java, "account_id = ?", AccountManager.currentId().toString())
                ?: arrayListOf()
        }

        fun removeAllForAccount(accountId: Long? = null) {
            // With no argument, deletes the current account's rows; passing an id targets that
            // account instead.
            val id = accountId ?: AccountManager.currentId()
            SugarRecord.deleteAll(Priority::class.java, "account_id = ?", id.toString())
        }

        @JvmStatic
        fun getColor(id: Int?): Int {
            // A null id, or one absent from the map such as an uncached priority, yields
            // DEFAULT_COLOR.
            return getColorMap()[id] ?: DEFAULT_COLOR
        }

        @JvmStatic
        val DEFAULT_COLOR = ContextCompat.getColor(App.instance, R.color.timeEntryBadge)

        @JvmStatic
        fun getColorMap(): Map<Int, Int> {
                return getAllForAccount().colors()
            }
    }
}
