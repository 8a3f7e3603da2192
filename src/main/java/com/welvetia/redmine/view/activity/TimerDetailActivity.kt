/*
 * Screen for a single stopwatch timer that can be linked to a project and an issue, acting as the
 * view half of TimerPresenter. It reads ids and names from the launch intent, forwards clicks,
 * menu actions, picker results and saved state to the presenter, and draws whatever the presenter
 * asks for. While resumed it binds to TimerService and registers itself as the stopwatch callback,
 * so each tick goes service → onStopwatchValueChanged → presenter → showTime. Commands such as
 * start, stop and notification updates reach the service only while it is bound; otherwise
 * timerService is null and they do nothing.
 */
package com.welvetia.redmine.view.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import com.welvetia.redmine.R
import com.welvetia.redmine.background.timer.TimerService
import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.analytics.AnalitycsTracker
import com.welvetia.redmine.other.extensions.colorAttr
import com.welvetia.redmine.other.extensions.drawable
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.makeStatusBarTransparent
import com.welvetia.redmine.other.extensions.onChange
import com.welvetia.redmine.other.extensions.setMarginTop
import com.welvetia.redmine.other.extensions.timer
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.TimerPresenter
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog
import com.welvetia.redmine.view.dialog.SpentTimeDialog
import kotlinx.android.synthetic.main.activity_timer_detail.*
import java.util.Locale

class TimerDetailActivity : BaseActivity(), TimerPresenter.ITimer, TimerService.StopwatchCallback {
    override val layoutId = R.layout.activity_timer_detail
    override val isHomeAsUpEnabled: Boolean get() = homeAsUpEnabled
    /**
     * Toolbar and listeners are set up before presenter.onCreate, which gets the saved state and
     * may call the show* methods right away; the window-insets handling is installed last.
     */
    override fun setUI(savedInstanceState: Bundle?) {
        initToolbarOptions()
        initListener()
        presenter.onCreate(savedInstanceState)
        initFullscreenWindow()
    }

    private fun initToolbarOptions() {
        // On API 21 and above the status bar is colored and the up arrow is tinted; on older
        // devices only the title color changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorAccentDark)

            val upArrow = R.drawable.ic_back.drawable(colorAttr(R.attr.textTimerColor))
            supportActionBar?.setHomeAsUpIndicator(upArrow)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        mToolbar?.setTitleTextColor(colorAttr(R.attr.textTimerColor))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter adds its own state to the bundle after the framework has saved the view
        // state.
        presenter.onSaveInstanceState(outState)
    }

    private var homeAsUpEnabled: Boolean = false
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; every call on it uses ?.
     * so it is skipped while unbound.
     */
    private var timerService: TimerService? = null
    /**
     * Recreated on every onResume and needed by onPause to unbind.
     */
    private var timerServiceConnection: StopwatchServiceConnection? = null
    /**
     * Built when the activity is constructed, with this activity as its view, so it already exists
     * when setUI runs.
     */
    private val presenter = TimerPresenter(this)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.timer_detail_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home acts as back; for every item, super is still called and its result is returned.
            android.R.id.home -> onBackPressed()
            R.id.action_upload_time -> {
                presenter.clickSendTime()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Null when the screen was opened through the timer-id start overload.
     */
    override fun issueId(): String? = intent.getStringExtra("bundle_issue_id")

    override fun timerId(): Long? {
        // getLongExtra never returns null; it gives -1 when the extra is absent, for example when
        // opened with the issue overload.
        return intent.getLongExtra("bundle_task_id",-1)
    }

    /**
     * A missing extra becomes an empty string, unlike issueId, which may return null.
     */
    override fun issueSubject(): String = intent.getStringExtra("bundle_issue_subject") ?: ""

    override fun projectId(): String = intent.getStringExtra("bundle_project_id") ?: ""

    override fun projectName(): String = intent.getStringExtra("bundle_project_name") ?: ""

    override fun showProjectName(title: String) {
        project.text = title
    }

    override fun showIssueName(title: String) {
        issues.text = title
    }

    override fun visibleIssueRemoveIcon(isVisible: Boolean) {
        // The flag is negated because gone takes the hidden state, not the visible one.
        btn_remove_issue.gone(!isVisible)
    }

    override fun visibleProjectRemoveIcon(isVisible: Boolean) {
        btn_remove_project.gone(!isVisible)
    }

    override fun showTime(time: Long) {
        chronometer.text = time.timer()
    }

    override fun showSuccessAddedTime() {
        // Runs after the presenter reports a successful upload: the app widget is refreshed, then
        // a confirmation toast is shown.
        Utils.updateWidget(this)
        toast(R.string.timer_success_push_to_redmine)
    }

    override fun openSelectProjectPage() {
        // The request code tells the presenter, through onActivityResult, which picker returned.
        startActivityForResult(SelectProjectActivity.createIntent(this), TimerDetailActivity.PROJECT_RESULT_CODE)
    }

    override fun openSelectIssuePage(projectId: String?) {
        startActivityForResult(SelectIssueActivity.createIntent(this, projectId), TimerDetailActivity.ISSUE_RESULT_CODE)
    }

    override fun showRunningTimer(timer: TimerIssue) {
        // If the service is not bound yet, start is skipped, but the button still changes to the
        // running icon and the start event is tracked.
        timerService?.start(timer.id)
        updateTimerUi(true)
    }

    override fun showStoppedTimer() {
        timerService?.stop()
    }

    override fun showNotification(timer: TimerIssue) {
        timerService?.updateNotification(timer, true)
    }

    private fun initListener() {
        fab.setOnClickListener { presenter.switchTimer() }
        ll_select_project.setOnClickListener { presenter.clickSelectProject() }
        ll_select_issue.setOnClickListener { presenter.clickSelectIssue() }
        // Returning true consumes the long press so no ordinary click follows it.
        chronometer.setOnLongClickListener {
            presenter.clickEditTime()
            return@setOnLongClickListener true
        }
        btn_remove_issue.setOnClickListener { presenter.clickRemoveIssue() }
        btn_remove_project.setOnClickListener { presenter.clickRemoveProject() }
    }

    /**
     * Each call logs an analytics event, so repeated calls log repeated start or stop events.
     */
    override fun updateTimerUi(isRunning: Boolean) {
        if (isRunning) {
            fab.setImageResource(R.drawable.ic_pause)
            AnalitycsTracker.trackEvent("timer_start")
        } else {
            AnalitycsTracker.trackEvent("timer_stop")
            fab.setImageResource(R.drawable.ic_play)
        }
    }

    override fun showEditTimeDialog(time: Long) {
        showEditTimerDialog(time)
    }

    override fun showSpentTimeDialog(issueId: String?, projectId: String?, time: String) {
        // The value the dialog hands to its action callback is passed on to
        // presenter.successSpentTime.
        SpentTimeDialog(this, issueId, projectId, time, action = { presenter.successSpentTime(it) }).show()
    }

    override fun showToolbarTitle(text: String) {
        setPageTitle(text)
    }

    override fun onClosePage() {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val ISSUE_RESULT_CODE = 1
        const val PROJECT_RESULT_CODE = 0
        private val TAG = TimerDetailActivity::class.java.simpleName
        /**
         * The default of -1 matches the value timerId() returns when no id extra is present.
         */
        fun start(context: Context, timerId: Long? = -1) {
            val intent = Intent(context, TimerDetailActivity::class.java)
            intent.putExtra("bundle_task_id", timerId)
            context.startActivity(intent)
        }

        /**
         * Puts no timer id extra in the intent, so timerId() returns -1 for screens opened this
         * way.
         */
        fun start(context: Context, issueId: String?, issue: String?,
                  projectId: String?, project: String?) {
            val intent = Intent(context, TimerDetailActivity::class.java)
            intent.putExtra("bundle_issue_id", issueId)
            intent.putExtra("bundle_issue_subject", issue)
            intent.putExtra("bundle_project_id", projectId)
            intent.putExtra("bundle_project_name", project)
            context.startActivity(intent)
        }
    }

    /**
     * Called by the service on each tick while this activity is its callback, which is only
     * between connect and onPause.
     */
    override fun onStopwatchValueChanged(time: Long) {
        presenter.onTimerUpdateTime(time)
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity's own teardown.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // BIND_AUTO_CREATE creates the service if it is not already running.
        timerServiceConnection = StopwatchServiceConnection()

        val timerServiceIntent = Intent(this, TimerService::class.java)
        bindService(timerServiceIntent, timerServiceConnection!!,
                Context.BIND_AUTO_CREATE)

    }

    override fun onPause() {
        super.onPause()
        // The callback and the LiveData observers are removed before unbinding, so a paused
        // activity no longer receives ticks or state changes.
        timerService?.timerCallback = null
        timerService?.isTimerRunning()?.removeObservers(this)
        unbindService(timerServiceConnection!!)
    }

    inner class StopwatchServiceConnection : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            timerService = null
        }

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast assumes the binder came from TimerService.
            timerService = (binder as TimerService.ServiceBinder)
                    .service
            timerService?.timerCallback = this@TimerDetailActivity
            // The observer is tied to the activity lifecycle; LiveData delivers the current value
            // on observe, so the presenter learns the running state as soon as the connection is
            // made.
            timerService?.isTimerRunning()?.observe(this@TimerDetailActivity, Observer{ running ->
                presenter.onTimerServiceConnection(running)
            })
        }
    }

    override fun hideLoading() {
    }

    override fun showLoading() {
    }

    /**
     * Splits milliseconds into fields: 3,723,000 ms gives 3723 s, so second = 3, 62 minutes,
     * minute = 2, hour = 1. The hour wraps at 24, so 25 hours shows as 01.
     */
    private fun showEditTimerDialog(millis: Long) {
        var seconds = millis / 1000
        val second = seconds % 60
        seconds /= 60
        val minute = seconds % 60
        val hour = seconds / 60 % 24
        val newTimeDialog = RoundedBottomSheetDialog(this, R.layout.el_dialog_edit_timer)

        val window = newTimeDialog.dialogView
        val tvClose = window.findViewById<TextView>(R.id.tv_edit_timer_close)
        val tvConfirm = window.findViewById<TextView>(R.id.tv_edit_timer_confirm)

        val edtHour = window.findViewById<EditText>(R.id.edt_hour)
        // Locale.ENGLISH keeps the two-digit padding in ASCII digits whatever the device locale
        // is.
        edtHour.setText(String.format(Locale.ENGLISH, "%02d", hour))
        val edtMinute = window.findViewById<EditText>(R.id.edt_minute)
        edtMinute.setText(String.format(Locale.ENGLISH, "%02d", minute))
        // Minutes and seconds are capped at 59
        edtMinute.onChange {
            // A typed value above 59, such as 75, is replaced by 59. An empty field is left alone
            // while the user is typing. Hours have no cap.
            if (it.isNotEmpty() && it.toLong() > 59) {
                edtMinute.setText("59")
            }
        }
        val edtSecond = window.findViewById<EditText>(R.id.edt_second)
        edtSecond.setText(String.format(Locale.ENGLISH, "%02d", second))
        edtSecond.onChange {
            if (it.isNotEmpty() && it.toLong() > 59) {
                edtSecond.setText("59")
            }
        }
        tvClose.setOnClickListener { newTimeDialog.cancel() }
        tvConfirm.setOnClickListener {
            // The raw, trimmed strings go to the presenter, which converts them into a time.
            val h = edtHour.text.toString().trim()
            val m = edtMinute.text.toString().trim()
            val s = edtSecond.text.toString().trim()
            presenter.changeCurrentTime(h, m, s)
            newTimeDialog.dismiss()
        }
        newTimeDialog.show()
    }

    private fun initFullscreenWindow() {
        makeStatusBarTransparent()
        ViewCompat.setOnApplyWindowInsetsListener(container, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                // The status bar is transparent, so the toolbar is pushed down by the top system
                // inset. Consuming the insets keeps child views from applying them again.
                val toolbar = findViewById<View>(com.welvetia.project.R.id.toolbar)
                toolbar.setMarginTop(insets.systemWindowInsetTop)
                return insets.consumeSystemWindowInsets()
            }
        })
    }
}
