/*
 * Stand-in for net.gotev:uploadservice 4.x (see UploadServiceConfig): the notification shown for each state of
 * an upload. The parameter names are the ones the app passes as named arguments.
 */
package net.gotev.uploadservice.data

import android.app.PendingIntent
import android.graphics.Bitmap
import java.util.ArrayList

/** Type only: the app hands empty lists of it, and this stand-in adds no action buttons. */
class UploadNotificationAction

class UploadNotificationStatusConfig(
    val title: String,
    val message: String,
    val iconResourceID: Int,
    val largeIcon: Bitmap?,
    val iconColorResourceID: Int,
    val onClickIntent: PendingIntent,
    val clearOnAction: Boolean,
    val autoClear: Boolean,
    val actions: ArrayList<UploadNotificationAction>
)

class UploadNotificationConfig(
    val notificationChannelId: String,
    val isRingToneEnabled: Boolean,
    val progress: UploadNotificationStatusConfig,
    val success: UploadNotificationStatusConfig,
    val error: UploadNotificationStatusConfig,
    val cancelled: UploadNotificationStatusConfig
)
