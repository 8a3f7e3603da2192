/*
 * Shows time entries grouped under section headers, and each header shows an hour total looked up
 * in sectionTime. Rows show the spent hours, the issue number, optional comments and a badge
 * colored from timeEntryBadge. isEditable switches a row between showing the project name and
 * showing the user name plus a delete button. Clicks on that button are routed through the
 * adapter's child click listener.
 */
package com.welvetia.redmine.view.adapter

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.TimeReportSection
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.shape
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Adapter to display time entries with actions
 */
class TimeReportActionsAdapter(data: List<TimeReportSection>) : BaseSectionQuickAdapter<TimeReportSection, BaseViewHolder>(
        R.layout.list_section_time_action, R.layout.item_list_time_report_actions, data.toMutableList()
),LoadMoreModule {

    /**
     * This map must hold a total for every header key before headers are bound, because
     * convertHeader reads it with !!.
     */
    var sectionTime: MutableMap<String, Double> = mutableMapOf()
    var isEditable: Boolean = true
    private val mFormat: NumberFormat = DecimalFormat("#0.00")

    init {
        addChildClickViewIds(R.id.btn_action_delete)
    }

    /**
     * {@inheritDoc}
     */
    override fun convertHeader(helper: BaseViewHolder, item: TimeReportSection) {

        val timeString = Utils.getTimeTrackerFormat(context, item.header)
        val time = sectionTime[item.header]!!

        with(helper) {
            setText(R.id.section_title, timeString)
            // With the #0.00 pattern, 7.5 becomes 7.50 and 12.0 becomes 12.00, and the localized
            // hour label is appended after it.
            setText(R.id.section_time, mFormat.format(time) + " " + context.getString(R.string.profile_hour))
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun convert(helper: BaseViewHolder, item: TimeReportSection) {

        if (item.timeEntry != null) {
            helper.setText(R.id.spent_hours, item.timeEntry?.hoursFormatted)
            // An entry without an issue shows #project instead of an issue number.
            helper.setText(R.id.activity, "#${item.timeEntry?.issue?.id ?: "project"}")
            helper.setText(R.id.comments, item.timeEntry?.comments)
            helper.setGone(R.id.comments, item.timeEntry?.comments.isNullOrEmpty())

            val color = ContextCompat.getColor(context, R.color.timeEntryBadge)

            helper.getView<TextView>(R.id.activity).apply {
                setTextColor(color)
                shape(color)
            }

            // The non-editable branch leaves the delete button's visibility as the layout or an
            // earlier bind set it.
            if (!isEditable) {
                helper.setText(R.id.title, item.timeEntry?.project?.name)

            } else {
                helper.setText(R.id.title, item.timeEntry?.user?.name)
                helper.setGone(R.id.btn_action_delete, false)
            }
        }
    }
}
