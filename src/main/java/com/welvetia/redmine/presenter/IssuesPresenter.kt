/*
 * Loads pages of issues for a list screen and hands them to the IIssues view, either from the
 * saved filter the view has selected or, when there is none, as issues assigned to the current
 * user. onRefreshData restarts at offset zero and onLoadMoreData continues from the running
 * counter; both go through fetchIssues, which builds the query map and picks the request. The
 * isRefresh and isLoadMore flags decide whether a page replaces the list or is appended.
 * mCurrentCounter and mTotalCountItems track paging across calls. onCreate separately fetches
 * issue priorities when the stored ones are missing or only have default colors.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssueFilterManager
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.IssuesDto
import com.welvetia.redmine.domain.dto.issues.priority.PriorityDto
import com.welvetia.redmine.domain.mapper.IssuesMapper
import com.welvetia.redmine.other.hasOnlyDefaultColor
import com.welvetia.redmine.other.mapDefaultColor
import com.welvetia.redmine.view.BaseView
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.functions.Consumer

class IssuesPresenter(private val view: IIssues) : BasePresenter() {

    /**
     * Number of issues received since the last refresh, also used as the offset of the next
     * request.
     */
    private var mCurrentCounter: Int = 0
    /**
     * Starts at 100 so a load-more before any response still sends a request; each non-empty page
     * overwrites it with the server total.
     */
    private var mTotalCountItems: Int = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        checkAndFetchPriorities()
    }

    private var isRefresh = false
    private var isLoadMore = false

    fun onRefreshData() {
        isRefresh = true
        isLoadMore = false

        mCurrentCounter = 0
        fetchIssues(mCurrentCounter)
    }

    fun onLoadMoreData() {
        isLoadMore = true
        isRefresh = false

        // With a total of 250, pages of 100 bring the counter to 100, 200, then 250, after which
        // load-more shows the end without a request.
        if (mCurrentCounter < mTotalCountItems)
            fetchIssues(mCurrentCounter)
        else
            view.showLoadMoreEndData()
    }

    interface IIssues : BaseView {
        fun showLoading()
        fun hideLoading()

        fun showIssuesList(issues: List<Issue>)
        fun showIssuesLoadMore(issues: List<Issue>)
        fun showEmptyList()

        fun showLoadMoreEndData()
        fun showLoadMoreFail()

        fun filterSelectedId(): Long
        fun sortBy(): String?
        fun isSortDesc(): Boolean
    }

    private fun fetchMeIssues(offset: Int) {
        // The loading indicator is shown only for a refresh; load-more pages load without it.
        if (isRefresh && !isLoadMore)
            view.showLoading()

        val map = hashMapOf<String, String>()

        // For example, sortBy "priority" with descending order gives "priority:desc"; with no sort
        // field the key is left out.
        view.sortBy()?.let {
            val desc = if (view.isSortDesc()) ":desc" else ""
            map["sort"] = view.sortBy() + desc
        }

        map["assigned_to_id"] = "me"
        map["offset"] = offset.toString()
        map["limit"] = LIMIT_ITEM.toString()

        val disposable = api.getIssues(map).subscribe(object: Consumer<IssuesDto> {
            override fun accept(dto: IssuesDto) {
                view.hideLoading()

                if (dto.issues.isNullOrEmpty()) {
                    if (isLoadMore) {
                        // An empty load-more page sets the total to the current count, so later
                        // onLoadMoreData calls stop at the end without requesting again.
                        mTotalCountItems = mCurrentCounter
                        view.showLoadMoreEndData()
                    } else
                        view.showEmptyList()
                } else {
                    if (isRefresh)
                        view.showIssuesList(dto.issues!!)
                    else
                        view.showIssuesLoadMore(dto.issues!!)
                    mTotalCountItems = dto.totalCount!!
                    mCurrentCounter += dto.issues?.size!!
                }
            }
        }, object : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                view.hideLoading()
                // handle error here
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(view, t)
                // A load-more failure is shown only once some issues have been loaded; a failed
                // first load is only routed to the error helper.
                if (mCurrentCounter > 0) // showLoadMoreFail
                    view.showLoadMoreFail()
            }
        })
        addSubscription(disposable)
    }

    private fun fetchIssues(offset: Int) {
        // When no filter matches the selected id, the request falls back to the assigned-to-me
        // query.
        val filter = IssueFilterManager.getItem(view.filterSelectedId())

        if (filter == null) {
            fetchMeIssues(offset)
            return
        }

        if (isRefresh && !isLoadMore)
            view.showLoading()

        val map = hashMapOf<String, String>()

        // A filter either lists its own field values or points to a saved custom query; only one
        // of these sets of parameters is sent.
        if (filter.customQueryId == null) {
            filter.projectId?.let {
                map["project_id"] = it
            }

            addEntityParam(map, "f[tracker_id]",
                filter.trackers.map {
                    it.id()
                }
            )

            addEntityParam(map, "f[status_id]",
                filter.statuses.map {
                    it.id()
                }
            )

            addEntityParam(map, "f[priority_id]",
                filter.priorities.map {
                    it.id()
                }
            )

            filter.authorId?.let {
                map["f[author_id]"] = it
            }

            filter.assignToId?.let {
                map["f[assigned_to_id]"] = it
            }

            filter.watcherId?.let {
                map["f[watcher_id][]"] = it
            }
        } else {
            // The custom query branch still limits results to issues assigned to the current user.
            map["assigned_to_id"] = "me"
            map["query_id"] = filter.customQueryId ?: ""
            filter.customQueryProjectId?.let {
                map["project_id"] = filter.customQueryProjectId ?: ""
            }
        }

        view.sortBy()?.let {
            val desc = if (view.isSortDesc()) ":desc" else ""
            map["sort"] = view.sortBy() + desc
        }

        map["offset"] = offset.toString()
        map["limit"] = LIMIT_ITEM.toString()


        // This request returns raw JSON, which parseAndShowResult maps to issues and a total count
        // before updating the view.
        val disposable = api.getIssuesFilterJson(map).subscribe(object: Consumer<JsonObject> {
            override fun accept(jsonObject: JsonObject) {
                view.hideLoading()

                parseAndShowResult(jsonObject)
            }
        }, object : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                view.hideLoading()
                // handle error here
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(view, t)
                if (mCurrentCounter > 0) // showLoadMoreFail
                    view.showLoadMoreFail()
            }
        })
        addSubscription(disposable)
    }

    /**
     * Add list param to url string
     */
    private fun addEntityParam(params: MutableMap<String, String>, paramName: String, paramValue: List<String>) {
        // Ids ["1", "3"] give "1|3|" with a trailing pipe; an empty list adds no parameter at all.
        if (paramValue.isNotEmpty()) {
            val sb = StringBuilder()
            for (param in paramValue) {
                sb.append(param).append("|")
            }

            params[paramName] = sb.toString()
        }
    }

    /**
     * Check if priorities are not saved or there is only local colors
    */
    private fun checkAndFetchPriorities() {
        val priorities = IssuePriorityManager.getAllForAccount()
        // Priorities are fetched only when none are stored for the account or all of them still
        // have the default color; a failed request is ignored, so the check runs again on the next
        // onCreate.
        if (priorities.isNullOrEmpty() || priorities.hasOnlyDefaultColor()) {
            val disposable = api.issuePriorities().subscribe(object : Consumer<PriorityDto> {
                override fun accept(dto: PriorityDto) {
                    IssuePriorityManager.save(dto.priorities.mapDefaultColor())
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    // errors are ignored
                }
            })

            addSubscription(disposable)
        }
    }

    private fun parseAndShowResult(jsonObject: JsonObject) {
        // IssuesMapper turns the JSON into a pair of the issue list and the total count, and
        // ModelImpl.apply() is composed onto the stream before the view is updated.
        val disposable = Observable.fromCallable {
            IssuesMapper().map(jsonObject)
        }.compose(
                ModelImpl.apply()
        )
        .subscribe(object: Consumer<Pair<List<Issue>, Int>> {
            override fun accept(pair: Pair<List<Issue>, Int>) {
                val issues = pair.first
                val totalCount = pair.second

                // An empty load-more page marks the end of the data.
                if (issues.isEmpty()) {
                    if (isLoadMore) {
                        mTotalCountItems = mCurrentCounter
                        view.showLoadMoreEndData()
                    } else
                        view.showEmptyList()
                } else {
                    if (isRefresh)
                        view.showIssuesList(issues)
                    else
                        view.showIssuesLoadMore(issues)
                    mTotalCountItems = totalCount
                    mCurrentCounter += issues.size
                }
            }
        }, object : Consumer<Throwable> {
            // Unlike the request error handlers, this path neither hides loading nor shows a
            // load-more failure.
            override fun accept(t: Throwable) {
                // handle error here
                ErrorRouteHelper.route(view, t)
            }
        })
        addSubscription(disposable)
    }

    companion object {
        /**
         * Page size sent as the limit parameter of every request.
         */
        private const val LIMIT_ITEM = 100
        private const val TAG = "IssuesPresenter"
    }
}
