/*
 * Shows a multi-value list custom field (view type 6) as a vertical list nested inside the row.
 * convert turns item.data into strings with items, and initList binds them to a new ItemsAdapter
 * on the inner RecyclerView.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.view.adapter.ItemsAdapter

class CustomFieldListProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int
        get() = 6

    override val layoutId: Int
        get() = R.layout.item_list_inner_recycer_view

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        initList(helper, items(item.data))
    }

    private fun initList(helper: BaseViewHolder, items: List<String>) {
        val adapter = ItemsAdapter(R.layout.item_issue_detail_type_custom_field_list, items)
        val recyclerView = helper.getView<RecyclerView>(R.id.recycler_view)
        // A new layout manager and adapter are set on every bind, so a recycled row shows only
        // this item's values.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
    }

    private fun items(data: Any?): List<String> {
        val items = arrayListOf<String>()
        // A single String becomes a one-element list, and any other type, including null, gives an
        // empty list.
        if (data is String) {
            items.add(data)
        } else if (data is List<*>) {
            items.addAll(data as List<String>)
        }
        return items
    }

}
