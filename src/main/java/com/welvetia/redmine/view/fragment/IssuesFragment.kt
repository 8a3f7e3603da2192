/*
 * Shows the issue list as the view side of IssuesPresenter. The presenter pushes results into
 * showIssuesList, showIssuesLoadMore, showEmptyList and the loading and load-more methods. It gets
 * the chosen saved filter and the stored sort from filterSelectedId, sortBy and isSortDesc.
 * Pull-to-refresh, a filter tap, a retry button and a new sort all call onRefreshData for a fresh
 * first page, while reaching the end of the list calls onLoadMoreData. The sort lives in Sort's
 * stored params and the filter choice in filtersAdapter, so a reload reads both at that moment.
 */
package com.welvetia.redmine.view.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.IssueFilterManager
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.mapper.IssueSectionMapper
import com.welvetia.redmine.domain.vo.Sort
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.presenter.IssuesPresenter
import com.welvetia.redmine.view.activity.IssueDetailActivity
import com.welvetia.redmine.view.adapter.FiltersTypeAdapter
import com.welvetia.redmine.view.adapter.issue.IssuesSectionAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.RedmineLoadMoreView
import com.welvetia.redmine.view.dialog.SelectItemsDialog
import kotlinx.android.synthetic.main.fragment_my_issues.*

/**
 * The issues tab: the user's issues, or those of the saved filter picked in the chip row, sorted
 * by the stored sort settings, page by page.
 */
class IssuesFragment : BaseFragment(), IssuesPresenter.IIssues, SwipeRefreshLayout.OnRefreshListener,
    OnLoadMoreListener {

    // Created with the fragment, so the rows and the selected filter last as long as this
    // instance.
    private val presenter = IssuesPresenter(this)
    private val adapter = IssuesSectionAdapter()
    private val filtersAdapter = FiltersTypeAdapter(ArrayList())

    override val layoutId = R.layout.fragment_my_issues

    // The list and its listeners are wired before the presenter starts, so the callbacks from the
    // first load find the adapter already attached.
    override fun setUI(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        initRecyclerView()
        presenter.onCreate(savedInstanceState)
        presenter.onRefreshData()
    }

    override fun onResume() {
        super.onResume()
        // Saved filters may have been added or removed on the filters screen.
        showFilters()
    }

    // The refresh indicator is switched off whatever state a load is in, then the presenter is
    // stopped before the fragment itself.
    override fun onStop() {
        swipe_layout.isRefreshing = false
        presenter.onStop()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The safe calls skip either item if the inflated menu lacks it.
        menu.findItem(R.id.action_search)?.isVisible = true
        menu.findItem(R.id.action_sort)?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_sort) return super.onOptionsItemSelected(item)
        // Say sortField is "id": the third title is preselected. A field outside SORT_FIELDS gives
        // index -1, so nothing is preselected. Picking "status" makes the sort descending, while
        // picking "id" again turns a descending sort ascending.
        val sort = Sort.getParams()
        val titles = resources.getStringArray(R.array.issues_sort_titles).toList()
        val selected = titles.getOrNull(SORT_FIELDS.indexOf(sort.sortField))
        SelectItemsDialog(requireContext(), titles, listOfNotNull(selected), false, getString(R.string.menu_sort)) {
            // Confirming with nothing chosen returns without touching the sort.
            val field = SORT_FIELDS[titles.indexOf(it.firstOrNull() ?: return@SelectItemsDialog)]
            // Picking the current field again turns the order around.
            sort.isDesc = if (field == sort.sortField) !sort.isDesc else true
            sort.sortField = field
            // Saved before refreshing, since sortBy and isSortDesc read the stored params rather
            // than this local copy.
            Sort.saveParams(sort)
            presenter.onRefreshData()
        }.show()
        return true
    }

    override fun onRefresh() = presenter.onRefreshData()

    override fun onLoadMore() = presenter.onLoadMoreData()

    // IIssues

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun showIssuesList(issues: List<Issue>) {
        // The priority colour map is read again on each first-page load only, so appended pages
        // use the map from the last full load.
        adapter.colorsPriority = IssuePriorityManager.getColorMap().toMutableMap()
        adapter.setNewInstance(sections(issues).toMutableList())
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showIssuesLoadMore(issues: List<Issue>) {
        // Each page is turned into section rows with the sort as stored at that moment and
        // appended after the existing rows.
        adapter.addData(sections(issues))
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showEmptyList() {
        // Rows are cleared so that the empty view, with its retry button, takes the list's place.
        adapter.setNewInstance(ArrayList())
        val emptyView = EmptyViewsHelper.getEmptyView(
            activity, R.drawable.ic_empty_issue,
            getString(R.string.empty_issue_title), getString(R.string.empty_issue_description)
        )
        emptyView.findViewById<Button>(R.id.refresh).setOnClickListener { presenter.onRefreshData() }
        adapter.setEmptyView(emptyView)
    }

    override fun showLoadMoreEndData() = adapter.loadMoreModule.loadMoreEnd(true)

    override fun showLoadMoreFail() = adapter.loadMoreModule.loadMoreFail()

    // -1 when no filter is chosen or the chosen one has since been deleted, as showFilters resets
    // it.
    override fun filterSelectedId(): Long = filtersAdapter.selectedFilterId

    override fun sortBy(): String? = Sort.getParams().sortField

    override fun isSortDesc(): Boolean = Sort.getParams().isDesc

    override fun noInternetConnection() {
        // With rows already on screen, the list is kept and the base class handles the loss of
        // connection. Only an empty list is replaced by the no-connection view with a retry
        // button.
        if (adapter.data.isNotEmpty()) {
            super.noInternetConnection()
            return
        }
        val emptyView = EmptyViewsHelper.getEmptyView(
            activity, R.drawable.ic_empty_no_internet,
            getString(R.string.empty_no_internet_title), getString(R.string.empty_no_internet_description)
        )
        emptyView.findViewById<Button>(R.id.refresh).setOnClickListener { presenter.onRefreshData() }
        adapter.setEmptyView(emptyView)
    }

    // Reads the stored sort on each call and hands its isGroup flag and groupField to the mapper
    // that turns issues into section rows.
    private fun sections(issues: List<Issue>) = Sort.getParams().let { sort ->
        IssueSectionMapper(sort.isGroup).apply { groupParams = sort.groupField }.map(issues)
    }

    private fun showFilters() {
        val filters = IssueFilterManager.getAllForAccount()
        // A filter deleted meanwhile is no longer selected.
        if (filters.none { it.id == filtersAdapter.selectedFilterId }) filtersAdapter.selectedFilterId = -1L
        filtersAdapter.setNewInstance(filters.toMutableList())
        // The chip row is hidden when the account has no saved filters.
        recycler_view_filters.visibility = if (filters.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun initRecyclerView() {
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.adapter = adapter
        adapter.loadMoreModule.loadMoreView = RedmineLoadMoreView()
        adapter.loadMoreModule.setOnLoadMoreListener(this)
        // Rows whose item carries no issue are skipped by the null check; any other row opens the
        // issue's detail screen.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position).issue?.let { IssueDetailActivity.start(requireContext(), it.id, it.subject) }
        }
        swipe_layout.setOnRefreshListener(this)

        recycler_view_filters.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recycler_view_filters.adapter = filtersAdapter
        // A filter tap marks that chip active first, so the reload that follows reads the new
        // choice through filterSelectedId.
        filtersAdapter.setOnItemClickListener { _, _, position ->
            filtersAdapter.setActive(position)
            presenter.onRefreshData()
        }
    }

    companion object {
        /** Redmine sort keys, in the order of R.array.issues_sort_titles. */
        private val SORT_FIELDS = listOf("priority", "updated_on", "id", "status", "due_date")

        @JvmStatic
        fun newInstance() = IssuesFragment()
    }
}
