package com.welvetia.redmine.other.diff

import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.entity.node.BaseNode
import com.welvetia.redmine.domain.dto.projects.Project

/**
 * Compares the rows of the project tree: a row stands for the same project when the ids match,
 * and is redrawn when its name, level or expanded state changed.
 */
class ProjectDiffUtil : DiffUtil.ItemCallback<BaseNode>() {

    override fun areItemsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        return oldItem is Project && newItem is Project && oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        return oldItem is Project && newItem is Project &&
                oldItem.name == newItem.name &&
                oldItem.level == newItem.level &&
                oldItem.isExpanded == newItem.isExpanded
    }
}
