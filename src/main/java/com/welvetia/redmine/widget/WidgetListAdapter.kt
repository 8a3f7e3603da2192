/*
 * Supplies the rows for a home-screen widget's issue list. onDataSetChanged reloads the priority
 * color map and parses the issue list that the app stores as JSON in its preferences. getCount and
 * getViewAt then read only that cached list. Each row uses a layout chosen by theme and carries
 * the issue id in its click fill-in intent.
 */
package com.welvetia.redmine.widget

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.IssuesDto
import com.welvetia.redmine.other.ThemeUtils
import com.welvetia.redmine.other.Utils
import com.google.gson.Gson

/**
 * The colors passed in are replaced on every onDataSetChanged, so the constructor value only
 * matters until the first refresh; the intent parameter is never read.
 */
class WidgetListAdapter(private val context: Context?, intent: Intent, private var colors: Map<Int, Int>) : RemoteViewsService.RemoteViewsFactory {
    private var mIssues: List<Issue> = mutableListOf()

    companion object {
        const val LOG = "WidgetListAdapter"
    }

    override fun onCreate() {
        Log.i(LOG, "onCreate")
    }

    override fun onDataSetChanged() {
        Log.i(LOG, "onDataSetChanged")
        colors = IssuePriorityManager.getColorMap()
        // The list is reset first, so a missing preference leaves an empty list rather than the
        // previous rows.
        mIssues = mutableListOf()

        val gson = Gson()
        val widgetIssuesJson = App.preference.widgetIssuesJson
        if (widgetIssuesJson != null) {
            val issuesDto = gson.fromJson(widgetIssuesJson, IssuesDto::class.java)
            // Destructuring takes the first component of IssuesDto, and that list becomes the
            // rows.
            val (list) = issuesDto
            mIssues = list!!
        }
        Log.i(LOG, "Issues size = ${mIssues.size}")
    }

    override fun onDestroy() {}

    override fun getCount(): Int = mIssues.size

    override fun getViewAt(position: Int): RemoteViews {
        Log.i(LOG, "getViewAt")
        return when {
            // Theme 0 and any unknown theme value give the light row, and 1 gives the dark one; at
            // SDK 21 and below the light row is always used.
            Build.VERSION.SDK_INT > 21 -> when (ThemeUtils.currentTheme) {
                0 -> RemoteViews(context?.packageName, R.layout.widget_item_list_issue_light)
                1 -> RemoteViews(context?.packageName, R.layout.widget_item_list_issue_dark)
                else -> RemoteViews(context?.packageName, R.layout.widget_item_list_issue_light)
            }
            else -> RemoteViews(context?.packageName, R.layout.widget_item_list_issue_light)
        }.also { rv ->
            if (count > position) {
                with(mIssues[position]) {
                    rv.setTextViewText(R.id.issues, subject)
                    rv.setTextViewText(R.id.project, project?.name)
                    rv.setTextViewText(R.id.priority, this.priority?.name)
                    rv.setTextViewText(R.id.done, "$doneRatio%")
                    // A null priority, or a priority id missing from the map, falls back to
                    // DEFAULT_COLOR. The same color tints the badge text directly and the badge
                    // background through getBadgeBackground.
                    val color = colors[this.priority?.idPriority] ?: IssuePriorityManager.DEFAULT_COLOR

                    rv.setInt(R.id.priority, "setBackgroundColor", Utils.getBadgeBackground(color))
                    rv.setTextColor(R.id.priority, color)
                    rv.setViewPadding(R.id.priority, 20, 0, 20, 0)

                    // Only the issue id goes in the fill-in intent; Android merges it with the
                    // list's pending intent template when the row is tapped.
                    rv.setOnClickFillInIntent(R.id.list_item, Intent().apply {
                        putExtra("bundle_issue_id", id)
                    })
                }
            }
        }
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
