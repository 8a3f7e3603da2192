/*
 * Loads a project's time entries page by page and sums their hours per user, per activity and per
 * day, handing the totals to the view once paging stops. It also loads the project's members in a
 * separate request. onRefreshData resets the counters and totals before starting both requests.
 * Each page request reads the project id and date range from the view when it is built. Each page
 * callback either shows the totals or asks for the page at mSkipCount, which recurses through
 * fetchStatsProject.
 */
package com.welvetia.redmine.presenter

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.memberships.Membership
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.view.BaseView

import java.util.TreeMap

class ProjectStatsPresenter(private val mView: IProjectStatistic) : BasePresenter() {

    /**
     * The view supplies the query inputs (project id and date range) and receives every result,
     * including the empty state and the loading state.
     */
    interface IProjectStatistic : BaseView {
        fun showProjectTeam(team: List<Membership>?)
        fun showStatsList(list: List<TimeEntry>?)
        fun showActivityStats(map: Map<String, Double>)
        fun showUsersStatsTime(map: MutableMap<String, Double>)
        fun showTimeDayStats(map: MutableMap<String, Double>)
        fun showEmptyStats()
        fun showLoading()
        fun hideLoading()
        fun projectId(): String?
        fun projectName(): String?
        fun fromDate(): String?
        fun toDate(): String?
    }

    /**
     * Only the first 100 members are requested. A failed request leaves the team display unchanged
     * because its error handler does nothing.
     */
    private fun fetchProjectTeam() {
        val params = HashMap<String, String>()
        params["limit"] = "100"
        val subscription = api.getMembershipsForProject(mView.projectId(), params)
                .subscribe({
                    it?.memberships?.let { team ->
                        mView.showProjectTeam(team)
                    }
                }, {})
        addSubscription(subscription)
    }

    /**
     * Offset of the next page to request; it grows by LIMIT_ITEM each time another page is
     * fetched.
     */
    private var mSkipCount = 0
    /**
     * The totals and both counters are cleared before fetching, so entries from an earlier load
     * are not added to the new totals.
     */
    fun onRefreshData() {
        mCurrentCounter = 0
        mSkipCount = 0
        mUserTimeStats.clear()
        mActivityStats.clear()
        mTimeDateStats.clear()
        fetchProjectTeam()
        fetchStatsProject(0)
    }

    private fun showResult() {
        mView.showActivityStats(mActivityStats)
        mView.showUsersStatsTime(mUserTimeStats)
        mView.showTimeDayStats(mTimeDateStats)
        // The TreeMap copy hands the view the same per-day totals ordered by their date keys in
        // string order.
        mView.showTimeDayStats(TreeMap(mTimeDateStats))
    }

    /**
     * Number of entries received so far in the current load, including only the pages before the
     * one being handled when compared below.
     */
    private var mCurrentCounter: Int = 0
    private fun fetchStatsProject(offset: Int) {
        mView.showLoading()
        val params = HashMap<String, String>()
        if (!mView.projectId().isNullOrEmpty()) {
            params["project_id"] = mView.projectId()!!
        }
        params["limit"] = LIMIT_ITEM.toString()
        params["offset"] = offset.toString()
        // The date filter is sent only when both bounds are non-empty; a single bound is ignored.
        if (!mView.fromDate().isNullOrEmpty() && !mView.toDate().isNullOrEmpty()) {
            params["from"] = mView.fromDate()!!
            params["to"] = mView.toDate()!!
        }
        val subscription = api.getTimeReport(params)
                .subscribe(
                        {
                            if (!it.timeEntries.isNullOrEmpty()) {
                                // When the whole result fits in one page, for example totalCount
                                // 80 with LIMIT_ITEM 100, the totals are shown at once.
                                if (it.totalCount!! <= LIMIT_ITEM) {
                                    mView.hideLoading()
                                    getUsersTime(it.timeEntries)
                                    showResult()
                                } else {
                                    getUsersTime(it.timeEntries)
                                    // Example with totalCount 250: on the first page 0 < 250, so
                                    // offset 100 is requested and the counter becomes 100. Offsets
                                    // 200 and 300 follow the same way, with the counter ending at
                                    // 250. Offset 300 returns no entries, so the empty branch
                                    // below shows the totals.
                                    if (mCurrentCounter < it.totalCount!!) {
                                        mSkipCount += LIMIT_ITEM
                                        fetchStatsProject(mSkipCount)
                                    } else {
                                        mView.hideLoading()
                                        showResult()
                                    }
                                }
                                mCurrentCounter += it.timeEntries!!.size
                            } else {
                                // An empty first page means there is no data. An empty later page
                                // means paging passed the end, so the totals gathered so far are
                                // shown.
                                if (offset == 0) mView.showEmptyStats() else showResult()
                                mView.hideLoading()
                            }
                        },
                        {
                            // On failure only the error route runs, and the totals gathered on
                            // earlier pages are not shown.
                            ErrorRouteHelper.route(mView, it)
                            mView.hideLoading()
                        }
                )
        addSubscription(subscription)
    }

    /**
     * Running totals of hours per user name, activity name and date. They are filled across pages
     * and cleared on refresh.
     */
    private val mUserTimeStats: HashMap<String, Double> = HashMap()
    private val mActivityStats: HashMap<String, Double> = HashMap()
    private val mTimeDateStats: HashMap<String, Double> = HashMap()
    /**
     * Adds each entry's hours to three maps keyed by user name, activity name and spentOn date.
     * For example, entries of 2.0 and 1.5 hours by one user on one day give 3.5 in both that
     * user's total and that date's total. A missing name, date or hours throws
     * NullPointerException because of the !! operators.
     */
    private fun getUsersTime(list: List<TimeEntry>?) {
        list?.forEach {
            val user = it.user?.name!!
            val userStatTime = (mUserTimeStats[user] ?: .0) + it.hours!!
            mUserTimeStats[user] = userStatTime

            val activity = it.activity?.name!!
            val activityStatTime = (mActivityStats[activity] ?: .0) + it.hours!!
            mActivityStats[activity] = activityStatTime

            val date = it.spentOn!!
            val timeDateStats = (mTimeDateStats[date] ?: .0) + it.hours!!
            mTimeDateStats[date] = timeDateStats
        }
    }

    companion object {
        /**
         * Used both as the request limit and as the step for mSkipCount.
         */
        private const val LIMIT_ITEM = 100
        private const val TAG = "ProjectStatsPresenter"
    }
}
