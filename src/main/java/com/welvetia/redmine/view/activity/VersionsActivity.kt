/*
 * Shows a project's versions as a pull-to-refresh list of sections and opens a version's detail
 * screen when one is tapped. IssueVersionPresenter drives the screen: it is started from setUI and
 * calls back into showLoading/hideLoading, showIssuesVersions, showEmptyList, noInternetConnection
 * and errorNotFound. The project id comes from the intent extra that createIntent writes and
 * projectId reads. Both the swipe gesture and the retry button on the no-internet view go to
 * presenter.onRefresh, and onStop is passed to the presenter before the activity stops.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.VersionSection
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.IssueVersionPresenter
import com.welvetia.redmine.view.adapter.VersionSectionAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import kotlinx.android.synthetic.main.activity_project_selected.*

class VersionsActivity : BaseActivity(), IssueVersionPresenter.IVersion, SwipeRefreshLayout.OnRefreshListener {

    private val mPresenter = IssueVersionPresenter(this)
    // The only adapter for the list; it starts empty, and whether its data is empty decides how
    // errorNotFound reports.
    private var adapter: VersionSectionAdapter = VersionSectionAdapter(arrayListOf())

    companion object {
        @JvmStatic
        fun start(context: Context, projectId: String?) {
            context.startActivity(createIntent(context, projectId))
        }

        @JvmStatic
        fun createIntent(context: Context, projectId: String?): Intent {
            val intent = Intent(context, VersionsActivity::class.java)
            // The key must match the one read in projectId(); a null id is stored as a null extra.
            intent.putExtra("bundle_project_id", projectId)
            intent.action = Intent.ACTION_VIEW
            return intent
        }
    }

    override val layoutId = R.layout.activity_project_selected

    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.version_title)
        initRecyclerView()
        swipe_layout.setOnRefreshListener(this)

        // The presenter is started last, so the recycler, adapter and refresh listener exist
        // before it can push data or loading state.
        mPresenter.onCreate(savedInstanceState)
    }

    override fun onStop() {
        mPresenter.onStop()
        super.onStop()
    }

    override fun projectId(): String? {
        return intent.getStringExtra("bundle_project_id")
    }

    override fun noInternetConnection() {
        val emptyView = EmptyViewsHelper.getEmptyView(
            this, R.drawable.ic_empty_no_internet,
            getString(R.string.empty_no_internet_title),
            getString(R.string.empty_no_internet_description)
        )
        emptyView.findViewById<Button>(R.id.refresh).setOnClickListener {
            mPresenter.onRefresh()
        }

        // The retry button on this view uses the same refresh path as the swipe gesture.
        adapter.setEmptyView(emptyView)
    }

    override fun errorNotFound() {
        // When versions are already listed they stay visible and only a toast is shown; the
        // full-screen empty view is used only when nothing is shown.
        if (adapter.data.isEmpty()) {
            val emptyView = EmptyViewsHelper.getEmptyView(
                this, R.drawable.ic_empty_projects,
                getString(R.string.error_not_found),
                null
            )
            adapter.setEmptyView(emptyView)
        } else {
            toast(R.string.error_not_found)
        }
    }


    override fun showIssuesVersions(list: List<VersionSection>) {
        // Copies the list into a mutable list that replaces the adapter's previous contents.
        adapter.setNewInstance(list.toMutableList())
    }

    override fun showEmptyList() {
        val emptyView = EmptyViewsHelper.getEmptyView(
            this, R.drawable.ic_empty_issue,
            getString(R.string.error_not_found),
            null
        )
        val btnRefresh = emptyView.findViewById<Button>(R.id.refresh)
        // An empty result offers no retry, unlike the no-internet view.
        btnRefresh.visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun onRefresh() {
        mPresenter.onRefresh()
    }

    private fun initRecyclerView() {
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val issueVersion = adapter.getItem(position) as VersionSection
            val item = issueVersion.version
            if (item != null) {
                VersionDetailActivity.start(
                    this,
                    item.id.toString(),
                    item.name,
                    item.project?.id.toString()
                )
            }
        }
    }
}
