package com.welvetia.redmine.other.diff

import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.entity.node.BaseNode
import com.welvetia.redmine.domain.dto.projects.Project

/**
 * Compares the rows of the project tree: the same project id is the same row, whose content
 * changed when its name, level or expansion did.
 */
class ProjectDiffUtil : DiffUtil.ItemCallback<BaseNode>() {

    override fun areItemsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean =
        (oldItem as Project).id == (newItem as Project).id

    override fun areContentsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        val old = oldItem as Project
        val new = newItem as Project
        return old.name == new.name && old.level == new.level && old.isExpanded == new.isExpanded
    }
}
