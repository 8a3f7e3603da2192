/*
 * Runs a timer for one issue in TimerService, bound through TimeServer.bindTimerService, and
 * advances the main looper's clock to make time pass. Notification actions are delivered straight
 * to onStartCommand, and the time stored in TimerManager is checked after each pause and stop. The
 * finished timer is then opened in TimerDetailActivity and sent through the upload dialog, so
 * TimeServer records one posted time entry.
 */
package com.welvetia.redmine.time

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.welvetia.redmine.R
import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.app.App
import com.welvetia.redmine.background.timer.TimerService
import com.welvetia.redmine.domain.db.manager.TimerManager
import com.welvetia.redmine.view.activity.MainActivity
import com.welvetia.redmine.view.activity.TimerDetailActivity
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.TimeUnit

/** A timer run in the foreground service, driven by the notification's actions, then sent as a time entry. */
@RunWith(RobolectricTestRunner::class)
class TimerTest {

    @get:Rule
    val rx = TrampolineRx()

    private val redmine = TimeServer()
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUp() {
        redmine.start().signIn()
    }

    @After
    fun tearDown() {
        redmine.shutdown()
    }

    /**
     * Calls onStartCommand directly with an intent carrying the given action.
     */
    private fun action(service: TimerService, action: String) =
        service.onStartCommand(Intent(app, TimerService::class.java).setAction(action), 0, 1)

    @Test
    fun timerStartedPausedAndStoppedKeepsItsTimeAndIsSentAsTimeEntry() {
        val id = TimerManager.create("1", "Bug #1: Crash", "1", "Demo")
        // Registers the service's binder with the shadow application, so screens that bind
        // TimerService receive this instance.
        val service = TimeServer.bindTimerService()

        service.start(id)
        // Advancing the looper's clock is what the timer counts as running time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue(TimerManager.isRunning(id))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TimerService.NOTIFICATION_ID)
        // A running timer offers Pause and Stop.
        assertEquals(listOf("Pause", "Stop"), notification.actions.map { it.title.toString() })

        // paused with the home screen in front, which follows the timer's state
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        TimeServer.idle()
        action(service, "com.welvetia.redmine.action.START_PAUSE")
        TimeServer.idle()
        // Five minutes of running time, within one second.
        assertEquals(TimeUnit.MINUTES.toMillis(5).toDouble(), TimerManager.getItem(id)!!.time.toDouble(), 1000.0)
        assertFalse(TimerManager.isRunning(id))
        // Once the timer is paused, the first action reads Start.
        assertEquals(listOf("Start", "Stop"), shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(TimerService.NOTIFICATION_ID).actions.map { it.title.toString() })

        // These three paused minutes must not be added to the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        action(service, "com.welvetia.redmine.action.START_PAUSE")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        action(service, "com.welvetia.redmine.action.STOP")
        // 5 minutes before the pause plus 2 after it gives 7.
        assertEquals(TimeUnit.MINUTES.toMillis(7).toDouble(), TimerManager.getItem(id)!!.time.toDouble(), 1000.0)
        assertFalse(TimerManager.isRunning(id))

        val screen = Robolectric.buildActivity(TimerDetailActivity::class.java,
            Intent(app, TimerDetailActivity::class.java).putExtra("bundle_task_id", id)).setup().get()
        TimeServer.idle()
        assertEquals("00:07:00", screen.findViewById<TextView>(R.id.chronometer).text.toString())
        // Opens the upload dialog, whose add button is pressed next.
        shadowOf(screen).clickMenuItem(R.id.action_upload_time)
        TimeServer.idle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_add_time_add).performClick()
        TimeServer.idle()

        val sent = redmine.posted.single()
        assertEquals("1", sent["time_entry[issue_id]"])
        assertEquals("9", sent["time_entry[activity_id]"])
        // TimeServer.create turns the posted hours into a number, so 7 minutes arrive as 7 / 60 ≈
        // 0.117 hours.
        assertEquals(7.0 / 60, redmine.entries.single()[5].toDouble(), 0.001)
        // The home screen was kept open only to follow the timer's state.
        home.destroy()
    }
}
