/*
 * Binds server attachments into list rows. A row counts as an image when its thumbnail URL is
 * non-blank; image rows show only the thumbnail preview, and other rows show name and formatted
 * size.
 */
package com.welvetia.redmine.view.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.other.extensions.extension
import com.welvetia.redmine.other.image.loader.ImageLoader
import com.welvetia.redmine.other.extensions.fileSizeFormatted

class AttachFileAdapter(data: List<Attachment>) :
    BaseQuickAdapter<Attachment, BaseViewHolder>(R.layout.item_list_attach_file, data.toMutableList()) {

    override fun convert(helper: BaseViewHolder, item: Attachment) {
        // A null, empty or whitespace-only thumbnail URL makes this a non-image row.
        val isImage = !(item.thumbnailUrl.isNullOrBlank())
        helper.setText(R.id.file_name, item.filename)
        helper.setText(R.id.file_type, item.extension())
        // Visibility is set both ways on every bind because recycled rows may have shown the other
        // kind before.
        helper.setVisible(R.id.file_name,!isImage)
        helper.setVisible(R.id.file_size,!isImage)
        helper.setVisible(R.id.file_preview,isImage)
        helper.setText(R.id.file_size, item.fileSizeFormatted)
        val preview = helper.getView<ImageView>(R.id.file_preview)
        if (isImage){
            ImageLoader.load(preview, item.thumbnailUrl)
        }
    }

}
