/*
 * Lists issue priorities, and each row shows the priority name beside a colored circle drawn from
 * the priority's color.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.view.custom.color.ColorCircleDrawable

/**
 * Adapter to display priorities with their colors
 */
class PriorityColorAdapter(data: List<Priority>) : BaseQuickAdapter<Priority, BaseViewHolder>(
        R.layout.item_list_priority_color, data.toMutableList()
) {

    override fun convert(helper: BaseViewHolder, item: Priority) {
        helper.setText(R.id.title, item.name)
        // A new drawable is built on every bind, so a recycled row always shows the current item's
        // color.
        helper.setImageDrawable(R.id.priority_color, ColorCircleDrawable(item.color))
    }
}
