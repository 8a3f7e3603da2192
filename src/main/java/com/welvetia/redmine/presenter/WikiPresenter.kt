/*
 * Loads the wiki pages of the view's project as soon as the presenter is created, and again on
 * onRefresh. Loading is shown before the request and hidden on success or failure. Failures go to
 * ErrorRouteHelper, and the disposable is registered with addSubscription.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.wiki.WikiPage
import com.welvetia.redmine.view.BaseView

class WikiPresenter(private val mView: IWiki) : BasePresenter() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onRefresh()
    }

    fun onRefresh() {
        fetchWikiList()
    }

    private fun fetchWikiList() {
        mView.showLoading()
        val projectIdentifier = mView.projectIdentifier()
        val disposable = api.getWikiListFromProject(projectIdentifier)
            .subscribe({
                mView.hideLoading()
                // A null or empty page list is reported through errorNotFound instead of showing
                // an empty list.
                if (it.wikiPages.isNullOrEmpty()) {
                    mView.errorNotFound()
                } else {
                    mView.showWikiList(it.wikiPages!!)
                }
            }, {
                mView.hideLoading()
                ErrorRouteHelper.route(mView as BaseView, it)
            })
        addSubscription(disposable)
    }

    interface IWiki : BaseView {
        fun showLoading()
        fun hideLoading()
        fun showWikiList(data: List<WikiPage>)
        fun projectIdentifier(): String
    }

    companion object {
        private const val TAG = "WikiPresenter"
    }
}
