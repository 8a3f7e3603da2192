/*
 * Backs a screen that creates or edits a saved issue filter. It holds the chosen project, author,
 * assignee and watcher, plus lists of trackers, statuses and priorities, and pushes each choice to
 * the ICreateFilter view as display text. onCreate runs first and, for an existing filter id,
 * loads the Filter from IssueFilterManager and fills the fields from it. Picks for project and
 * people come back through onActivityResult, matched by the request codes in the companion object,
 * while tracker, status and priority lists arrive through the onSelected methods. clickSave then
 * writes the current fields into a new or the loaded Filter and saves it.
 */
package com.welvetia.redmine.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.Filter
import com.welvetia.redmine.domain.db.manager.IssueFilterManager
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.vo.Person
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.print
import com.welvetia.redmine.view.BaseView

class CreateFilterPresenter(private val view: ICreateFilter) : BasePresenter() {

    /**
     * Request codes handed to the view's openPage methods and matched against requestCode in
     * onActivityResult, so each must differ from the others.
     */
    companion object {
        const val PROJECT_RESULT_CODE = 0
        const val ASSIGN_TO_RESULT_CODE = 1
        const val AUTHOR_TO_RESULT_CODE = 3
        const val WATCHERS_RESULT_CODE = 4

        private const val TAG = "CreateFilterPresenter"
    }

    /**
     * The loaded or newly created Filter; null until onCreate finds a stored filter or clickSave
     * runs in create mode.
     */
    private var filter: Filter? = null
    /**
     * Current selections, shared by the display helpers, the select pages (which get the project's
     * id as a scope) and clickSave, which copies them into filter.
     */
    private var project: Project? = null
    private var author: Person? = null
    private var assignTo: Person? = null
    private var watcher: Person? = null
    private var trackers = listOf<Tracker>()
    private var statuses = listOf<Status>()
    private var priorities = listOf<Priority>()

    /**
     * A filterId of -1 means create mode. Any other id loads the stored filter; if
     * IssueFilterManager returns null for it, neither showModeCreate nor showModeEdit is called
     * and all fields keep their empty defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (view.filterId() == -1L) {
            view.showModeCreate()
        } else {
            IssueFilterManager.getItem(view.filterId())?.let {
                filter = it

                // projectId is stored as text and parsed back, so "12" gives id 12 while a
                // non-numeric value gives a null id, which then reaches the select pages as a null
                // project scope.
                project = Project(id = it.projectId?.toIntOrNull(), name = it.project)
                showProject(project)

                author = Person(id = it.authorId, name = it.author)
                showAuthor(author)

                assignTo = Person(id = it.assignToId, name = it.assignTo)
                showAssignTo(assignTo)

                watcher = Person(id = it.watcherId, name = it.watcher)
                showCoworker(watcher)

                // Each list is assigned and then passed to its onSelected method, which reassigns
                // the same list and renders its names.
                trackers = it.trackers
                onSelectedTracker(trackers)

                statuses = it.statuses
                onSelectedStatus(statuses)

                priorities = it.priorities
                onSelectedPriority(priorities)

                // Called after every field is rendered, so the view enters edit mode with the
                // stored values already shown.
                view.showModeEdit(it)
            }
        }
    }

    /**
     * Stores the picked trackers and shows their names through the print extension, with a null
     * name mapped to an empty string; an empty list takes the same path. Statuses and priorities
     * below follow the same steps.
     */
    fun onSelectedTracker(items: List<Tracker>) {
        trackers = items
        view.showTracker(trackers.map { it.name ?: "" }.print())
    }

    fun onSelectedStatus(items: List<Status>) {
        statuses = items
        view.showStatus(statuses.map { it.name ?: "" }.print())
    }

    fun onSelectedPriority(items: List<Priority>) {
        priorities = items
        view.showPriority(priorities.map { it.name ?: "" }.print())
    }

    /**
     * The project id, or null when no project is picked, scopes the page, and the current list is
     * passed as the preselection.
     */
    fun clickSelectStatus() {
        view.openPageSelectStatus(project?.id?.toString(), statuses)
    }

    fun clickSelectTracker() {
        view.openPageSelectTracker(project?.id?.toString(), trackers)
    }

    fun clickSelectPriority() {
        view.openPageSelectPriority(project?.id?.toString(), priorities)
    }

    fun clickSave(text: String) {
        // In create mode a new Filter is registered under the entered text before the fields are
        // copied. In edit mode the loaded filter is updated in place, under the entered text. If
        // filter is still null, every assignment and the save are skipped.
        if (!view.isEditMode()) {
            filter = Filter()
            IssueFilterManager.create(text, filter!!)
        }

        filter?.filterName = text
        filter?.author = author?.name
        filter?.authorId = author?.id
        filter?.assignTo = assignTo?.name
        filter?.assignToId = assignTo?.id
        filter?.watcher = watcher?.name
        filter?.watcherId = watcher?.id
        filter?.statuses = statuses
        filter?.trackers = trackers
        filter?.priorities = priorities
        filter?.project = project?.name
        filter?.projectId = project?.id?.toString()
        filter?.save()
    }

    /**
     * Resets every selection to null or an empty list and shows the placeholder text; the Filter
     * itself is left unchanged until clickSave copies the cleared fields into it.
     */
    fun clickClearFields() {
        author = null
        showAuthor(null)

        assignTo = null
        showAssignTo(null)

        project = null
        showProject(null)

        watcher = null
        showCoworker(null)

        statuses = listOf()
        onSelectedStatus(statuses)

        trackers = listOf()
        onSelectedTracker(trackers)

        priorities = listOf()
        onSelectedPriority(priorities)
    }

    /**
     * Ignores any result other than RESULT_OK, so a cancelled picker keeps the previous choice. An
     * unknown request code also changes nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {

            PROJECT_RESULT_CODE -> {
                val projectId = data?.getStringExtra("bundle_project_id")
                val projectName = data?.getStringExtra("bundle_project_name")
                // A missing or non-numeric id extra yields a Project with a null id but keeps the
                // name.
                project = Project(id = projectId?.toIntOrNull(), name = projectName)
                showProject(project)
            }

            ASSIGN_TO_RESULT_CODE -> {
                // Only the first id and first name of the returned arrays are kept; if either
                // array is missing or empty, the matching part of the Person is null.
                val id = data?.getStringArrayExtra("bundle_ids")?.firstOrNull()
                val name = data?.getStringArrayExtra("bundle_names")?.firstOrNull()

                assignTo = Person(id, name)
                showAssignTo(assignTo)
            }

            AUTHOR_TO_RESULT_CODE -> {
                val id = data?.getStringArrayExtra("bundle_ids")?.firstOrNull()
                val name = data?.getStringArrayExtra("bundle_names")?.firstOrNull()

                author = Person(id, name)
                showAuthor(author)
            }

            WATCHERS_RESULT_CODE -> {
                val id = data?.getStringArrayExtra("bundle_ids")?.firstOrNull()
                val name = data?.getStringArrayExtra("bundle_names")?.firstOrNull()

                watcher = Person(id, name)
                showCoworker(watcher)
            }
        }
    }

    fun clickSelectProject() {
        view.openPageSelectProject(PROJECT_RESULT_CODE)
    }

    fun clickSelectAssignTo() {
        view.openPageSelectMember(ASSIGN_TO_RESULT_CODE, project?.id?.toString())
    }

    fun clickSelectWatcher() {
        // An empty array is passed, so the watcher page opens with no ids preselected even when a
        // watcher is already chosen.
        view.openPageSelectWatchers(WATCHERS_RESULT_CODE, project?.id?.toString(), arrayOf())
    }

    fun clickSelectAuthor() {
        view.openPageSelectMember(AUTHOR_TO_RESULT_CODE, project?.id?.toString())
    }

    /**
     * A null person or a null name falls back to the issue_create_no_select string; the other show
     * helpers below do the same.
     */
    private fun showAuthor(author: Person?) {
        view.showAuthor(author?.name ?: string(R.string.issue_create_no_select))
    }

    private fun showAssignTo(user: Person?) {
        view.showAssignTo(user?.name ?: string(R.string.issue_create_no_select))
    }

    private fun showCoworker(user: Person?) {
        view.showWatchers(user?.name ?: string(R.string.issue_create_no_select))
    }

    private fun showProject(project: Project?) {
        view.showProject(project?.name ?: string(R.string.issue_create_no_select))
    }

    /**
     * A filterId of -1L selects create mode in onCreate, while clickSave asks isEditMode
     * separately to decide whether to create a new Filter.
     */
    interface ICreateFilter: BaseView {
        fun filterId(): Long
        fun isEditMode(): Boolean

        fun showLoading()
        fun hideLoading()

        fun showProject(project: String)
        fun showTracker(name: String)
        fun showPriority(name: String)
        fun showStatus(name: String)
        fun showWatchers(name: String)
        fun showAuthor(author: String)
        fun showAssignTo(assignTo: String)

        fun openPageSelectProject(resultCode: Int)
        fun openPageSelectTracker(projectId: String?, selected: List<Tracker>)
        fun openPageSelectPriority(projectId: String?, selected: List<Priority>)
        fun openPageSelectStatus(projectId: String?, selected: List<Status>)
        fun openPageSelectMember(resultCode: Int, projectId: String?)
        fun openPageSelectWatchers(resultCode: Int, projectId: String?, ids: Array<String>)
        fun showModeCreate()
        fun showModeEdit(filter: Filter)
    }
}
