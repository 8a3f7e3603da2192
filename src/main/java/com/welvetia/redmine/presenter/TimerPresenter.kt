package com.welvetia.redmine.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.domain.db.manager.TimerManager
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.toSpentTime
import com.welvetia.redmine.view.BaseView
import java.util.concurrent.TimeUnit

/**
 * Drives the screen of one stopwatch: its project and issue, its time, start and stop through the
 * bound TimerService, and the hand-over of the counted time to the time entry dialog.
 *
 * The timer row is stored by TimerManager. A screen opened for an issue uses that issue's timer or
 * creates one; a screen opened for a new timer creates its row on the first change.
 */
class TimerPresenter(private val view: ITimer) : BasePresenter() {

    private var timerId: Long? = null

    /** The time last shown: the stored time, or the service's while this timer runs. */
    private var time: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = savedInstanceState?.getLong(BUNDLE_TIMER_ID, -1)?.takeIf { it != -1L } ?: view.timerId() ?: -1
        val issueId = view.issueId()
        timerId = when {
            id != -1L -> TimerManager.getItem(id)?.id
            !issueId.isNullOrEmpty() -> TimerManager.getItemByIssueId(issueId)?.id
                ?: TimerManager.create(issueId, view.issueSubject(), view.projectId(), view.projectName())
            else -> null
        }
        // A timer that was opened by id and has been removed since has nothing to show.
        if (id != -1L && timerId == null) {
            view.onClosePage()
            return
        }
        time = timer()?.time ?: 0
        showTimer()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        timerId?.let { outState?.putLong(BUNDLE_TIMER_ID, it) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            PROJECT_REQUEST -> edit {
                projectId = data.getStringExtra("bundle_project_id")
                project = data.getStringExtra("bundle_project_name")
            }
            ISSUE_REQUEST -> edit {
                issueId = data.getStringExtra("bundle_issue_id")
                issue = data.getStringExtra("bundle_issue_subject")
            }
        }
    }

    /** Starts the stopwatch, or stops it when this timer runs. */
    fun switchTimer() {
        if (isRunning()) {
            view.showStoppedTimer()
            view.updateTimerUi(false)
        } else {
            val timer = timer() ?: createTimer()
            view.showRunningTimer(timer)
            view.showNotification(timer)
        }
    }

    fun clickSelectProject() = view.openSelectProjectPage()

    fun clickSelectIssue() = view.openSelectIssuePage(timer()?.projectId)

    fun clickRemoveIssue() = edit {
        issueId = null
        issue = null
    }

    fun clickRemoveProject() = edit {
        projectId = null
        project = null
    }

    fun clickEditTime() = view.showEditTimeDialog(time)

    /** Sets the time to the hours, minutes and seconds typed; an empty field counts as 0. */
    fun changeCurrentTime(h: String, m: String, s: String) {
        val millis = TimeUnit.HOURS.toMillis(h.toLongOrNull() ?: 0) +
                TimeUnit.MINUTES.toMillis(m.toLongOrNull() ?: 0) +
                TimeUnit.SECONDS.toMillis(s.toLongOrNull() ?: 0)
        val running = isRunning()
        // The service stores its own count when it stops, so it stops before the new time is
        // stored, and starts again from the stored time.
        if (running) view.showStoppedTimer()
        edit { this.time = millis }
        if (running) timer()?.let { view.showRunningTimer(it) }
    }

    /** Opens the time entry dialog with the counted time as hours and minutes. */
    fun clickSendTime() {
        val timer = timer()
        if (timer?.issueId.isNullOrEmpty() && timer?.projectId.isNullOrEmpty()) {
            view.showError(string(R.string.issue_create_select_project))
            return
        }
        view.showSpentTimeDialog(timer?.issueId, timer?.projectId, time.toSpentTime())
    }

    /** The logged time is taken off the timer, which stops. */
    fun successSpentTime(time: Long) {
        if (isRunning()) {
            view.showStoppedTimer()
            view.updateTimerUi(false)
        }
        val rest = ((timer()?.time ?: this.time) - time).coerceAtLeast(0)
        edit { this.time = rest }
        view.showSuccessAddedTime()
    }

    fun onTimerUpdateTime(time: Long) {
        if (!isRunning()) return
        this.time = time
        view.showTime(time)
    }

    /** The service tells whether a stopwatch runs; it is this one only when its id is the running one. */
    fun onTimerServiceConnection(running: Boolean) {
        view.updateTimerUi(running && isRunning())
    }

    private fun timer(): TimerIssue? = timerId?.let { TimerManager.getItem(it) }

    private fun createTimer(): TimerIssue {
        val id = TimerManager.create()
        timerId = id
        return TimerManager.getItem(id)!!
    }

    private fun isRunning(): Boolean = timerId != null && TimerManager.getRunningId() == timerId

    /** Changes the stored row, read afresh so that the time the service stored is kept, and shows it. */
    private fun edit(change: TimerIssue.() -> Unit) {
        val timer = timer() ?: createTimer()
        timer.change()
        TimerManager.update(timer)
        if (!isRunning()) time = timer.time
        showTimer()
    }

    private fun showTimer() {
        val timer = timer()
        view.showProjectName(timer?.project ?: "")
        view.visibleProjectRemoveIcon(!timer?.project.isNullOrEmpty())
        view.showIssueName(timer?.issue ?: "")
        view.visibleIssueRemoveIcon(!timer?.issue.isNullOrEmpty())
        view.showToolbarTitle(if (timer?.issueId.isNullOrEmpty()) timer?.project ?: "" else "#${timer?.issueId}")
        view.showTime(time)
        view.updateTimerUi(isRunning())
    }

    interface ITimer : BaseView {
        fun issueId(): String?

        fun timerId(): Long?

        fun issueSubject(): String

        fun projectId(): String

        fun projectName(): String

        fun showProjectName(title: String)

        fun showIssueName(title: String)

        fun visibleIssueRemoveIcon(isVisible: Boolean)

        fun visibleProjectRemoveIcon(isVisible: Boolean)

        fun showTime(time: Long)

        fun showSuccessAddedTime()

        fun openSelectProjectPage()

        fun openSelectIssuePage(projectId: String?)

        fun showRunningTimer(timer: TimerIssue)

        fun showStoppedTimer()

        fun showNotification(timer: TimerIssue)

        fun updateTimerUi(isRunning: Boolean)

        fun showEditTimeDialog(time: Long)

        fun showSpentTimeDialog(issueId: String?, projectId: String?, time: String)

        fun showToolbarTitle(text: String)

        fun onClosePage()

        fun showLoading()

        fun hideLoading()
    }

    companion object {
        /** Request codes of the project and issue pickers (TimerDetailActivity's). */
        private const val PROJECT_REQUEST = 0
        private const val ISSUE_REQUEST = 1
        private const val BUNDLE_TIMER_ID = "bundle_timer_id"
    }
}
