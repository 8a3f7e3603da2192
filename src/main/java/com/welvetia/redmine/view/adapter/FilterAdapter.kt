/*
 * Lists saved filters by name; registering the delete icon as a child click view routes taps on it
 * to the adapter's child click listener.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.Filter

class FilterAdapter(data: List<Filter>) :
    BaseQuickAdapter<Filter, BaseViewHolder>(R.layout.item_list_filter, data.toMutableList()) {

    init {
        addChildClickViewIds(R.id.img_delete)
    }

    override fun convert(helper: BaseViewHolder, item: Filter) {
        helper.setText(androidx.media.R.id.title, item.filterName)
    }

}
