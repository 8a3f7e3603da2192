/*
 * Shows the first attachment of a file custom field as a single tile and opens that attachment on
 * tap. convert and onClick each rebuild the attachment list from item.data and keep only the
 * Attachment elements of an ArrayList, then use the first entry. convert hands the list to
 * initAttachment, which shows a thumbnail for files that have a thumbnail URL and the name and
 * size for other files, and hides the whole layout when there is no attachment. onClick opens the
 * file's content URL, after toAuthKey, in the browser.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.extension
import com.welvetia.redmine.other.extensions.toAuthKey
import com.welvetia.redmine.other.image.loader.ImageLoader
import com.welvetia.redmine.other.extensions.fileSizeFormatted

class CustomFieldAttachmentProvider : BaseItemProvider<IssueDetailEntity>() {

    override val itemViewType: Int
        get() = 10

    override val layoutId: Int
        get() = R.layout.item_issue_detail_type_custom_field_attachment

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        val attachments = arrayListOf<Attachment>()
        // Data that is neither an ArrayList nor a String leaves the list empty, and the tile is
        // then hidden.
        when (val data = item.data) {
            is java.util.ArrayList<*> -> data.forEach {
                if (it is Attachment) {
                    attachments.add(it)
                }
            }
            is String -> (data.split(", ") as List<Any>).forEach {
                if (it is Attachment) {
                    attachments.add(it)
                }
            }
        }
        initAttachment(helper, attachments)
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: IssueDetailEntity, position: Int) {
        super.onClick(helper, view, data, position)
        val attachments = arrayListOf<Attachment>()
        when (val attData = data.data) {
            is java.util.ArrayList<*> -> {
                attData.forEach {
                    if (it is Attachment) {
                        attachments.add(it)
                    }
                }
            }
            is String -> (attData.split(", ") as List<Any>).forEach {
                if (it is Attachment) {
                    attachments.add(it)
                }
            }
        }
        // Nothing to open when the field holds no attachment
        val attachment = attachments.firstOrNull() ?: return
        Utils.openUrlInBrowser(context, attachment.contentUrl.toAuthKey())
    }

    private fun initAttachment(helper: BaseViewHolder, attachments: List<Attachment>?) {
        val attachment = attachments?.firstOrNull()
        if(attachment != null) {
            // A non-blank thumbnail URL is treated as an image. A photo with a thumbnail shows
            // only the preview, while a document without one shows its name and size and no
            // preview.
            val isImage = !attachment.thumbnailUrl.isNullOrBlank()
            helper.apply {
                setText(R.id.file_name, attachment.filename)
                setText(R.id.file_type, attachment.extension())

                setVisible(R.id.file_name, !isImage)
                setVisible(R.id.file_size, !isImage)
                setVisible(R.id.file_preview, isImage)

                setText(R.id.file_size, attachment.fileSizeFormatted)

                val imgPreview = getView<ImageView>(R.id.file_preview)
                if (isImage) {
                    ImageLoader.load(imgPreview, attachment.thumbnailUrl)
                }
            }
        }
        // This runs in both cases, so a recycled row that had an attachment is hidden when this
        // item has none, and shown again when it has one.
        helper.setGone(R.id.attachment_layout, attachment == null)
    }

}
