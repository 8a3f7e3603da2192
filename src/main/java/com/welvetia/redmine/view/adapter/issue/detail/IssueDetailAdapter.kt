/*
 * Builds the issue detail screen as a multi-type list. Each IssueDetailEntity carries an itemType,
 * getItemType returns it, and the adapter picks the registered provider whose itemViewType
 * matches. Deal and contact custom fields share one private provider class, registered once for
 * each of the two types.
 */
package com.welvetia.redmine.view.adapter.issue.detail

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.crm.contacts.Contact
import com.welvetia.redmine.domain.dto.crm.deals.Deal
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.view.adapter.issue.detail.provider.CommentProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.CustomFieldAttachmentProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.CustomFieldBooleanProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.CustomFieldDateProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.CustomFieldListProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.CustomFieldTextProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.CustomFieldUserProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.CustomFieldVersionProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.FilesProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.InfoProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.RelatedIssueProvider
import com.welvetia.redmine.view.adapter.issue.detail.provider.SectionProvider

/**
 * Rows of the issue detail screen, one provider per row type of IssueDetailEntity.
 */
class IssueDetailAdapter : BaseProviderMultiAdapter<IssueDetailEntity>() {

    /**
     * Each provider is registered under its own itemViewType, so every itemType an entity can
     * carry needs a provider here.
     */
    init {
        addItemProvider(SectionProvider())
        addItemProvider(InfoProvider())
        addItemProvider(FilesProvider())
        addItemProvider(CommentProvider())
        addItemProvider(CustomFieldBooleanProvider())
        addItemProvider(CustomFieldTextProvider())
        addItemProvider(CustomFieldListProvider())
        addItemProvider(CustomFieldDateProvider())
        addItemProvider(CustomFieldUserProvider())
        addItemProvider(CustomFieldVersionProvider())
        addItemProvider(CustomFieldAttachmentProvider())
        // The same class is registered twice with different view types, so deal and contact fields
        // render the same way.
        addItemProvider(CrmFieldProvider(IssueDetailEntity.TYPE_CUSTOM_FIELD_DEAL))
        addItemProvider(CrmFieldProvider(IssueDetailEntity.TYPE_CUSTOM_FIELD_CONTACT))
        addItemProvider(RelatedIssueProvider())
    }

    /**
     * The row type comes from the entity, not from its position.
     */
    override fun getItemType(data: List<IssueDetailEntity>, position: Int): Int = data[position].itemType

    /**
     * A deal, contact or company custom field: the loaded records (a deal with its price and status), else the raw value.
     */
    private class CrmFieldProvider(override val itemViewType: Int) : BaseItemProvider<IssueDetailEntity>() {

        /**
         * Reuses the text custom field layout, which supplies R.id.title.
         */
        override val layoutId: Int = R.layout.item_issue_detail_type_custom_field_text

        override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
            // The value may be a list or a single object. A null value becomes an empty list,
            // which shows empty text.
            val values = (item.data as? List<*>) ?: listOfNotNull(item.data)
            // Values are joined with ", ". A deal named "A" with price 100, currency "EUR" and
            // status "Won" shows "A · 100 EUR · Won". A price with no currency shows just "100",
            // because the trim removes the trailing space.
            helper.setText(R.id.title, values.joinToString(", ") {
                when (it) {
                    is Deal -> listOfNotNull(it.name, it.price?.let { price -> "$price ${it.currency ?: ""}".trim() }, it.status?.name)
                        .joinToString(" · ")
                    is Contact -> it.name ?: ""
                    else -> it.toString()
                }
            })
        }
    }
}
