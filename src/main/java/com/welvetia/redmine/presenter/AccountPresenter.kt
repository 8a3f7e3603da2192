/*
 * Backs an account list screen. It shows stored accounts on resume, switches the active account
 * and deletes accounts. Switching stops the view's active timer, clears app data, then writes the
 * chosen account's key, token and URL into RedmineAuthStore. It then marks the user logged in and
 * records the current account id before opening the home page.
 */
package com.welvetia.redmine.presenter

import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.db.Account
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.db.manager.IssueStatusManager
import com.welvetia.redmine.domain.db.manager.IssueTrackerManager
import com.welvetia.redmine.view.BaseView

class AccountPresenter(private val mView: IAccounts) : BasePresenter() {

    private val store = RedmineAuthStore()

    fun onResume() {
        checkAccounts()
    }

    fun select(account: Account) {
        // With one account or none stored, or when the current account is picked again, nothing is
        // switched and the page just closes.
        if (AccountManager.count() <= 1L || account.id == AccountManager.currentId()) {
            mView.finishPage()
        } else {
            mView.stopActiveTimer()
            App.clearAppData()
            store.apiKey = account.key
            store.basicToken = account.basicAuthKey
            store.url = account.url ?: ""
            App.preference.logined = true
            // The !! throws if this account has no id.
            AccountManager.setCurrentId(account.id!!)
            mView.openHomePage()
        }
    }

    fun remove(account: Account) {
        // Priorities, statuses and trackers stored for this account are removed first, then the
        // account row itself.
        IssuePriorityManager.removeAllForAccount(account.id)
        IssueStatusManager.removeAllForAccount(account.id)
        IssueTrackerManager.removeAllForAccount(account.id)

        account.delete()

        val accounts: List<Account>? = AccountManager.getAll()

        // When no account remains, the view gets an unauthorized error instead of an empty list.
        if (accounts.isNullOrEmpty()) {
            mView.errorUnauthorized()
        } else {
            mView.showAccounts(accounts)
        }
    }

    private fun checkAccounts() {
        val accounts: List<Account>? = AccountManager.getAll()

        mView.showAccounts(accounts)
    }

    interface IAccounts: BaseView {

        fun showLoading()

        fun hideLoading()

        fun showAccounts(accounts: List<Account>?)

        fun openHomePage()

        fun finishPage()

        fun stopActiveTimer()

    }

    companion object {

        private const val TAG = "AccountPresenter"

    }

}
