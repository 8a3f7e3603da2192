/*
 * Shows a boolean custom field (view type 4) as plain text in the shared text layout. item.data
 * must already be a String, because the cast throws otherwise.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import androidx.media.R
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.domain.vo.IssueDetailEntity

class CustomFieldBooleanProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int
        get() = 4

    override val layoutId: Int
        get() = com.welvetia.redmine.R.layout.item_issue_detail_type_custom_field_text

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        helper.setText(R.id.title, item.data as String)
    }

}
