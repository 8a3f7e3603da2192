/*
 * Binds users into rows whose layout the caller supplies. Each row shows the name and either the
 * avatar loaded from its URL with CircleTransform applied, or a drawable built from the name when
 * there is no URL.
 */
package com.welvetia.redmine.view.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.other.extensions.toDrawable
import com.welvetia.redmine.other.image.loader.ImageLoader
import com.welvetia.redmine.widget.utils.CircleTransform

class UserAdapter(layoutId: Int, datas: List<User>?) :
    BaseQuickAdapter<User, BaseViewHolder>(layoutId, datas?.toMutableList()) {

    override fun convert(helper: BaseViewHolder, item: User) {
        helper.setText(R.id.name, item.name)
        val imageView = helper.getView<ImageView>(R.id.image)
        // A null and an empty URL are treated alike; if the name is null too, the image view gets
        // no drawable.
        if (item.avatarUrl.isNullOrEmpty()) {
            imageView.setImageDrawable(item.name?.toDrawable())
        } else {
            ImageLoader.load(
                imageView = imageView,
                url = item.avatarUrl,
                transformation = CircleTransform()
            )
        }
    }
}
