/*
 * Runs a paged search screen. Depending on the view's filters, it queries issues, projects or the
 * general search endpoint 100 items at a time, and a purely numeric query is first looked up as an
 * issue id. onRefreshData restarts at offset 0, while onLoadMoreData continues from
 * mCurrentCounter until it reaches the totalCount from the last response. isRefresh decides
 * whether a page replaces or extends the list. A failed issue lookup, or an issue or project
 * search that fails before any results are shown, falls back to the general search.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.vo.SearchEntity
import com.welvetia.redmine.view.BaseView

class SearchPresenter(private val view: ISearch) : BasePresenter() {

    companion object {
        private const val TAG = "SearchPresenter"
        private const val LIMIT_ITEM = 100
    }

    interface ISearch : BaseView {

        fun showSearchResult(items: List<SearchEntity>)

        fun showSearchResultLoadMore(items: List<SearchEntity>)

        fun showLoadMoreEndData()

        fun showLoadMoreFail()

        fun hideLoading()

        fun showLoading()

        fun openIssuePage(id: Int?)

        fun searchText(): String

        fun showSearchHint(textResId: Int)

        fun showEmptyList()

        fun filters(): Array<String>?
    }

    private var isLoadMore = false
    private var isRefresh = false
    /**
     * Replaced by each response's totalCount. A null count becomes 0, which makes the next
     * load-more report the end of the data.
     */
    private var mTotalCountItems = 100
    private var mCurrentCounter = 0
    /**
     * Cleared while a general search or issue-id lookup is pending, and blocks new text searches
     * until a response arrives. A query that is too short also resets it.
     */
    private var isLoadedResult: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The issues filter is checked first, so when both filters are selected the issue hint
        // wins.
        if (isIssueSearch()) {
            view.showSearchHint(R.string.search_issue_hint)
        } else if (isProjectSearch()) {
            view.showSearchHint(R.string.search_project_hint)
        } else {
            view.showSearchHint(R.string.search_hint)
        }
    }

    fun onRefreshData() {
        isRefresh = true
        isLoadMore = false
        mCurrentCounter = 0
        fetchAllResult(0)
    }

    fun onLoadMoreData() {
        isLoadMore = true
        isRefresh = false

        // Example: with totalCount 250, after two pages of 100 the counter is 200, so offset 200
        // is fetched. Once 50 more arrive the counter is 250 and the end is shown.
        if (mCurrentCounter < mTotalCountItems) {
            fetchAllResult(mCurrentCounter)
        } else {
            view.showLoadMoreEndData()
        }
    }

    private fun fetchAllResult(offset: Int) {
        val query = view.searchText()
        // Any query that parses as an integer, such as "123", goes to the issue lookup whatever
        // its length and whatever isLoadedResult holds.
        if (query.toIntOrNull() != null) {
            checkIssue(query)
        } else if (query.trim().length > 2 && isLoadedResult) {
            if (isIssueSearch()) {
                searchIssues(offset)
            } else if (isProjectSearch()) {
                searchProjects(offset)
            } else {
                searchByQuery(offset)
            }
        } else {
            isLoadedResult = true
        }
    }

    private fun searchByQuery(offset: Int) {
        isLoadedResult = false

        // The query goes in "q", and each selected filter name is sent as a parameter with value
        // "1".
        val filterItems = HashMap<String, String>()
        filterItems["q"] = view.searchText()

        view.filters()?.forEach {
            filterItems[it] = "1"
        }

        // The loader is shown only for a refresh; a load-more relies on the list's own indicator.
        if (isRefresh && !isLoadMore) {
            view.showLoading()
        }

        filterItems["offset"] = offset.toString()
        filterItems["limit"] = LIMIT_ITEM.toString()

        val disposable = api.getSearch(filterItems)
            .subscribe({
                view.hideLoading()
                isLoadedResult = true

                if (it.results.isNullOrEmpty()) {
                    view.showEmptyList()
                } else {
                    val searchResult = it.results?.map { SearchEntity(2, it) } ?: ArrayList()

                    if (isRefresh) {
                        view.showSearchResult(searchResult)
                    } else {
                        view.showSearchResultLoadMore(searchResult)
                    }

                    // An empty page leaves both counters unchanged, so paging state still reflects
                    // the previous page.
                    mTotalCountItems = it.totalCount ?: 0
                    mCurrentCounter += searchResult.size
                }
            }, {
                ErrorRouteHelper.route(view, it)

                isLoadedResult = true
                view.hideLoading()
                // The load-more failure is shown only when earlier results are on screen.
                if (mCurrentCounter > 0) {
                    view.showLoadMoreFail()
                }
            })
        addSubscription(disposable)
    }

    private fun searchIssues(offset: Int) {
        view.showLoading()

        val filterItems = HashMap<String, String>()
        // The issue and project searches send the text as easy_query_q rather than q.
        filterItems["easy_query_q"] = view.searchText()

        if (isRefresh && !isLoadMore) {
            view.showLoading()
        }

        filterItems["offset"] = offset.toString()
        filterItems["limit"] = LIMIT_ITEM.toString()

        val disposable = api.getIssues(filterItems)
            .subscribe({
                view.hideLoading()
                isLoadedResult = true

                if (it.issues.isNullOrEmpty()) {
                    view.showEmptyList()
                } else {
                    val searchResult = it.issues?.map { SearchEntity(0, it) } ?: ArrayList()

                    if (isRefresh) {
                        view.showSearchResult(searchResult)
                    } else {
                        view.showSearchResultLoadMore(searchResult)
                    }

                    mTotalCountItems = it.totalCount ?: 0
                    mCurrentCounter += searchResult.size
                }
            }, {
                isLoadedResult = true

                // A failure with earlier pages on screen is shown as a load-more failure; otherwise
                // it falls back to a general text search from the first page.
                if (mCurrentCounter > 0) {
                    view.hideLoading()
                    view.showLoadMoreFail()
                } else {
                    searchByQuery(0)
                }
            })
        addSubscription(disposable)
    }

    private fun searchProjects(offset: Int) {
        view.showLoading()

        val filterItems = HashMap<String, String>()
        filterItems["easy_query_q"] = view.searchText()

        if (isRefresh && !isLoadMore) {
            view.showLoading()
        }

        filterItems["offset"] = offset.toString()
        filterItems["limit"] = LIMIT_ITEM.toString()

        val disposable = api.getProjects(filterItems)
            .subscribe({
                view.hideLoading()
                isLoadedResult = true

                if (it.projects.isNullOrEmpty()) {
                    view.showEmptyList()
                } else {
                    val searchResult = it.projects?.map { SearchEntity(1, it) } ?: ArrayList()

                    if (isRefresh) {
                        view.showSearchResult(searchResult)
                    } else {
                        view.showSearchResultLoadMore(searchResult)
                    }

                    mTotalCountItems = it.totalCount ?: 0
                    mCurrentCounter += searchResult.size
                }
            }, {
                isLoadedResult = true

                if (mCurrentCounter > 0) {
                    view.hideLoading()
                    view.showLoadMoreFail()
                } else {
                    searchByQuery(0)
                }
            })
        addSubscription(disposable)
    }

    /**
     * On success, shows the single issue and ends paging. On failure, runs the general search for
     * the same number at the current offset.
     */
    private fun checkIssue(query: String) {
        view.showLoading()

        isLoadedResult = false

        val disposable = api.getIssueDetail(query)
            .subscribe({
                isLoadedResult = true

                view.showSearchResult(arrayListOf(SearchEntity(0, it.issue)))
                view.showLoadMoreEndData()
                view.hideLoading()
            }, {
                isLoadedResult = true
                searchByQuery(mCurrentCounter)
            })
        addSubscription(disposable)
    }

    /**
     * A null filter array counts as no filter, so the general search is used.
     */
    private fun isIssueSearch() = view.filters()?.contains("issues") == true

    private fun isProjectSearch() = view.filters()?.contains("projects") == true

}
