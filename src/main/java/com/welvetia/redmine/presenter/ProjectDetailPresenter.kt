/*
 * Drives a project screen that shows one project's details and a paged list of its issues, fetched
 * through the inherited api and reported to the IProjectDetail view. onCreate starts the project
 * request and a first issue page. onRefreshData restarts at offset zero, while onLoadMoreData
 * requests the next page from mCurrentCounter until that count reaches the server's total. The
 * filters for each issue request are read from the view at call time, and a saved query id takes
 * the place of every menu filter. Each request's disposable goes to addSubscription, and the
 * fetched project is kept for the overview and web-link clicks.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.Filter
import com.welvetia.redmine.domain.dto.issues.CustomQuery
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.mapper.IssueSectionMapper
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.other.extensions.baseUrl
import com.welvetia.redmine.other.extensions.toAuthKey
import com.welvetia.redmine.view.BaseView
import java.util.ArrayList
import java.util.HashMap

class ProjectDetailPresenter(private val mView: IProjectDetail) : BasePresenter() {
    /**
     * Starts at the page size so the first load-more check can pass before any response arrives;
     * after each non-empty page it holds the server's total count, and an empty load-more page
     * sets it to mCurrentCounter so further load-more calls stop.
     */
    private var mTotalCountItems = LIMIT_ITEM
    private var project: Project? = null
    private var isRefresh: Boolean = false
    private var isLoadMore: Boolean = false
    /**
     * Sum of the mapped section list sizes received since the last refresh, used as the offset of
     * the next page.
     */
    private var mCurrentCounter: Int = 0

    interface IProjectDetail : BaseView {
        fun showLoadMoreFail()
        fun showIssuesList(issues: List<IssueSection>)
        fun showIssuesLoadMore(list: List<IssueSection>)
        fun showLoadMoreEndData()
        fun showEmptyList()
        fun showLoading()
        fun hideLoading()
        fun projectId(): String
        fun showProject(project: Project)
        fun showSuccessAddedTime()
        fun openProjectOverview(name: String?, description: String?)
        fun customQueryId(): String?
        fun statusId(): String?
        fun priorityId(): String?
        fun authorId(): String?
        fun trackerId(): String?
        fun updateDate(): String?
        fun assignToId(): String?
        fun showQueries(list: List<Filter>)
        fun openLinkInBrowser(link: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // get project detail
        fetchProject()
        onRefreshData()
    }

    /**
     * The flags make the response replace the shown list instead of appending to it.
     */
    fun onRefreshData() {
        isRefresh = true
        isLoadMore = false
        mCurrentCounter = 0
        fetchIssuesFromProject(0)
    }

    fun onLoadMoreData() {
        isLoadMore = true
        isRefresh = false

        // Example: with a total of 60 and 50 loaded, the request uses offset 50 and limit 25; once
        // the counter reaches 60 the view is told the data has ended and no request is made.
        if (mCurrentCounter < mTotalCountItems) {
            // fetch more items while loaded items < total count
            fetchIssuesFromProject(mCurrentCounter)
        } else {
            // The end of the data
            this.mView.showLoadMoreEndData()
        }
    }

    private fun fetchIssuesFromProject(offset: Int) {
        // Only a refresh shows the loading indicator; load-more calls skip it.
        if (isRefresh && !isLoadMore) {
            mView.showLoading()
        }
        val options = HashMap<String, String>()
        options["project_id"] = mView.projectId()

        // show data from query
        if (!mView.customQueryId().isNullOrEmpty()) options["query_id"] = mView.customQueryId()!!
        else { //if custom query is empty show data from query menu
            // if not empty
            if (!mView.trackerId().isNullOrEmpty()) options["tracker_id"] = mView.trackerId()!!
            if (!mView.statusId().isNullOrEmpty()) options["status_id"] = mView.statusId()!!
            if (!mView.priorityId().isNullOrEmpty()) options["priority_id"] = mView.priorityId()!!
            if (!mView.authorId().isNullOrEmpty()) options["author_id"] = mView.authorId()!!
            // The ">=" prefix asks for issues updated on or after the chosen date.
            if (!mView.updateDate().isNullOrEmpty()) options["updated_on"] = ">=" + mView.updateDate()
            if (!mView.assignToId().isNullOrEmpty()) options["assigned_to_id"] = mView.assignToId()!!

        }
        options["offset"] = offset.toString()
        options["limit"] = LIMIT_ITEM.toString()
        // hideLoading runs on every success; an empty page ends paging during load-more, and
        // otherwise shows the empty state.
        val disposable = this.api.getIssues(options).subscribe({ dto ->
            mView.hideLoading()
            // An empty load-more page marks the end of the data.
            if (dto.issues.isNullOrEmpty()) { // The list of issues is empty
                if (isLoadMore) {
                    mTotalCountItems = mCurrentCounter
                    mView.showLoadMoreEndData()
                } else
                    mView.showEmptyList()
            } else {
                val issueList: List<Issue> = dto.issues!!
                val mapper = IssueSectionMapper()
                val sectionList: List<IssueSection>? = mapper.map(issueList)
                // onLoadMoreData clears isRefresh, so later pages are appended rather than
                // replacing the list.
                if (this.isRefresh) {
                    mView.showIssuesList(sectionList!!)
                } else {
                    mView.showIssuesLoadMore(sectionList!!)
                }
                // The server total replaces the page-size default, and the counter advances by the
                // sections just shown, so the next offset follows what is on screen.
                this.mTotalCountItems = dto.totalCount!!
                this.mCurrentCounter = this.mCurrentCounter + sectionList.size
            }


        }, { error ->
            ErrorRouteHelper.route(this.mView, error)
            this.mView.hideLoading()
            // A counter above zero means earlier pages are visible, so the failure is also shown
            // as a load-more failure; a failed first page is reported only through the error
            // routing.
            if (this.mCurrentCounter > 0) {
                mView.showLoadMoreFail()
            }
            Log.i(TAG, "Error")
        })

        addSubscription(disposable)
    }

    // Get All Queries
    fun fetchAllQueries() {
        // Requests up to LIMIT_ITEM saved queries; errors are ignored and leave the menu
        // unchanged.
        val options = HashMap<String, String>()
        options["limit"] = LIMIT_ITEM.toString()
        val disposable = this.api.getCustomQueries(options).subscribe({ customQueryDto ->
            mView.hideLoading()

            // The easeQueries list is used whenever queries is null or empty.
            val queries: List<CustomQuery>? = if (!customQueryDto.queries.isNullOrEmpty()) customQueryDto.queries

            else customQueryDto.easeQueries
            // filter where equal project is selected
            var queryEqualProjectId = ArrayList<Filter>()
            for (query in queries!!) {
                // Ids are compared as strings, so a numeric project id of 7 matches a view id of
                // "7"; only matching queries become menu filters.
                if (query.projectId.toString() == mView.projectId()) {
                    val filter = Filter()
                    filter.filterName = query.name
                    filter.customQueryName = query.name
                    filter.customQueryId = query.queryId.toString()
                    queryEqualProjectId.add(filter)
                }
            }
            // show items menu
            if (queryEqualProjectId.isNotEmpty()) {
                // The menu is updated only when at least one query belongs to this project.
                mView.showQueries(queryEqualProjectId)
            }
        }, { error ->
        })
        addSubscription(disposable)
    }

    private fun fetchProject() {

        // Without a project id no request is made, so project stays null and both click handlers
        // do nothing.
        if (this.mView.projectId().isEmpty()) return

        val disposable = api.getProjectDetail(mView.projectId()).subscribe({ dto ->
            this.project = dto?.project
            mView.hideLoading()
            // show project
            if (dto?.project != null) {
                mView.showProject(dto.project!!)
            }
        }, { error ->
            ErrorRouteHelper.route(this.mView, error)
            this.mView.hideLoading()
        })
        addSubscription(disposable)
    }

    //open overview project
    fun clickProjectOverview() {
        // Does nothing until fetchProject has stored a project.
        if (project != null) {
            mView.openProjectOverview(project!!.name, project!!.description)
        }
    }

    //open web link project
    fun clickOpenWebLink() {
        if (project != null) {
            // The project id is appended to baseUrl(); for example, id 5 gives the path
            // /projects/5. The result is passed through toAuthKey before the view opens it.
            val url = "${baseUrl()}/projects/${project!!.id}"
            // The URL goes through toAuthKey before it is opened.
            val serverUrl = url.toAuthKey()
            mView.openLinkInBrowser(serverUrl)
            // The log shows the URL as it was before toAuthKey.
            Log.i(TAG, "Open web link: $url")
        }
    }

    companion object {
        private const val TAG = "ProjectDetailPresenter"
        /**
         * Page size for both issue and query requests.
         */
        private const val LIMIT_ITEM = 25
    }
}
