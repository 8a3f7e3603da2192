/*
 * Binds the attachments section of an issue detail list by casting the row's data to an Issue and
 * showing its attachments in a horizontal list. A tap on an attachment with a thumbnail opens the
 * gallery over every thumbnailed attachment of the issue, and any other tap opens the file in the
 * browser. A long press asks for confirmation, then posts a RemoveAttachmentEvent on the default
 * EventBus, so the removal itself is left to whatever subscribes.
 */
package com.welvetia.redmine.view.adapter.issue.detail.provider

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.domain.vo.RemoveAttachmentEvent
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.toAuthKey
import com.welvetia.redmine.view.activity.ImageGalleryActivity
import com.welvetia.redmine.view.adapter.AttachFileAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus

class FilesProvider : BaseItemProvider<IssueDetailEntity>() {

    /**
     * The parent multi-type adapter routes rows whose item type is 2 to this provider.
     */
    override val itemViewType: Int
        get() = 2

    override val layoutId: Int
        get() = R.layout.item_issue_detail_type_files

    override fun convert(helper: BaseViewHolder, item: IssueDetailEntity) {
        val data = item.data as Issue
        val attachments = data.attachments
        // When the issue has no attachment list, nothing is bound here.
        if (attachments != null) {
            // A fresh adapter per bind lets the listeners below capture this item's list and issue
            // id.
            val attachFileAdapter = AttachFileAdapter(attachments)
            helper.getView<RecyclerView>(androidx.preference.ktx.R.id.recycler_view).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = attachFileAdapter
            }
            attachFileAdapter.apply {
                setOnItemClickListener { _, _, position ->
                    openFile(attachments, position, data.idIssue)
                }
                setOnItemLongClickListener { _, _, position ->
                    showConfirmDeleteFile(attachFileAdapter.data[position] as Attachment)
                    // Returning true reports the long press as consumed.
                    return@setOnItemLongClickListener true
                }
            }
        }
    }

    private fun showConfirmDeleteFile(attachment: Attachment) {
        //show delete confirm dialog before deleting the file
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(R.string.action_confirm)
        builder.setMessage(context.getString(R.string.file_delete_confirm) + " " + attachment.filename + " ?")
        // The dialog only posts the attachment id; it does not remove anything itself.
        builder.setPositiveButton(R.string.file_delete) { _, _ ->
            EventBus.getDefault().post(RemoveAttachmentEvent(attachment.id))
        }

        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }


    private fun openFile(files: List<Attachment>, position: Int, issueId: String) {
        // images open in the gallery, other files in the browser
        val file = files[position]
        val contentUrl = file.contentUrl
        if (file.thumbnailUrl != null) {
            // The index is taken in the filtered list so it lines up with imgList: for files [doc,
            // imgA, imgB], tapping imgB at position 2 gives index 1.
            val index = files.filter { !it.thumbnailUrl.isNullOrEmpty() }
                .indexOfFirst { it.contentUrl == contentUrl }
            val imgList = files.filter { !it.thumbnailUrl.isNullOrEmpty() }
                .map {
                    it.contentUrl.toAuthKey()
                }
            ImageGalleryActivity.start(context, ArrayList(imgList), index, issueId)
        } else {
            // Both branches pass the content URL through toAuthKey before opening it.
            Utils.openUrlInBrowser(context, contentUrl.toAuthKey())
        }

    }
}
