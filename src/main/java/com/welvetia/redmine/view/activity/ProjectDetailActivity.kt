/*
 * Shows one project's issues as a sectioned list, with pull-to-refresh, page-by-page loading, a
 * horizontal strip of saved queries and a filter screen. The activity acts as the view for
 * ProjectDetailPresenter. The presenter reads the current project id, filter values and selected
 * query through the accessor overrides. It then calls back with full lists, appended pages,
 * loading state or error states. setUI wires every view and adapter before presenter.onCreate
 * runs. Results from the filter, edit and detail screens feed back into the filter fields or
 * trigger presenter.onRefreshData.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.Filter
import com.welvetia.redmine.domain.db.manager.IssueFavoriteManager
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.other.Constants
import com.welvetia.redmine.other.ShortcutUtil
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.analytics.AnalitycsTracker
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.colorIconRes
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.ProjectDetailPresenter
import com.welvetia.redmine.view.adapter.FiltersTypeAdapter
import com.welvetia.redmine.view.adapter.issue.IssuesSectionAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.RedmineLoadMoreView
import com.welvetia.redmine.view.dialog.SpentTimeDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_issues_from_project.*

class ProjectDetailActivity : BaseActivity(), ProjectDetailPresenter.IProjectDetail, SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener, View.OnClickListener {

    override val layoutId: Int = R.layout.activity_issues_from_project

    // Read from the "bundle_project_name" extra in initToolbar. Passed on to issue creation, the
    // home-screen shortcut and project stats, so it can be null everywhere it is used.
    private var mProjectName: String? = null

    // Toolbar, FAB, issue list and query strip are all configured before presenter.onCreate, so
    // any presenter callback made from there finds the adapters already attached.
    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        initToolbar()
        initFab()
        initRecyclerView()
        initRecyclerViewFilters()

        presenter.onCreate(savedInstanceState)
    }

    override val isHomeAsUpEnabled: Boolean = true

    private var mMenuFilterItem: MenuItem? = null
    // These filter values stay null until the filter screen returns RESULT_OK. The presenter reads
    // them through trackerId(), statusId() and the other accessors, so each refresh uses the
    // latest values.
    private var mIssueTrackerId: String? = null
    private var mIssueStatusId: String? = null
    private var mIssuePriorityId: String? = null
    private var mIssueProjectId: String? = null
    private var mIssueAuthorId: String? = null
    private var mIssueAssignId: String? = null
    private var mDateUpdate: String? = null

    // Tapping a query makes it the active one in filtersAdapter, and customQueryId() then reports
    // it. The refresh after that reloads the list with that query.
    private fun initRecyclerViewFilters() {
        recycler_view_filters.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recycler_view_filters.adapter = filtersAdapter
        // The alpha-in animation is set on the issues adapter, not on the filters adapter.
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
        filtersAdapter.setOnItemClickListener { _, _, position ->
            filtersAdapter.setActive(position)
            presenter.onRefreshData()
        }
        // The presenter answers through showQueries, which reveals the strip and fills it.
        presenter.fetchAllQueries()
    }

    private fun initToolbar() {
        // The default action bar title is kept when the intent carries no project name.
        mProjectName = intent.getStringExtra("bundle_project_name")
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (mProjectName != null) {
            supportActionBar?.title = mProjectName
        }
    }

    // Shown on long-press of an issue row. The issue is taken from the section item at that
    // position and may be null, so every use of its fields is null-safe.
    private fun showContextMenu(position: Int) {
        val item: Issue? = adapter.getItem(position).issue

        val favorite = IssueFavoriteManager.isFavorite(item?.idIssue ?: "")

        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(R.string.issue_favorite_menu)
        val favoriteText: String = if (favorite) {
            this.getString(R.string.issue_favorite_remove)
        } else {
            this.getString(R.string.issue_favorite_add)
        }
        val ss = arrayOf<CharSequence>(
                getString(R.string.activity_edit_issue),
                getString(R.string.projects_add_to_home_screen),
                getString(R.string.issue_detail_start_work))
        builder.setNegativeButton(android.R.string.cancel) { dialog, which -> dialog.dismiss() }
        // The index matches the order of the ss array: 0 edits the issue, 1 adds a home-screen
        // shortcut, 2 starts the work timer.
        builder.setItems(ss) { dialog, which ->
            when (which) {
                0 ->                     // Edit
                    this.startActivityForResult(
                            IssueEditActivity.createIntent(this@ProjectDetailActivity, item?.idIssue), Constants.RESULT_UPDATE_ISSUES)
                1 ->                     // Pridať na home screen
                {
                    // The shortcut opens the issue detail screen. The issue id serves as the
                    // shortcut id, and an empty string is used when the id is null.
                    val intent = IssueDetailActivity.createIntent(this@ProjectDetailActivity, item?.idIssue, item?.subject)
                    ShortcutUtil.createOnHomeScreen(this@ProjectDetailActivity, item?.idIssue
                            ?: "", item?.subject, R.drawable.ic_shortcut_issue, intent)
                }
                2 ->                     // Start work
                    TimerDetailActivity.start(this@ProjectDetailActivity, item?.idIssue, item?.subject, item?.project?.id.toString(), item?.project?.name)
            }
        }
        builder.show()
    }

    private fun initFab() {
        val listener: View.OnClickListener = this
        action_spent_on.colorIconRes(R.color.color_grad_start_color, R.drawable.ic_time)
        action_spent_on.setOnClickListener(listener)

        action_add_issue.colorIconRes(R.color.color_grad_start_color, R.drawable.ic_issues_black)
        action_add_issue.setOnClickListener(listener)
    }

    private fun initRecyclerView() {
        // Priority colours are copied into a mutable map on the adapter, which uses them when
        // drawing rows.
        adapter.colorsPriority = IssuePriorityManager.getColorMap().toMutableMap()
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(this@ProjectDetailActivity)
        recycler_view.adapter = adapter
        // Scrolling to the end calls onLoadMore, which asks the presenter for the next page.
        // RedmineLoadMoreView draws the footer.
        adapter.loadMoreModule.setOnLoadMoreListener(this)
        adapter.loadMoreModule.loadMoreView = RedmineLoadMoreView()
        adapter.setOnItemClickListener { _, view, position ->
            val issue: Issue? = adapter.getItem(position).issue
            val intent = IssueDetailActivity.createIntent(this@ProjectDetailActivity, issue?.idIssue, issue?.subject)
            // On API 21 and later the row's R.id.issues view is shared with the detail screen
            // under the transition_issue_subject name. Older versions open the screen without a
            // transition. Either way the request code is RESULT_UPDATE_ISSUES, so a successful
            // return refreshes the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // use the shared transition
                val view = view.findViewById<View>(R.id.issues)
                val options = ActivityOptions.makeSceneTransitionAnimation(this@ProjectDetailActivity, view, getString(R.string.transition_issue_subject))
                this@ProjectDetailActivity.startActivityForResult(intent, Constants.RESULT_UPDATE_ISSUES, options.toBundle())
            } else {
                this@ProjectDetailActivity.startActivityForResult(intent, Constants.RESULT_UPDATE_ISSUES)
            }
        }
        // Returning true consumes the long-press, so no ordinary click follows it.
        adapter.setOnItemLongClickListener { adapter, view, position ->
            showContextMenu(position)
            true
        }
        swipe_layout.setOnRefreshListener(this)
    }

    // These are initialised at construction, before setUI runs, so the init methods can use them
    // even though they are declared further down.
    private var filtersAdapter: FiltersTypeAdapter = FiltersTypeAdapter(ArrayList())
    private var adapter: IssuesSectionAdapter = IssuesSectionAdapter()
    // The presenter receives this activity as its view and calls back into the overrides below.
    private val presenter: ProjectDetailPresenter = ProjectDetailPresenter(this)

    // Both FAB actions create things in the current project. The new-issue intent has no issue id
    // and carries the project id and name. The spent-time dialog calls showSuccessAddedTime once
    // time is saved. The menu is closed after either action.
    override fun onClick(view: View) {
        when (view.id) {
            R.id.action_add_issue -> {
                this@ProjectDetailActivity.startActivityForResult(IssueEditActivity.createIntent(this@ProjectDetailActivity, null, false,
                        projectId(), mProjectName), Constants.RESULT_UPDATE_ISSUES)
            }
            R.id.action_spent_on -> {
                SpentTimeDialog(this, null, projectId(), null, null) { showSuccessAddedTime() }.show()
            }
        }
        fab_menu.close(false)
    }

    // The presenter is stopped before the activity's own onStop runs.
    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // All seven filter values are overwritten on each OK result. Any extra the filter
            // screen leaves out becomes null, which clears that filter. For example, a result with
            // only "bundle_status_id" set keeps the status and drops the earlier tracker or
            // assignee.
            Constants.RESULT_FILTER_TO_CODE -> {
                if (resultCode != Activity.RESULT_OK) return
                mIssueAssignId = data!!.getStringExtra("bundle_assign_to")
                mIssuePriorityId = data.getStringExtra("bundle_priority_id")
                mIssueStatusId = data.getStringExtra("bundle_status_id")
                mIssueProjectId = data.getStringExtra("bundle_project_id")
                mIssueTrackerId = data.getStringExtra("bundle_tracker_id")
                mIssueAuthorId = data.getStringExtra("bundle_author")
                mDateUpdate = data.getStringExtra("bundle_date_update")
                presenter.onRefreshData()
            }
            // An edit or detail screen that returns OK reloads the list. Any other result code
            // leaves the list unchanged.
            Constants.RESULT_UPDATE_ISSUES -> {
                if (resultCode != Activity.RESULT_OK) return
                presenter.onRefreshData()
            }
        }
    }

    // The super result is returned for every item, including the ones handled here.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_filter -> {
                val intent = Intent(this@ProjectDetailActivity, FilterIssueActivity::class.java)
                intent.putExtra("bundle_project_id", projectId())
                startActivityForResult(intent, Constants.RESULT_FILTER_TO_CODE)
            }
            R.id.action_add_to_home_screen -> {
                AnalitycsTracker.trackEvent("add_to_home_screen_project")
                // The shortcut reopens this screen through createIntent. Its id is "project_" plus
                // the project id, for example "project_12", so each project gets its own shortcut.
                val intent = createIntent(this, projectId(), mProjectName)
                ShortcutUtil.createOnHomeScreen(this, "project_${projectId()}", mProjectName, R.drawable.ic_shortcut_project, intent)
            }
            R.id.action_open_web -> presenter.clickOpenWebLink()
            R.id.action_info -> presenter.clickProjectOverview()
            R.id.action_edit_project -> ProjectEditActivity.start(this, projectId())
            R.id.action_versions -> VersionsActivity.start(this, projectId())
            R.id.action_news -> NewsActivity.start(this, projectId())
            R.id.action_wiki -> WikiActivity.start(this, projectId())
            R.id.action_project_stats -> ProjectStatsActivity.start(this, projectId(), mProjectName)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_project, menu)
        mMenuFilterItem = menu.findItem(R.id.action_filter)
        return super.onCreateOptionsMenu(menu)
    }

    override fun showProject(project: Project) {
    }


    // The no-connection empty view keeps its refresh button, and that button retries through the
    // presenter.
    override fun noInternetConnection() {
        val emptyView = EmptyViewsHelper.getEmptyView(
                this,
                R.drawable.ic_empty_no_internet,
                getString(R.string.empty_no_internet_title),
                getString(R.string.empty_no_internet_description))
        (emptyView.findViewById<View>(R.id.refresh) as Button).setOnClickListener { v -> presenter.onRefreshData() }
        adapter.setEmptyView(emptyView)
    }

    // The empty view replaces the list only when no rows are loaded yet. Otherwise a toast is
    // shown and the rows already on screen stay visible.
    override fun errorNotFound() {
        if (adapter.data.isEmpty()) {
            val emptyView = EmptyViewsHelper.getEmptyView(
                    this,
                    R.drawable.ic_empty_issue,
                    getString(R.string.empty_issue_title),
                    getString(R.string.empty_issue_description))
            adapter.setEmptyView(emptyView)
        } else {
            toast(R.string.error_not_found)
        }
    }

    // Same pattern as errorNotFound, but the empty view's refresh button is hidden here.
    override fun errorForbidden() {
        if (adapter.data.isEmpty()) {
            val emptyView = EmptyViewsHelper.getEmptyView(
                    this,
                    R.drawable.ic_empty_forbbiden,
                    getString(R.string.empty_issue_title),
                    getString(R.string.empty_issue_description))
            adapter.setEmptyView(emptyView)
            emptyView.findViewById<View>(R.id.refresh).gone(true)
        } else {
            toast(R.string.error_forbidden)
        }
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    // Falls back to "0" when the intent or its "bundle_project_id" extra is missing.
    override fun projectId(): String {
        intent?.getStringExtra("bundle_project_id")?.let { return it }
        return "0"
    }

    // When the strip appears, the list is pushed down by the action bar height plus the tab
    // height, so it starts below both. For example, a 56dp action bar and a 48dp tab give a 104dp
    // top margin.
    override fun showQueries(list: List<Filter>) {
        recycler_view_filters.visibility = View.VISIBLE
        val tv = TypedValue()
        theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)
        // The actionBarSize attribute is resolved to a dimension resource first, because
        // getDimensionPixelSize needs a resource id.
        val actionBarHeight2 = resources.getDimensionPixelSize(tv.resourceId)
        val issueTabNormalHeight: Int = resources.getDimensionPixelOffset(R.dimen.issue_tab_normal_height)
        val mlp = swipe_layout.layoutParams as ViewGroup.MarginLayoutParams
        mlp.topMargin = actionBarHeight2 + issueTabNormalHeight
        swipe_layout.layoutParams = mlp
        filtersAdapter.setNewInstance(list.toMutableList())
    }

    // The old rows are cleared before the empty view is attached, and this empty view has no
    // refresh button.
    override fun showEmptyList() {
        adapter.setNewInstance(ArrayList())
        val emptyView = EmptyViewsHelper.getEmptyView(
                this,
                R.drawable.ic_empty_issue,
                getString(R.string.empty_issue_title),
                getString(R.string.empty_issue_description))
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    // Replaces all rows. This is used for a first load or a refresh, while showIssuesLoadMore
    // appends.
    override fun showIssuesList(issues: List<IssueSection>) {
        adapter.setNewInstance(issues.toMutableList())
    }

    override fun showIssuesLoadMore(list: List<IssueSection>) {
        // A page is appended and the load-more module is marked complete, so the next scroll to
        // the end can request another page.
        adapter.addData(list)
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showLoadMoreEndData() {
        // Tells the load-more module that no pages remain, so onLoadMore is not triggered again
        // until the data is replaced.
        adapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun trackerId(): String? {
        return mIssueTrackerId
    }

    override fun statusId(): String? {
        return mIssueStatusId
    }

    override fun priorityId(): String? {
        return mIssuePriorityId
    }

    override fun authorId(): String? {
        return mIssueAuthorId
    }

    override fun updateDate(): String? {
        return mDateUpdate
    }

    override fun assignToId(): String? {
        return mIssueAssignId
    }

    override fun customQueryId(): String? {
        // Reports the query the strip currently marks active, as set by setActive in the strip's
        // click listener.
        return filtersAdapter.selectedQueryId
    }

    override fun showSuccessAddedTime() {
        // Records an analytics event and confirms to the user that the time was sent.
        App.instance.trackEvent("spent time", "save_time_from_issue", "Add")
        Utils.showToast(this, R.string.timer_success_push_to_redmine)
    }

    override fun openProjectOverview(name: String?, description: String?) {
        InfoDetailActivity.start(this, name, description)
    }

    override fun openLinkInBrowser(link: String) {
        Utils.openUrlInBrowser(this, link)
    }

    override fun showLoadMoreFail() {
        // Marks the current page request as failed in the load-more footer.
        adapter.loadMoreModule.loadMoreFail()
    }

    override fun onLoadMore() {
        presenter.onLoadMoreData()
    }

    override fun onRefresh() {
        presenter.onRefreshData()
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context, projectId: String?, subject: String? = null): Intent {
            val intent = Intent(context, ProjectDetailActivity::class.java)
            intent.putExtra("bundle_project_id", projectId)
            intent.putExtra("bundle_project_name", subject)
            intent.action = Intent.ACTION_VIEW
            return intent
        }

        @JvmStatic
        fun start(context: Context, projectId: String?, subject: String? = null) {
            // Starts the screen from any context with the intent built by createIntent.
            context.startActivity(createIntent(context, projectId, subject))
        }

        @JvmStatic
        fun start(context: Context, projectId: Int?, subject: String? = null) {
            // The numeric id is turned into text and passed to the String overload; a null id stays null.
            start(context, projectId?.toString(), subject)
        }
    }

}
