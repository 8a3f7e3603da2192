/*
 * Renders one journal entry of an issue detail list as a comment row, showing the author's name, a
 * short timestamp and the notes as HTML. The adapter picks this provider for items of view type 3,
 * and convert expects item.data to hold a Journal. Links tapped inside the notes open in the
 * browser instead of being followed by the text view.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import android.view.View
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.journals.Journal
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.view.custom.RedmineHtmlTextView
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.OnClickATagListener

class CommentProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int
        get() = 3

    override val layoutId: Int
        get() = R.layout.item_issue_detail_type_comment

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        // This is a hard cast, so an item of this view type whose data is not a Journal throws
        // ClassCastException here.
        val journal: Journal = item.data as Journal
        val user = journal.user
        helper.apply {
            setText(R.id.name, user?.name)
            setText(
                R.id.date,
                journal.createdOn.dateFormatted("dd.MM.yy HH:mm")
            )

            val htmlNotes = getView<RedmineHtmlTextView>(R.id.notes)
            // Null notes become an empty string, so a recycled row does not keep the notes of the
            // item it showed before.
            htmlNotes.setHtml(journal.notes ?: "", HtmlHttpImageGetter(htmlNotes))

            htmlNotes.setOnClickATagListener(object : OnClickATagListener {
                override fun onClick(widget: View?, spannedText: String?, href: String?): Boolean {
                    Utils.openUrlInBrowser(context, href)
                    // Returning true marks the tap as handled, so the text view does no link
                    // handling of its own.
                    return true
                }
            })

        }
    }

}
