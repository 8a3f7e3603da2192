/*
 * Binds a project search result for row type 1, reusing the project tree's root layout. It shows
 * the name, an arrow when subprojects exist, a hidden favorite marker, and the parent's name or
 * the no-parent label. A tap opens the project detail screen by id only.
 */
package com.welvetia.redmine.view.adapter.search.provider

import android.view.View
import androidx.media.R
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.domain.vo.SearchEntity
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.view.activity.ProjectDetailActivity

class ProjectProvider : BaseItemProvider<SearchEntity>() {

    /**
     * The layout's arrow is only a visual cue here, because this provider registers no child click
     * for it.
     */
    override val itemViewType: Int = 1

    override val layoutId: Int = com.welvetia.redmine.R.layout.item_list_project

    override fun convert(helper: BaseViewHolder, item: SearchEntity) {
        val project = item.data as Project
        helper.setText(R.id.title, project.name)
            .setVisible(com.welvetia.redmine.R.id.icon_arrow, project.subProjects.isNotEmpty())
            .setVisible(com.welvetia.redmine.R.id.favorite, false)
            .setText(
                com.welvetia.redmine.R.id.parent,
                project.parent?.name ?: string(com.welvetia.redmine.R.string.projects_no_parent)
            )
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: SearchEntity, position: Int) {
        super.onClick(helper, view, data, position)
        val dto = data.data as Project
        ProjectDetailActivity.start(context, dto.id)
    }
}
