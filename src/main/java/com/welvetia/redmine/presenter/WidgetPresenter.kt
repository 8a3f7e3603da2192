/*
 * Loads the issue list and today's logged hours for a widget view. onRefresh shows loading and
 * calls fetchIssues, which turns the stored WidgetConfiguration into op/v query pairs plus a list
 * of filter field names. On success it caches and shows the raw JSON, then chains
 * fetchTodayTimeStats, whose completion hides loading. If the issue request fails, loading is
 * hidden right away and the time request never runs.
 */
package com.welvetia.redmine.presenter

import android.util.Log

import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.WidgetConfiguration
import com.welvetia.redmine.domain.dto.Entity
import com.welvetia.redmine.domain.dto.ids
import com.welvetia.redmine.other.DateUtils
import com.welvetia.redmine.view.BaseView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class WidgetPresenter(private val mView: IWidget) : BasePresenter() {

    /**
     * This is the entry point for each refresh; the loading indicator started here stays up across
     * both chained requests.
     */
    fun onRefresh() {
        mView.showLoading()
        fetchIssues()
    }

    private fun fetchIssues() {
        val widgetConfig = WidgetConfiguration.config
        val queries = HashMap<String, String>()
        val filter = mutableListOf<String>()
        widgetConfig.projectId?.let { queries["project_id"] = it }
        // Each list adds a filter only when it yields ids, so an empty list leaves no trace in the
        // query or the filter names.
        addFilterParams(widgetConfig.trackerList, queries, filter, "tracker_id")
        addFilterParams(widgetConfig.statusList, queries, filter, "status_id")
        addFilterParams(widgetConfig.priorityList, queries, filter, "priority_id")
        widgetConfig.authorId?.let { addQueryParam(queries, filter, "author_id", it) }
        // The assignee is always filtered, falling back to "me" when the configuration has none.
        addQueryParam(queries, filter, "assigned_to_id", widgetConfig.assignToId ?: "me")
        queries["limit"] = LIMIT_ITEM.toString()
        val disposable = api.getIssuesFilterJson(queries, *filter.toTypedArray())
            .subscribe({
                // The JSON string is stored in preferences before display, and the time stats are
                // requested only after a successful issue load.
                App.preference.widgetIssuesJson = it.toString()
                mView.showIssuesJson(it.toString())
                fetchTodayTimeStats()
            }, {
                mView.hideLoading()
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(mView as BaseView, it)
            })
        addSubscription(disposable)
    }

    private fun fetchTodayTimeStats() {
        val queries = HashMap<String, String>()
        queries["user_id"] = "me"
        queries["limit"] = "20"
        val disposable =
            api.getTimeReport(queries)
                .subscribe({
                    // Sums the hours of today's entries among the up to 20 fetched; with no
                    // entries or a null response the total stays 0.0.
                    var toDaySpentTime = 0.0
                    it?.timeEntries?.forEach { entry ->
                        if (isToday(entry.spentOn)) {
                            toDaySpentTime += entry.hours!!
                        }
                    }
                    mView.showTodaySpentTime(toDaySpentTime)
                    mView.hideLoading()
                }, {
                    ErrorRouteHelper.route(mView as BaseView, it)
                    mView.hideLoading()
                })
        addSubscription(disposable)
    }

    @Suppress("SameParameterValue")
    private fun isToday(date: String?): Boolean {
        val todayDate = Date()
        val calendar = Calendar.getInstance()
        todayDate.time = calendar.timeInMillis
        return try {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val formattedDate = simpleDateFormat.parse(date)
            DateUtils.isToday(formattedDate)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Adds one equality filter for tag over the entities' ids and records tag in filters. For ids
     * [1, 2] and tag "tracker_id", tags becomes "v[tracker_id][]=1&v[tracker_id][]=2", and the
     * value stored under "v[tracker_id][]" is "1&v[tracker_id][]=2", because the +1 also skips the
     * "=".
     */
    private fun addFilterParams(
        list: List<Entity>,
        params: HashMap<String, String>,
        filters: MutableList<String>,
        tag: String
    ) {
        val filterList = list.ids()
        if (filterList.isNullOrEmpty()) {
            Log.i(TAG, "Filter params for $tag is null or empty")
            return
        }
        val queryName = "v[$tag][]"
        filters.add(tag)
        params["op[$tag]"] = "="
        val tags = StringBuilder()
        filterList.forEachIndexed { index, value ->
            tags.append("${queryName}=$value")
            if (index != filterList.lastIndex) {
                tags.append("&")
            }
        }
        // The first "v[tag][]=" prefix is dropped; the rest stays joined with "&"
        params[queryName] = "${tags.substring(queryName.length + 1)}"
    }

    /**
     * Adds a single-value equality filter: key joins the filter names, with matching v and op
     * entries.
     */
    private fun addQueryParam(
        params: HashMap<String, String>,
        filters: MutableList<String>,
        key: String,
        value: String
    ) {
        filters.add(key)
        params["v[$key][]"] = value
        params["op[$key]"] = "="
    }

    interface IWidget: BaseView {
        fun showLoading()
        fun hideLoading()
        fun showEmptyList()
        fun showTodaySpentTime(hours: Double)
        fun showIssuesJson(json: String)
    }

    companion object {
        private const val TAG = "WidgetPresenter"
        private const val LIMIT_ITEM = 50
    }
}
