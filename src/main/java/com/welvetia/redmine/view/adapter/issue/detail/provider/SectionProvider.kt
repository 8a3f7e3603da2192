/*
 * Fills section header rows, view type 0, by showing the entity's data as text in the title view.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.IssueDetailEntity

class SectionProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int = 0
    override val layoutId: Int = R.layout.item_issue_detail_type_section

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        // toString is used on any data type, so null data appears as "null".
        helper.setText(R.id.title, item.data.toString())
    }
}
