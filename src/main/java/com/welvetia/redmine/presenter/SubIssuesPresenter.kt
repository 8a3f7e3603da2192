/*
 * Shows the child issues of the issue whose id the view supplies. Each refresh fetches the issue
 * details and hides loading. It then shows the children, or an empty state when there are none or
 * the issue is missing. Errors go to the shared error router.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.issues.IssueChild
import com.welvetia.redmine.view.BaseView

class SubIssuesPresenter(private val mView: SubIssuesPresenter.ISubIssues) : BasePresenter() {

    interface ISubIssues : BaseView {
        fun showSubIssues(issues: List<IssueChild>)
        fun showLoading()
        fun hideLoading()
        fun showEmptyList()

        fun getIssueId(): String?
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onRefresh()
    }

    fun onRefresh() {
        fetchData()
    }

    private fun fetchData() {
        mView.showLoading()

        addSubscription(
                api.getIssueDetail(mView.getIssueId())
                        .subscribe({ response ->
                            mView.hideLoading()

                            val children = response.issue?.children

                            // isNullOrEmpty lets the compiler treat children as non-null in the
                            // else branch, so it can be passed directly.
                            if (children.isNullOrEmpty()) {
                                mView.showEmptyList()
                            } else {
                                mView.showSubIssues(children)
                            }
                        }, {
                            ErrorRouteHelper.route(mView, it)
                            mView.hideLoading()
                        })
        )
    }

    companion object {
        private const val TAG = "SubIssuesPresenter"
    }
}
