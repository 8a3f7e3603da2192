/*
 * Loads a project's issues, optionally filtered by version, and sorts them into Kanban columns,
 * one per issue status. onCreate first gets the status list, from the local store or else from the
 * API, and turns it into mMapStatusIds. Only then does it start onRefresh, so the columns are
 * known before any issue arrives. fetchIssues pages through the API by calling itself with a
 * growing offset, collects every page in mIssues, and hands the whole list to showResult once all
 * pages are in. editIssueStatus sends a status change for one issue and does not rebuild the
 * board.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssueStatusManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.view.BaseView
import com.welvetia.redmine.view.adapter.KanbanBoardAdapter

class KanbanBoardPresenter(private val view: IBoard) : BasePresenter() {

    override fun onCreate(savedInstanceState: Bundle?) {
        fetchIssueStatuses()
    }

    /**
     * Offset of the next page, used only while paging through more than LIMIT_ITEM issues.
     */
    private var mSkipCount = 0
    /**
     * Issues received so far in a multi-page load; the partial board shown on error depends on it
     * being above zero.
     */
    private var mCurrentCounter = 0
    /**
     * Total count from the last response; the board is drawn only once mIssues reaches it.
     */
    private var mTotalCountItems = LIMIT_ITEM
    private var mMapStatusIds: MutableMap<Int, Status> = mutableMapOf()
    private var mIssues: MutableList<Issue> = ArrayList()

    fun onRefresh() {
        mSkipCount = 0
        mCurrentCounter = 0
        mIssues = ArrayList()
        fetchIssues(0)
    }

    private fun fetchIssueStatuses() {
        val issueStatuses = IssueStatusManager.getAllForAccount()

        // The API is queried only when the account has no stored statuses; the fetched list is
        // saved so that later opens use the store.
        if (issueStatuses.isNullOrEmpty()) {
            view.showLoading()
            addSubscription(
                api.issueStatus().subscribe({ it ->
                    view.hideLoading()

                    it.issueStatuses?.let {
                        if (it.isNotEmpty()) {
                            IssueStatusManager.update(it)

                            mMapStatusIds = statusMapIds(it)
                            onRefresh()
                        }
                    }
                }, {
                    view.hideLoading()

                    ErrorRouteHelper.route(view, it)
                })
            )
        } else {
            mMapStatusIds = statusMapIds(issueStatuses)
            onRefresh()
        }

    }

    private fun fetchIssues(offset: Int) {
        view.showLoading()

        val options: MutableMap<String, String> = HashMap()
        view.projectId()?.let {
            options["project_id"] = it
        }

        // The version id, or nothing when there is none, is sent after an "o" prefix in this
        // filter parameter.
        options["f[fixed_version_id]"] = "o" + (view.versionId() ?: "")
        options["offset"] = offset.toString()
        options["limit"] = LIMIT_ITEM.toString()

        addSubscription(
            api.getIssues(options).subscribe({
                val issues = it.issues
                val total = it.totalCount

                if (issues.isNullOrEmpty()) {
                    if (offset == 0) {
                        view.showEmptyList()
                    } else {
                        mIssues.addAll(issues ?: ArrayList())
                    }

                    view.hideLoading()
                } else {
                    // When the total fits in one page, this response holds every issue and no
                    // further page is requested.
                    if (total!! <= LIMIT_ITEM) {
                        view.hideLoading()
                        mIssues.addAll(issues)
                    } else {
                        mIssues.addAll(issues)
                        mCurrentCounter += issues.size

                        // Example with total 250: the counter goes 100, then 200, then 250, so
                        // offsets 100 and 200 are requested in turn and paging stops at 250.
                        if (mCurrentCounter < total) {
                            mSkipCount += LIMIT_ITEM
                            fetchIssues(mSkipCount)
                        } else {
                            view.hideLoading()
                        }
                    }
                }

                mTotalCountItems = total ?: 0

                // Intermediate pages of a multi-page load do not trigger drawing; with total 250
                // the board is drawn after the third page.
                if (mIssues.isNotEmpty() && mIssues.size >= mTotalCountItems) {
                    showResult(mIssues)
                }
            }, {
                view.hideLoading()

                ErrorRouteHelper.route(view, it)

                // Shows the pages collected before the failure; mCurrentCounter grows only in
                // multi-page loads, so a failed single-page load shows nothing.
                if (mCurrentCounter > 0) {
                    showResult(mIssues)
                }
            })
        )
    }

    /**
     * Sends issue[status_id] only when statusId is non-null; the board is not reloaded afterwards,
     * on success or on failure.
     */
    fun editIssueStatus(issueId: String, statusId: String?) {
        view.showLoading()

        val options: MutableMap<String, String> = HashMap()
        statusId?.let {
            options["issue[status_id]"] = it
        }

        addSubscription(
            api.getIssueEdit(issueId, options).subscribe({
                view.hideLoading()
            }) {
                view.hideLoading()

                ErrorRouteHelper.route(view, it)
            }
        )
    }

    private fun showResult(issues: List<Issue>) {
        val mapIssuesByStatus: MutableMap<Int, ArrayList<Issue>> = mutableMapOf()

        val boardList: MutableList<KanbanBoardAdapter.KanbanColumn> = ArrayList()

        // Every known status gets a column, even an empty one. Columns follow the iteration order
        // of mMapStatusIds, which statusMapIds builds as a HashMap, so it is not the server's list
        // order.
        for ((id) in mMapStatusIds) {
            mapIssuesByStatus[id] = ArrayList()
        }

        for (issue in issues) {
            val status = mapIssuesByStatus[issue.status?.idStatus]
            // An issue with no status, or with a status id missing from mMapStatusIds, is left
            // off the board.
            status?.add(issue)
        }

        for ((key, value) in mapIssuesByStatus) {
            // Each column takes the status id as a string for its id and the status name for its
            // title.
            val model = KanbanBoardAdapter.KanbanColumn(
                key.toString(),
                mMapStatusIds[key]?.name,
                value
            )
            boardList.add(model)
        }

        view.showBoardData(boardList)
    }

    /**
     * Keys each status by idStatus; a later status with the same id replaces the earlier one.
     */
    private fun statusMapIds(statuses: List<Status>): MutableMap<Int, Status> {
        val rs: MutableMap<Int, Status> = HashMap()

        for (status in statuses) {
            rs[status.idStatus!!] = status
        }

        return rs
    }

    interface IBoard : BaseView {
        fun showLoading()

        fun hideLoading()

        fun showEmptyList()

        fun versionTitle(): String?

        fun projectId(): String?

        fun versionId(): String?

        fun showBoardData(boardList: List<KanbanBoardAdapter.KanbanColumn>)
    }

    companion object {
        private const val LIMIT_ITEM = 100

        private const val TAG = "KanbanBoardPresenter"
    }
}
