/*
 * Shows time entries for an optional user and project as a paged list that can be refreshed or
 * extended by load-more. onRefresh and onLoadMore set the isRefresh/isLoadMore pair and call
 * fetchTimeEntries. Depending on that pair, the response either replaces the list or is appended
 * to it. mCurrentCounter counts the entries received and also serves as the next offset, while
 * mTotalCountItems holds the server's total and decides when load-more stops.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.view.BaseView

class LastTimeEntryPresenter(private val mView: ITimeEntry) : BasePresenter() {

    /**
     * onRefresh and onLoadMore always set these two flags to opposite values; they choose between
     * showTimeReport and showTimeReportLoadMore and decide whether the full loading indicator
     * appears.
     */
    private var isRefresh = false
    private var isLoadMore = false
    private var mCurrentCounter = 0
    private var mTotalCountItems = LIMIT_ITEM

    fun onRefresh() {
        isRefresh = true
        isLoadMore = false
        mCurrentCounter = 0
        fetchTimeEntries(0)
    }

    fun onLoadMore() {
        isLoadMore = true
        isRefresh = false
        // Example: after 50 of 120 entries the next request uses offset 50; once the counter
        // reaches 120, no request is made and the end is shown.
        if (mCurrentCounter < mTotalCountItems) {
            fetchTimeEntries(mCurrentCounter)
        } else {
            mView.showLoadMoreEndData()
        }
    }

    private fun fetchTimeEntries(offset: Int) {
        if (isRefresh && !isLoadMore) {
            mView.showLoading()
        }

        val options: MutableMap<String, String> = HashMap()

        mView.userId()?.let {
            options["user_id"] = it
        }

        mView.projectId()?.let {
            options["project_id"] = it
        }

        options["offset"] = offset.toString()
        options["limit"] = LIMIT_ITEM.toString()

        addSubscription(
            api.getTimeReport(options).subscribe({ dto ->
                val timeEntries = dto.timeEntries
                if (!timeEntries.isNullOrEmpty()) {
                    if (isRefresh) {
                        mView.showTimeReport(timeEntries)
                    } else {
                        mView.showTimeReportLoadMore(timeEntries)
                    }

                    // The total is refreshed from every non-empty page; a missing count becomes 0,
                    // which ends further load-more.
                    mTotalCountItems = dto.totalCount ?: 0
                    mCurrentCounter += timeEntries.size
                } else if (isLoadMore) {
                    // An empty load-more page marks the end of the data.
                    mTotalCountItems = mCurrentCounter
                    mView.showLoadMoreEndData()
                } else {
                    mView.showEmptyList()
                }
                mView.hideLoading()
            }, {
                ErrorRouteHelper.route(mView, it)

                mView.hideLoading()

                // The load-more failure is shown only when earlier entries are already on screen.
                if (mCurrentCounter > 0) {
                    mView.showLoadMoreFail()
                }
            })
        )
    }

    /**
     * The list is not refreshed here; the view learns of success only through
     * showSuccessDeleteTime.
     */
    fun deleteTimeEntry(id: String) {
        mView.showLoading()

        addSubscription(
            api.getTimeEntryDelete(id).subscribe({
                Log.i(TAG, "Success")
                mView.hideLoading()
                mView.showSuccessDeleteTime()
            }) {
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(mView, it)
                mView.hideLoading()
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        onRefresh()
    }

    interface ITimeEntry : BaseView {
        fun showTimeReport(items: List<TimeEntry>)

        fun showTimeReportLoadMore(items: List<TimeEntry>)

        fun showLoading()

        fun showSuccessUpdateTime()

        fun showSuccessDeleteTime()

        fun userId(): String?

        fun projectId(): String?

        fun hideLoading()

        fun showEmptyList()

        fun isEditable(): Boolean

        fun showLoadMoreEndData()

        fun showLoadMoreFail()
    }

    companion object {
        /**
         * Page size, and also the starting total, so the first request is made from offset 0.
         */
        private const val LIMIT_ITEM = 50

        private const val TAG = "LastTimeEntryPresenter"
    }
}
