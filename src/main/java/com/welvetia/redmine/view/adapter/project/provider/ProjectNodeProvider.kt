/*
 * Binds one row of the project tree for a single depth level. ProjectsAdapter registers one
 * instance for each level from ROOT_LEVEL to CHILD_MAX_LEVEL and sends each Project node to the
 * instance whose itemViewType equals the node's capped level. Binding fills the title, arrow and
 * favorite marker, sets the arrow icon from the expansion state, and then either labels a root row
 * as having no parent or indents a child row. A tap on the row opens the project detail screen,
 * while a tap on the arrow toggles expansion through the owning adapter.
 */
package com.welvetia.redmine.view.adapter.project.provider

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.FavoriteProject
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.view.activity.ProjectDetailActivity
import com.welvetia.redmine.view.adapter.project.ProjectsAdapter

/**
 * The level picks both the view type and the layout, so no two providers in one adapter may share
 * it.
 */
class ProjectNodeProvider(private val level: Int) : BaseNodeProvider() {

    init {
        // Registering the arrow as a child click view sends taps on it to onChildClick instead of
        // onClick.
        addChildClickViewIds(R.id.icon_arrow)
    }

    override val itemViewType: Int
        get() {
            // This must equal what ProjectsAdapter.getItemType returns for rows of this level, or
            // no provider is found for them.
            return level
        }

    override val layoutId: Int
        get() {
            // Only level 0 uses the root layout. Every deeper level shares the level layout, which
            // holds the view_level view that initLevelLayoutParams indents.
            return if (level == ProjectsAdapter.ROOT_LEVEL) R.layout.item_list_project else R.layout.item_list_project_level
        }

    /**
     * ProjectsAdapter's favorites setter writes this. While it is null, no row shows the favorite
     * marker.
     */
    var favorites: Map<Int,FavoriteProject>? = null

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        val model = item as Project
        // The favorite lookup uses the project id. A null map or a missing entry hides the marker.
        helper.setText(R.id.title,model.name)
            .setVisible(R.id.icon_arrow,model.subProjects.isNotEmpty())
            .setVisible(R.id.favorite,favorites?.get(model.id)!=null)
        changeUiForExpanded(helper, model.isExpanded)
        initParent(helper,model)
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onClick(helper, view, data, position)
        val item = data as Project
        ProjectDetailActivity.start(context,item.id,item.name)
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onChildClick(helper, view, data, position)
        when (view.id) {
            R.id.icon_arrow -> {
                // Toggles the node at this adapter position. The arrow icon follows the node's
                // isExpanded state the next time convert binds it.
                getAdapter()?.expandOrCollapse(position, true, true)
            }
        }
    }

    private fun initParent(helper: BaseViewHolder, item: Project) {
        if (level == ProjectsAdapter.ROOT_LEVEL) {
            helper.setText(R.id.parent,R.string.projects_no_parent)
        } else {
            initLevelLayoutParams(helper,item)
        }
    }

    private fun initLevelLayoutParams(helper: BaseViewHolder, item: Project) {
        val view = helper.getView<View>(R.id.view_level)
        val viewLevelLeftMargin = context.resources.getDimension(R.dimen.project_level_left_margin)
        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        // The level is checked again because item.level can exceed the cap that getItemType
        // applied. With a 16px dimension, level 3 gives 48px and level 14 is held at 160px.
        if (item.level <= ProjectsAdapter.CHILD_MAX_LEVEL) {
            layoutParams.leftMargin = (viewLevelLeftMargin * item.level).toInt()
        } else {
            layoutParams.leftMargin = (viewLevelLeftMargin * ProjectsAdapter.CHILD_MAX_LEVEL).toInt()
        }
        view.layoutParams = layoutParams
    }

    private fun changeUiForExpanded(helper: BaseViewHolder, expanded: Boolean) {
        // Expanded rows show the down arrow and collapsed rows show the right arrow.
        helper.setImageResource(R.id.icon_arrow, if (expanded) R.drawable.ic_arrow_down else R.drawable.ic_keyboard_arrow_right)
    }
}
