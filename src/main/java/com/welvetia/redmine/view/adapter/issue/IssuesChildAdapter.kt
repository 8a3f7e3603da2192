/*
 * Binds sub-issue rows showing the issue number, the tracker name and the subject.
 */
package com.welvetia.redmine.view.adapter.issue

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.IssueChild

/**
 * One sub-issue: number, tracker and subject.
 */
class IssuesChildAdapter(data: MutableList<IssueChild>) :
    BaseQuickAdapter<IssueChild, BaseViewHolder>(R.layout.item_list_issue_child, data) {

    override fun convert(holder: BaseViewHolder, item: IssueChild) {
        // The id gets a "#" prefix, so id 42 shows as "#42".
        holder.setText(R.id.issue_id, "#${item.id}")
        holder.setText(R.id.tracker, item.tracker?.name)
        holder.setText(R.id.title, item.subject)
    }
}
