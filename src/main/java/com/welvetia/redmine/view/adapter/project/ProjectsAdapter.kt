package com.welvetia.redmine.view.adapter.project

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.module.LoadMoreModule
import com.welvetia.redmine.domain.db.FavoriteProject
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.view.adapter.project.provider.ProjectNodeProvider

class ProjectsAdapter : BaseNodeAdapter(), LoadMoreModule {

    companion object {
        const val ROOT_LEVEL = 0
        const val CHILD_MAX_LEVEL = 10
    }

    /*** This method needs to be overridden to determine the type of multi nodes*/
    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        // The item view type is the node's level, capped at CHILD_MAX_LEVEL, so each row is bound
        // by a provider registered in init.
        val entity = data[position] as Project
        return minOf(entity.level, CHILD_MAX_LEVEL)
    }

    var favorites: Map<Int, FavoriteProject>? = null
        set(favorites) {
            // Every level's provider gets the same map, so a favorite mark can show at any depth
            // of the tree.
            for (i in 0..CHILD_MAX_LEVEL) {
                (getItemProvider(i) as ProjectNodeProvider).favorites = favorites
                field = favorites
            }
        }

    init {
        // One provider per level from 0 to CHILD_MAX_LEVEL inclusive, eleven in all.
        for (i in 0..CHILD_MAX_LEVEL) {
            addNodeProvider(ProjectNodeProvider(i))
        }
    }
}
