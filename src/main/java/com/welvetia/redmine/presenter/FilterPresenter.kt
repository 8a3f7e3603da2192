/*
 * Fetches up to LIMIT_ITEM (100) saved custom queries in one request and shows them or an empty
 * state, wrapping the request in showLoading and hideLoading.
 */
package com.welvetia.redmine.presenter

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.issues.CustomQuery
import com.welvetia.redmine.view.BaseView
import io.reactivex.functions.Consumer

class FilterPresenter(private val view: IFilter) : BasePresenter() {

    fun onRefreshData() {
        fetchAllQueries()
    }

    private fun fetchAllQueries() {
        view.showLoading()
        val options = hashMapOf<String, String>().apply {
            put("limit", LIMIT_ITEM.toString())
        }
        addSubscription(api.getCustomQueries(options).subscribe(Consumer {
            view.hideLoading()
            // The response can carry its list in either field: queries wins when non-empty,
            // otherwise easeQueries is used; for example queries = [] and easeQueries = [q1] shows
            // [q1], and both empty or null shows the empty state.
            val queries = if (!it.queries.isNullOrEmpty()) {
                it.queries
            } else {
                it.easeQueries
            }
            if (queries.isNullOrEmpty()) {
                view.showEmptyList()
            } else {
                view.showQueries(queries)
            }
        }, Consumer {
            // The loading indicator is hidden after the error is routed, so it does not stay up on
            // failure.
            ErrorRouteHelper.route(view, it)
            view.hideLoading()
        }))
    }

    interface IFilter : BaseView {
        fun showLoading()
        fun hideLoading()
        fun showQueries(list: List<CustomQuery>)
        fun showEmptyList()
    }

    companion object {
        private const val TAG = "FilterPresenter"
        private const val LIMIT_ITEM = 100
    }
}
