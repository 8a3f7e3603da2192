/*
 * Registers the device's push token with the server. On success it stores the returned host and
 * user id on the current account, marks the token as sent in preferences, keeps the token string
 * and tells the view.
 */
package com.welvetia.redmine.presenter

import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.manager.AccountManager

class PushMessagePresenter(private val mView: IPushMessage) : BasePresenter() {

    interface IPushMessage {
        fun showSuccess()
    }

    fun sendPushToken(token: String) {
        val params = HashMap<String, String>()
        params["token"] = token
        params["platform"] = "android"
        val subscription = api.sendPushToken(params).subscribe({
            // With no current account the account update is skipped, but the preference writes and
            // showSuccess still run.
            AccountManager.getCurrent()?.apply {
                pushMessageHost = it.host
                pushMessageUserId = it.userId
                save()
            }
            App.preference.putBoolean("pref_is_sended_push_token", true)
            // Kept where pushUnsubscribe reads it.
            App.preference.putString("pref_push_token", token)
            mView.showSuccess()
        }, {
        })
        addSubscription(subscription)
    }

    companion object {
        private const val TAG = "PushPresenter"
    }
}
