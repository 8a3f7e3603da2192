/*
 * Fills one issues widget's RemoteViews with today's spent time, the current account's name and
 * avatar, and the issue list adapter, then pushes them to AppWidgetManager. Building an instance
 * starts a presenter refresh right away, and the presenter drives everything else through the
 * IWidget callbacks. A spent-time result follows updateSpentTime, then refreshWidgetView, then
 * updateIssuesList and updateAvatar, then the push, and finally a delayed list-data notification.
 * An appWidgetId of -1 means every placed instance of componentName rather than a single widget.
 */
package com.welvetia.redmine.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.presenter.WidgetPresenter
import com.welvetia.redmine.widget.utils.CircleTransform
import com.squareup.picasso.Picasso
import java.text.DecimalFormat

class WidgetDataManager(private val remoteViews: RemoteViews,
                        private val context: Context,
                        private val componentName: ComponentName,
                        private val appWidgetId: Int) : WidgetPresenter.IWidget {
    /**
     * Assigned in init, which also starts the first refresh.
     */
    private val mPresenter: WidgetPresenter

    init {
        mPresenter = WidgetPresenter(this)
        // The refresh starts as part of construction, so a caller only needs to create the object.
        mPresenter.onRefresh()
    }

    override fun showLoading() {
        // These changes stay local to remoteViews until a later updateAppWidget call pushes them.
        remoteViews.setViewVisibility(R.id.btn_widget_update, View.GONE)
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE)
    }

    override fun hideLoading() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        remoteViews.setViewVisibility(R.id.btn_widget_update, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.progress, View.GONE)
        // -1 updates every instance of the provider; any other value updates only that widget.
        if (appWidgetId == -1) {
            appWidgetManager.updateAppWidget(componentName, remoteViews)
        } else {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
    }

    /**
     * This and the empty error callbacks below leave the widget unchanged.
     */
    override fun showError(error: String) {}

    override fun showTodaySpentTime(time: Double) {
        updateSpentTime(time)
    }

    /**
     * Marks the user logged out, clears the cached widget issues JSON and shows a toast, then
     * redraws with 0.0, which hides the today line.
     */
    override fun errorUnauthorized() {
        App.preference.logined = false
        App.preference.widgetIssuesJson = null
        Utils.showToast(context, R.string.error_authentication)
        updateSpentTime(0.0)
    }

    override fun errorBadRequest() {}
    override fun errorForbidden() {}
    override fun errorNotFound() {}
    override fun errorInternalServer() {}
    override fun noInternetConnection() {}
    override fun showIssuesJson(json: String) {}
    override fun showEmptyList() {}

    private fun updateIssuesList() {
        val intent = Intent(context, WidgetService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Putting the intent's own URI into its data makes intents for different widget ids
        // compare as different, because extras alone are ignored in that comparison.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        remoteViews.setRemoteAdapter(R.id.listViewWidget, intent)
        updateAvatar()
    }

    private fun updateAvatar() {
        val account = AccountManager.getCurrent()
        if (account != null) {
            remoteViews.setViewVisibility(R.id.user_name, View.VISIBLE)
            remoteViews.setTextViewText(R.id.user_name, account.name)
            // When no avatar URL exists the avatar view is hidden instead of left showing an old
            // image.
            if (AccountManager.avatarUrl(account) != null) {
                remoteViews.setViewVisibility(com.welvetia.project.R.id.avatar, View.VISIBLE)
                // Picasso loads in the background and applies the circular bitmap to every id from
                // widgetIds once it arrives.
                Picasso.get().load(AccountManager.avatarUrl(account)).noFade().transform(CircleTransform()).into(remoteViews, com.welvetia.project.R.id.avatar, widgetIds())
            } else {
                remoteViews.setViewVisibility(com.welvetia.project.R.id.avatar, View.GONE)
            }
        } else {
            remoteViews.setViewVisibility(R.id.user_name, View.GONE)
            remoteViews.setViewVisibility(com.welvetia.project.R.id.avatar, View.GONE)
        }
    }

    private fun updateSpentTime(time: Double) {
        Log.i(TAG, "Spent time today = $time")
        // Only an exact 0.0 hides the line; 1.5 shows the profile_today text, ": ", "1.50", a
        // space and the profile_hour text.
        if (time != 0.0) {
            // "#0.00" always shows two decimals and at least one integer digit: 0.256 becomes
            // "0.26" and 12 becomes "12.00".
            val df: DecimalFormat = DecimalFormat("#0.00")
            remoteViews.setViewVisibility(R.id.today, View.VISIBLE)
            remoteViews.setTextViewText(R.id.today, context.getString(R.string.profile_today)
                    + ": " + df.format(time) + " " + context.getString(R.string.profile_hour))
        } else {
            remoteViews.setViewVisibility(R.id.today, View.GONE)
        }
        refreshWidgetView()
    }

    private fun refreshWidgetView() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Sets the list adapter and avatar on remoteViews before they are pushed below.
        updateIssuesList()
        remoteViews.setViewVisibility(R.id.btn_widget_update, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.progress, View.GONE)
        if (appWidgetId == -1) {
            appWidgetManager.updateAppWidget(componentName, remoteViews)
        } else {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
        // Waits 250 ms after pushing the views before telling the list to reload its data, using
        // the Handler of the calling thread's looper.
        Handler().postDelayed({
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds(), R.id.listViewWidget)
        }, 250)
    }

    private fun widgetIds(): IntArray {
        return if (appWidgetId == -1) {
            // With the -1 marker, all widget ids currently placed for componentName are returned.
            AppWidgetManager.getInstance(context).getAppWidgetIds(componentName)
        } else {
            intArrayOf(appWidgetId)
        }
    }

    companion object {
        private const val TAG = "TodaySpentTime"
    }
}
