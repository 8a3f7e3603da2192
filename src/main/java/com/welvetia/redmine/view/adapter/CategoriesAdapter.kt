/*
 * Binds issue categories to rows, each with a name, an optional assignee and edit and delete icons
 * that report through the child click listener.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.IssueCategory

/**
 * One issue category: name, assignee, and the edit and delete controls.
 */
class CategoriesAdapter(data: ArrayList<IssueCategory>) :
    BaseQuickAdapter<IssueCategory, BaseViewHolder>(R.layout.item_list_category, data) {

    init {
        // Without this registration, taps on these icons would not reach
        // setOnItemChildClickListener.
        addChildClickViewIds(R.id.img_edit, R.id.img_delete)
    }

    override fun convert(holder: BaseViewHolder, item: IssueCategory) {
        holder.setText(R.id.title, item.name)
        holder.setText(R.id.assign_to, item.assignedTo?.name)
        // A category with no assignee hides the line rather than showing it empty.
        holder.setGone(R.id.assign_to, item.assignedTo == null)
    }
}
