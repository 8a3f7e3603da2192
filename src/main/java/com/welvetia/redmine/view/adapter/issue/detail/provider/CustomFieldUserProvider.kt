/*
 * Shows a user custom field (view type 8) as a row of user chips in a nested RecyclerView. convert
 * collects the User elements of item.data and ignores anything else. initUser binds them to a new
 * UserAdapter laid out by a FlexboxLayoutManager. Tapping a user opens TimeEntriesActivity with
 * that user's id and name.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.view.activity.TimeEntriesActivity
import com.welvetia.redmine.view.adapter.UserAdapter
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

class CustomFieldUserProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int
        get() = 8

    override val layoutId: Int
        get() = R.layout.item_list_inner_recycer_view

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        val users = arrayListOf<User>()
        when (val data = item.data) {
            is java.util.ArrayList<*> -> data.forEach {
                if (it is User) {
                    users.add(it)
                }
            }
            is String -> (data.split(", ") as List<Any>).forEach {
                if (it is User) {
                    users.add(it)
                }
            }
        }
        initUser(helper, users)
    }

    private fun initUser(helper: BaseViewHolder, users: List<User>?) {
        val userAdapter = UserAdapter(R.layout.item_issue_detail_type_custom_field_user, users)
        val recyclerView = helper.getView<RecyclerView>(R.id.recycler_view)
        val flexboxLayoutManager = FlexboxLayoutManager(recyclerView.context)
        // ROW lays the chips out horizontally in list order, and FLEX_START packs them toward the
        // start edge.
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        recyclerView.layoutManager = flexboxLayoutManager
        recyclerView.adapter = userAdapter

        userAdapter.setOnItemClickListener { _, _, position ->
            val user = userAdapter.getItem(position)
            // The id is converted to text before it is handed over, and the user's name is passed
            // as the second argument.
            TimeEntriesActivity.start(context, user!!.id.toString(), user.name)
        }
    }

}
