/*
 * Shows the custom queries the server offers and returns the one the user picks to the activity
 * that started it. Setup builds a map of query ids already saved as filters and attaches a fresh
 * adapter that reads that map. It then asks the presenter for the queries, and the presenter
 * answers through showQueries, showEmptyList, noInternetConnection or errorNotFound. Tapping an
 * unused query puts its name, id and project id in the result and finishes; tapping one already in
 * use leaves the screen open.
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
import com.welvetia.redmine.domain.db.manager.IssueFilterManager
import com.welvetia.redmine.domain.dto.issues.CustomQuery
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.FilterPresenter
import com.welvetia.redmine.view.activity.BaseActivity
import com.welvetia.redmine.view.adapter.CustomQueryAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper

import java.util.ArrayList
import java.util.HashMap

class SelectCustomQueriesActivity : BaseActivity(), FilterPresenter.IFilter,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Keys are server query ids as strings; only their presence is checked, and every value is
     * true.
     */
    private var mFilterUsing: MutableMap<String, Boolean> = HashMap()
    private var mAdapter: CustomQueryAdapter = CustomQueryAdapter(ArrayList())
    private val mPresenter = FilterPresenter(this)

    override val isHomeAsUpEnabled: Boolean = true
    override val layoutId: Int = R.layout.activity_project_selected

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)

        setPageTitle(R.string.custom_query_title)
        // Must run before onRefreshData so the queries land in the adapter that is attached to the
        // list.
        initCustomQueryList()

        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener(this)
        mPresenter.onRefreshData()
    }


    override fun onStop() {
        mPresenter.onStop()
        super.onStop()
    }

    override fun noInternetConnection() {
        // Unlike the not-found view, this one keeps its refresh button, and the button retries the
        // fetch.
        val emptyView = EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_no_internet,
                getString(R.string.empty_no_internet_title),
                getString(R.string.empty_no_internet_description))
        emptyView.findViewById<Button>(R.id.refresh).setOnClickListener { mPresenter.onRefreshData() }
        mAdapter.setEmptyView(emptyView)
    }

    override fun errorNotFound() {
        // If rows are already shown, a not-found error keeps them and only shows a toast.
        if (mAdapter.data.isEmpty()) showEmptyList()
        else toast(R.string.error_not_found)
    }

    override fun showLoading() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = true
    }

    override fun hideLoading() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
    }


    override fun showQueries(list: List<CustomQuery>) {
        // Replaces the whole list, and the adapter reads mFilterUsing to tell used queries apart.
        mAdapter.setNewInstance(list.toMutableList())
    }

    override fun showEmptyList() {
        val emptyView = EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_issue,
                getString(R.string.error_not_found),
                null)
        // No refresh button here; pull-to-refresh still retries through onRefresh.
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
        mAdapter.setEmptyView(emptyView)
    }

    override fun onRefresh() {
        mPresenter.onRefreshData()
    }

    private fun initCustomQueryList() {
        // Built once, so filters saved after this screen opens are not marked as used.
        mFilterUsing = initUsingFilterMap()
        // Replaces the field's initial adapter, and the map is handed over before any data
        // arrives.
        mAdapter = CustomQueryAdapter(ArrayList())
        mAdapter.filterUsingMap = mFilterUsing

        findViewById<RecyclerView>(R.id.recycler_view).addDivider()
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter


        mAdapter.setOnItemClickListener { _, _, position ->
            val customQuery = mAdapter.getItem(position) as CustomQuery?

            val intent = Intent()
            customQuery?.let {
                // queries already saved as filters can't be picked again
                if (it.queryId != null && !mFilterUsing.containsKey(it.queryId.toString())) {
                    intent.putExtra("bundle_custom_query", it.name)
                    intent.putExtra("bundle_custom_query_id", it.queryId)
                    // The project id is added only when present, so the receiver reads its -1
                    // default for a query of no project. Example: query 7 named Mine with no
                    // project returns the name Mine and id 7 only.
                    it.projectId?.let { projectId -> intent.putExtra("bundle_custom_query_project_id", projectId) }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    private fun initUsingFilterMap(): MutableMap<String, Boolean> {
        val map: MutableMap<String, Boolean> = HashMap()
        val filters = IssueFilterManager.getAllForAccount()
        filters.forEach {
            val customId = it.customQueryId
            // Local filters, which have no server query id, are left out of the map.
            if (customId != null) map[customId.toString()] = true
        }
        return map
    }

    companion object {

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun createIntent(context: Context): Intent =
                Intent(context, SelectCustomQueriesActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                }

    }
}
