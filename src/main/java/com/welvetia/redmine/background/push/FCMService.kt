/*
 * Receives Firebase push messages, turns issue-created and issue-updated pushes into local
 * notifications, and passes new push tokens to PushMessagePresenter. A message is shown only if
 * the app is logged in, the push host and user match the current account, the push plugin setting
 * is on and the project is enabled for that account. For an updated issue, each changed field
 * present in the data adds one line, built from a string resource with the value put in. The
 * resulting RemoteNotification carries an intent that opens IssueDetailActivity for the issue and
 * goes to RemoteNotificationUtils.
 */
package com.welvetia.redmine.background.push

import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.presenter.PushMessagePresenter
import com.welvetia.redmine.view.activity.IssueDetailActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService : FirebaseMessagingService(), PushMessagePresenter.IPushMessage {

    private val presenter = PushMessagePresenter(this)

    override fun onMessageReceived(push: RemoteMessage) {
        if (App.preference.logined) {
            val user = AccountManager.getCurrent()

            val host = push.data["host"]
            // This is a substring test: the account's pushMessageHost must contain the pushed
            // host, and a missing or empty host, a null user or a null stored host all fail it.
            val isHostEqual = if (!host.isNullOrEmpty()) user?.pushMessageHost?.contains(host) == true else false
            // With a null user both sides are null and this is true, but isHostEqual is then
            // false, so nothing is shown.
            val isUserEqual = user?.pushMessageUserId == user?.userId
            // The push plugin setting counts as on when it has never been stored.
            val isPluginEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_plugin_push_message), true)

            if (isHostEqual && isUserEqual && isPluginEnabled) {

                val title = push.data["title"] ?: ""
                val category = push.data["category"]
                val lines = mutableListOf<String>()

                lines.add(title)
                if (category != null && (category == PUSH_ISSUE_UPDATED || category == PUSH_ISSUE_CREATED)) {
                    // project_id and issue_id must be present and numeric, or !! or toInt throws.
                    val projectId = push.data["project_id"]!!.toInt()
                    val projectName = push.data["project_name"]
                    val issueId = push.data["issue_id"]!!.toInt()
                    var summary = ""
                    when (category) {
                        PUSH_ISSUE_UPDATED -> {
                            summary = getString(R.string.push_issue_updated)
                            push.data["new_status_name"]?.let {
                                val statusName = getString(R.string.push_issue_new_status)
                                // The template's literal %1$@ is replaced by the pushed value with
                                // a plain string replace, not a format call; keys absent from the
                                // data add no line.
                                lines.add(statusName.replace("%1\$@", it))
                            }
                            push.data["new_assigned_to_name"]?.let {
                                val assignee = getString(R.string.push_issue_assigned_to)
                                lines.add(assignee.replace("%1\$@", it))

                            }
                            push.data["new_fixed_version_name"]?.let {
                                val version = getString(R.string.push_issue_version_to)
                                lines.add(version.replace("%1\$@", it))

                            }
                            push.data["new_priority_name"]?.let {
                                val priority = getString(R.string.push_issue_priority_is)
                                lines.add(priority.replace("%1\$@", it))

                            }
                            push.data["new_start_date"]?.let {
                                val startDate = getString(R.string.push_issue_start_date)
                                lines.add(startDate.replace("%1\$@", it))
                            }
                            push.data["new_due_date"]?.let {
                                val dueDate = getString(R.string.push_issue_due_date)
                                lines.add(dueDate.replace("%1\$@", it))
                            }
                            push.data["new_done_ratio"]?.let {
                                val doneRatio = getString(R.string.push_issue_done_ratio)
                                lines.add(doneRatio.replace("%1\$@", it))
                            }
                            push.data["new_estimated_hours"]?.let {
                                val estimatedHours = getString(R.string.push_issue_estimate_hour)
                                lines.add(estimatedHours.replace("%1\$@", it))
                            }

                            push.data["message"]?.let {
                                // A message made only of whitespace or control characters, all at
                                // or below the space code, adds no line.
                                if (it.trim { c -> c <= ' ' }.isNotEmpty()) {
                                    lines.add(it)
                                }
                            }
                        }
                        PUSH_ISSUE_CREATED -> {
                            summary = getString(R.string.push_issue_created)
                        }
                    }

                    val intent = Intent(this, IssueDetailActivity::class.java).apply {
                        putExtra("bundle_issue_id", issueId.toString())
                        putExtra("bundle_project_name", projectName)
                    }

                    // title is both the notification title and the first entry of messageLines,
                    // and summary is the content text; for a created issue, lines holds only the
                    // title.
                    val remoteNotification = RemoteNotification().apply {
                        this.title = title
                        this.contentText = summary
                        // The group key is the prefix plus the project id, so project 12 gives
                        // project_12, shared by every issue of that project.
                        this.group = "project_$projectId"
                        this.messageLines = lines
                        this.intent = intent
                        this.summeryGroupText = projectName
                        this.summeryGroupId = projectId.toInt()
                        this.notificationId = issueId
                    }

                    // Projects absent from the map count as enabled, as the project switches show
                    // them; a null user as disabled.
                    val isEnabledProject = user?.let { AccountManager.getNotificationProjectMap(it)[projectId] ?: true }
                            ?: false

                    if (isEnabledProject)
                        RemoteNotificationUtils(this).showNotificationMessage(remoteNotification)
                }
            }
        }

        // Logged for every received message, including those filtered out above.
        Log.i(TAG, "Push message received!")
    }

    override fun showSuccess() {
        //not implemented
    }

    /**
     * Each new token is handed to the presenter to send on.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        presenter.sendPushToken(token)
        Log.i(TAG, token)
    }


    companion object {

        private val TAG = FCMService::class.java.simpleName
        private const val PUSH_ISSUE_UPDATED = "ISSUE_UPDATED"
        private const val PUSH_ISSUE_CREATED = "ISSUE_CREATED"
        /**
         * PUSH_GROUP_PROJECT equals the prefix used inline for the group key above.
         */
        const val PUSH_ISSUE_GROUP = "issue_group"
        const val PUSH_GROUP_PROJECT = "project_"

    }

}
