/*
 * Receives the system's app widget broadcasts for the issues widget, builds its layout in the
 * light or dark theme, and wires its click actions. Filling the views with data is left to a
 * WidgetDataManager created per update. onUpdate rebuilds each given widget id separately, while
 * onReceive also handles the refresh-button broadcast by rebuilding all instances with -1, and
 * handles list-row clicks by opening the chosen issue. The other lifecycle callbacks only log.
 */
package com.welvetia.redmine.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import com.welvetia.redmine.R
import com.welvetia.redmine.other.ThemeUtils
import com.welvetia.redmine.view.activity.IssueDetailActivity
import com.welvetia.redmine.view.activity.LoginActivity
import com.welvetia.redmine.widget.config.WidgetConfigureActivity

class WidgetIssues : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.i(LOG, "onUpdate")
        // Each id gets its own RemoteViews and WidgetDataManager.
        for (appWidgetId in appWidgetIds) {
            updateAll(context, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Log.i(LOG, "onDeleted")
    }

    override fun onEnabled(context: Context) {
        Log.i(LOG, "onEnabled")
    }

    override fun onDisabled(context: Context) {
        Log.i(LOG, "onDisabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class still dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks before the custom handling below.
        super.onReceive(context, intent)
        Log.i(LOG, "onReceive")
        val appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, WidgetIssues::class.java))
        // When no instance of this widget is placed, custom actions are ignored.
        if (appWidgetIds.isEmpty()) {
            return
        }
        if (intent.action != null) {
            Log.i(LOG, "Action = " + intent.action)
            // The update action rebuilds every instance through the -1 marker; a list click reads
            // bundle_issue_id, which defaults to -1 when absent.
            when (intent.action) {
                AppWidgetManager.ACTION_APPWIDGET_UPDATE -> updateAll(context, -1)
                "com.welvetia.redmine.widget.action.CLICK_LIST" -> openIssue(context, intent.getIntExtra("bundle_issue_id", -1))
                else -> {}
            }
        }
    }

    private fun updateAll(context: Context, appWidgetId: Int) {
        Log.d(LOG, "Update all")
        val remoteViews: RemoteViews
        val theme: Int = ThemeUtils.currentTheme

        // Theme 1 selects the dark layout; 0 and any other value fall back to the light one.
        when (theme) {
            0 -> remoteViews = RemoteViews(context.packageName, R.layout.widget_layout_issues_light)
            1 -> remoteViews = RemoteViews(context.packageName, R.layout.widget_layout_issues_dark)
            else -> remoteViews = RemoteViews(context.packageName, R.layout.widget_layout_issues_light)
        }
        val componentName = ComponentName(context, WidgetIssues::class.java)
        // The instance is not kept; its refresh writes into the same remoteViews that get the
        // click intents below.
        WidgetDataManager(remoteViews, context, componentName, appWidgetId)

        // Click - Application icon
        var intent = Intent(context, LoginActivity::class.java)
        intent.action = "com.welvetia.redmine.widget.action.CLICK_LOGO"
        // Tapping the logo opens LoginActivity.
        var pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        remoteViews.setOnClickPendingIntent(R.id.logo, pendingIntent)

        // Click - Update issues
        intent = Intent(context, WidgetIssues::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // The base class reads EXTRA_APPWIDGET_IDS from this broadcast when passing it to
        // onUpdate.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
        remoteViews.setOnClickPendingIntent(R.id.btn_widget_update, pendingIntent)

        // Click - Open WidgetConfigureActivity
        intent = Intent(context, WidgetConfigureActivity::class.java)
        intent.action = "com.welvetia.redmine.widget.action.CLICK_SETTINGS"
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        remoteViews.setOnClickPendingIntent(R.id.btn_widget_setting, pendingIntent)

        // Click - ListView
        intent = Intent(context, WidgetIssues::class.java)
        intent.action = "com.welvetia.redmine.widget.action.CLICK_LIST"
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
        // Rows of the list merge their own intents into this template, and onReceive expects
        // bundle_issue_id in the resulting broadcast.
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget, pendingIntent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // -1 pushes the layout to every instance; otherwise only to the given widget.
        if (appWidgetId == -1) {
            appWidgetManager.updateAppWidget(componentName, remoteViews)
        } else {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
    }

    private fun openIssue(context: Context, issueId: Int) {
        // -1 means the click carried no issue id, so nothing opens.
        if (issueId != -1) {
            val intent = IssueDetailActivity.createIntent(context, issueId.toString())
            // The activity starts from a broadcast receiver context, which has no task of its own,
            // so it needs a new task.
            intent.run { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            context.startActivity(intent)
        }
    }

    companion object {
        const val LOG = "WidgetIssues"
    }
}
