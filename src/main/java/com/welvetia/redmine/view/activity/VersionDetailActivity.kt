/*
 * Shows one version's details: a header with due date and title, issue counts, a whole-hour
 * estimate, a two-layer progress bar and a sectioned issue list. The presenter is created with
 * this activity as its view. The versionId, versionName and projectId overrides give it the ids
 * carried as extras in the launching Intent. It then fills the screen through the show* and error*
 * callbacks. Swipe-to-refresh and every empty-view refresh button call presenter.onRefreshData,
 * and createIntent builds the extras that those getters read.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.other.ShortcutUtil
import com.welvetia.redmine.other.analytics.AnalitycsTracker
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.visible
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.colorIconRes
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.IssueVersionDetailPresenter
import com.welvetia.redmine.view.adapter.issue.IssuesSectionAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.StatefulRecyclerView
import com.github.clans.fab.FloatingActionButton

import java.text.DecimalFormat

class VersionDetailActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, IssueVersionDetailPresenter.IIssues {

    override val layoutId = R.layout.activity_version_detail
    override val isHomeAsUpEnabled = true

    /**
     * Holds the last done percent so showIssueClosedPercent can compare against it, and stays 0
     * until showIssueDonePercent runs.
     */
    private var mProgressPercent: Int = 0
    private val presenter = IssueVersionDetailPresenter(this)
    private val adapter = IssuesSectionAdapter()

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)

        // The adapter, title and kanban button are set up before presenter.onCreate, so any
        // callback it fires finds the views and the attached adapter ready.
        initRecyclerView()
        initToolbar()
        initFabKanban()

        presenter.onCreate(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_add_to_home_screen -> {
                AnalitycsTracker.trackEvent("add_to_home_screen_version")
                // The shortcut id "version_" plus the version id gives each version its own
                // shortcut. Its intent comes from createIntent, so the shortcut reopens this
                // screen with the same extras.
                ShortcutUtil.createOnHomeScreen(this,
                        "version_${versionId()}",
                        versionName(),
                        R.drawable.ic_shortcut_version,
                        createIntent(this, versionId(), versionName(), projectId()))
            }
        }
        // The superclass result is returned even when a case above handled the item.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_version, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * These keys must match the putExtra keys in createIntent, and the value is null when the
     * extra is absent.
     */
    override fun versionId() = intent.getStringExtra("bundle_issue_version_id")

    override fun versionName() = intent.getStringExtra("bundle_issue_version")

    override fun projectId() = intent.getStringExtra("bundle_project_id")

    override fun showVersionDetail(version: Version) {
        // The icon and the date text are hidden together when dueDate is null or empty.
        findViewById<ImageView>(R.id.date_icon).visible(!version.dueDate.isNullOrEmpty())
        findViewById<TextView>(R.id.date).visible(!version.dueDate.isNullOrEmpty())
        // Reformats the date from year-month-day with dashes to day.month.year with dots.
        findViewById<TextView>(R.id.date).text = version.dueDate.dateFormatted("yyyy-MM-dd", "dd.MM.yyyy")
        findViewById<TextView>(R.id.tv_title).text = version.name
    }

    override fun showIssuesInfo(all: Int, closed: Int, opened: Int, estimateHours: Double) {
        findViewById<TextView>(R.id.tv_issue_all).text = all.toString()
        findViewById<TextView>(R.id.tv_issue_closed).text = closed.toString()
        findViewById<TextView>(R.id.tv_issue_open).text = opened.toString()
        // The "#0" pattern drops decimals with half-even rounding, so 12.6 shows "13" and 12.5
        // shows "12".
        findViewById<TextView>(R.id.tv_time_estimate).text = DecimalFormat("#0").format(estimateHours)
    }

    override fun noInternetConnection() {
        // Unlike the other error cases, this replaces the empty view whether or not issues are
        // already listed.
        adapter.setEmptyView(EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_no_internet,
                getString(R.string.empty_no_internet_title),
                getString(R.string.empty_no_internet_description))
                .apply { findViewById<Button>(R.id.refresh).setOnClickListener { presenter.onRefreshData() } })
    }

    override fun errorNotFound() {
        // When issues are already listed they stay on screen and only a toast reports the error.
        if (adapter.data.isEmpty())
        adapter.setEmptyView(EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_issue,
                getString(R.string.empty_issue_title),
                getString(R.string.empty_issue_description)))
        else toast(R.string.error_not_found)
    }

    override fun errorForbidden() {
        if (adapter.data.isEmpty()) {
            // The forbidden empty view hides its refresh button, so a retry is not offered from
            // here.
            adapter.setEmptyView(EmptyViewsHelper.getEmptyView(this,
                    R.drawable.ic_empty_forbbiden,
                    getString(R.string.error_forbidden),
                    getString(R.string.empty_issue_description)).apply { findViewById<Button>(R.id.refresh).visibility = View.GONE })
        } else
            toast(R.string.error_forbidden)
    }

    override fun showLoading() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = true
    }

    override fun hideLoading() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
    }

    override fun showIssueDonePercent(percent: Int) {
        // Done percent is drawn as the bar's secondary layer and closed percent as its primary
        // layer.
        findViewById<ProgressBar>(R.id.pb_issues_progress).secondaryProgress = percent
        mProgressPercent = percent
        findViewById<TextView>(R.id.tv_percent).text = "$percent%"
    }

    /**
     * Example: if done is 60 and closed is 40, the label stays "60%", but if closed is 80 it
     * becomes "80%". If this runs before showIssueDonePercent, any positive closed value is shown.
     */
    override fun showIssueClosedPercent(percent: Int) {
        findViewById<ProgressBar>(R.id.pb_issues_progress).progress = percent
        // The label shows the larger of the done and closed percentages
        if (mProgressPercent < percent) findViewById<TextView>(R.id.tv_percent).text = "$percent%"
    }

    override fun showIssuesList(issues: List<IssueSection>) {
        // The kanban button starts hidden in initFabKanban and is shown once a list arrives, even
        // an empty one.
        findViewById<FloatingActionButton>(R.id.action_kanban).visible(true)
        adapter.setNewInstance(issues.toMutableList())
    }

    override fun showEmptyList() {
        // The data is cleared first so the adapter has nothing to list and shows the empty view.
        adapter.setNewInstance(mutableListOf())
        adapter.setEmptyView(EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_issue,
                getString(R.string.empty_issue_title),
                getString(R.string.empty_issue_description))
                .apply { findViewById<Button>(R.id.refresh).gone(true) })
    }

    override fun showLoadMoreEndData() {
        // Marks paging as finished, passing true for the adapter's end-of-data option.
        adapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun showLoadMoreFail() {
        adapter.loadMoreModule.loadMoreFail()
    }

    override fun onRefresh() {
        presenter.onRefreshData()
    }

    private fun initToolbar() {
        findViewById<TextView>(R.id.tv_title).text = versionName()
    }

    private fun initRecyclerView() {
        with(adapter) {
            // Copies the priority color map into a mutable map for the adapter to use when
            // coloring rows.
            colorsPriority = IssuePriorityManager.getColorMap().toMutableMap()
        }

        with(findViewById<StatefulRecyclerView>(R.id.recycler_view)) {
            addDivider()
            layoutManager = LinearLayoutManager(this@VersionDetailActivity)
            adapter = this@VersionDetailActivity.adapter
        }
        // A tapped row's issue may be null, so its id and subject are passed with safe calls and
        // may arrive as null.
        adapter.setOnItemClickListener { _, _, position ->
            val issue = adapter.getItem(position).issue
            IssueDetailActivity.start(this@VersionDetailActivity,
                    issue?.id,
                    issue?.subject)
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener(this)
    }

    private fun initFabKanban() {
        findViewById<FloatingActionButton>(R.id.action_kanban).apply {
            gone(true)
            colorIconRes(R.color.colorWhite, R.drawable.ic_kanban_board)
            // The kanban screen receives the same three ids this activity was started with.
            setOnClickListener { KanbanBoardActivity.start(this@VersionDetailActivity, versionId(), versionName(), projectId()) }
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context,
                  id: String?,
                  name: String? = null,
                  projectId: String? = null) {
            // Uses createIntent, so every start path carries the same extras.
            context.startActivity(
                    createIntent(context, id, name, projectId)
            )
        }

        @JvmStatic
        fun createIntent(context: Context,
                         id: String?,
                         name: String? = null,
                         projectId: String? = null) =
                Intent(context, VersionDetailActivity::class.java).apply {
                    // Every intent built here uses the view action. The three keys below are the
                    // ones versionName, versionId and projectId read.
                    action = Intent.ACTION_VIEW
                    putExtra("bundle_issue_version", name)
                    putExtra("bundle_issue_version_id", id)
                    putExtra("bundle_project_id", projectId)
                }
    }
}
