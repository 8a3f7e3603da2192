/*
 * Loads the current user's time entries for the view's date range and turns them into chart data.
 * onRefresh resets the offset, bumps a generation counter and clears the stored entries before it
 * fetches the first page. When the total exceeds one page, pages are requested one after another
 * with a growing offset and appended to the stored entries. StatsMapper then builds the
 * per-weekday, per-project and per-issue series. A response whose generation is older than the
 * current one is dropped, so a refresh during paging discards the earlier run.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.domain.mapper.StatsMapper
import com.welvetia.redmine.view.BaseView

class StatisticsPresenter(private val view: IStats) : BasePresenter() {

    interface IStats : BaseView {
        fun toDate(): String
        fun fromDate(): String
        fun showEmptyTimeReport()
        fun showCurrentMonthChartData(data: Map<String, Float>)
        fun showProductiveDayChartData(data: Map<String, Float>)
        fun showIssueChartData(data: Map<Int, Float>)
        fun showLoading()
        fun hideLoading()
        fun showTimeReport(entries: List<TimeEntry>)
    }

    /**
     * Entries accumulated across the pages of the current generation.
     */
    private val timeEntryData: MutableList<TimeEntry> = mutableListOf()
    private var offsetItems = 0
    /**
     * Incremented by each refresh. Every request captures it and ignores its own result, success
     * or error, once the two no longer match.
     */
    private var fetchGeneration = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onRefresh()
    }

    fun onRefresh() {
        offsetItems = 0
        fetchGeneration++
        timeEntryData.clear()
        fetchTimeReport(offsetItems)
    }

    private fun fetchTimeReport(offset: Int) {

        view.showLoading()
        val generation = fetchGeneration

        val body = mutableMapOf<String, String>()
        body["user_id"] = "me"
        body["from"] = view.fromDate()
        body["to"] = view.toDate()
        body["limit"] = ENTRY_LIMIT.toString()
        body["offset"] = offset.toString()

        addSubscription(api
                .getTimeReport(body)
                .subscribe({ timeEntries ->
                    if (generation != fetchGeneration) return@subscribe
                    // A first page reporting a total of zero shows the empty state at once.
                    if (offset == 0 && timeEntries?.totalCount == 0) {
                        view.showEmptyTimeReport()
                    } else {
                        timeEntries?.let {

                            // A total of at most 100 fits in one response, so that page is shown
                            // directly; a missing total counts as 0.
                            if ((it.totalCount ?: 0) <= ENTRY_LIMIT) {
                                timeEntryData.addAll(it.timeEntries.orEmpty())
                                showData(it.timeEntries.orEmpty())
                            } else {
                                timeEntryData.addAll(it.timeEntries.orEmpty())
                                // With a total of 250, pages at offsets 0, 100 and 200 bring 100,
                                // 100 and 50 entries; 250 is then not below the total, so all
                                // entries are shown. An empty page also stops paging, so the
                                // requests cannot repeat endlessly.
                                if (it.timeEntries.orEmpty().isNotEmpty() && timeEntryData.size < it.totalCount ?: 0) {
                                    offsetItems += it.timeEntries.orEmpty().size
                                    fetchTimeReport(offsetItems)
                                } else {
                                    showData(timeEntryData)
                                }
                            }
                        }
                    }
                    view.hideLoading()
                }, {
                    if (generation != fetchGeneration) return@subscribe
                    ErrorRouteHelper.route(view, it)
                    view.hideLoading()
                })
        )
    }

    /**
     * An empty list shows the empty state. Otherwise all three chart series come from a single
     * StatsMapper built over the entries.
     */
    private fun showData(timeEntries: List<TimeEntry>) {
        if (timeEntries.isEmpty()) {
            view.showEmptyTimeReport()
        } else {
            val mapper = StatsMapper(timeEntries)

            view.showProductiveDayChartData(mapper.productivityDayOfWeek)
            view.showCurrentMonthChartData(mapper.statsByProjects)
            view.showIssueChartData(mapper.statsByIssues)
        }
    }

    companion object {
        private const val TAG = "StatisticsPresenter"
        /**
         * Used as the "limit" per request.
         */
        private const val ENTRY_LIMIT = 100
    }
}
