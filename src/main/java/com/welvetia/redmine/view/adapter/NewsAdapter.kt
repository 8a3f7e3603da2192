/*
 * Fills news rows with the title, description, author name and a relative creation date, and
 * LoadMoreModule gives the list a load-more footer.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.news.News
import com.welvetia.redmine.other.extensions.dateRelative

/**
 * Adapter to display news
 */
class NewsAdapter(data: List<News>) : BaseQuickAdapter<News, BaseViewHolder>(
        R.layout.item_list_news, data.toMutableList()
),LoadMoreModule {

    override fun convert(helper: BaseViewHolder, item: News) {
        helper.setText(R.id.title, item.title)
        helper.setText(R.id.description, item.description)
        helper.setText(R.id.author, item.author?.name)
        // createdOn is parsed with a pattern in which Z is a quoted literal, and a null date sets
        // null text.
        helper.setText(R.id.date, item.createdOn?.dateRelative("yyyy-MM-dd'T'HH:mm:ss'Z'", 60000L))
    }
}
