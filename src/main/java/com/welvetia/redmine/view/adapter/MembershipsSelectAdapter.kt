/*
 * Binds each project membership to a selectable row. The first role's name labels the roles badge
 * and, through toColor, sets the badge's text and background color. The title comes from the user
 * when one is set, otherwise from the group, and a check mark shows whether the item is selected.
 */
package com.welvetia.redmine.view.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.memberships.Membership
import com.welvetia.redmine.other.extensions.shape
import com.welvetia.redmine.other.extensions.toColor

/**
 * Adapter to select project memberships
 */
class MembershipsSelectAdapter : BaseQuickAdapter<Membership, BaseViewHolder>(
    R.layout.item_list_memberships_select
) {
    /**
     * {@inheritDoc}
     */
    override fun convert(holder: BaseViewHolder, item: Membership) {
        // The color is taken before the group branch, so a group row still gets its color from its
        // first role name even though its label is replaced.
        val color = item.roles?.firstOrNull()?.name.toColor()
        holder.setText(R.id.roles, item.roles?.firstOrNull()?.name)

        when {
            item.user != null -> holder.setText(R.id.title, item.user?.name)

            item.group != null -> {
                holder.setText(R.id.title, item.group?.name)
                holder.setText(R.id.roles, context.getString(R.string.issue_create_member_group))
            }
        }

        holder.setVisible(R.id.check_item, item.isSelected)

        holder.getView<TextView>(R.id.roles).apply {
            setTextColor(color)
            (this as View).shape(color)
        }
    }
}
