/*
 * Screen where the user picks the filters for the issue widget. The presenter holds the filter
 * state and calls back through the IWidgetConfigure methods to fill the inputs, switch the visible
 * fields by widget type, and open selection dialogs or user pickers. Project and user choices come
 * back through onActivityResult, keyed by the request codes in the companion object, and are
 * passed on to the presenter. The refresh button updates the widget and closes the screen.
 */
package com.welvetia.redmine.widget.config

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.WidgetConfiguration
import com.welvetia.redmine.domain.dto.Entity
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.extensions.visible
import com.welvetia.redmine.presenter.WidgetConfigurePresenter
import com.welvetia.redmine.view.activity.BaseActivity
import com.welvetia.redmine.view.activity.SelectProjectActivity
import com.welvetia.redmine.view.activity.SelectUserActivity
import com.welvetia.redmine.view.dialog.SelectPriorityDialog
import com.welvetia.redmine.view.dialog.SelectStatusDialog
import com.welvetia.redmine.view.dialog.SelectTrackerDialog
import kotlinx.android.synthetic.main.widget_configure_activity.*

class WidgetConfigureActivity : BaseActivity(), WidgetConfigurePresenter.IWidgetConfigure,
        View.OnClickListener {
    // The presenter is created with this activity as its view, so its callbacks land on the show
    // and open methods below.
    private val presenter = WidgetConfigurePresenter(this)

    override val layoutId: Int = R.layout.widget_configure_activity

    override val isHomeAsUpEnabled: Boolean = true

    // Click listeners are wired before presenter.onCreate, so the fields are already clickable
    // when the presenter starts filling them from the saved state.
    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        initListener()
        presenter.onCreate(savedInstanceState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_refresh -> startWidget()
            // Project selection opens its picker directly; every other field is routed through the
            // presenter.
            R.id.input_project -> startActivityForResult(SelectProjectActivity.createIntent(this), PROJECT_RESULT_CODE)
            R.id.input_assign_to -> presenter.clickSelectAssignTo()
            R.id.input_author -> presenter.clickSelectAuthor()
            R.id.input_status -> presenter.clickSelectStatus()
            R.id.input_priority -> presenter.clickSelectPriority()
            R.id.input_tracker -> presenter.clickSelectTracker()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers are ignored, and no presenter call is made.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PROJECT_RESULT_CODE -> {
                    val id = data?.getStringExtra("bundle_project_id")
                    val name = data?.getStringExtra("bundle_project_name")
                    presenter.onSelectedProject(id, name)
                }
                ISSUE_ASSIGN_TO_CODE -> {
                    // Only the first selected user is used. With no data or an empty array the id
                    // is null, and the name falls back to an empty string.
                    val ids = data?.getStringArrayExtra("bundle_ids")?.getOrNull(0)
                    val names = data?.getStringArrayExtra("bundle_names")?.getOrNull(0) ?: ""
                    presenter.onSelectedAssignTo(ids.toString(), names)
                }
                ISSUE_AUTHOR_TO_CODE -> {
                    val ids = data?.getStringArrayExtra("bundle_ids")?.getOrNull(0)
                    val names = data?.getStringArrayExtra("bundle_names")?.getOrNull(0) ?: ""
                    presenter.onSelectedAuthor(ids.toString(), names)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_widget_config, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Home runs onBackPressed, and the event is still passed to super. Clearing the filter is left
    // entirely to the presenter.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_clear_filter -> presenter.clearFilter()
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showError(error: String) {
        toast(error)
    }

    // The radio group listener is attached only once the presenter reports its parameters ready.
    // Because of this, checks made by showType before then do not call changeType.
    override fun showFinishedInitParams() {
        rg_widget_tasks.setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.rb_my_tasks -> presenter.changeType(WidgetConfiguration.TYPE_MY_TASKS)
                R.id.rb_project_tasks -> presenter.changeType(WidgetConfiguration.TYPE_PROJECT_TASKS)
            }
        }
    }

    override fun showLoading() {}

    override fun hideLoading() {}

    // An unknown type value changes neither the radio selection nor field visibility.
    override fun showType(type: Int) {
        when (type) {
            WidgetConfiguration.TYPE_MY_TASKS -> {
                rg_widget_tasks.check(R.id.rb_my_tasks)
                visibleViewsMyTask()
            }
            WidgetConfiguration.TYPE_PROJECT_TASKS -> {
                rg_widget_tasks.check(R.id.rb_project_tasks)
                visibleViewsProject()
            }
        }
    }

    override fun showProject(project: String) {
        input_project.setText(project)
    }

    override fun showAssignTo(name: String) {
        input_assign_to.setText(name)
    }

    override fun showAuthor(name: String) {
        input_author.setText(name)
    }

    override fun showStatus(status: String) {
        input_status.setText(status)
    }

    // Each selection dialog receives the current selection and reports the new one back to the
    // presenter through its callback.
    override fun showStatusDialog(selected: List<Entity>) {
        SelectStatusDialog(this, true, R.string.issue_create_select_status, selected) { presenter.onSelectedStatus(it) }.show()
    }

    override fun showPriority(priority: String) {
        input_priority.setText(priority)
    }

    override fun showPriorityDialog(selected: List<Entity>) {
        SelectPriorityDialog(this, true, R.string.issue_create_select_priority, selected) { presenter.onSelectedPriority(it) }.show()
    }

    override fun showTracker(tracker: String) {
        input_tracker.setText(tracker)
    }

    override fun showTrackerDialog(selected: List<Entity>) {
        SelectTrackerDialog(this, null, true, R.string.issue_create_select_tracker, selected) { presenter.onSelectedTracker(it) }.show()
    }

    // Both user pickers open the same activity for the given project. Only the request code tells
    // onActivityResult which field the result fills.
    override fun openSelectedAssignTo(projectId: String) {
        startActivityForResult(SelectUserActivity.createIntent(this, projectId), ISSUE_ASSIGN_TO_CODE)
    }

    override fun openSelectedAuthor(projectId: String) {
        startActivityForResult(SelectUserActivity.createIntent(this, projectId), ISSUE_AUTHOR_TO_CODE)
    }

    // My-tasks mode hides the project, assignee and author fields and keeps status, tracker and
    // priority visible.
    private fun visibleViewsMyTask() {
        input_layout_project.gone(true)
        input_layout_assign_to.gone(true)
        input_layout_author.gone(true)
        input_layout_status.visible(true)
        input_layout_tracker.visible(true)
        input_layout_priority.visible(true)
    }

    // Project mode shows all six filter fields.
    private fun visibleViewsProject() {
        input_layout_project.visible(true)
        input_layout_assign_to.visible(true)
        input_layout_author.visible(true)
        input_layout_status.visible(true)
        input_layout_tracker.visible(true)
        input_layout_priority.visible(true)
    }

    // The radio group is not registered here; it gets its listener in showFinishedInitParams.
    private fun initListener() {
        btn_refresh.setOnClickListener(this)
        input_status.setOnClickListener(this)
        input_tracker.setOnClickListener(this)
        input_priority.setOnClickListener(this)
        input_project.setOnClickListener(this)
        input_assign_to.setOnClickListener(this)
        input_author.setOnClickListener(this)
    }

    // The widget is updated through Utils before the screen closes, so the refresh button also
    // serves as the confirm action.
    private fun startWidget() {
        Utils.updateWidget(this)
        finish()
    }

    // Request codes must stay distinct so that onActivityResult can tell the three pickers apart.
    companion object {
        private const val LOG = "WidgetConfigureActivity"
        private const val ISSUE_AUTHOR_TO_CODE = 2
        private const val ISSUE_ASSIGN_TO_CODE = 1
        private const val PROJECT_RESULT_CODE = 0
    }
}
