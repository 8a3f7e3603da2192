/*
 * Hosts the bottom-navigation tabs and wires them to MainPresenter. A tab tap goes to
 * presenter.onMenuSelected, which calls back one of the open*Page methods, and these put a new
 * fragment into place through fragmentTransaction. Between onStart and onStop the activity is
 * registered on the EventBus and bound to TimerService. Once bound, the service's running-state
 * LiveData is forwarded to presenter.onChangeTimerState. SwitchTimerEvent posts reach the bound
 * service through onSwitchTimer, and activity results, saved state and resume are relayed to the
 * presenter.
 */
package com.welvetia.redmine.view.activity

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.welvetia.redmine.R
import com.welvetia.redmine.background.timer.TimerService
import com.welvetia.redmine.domain.vo.SwitchTimerEvent
import com.welvetia.redmine.presenter.MainPresenter
import com.welvetia.redmine.view.activity.filter.FiltersIssueActivity
import com.welvetia.redmine.view.fragment.IssuesFragment
import com.welvetia.redmine.view.fragment.ProfileFragment
import com.welvetia.redmine.view.fragment.ProjectsFragment
import com.welvetia.redmine.view.fragment.TimersFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The home screen: four tabs (issues, projects, timers, profile) swapped into R.id.container, the
 * search of the issues and projects tabs, and the app-wide screens in the options menu. It keeps
 * the timer service started and bound, runs the timers that the timers tab switches, and shows a
 * badge on that tab while a timer runs.
 */
class MainActivity : BaseActivity(), MainPresenter.IMain {

    private val presenter = MainPresenter(this)
    /**
     * Non-null only while bound: it is set in onServiceConnected and cleared on disconnect and in
     * onStop. Every use goes through ?., so calls made while unbound are dropped.
     */
    private var timerService: TimerService? = null

    private val timerConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            timerService = (service as TimerService.ServiceBinder).service.also {
                // Observes with the activity as lifecycle owner. onStop removes this owner's
                // observers before unbinding, so a rebind in the next onStart does not stack a
                // second observer.
                it.isTimerRunning().observe(this@MainActivity) { running -> presenter.onChangeTimerState(running) }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Android calls this only when the service connection is lost unexpectedly, not on
            // unbindService, so onStop clears the reference itself.
            timerService = null
        }
    }

    override val layoutId = R.layout.activity_main

    override val isHomeAsUpEnabled = false

    override fun setUI(savedInstanceState: Bundle?) {
        bottom_navigation.setOnNavigationItemSelectedListener {
            presenter.onMenuSelected(it.itemId)
            // Returning true marks the tapped item as selected in the bar.
            true
        }
        presenter.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // BIND_AUTO_CREATE creates the service if needed. The connection callback fills
        // timerService asynchronously, so it is still null right after this call.
        bindService(Intent(this, TimerService::class.java), timerConnection, BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        // Must run before timerService is cleared, because the reference is needed to reach the
        // LiveData.
        timerService?.isTimerRunning()?.removeObservers(this)
        unbindService(timerConnection)
        timerService = null
        presenter.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> presenter.onClickSearch()
            R.id.action_stats -> StatisticsActivity.start(this)
            R.id.action_favorite_issues -> FavoriteIssuesActivity.start(this)
            R.id.action_filters -> FiltersIssueActivity.start(this)
            R.id.action_accounts -> AccountsActivity.start(this)
            // This is the only entry launched for a result; its reply reaches the presenter
            // through onActivityResult with request code REQUEST_LANGUAGE.
            R.id.action_language -> startActivityForResult(ChangeLanguageActivity.createIntent(this), REQUEST_LANGUAGE)
            R.id.action_settings -> SettingsActivity.start(this)
            R.id.action_about -> AboutsActivity.start(this)
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item ends here with true; unknown items return the base result from the
        // else branch.
        return true
    }

    /** Runs or stops the timer that the timers tab switched. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSwitchTimer(event: SwitchTimerEvent) {
        // With no bound service the event is dropped. stop() takes no timer id.
        if (event.isRunning) timerService?.start(event.timerId) else timerService?.stop()
    }

    // IMain

    override fun openIssuesPage() = openTab(R.string.nav_issues, IssuesFragment.newInstance(), TAG_ISSUES)

    override fun openProjectPage() = openTab(R.string.nav_projects, ProjectsFragment.newInstance(), TAG_PROJECTS)

    override fun openTimerPage() = openTab(R.string.nav_timers, TimersFragment.newInstance(), TAG_TIMERS)

    override fun openProfilePage() = openTab(R.string.nav_profile, ProfileFragment.newInstance(), TAG_PROFILE)

    override fun startTimerService() {
        startService(Intent(this, TimerService::class.java))
    }

    /**
     * getRunningServices is deprecated and on newer Android lists only the caller's own services,
     * which covers this lookup of the app's TimerService by class name.
     */
    @Suppress("DEPRECATION")
    override fun isTimerServiceRunning(): Boolean =
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == TimerService::class.java.name }

    override fun startTimer(id: Long) {
        timerService?.start(id)
    }

    override fun notifyBadgeBottomMenu(id: Int, isShow: Boolean) {
        // getOrCreateBadge creates the badge on first use; hiding only clears its visibility and
        // keeps the badge object.
        bottom_navigation.getOrCreateBadge(id).isVisible = isShow
    }

    override fun isEnabledPushMessages() {
        // With the settings' push switch off, the token just sent is withdrawn again
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_plugin_push_message), true))
            presenter.pushUnsubscribe()
    }

    override fun onChangeLanguage(lang: String) {
        setLanguage(lang)
    }

    override fun openSearchPage(vararg filter: String) {
        SearchActivity.start(this, *filter)
    }

    override fun openPluginDealPage() {}

    override fun openPluginContactsPage() {}

    /**
     * Each tab switch builds a fresh fragment with newInstance and hands it, with its tag, to
     * fragmentTransaction.
     */
    private fun openTab(title: Int, fragment: Fragment, tag: String) {
        setPageTitle(title)
        fragmentTransaction(fragment, tag)
    }

    companion object {
        private const val REQUEST_LANGUAGE = 19
        private const val TAG_ISSUES = "issues"
        private const val TAG_PROJECTS = "projects"
        private const val TAG_TIMERS = "timers"
        private const val TAG_PROFILE = "profile"

        @JvmStatic
        fun start(context: Context, clearTask: Boolean) {
            val intent = Intent(context, MainActivity::class.java)
            if (clearTask) {
                // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK;
                // combined, they clear the task so MainActivity becomes its root.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
