/*
 * Loads a project's versions and shows them grouped by status. fetchIssueVersion runs on create
 * and on each refresh. It splits the response into open, locked and closed lists, and generateList
 * flattens those into header and item rows for the view. Versions without a status are dropped.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.domain.dto.versions.VersionDto
import com.welvetia.redmine.domain.dto.versions.VersionStatus
import com.welvetia.redmine.domain.vo.VersionSection
import com.welvetia.redmine.view.BaseView

class IssueVersionPresenter(private val mView: IVersion) : BasePresenter() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fetchIssueVersion()
    }

    /**
     * Reloads the whole list; the presenter keeps nothing between loads.
     */
    fun onRefresh() {
        fetchIssueVersion()
    }

    private fun fetchIssueVersion() {
        mView.showLoading()
        val subscription = api.getIssueVersions(mView.projectId())
            .subscribe({ dto: VersionDto ->
                mView.hideLoading()
                // A null or empty version list shows the empty state instead of a list.
                if (dto.versions.isNullOrEmpty()) {
                    mView.showEmptyList()
                } else {
                    val closed: MutableList<Version> = ArrayList()
                    val open: MutableList<Version> = ArrayList()
                    val locked: MutableList<Version> = ArrayList()

                    for (version in dto.versions!!) {
                        // A null status jumps to the next version through continue, so that
                        // version joins no group.
                        when (version.status ?: continue) {
                            VersionStatus.OPEN -> open.add(version)

                            VersionStatus.LOCKED -> {
                                locked.add(version)
                            }

                            VersionStatus.CLOSED -> {
                                closed.add(version)
                            }
                        }
                    }

                    val results = generateList(open, closed, locked)
                    // If every version lacked a status, the list is empty, and neither the list
                    // nor the empty state is shown.
                    if (results.isNotEmpty()) {
                        mView.showIssuesVersions(results)
                    }
                }
            }) { throwable: Throwable? ->
                mView.hideLoading()
                ErrorRouteHelper.route(mView, throwable)
            }
        addSubscription(subscription)
    }

    /**
     * Builds rows in fixed order: open, locked, closed. Each non-empty group gets a header row
     * built from true and a string resource, followed by one row per version. Empty groups get no
     * header.
     */
    private fun generateList(
        open: List<Version>,
        closed: List<Version>,
        locked: List<Version>
    ): List<VersionSection> {
        val results: MutableList<VersionSection> = ArrayList()
        if (open.isNotEmpty()) {
            results.add(VersionSection(true, R.string.version_issues_open))
            for (version in open) {
                results.add(VersionSection(version, false))
            }
        }

        if (locked.isNotEmpty()) {
            results.add(VersionSection(true, R.string.version_issues_locked))
            for (version in locked) {
                results.add(VersionSection(version, false))
            }
        }

        if (closed.isNotEmpty()) {
            results.add(VersionSection(true, R.string.version_issues_closed))
            for (version in closed) {
                // Only closed versions are built with true as the second argument.
                results.add(VersionSection(version, true))
            }
        }
        return results
    }

    /**
     * Contract the hosting screen implements to supply the project id and receive loading state
     * and grouped versions.
     */
    interface IVersion : BaseView {

        fun projectId(): String?

        fun showLoading()

        fun hideLoading()

        fun showEmptyList()

        fun showIssuesVersions(list: List<VersionSection>)

    }

    companion object {
        private const val TAG: String = "IssueVersionPresenter"
    }
}
