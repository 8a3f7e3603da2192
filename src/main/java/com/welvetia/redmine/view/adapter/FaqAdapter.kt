/*
 * Shows FAQ entries as collapsible rows whose HTML answer expands on tap. Expanded state lives in
 * selectedItems, keyed by adapter position, rather than in the views. Each bind restores that
 * state and each click records it, and the arrow icon follows it.
 */
package com.welvetia.redmine.view.adapter

import android.text.Html
import android.util.SparseBooleanArray
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.faq.FaqItem
import net.cachapa.expandablelayout.ExpandableLayout

class FaqAdapter(data: List<FaqItem>) :
    BaseQuickAdapter<FaqItem, BaseViewHolder>(R.layout.item_list_faq, data.toMutableList()) {

    private val selectedItems: SparseBooleanArray = SparseBooleanArray()

    override fun convert(helper: BaseViewHolder, item: FaqItem) {
        val expandableLayout = helper.getView<ExpandableLayout>(R.id.expandable_layout)
        // Positions never tapped read as false, so rows start collapsed.
        val isSelected = selectedItems[helper.adapterPosition]
        // No animation here, so a recycled row snaps to its saved state instead of visibly opening
        // or closing while the list scrolls.
        expandableLayout.setExpanded(isSelected, false)
        updateExpandableHints(helper, isSelected)
        helper.setText(androidx.media.R.id.title, item.title)
        helper.setText(R.id.description, Html.fromHtml(item.text))
        helper.itemView.setOnClickListener {
            if (expandableLayout.isExpanded) {
                expandableLayout.collapse(true)
            } else {
                expandableLayout.expand(true)
            }
            updateExpandableHints(helper, expandableLayout.isExpanded)
            // Stored after the toggle so the next bind of this position restores what the user
            // sees now.
            selectedItems.put(helper.adapterPosition, expandableLayout.isExpanded)
        }
    }

    private fun updateExpandableHints(helper: BaseViewHolder, isExpanded: Boolean) {
        if (!isExpanded) {
            helper.setImageResource(R.id.expandable_icon, R.drawable.ic_arrow_down)
        } else {
            helper.setImageResource(R.id.expandable_icon, R.drawable.ic_arrow_up)
        }
    }

}
