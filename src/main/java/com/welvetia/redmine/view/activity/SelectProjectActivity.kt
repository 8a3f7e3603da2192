/*
 * Shows a list of projects, lets the user narrow it with a search box and returns the tapped
 * project to the caller as a result intent. ProjectsPresenter does the loading and calls back into
 * the view methods here, which put data, empty views or toasts onto the shared adapter and drive
 * the swipe spinner. setUI builds the recycler view first, then starts the presenter, then wires
 * the search view. Tapping an item records it through ProjectManager, puts its id, identifier and
 * name into result extras and finishes with RESULT_OK.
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
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.ProjectManager
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.extensions.flatTreeList
import com.welvetia.redmine.presenter.ProjectsPresenter
import com.welvetia.redmine.view.adapter.project.ProjectsAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.RedmineLoadMoreView
import com.miguelcatalan.materialsearchview.MaterialSearchView
import kotlinx.android.synthetic.main.activity_project_selected.*

class SelectProjectActivity : BaseActivity(), ProjectsPresenter.IProjects,
    SwipeRefreshLayout.OnRefreshListener {

    // One adapter instance backs the list for the whole screen; the error callbacks check its data
    // to choose between a full-screen empty view and a toast.
    private val adapter = ProjectsAdapter()


    private val presenter = ProjectsPresenter(this)

    override val layoutId: Int
        get() = R.layout.activity_project_selected

    override val isHomeAsUpEnabled: Boolean
        get() = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)

        setPageTitle(R.string.activity_select_project)
        // The recycler view gets its adapter and the swipe listener before presenter.onCreate
        // runs, so the callbacks that start with the presenter have a list to write into.
        initRecyclerView()
        presenter.onCreate(savedInstanceState)

        initSearchView()
    }

    override fun onStop() {
        // The presenter is stopped before the framework's own onStop handling runs.
        presenter.onStop()
        super.onStop()
    }

    override fun onBackPressed() {
        // Back closes an open search first; only a second back leaves the screen.
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_select_project, menu)
        val item = menu.findItem(R.id.action_search)
        // Binds the search view to the toolbar search item so that tapping the item opens it.
        search_view.setMenuItem(item)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up goes through onBackPressed, so it also closes an open search before leaving.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun noInternetConnection() {
        val view = EmptyViewsHelper.getEmptyView(
            activity = this@SelectProjectActivity,
            drawable = R.drawable.ic_empty_no_internet,
            title = getString(R.string.empty_no_internet_title),
            description = getString(R.string.empty_no_internet_description)
        )
        val button = view.findViewById<Button>(R.id.refresh)
        // The refresh button on the offline empty view asks the presenter to reload, the same as a
        // swipe.
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.onRefreshData()
            }
        })

        adapter.setEmptyView(view)
    }

    override fun errorNotFound() {
        // With rows already shown, a not-found error only toasts so the existing list stays
        // visible.
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(
                EmptyViewsHelper.getEmptyView(
                    activity = this@SelectProjectActivity,
                    drawable = R.drawable.ic_empty_projects,
                    title = getString(R.string.empty_projects_title),
                    description = getString(R.string.empty_projects_description)
                )
            )
        } else {
            toast(R.string.error_not_found)
        }
    }

    override fun errorForbidden() {
        if (adapter.data.isEmpty()) {

            val view = EmptyViewsHelper.getEmptyView(
                activity = this@SelectProjectActivity,
                drawable = R.drawable.ic_empty_forbbiden,
                title = getString(R.string.error_forbidden),
                description = getString(R.string.empty_issue_description)
            )
            adapter.setEmptyView(view)

            val button = view.findViewById<Button>(R.id.refresh)
            // A forbidden error cannot be retried from here, so the refresh button is hidden.
            button.visibility = View.GONE
        } else {
            toast(R.string.error_forbidden)
        }
    }

    override fun onRefresh() {
        presenter.onRefreshData()
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun getFilterItems(): List<Pair<String, String>> {
        // No filter pairs are supplied to the presenter.
        return emptyList()
    }

    override fun showProjects(projects: List<Project>) {
        // flatTreeList turns the project tree into one flat list for the adapter, and
        // setNewInstance replaces the adapter's whole data set.
        adapter.setNewInstance(
            projects
                .flatTreeList()
                .toMutableList()
        )
    }

    override fun showEmptyList() {
        val view = EmptyViewsHelper.getEmptyView(
            activity = this@SelectProjectActivity,
            drawable = R.drawable.ic_empty_issue,
            title = getString(R.string.empty_issue_title),
            description = getString(R.string.empty_issue_description)
        )
        val button = view.findViewById<Button>(R.id.refresh)
        button.visibility = View.GONE

        adapter.setEmptyView(view)
    }

    override fun showProjectsLoadMore(projects: List<Project>) {
        // Replaces the whole adapter data with the flattened list given, the same as showProjects,
        // rather than appending to it.
        adapter.setNewInstance(
            projects
                .flatTreeList()
                .toMutableList()
        )
    }

    override fun showLoadMoreEndData() {
        // Passing true hides the load-more footer once there are no more pages.
        adapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun showLoadMoreFail() {
        adapter.loadMoreModule.loadMoreFail()
    }

    private fun initRecyclerView() {
        swipe_layout.setOnRefreshListener(this)
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
        adapter.loadMoreModule.loadMoreView = RedmineLoadMoreView()

        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter

        // Returns the picked project to the caller
        this.adapter.setOnItemClickListener(object : OnItemClickListener {
            // The item is read from the activity's adapter by position; the adapter parameter of
            // the same name is not used. The three extras are the keys the caller reads back from
            // the result.
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val item = this@SelectProjectActivity.adapter.getItem(position)
                val project = item as Project
                ProjectManager.markLastUsage(project.id.toString())
                val intent = Intent()
                intent.putExtra("bundle_project_id", project.id.toString())
                intent.putExtra("bundle_project_identifier", project.identifier)
                intent.putExtra("bundle_project_name", project.name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

        swipe_layout.setOnRefreshListener(this)
    }

    private fun initSearchView() {
        search_view.setVoiceSearch(false)
        search_view.setEllipsize(true)
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            // A submitted query triggers a search; returning false leaves the search view's own
            // submit handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                presenter.getSearchProjects(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing alone does nothing, so searches run only on submit.
                return false
            }
        })
    }

    companion object {

        @JvmStatic
        fun start(context: Context) {
            // Launched this way, no caller receives the picked project; callers that need the
            // result launch createIntent for a result instead.
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, SelectProjectActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            return intent
        }
    }
}
