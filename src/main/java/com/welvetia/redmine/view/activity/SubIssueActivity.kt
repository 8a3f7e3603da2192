/*
 * Lists the child issues of one issue, whose id arrives in the launch intent under
 * "bundle_issue_id". The presenter reads that id through getIssueId and reports back through
 * showLoading/hideLoading, showSubIssues and showEmptyList. Tapping a child opens its detail
 * screen, and a swipe asks the presenter to reload. setUI builds the list before starting the
 * presenter.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.IssueChild
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.presenter.SubIssuesPresenter
import com.welvetia.redmine.view.adapter.issue.IssuesChildAdapter
import kotlinx.android.synthetic.main.activity_project_selected.*

class SubIssueActivity : BaseActivity(),SubIssuesPresenter.ISubIssues {

    override val layoutId: Int
        get() = R.layout.activity_project_selected

    override val isHomeAsUpEnabled: Boolean
        get() = true

    private var adapter = IssuesChildAdapter(mutableListOf())
    private val presenter = SubIssuesPresenter(this)


    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_child_issues)
        initRecyclerView()
        // Started last, so the list and swipe listener exist before any callback arrives.
        presenter.onCreate(savedInstanceState)
    }

    override fun showSubIssues(issues: List<IssueChild>) {
        adapter.setNewInstance(issues.toMutableList())
    }

    override fun showEmptyList() {
        // Clears whatever was shown before rather than showing a placeholder view.
        adapter.setNewInstance(mutableListOf())
    }

    override fun getIssueId(): String?{
        // Returns null when the launch intent has no issue id.
        return intent?.getStringExtra("bundle_issue_id")
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    private fun initRecyclerView(){
        with(adapter){
            setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
            // The adapter is attached before the layout manager is set; both are in place before
            // data arrives.
            recycler_view.adapter = this
        }
        with(recycler_view){
            layoutManager = LinearLayoutManager(context)
            addDivider()
        }
        adapter.setOnItemClickListener { _, _, position ->
            val item:IssueChild = adapter.getItem(position) as IssueChild
            // Opens the tapped child by its own id and subject.
            IssueDetailActivity.start(this@SubIssueActivity,item.id,item.subject)
        }
        swipe_layout.setOnRefreshListener (object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // A swipe reloads through the presenter, which ends the spinner via hideLoading.
                presenter.onRefresh()
            }
        })

    }

    companion object {
        @JvmStatic
        fun start(context: Context,s:String?,subject:String?=null) {
            val intent = Intent(context, SubIssueActivity::class.java)
            intent.putExtra("bundle_issue_id",s)
            intent.putExtra("bundle_issue_subject",subject)
            context.startActivity(intent)
        }

    }

}
