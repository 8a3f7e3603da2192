package com.welvetia.redmine.widget

import android.content.Intent
import android.widget.RemoteViewsService
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager

/**
 * Feeds the widget's issue list: each bound list gets a WidgetListAdapter over the stored issues.
 */
class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
            WidgetListAdapter(applicationContext, intent, IssuePriorityManager.getColorMap())
}
