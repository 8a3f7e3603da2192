/*
 * Lists the issue filters stored for the current account and lets the user add, edit, delete and
 * sync them. Setup wires the toolbar, the floating action menu, the list and pull-to-refresh, then
 * asks the presenter for the server's custom queries. The showQueries callback writes each query's
 * current name and project into the stored filters that match it, then reloads the list. The
 * floating menu opens CreateFilterActivity for a local filter, or SelectCustomQueriesActivity to
 * pick a server query, which is then stored here as a new filter. The list is reread from
 * IssueFilterManager after each change, so the store, not the adapter, holds the real data.
 */
package com.welvetia.redmine.view.activity.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.Filter
import com.welvetia.redmine.domain.db.manager.IssueFilterManager
import com.welvetia.redmine.domain.dto.issues.CustomQuery
import com.welvetia.redmine.other.Constants
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.colorIconRes
import com.welvetia.redmine.presenter.FilterPresenter
import com.welvetia.redmine.view.activity.BaseActivity
import com.welvetia.redmine.view.adapter.FilterAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

class FiltersIssueActivity : BaseActivity(), FilterPresenter.IFilter, View.OnClickListener {

    private val presenter = FilterPresenter(this)
    /**
     * Starts empty; updateFilterData replaces its list with the stored filters.
     */
    private var adapter = FilterAdapter(ArrayList())

    override val isHomeAsUpEnabled: Boolean = true
    override val layoutId: Int = R.layout.activity_custom_queries

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)

        initToolbar()
        initFabButtons()
        initRecyclerView()
        initClickListener()
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener { presenter.onRefreshData() }
        // This fetch only syncs the names and projects of saved server-query filters; the rows
        // themselves come from updateFilterData.
        presenter.onRefreshData()
    }

    override fun onResume() {
        super.onResume()
        // Rereads the store whenever the activity comes back to the foreground, which also picks
        // up filters created or edited in CreateFilterActivity, since onActivityResult here
        // handles only the server-query result.
        updateFilterData()
    }

    override fun onBackPressed() {
        // Back always reports RESULT_OK with an empty intent, whether or not anything changed.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.action_create_from_filter -> startActivityForResult(
                    Intent(this, CreateFilterActivity::class.java),
                    Constants.RESULT_UPDATE_FILTERS)
            R.id.action_create_from_web -> startActivityForResult(
                    Intent(this, SelectCustomQueriesActivity::class.java),
                    Constants.RESULT_SELECT_CUSTOM_QUERIES)
        }
        // Runs after either action, so the menu is already collapsed when the user returns.
        findViewById<FloatingActionMenu>(R.id.fab_menu).close(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.RESULT_SELECT_CUSTOM_QUERIES && resultCode == Activity.RESULT_OK) {
            // -1 marks a missing extra: a query of no project.
            val customQueryId = data?.getIntExtra("bundle_custom_query_id", -1)
            val projectId = data?.getIntExtra("bundle_custom_query_project_id", -1)
            val customQueryName = data?.getStringExtra("bundle_custom_query")

            val filter = Filter()
            // Ids are stored as strings, the same form showQueries and SelectCustomQueriesActivity
            // build with toString when they match server ids.
            if (customQueryId != -1) filter.customQueryId = customQueryId.toString()
            filter.customQueryName = customQueryName
            if (projectId != -1) filter.customQueryProjectId = projectId.toString()

            IssueFilterManager.create(customQueryName ?: "", filter)
            // Reloads at once so the new filter shows; onResume reloads again after this.
            updateFilterData()
        }
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun showLoading() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = true
    }

    override fun hideLoading() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
    }

    /*  List filters */
    override fun showEmptyList() {
    }

    /**
     * The saved server queries take the name and project that the server gives them now.
     */
    override fun showQueries(list: List<CustomQuery>) {
        // Keys are the server ids as strings, matching how Filter.customQueryId is stored; with
        // duplicate ids the last query wins. Example: a stored filter with customQueryId "12" and
        // server query 12 named Open bugs in project 3 gets that name and project id "3".
        val queries = list.associateBy { it.queryId?.toString() }
        // Filters without a server query id, or whose id the server no longer lists, are skipped
        // and keep their stored values.
        IssueFilterManager.getAllForAccount().forEach { filter ->
            val query = queries[filter.customQueryId ?: return@forEach] ?: return@forEach
            filter.customQueryName = query.name
            // A query with no project clears the stored project id.
            filter.customQueryProjectId = query.projectId?.toString()
            // Each matching filter is saved on its own before the list is reloaded once.
            filter.save()
        }
        updateFilterData()
    }

    /*  Init view */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view).addDivider()
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // Delete removes the filter from the store by id, then from the adapter, and shows the
        // empty view if it was the last one.
        adapter.setOnItemChildClickListener { _, view, position ->
            val filter = adapter.getItem(position) as Filter
            when (view.id) {
                R.id.img_delete -> {
                    IssueFilterManager.remove(filter.id)
                    adapter.remove(filter)
                    checkEmptyList()
                }
            }
        }
        adapter.setOnItemClickListener { adapterI, _, position ->
            val filter = adapterI.getItem(position) as? Filter
            // Only local filters, which have no server query id, open the editor; taps on
            // server-query rows do nothing.
            if (filter != null && filter.customQueryId == null) {
                val intent = Intent(this, CreateFilterActivity::class.java)
                // CreateFilterActivity gets the id of the filter to edit; the result of request 9
                // is not read, and the list is refreshed by onResume instead.
                intent.putExtra("bundle_filter_id", filter.id)
                startActivityForResult(intent, 9)
            }
        }
    }

    private fun initClickListener() {
        findViewById<FloatingActionButton>(R.id.action_create_from_filter).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.action_create_from_web).setOnClickListener(this)
    }

    private fun initToolbar() {
        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_close_draw)
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.projects_filter)
        }
    }

    private fun updateFilterData() {
        // isNullOrEmpty treats a null result like an empty one.
        val filters = IssueFilterManager.getAllForAccount()
        // With no stored filters the adapter list is cleared and the empty view is shown.
        if (filters.isNullOrEmpty()) {
            adapter.setNewInstance(ArrayList())
            checkEmptyList()
        } else {
            // Copied into a mutable list so that delete can remove rows from it.
            adapter.setNewInstance(filters.toMutableList())
        }
    }

    private fun checkEmptyList() {
        // Does nothing while any row remains.
        if (adapter.data.isEmpty()) {
            adapter.setNewInstance(ArrayList())

            val emptyView = EmptyViewsHelper.getEmptyView(this,
                    R.drawable.ic_empty_filters,
                    getString(R.string.empty_filter_title),
                    getString(R.string.empty_filter_description))
            // The refresh button is hidden because the rows come from the local store.
            emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
            adapter.setEmptyView(emptyView)
        }
    }

    private fun initFabButtons() {
        findViewById<FloatingActionButton>(R.id.action_create_from_filter).apply {
            colorIconRes(R.color.color_grad_start_color, R.drawable.ic_filter)
        }

        findViewById<FloatingActionButton>(R.id.action_create_from_web).apply {
            colorIconRes(R.color.color_grad_start_color, R.drawable.ic_cloud)
        }
    }

    /**
     * start launches without a result, so the RESULT_OK set on back reaches only callers that pass
     * createIntent to startActivityForResult.
     */
    companion object {

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun createIntent(context: Context): Intent =
                Intent(context, FiltersIssueActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                }

    }

}
