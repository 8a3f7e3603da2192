package com.welvetia.redmine.view.adapter.issue

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.History
import com.welvetia.redmine.view.custom.RedmineHtmlTextView

/**
 * One change of an issue: who, when, the changed properties (HTML) and the note, if any.
 */
class IssuesHistoryAdapter(data: ArrayList<History>) :
    BaseQuickAdapter<History, BaseViewHolder>(R.layout.item_list_issue_history, data) {

    override fun convert(holder: BaseViewHolder, item: History) {
        holder.setText(R.id.name, item.user?.name)
        // HistoryMapper has already written the date as relative text.
        holder.setText(R.id.date, item.createdOn)
        holder.getView<RedmineHtmlTextView>(R.id.info).setHtml(item.info ?: "")
        holder.getView<RedmineHtmlTextView>(R.id.notes).setHtml(item.notes ?: "")
        holder.setGone(R.id.notes, item.notes.isNullOrEmpty())
    }
}
