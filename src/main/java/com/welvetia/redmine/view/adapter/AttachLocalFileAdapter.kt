/*
 * Shows locally chosen files, given as paths, in a draggable list. Name and extension come from
 * the path string. Each bind decides from the path alone whether the row is an image: images get a
 * preview loaded at 250 by 250 with name and size hidden, and other files show their size read
 * from disk.
 */
package com.welvetia.redmine.view.adapter

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.image.loader.ImageLoader
import java.io.File
import java.util.Locale
import java.util.regex.Pattern

class AttachLocalFileAdapter(data: List<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_list_attach_local_file, data.toMutableList()),
    DraggableModule {

    override fun convert(helper: BaseViewHolder, item: String) {
        val file = File(item)
        helper.setText(R.id.file_name, file.name)
        helper.setText(R.id.file_type, getFileExtension(item))
        val preview = helper.getView<ImageView>(R.id.file_preview)
        if (isImage(file.path)) {
            preview.visibility = View.VISIBLE
            ImageLoader.load(preview, Uri.fromFile(file), 250, 250)
            helper.setVisible(R.id.file_name, false)
            helper.setVisible(R.id.file_size, false)
        } else {
            // INVISIBLE rather than GONE keeps the preview's space in the row layout.
            preview.visibility = View.INVISIBLE
            helper.setVisible(R.id.file_name, true)
            helper.setVisible(R.id.file_size, true)
            helper.setText(R.id.file_size, Utils.convertByteFileSize(file.length(), true))
        }
    }

    private fun isImage(path: String): Boolean {
        // The lowercased path must end in a dot plus jpeg, jpg, png, gif or bmp and contain no
        // whitespace at all, so "/x/a.PNG" matches but "/x/my photo.png" does not.
        val pattern = Pattern.compile("([^\\s]+(\\.(?i)(jpeg|jpg|png|gif|bmp))$)")
        return pattern.matcher(path.lowercase(Locale.getDefault())).matches()
    }

    private fun getFileExtension(url: String): String{
        // Takes the text after the last dot of the whole path, so "/x/a.pdf" gives "pdf". With no
        // dot the result is "file", and anything longer than 8 characters becomes "unknown".
        val extension = if (url.contains(".")){
            url.substring(url.lastIndexOf(".") +1)
        } else "file"
        return if (extension.length > 8) "unknown" else extension
    }

}
