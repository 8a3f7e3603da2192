/*
 * Edits the filter held in the shared WidgetConfiguration.config: trackers, statuses, priorities,
 * project, assignee, author and type. Each selection callback follows the same order. It updates
 * the presenter's own selection field, writes the value into the config, redraws the summary with
 * showConfig, and then saves the config. The selection fields give the dialogs their preselection
 * and gate the assignee and author pickers, while the summary is drawn only from the config.
 * onCreate copies the config into the fields only for a logged-in user, and it always ends with
 * showFinishedInitParams.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.WidgetConfiguration
import com.welvetia.redmine.domain.dto.DataEntity
import com.welvetia.redmine.domain.dto.Entity
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.view.BaseView

class WidgetConfigurePresenter(private val view: IWidgetConfigure) : BasePresenter() {

    /**
     * The view receives ready-made summary strings and the current selections, and opens the
     * pickers for it.
     */
    interface IWidgetConfigure: BaseView {
        fun showTrackerDialog(selected: List<Entity>)
        fun showStatusDialog(selected: List<Entity>)
        fun showPriorityDialog(selected: List<Entity>)
        fun openSelectedAuthor(projectId: String)
        fun openSelectedAssignTo(projectId: String)
        fun showPriority(priority: String)
        fun showStatus(status: String)
        fun showTracker(tracker: String)
        fun showAssignTo(name: String)
        fun showAuthor(name: String)
        fun showProject(project: String)
        fun showType(type: Int)
        fun showFinishedInitParams()
        fun showLoading()
        fun hideLoading()
    }

    /**
     * Placeholder text shown for a null name or an empty list.
     */
    private val noSelected = string(R.string.issue_create_no_select)
    /**
     * These lists are replaced as a whole on each selection, never changed in place, and are
     * handed to the dialogs as the current choice.
     */
    private var selectedStatus: List<Entity> = ArrayList()
    private var selectedPriority: List<Entity> = ArrayList()
    private var selectedTracker: List<Entity> = ArrayList()
    /**
     * The id of this entity decides whether the assignee and author pickers may open.
     */
    private var selectedProject: Entity? = null
    private var selectedAssignTo: Entity? = null
    private var selectedAuthor: Entity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // When logged out, the selections keep their empty defaults and the view gets
        // errorUnauthorized instead of a summary.
        if (App.preference.logined) {
            val config = WidgetConfiguration.config
            selectedPriority = config.priorityList
            selectedStatus = config.statusList
            selectedTracker = config.trackerList
            // An entity is built only when an id is stored, and a missing name becomes "".
            if (config.projectId != null) selectedProject = DataEntity(config.projectId!!, config.project ?: "")
            if (config.assignToId != null) selectedAssignTo = DataEntity(config.assignToId!!, config.assignTo ?: "")
            if (config.authorId != null) selectedAuthor = DataEntity(config.authorId!!, config.author ?: "")

            showConfig(config)
        } else {
            view.errorUnauthorized()
        }
        view.showFinishedInitParams()
    }

    fun clickSelectTracker() {
        view.showTrackerDialog(selectedTracker)
    }

    fun clickSelectStatus() {
        view.showStatusDialog(selectedStatus)
    }

    fun clickSelectPriority() {
        view.showPriorityDialog(selectedPriority)
    }

    fun clickSelectAssignTo() {
        // A null project or an empty project id both show the select-project error instead of
        // opening the picker.
        if (selectedProject?.id().isNullOrEmpty()) view.showError(string(R.string.issue_create_select_project))
        else view.openSelectedAssignTo(selectedProject?.id() ?: return)
    }

    fun clickSelectAuthor() {
        if (selectedProject?.id().isNullOrEmpty()) view.showError(string(R.string.issue_create_select_project))
        else view.openSelectedAuthor(selectedProject?.id() ?: return)
    }

    fun onSelectedTracker(list: List<Tracker>) {
        // The Tracker list is stored as List<Entity>, which compiles because Tracker is an Entity
        // and List is covariant.
        selectedTracker = list
        val config = WidgetConfiguration.config
        config.trackerList = list
        showConfig(config)
        // The summary is redrawn from the changed config before it is saved.
        config.save()
    }

    fun onSelectedStatus(list: List<Status>) {
        selectedStatus = list
        val config = WidgetConfiguration.config
        config.statusList = list
        showConfig(config)
        config.save()
    }

    fun onSelectedPriority(list: List<Priority>) {
        selectedPriority = list
        val config = WidgetConfiguration.config
        config.priorityList = list
        showConfig(config)
        config.save()
    }

    fun onSelectedProject(id: String?, name: String?) {
        // A null or empty id clears the in-memory project.
        selectedProject = if (id.isNullOrEmpty()) null
        else DataEntity(id, name ?: "")

        val config = WidgetConfiguration.config
        config.project = name
        config.projectId = id
        // Choosing a project resets the stored assignee, but the stored author is kept.
        config.assignTo = null
        config.assignToId = null
        showConfig(config)
        config.save()
    }

    fun onSelectedAssignTo(id: String?, name: String?) {
        selectedAssignTo = if (id.isNullOrEmpty()) null
        else DataEntity(id, name ?: "")

        val config = WidgetConfiguration.config
        config.assignTo = name
        config.assignToId = id
        showConfig(config)
        config.save()
    }

    fun onSelectedAuthor(id: String?, name: String?) {
        selectedAuthor = if (id.isNullOrEmpty()) null
        else DataEntity(id, name ?: "")

        val config = WidgetConfiguration.config
        config.author = name
        config.authorId = id
        showConfig(config)
        config.save()
    }

    fun clearFilter() {
        // The view shows the defaults of a fresh WidgetConfiguration immediately. The stored
        // config and the in-memory selections are cleared at the same time.
        selectedStatus = ArrayList()
        selectedPriority = ArrayList()
        selectedTracker = ArrayList()
        selectedProject = null
        selectedAssignTo = null
        selectedAuthor = null
        WidgetConfiguration.clearConfig()
        showConfig(WidgetConfiguration())
    }

    /**
     * Joins the entity names with ", ", for example [Bug, Feature] gives "Bug, Feature". A null or
     * empty list gives the placeholder text.
     */
    private fun getSelectedEntityTitle(list: List<Entity>?): String {
        val stringBuilder = StringBuilder()
        if (list.isNullOrEmpty()) stringBuilder.append(noSelected)
        else {
            list.forEachIndexed { i, value ->
                stringBuilder.append(value.name())
                // The separator is skipped after the last item, so there is no trailing comma.
                if (i != list.lastIndex) stringBuilder.append(", ")
            }
        }
        return stringBuilder.toString()
    }

    fun changeType(type: Int) {
        // Switching to my tasks clears project, assignee and author, both in the config and in
        // memory. If the type is already set, the method returns with no redraw and no save.
        if (type == WidgetConfiguration.TYPE_MY_TASKS) {
            val config = WidgetConfiguration.config
            if (config.type == type) return

            config.project = null
            config.projectId = null
            config.assignTo = null
            config.assignToId = null
            config.author = null
            config.authorId = null
            selectedProject = null
            selectedAssignTo = null
            selectedAuthor = null
            config.type = type
            showConfig(config)
            config.save()
        } else if (type == WidgetConfiguration.TYPE_PROJECT_TASKS) {
            val config = WidgetConfiguration.config
            if (config.type == type) return

            config.type = type
            showConfig(config)
            config.save()
        }
    }

    /**
     * Only the config is read here, so the summary shows what was written to the config, not the
     * presenter's selection fields.
     */
    private fun showConfig(config: WidgetConfiguration) {
        view.showProject(config.project ?: noSelected)
        view.showAuthor(config.author ?: noSelected)
        view.showAssignTo(config.assignTo ?: noSelected)
        view.showType(config.type)
        view.showPriority(getSelectedEntityTitle(config.priorityList))
        view.showStatus(getSelectedEntityTitle(config.statusList))
        view.showTracker(getSelectedEntityTitle(config.trackerList))
    }

    companion object {
        private const val TAG = "WidgetConfigurePresenter"
    }
}
