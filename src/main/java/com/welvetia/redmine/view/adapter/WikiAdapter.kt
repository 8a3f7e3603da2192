/*
 * Lists wiki pages, each with its title, version number and a timestamp.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.wiki.WikiPage
import com.welvetia.redmine.other.extensions.dateFormatted

class WikiAdapter(data: List<WikiPage>) :
    BaseQuickAdapter<WikiPage, BaseViewHolder>(
        R.layout.item_list_wiki,
        data.toMutableList()
    ) {

    override fun convert(helper: BaseViewHolder, item: WikiPage) {
        helper.setText(R.id.title, item.title)
        helper.setText(R.id.wiki_version, item.version.toString())
        helper.setText(
            R.id.date,
            (item.updatedOn ?: item.createdOn).dateFormatted("dd.MM.yy HH:mm")
        )
    }
}
