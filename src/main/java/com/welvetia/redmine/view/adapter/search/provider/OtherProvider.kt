/*
 * Binds every search result routed to row type 2. It shows the title, the HTML description, the
 * formatted date and a type tag. The tag text follows the result's Type: open and closed issues
 * share the issue tag, and any type not listed gets the generic tag. The tag colour comes from the
 * enum constant's name.
 */
package com.welvetia.redmine.view.adapter.search.provider

import android.view.View
import android.widget.TextView
import androidx.media.R
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.domain.dto.search.Result
import com.welvetia.redmine.domain.dto.search.Type
import com.welvetia.redmine.domain.vo.SearchEntity
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.other.extensions.shape
import com.welvetia.redmine.other.extensions.toColor
import com.welvetia.redmine.view.custom.RedmineHtmlTextView

class OtherProvider : BaseItemProvider<SearchEntity>() {
    override val itemViewType: Int = 2

    override val layoutId: Int = com.welvetia.redmine.R.layout.item_list_search

    override fun convert(helper: BaseViewHolder, item: SearchEntity) {
        val result = item.data as Result
        helper.setText(R.id.title, result.title)
            .getView<RedmineHtmlTextView>(com.welvetia.redmine.R.id.description).setHtml(result.description ?: "")
        // The pattern gives a two-digit day, month and year, followed by 24-hour hours and
        // minutes.
        helper.setText(com.welvetia.project.R.id.date, result.datetime.dateFormatted("dd.MM.yy HH:mm"))
        when (result.type) {
            Type.ISSUE, Type.ISSUE_CLOSED -> {
                helper.setText(com.welvetia.redmine.R.id.type, com.welvetia.redmine.R.string.search_tag_issue)
            }
            Type.PROJECT -> {
                helper.setText(com.welvetia.redmine.R.id.type, com.welvetia.redmine.R.string.search_tag_project)
            }
            Type.NEWS -> {
                helper.setText(com.welvetia.redmine.R.id.type, com.welvetia.redmine.R.string.search_tag_news)
            }
            Type.WIKI_PAGE -> {
                helper.setText(com.welvetia.redmine.R.id.type, com.welvetia.redmine.R.string.activity_wiki)
            }
            else -> {
                helper.setText(com.welvetia.redmine.R.id.type, com.welvetia.redmine.R.string.search_tag_other)
            }
        }
        // The colour comes from the enum name, not the localized tag text, so it does not change
        // with language. A null type passes null to toColor.
        val color: Int = result.type?.name.toColor()
        val type = helper.getView<TextView>(com.welvetia.redmine.R.id.type)
        type.setTextColor(color)
        type.shape(color)
    }
}
