/*
 * Builds the notification for a timer task, on a notification channel that it registers first.
 * buildNotification creates the channel, then returns an unbuilt builder so callers can still add
 * actions or change the time before building it. Tapping the notification opens
 * TimerDetailActivity with the task's id and a flag marking the launch as coming from the
 * notification.
 */
package com.welvetia.redmine.background.timer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.view.activity.TimerDetailActivity
import java.io.Serializable

object NotificationTimerUtils {

  private const val GROUP_TIMER = "group_timer"

  /**
   * A null task, or a null issue or project, shows the no-description string as the title and
   * text.
   */
  fun buildNotification(context: Context, task: TimerIssue?): NotificationCompat.Builder {
    createNotificationChannel(context)
    return NotificationCompat.Builder(context, "redminer.channel.timer")
        .setContentTitle(task?.issue ?: string(R.string.timer_no_description))
        .setContentText(task?.project ?: string(R.string.timer_no_description))
        .setColor(ContextCompat.getColor(context, R.color.color_grad_start_color))
        .setSmallIcon(R.drawable.ic_stat_chronometer)
        .setContentIntent(intentOpenTimer(context, task))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setTicker("lap")
        .setGroup(GROUP_TIMER)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .setGroupSummary(true)
        .setUsesChronometer(true)
  }

  /**
   * This runs on every build, but re-creating a channel whose id already exists does not reset the
   * settings the user chose for it.
   */
  private fun createNotificationChannel(context: Context) {
    val sound =
        Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" +
                context.packageName +
                "/" +
                2131821032)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val channel = NotificationChannel("redminer.channel.timer", "Timer", importance).apply {
        enableLights(true)
        lightColor = ContextCompat.getColor(context, R.color.color_grad_start_color)
        setShowBadge(true)
        val audioAttributes =
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
        // A null sound makes the channel silent.
        setSound(null, null)
        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      }
      val notificationManager =
          context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(channel)
    }
  }

  /**
   * Every call uses request code 0 and FLAG_UPDATE_CURRENT, so one shared PendingIntent has its
   * extras replaced, and the most recently built task id wins.
   */
  private fun intentOpenTimer(context: Context, task: TimerIssue?): PendingIntent {
    val intent = Intent(context, TimerDetailActivity::class.java).apply {
      // A null task puts a null id extra.
      putExtra("bundle_task_id", task?.id as Serializable?)
      putExtra("bundle_is_notification", true)
    }
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
}
