package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.Account

/**
 * Rows of the accounts screen: the user's name and the server URL, with a remove button that
 * reaches the child click listener.
 */
class AccountsAdapter(data: List<Account>) :
    BaseQuickAdapter<Account, BaseViewHolder>(R.layout.item_list_account, data.toMutableList()) {

    init {
        addChildClickViewIds(R.id.btn_remove)
    }

    override fun convert(holder: BaseViewHolder, item: Account) {
        holder.setText(R.id.name, item.name)
        holder.setText(R.id.url, item.url)
    }
}
