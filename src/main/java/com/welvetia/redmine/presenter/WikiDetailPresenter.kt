/*
 * Shows, creates or updates one wiki page for an IWikiDetail view. In create mode onCreate only
 * blanks the title; otherwise it fetches the page named by wikiPage() within projectIdentifier(),
 * and onRefresh repeats that fetch. createOrUpdateWikiPage posts the view's text under a given
 * name through one call that serves both cases. Each request shows loading, hides it on either
 * outcome, routes failures and registers its disposable.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.wiki.WikiPage
import com.welvetia.redmine.view.BaseView

class WikiDetailPresenter(private val mView: IWikiDetail) : BasePresenter() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Create mode has no existing page to load, so no request is made.
        if (mView.isModeCreate()) {
            mView.showTitle("")
        } else {
            fetchWikiDetail()
        }
    }

    fun onRefresh() {
        fetchWikiDetail()
    }

    private fun fetchWikiDetail() {
        mView.showLoading()
        val projectIdentifier = mView.projectIdentifier()
        val wikiPage = mView.wikiPage()
        val disposable = api.getWikiDetail(wikiPage, projectIdentifier)
            .subscribe({
                mView.hideLoading()
                mView.showWikiDetail(it.wikiPage)
                // The title comes from the returned page, so it is null when the response carries
                // no page.
                mView.showTitle(it.wikiPage?.title)
            }, {
                mView.hideLoading()
                ErrorRouteHelper.route(mView as BaseView, it)
            })
        addSubscription(disposable)
    }

    fun createOrUpdateWikiPage(name: String) {
        mView.showLoading()
        val projectIdentifier = mView.projectIdentifier()
        val dataMap = HashMap<String, String>()
        dataMap["wiki_page[text]"] = mView.wikiText()!!
        dataMap["wiki_page[page_name]"] = name
        // One call serves both modes, and name is passed both as an argument and as the page_name
        // field.
        val disposable = api.getWikiCreateOrUpdate(name, projectIdentifier, dataMap)
            .subscribe({
                mView.hideLoading()
                mView.showTitle(name)
                // isModeCreate is read when the response arrives and chooses which success message
                // is shown.
                if (mView.isModeCreate()) {
                    mView.showSuccessCreate()
                } else {
                    mView.showSuccessUpdate()
                }
            }, {
                mView.hideLoading()
                ErrorRouteHelper.route(mView as BaseView, it)
            })
        addSubscription(disposable)
    }

    interface IWikiDetail : BaseView {
        fun showLoading()
        fun hideLoading()
        fun showSuccessCreate()
        fun showSuccessUpdate()
        fun showWikiDetail(wiki: WikiPage?)
        fun wikiText(): String?
        fun projectIdentifier(): String
        fun wikiPage(): String
        fun showTitle(title: String?)
        fun isModeCreate(): Boolean
    }

    companion object {
        private const val TAG = "WikiDetailPresenter"
    }
}
