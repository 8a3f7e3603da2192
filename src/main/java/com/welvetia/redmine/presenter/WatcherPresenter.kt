/*
 * Shows either an issue's watchers or a project's members, and adds or removes an issue's watchers
 * through the API. onCreate calls onRefresh, which picks one of the two fetches from the issue id
 * the view reports. Toggling a member calls switch, which turns the toggle state into an add or
 * remove request for that member's user id. Each request is subscribed with a success handler and
 * an error handler, and its disposable is passed to addSubscription. Results go back to the view
 * as callbacks that carry the user id, and errors also go through ErrorRouteHelper.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.issues.Watcher
import com.welvetia.redmine.domain.dto.memberships.Membership
import com.welvetia.redmine.view.BaseView
import java.util.ArrayList
import java.util.HashMap

class WatcherPresenter(private val view: IWatcher): BasePresenter() {

    /**
     * The presenter reads the issue id, the project id and the selection mode from this view, and
     * pushes lists, loading state and per-user results back to it.
     */
    interface IWatcher : BaseView {
        fun issueId(): String?
        fun projectId(): String?
        fun showMemberships(memberships: List<Membership>)
        fun showWatchers(watchers: List<Watcher>)
        fun showSuccessAddedWatcher(userId: String)
        fun showErrorAddedWatcher(userId: String)
        fun showSuccessRemoveWatcher(userId: String)
        fun showErrorRemoveWatcher(userId: String)
        fun showLoading()
        fun hideLoading()
        fun watcherIds(): ArrayList<String>
        fun showEmptyList()
        fun isSelectedMode(): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        onRefresh()
    }

    // With an issue the current watchers are loaded, otherwise the project members
    fun onRefresh() {
        // An empty issue id counts as no issue, so "" leads to the membership request.
        if (view.issueId().isNullOrEmpty()) fetchMembersForProjects()
        else fetchIssue()
    }

    private fun fetchMembersForProjects() {
        val params: MutableMap<String, String> = HashMap()
        // Up to 100 memberships are requested in this one call, and no further pages are fetched.
        params["limit"] = "100"

        view.showLoading()
        val disposable = api.getMembershipsForProject(view.projectId(), params).subscribe({
            view.hideLoading()
            // If the response or its membership list is null, loading is hidden but the shown list
            // is left unchanged.
            it?.memberships?.let { list ->
                view.showMemberships(list)
            }
        }, {
            ErrorRouteHelper.route(view, it)
            view.hideLoading()
        })

        addSubscription(disposable)
    }

    private fun fetchIssue() {
        val disposable = api.getIssueDetail(view.issueId()).subscribe({
            view.hideLoading()
            it?.issue?.watchers?.let { list ->
                view.showWatchers(list)
            }
        }, {
            ErrorRouteHelper.route(view, it)
            view.hideLoading()
        })

        addSubscription(disposable)
    }

    private fun addWatcher(userId: Int?) {
        // Without an issue id or a user id, no request is made and the view gets no callback.
        if (view.issueId() == null || userId == null) return
        view.showLoading()
        val disposable = api.addWatcher(view.issueId(), userId.toString()).subscribe({
            view.hideLoading()
            view.showSuccessAddedWatcher(userId.toString())
        }, {
            ErrorRouteHelper.route(view, it)
            view.hideLoading()
            view.showErrorAddedWatcher(userId.toString())
        })

        addSubscription(disposable)
    }

    private fun removeWatcher(userId: Int?) {
        if (view.issueId() == null || userId == null) return
        view.showLoading()
        val disposable = api.removeWatcher(view.issueId(), userId.toString()).subscribe({
            // On success the view gets the removed user's id as a string, e.g. 42 becomes "42".
            view.showSuccessRemoveWatcher(userId.toString())
            view.hideLoading()
        }, {
            ErrorRouteHelper.route(view, it)
            view.hideLoading()
            view.showErrorRemoveWatcher(userId.toString())
        })

        addSubscription(disposable)
    }

    fun switch(isEnable: Boolean, membership: Membership) {
        // In selected mode, toggles never reach the API.
        if (view.isSelectedMode()) return
        // A membership without a user gives a null id, so the add or remove call returns silently.
        val userId = membership.user?.id
        if (isEnable) addWatcher(userId)
        else removeWatcher(userId)
    }

    fun confirm() {
    }

    companion object {
        private const val TAG = "WatcherPresenter"
    }
}
