/*
 * Shows filters as selectable chips. setActive toggles the tapped filter, clears the previously
 * tapped one and publishes the choice in selectedQueryId and selectedFilterId. convert paints a
 * chip as selected when it is active or its non-null id equals selectedFilterId.
 */
package com.welvetia.redmine.view.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.Filter

class FiltersTypeAdapter(data: List<Filter>) :
    BaseQuickAdapter<Filter, BaseViewHolder>(R.layout.item_filter_type, data.toMutableList()) {

    private var oldPositionSelected = 0
    var selectedQueryId: String? = null
    var selectedFilterId: Long = -1L

    override fun convert(helper: BaseViewHolder, item: Filter) {
        helper.setText(androidx.media.R.id.title, item.filterName)
        // Example: with selectedFilterId 5, an inactive filter with id 5 still draws as selected,
        // while a filter with a null id draws as selected only when active.
        if (!item.isActive && (item.id != selectedFilterId || item.id == null)) {
            helper.setTextColor(
                androidx.media.R.id.title,
                context.resources.getColor(R.color.colorSecondaryText)
            )
            helper.setBackgroundResource(
                androidx.media.R.id.title,
                R.drawable.background_filter_unselect
            )
        } else {
            helper.setTextColor(androidx.media.R.id.title, Color.WHITE)
            helper.setBackgroundResource(
                androidx.media.R.id.title,
                R.drawable.background_filter_select
            )
        }
    }

    /**
     * position must be a valid index; tapping the same position twice turns it off and resets the
     * fields to null and -1.
     */
    fun setActive(position: Int) {
        if (oldPositionSelected < data.size && oldPositionSelected != position) {
            data[oldPositionSelected].isActive = false
            notifyItemChanged(oldPositionSelected)
        }
        oldPositionSelected = position
        val active = data[position].isActive
        data[position].isActive = !active
        if (!active) {
            selectedQueryId = data[position].customQueryId
            // A filter with a null id is recorded as 0, not -1.
            selectedFilterId = data[position].id ?: 0
        } else {
            selectedQueryId = null
            selectedFilterId = -1
        }
        notifyItemChanged(position)
    }

}
