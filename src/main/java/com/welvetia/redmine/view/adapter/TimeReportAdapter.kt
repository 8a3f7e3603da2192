/*
 * Binds a read-only report of time entries split into sections. Each header shows its formatted
 * title and the section's hour total from sectionTime. Each row shows the project name, spent
 * hours and issue number. Unlike the actions variant, this adapter registers no child click views.
 */
package com.welvetia.redmine.view.adapter

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.TimeReportSection
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.shape
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Time Entries Report Adapter
 */
class TimeReportAdapter(data: List<TimeReportSection>) : BaseSectionQuickAdapter<TimeReportSection, BaseViewHolder>(
        R.layout.list_section_time, R.layout.item_list_time_report, data.toMutableList()
) {
    /**
     * The caller fills this map with totals keyed by section header, and convertHeader looks each
     * header up here.
     */
    var sectionTime : MutableMap<String, Double> = mutableMapOf()

    private val format: NumberFormat = DecimalFormat("#0.00")

    override fun convertHeader(helper: BaseViewHolder, item: TimeReportSection) {

        val headerTitle = Utils.getTimeTrackerFormat(context,item.header)
        val time = sectionTime[item.header]

        with(helper) {
            setText(R.id.section_title, headerTitle)
            // Because of the #0.00 pattern, a total of 3.25 prints as 3.25 and 8 prints as 8.00.
            setText(R.id.section_time, format.format(time) + " " + context.getString(R.string.profile_hour))
        }
    }

    override fun convert(holder: BaseViewHolder, item: TimeReportSection) {

        if (item.timeEntry != null) {

            holder.setText(R.id.title, item.timeEntry?.project?.name)
            holder.setText(R.id.spent_hours, item.timeEntry?.hoursFormatted)
            holder.setText(R.id.activity,
                    "#${item.timeEntry?.issue?.id ?: "project"}"
            )
        }

        // Badge coloring runs outside the null check, so rows without a time entry still get the
        // styled activity view.
        val color = ContextCompat.getColor(context, R.color.timeEntryBadge)

        holder.getView<TextView>(R.id.activity).apply {
            setTextColor(color)
            shape(color)
        }
    }
}
