package com.welvetia.redmine.background.push

import android.content.Intent

/**
 * One push notification: its text lines, the intent it opens and the per-project group it joins.
 */
class RemoteNotification {
    var title: String? = null
    var contentText: String? = null
    var group: String? = null
    var messageLines: List<String> = listOf()
    var intent: Intent? = null
    var summeryGroupText: String? = null
    var summeryGroupId: Int = 0
    var notificationId: Int = 0
}
