/*
 * Loads every project that has issue tracking enabled, one page after another, into one list and
 * shows it once the server's total is reached. Closed projects are hidden unless a preference
 * allows them. onCreate starts that load through onRefreshData. A refresh swaps in a new list
 * object, and each page callback compares the list it started with to the current one, so
 * responses from a superseded load are dropped. A separate search path builds a short list from
 * search results.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle

import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.view.BaseView

class ProjectsPresenter(private val view: IProjects) : BasePresenter() {

    interface IProjects : BaseView {
        fun showLoading()
        fun showProjects(projects: List<Project>)
        fun showProjectsLoadMore(list: List<Project>)
        fun showEmptyList()
        fun hideLoading()
        fun showLoadMoreEndData()
        fun showLoadMoreFail()
        fun getFilterItems(): List<Pair<String, String>>
    }

    /**
     * Results from every page are appended here. Refresh starts a new list.
     */
    private var projects = mutableListOf<Project>()

    override fun onCreate(savedInstanceState: Bundle?) {
        onRefreshData()
    }

    fun onRefreshData() {
        // A new instance is used rather than clear(), so callbacks of an earlier load see target
        // !== projects and return.
        projects = mutableListOf()
        fetchAllProjects()
    }

    fun onLoadMoreData() {
    }

    private fun fetchAllProjects(offset: Int = 0) {
        view.showLoading()
        val params = HashMap<String, String>()
        if (!view.getFilterItems().isEmpty()) params["set_filter"] = "1"

        // Filter pairs are copied as query parameters. The fixed parameters set afterwards
        // overwrite any filter pair with the same key.
        view.getFilterItems().forEach { pair -> params[pair.first] = pair.second }
        params["has_enabled_modules"] = "issue_tracking"
        params["offset"] = offset.toString()
        params["limit"] = LIMIT_ITEM.toString()
        val target = projects
        val subscription = api.getProjects(params)
                .subscribe({ dto ->
                    if (target !== projects) return@subscribe
                    val list = dto.projects ?: mutableListOf()
                    val count: Int = dto.totalCount ?: 0
                    projects.addAll(list)
                    // Keeps paging until all projects reported by the server are loaded
                    when {
                        projects.isEmpty() -> view.showEmptyList()
                        // The offset advances by the limit the server reports. With count 250 and
                        // limit 100, the list reaches sizes 100, 200 and then 250, which is no
                        // longer less than count, so it is shown.
                        projects.size < count -> fetchAllProjects(offset + (dto.limit ?: 0))
                        else -> {
                            view.hideLoading()
                            view.showProjects(filteredList(projects))
                        }
                    }
                }, { ex -> if (target === projects) { ErrorRouteHelper.route(view, ex); view.hideLoading() } })
        addSubscription(subscription)
    }

    /**
     * Removes projects with status 5 unless the showHideProject preference is true; otherwise the
     * same list object is returned.
     */
    private fun filteredList(projects: MutableList<Project>): MutableList<Project> = if (!App.preference.showHideProject()) {
        projects.filterNot { it.status == PROJECT_STATUS_CLOSED }.toMutableList()
    } else projects

    fun getSearchProjects(text: String?) {
        if (text == null) return
        val params = HashMap<String, String>()
        // The predicate trims characters with code 32 or lower from both ends, so "  ab " becomes
        // "ab" (length 2) and no request is sent.
        if (text.trim { it <= ' ' }.length <= 2) return
        params["q"] = text
        params["projects"] = "1"

        view.showLoading()
        params["limit"] = "100"

        val subscription = api.getSearch(params)
                .subscribe({ dto ->
                    view.hideLoading()
                    val list = dto.results
                    if (list.isNullOrEmpty()) {
                        view.showEmptyList()
                    } else {
                        val projects: MutableList<Project> = mutableListOf()
                        list.forEach {
                            // Search results become Project objects carrying only id and title.
                            // They are shown without the closed-project filter and without
                            // touching the paged list.
                            projects.add(Project(it.id, it.title))
                        }
                        view.showProjects(projects)
                    }
                }, { ex -> ErrorRouteHelper.route(view, ex); view.hideLoading() })
        addSubscription(subscription)
    }

    companion object {
        private const val PROJECT_STATUS_CLOSED = 5
        private const val LIMIT_ITEM = 100
    }
}
