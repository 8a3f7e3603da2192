/*
 * Binds stored favourite issues into draggable issue rows showing project, subject, done
 * percentage, priority, status and id. The priority label is tinted from colorsPriority. Because
 * rows are recycled, the label's original look is captured once and restored on rows whose
 * priority has no colour.
 */
package com.welvetia.redmine.view.adapter

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.FavoriteIssue
import com.welvetia.redmine.other.extensions.shape

class FavoriteIssuesAdapter(data: MutableList<FavoriteIssue>) :
    BaseQuickAdapter<FavoriteIssue, BaseViewHolder>(R.layout.item_list_issues, data), DraggableModule {

    /**
     * Maps priority id to colour; while this is null, or lacks an issue's priority id, that label
     * keeps the default look.
     */
    var colorsPriority: Map<Int, Int>? = null

    private var defaultPriorityTextColors: ColorStateList? = null
    private var defaultPriorityBackground: Drawable.ConstantState? = null

    override fun convert(helper: BaseViewHolder, item: FavoriteIssue) {
        helper.setText(com.welvetia.project.R.id.project, item.project)
        helper.setText(com.welvetia.project.R.id.issues, item.subject)
        // Example: done 40 and issueId 123 display as "40%" and "#123".
        helper.setText(R.id.done_ratio, item.done.toString() + "%")
        helper.setText(R.id.priority, item.priority)
        helper.setText(R.id.status, item.status)
        helper.setText(R.id.issue_id, "#" + item.issueId)

        val priorityColor = colorsPriority?.get(item.priorityId)
        val priorityTv = helper.getView<TextView>(R.id.priority)
        // Captured on the first bind, before this adapter tints anything, so later rows can be
        // reset to the layout's own colours.
        if (defaultPriorityTextColors == null) {
            defaultPriorityTextColors = priorityTv.textColors
            defaultPriorityBackground = priorityTv.background?.constantState
        }
        priorityColor?.let {
            priorityTv.setTextColor(it)
            priorityTv.shape(it)
        } ?: run {
            defaultPriorityTextColors?.let { colors -> priorityTv.setTextColor(colors) }
            // newDrawable gives each row its own background instance built from the saved state,
            // so rows do not share one drawable.
            priorityTv.background = defaultPriorityBackground?.newDrawable()
        }

        helper.setVisible(R.id.favorite, false)
    }

}
