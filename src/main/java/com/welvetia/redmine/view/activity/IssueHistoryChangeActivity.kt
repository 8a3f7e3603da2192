/*
 * Lists the change history of one issue, whose id arrives as an Intent extra, in a pull-to-refresh
 * RecyclerView backed by IssuesHistoryAdapter. IssueHistoryPresenter is started in setUI,
 * refreshed by swipes or by retry buttons, and stopped in onStop. It reports back through the
 * IIssueHistory callbacks. Error callbacks show a full-screen empty view when no rows are loaded
 * yet. If rows already exist, a toast is shown instead so they stay visible.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.History
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.IssueHistoryPresenter
import com.welvetia.redmine.view.adapter.issue.IssuesHistoryAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import kotlinx.android.synthetic.main.activity_project_selected.*

class IssueHistoryChangeActivity : BaseActivity(), IssueHistoryPresenter.IIssueHistory {

    override val layoutId = R.layout.activity_project_selected

    override val isHomeAsUpEnabled = true

    // Starts with an empty list. Rows are later replaced wholesale by showHistoryChanges.
    private var adapter: IssuesHistoryAdapter = IssuesHistoryAdapter(ArrayList())

    private var presenter: IssueHistoryPresenter = IssueHistoryPresenter(this)

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_issue_history)
        initRecyclerView()
        presenter.onCreate(savedInstanceState)
    }

    override fun onStop() {
        // The presenter is stopped before the activity's own onStop runs.
        presenter.onStop()
        super.onStop()
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun issueId(): String? {
        // Returns null when the screen was started without an issue id.
        return intent?.getStringExtra("bundle_issue_id")
    }

    override fun showHistoryChanges(list: List<History>) {
        // Copies the list into a new mutable list and replaces all adapter data.
        adapter.setNewInstance(list.toMutableList())
    }

    override fun noInternetConnection() {
        // Unlike the other error handlers, this does not check for existing rows; it always sets
        // the no-internet view. Its refresh button retries through presenter.onRefresh.
        adapter.setEmptyView(EmptyViewsHelper.getEmptyView(
            this,
            R.drawable.ic_empty_no_internet,
            getString(R.string.empty_no_internet_title),
            getString(R.string.empty_no_internet_description)
        )
            .apply {
                findViewById<Button>(R.id.refresh)
                    .setOnClickListener {
                        presenter.onRefresh()
                    }
            })
    }

    override fun errorNotFound() {
        // With no rows, shows the empty-issue view. With rows already shown, a toast keeps them on
        // screen.
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(EmptyViewsHelper.getEmptyView(
                this,
                R.drawable.ic_empty_issue,
                getString(R.string.empty_issue_title),
                getString(R.string.empty_issue_description)
            ))
        } else
            toast(R.string.error_not_found)
    }

    override fun errorForbidden() {
        if (adapter.data.isEmpty())
            adapter.setEmptyView(EmptyViewsHelper.getEmptyView(
                this,
                R.drawable.ic_empty_forbbiden,
                getString(R.string.empty_issue_title),
                getString(R.string.empty_issue_description)
            ).apply {
                // Hides the refresh button, so the forbidden view offers no retry.
                findViewById<View>(R.id.refresh)
                    .gone(true)
            })
        else
            toast(R.string.error_forbidden)
    }

    override fun showEmptyList() {
        // Reuses errorNotFound. If old rows are still in the adapter, this shows a not-found toast
        // rather than the empty view.
        errorNotFound()
    }

    private fun initRecyclerView() {
        adapter.run {
            setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
        }
        recycler_view.run {
            addDivider()
            // The qualified this is needed because, inside recycler_view.run, a bare adapter would
            // refer to the RecyclerView's own property.
            adapter = this@IssueHistoryChangeActivity.adapter
            layoutManager = LinearLayoutManager(this@IssueHistoryChangeActivity)
        }
        // A swipe asks the presenter to reload. The spinner is driven by showLoading and
        // hideLoading.
        swipe_layout.setOnRefreshListener { presenter.onRefresh() }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, issueId: String?) {
            context.startActivity(createIntent(context, issueId))
        }

        @JvmStatic
        fun start(context: Context, issueId: Int?) {
            // The Int overload converts to a string, for example 42 to "42". A null id stays null
            // and goes to the String overload.
            with(issueId?.toString()) {
                start(context, this)
            }
        }

        @JvmStatic
        fun createIntent(context: Context, issueId: String?): Intent {
            return Intent(context, IssueHistoryChangeActivity::class.java).apply {
                // Uses the same key that issueId() reads back.
                putExtra("bundle_issue_id", issueId)
                action = Intent.ACTION_VIEW
            }
        }
    }
}
