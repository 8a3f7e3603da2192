/*
 * Binds an issue search result for row type 0. It casts the entity's data to Issue, fills each
 * text field, and hides fields whose source value is null. The priority label is then tinted with
 * a colour looked up by priority id, falling back to a default. Colours come from the map that
 * SearchAdapter passes in, and a tap opens the issue detail screen.
 */
package com.welvetia.redmine.view.adapter.search.provider

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.project.R
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.vo.SearchEntity
import com.welvetia.redmine.other.extensions.shape
import com.welvetia.redmine.view.activity.IssueDetailActivity

/**
 * The keys are nullable priority ids. An empty map makes every priority use
 * IssuePriorityManager.DEFAULT_COLOR.
 */
class IssueProvider(var colorsPriority: Map<Int?, Int> = HashMap()) : BaseItemProvider<SearchEntity>() {

    override val itemViewType: Int = 0

    override val layoutId: Int = com.welvetia.redmine.R.layout.item_list_issues

    override fun convert(helper: BaseViewHolder, item: SearchEntity) {
        // Entities with viewType 0 must carry an Issue, otherwise this cast throws
        // ClassCastException.
        val issue: Issue = item.data as Issue
        helper.setText(R.id.project, issue.project?.name)
            .setVisible(R.id.project, issue.project != null)
            .setText(R.id.issues, issue.subject)
            .setVisible(R.id.issues, !issue.subject.isNullOrEmpty())
            .setText(com.welvetia.redmine.R.id.done_ratio, issue.doneRatio.toString() + "%")
            .setVisible(com.welvetia.redmine.R.id.done_ratio, issue.project != null)
            .setText(com.welvetia.redmine.R.id.priority, issue.priority?.name)
            .setVisible(com.welvetia.redmine.R.id.priority, issue.priority != null)
            .setText(com.welvetia.redmine.R.id.status, issue.status?.name)
            .setVisible(com.welvetia.redmine.R.id.status, issue.status != null)
            .setText(com.welvetia.redmine.R.id.issue_id, "#".plus(issue.id))
            .setVisible(com.welvetia.redmine.R.id.issue_id, issue.id != null)
            .setText(com.welvetia.redmine.R.id.tracker, issue.tracker?.name)
            .setVisible(com.welvetia.redmine.R.id.tracker, issue.tracker != null)
            .setVisible(com.welvetia.redmine.R.id.favorite, issue.isFavorited ?: false)

        val idPriority: Int? = issue.priority?.idPriority
        // An issue without a priority looks up a null key. For example, priority id 3 with no
        // entry in the map falls back to DEFAULT_COLOR.
        var color: Int = colorsPriority[idPriority] ?: IssuePriorityManager.DEFAULT_COLOR
        val priority = helper.getView<TextView>(com.welvetia.redmine.R.id.priority)
        priority.setTextColor(color)
        // The text and shape() get the same colour, so the label uses one tint throughout.
        priority.shape(color)
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: SearchEntity, position: Int) {
        super.onClick(helper, view, data, position)
        val dto = data.data as Issue
        IssueDetailActivity.start(context, dto.id, dto.subject)
    }
}
