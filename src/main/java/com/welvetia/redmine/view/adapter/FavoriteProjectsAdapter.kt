/*
 * Binds favourite projects into draggable project rows showing the name and the parent project's
 * name, or a fixed string when there is no parent. The favourite and arrow icons are hidden.
 */
package com.welvetia.redmine.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.projects.Project

class FavoriteProjectsAdapter (data: MutableList<Project>?) :
    BaseQuickAdapter<Project, BaseViewHolder>(R.layout.item_list_project, data),
    DraggableModule {

    override fun convert(helper: BaseViewHolder, item: Project) {
        helper.setText(androidx.media.R.id.title, item.name)
        helper.setText(R.id.parent, if (item.parent != null) item.parent?.name else context.getString(R.string.projects_no_parent))

        helper.setVisible(R.id.favorite, false)
        helper.setVisible(R.id.icon_arrow, false)
    }
}
