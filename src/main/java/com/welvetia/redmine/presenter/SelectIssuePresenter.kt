/*
 * Pages through the issues of the view's project using offset and limit queries, and also runs a
 * one-shot text search. onRefresh restarts at offset 0, and onLoadMoreData continues from
 * mCurrentCounter; both go through fetchIssuesFromProject. Its success callback uses isRefresh to
 * choose between showIssuesList and showIssuesLoadMore, then stores the server total and advances
 * the counter. search sends its own query and leaves the paging counters and flags unchanged.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.mapper.IssueSectionMapper
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.view.BaseView

class SelectIssuePresenter(private val view: ISelectIssue) : BasePresenter() {
    private var mCurrentCounter = 0
    /**
     * Starts at LIMIT_ITEM so that a load-more arriving before any response still passes the check
     * in onLoadMoreData (0 < 25).
     */
    private var mTotalCountItems = LIMIT_ITEM
    private var isRefresh = false
    private  var isLoadMore = false

    companion object {
        private const val TAG: String = "SelectIssuePresenter"
        private const val LIMIT_ITEM: Int = 25
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        onRefresh()
    }

    interface ISelectIssue : BaseView {
        fun projectId(): String?
        fun showIssuesList(issues: List<IssueSection>)
        fun showIssuesLoadMore(list: List<IssueSection>)
        fun showLoadMoreFail()
        fun showLoadMoreEndData()
        fun showEmptyList()
        fun showLoading()
        fun hideLoading()
    }

    fun onRefresh() {
        isRefresh = true
        isLoadMore = false

        mCurrentCounter = 0
        fetchIssuesFromProject(mCurrentCounter)
    }

    fun onLoadMoreData() {
        isLoadMore = true
        isRefresh = false

        // Example with a total of 60: pages of 25, 25 and 10 move the counter to 25, 50 and 60.
        // The last page is under 25, so showLoadMoreEndData fires, and later calls find 60 < 60
        // false and report the end again without a request.
        if (mCurrentCounter < mTotalCountItems) {
            fetchIssuesFromProject(mCurrentCounter)
        } else {
            view.showLoadMoreEndData()
        }
    }

    private fun fetchIssuesFromProject(offset: Int) {
        if (isRefresh && !isLoadMore) {
            view.showLoading()
        }
        val queryMap: HashMap<String, String> = HashMap()

        if (!view.projectId().isNullOrEmpty()) {
            queryMap["project_id"] = view.projectId() ?: ""
        }

        queryMap["offset"] = offset.toString()
        queryMap["limit"] =  LIMIT_ITEM.toString()

        val subscription = api.getIssues(queryMap).subscribe({ data ->
            view.hideLoading()
            // An empty page shows the empty state even during load-more and leaves the counter and
            // total unchanged.
            if (data?.issues.isNullOrEmpty()) {
                view.showEmptyList()
            } else {
                val issueList = IssueSectionMapper().map(data?.issues ?: emptyList())

                if (isRefresh) {
                    view.showIssuesList(issueList)
                } else {
                    view.showIssuesLoadMore(issueList)
                    if (issueList.size < LIMIT_ITEM) {
                        view.showLoadMoreEndData()
                    }
                }

                // A missing total count becomes 0, so the next onLoadMoreData reports the end
                // instead of fetching.
                mTotalCountItems = data.totalCount ?: 0
                mCurrentCounter += issueList.size
            }
        }, { error ->
            ErrorRouteHelper.route(view, error)

            view.hideLoading()

            // A non-zero counter means a page has arrived since the last refresh, so the failure
            // is reported as a load-more failure.
            if (mCurrentCounter > 0) {
                view.showLoadMoreFail()
            }

            Log.i(TAG, "Error")
        })

        this.addSubscription(subscription)
    }

    fun search(text: String?) {
        view.showLoading()

        val queryMap: HashMap<String, String> = HashMap()
        queryMap["easy_query_q"] = text ?: ""

        if (isRefresh && !isLoadMore) {
            view.showLoading()
        }

        queryMap["offset"] = "0"
        queryMap["limit"] =  "100"

        val subscription = api.getIssues(queryMap).subscribe({ data ->
            view.hideLoading()
            if (data.issues.isNullOrEmpty()) {
                view.showEmptyList()
            } else {
                val issues = mutableListOf<Issue>()
                when (val dataList = data.issues) {
                    is ArrayList<*> -> {
                        dataList.forEach { item ->
                            if (item is Issue) {
                                issues.add(item)
                            }
                        }
                    }
                }

                view.showIssuesList(IssueSectionMapper().map(issues))
                // Search results come as one page of up to 100, so load-more is marked finished at
                // once.
                view.showLoadMoreEndData()
            }
        }, { error ->
            ErrorRouteHelper.route(view, error)

            view.hideLoading()
        })

        this.addSubscription(subscription)
    }
}
