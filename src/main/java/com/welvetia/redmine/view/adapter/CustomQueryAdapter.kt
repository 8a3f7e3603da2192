/*
 * Lists saved custom queries by name and marks with a check icon each query whose id, converted to
 * a string, is a key in filterUsingMap.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.CustomQuery

class CustomQueryAdapter(data: List<CustomQuery>) : BaseQuickAdapter<CustomQuery, BaseViewHolder> (R.layout.item_list_custom_query, data.toMutableList()) {

    var filterUsingMap: MutableMap<String, Boolean> = HashMap()

    override fun convert(helper: BaseViewHolder, item: CustomQuery) {
        helper.setText(androidx.media.R.id.title, item.name)
        // Only the presence of the key counts, so an entry mapped to false still shows the check;
        // the else branch hides the icon on recycled rows.
        if (filterUsingMap[item.queryId.toString()] != null) {
            helper.setImageResource(R.id.img_visibility, R.drawable.ic_check)
            helper.setVisible(R.id.img_visibility, true)
        } else {
            helper.setVisible(R.id.img_visibility, false)
        }
    }
}
