/*
 * Shows issues grouped under section headers; header items show only their title. Issue rows show
 * project, subject, progress, priority, status, id and tracker. The priority text and its
 * background shape are coloured from colorsPriority by priority id, falling back to
 * IssuePriorityManager.DEFAULT_COLOR. The adapter starts with an empty list, so data must be
 * supplied later; it supports load more and dragging.
 */
package com.welvetia.redmine.view.adapter.issue

import android.widget.TextView
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.other.extensions.shape

class IssuesSectionAdapter :
    BaseSectionQuickAdapter<IssueSection, BaseViewHolder>(
        R.layout.list_section_issue,
        R.layout.item_list_issues,
        ArrayList()
    ),
    LoadMoreModule,
    DraggableModule {

    /**
     * Maps a priority id to a colour int; changes affect only rows bound afterwards.
     */
    var colorsPriority: MutableMap<Int, Int> = HashMap()

    override fun convertHeader(helper: BaseViewHolder, item: IssueSection) {
        helper.setText(R.id.section_title, item.header)
    }

    override fun convert(holder: BaseViewHolder, item: IssueSection) {
        item.issue?.let { issue ->
            holder.setText(R.id.project, issue.project?.name)
            holder.setText(R.id.issues, issue.subject)
            holder.setText(R.id.done_ratio, "${issue.doneRatio}%")
            holder.setText(R.id.priority, issue.priority?.name)
            holder.setText(R.id.status, issue.status?.name)
            holder.setText(R.id.issue_id, "#${issue.id}")
            // Visibility is set on every bind, so a recycled row hides the tracker whenever the
            // current issue's tracker name is null or empty.
            holder.setVisible(R.id.tracker, !issue.tracker?.name.isNullOrEmpty())
            holder.setText(R.id.tracker, issue.tracker?.name)
            val color =
                colorsPriority[issue.priority?.idPriority] ?: IssuePriorityManager.DEFAULT_COLOR
            val priorityView = holder.getView<TextView>(R.id.priority)
            priorityView.setTextColor(color)
            priorityView.shape(color)
        }
    }
}
