/*
 * Collects issue filter choices and hands them back as an activity result. The presenter is
 * created around this view and started in setUI. It fills the three spinners through
 * showIssueStatuses, showIssueTrackers and showIssuePriority, and each of these also keeps its
 * list so a spinner position can later be mapped back to an entity id. Apply reads every widget at
 * once, builds the result intent and finishes. The presenter is stopped in onDestroy.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.Entity
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.presenter.FilterIssuePresenter

/**
 * Filter of a project's issues: status, tracker, priority, "assigned to me", "created by me" and
 * the earliest update date. Returns them to ProjectDetailActivity (request 3) as extras; a choice
 * left at "any" or empty comes back as null.
 */
class FilterIssueActivity : BaseActivity(), FilterIssuePresenter.IFilterIssue {

    override val layoutId: Int = R.layout.activity_filter_issue

    override val isHomeAsUpEnabled: Boolean = true

    private val presenter = FilterIssuePresenter(this)

    /**
     * Kept in step with the spinner adapters: spinner position p > 0 maps to index p - 1 of the
     * matching list. These stay empty until the presenter delivers them.
     */
    private var statuses: List<Entity> = emptyList()
    private var trackers: List<Entity> = emptyList()
    private var priorities: List<Entity> = emptyList()

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.projects_filter)
        findViewById<Button>(R.id.btn_apply).setOnClickListener { applyFilter() }
        presenter.onCreate()
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    /**
     * True only when the launching intent carried a non-empty project id; a missing extra becomes
     * "" and so gives false.
     */
    override val isFixedProject: Boolean
        get() = projectId().isNotEmpty()

    override fun projectId(): String = intent.getStringExtra("bundle_project_id") ?: ""

    override fun showIssueStatuses(statuses: List<Status>) {
        this.statuses = statuses
        fillSpinner(R.id.sp_status, statuses)
    }

    override fun showIssueTrackers(trackers: List<Tracker>) {
        this.trackers = trackers
        fillSpinner(R.id.sp_tracker, trackers)
    }

    override fun showIssuePriority(priorities: List<Priority>) {
        this.priorities = priorities
        fillSpinner(R.id.sp_priority, priorities)
    }

    /** The first entry is "any"; the others follow the list. */
    private fun fillSpinner(spinnerId: Int, items: List<Entity>) {
        // A null name becomes an empty row instead of dropping the entry, so positions stay
        // aligned with items. For example, items [A, B] give the rows ["any", "A", "B"].
        val names = listOf(getString(R.string.filter_any)) + items.map { it.name() ?: "" }
        findViewById<Spinner>(spinnerId).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
    }

    private fun selectedId(spinnerId: Int, items: List<Entity>): String? {
        val position = findViewById<Spinner>(spinnerId).selectedItemPosition
        // Position 0 ("any") and -1 (nothing selected) both give null; position 2 gives
        // items[1].id(). This relies on the stored list being the one the spinner shows.
        return if (position > 0) items[position - 1].id() else null
    }

    private fun applyFilter() {
        val date = findViewById<EditText>(R.id.input_date_update).text.toString().trim()
        val data = Intent().apply {
            putExtra("bundle_status_id", selectedId(R.id.sp_status, statuses))
            putExtra("bundle_tracker_id", selectedId(R.id.sp_tracker, trackers))
            putExtra("bundle_priority_id", selectedId(R.id.sp_priority, priorities))
            putExtra("bundle_assign_to", if (findViewById<CheckBox>(R.id.check_assigned_to_me).isChecked) "me" else null)
            putExtra("bundle_author", if (findViewById<CheckBox>(R.id.check_author_me).isChecked) "me" else null)
            // A blank or whitespace-only date is trimmed to empty and sent as null.
            putExtra("bundle_date_update", date.ifEmpty { null })
            // The project id is passed back unchanged, and as "" when none was given.
            putExtra("bundle_project_id", projectId())
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
