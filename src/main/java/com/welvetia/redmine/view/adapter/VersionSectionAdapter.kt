/*
 * Renders versions grouped under section headers. Header items show their section title. Other
 * items show the version name, struck through when the version is closed. LoadMoreModule lets the
 * list request further pages.
 */
package com.welvetia.redmine.view.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.VersionSection

class VersionSectionAdapter(data: List<VersionSection>) :
    BaseSectionQuickAdapter<VersionSection, BaseViewHolder>(
        R.layout.list_section_time_action,
        R.layout.item_list_version,
        data.toMutableList()
    ),
    LoadMoreModule {

    override fun convertHeader(helper: BaseViewHolder, item: VersionSection) {
        helper.setText(R.id.section_title, item.header)
    }

    override fun convert(helper: BaseViewHolder, item: VersionSection) {
        val view = helper.getView<TextView>(R.id.title)
        view.text = item.version?.name
        // Both branches are required because views are recycled: a row struck through for a closed
        // version must lose the bit when reused for an open one, while other paint flags are kept.
        view.paintFlags = if (item.isClosed) {
            (0x01 shl 4) or view.paintFlags      // adds strike through
        } else {
            view.paintFlags and (0x01 shl 4).inv() // removes strike through
        }
    }
}
