/*
 * Loads the three lookup lists an issue filter screen needs (priorities, statuses and trackers),
 * each taken from the local store for the account when it has rows and otherwise fetched from the
 * API. onCreate starts all three independently, so when requests are involved the view's show
 * callbacks can arrive in any order. Fetched lists are written back through the matching manager's
 * update, so a later call takes the stored path. Request failures are passed to ErrorRouteHelper
 * with the view.
 */
package com.welvetia.redmine.presenter

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.db.manager.IssueStatusManager
import com.welvetia.redmine.domain.db.manager.IssueTrackerManager
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.view.BaseView
import io.reactivex.functions.Consumer

class FilterIssuePresenter(private val mView: IFilterIssue) : BasePresenter() {

    fun onCreate() {
        fetchIssuePriorities()
        fetchIssueStatuses()
        fetchIssueTrackers()
    }

    /**
     * A null or empty stored list triggers the request; a non-empty one is shown as is, and this
     * method never refreshes it from the API.
     */
    private fun fetchIssueStatuses() {
        val models = IssueStatusManager.getAllForAccount()
        if (models.isNullOrEmpty()) {
            addSubscription(api.issueStatus().subscribe(Consumer {
                // A null or empty response neither stores nor shows anything, so the view gets no
                // status callback in that case.
                if (!it.issueStatuses.isNullOrEmpty()) {
                    // Statuses are stored before being shown, while trackers and priorities below
                    // are shown first and stored after; in every case both steps run on a
                    // non-empty response.
                    IssueStatusManager.update(it.issueStatuses!!)
                    mView.showIssueStatuses(it.issueStatuses!!)
                }
            }, Consumer {
                ErrorRouteHelper.route(mView, it)
            }))
        } else {
            mView.showIssueStatuses(models)
        }
    }

    private fun fetchIssueTrackers() {
        val models = IssueTrackerManager.getAllForAccount()
        if (models.isNullOrEmpty()) {
            addSubscription(api.issueTrackers().subscribe(Consumer {
                if (!it.trackers.isNullOrEmpty()) {
                    mView.showIssueTrackers(it.trackers!!)
                    // The tracker list is handed to update as a mutable copy made by
                    // toMutableList.
                    IssueTrackerManager.update(it.trackers!!.toMutableList())
                }
            }, Consumer {
                ErrorRouteHelper.route(mView, it)
            }))
        } else {
            mView.showIssueTrackers(models)
        }
    }

    private fun fetchIssuePriorities() {
        val models = IssuePriorityManager.getAllForAccount()
        if (models.isNullOrEmpty()) {
            addSubscription(api.issuePriorities().subscribe(Consumer {
                if (!it.priorities.isNullOrEmpty()) {
                    mView.showIssuePriority(it.priorities!!)
                    IssuePriorityManager.update(it.priorities!!)
                }
            }, Consumer {
                ErrorRouteHelper.route(mView, it)
            }))
        } else {
            mView.showIssuePriority(models)
        }
    }

    interface IFilterIssue : BaseView {
        fun showIssueStatuses(statuses: List<Status>)
        fun showIssueTrackers(trackers: List<Tracker>)
        fun showIssuePriority(priorities: List<Priority>)
        fun projectId(): String
        val isFixedProject: Boolean
    }

    companion object {
        private const val TAG = "FilterIssuePresenter"
    }
}
