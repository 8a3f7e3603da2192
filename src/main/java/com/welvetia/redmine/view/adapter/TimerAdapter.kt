/*
 * Binds each stored timer entry into a draggable list row showing project, issue, elapsed time and
 * a play or pause button. The button's look comes from TimerManager's running state for that
 * entry. Taps on the button reach the screen's child click listener, which decides what starting
 * or stopping means.
 */
package com.welvetia.redmine.view.adapter

import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.domain.db.manager.TimerManager
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.colorAttr

/**
 * The incoming list is copied with toMutableList, so dragging rows reorders only the adapter's own
 * list.
 */
class TimerAdapter(data: List<TimerIssue>) :
    BaseQuickAdapter<TimerIssue, BaseViewHolder>(
        R.layout.item_list_timer,
        data.toMutableList()
    ),
    DraggableModule {

    init {
        addChildClickViewIds(R.id.timer_action)
    }

    override fun convert(helper: BaseViewHolder, item: TimerIssue) {
        val default = context.getString(R.string.timer_no_description)
        helper.setText(R.id.project, item.project ?: default)
        helper.setText(R.id.issues, item.issue ?: default)
        helper.setText(R.id.timer, Utils.timeFormatted(context, item.time))

        // Rows are recycled, so the id view is shown again first; without this, a row hidden for a
        // timer with no ids would stay hidden when reused.
        helper.setGone(R.id.issue_id, false)
        when {
            // The issue id wins over the project id; with issueId 42 and projectId 5 the row shows
            // "#42".
            item.issueId != null -> helper.setText(R.id.issue_id, "#${item.issueId}")
            item.projectId != null -> helper.setText(R.id.issue_id, "#${item.projectId}")
            else -> helper.setGone(R.id.issue_id, true)
        }

        val actionView = helper.getView<ImageButton>(R.id.timer_action)
        // Running state is looked up by item.id rather than read from the item, so only a rebind
        // refreshes the icon, tint and time group.
        val running = TimerManager.isRunning(item.id)
        if (running) {
            helper.setImageResource(R.id.timer_action, R.drawable.ic_pause)
            actionView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
        } else {
            helper.setImageResource(R.id.timer_action, R.drawable.ic_play)
            actionView.setColorFilter(context.colorAttr(R.attr.textPrimaryColor))
        }
        helper.setVisible(R.id.group_time, !running)
    }
}
