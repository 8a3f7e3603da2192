/*
 * Shows a date custom field (view type 7) as preformatted text in the shared text layout. No date
 * parsing happens here, and item.data must be a String or the cast throws.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import androidx.media.R
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.domain.vo.IssueDetailEntity

class CustomFieldDateProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int
        get() = 7

    override val layoutId: Int
        get() = com.welvetia.redmine.R.layout.item_issue_detail_type_custom_field_text

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        helper.setText(R.id.title, item.data as String)
    }

}
