/*
 * Lets the user pick one issue of a project and hands it back to the calling screen. The project
 * id comes from the launching intent. SelectIssuePresenter does the loading, refreshing, paging
 * and searching, and reports back through the ISelectIssue callbacks, which put data, loading
 * state or empty views into the IssuesSectionAdapter. A tap returns the chosen issue's id and
 * subject with RESULT_OK and closes the screen; a long press opens the issue's details instead.
 * New issues are created in IssueEditActivity, and a successful result triggers a refresh of the
 * list.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.presenter.SelectIssuePresenter
import com.welvetia.redmine.view.adapter.issue.IssuesSectionAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.RedmineLoadMoreView
import com.miguelcatalan.materialsearchview.MaterialSearchView
import kotlinx.android.synthetic.main.activity_issue_selected.*

import kotlin.jvm.JvmStatic

class SelectIssueActivity : BaseActivity(), SelectIssuePresenter.ISelectIssue, SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener {

    /**
     * Shared by all the view callbacks; each data or empty-state update from the presenter goes
     * through this one adapter.
     */
    private var adapter = IssuesSectionAdapter()
    private val presenter = SelectIssuePresenter(this)


    override val layoutId: Int
        get() = R.layout.activity_issue_selected

    override val isHomeAsUpEnabled: Boolean
        get() = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_select_issue)
        initRecyclerView()
        initSearchView()
        initListener()
        // Runs last so the adapter, search view and listeners already exist when the presenter
        // starts loading and calls back.
        presenter.onCreate(savedInstanceState)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Goes through onBackPressed, so the up arrow first closes an open search, as the back
            // key does.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the add-issue request code with RESULT_OK reloads the list; a cancelled edit leaves
        // the list as it is.
        if (requestCode == REQUEST_CODE_ADD_ISSUE && resultCode == Activity.RESULT_OK) {
            presenter.onRefresh()
        }
    }

    override fun onBackPressed() {
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else {
            super.onBackPressed()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_select_project, menu)
        val item = menu.findItem(R.id.action_search)
        search_view.setMenuItem(item)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onStop() {
        // The presenter is stopped before the activity's own onStop runs.
        this.presenter.onStop()
        super.onStop()
    }

    override fun noInternetConnection() {
        val empty = EmptyViewsHelper.getEmptyView(this@SelectIssueActivity, R.drawable.ic_empty_no_internet, getString(R.string.empty_no_internet_title), getString(R.string.empty_no_internet_description))
        val refreshButton: Button = empty.findViewById(R.id.refresh) as Button
        // Unlike the other empty states, this one offers a retry that reruns the presenter's
        // refresh.
        refreshButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.onRefresh()
            }
        })
        adapter.setEmptyView(empty)
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true

    }

    override fun errorNotFound() {
        // With nothing loaded, an empty view fills the list; with data already shown, a toast
        // reports the error and keeps the current items.
        if(adapter.data.isEmpty()){
            adapter.setEmptyView(EmptyViewsHelper.getEmptyView(this@SelectIssueActivity, R.drawable.ic_empty_issue, getString(R.string.empty_issue_title), getString(R.string.empty_issue_description)))
        }else {
            toast(R.string.error_not_found)
        }
    }
    override fun errorForbidden() {
        if(adapter.data.isEmpty()){
            val empty = EmptyViewsHelper.getEmptyView(this@SelectIssueActivity, R.drawable.ic_empty_forbbiden, getString(R.string.empty_issue_title), getString(R.string.empty_issue_description))
            adapter.setEmptyView(empty)
            // No retry is wired here; the refresh button is passed to gone(true) because retrying
            // a forbidden request is not offered.
            empty.findViewById<View>(R.id.refresh).gone(true)
        }else {
            toast(R.string.error_forbidden)
        }
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun showIssuesList(issues: List<IssueSection>) {
        // Replaces all items rather than appending, so a refresh or search result drops earlier
        // pages; loadMoreComplete then re-enables paging for the new list.
        this.adapter.setNewInstance(issues.toMutableList())
        this.adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showEmptyList() {
        val empty = EmptyViewsHelper.getEmptyView(this@SelectIssueActivity, R.drawable.ic_empty_issue, getString(R.string.empty_issue_title), getString(R.string.empty_issue_description))
        val refreshButton = empty.findViewById(R.id.refresh) as Button
        refreshButton.visibility = View.GONE
        adapter.setEmptyView(empty)
    }

    override fun showIssuesLoadMore(list: List<IssueSection>) {
        // Posting defers the append to a later pass on the main thread instead of changing the
        // adapter inside the current callback.
        recycler_view.post {
            adapter.addData(list)
            adapter.loadMoreModule.loadMoreComplete()
        }

    }

    override fun showLoadMoreEndData() {
        // Passing true hides the end-of-list footer, so no further load-more is triggered.
        this.adapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun projectId(): String? {
        // Null when the extra was absent or was put as null, for example through start with a null
        // Int.
        return intent.getStringExtra("bundle_project_id")
    }

    override fun showLoadMoreFail() {
        this.adapter.loadMoreModule.loadMoreFail()
    }

    override fun onRefresh() {
        presenter.onRefresh()
    }

    override fun onLoadMore() {
        presenter.onLoadMoreData()
    }

    private fun initSearchView() {
        search_view.setVoiceSearch(false)
        search_view.setEllipsize(true)
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                App.instance.trackEvent("issue", "search_issue", "Click")
                presenter.search(query)
                // Returning false leaves the default handling of the submit to MaterialSearchView;
                // the search itself is started in the presenter.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
    }

    private fun initRecyclerView() {
        // Copies the priority colour map into a mutable map the adapter owns, so later changes in
        // the adapter do not touch the manager's map.
        this.adapter.colorsPriority = IssuePriorityManager.getColorMap().toMutableMap()
        swipe_layout.setOnRefreshListener(this@SelectIssueActivity)
        this.adapter.loadMoreModule.setOnLoadMoreListener(this@SelectIssueActivity)
        this.adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
        this.adapter.loadMoreModule.loadMoreView = RedmineLoadMoreView()
        // When the first page does not fill the screen, load-more is not started automatically.
        this.adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(this@SelectIssueActivity)
        recycler_view.adapter = this.adapter
        // If the item has no issue, both extras are put as null and the caller still gets
        // RESULT_OK.
        this.adapter.setOnItemClickListener { _, _, position ->
            val issue = (adapter.getItem(position) as IssueSection).issue
            val intent = Intent()
            intent.putExtra("bundle_issue_id", issue?.idIssue)
            intent.putExtra("bundle_issue_subject", issue?.subject)
            this@SelectIssueActivity.setResult(Activity.RESULT_OK, intent)
            this@SelectIssueActivity.finish()
        }
        this.adapter.setOnItemLongClickListener { adapter, _, position ->
            val issue = (adapter.getItem(position) as IssueSection).issue
            // Details open only for issues with a non-null id; otherwise the press is still
            // consumed but does nothing.
            if (issue?.id != null) {
                IssueDetailActivity.start(this@SelectIssueActivity, issue.id)
            }
            // Returning true reports the long press as consumed.
            true
        }
    }

    private fun initListener() {
        action_add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = IssueEditActivity.createIntent(this@SelectIssueActivity,
                    projectId = projectId()
                )
                // Started for a result so onActivityResult can refresh the list once a new issue
                // is saved.
                this@SelectIssueActivity.startActivityForResult(intent, REQUEST_CODE_ADD_ISSUE)
            }
        })
    }



    companion object {

        /**
         * Links startActivityForResult in initListener to the check in onActivityResult.
         */
        private const val REQUEST_CODE_ADD_ISSUE = 5

        @JvmStatic
        fun start(context: Context, projectId: String?) {
            val intent = createIntent(context, projectId)
            context.startActivity(intent)
        }

        @JvmStatic
        fun start(context: Context, projectId: Int?) {
            // Turns the Int id into its string form, e.g. 42 becomes "42"; null stays null, and
            // the activity then runs without a project id.
            this.start(context, projectId?.toString())
        }

        @JvmStatic
        fun createIntent(context: Context, projectId: String?): Intent {
            val openIntent = Intent(context, SelectIssueActivity::class.java)
            openIntent.putExtra("bundle_project_id", projectId)
            // The ACTION_VIEW action only labels the intent; the explicit class alone decides
            // which activity opens.
            openIntent.action = Intent.ACTION_VIEW
            return openIntent
        }
    }


}
