/*
 * Renders a text custom field (view type 5) as HTML in the shared text layout. Inline images are
 * fetched over HTTP and tapped links are sent to the browser.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import android.view.View
import androidx.media.R
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.view.custom.RedmineHtmlTextView
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.OnClickATagListener

class CustomFieldTextProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int
        get() = 5

    override val layoutId: Int
        get() = com.welvetia.redmine.R.layout.item_issue_detail_type_custom_field_text

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {

        val title = helper.getView<RedmineHtmlTextView>(R.id.title)
        // A value that is not a String is shown through its toString form rather than being cast.
        title.setHtml(item.data.toString(), HtmlHttpImageGetter(title))

        title.setOnClickATagListener(object : OnClickATagListener {
            override fun onClick(widget: View?, spannedText: String?, href: String?): Boolean {
                Utils.openUrlInBrowser(context, href)
                // Returning true consumes the tap, so the browser call is the only handling the
                // link gets.
                return true
            }
        })

    }

}
