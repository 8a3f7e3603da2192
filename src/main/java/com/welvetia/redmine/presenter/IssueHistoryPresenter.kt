/*
 * Loads an issue's journal history and shows it as History items, but only once the priority,
 * status and tracker lookup lists are ready. Each lookup list is first read from its local
 * manager. When that list is empty, it is requested from the API, written back if the response is
 * non-empty, and its loaded flag is set. Every completion calls checkLoadData, which requests the
 * issue detail only when all three flags are true, so the three lookups may finish in any order.
 * The journals are then turned into History items by HistoryMapper using the three lists.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.db.manager.IssueStatusManager
import com.welvetia.redmine.domain.db.manager.IssueTrackerManager
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.domain.mapper.HistoryMapper
import com.welvetia.redmine.domain.vo.History
import com.welvetia.redmine.view.BaseView

class IssueHistoryPresenter(private val view: IIssueHistory) : BasePresenter() {

    /**
     * A flag becomes true once its list is available, either from local storage or from the API. A
     * failed request leaves its flag false, so that failure alone keeps the detail from being
     * requested.
     */
    private var isLoadedStatus = false
    private var isLoadedTracker = false
    private var isLoadedPriorities = false

    /**
     * These start empty and are replaced by the cached or fetched lists that HistoryMapper later
     * receives.
     */
    private var statusList: List<Status> = listOf()
    private var trackerList: List<Tracker> = listOf()
    private var priorityList: List<Priority> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first load starts here, and the view can trigger the same sequence again through
        // onRefresh.
        onRefresh()
    }

    fun onRefresh() {
        fetchIssuePriorities()
        fetchIssueStatuses()
        fetchIssueTrackers()
    }

    private fun fetchIssueDetail() {
        // A null or blank id returns before showLoading, so no loading indicator or request
        // happens.
        if (view.issueId().isNullOrBlank()) return

        view.showLoading()

        val subscription = api.getIssueDetail(view.issueId()).subscribe(
                {
                    // The safe-call chain makes a null response, a null issue or null or empty
                    // journals all lead to showEmptyList.
                    if (it?.issue?.journals.isNullOrEmpty()) {
                        view.showEmptyList()
                    } else {
                        val mapRes= HistoryMapper(priorityList, statusList, trackerList).map(it.issue?.journals.orEmpty())
                        view.showHistoryChanges(mapRes)
                    }

                    // The loading indicator is hidden after both the empty and the mapped branch.
                    view.hideLoading()
                },
                {
                    view.hideLoading()
                    ErrorRouteHelper.route(view, it)
                }
        )
        addSubscription(subscription)
    }

    private fun checkLoadData() {
        // This gate runs after each lookup completes, and only the completion that sees all three
        // flags set starts the detail fetch.
        if (isLoadedPriorities && isLoadedTracker && isLoadedStatus) fetchIssueDetail()
    }

    private fun fetchIssueStatuses() {
        statusList = IssueStatusManager.getAllForAccount()
        // An empty local list is treated as not cached, so the API is asked instead.
        if (statusList.isNullOrEmpty()) {
            val subscription = api.issueStatus().subscribe(
                    {
                        // The flag is set even when the server returns no statuses. Statuses then
                        // add nothing to the gate's wait, and HistoryMapper gets an empty status
                        // list.
                        isLoadedStatus = true
                        statusList = it.issueStatuses

                        if (!statusList.isNullOrEmpty()) {
                            IssueStatusManager.update(statusList)
                        }
                        checkLoadData()
                    },
                    {
                        // No flag is set here, so the gate stays closed for this load.
                        ErrorRouteHelper.route(view, it)
                    }
            )
            addSubscription(subscription)
        } else {
            // Cached lists complete synchronously. If all three are cached, the tracker call,
            // which runs last in onRefresh, is the one that starts the detail fetch.
            isLoadedStatus = true
            checkLoadData()
        }
    }

    private fun fetchIssueTrackers() {
        trackerList = IssueTrackerManager.getAllForAccount()
        if (trackerList.isNullOrEmpty()) {
            val subscription = api.issueTrackers().subscribe(
                    {
                        isLoadedTracker = true
                        trackerList = it.trackers

                        if (!trackerList.isNullOrEmpty()) {
                            IssueTrackerManager.update(trackerList)
                        }
                        checkLoadData()
                    },
                    {
                        ErrorRouteHelper.route(view, it)
                    }
            )
            addSubscription(subscription)
        } else {
            isLoadedTracker = true
            checkLoadData()
        }
    }

    private fun fetchIssuePriorities() {
        priorityList = IssuePriorityManager.getAllForAccount()
        if (priorityList.isNullOrEmpty()) {
            val subscription = api.issuePriorities().subscribe(
                    {
                        isLoadedPriorities = true
                        priorityList = it.priorities

                        // Only a non-empty response replaces the stored priorities, the same rule
                        // the other two lookups follow.
                        if (!it.priorities.isNullOrEmpty()){
                            IssuePriorityManager.update(it.priorities)
                        }
                        checkLoadData()
                    },
                    {
                        ErrorRouteHelper.route(view, it)
                    }
            )
            addSubscription(subscription)
        } else {
            isLoadedPriorities = true
            checkLoadData()
        }
    }

    /**
     * This is the screen contract. issueId is read on every call rather than stored.
     */
    interface IIssueHistory : BaseView {
        fun hideLoading()

        fun issueId(): String?

        fun showEmptyList()

        fun showHistoryChanges(data: List<History>)

        fun showLoading()
    }

    companion object {
        private const val TAG = "IssueHistoryPresenter"
    }
}
