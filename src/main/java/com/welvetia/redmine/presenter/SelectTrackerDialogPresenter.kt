/*
 * Lets the user pick issue trackers, limited to the project's own trackers when the view supplies
 * a project id. fetchTracker hands the account's trackers to a callback, either from
 * IssueTrackerManager storage or from the API. In the project case that callback then requests the
 * project detail and keeps only the trackers whose id the project lists. The resulting list is
 * kept in data, and clickButtonConfirm maps the view's selected positions onto it.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssueTrackerManager
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.view.BaseView

class SelectTrackerDialogPresenter(private val view: ISelectDialog) : BasePresenter() {
    /**
     * Set only inside the callbacks, so until one runs, a confirm maps positions against an empty
     * list.
     */
    var data: List<Tracker> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val projectId = view.projectId()
        // Without a project, all account trackers become data, are written back to
        // IssueTrackerManager and shown.
        if (projectId.isNullOrEmpty()) {
            fetchTracker { trackers ->
                data = trackers
                IssueTrackerManager.update(trackers)
                view.showList(trackers)
            }
        } else {
            fetchTrackerByProject()
        }
    }

    interface ISelectDialog : BaseView {
        fun showList(routes: List<Tracker>)
        fun showLoading()
        fun hideLoading()
        fun showSelectedResult(data: List<Tracker>)
        fun projectId():String?
        fun selectedItems(): List<Int>
    }

    fun clickButtonConfirm() {
        var selectedItemRankList: MutableList<Tracker> = arrayListOf<Tracker>()

        view.selectedItems().forEach { it ->
            selectedItemRankList.add(data[it])
        }

        view.showSelectedResult(selectedItemRankList)
    }

    /**
     * The action runs at once for stored trackers and later from the subscription otherwise. A
     * failed request still calls it, with an empty list, before the error is routed.
     */
    private fun fetchTracker(action: (trackers: List<Tracker>) -> Unit) {
        val allForAccount = IssueTrackerManager.getAllForAccount()
        if (!allForAccount.isNullOrEmpty()) {
            action(allForAccount)
        } else {
            val subscription = api.issueTrackers().subscribe({ dto ->
                action(dto.trackers)
            }, { error ->
                action(arrayListOf<Tracker>())
                ErrorRouteHelper.route(view, error)
            })

            addSubscription(subscription)
        }
    }

    private fun fetchTrackerByProject() {
        // If fetchTracker hands over an empty list, the project request is still made and the
        // filtered list shown is empty.
        fetchTracker { trackers ->
            val subscription = api.getProjectDetail(view.projectId()).subscribe({ dto ->
                // Ids of the trackers enabled for the project
                val trackerIds = dto.project?.trackers?.mapNotNull { tracker -> tracker.idTracker }
                    ?: arrayListOf<Int>()

                val selectedTrackers = arrayListOf<Tracker>()
                // Example: account trackers with ids 1, 2 and 3 and project tracker ids 1 and 3
                // leave trackers 1 and 3, in account order.
                trackers.forEach { tracker ->
                    if (trackerIds.contains(tracker.idTracker)) {
                        selectedTrackers.add(tracker)
                    }
                }

                data = selectedTrackers

                view.showList(data)
            }, { error ->
                ErrorRouteHelper.route(view, error)
            })

            addSubscription(subscription)
        }
    }
}
