/*
 * Shows the projects as a swipe-to-refresh list with paging and lets the user mark favorites or
 * add a project shortcut to the home screen. The fragment is the view for ProjectsPresenter: it
 * asks the presenter to refresh, load more or save state, and the presenter answers through the
 * IProjects callbacks below. Favorites live in ProjectManager, and the adapter keeps its own copy
 * in adapter.favorites. That copy is reloaded after the long-press menu changes it and after any
 * screen started with REQUEST_CODE_PROJECTS returns.
 */
package com.welvetia.redmine.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.ProjectManager
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.other.ShortcutUtil
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.analytics.AnalitycsTracker
import com.welvetia.redmine.other.diff.ProjectDiffUtil
import com.welvetia.redmine.other.extensions.flatTreeList
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.ProjectsPresenter
import com.welvetia.redmine.view.activity.FavoriteProjectsActivity
import com.welvetia.redmine.view.activity.ProjectCreateActivity
import com.welvetia.redmine.view.activity.ProjectDetailActivity
import com.welvetia.redmine.view.adapter.project.ProjectsAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.StatefulRecyclerView
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ProjectsFragment : BaseFragment(), ProjectsPresenter.IProjects, SwipeRefreshLayout.OnRefreshListener,
    OnLoadMoreListener {

    /**
     * One adapter lives as long as the fragment and is filled by every view callback; the
     * presenter is given this fragment as its view.
     */
    private val adapter = ProjectsAdapter()
    private val presenter = ProjectsPresenter(this)

    override val layoutId = R.layout.fragment_issues

    /**
     * The list is set up before presenter.onRefreshData, so the results and empty views that the
     * refresh produces find the adapter already attached.
     */
    override fun setUI(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        initRecyclerView()
        requireView().findViewById<FloatingActionButton>(R.id.action_add).visibility = View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.action_add).setOnClickListener {
            val intent = Intent(activity, ProjectCreateActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_PROJECTS)
        }
        presenter.onRefreshData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter adds its own state to the same bundle after the base fragment has written
        // its own.
        presenter.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // findItem returns null when the menu has no such item, and the safe call then skips it.
        menu.findItem(R.id.action_search)?.isVisible = true
        menu.findItem(com.welvetia.project.R.id.action_favorite)?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            com.welvetia.project.R.id.action_favorite -> {
                val context = requireContext()
                // The create screen uses the same request code, so onActivityResult reloads the
                // favorites whichever of the two screens returns.
                startActivityForResult(FavoriteProjectsActivity.createIntent(context), REQUEST_CODE_PROJECTS)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code and data are ignored, so even a cancelled screen reloads the favorites
        // map.
        if (requestCode == REQUEST_CODE_PROJECTS) {
            adapter.favorites = ProjectManager.itemsMap()
        }
    }

    override fun onRefresh() {
        presenter.onRefreshData()
    }

    /**
     * Unlike the two error callbacks, this one always sets the empty view, whether or not items
     * are listed; its button retries a full refresh.
     */
    override fun noInternetConnection() {
        val emptyView = EmptyViewsHelper.getEmptyView(
            activity,
            R.drawable.ic_empty_no_internet,
            getString(R.string.empty_no_internet_title),
            getString(R.string.empty_no_internet_description)
        )
        emptyView.findViewById<Button>(R.id.refresh).setOnClickListener { presenter.onRefreshData() }
        adapter.setEmptyView(emptyView)
    }

    override fun errorNotFound() {
        // An empty view only appears when the list has no items, so with items already shown the
        // error is reported as a toast.
        if (adapter.data.isEmpty()) {
            val emptyView = EmptyViewsHelper.getEmptyView(
                activity,
                R.drawable.ic_empty_projects,
                getString(R.string.empty_projects_title),
                getString(R.string.empty_projects_description)
            )
            adapter.setEmptyView(emptyView)
        } else {
            toast(R.string.error_not_found)
        }
    }

    override fun errorForbidden() {
        if (adapter.data.isEmpty()) {
            val emptyView = EmptyViewsHelper.getEmptyView(
                activity,
                R.drawable.ic_empty_forbbiden,
                getString(R.string.error_forbidden),
                getString(R.string.empty_issue_description)
            )
            adapter.setEmptyView(emptyView)
            // The retry button is hidden after the view is set, so this empty view offers no
            // reload.
            emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
        } else {
            toast(R.string.error_forbidden)
        }
    }

    override fun showLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = true
    }

    override fun hideLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
    }

    /**
     * No filters are given to the presenter; the list is always empty.
     */
    override fun getFilterItems(): List<Pair<String, String>> {
        return listOf()
    }

    override fun showProjects(projects: List<Project>) {
        // flatTreeList turns the project tree into one flat list, and setDiffNewData uses
        // ProjectDiffUtil to update only the rows that changed.
        adapter.setDiffNewData(projects.flatTreeList().toMutableList())
    }

    override fun showEmptyList() {
        val emptyView = EmptyViewsHelper.getEmptyView(
            activity,
            R.drawable.ic_empty_projects,
            getString(R.string.empty_projects_title),
            getString(R.string.empty_projects_description)
        )
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    override fun showProjectsLoadMore(projects: List<Project>) {
        // setDiffNewData replaces the adapter's data with this list, so earlier pages stay visible
        // only if the list holds them; loadMoreComplete then lets the next onLoadMore fire.
        adapter.setDiffNewData(projects.flatTreeList().toMutableList())
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showLoadMoreEndData() {
        // loadMoreEnd marks the last page, so scrolling to the bottom stops calling onLoadMore.
        adapter.loadMoreModule.loadMoreEnd()
    }

    override fun showLoadMoreFail() {
        adapter.loadMoreModule.loadMoreFail()
    }

    override fun onLoadMore() {
        presenter.onLoadMoreData()
    }

    override fun onStop() {
        // The presenter is stopped before the base fragment's onStop runs.
        presenter.onStop()
        super.onStop()
    }

    private fun showContextMenu(position: Int) {
        // The cast assumes that every row is a Project; position comes from the long-click
        // listener.
        val project = adapter.getItem(position) as Project
        // Favorites are keyed by the project id as a string, the same key that remove uses below.
        val isFavorite = ProjectManager.isFavorite(project.id.toString())

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.issue_favorite_menu)
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setItems(
                arrayOf(
                    if (isFavorite)
                        getString(R.string.issue_favorite_remove)
                    else getString(R.string.issue_favorite_add),
                    getString(R.string.projects_add_to_home_screen)
                )
            ) { _, which ->
                when (which) {
                    0 -> {
                        // The menu label was picked from the same isFavorite flag when the dialog
                        // opened, so the action always matches the text shown; only adding shows a
                        // snackbar.
                        if (isFavorite) {
                            ProjectManager.remove(project.id.toString())
                        } else {
                            ProjectManager.createOrUpdate(project)
                            Utils.showMessageSnackbar(requireActivity(), R.string.issue_favorite_msg_added)
                        }
                        // The map is reloaded first, so the redrawn row reads the new favorite
                        // state; only that row is rebound.
                        adapter.favorites = ProjectManager.itemsMap()
                        adapter.notifyItemChanged(position)
                    }
                    1 -> {
                        AnalitycsTracker.trackEvent("add_to_home_screen_project")
                        val intent = Intent(activity, ProjectDetailActivity::class.java).apply {
                            action = Intent.ACTION_VIEW
                            // The shortcut intent carries the project id and name as extras under
                            // these keys.
                            putExtra("bundle_project_id", project.id.toString())
                            putExtra("bundle_project_name", project.name)
                        }
                        // The shortcut id "project_<id>" is unique per project; a project with id
                        // 12, for example, gets "project_12".
                        ShortcutUtil.createOnHomeScreen(
                            requireContext(),
                            "project_${project.id}",
                            project.name,
                            R.drawable.ic_shortcut_project,
                            intent
                        )
                    }
                }
            }
            .show()
    }

    private fun initRecyclerView() {
        adapter.setDiffCallback(ProjectDiffUtil())
        adapter.favorites = ProjectManager.itemsMap()
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
        requireView().findViewById<StatefulRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<StatefulRecyclerView>(R.id.recycler_view).adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener(this)
        // A long press on any row opens the favorite and shortcut menu for that position.
        adapter.setOnItemLongClickListener { _, _, position ->
            showContextMenu(position)
            // Returning true reports the long press as consumed.
            true
        }
    }

    companion object {
        private const val LOG = "ProjectsFragment"

        // Request code for screens that may change the favorite projects
        private const val REQUEST_CODE_PROJECTS = 6

        @JvmStatic
        fun newInstance(): ProjectsFragment {
            return ProjectsFragment()
        }
    }
}
