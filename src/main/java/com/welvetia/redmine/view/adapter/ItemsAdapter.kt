package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R

/**
 * Shows one text per row (the values of a list custom field).
 */
class ItemsAdapter(layoutId: Int, items: List<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(layoutId, items.toMutableList()) {

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.title, item)
    }
}
