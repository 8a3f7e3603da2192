/*
 * Pages through the user's favorited issues from the server and keeps the loaded sections in
 * favoriteList. onCreate triggers onRefreshData, which resets the offset to zero. onLoadMoreData
 * continues from mCurrentCounter while it is below mTotalCountItems. The isRefresh and isLoadMore
 * flags set by those two methods decide whether a response replaces the list or is appended, and
 * whether an empty page means an empty list or the end of data. removeItem unfavorites an issue on
 * the server, then refreshes from the first page.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.mapper.IssueSectionMapper
import com.welvetia.redmine.domain.mapper.IssuesMapper
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.view.BaseView
import com.google.gson.JsonObject
import io.reactivex.Observable
import okhttp3.MultipartBody
import java.util.HashMap

class FavoriteIssuePresenter(private val view: IFavoriteIssue) : BasePresenter() {

    interface IFavoriteIssue : BaseView {
        fun showIssuesLoadMore(issues: List<IssueSection>)
        fun showIssuesList(issues: List<IssueSection>)
        fun showLoading()
        fun hideLoading()
        fun showEmptyList()
        fun showLoadMoreEndData()
        fun showLoadMoreFail()
    }

    companion object {
        private const val TAG = "FavoriteIssuePresenter"
        /**
         * Page size sent as limit. It is also the starting mTotalCountItems, so the first
         * load-more is allowed before any count arrives.
         */
        private const val LIMIT = 100
    }

    /**
     * Mirrors what the view shows, so removeItem can map a list position to an issue.
     */
    private var favoriteList: MutableList<IssueSection> = arrayListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onRefreshData()
    }

    private var isRefresh = false
    private var isLoadMore = false
    /**
     * Offset for the next page, equal to the number of sections loaded so far.
     */
    private var mCurrentCounter = 0
    /**
     * Total reported by the server. When a load-more page comes back empty, it is set to
     * mCurrentCounter, which stops further requests.
     */
    private var mTotalCountItems = LIMIT

    fun onRefreshData() {
        isRefresh = true
        isLoadMore = false
        mCurrentCounter = 0
        fetchIssues(mCurrentCounter)
    }

    fun onLoadMoreData() {
        isLoadMore = true
        isRefresh = false
        // Example: with a total of 250 and 200 loaded, this fetches offset 200. Once 250 are
        // loaded, only showLoadMoreEndData is called.
        if (mCurrentCounter < mTotalCountItems) {
            fetchIssues(mCurrentCounter)
        } else {
            view.showLoadMoreEndData()
        }
    }

    fun removeItem(position: Int) {
        // Ignores -1 and any position at or beyond the end of favoriteList.
        if (position == -1 || favoriteList.size <= position) return

        val request = MultipartBody.Builder()
        request.setType(MultipartBody.FORM)

        val item = favoriteList[position]
        // Sends is_favorited=false as a multipart form field for the issue's id. On both success
        // and failure, the list is then reloaded from offset 0.
        request.addFormDataPart("issue[is_favorited]", "false")

        val provider = api.getIssueEdit(item.issue?.idIssue, request.build())
                .subscribe(
                        {
                            view.hideLoading()
                            onRefreshData()
                        },
                        {
                            view.hideLoading()
                            ErrorRouteHelper.route(view, it)
                            onRefreshData()
                        })
        addSubscription(provider)
    }

    private fun fetchIssues(offset: Int) {

        // The loading indicator is shown only for refreshes, not for load-more.
        if (isRefresh && !isLoadMore) {
            view.showLoading()
        }

        val query = HashMap<String, String>()
        query["favorited"] = "1"
        query["set_filter"] = "1"
        query["utm_term"] = "issues_favorited"
        query["offset"] = offset.toString()
        query["limit"] = LIMIT.toString()

        val requestFilter = api.getIssuesFilterJson(query)
                .subscribe({
                    view.hideLoading()
                    parseAndShowResult(it)
                },
                        {
                            view.hideLoading()
                            ErrorRouteHelper.route(view, it)
                            // If items were already loaded, a failed fetch also tells the view
                            // that load-more failed.
                            if (mCurrentCounter > 0)
                                view.showLoadMoreFail()
                        })
        addSubscription(requestFilter)
    }

    /**
     * Maps the JSON on a stream composed with ModelImpl.apply. IssuesMapper yields a pair whose
     * first part holds the issues and whose second part holds the total count.
     */
    private fun parseAndShowResult(rawContent: JsonObject) {

        val provider = Observable
                .fromCallable { IssuesMapper().map(rawContent) }
                .compose(ModelImpl.apply())
                .subscribe({ issues ->

                    val sections = IssueSectionMapper().map(issues.first).toMutableList()
                    val count = issues.second

                    // An empty response clears the list; an empty load-more page marks the end of
                    // the data.
                    if (sections.isEmpty()) {
                        if (isLoadMore) {
                            mTotalCountItems = mCurrentCounter
                            view.showLoadMoreEndData()
                        } else {
                            favoriteList = arrayListOf()
                            view.showEmptyList()
                        }
                    } else {
                        if (isRefresh) {
                            favoriteList = sections
                            view.showIssuesList(sections)
                        } else {
                            favoriteList.addAll(sections)

                            view.showIssuesLoadMore(sections)
                        }
                        // Example: a refresh returning 100 sections with a count of 250 sets
                        // mCurrentCounter to 100 and mTotalCountItems to 250.
                        mTotalCountItems = count
                        mCurrentCounter += sections.size
                    }
                }, {
                    ErrorRouteHelper.route(view, it)
                })

        addSubscription(provider)
    }
}
