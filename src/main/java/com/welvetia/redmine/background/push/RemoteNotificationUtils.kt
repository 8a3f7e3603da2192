/*
 * Turns one RemoteNotification into two posted notifications: the issue entry, whose message lines
 * fill an inbox-style body, and a group summary with the same group key, so the system folds the
 * entries under it. showNotificationMessage makes sure the push channel exists before posting, and
 * both notifications use that channel.
 */
package com.welvetia.redmine.background.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welvetia.redmine.R
import com.welvetia.redmine.app.Config

/**
 * Posts push notifications on the push channel: one per issue, grouped under a summary per project.
 */
class RemoteNotificationUtils(private val context: Context) {

    fun showNotificationMessage(notification: RemoteNotification) {
        // Runs on every call, because on Android O and later a notification on a missing channel
        // is not shown; re-creating an existing channel leaves its importance unchanged.
        createChannel()
        val style = NotificationCompat.InboxStyle()
        notification.messageLines.forEach { style.addLine(it) }
        val builder = NotificationCompat.Builder(context, Config.CHANNEL_PUSH_ID)
                .setSmallIcon(R.drawable.ic_stat_push)
                .setContentTitle(notification.title)
                .setContentText(notification.contentText)
                .setStyle(style)
                .setGroup(notification.group)
                .setAutoCancel(true)
        notification.intent?.let {
            // notificationId doubles as the PendingIntent request code, so each issue keeps its
            // own intent; FLAG_UPDATE_CURRENT swaps in new extras when the same issue is posted
            // again.
            builder.setContentIntent(PendingIntent.getActivity(context, notification.notificationId, it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        val summary = NotificationCompat.Builder(context, Config.CHANNEL_PUSH_ID)
                .setSmallIcon(R.drawable.ic_stat_push)
                .setContentTitle(notification.summeryGroupText)
                .setStyle(NotificationCompat.InboxStyle().setSummaryText(notification.summeryGroupText))
                .setGroup(notification.group)
                .setGroupSummary(true)
                .setAutoCancel(true)
        val manager = NotificationManagerCompat.from(context)
        // Tagged, so an issue and a project with the same id don't replace each other.
        manager.notify(FCMService.PUSH_ISSUE_GROUP, notification.notificationId, builder.build())
        // Posting again with the same group tag and summeryGroupId replaces the earlier summary
        // instead of adding a second one.
        manager.notify(notification.group, notification.summeryGroupId, summary.build())
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(Config.CHANNEL_PUSH_ID, Config.CHANNEL_PUSH_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
