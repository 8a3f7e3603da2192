/*
 * Binds people into coworker rows showing the name, a check mark when selected, and a round avatar
 * either loaded from the person's URL or generated from the name.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.Person
import com.welvetia.redmine.other.CircleImageView
import com.welvetia.redmine.other.extensions.toBitmap
import com.welvetia.redmine.other.image.loader.ImageLoader

class CoworkerAdapter : BaseQuickAdapter<Person, BaseViewHolder>(R.layout.item_list_coworker) {

    override fun convert(holder: BaseViewHolder, item: Person) {
        holder.setVisible(R.id.check_item, item.selected)
        holder.setText(R.id.name, item.name)
        addAvatarToView(item, holder.getView(R.id.image))
    }

    private fun addAvatarToView(user: Person, imageView: CircleImageView) {
        // Cleared first so a recycled row never keeps the previous person's avatar while the new
        // one loads; with a null name the view stays empty.
        imageView.setImageBitmap(null)
        if (user.avatarUrl.isNullOrEmpty()) {
            imageView.setImageBitmap(user.name?.toBitmap(60, 60))
        } else {
            ImageLoader.load(imageView, user.avatarUrl)
        }
    }

}
