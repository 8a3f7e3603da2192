/*
 * Drives the main screen: bottom-menu navigation, one-time push-token registration, push
 * unsubscription and the timer badge, all through an IMain view. onCreate restores the selected
 * menu item, opens its page, sends the FCM token and starts the timer service if it is not already
 * running. selectedMenuItemId is the shared state: onMenuSelected sets it, onSaveInstanceState
 * saves it under the key onCreate reads, and onClickSearch picks its search filter from it. Push
 * results are kept in App.preference keys, so a token already marked as sent is not sent again.
 */
package com.welvetia.redmine.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.db.manager.TimerManager
import com.welvetia.redmine.other.Constants
import com.google.firebase.iid.FirebaseInstanceId

import java.util.HashMap

class MainPresenter(internal val view: IMain) : BasePresenter() {
    /**
     * onCreate always overwrites this, and its default is nav_issue, so nav_timer only holds
     * before onCreate runs.
     */
    private var selectedMenuItemId = R.id.nav_timer

    interface IMain {
        fun openTimerPage()

        fun startTimerService()

        fun isTimerServiceRunning(): Boolean

        fun openProjectPage()

        fun openProfilePage()

        fun openIssuesPage()

        fun startTimer(id: Long)

        fun notifyBadgeBottomMenu(id: Int, isShow: Boolean = false)

        fun isEnabledPushMessages()

        fun onChangeLanguage(lang: String)

        fun openSearchPage(vararg filter: String)

        fun openPluginDealPage()

        fun openPluginContactsPage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state, as on first launch, the issues tab is chosen.
        selectedMenuItemId = savedInstanceState?.getInt("bundle_bottom_menu_item_id") ?: R.id.nav_issue
        // Going through onMenuSelected opens the restored page and records the id again.
        onMenuSelected(selectedMenuItemId)

        refreshFCMToken()

        // Checking first means an already running service is not started a second time.
        if (!view.isTimerServiceRunning()) {
            // Start timer service.
            view.startTimerService()
        }
    }

    fun onResume() {

    }


    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate for the tab to survive recreation.
        outState?.putInt("bundle_bottom_menu_item_id", selectedMenuItemId)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only a successful language-change result is handled; a missing extra is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Constants.RESULT_CHANGE_LANGUAGE -> {
                    data?.getStringExtra("bundle_change_language")?.let { view.onChangeLanguage(it) }
                }
            }

        }
    }


    private fun refreshFCMToken() {
        val firebaseInstance = FirebaseInstanceId.getInstance()
        // The listener runs asynchronously once the instance id resolves.
        firebaseInstance.instanceId.addOnSuccessListener { result ->
            val isSended: Boolean = App.preference.getBoolean("pref_is_sended_push_token")
            // The sent flag is set only after the server accepts the token, so a failed send is
            // tried again on the next onCreate.
            if (!isSended) {
                val params = HashMap<String, String>()
                params["token"] = result.token
                params["platform"] = "android"

                val subscription = api.sendPushToken(params)
                        .subscribe({
                            // With no current account the safe calls skip the account update, but
                            // the flag and token are still stored below.
                            val current = AccountManager.getCurrent()
                            current?.pushMessageHost = it.host
                            current?.pushMessageUserId = it.userId
                            current?.save()
                            App.preference.putBoolean("pref_is_sended_push_token", true)
                            // This stored token is what pushUnsubscribe later sends.
                            App.preference.putString("pref_push_token", result.token)
                            view.isEnabledPushMessages()
                        }, {

                        })
                addSubscription(subscription)
            }
        }
    }

    fun pushUnsubscribe() {
        // With no stored token nothing is sent.
        val currentToken: String? = App.preference.getString("pref_push_token")
        currentToken?.let {
            val subscription = api.pushUnsubscribe(it)
                    .subscribe({
                        // Cleared only on success; a failure leaves the token so unsubscribe can
                        // be tried again.
                        App.preference.putString("pref_push_token", null)
                    }, {

                    })
            addSubscription(subscription)
        }
    }

    /**
     * An id outside these four opens no page but is still recorded as selected.
     */
    fun onMenuSelected(id: Int) {
        when (id) {
            R.id.nav_projects -> view.openProjectPage()
            R.id.nav_timer -> view.openTimerPage()
            R.id.nav_profile -> view.openProfilePage()
            R.id.nav_issue -> view.openIssuesPage()
        }
        selectedMenuItemId = id
    }

    fun onClickSearch() {
        // Only the issues and projects tabs have a search; on other tabs the click does nothing.
        when (selectedMenuItemId) {
            R.id.nav_issue -> {
                view.openSearchPage("issues")
            }
            R.id.nav_projects -> {
                view.openSearchPage("projects")
            }
        }
    }

    fun onChangeTimerState(isActive: Boolean) {
        view.notifyBadgeBottomMenu(R.id.nav_timer, isActive)
        val runningId: Long? = TimerManager.getRunningId()
        // A restart happens only when the timer is reported inactive while TimerManager still has
        // a real running id: isActive false with running id 42 calls startTimer(42), while a null
        // id or EMPTY_ID does nothing.
        if (!isActive && runningId != null && runningId != Constants.EMPTY_ID) {
            view.startTimer(runningId)
        }
        // Reads the id again, so the log shows the value after any restart.
        Log.i(TAG, "Is running timer ID: ${TimerManager.getRunningId()}")
    }

    companion object {
        private const val TAG = "MainPresenter"
    }
}
