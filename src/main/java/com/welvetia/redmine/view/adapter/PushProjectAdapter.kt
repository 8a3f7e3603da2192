package com.welvetia.redmine.view.adapter

import android.widget.Switch
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.projects.Project

/**
 * Adapter to provide switches for select/deselect project`s push notifications
 */
class PushProjectAdapter(data: List<Project>) : BaseQuickAdapter<Project, BaseViewHolder>(
        R.layout.item_list_push_switch_project, data.toMutableList()
),LoadMoreModule {

    /**
     * Keyed by project id. A missing key means the switch shows DEFAULT_PUSH_ENABLE.
     */
    private var mMap: MutableMap<Int?, Boolean> = mutableMapOf()

    override fun convert(helper: BaseViewHolder, item: Project) {
        helper.setText(R.id.title, item.name)

        val switch = helper.getView<Switch>(R.id.switch_push)

        // Adapter position is read on change, since the holder may be rebound
        switch.setOnCheckedChangeListener { _, isChecked ->

            val it = getItem(helper.adapterPosition)
            mMap[it.id!!] = isChecked
        }

        // The listener is already attached, so setting isChecked here also writes the shown state
        // into mMap.
        if (mMap[item.id] != null) {
            switch.isChecked = mMap[item.id]!!
        } else {
            switch.isChecked = DEFAULT_PUSH_ENABLE
        }
    }

    /**
     * Select/deselect specific project
     *
     * @param position The index of project to select
     */
    fun selectProject(position: Int) {
        val project = getItem(position)

        // A project without an entry is treated as on by default, so its first toggle stores
        // false.
        if (mMap.containsKey(project.id)) {
            val current = mMap[project.id]!!
            mMap[project.id!!] = !current
        } else {
            mMap[project.id!!] = false
        }

        notifyItemChanged(position)
    }

    /**
     * @return Map of project ids and current push notifications state
     */
    fun getProjectsMap(): MutableMap<Int?, Boolean> {
        // The live map is returned, so callers' changes affect this adapter.
        return mMap
    }

    /**
     * @return List of selected projects
     */
    fun getSelectedProjects(): List<Project> {
        val projects = mutableListOf<Project>()

        data.forEach  {
            // Only projects with an explicit true entry count, not those just showing the default.
            if (it != null && mMap[it.id] != null && mMap[it.id]!!) {
                projects.add(it)
            }
        }
        return projects
    }

    /**
     * Replace the map of project ids and push notifications state
     *
     * @param mMap The new map
     */
    fun setProjectsMap(mMap: MutableMap<Int?, Boolean>) {
        // The map is kept by reference, and later toggles change the caller's map too.
        this.mMap = mMap
        notifyDataSetChanged()
    }

    companion object {
        private const val DEFAULT_PUSH_ENABLE = true
    }
}
