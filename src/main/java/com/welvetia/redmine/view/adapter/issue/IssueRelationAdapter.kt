/*
 * Lists an issue's relations, each row showing a relation label and a styled title of the issue on
 * the other side. Rows whose relation has no opposite issue are left unbound. convert uses
 * getRelationTitle for the label; for PRECEDES it picks a direction and appends a delay from
 * getDelay. getTitle builds the coloured, bold issue title. Taps on the remove button arrive as
 * child clicks.
 */
package com.welvetia.redmine.view.adapter.issue

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.relations.Relation
import com.welvetia.redmine.domain.dto.issues.relations.RelationType
import com.welvetia.redmine.other.extensions.string

class IssueRelationAdapter(data: MutableList<Relation>) :
    BaseQuickAdapter<Relation, BaseViewHolder>(
        R.layout.item_issue_detail_type_relation,
        data = data
    ), LoadMoreModule {

    init {
        addChildClickViewIds(R.id.btn_relation_remove)
    }

    override fun convert(holder: BaseViewHolder, item: Relation) {
        item.oppositeIssue?.let { issue ->
            holder.setText(R.id.status, getRelationTitle(item))
            val view = holder.getView<TextView>(R.id.title)
            view.text = getTitle(issue)
        }
    }

    private fun getTitle(issue: Issue): Spannable {
        // Each span range starts at a length recorded before the matching append, so every style
        // covers exactly the text appended after its mark.
        val text = SpannableStringBuilder()
        val projectStart = text.length
        text.append(issue.project?.name).append(": ")
        text.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorSecondaryText)),
            projectStart,
            text.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        val issueStart = text.length
        // With id 123 and subject "Crash", the text becomes "<project>: #123 Crash", with the
        // prefix grey and "#123 Crash" bold and grey.
        text.append("#${issue.id} ")
        text.append(issue.subject)
        text.setSpan(
            StyleSpan(Typeface.BOLD),
            issueStart,
            text.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The id and subject get the same secondary colour as the project prefix, so the two parts
        // differ only in weight.
        text.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorSecondaryText)),
            issueStart,
            text.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Returns a SpannableString built from the finished text with its spans.
        return SpannableString.valueOf(text)
    }

    private fun getRelationTitle(relation: Relation): String {
        // A relation with no type is labelled as RELATES.
        return when (relation.type ?: RelationType.RELATES) {
            RelationType.RELATES -> string(R.string.issue_relation_related)
            RelationType.DUPLICATES -> string(R.string.issue_relation_duplicates)
            RelationType.DUPLICATED -> string(R.string.issue_relation_duplicated)
            RelationType.BLOCKS -> string(R.string.issue_relation_blocks)
            RelationType.BLOCKED -> string(R.string.issue_relation_blocked)
            // The label depends on which side the shown issue is on. If issueToId equals the
            // opposite issue's id (say both 7), the precedes label is used, otherwise the follows
            // hint; either way the delay text is appended.
            RelationType.PRECEDES -> {
                val currentId = relation.issueToId
                val selectId = relation.oppositeIssue?.id
                if (selectId != null && currentId == selectId) {
                    "${string(R.string.issue_relation_precedes)} ${getDelay(relation.delay?.toInt())}"
                } else {
                    "${string(R.string.issue_relation_follows_hint)} ${getDelay(relation.delay?.toInt())}"
                }
            }
            RelationType.FOLLOWS -> string(R.string.issue_relation_follows)
            RelationType.COPIED_TO -> string(R.string.issue_relation_copied_to)
            RelationType.COPIED_FROM -> string(R.string.issue_relation_copied_from)
            RelationType.START_TO_START -> string(R.string.issue_relation_start_to_start)
            RelationType.FINISH_TO_FINISH -> string(R.string.issue_relation_finish_to_finish)
            RelationType.START_TO_FINISH -> string(R.string.issue_relation_start_to_finish)
        }
    }

    /**
     * Only a positive delay produces text. With delay 2 it is "(2 " plus the plural string chosen
     * for 2 and then ")". A null, zero or negative delay gives an empty string.
     */
    private fun getDelay(delay: Int?): String {
        val builder = StringBuilder()
        delay?.let {
            if (it > 0) {
                val dq = context.resources.getQuantityString(R.plurals.issue_relation_days, it, it)
                builder.append("($it $dq)")
            }
        }
        return builder.toString()
    }
}
