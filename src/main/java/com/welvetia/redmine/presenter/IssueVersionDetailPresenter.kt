/*
 * Loads one version's details and all issues assigned to it, then reports progress figures to the
 * view. onCreate starts the version-detail request and the status lookup without either waiting
 * for the other. Issue loading begins only once the set of closed status ids is known, taken from
 * the local cache or else from the API. Issues are fetched in pages of LIMIT_ITEM and collected in
 * mIssues. When the list reaches the reported total, it is mapped into sections and summarised by
 * showResult, which relies on that closed-status map.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssueStatusManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.IssuesDto
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.status.IssuesStatusDto
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.domain.dto.versions.VersionDetail
import com.welvetia.redmine.domain.mapper.IssueSectionMapper
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.view.BaseView

import kotlin.math.roundToInt

class IssueVersionDetailPresenter(private val view: IIssues) :
    BasePresenter() {

    /**
     * Offset of the next page request, advanced by LIMIT_ITEM each time a further page is
     * requested.
     */
    private var mSkipCount: Int = 0
    /**
     * Total issue count from the latest response; results are shown only once mIssues holds at
     * least this many.
     */
    private var mTotalCountItems: Int = 100
    /**
     * Issues counted so far on the multi-page path; a value above zero makes a failed request also
     * report a load-more failure.
     */
    private var mCurrentCounter: Int = 0
    /**
     * Issues collected across pages; replaced by an empty list on every refresh.
     */
    private var mIssues: MutableList<Issue> = ArrayList()
    /**
     * Closed statuses keyed by status id, built by getClosedIds and used only for membership
     * checks in showResult.
     */
    private var mMapStatusIds: Map<Int?, Status> = HashMap()

    /**
     * Resets all paging state before requesting offset 0, so a refresh does not append to earlier
     * results.
     */
    fun onRefreshData() {
        mSkipCount = 0
        mIssues = mutableListOf()
        mCurrentCounter = 0
        fetchIssues(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        fetchVersionDetail()
        fetchIssueStatuses()
    }

    /**
     * Cached statuses are used when present; otherwise they are fetched, stored through
     * IssueStatusManager and then issues are loaded. If the API returns no statuses, issues are
     * never requested.
     */
    private fun fetchIssueStatuses() {
        val issueStatuses = IssueStatusManager.getAllForAccount()
        if (!issueStatuses.isNullOrEmpty()) {
            mMapStatusIds = getClosedIds(issueStatuses)
            onRefreshData()
        } else {
            view.showLoading()
            val subscription = api.issueStatus()
                .subscribe({ dto: IssuesStatusDto ->
                    view.hideLoading()
                    val issueStatuses1 = dto.issueStatuses
                    if (!issueStatuses1.isNullOrEmpty()) {
                        IssueStatusManager.update(issueStatuses1)
                        mMapStatusIds = getClosedIds(issueStatuses1)
                        onRefreshData()
                    }
                }) { throwable: Throwable? ->
                    view.hideLoading()
                    ErrorRouteHelper.route(view, throwable)
                }
            addSubscription(subscription)
        }
    }

    /**
     * Runs independently of issue loading; the version is shown only when the response contains
     * one.
     */
    private fun fetchVersionDetail() {
        view.showLoading()
        val subscription = api.getIssueVersionDetail(view.versionId())
            .subscribe({ versionDetail: VersionDetail? ->
                view.hideLoading()
                if (versionDetail?.version != null) {
                    view.showVersionDetail(versionDetail.version!!)
                }
            }) { throwable: Throwable? ->
                view.hideLoading()
                ErrorRouteHelper.route(view, throwable)
            }
        addSubscription(subscription)
    }

    /**
     * Requests one page; on success it may call itself with the next offset, so pages are fetched
     * one after another.
     */
    private fun fetchIssues(offset: Int) {
        view.showLoading()
        val params = HashMap<String, String>()
        val projectId = view.projectId()
        if (projectId != null) {
            params["project_id"] = projectId
        }
        // The version filter value is the character 'o' followed by the version id, or just 'o'
        // when the id is null.
        params["f[fixed_version_id]"] = 'o'.toString() + (view.versionId() ?: "")
        params["offset"] = offset.toString()
        params["limit"] = LIMIT_ITEM.toString()

        val subscription = api.getIssues(params)
            .subscribe({ (issues, totalCount): IssuesDto ->
                if (issues.isNullOrEmpty()) {
                    if (offset == 0) {
                        view.showEmptyList()
                    } else {
                        mIssues.addAll(issues ?: ArrayList())
                    }
                    view.hideLoading()
                } else {
                    // The whole result fits in one page, so no further request is made.
                    if (totalCount!! <= LIMIT_ITEM) {
                        view.hideLoading()
                        mIssues.addAll(issues)
                    } else {
                        // Example: with totalCount 250 the counter goes 100, 200, 250 over
                        // requests at offsets 0, 100 and 200, and loading is hidden after the
                        // third page.
                        mIssues.addAll(issues)
                        mCurrentCounter += issues.size
                        // Keep paging until all issues of the version are loaded
                        if (mCurrentCounter < totalCount) {
                            mSkipCount += LIMIT_ITEM
                            fetchIssues(mSkipCount)
                        } else {
                            view.hideLoading()
                        }
                    }
                }

                // Overwritten on every response; a null total becomes 0.
                mTotalCountItems = totalCount ?: 0

                // Intermediate pages of a multi-page load update nothing; with 250 issues, the
                // list and figures appear only after the third page.
                if (!mIssues.isNullOrEmpty()) {
                    if (mIssues.size >= mTotalCountItems) {
                        val mapper = IssueSectionMapper()
                        val result = mapper.map(mIssues)
                        view.showIssuesList(result)
                        showResult(mIssues)
                    }
                }
            }) { throwable: Throwable? ->
                view.hideLoading()
                ErrorRouteHelper.route(view, throwable)
                // Only the multi-page path raises mCurrentCounter, so single-page failures skip
                // the load-more message.
                if (mCurrentCounter > 0) {
                    view.showLoadMoreFail()
                }
            }
        addSubscription(subscription)
    }

    /**
     * An issue counts as closed when its status id (0 if it has no status) is in mMapStatusIds.
     * Estimated hours are truncated to whole hours per issue. Done hours take the full estimate
     * for closed issues and the estimate times doneRatio percent for open ones.
     */
    private fun showResult(issues: List<Issue>) {
        val all: Int = issues.size
        var closed = 0
        var estimate_hours = 0
        var done_hours = 0
        var i = 0
        val max = issues.size
        while (i < max) {
            val issue = issues[i]
            val isClosed = mMapStatusIds.containsKey(issue.status?.idStatus ?: 0)
            if (isClosed) {
                closed++
            }
            if (issue.estimatedHours != null) {
                estimate_hours += issue.estimatedHours!!.toInt()

                if (issue.doneRatio > 0 && !isClosed) {
                    // Example: an open issue estimated at 8.0 hours with doneRatio 25 adds 8 ×
                    // 0.25 = 2 done hours.
                    done_hours += (issue.estimatedHours!! * (0.01 * issue.doneRatio)).toInt()
                }

                if (isClosed) done_hours += issue.estimatedHours!!.toInt()
            }
            i++
        }

        var pen_closed_percent = 0.0
        if (closed > 0) {
            // Example: 3 closed of 8 issues gives 37.5, rounded to 38.
            pen_closed_percent = (closed.toDouble() / all * 100.0).roundToInt().toDouble()
        }
        // Example: 7 done of 13 estimated hours gives 53.8, shown as 54. If estimates truncate to
        // a sum of zero, no done percentage is sent.
        if (estimate_hours > 0) {
            val i = (done_hours * 100f / estimate_hours).roundToInt()
            view.showIssueDonePercent(i)
        }
        view.showIssueClosedPercent(pen_closed_percent.toInt())

        view.showIssuesInfo(all, closed, all - closed, estimate_hours.toDouble())
    }

    /**
     * Keeps only closed statuses; a later status with the same id replaces an earlier one.
     */
    private fun getClosedIds(statuses: List<Status>): Map<Int?, Status> {
        val map = HashMap<Int?, Status>()
        for (status in statuses) {
            if (status.isClosed) {
                map[status.idStatus] = status
            }
        }
        return map
    }


    /**
     * Contract the hosting screen implements to supply ids and receive loading state, lists and
     * progress figures.
     */
    interface IIssues : BaseView {

        fun versionName(): String?

        fun versionId(): String?

        fun projectId(): String?

        fun showLoading()

        fun hideLoading()

        fun showLoadMoreFail()

        fun showLoadMoreEndData()

        fun showEmptyList()

        fun showIssuesList(issues: List<IssueSection>)

        fun showVersionDetail(version: Version)

        fun showIssueClosedPercent(percent: Int)

        fun showIssueDonePercent(percent: Int)

        fun showIssuesInfo(all: Int, closed: Int, opened: Int, estimate_hours: Double)

    }

    companion object {
        private const val TAG = "VersionDetailPresenter"
        /**
         * Page size for each request, and the total above which paging starts.
         */
        private const val LIMIT_ITEM = 100
    }
}
