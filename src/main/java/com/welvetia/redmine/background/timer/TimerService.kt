package com.welvetia.redmine.background.timer

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.domain.db.manager.TimerManager
import com.welvetia.redmine.domain.vo.RefreshTimerEvent
import com.welvetia.redmine.other.Constants
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.toSpentTime
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus

class TimerService : Service(), Handler.Callback {

  private var startTime: Long = 0

  private lateinit var handler: Handler

  private val isTimerRunning = MutableLiveData(false)

  /**
   * Stopwatch time in milliseconds
   */
  private var time: Long = 0

  /**
   * The same time as [TimerService.time] but used to remember last start
   */
  private var lastTime: Long = 0

  /**
   * Current running tasks
   */
  private var currentTimer: TimerIssue? = null

  /**
   * Timer that schedules the intermediate save of the current time
   */
  private var timerTempSave: Timer? = null
  private var isStartedSaveTask: Boolean = false

  var timerCallback: StopwatchCallback? = null


  // ++++++++++++++++++++++++++++++++++++++++++
  // BIND
  // ++++++++++++++++++++++++++++++++++++++++++

  inner class ServiceBinder : Binder() {
    val service: TimerService
      get() = this@TimerService
  }

  private val serviceBinder = ServiceBinder()

  override fun onBind(intent: Intent): IBinder {
    return serviceBinder
  }

  fun isTimerRunning() = isTimerRunning

  // ++++++++++++++++++++++++++++++++++++++++++
  // SERVICE DECLARATIONS
  // ++++++++++++++++++++++++++++++++++++++++++

  override fun onCreate() {
    super.onCreate()

    handler = Handler(mainLooper, this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when(intent?.action){
      "com.welvetia.redmine.action.START_PAUSE" -> handleStartPauseAction()
      "com.welvetia.redmine.action.STOP" -> handleStopAction()
    }

    return START_STICKY
  }

  private fun handleStartPauseAction() {
    // Toggle the running state; pause() reports the timer inactive only once its running id is
    // cleared, so the home screen doesn't start it again
    if (isTimerRunning.value != true)
      start(currentTimer?.id)
    else
      pause()
    EventBus.getDefault().post(RefreshTimerEvent(currentTimer?.id))
  }

  private fun handleStopAction() {
    stop()
    EventBus.getDefault().post(RefreshTimerEvent(currentTimer?.id))
  }

  private fun saveIntermediateTimeValue(time: Long) {
    if (!isStartedSaveTask) {
      /**
       * Duration time to save value task
       */
      val SAVE_DURATION = TimeUnit.SECONDS.toMillis(30)
      isStartedSaveTask = true
      timerTempSave?.cancel()
      timerTempSave = Timer()
      timerTempSave?.schedule(
          SaveTempTime(time, currentTimer) {
            isStartedSaveTask = false
          },
          SAVE_DURATION)
    }
  }

  /**
   * Starts the stopwatch for the timer with the given id, or stops the service when no id is
   * given.
   */
  fun start(
      timerId: Long?
  ) {
    // Save the time of a previously running timer that was not stopped
    timerTempSave?.cancel()
    isStartedSaveTask = false
    checkPreviewNotStoppedTimer()
    Utils.onVibrate(this)
    if (timerId != null) {
      currentTimer = TimerManager.getItem(timerId)
      if (currentTimer != null) {
        isTimerRunning.value = true
        lastTime = currentTimer?.time ?: 0
        /**
         * Store the task id to know which task is running
         */
        TimerManager.setRunningId(timerId)
        startTime = SystemClock.elapsedRealtime() - lastTime
        handler.sendEmptyMessage(STOPWATCH_MSG)
        startForeground(NOTIFICATION_ID, createNotification(currentTimer, true))
      }
    } else {
      stop()
    }
  }

  /**
   * Stops the currently running timer. This method can be used internally and by any class that
   * has a reference to this [TimerService].
   *
   * Stopping the timer will only stop any ongoing actions, but it will persist the data that has
   * been logged at that point. It removes the foreground notification when [removeNotification]
   * is true.
   */
  fun stop(removeNotification: Boolean = true) {
    TimerManager.setRunningId(-1)
    timerTempSave?.cancel()
    isStartedSaveTask = false
    if (isTimerRunning.value == true) {
      pause()
    }
    stopForeground(removeNotification)
  }

  fun updateNotification(timer: TimerIssue?, isRunning: Boolean, cancel: Boolean = false) {
    if (cancel) {
      NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
      return
    }
    NotificationManagerCompat.from(this)
        .notify(NOTIFICATION_ID, createNotification(timer, isRunning))
  }

  // ++++++++++++++++++++++++++++++++++++++++++
  // PRIVATE METHODS
  // ++++++++++++++++++++++++++++++++++++++++++


  private fun pause() {
    // Clear the running task id, and drop the pending save, which would write back an older time
    TimerManager.setRunningId(-1)
    timerTempSave?.cancel()
    isStartedSaveTask = false
    isTimerRunning.value = false
    lastTime = SystemClock.elapsedRealtime() - startTime
    // Reload the current task, store the elapsed time and save it to the database
    currentTimer = TimerManager.getItem(currentTimer?.id ?: -1)
    currentTimer?.time = time
    TimerManager.update(currentTimer)
    startTime = SystemClock.elapsedRealtime()
    // Reset the remembered start after pausing
    lastTime = 0
    updateNotification(currentTimer, false)
  }

  /**
   * Method which check if the timer don't stop for some reason
   */
  private fun checkPreviewNotStoppedTimer() {
    if (time == 0L) {
      return
    }
    val runningId = TimerManager.getRunningId()
    if (runningId != null && runningId != Constants.EMPTY_ID) {
      val task = TimerManager.getItem(runningId)
      task?.time = time
      TimerManager.update(task)
    }
  }

  private fun createNotification(task: TimerIssue?, isRunning: Boolean): Notification {
    return NotificationTimerUtils.buildNotification(this, task).apply {
      if (isRunning) {
        setWhen(System.currentTimeMillis() - lastTime)
      }
      setUsesChronometer(isRunning)
      setAutoCancel(!isRunning)
      // Start/pause and stop actions
      addAction(initStartPauseAction(isRunning))
      addAction(initStopAction())
    }.build()
  }

  private fun initStopAction(): NotificationCompat.Action {
    return createAction(
        "com.welvetia.redmine.action.STOP", R.drawable.ic_stop, getString(R.string.timer_stop))
  }

  private fun initStartPauseAction(isRunning: Boolean): NotificationCompat.Action {
    return createAction(
        "com.welvetia.redmine.action.START_PAUSE",
        if (isRunning) R.drawable.ic_pause else R.drawable.ic_play,
        if (isRunning) getString(R.string.timer_pause) else getString(R.string.timer_start))
  }

  private fun createAction(
      action: String,
      icon: Int,
      title: String
  ): NotificationCompat.Action {
    val intent = Intent(this, TimerService::class.java)
    intent.action = action

    return NotificationCompat.Action(
        icon,
        title,
        PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
  }

  override fun handleMessage(message: Message): Boolean {
    if (message.what == STOPWATCH_MSG) {
      time = SystemClock.elapsedRealtime() - startTime
      if (isTimerRunning.value == true) {
        // Schedule a save of the current time after 30 seconds
        saveIntermediateTimeValue(time)
        timerCallback?.onStopwatchValueChanged(time)
        // Tick again after a short delay
        handler.sendEmptyMessageDelayed(STOPWATCH_MSG, 240)
      }
    }
    return false
  }

  interface StopwatchCallback {
    fun onStopwatchValueChanged(time: Long)
  }

  private class SaveTempTime(private val time: Long, private val timer: TimerIssue?, private val action: () -> Unit) :
      TimerTask() {
    override fun run() {
      timer?.time = time
      TimerManager.update(timer)
      action.invoke()
      Log.i("TIMER_SERVICE", "Updated time! New value: ${time.toSpentTime()}")
    }
  }

  companion object {
    private const val STOPWATCH_MSG = 3000
    const val NOTIFICATION_ID = 2000

    private const val TAG = "TIMER_SERVICE"
  }
}
