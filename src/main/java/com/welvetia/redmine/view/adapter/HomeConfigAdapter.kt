/*
 * Binds home menu entries into a draggable list, resolving each item's title as a string resource
 * through the context and showing its icon resource.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.HomeMenuItem

class HomeConfigAdapter(data: List<HomeMenuItem>) :
    BaseQuickAdapter<HomeMenuItem, BaseViewHolder>(R.layout.item_list_home_config, data.toMutableList()),
    DraggableModule {

    override fun convert(helper: BaseViewHolder, item: HomeMenuItem) {
        helper.setText(androidx.media.R.id.title, context.getString(item.title))
        helper.setImageResource(R.id.icon, item.icon)
    }

}
