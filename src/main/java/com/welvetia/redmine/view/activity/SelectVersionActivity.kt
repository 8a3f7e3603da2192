/*
 * Lets the user pick a version and hands it back to the calling screen as an activity result
 * carrying the version's name and id. The project id travels in the launch intent, and the
 * presenter reads it back through projectId(). The presenter drives loading and calls back into
 * showLoading/hideLoading, showIssuesVersions, showEmptyList, errorNotFound and
 * noInternetConnection. setUI prepares the list and the swipe listener before starting the
 * presenter, and onStop forwards to it.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.VersionSection
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.IssueVersionPresenter
import com.welvetia.redmine.view.adapter.VersionSectionAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.RedmineLoadMoreView
import kotlinx.android.synthetic.main.activity_project_selected.*

class SelectVersionActivity : BaseActivity(), IssueVersionPresenter.IVersion, SwipeRefreshLayout.OnRefreshListener {

    override val layoutId: Int
        get() = R.layout.activity_project_selected

    override val isHomeAsUpEnabled: Boolean
        get() = true

    // Starts empty; showIssuesVersions replaces its whole list, and the failure callbacks swap its
    // empty view.
    private var adapter = VersionSectionAdapter(mutableListOf())

    // Built with the activity as its view, so it exists before setUI runs.
    private val presenter = IssueVersionPresenter(this)

    companion object {
        @JvmStatic
        fun createIntent(context: Context,projectId:String?):Intent {
            val intent = Intent(context, SelectVersionActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("bundle_project_id",projectId)
            return intent
        }
        @JvmStatic
        fun start(context: Context,projectId:Int?){
            // A null id is passed through as null.
            start(context,projectId?.toString())
        }
        @JvmStatic
        fun start(context: Context,projectId:String?){
            val intent = createIntent(context,projectId)
            context.startActivity(intent)
        }
    }

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_select_version)
        initVersionList()
        swipe_layout.setOnRefreshListener(this)
        // Runs after the list and refresh listener are set up, so any callback it triggers finds
        // them ready.
        presenter.onCreate(savedInstanceState)
    }

    override fun onStop() {
        // The presenter is stopped before the base class handles onStop.
        presenter.onStop()
        super.onStop()
    }

    override fun noInternetConnection() {
        val emptyView = EmptyViewsHelper.getEmptyView(
            this,
            R.drawable.ic_empty_no_internet,
            getString(R.string.empty_no_internet_title),
            getString(R.string.empty_no_internet_description)
        )
        // Retrying goes through the same presenter call as a swipe refresh.
        emptyView.findViewById<Button>(R.id.refresh).setOnClickListener {
            presenter.onRefresh()
        }
        adapter.setEmptyView(emptyView)
    }

    override fun errorNotFound() {
        // Versions already on screen are kept; only an empty list gets the full-screen empty view,
        // otherwise a toast is shown.
        if (adapter.data.isEmpty()) {
            val emptyView = EmptyViewsHelper.getEmptyView(
                this,
                R.drawable.ic_empty_projects,
                getString(R.string.empty_projects_title),
                getString(R.string.empty_projects_description)
            )
            adapter.setEmptyView(emptyView)
        } else {
            toast(R.string.error_not_found)
        }
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    // Read from the launch intent on every call rather than cached.
    override fun projectId():String?{
        return intent.getStringExtra("bundle_project_id")
    }



    override fun showIssuesVersions(list: List<VersionSection>) {
        // Copies into a mutable list and replaces everything shown before.
        adapter.setNewInstance(list.toMutableList())
    }

    override fun showEmptyList() {
        val emptyView = EmptyViewsHelper.getEmptyView(
            this,
            R.drawable.ic_empty_issue,
            getString(R.string.error_not_found),
            null
        )
        // This empty state offers no retry, so its refresh button is hidden.
        val refresh:Button = emptyView.findViewById<Button>(R.id.refresh)
        refresh.visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    override fun onRefresh() {
        presenter.onRefresh()
    }

    private fun initVersionList() {
        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
        adapter.loadMoreModule.loadMoreView = RedmineLoadMoreView()
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(this@SelectVersionActivity)
        recycler_view.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val mSection = adapter.getItem(position)
            // No target component: the intent only carries result data back to the caller.
            val intent = Intent()
            // A section header carries no version, so tapping it picks nothing.
            (mSection.version ?: return@setOnItemClickListener).let {
                // The caller reads the name and id from these two keys.
                intent.putExtra("bundle_issue_version", it.name )
                intent.putExtra("bundle_issue_version_id", it.id)
            }
            // The result is set before finish() so the caller receives it.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
