/*
 * Loads a project's news in pages of LIMIT_ITEM items, with a full refresh and with load-more.
 * isRefresh and isLoadMore mark which kind of request is running. mCurrentCounter is the offset of
 * the next page, and mTotalCountItems is the total reported by the server; each successful
 * response updates both. onRefreshData resets the offset to zero, and onLoadMoreData fetches only
 * while the offset is below the total. The result handler either replaces the list, appends to it,
 * or shows the empty or end state.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.news.News
import com.welvetia.redmine.domain.dto.news.NewsDto
import com.welvetia.redmine.view.BaseView

class NewsPresenter(private val mView: INews) : BasePresenter() {
    private var isRefresh: Boolean = false
    private var isLoadMore: Boolean = false
    /**
     * Starting at one page size lets a load-more go ahead before the first response sets the real
     * total.
     */
    private var mTotalCountItems = LIMIT_ITEM
    private var mCurrentCounter: Int = 0

    interface INews : BaseView {
        fun showLoading()
        fun hideLoading()
        fun showNews(items: MutableList<News>)
        fun showNewsLoadMore(items: MutableList<News>)
        fun showEmptyList()
        fun showLoadMoreFail()
        fun showLoadMoreEndData()

        fun projectId(): String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onRefreshData()
    }


    fun onRefreshData() {
        isRefresh = true
        isLoadMore = false
        // Restarting at offset zero makes the response replace the list rather than append.
        mCurrentCounter = 0
        fetchAllNews(mCurrentCounter)
    }

    /**
     * Load more data
     */
    fun onLoadMoreData() {
        isLoadMore = true
        isRefresh = false
        // For example, with a total of 60 the offsets go 0, 25, 50 and then 60, at which point the
        // end message is shown instead of a request.
        if (mCurrentCounter < mTotalCountItems) {
            fetchAllNews(mCurrentCounter)
        } else {
            mView.showLoadMoreEndData()
        }
    }


    private fun fetchAllNews(offset: Int) {
        // The full loading indicator is shown only for refresh; load-more has its own end and fail
        // states.
        if (isRefresh && !isLoadMore) {
            mView.showLoading()
        }

        val subscription = api.getNews(mView.projectId(), offset, LIMIT_ITEM)
                .subscribe({ newsDto: NewsDto ->
                    mView.hideLoading()
                    // An empty load-more page marks the end of the data.
                    if (newsDto.news!!.isEmpty()) {
                        // On load-more the total is capped at the current count, so later
                        // load-more calls show the end message without a request; on refresh an
                        // empty page means there is no news.
                        if (isLoadMore) {
                            mTotalCountItems = mCurrentCounter
                            mView.showLoadMoreEndData()
                        } else
                            mView.showEmptyList()
                    } else {
                        val newsList = newsDto.news!!.toMutableList()
                        // Refresh replaces the shown list and load-more appends to it.
                        if (isRefresh) {
                            mView.showNews(newsList)
                        } else {
                            mView.showNewsLoadMore(newsList)
                        }

                        mTotalCountItems = newsDto.totalCount!!
                        mCurrentCounter += newsList.size
                    }
                }, {
                    ErrorRouteHelper.route(mView, it)
                    mView.hideLoading()
                    // The load-more failure state is shown only when items are already loaded; a
                    // failed first refresh shows only the routed error.
                    if (mCurrentCounter > 0) {
                        mView.showLoadMoreFail()
                    }
                })

        addSubscription(subscription)
    }

    companion object {

        /**
         * Page size, also used as the initial total.
         */
        private const val LIMIT_ITEM = 25
        private const val TAG = "NewsPresenter"
    }

}
