/*
 * Shows each version's name in the title view of a row whose layout the caller passes in.
 */
package com.welvetia.redmine.view.adapter

import androidx.media.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.domain.dto.versions.Version

class VersionAdapter(
    layoutId: Int,
    data: List<Version>?
) : BaseQuickAdapter<Version, BaseViewHolder>(layoutId, data?.toMutableList()) {
    override fun convert(helper: BaseViewHolder, item: Version) {
        helper.setText(R.id.title, item.name)
    }
}
