/*
 * Screen for creating or editing a saved issue filter by status, priority, tracker, project,
 * assignee, author and watchers. Each field click goes to CreateFilterPresenter, which opens a
 * selection dialog or another activity, and the chosen values come back through the show* methods.
 * Results from the project and user screens come back through onActivityResult, using the request
 * code the presenter chose. Edit mode is set by the long extra "bundle_filter_id", and in that
 * mode the delete menu item is shown. Saving first asks for a name in a bottom sheet, then calls
 * presenter.clickSave and leaves the screen.
 */
package com.welvetia.redmine.view.activity.filter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.Filter
import com.welvetia.redmine.domain.db.manager.IssueFilterManager
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.presenter.CreateFilterPresenter
import com.welvetia.redmine.view.activity.BaseActivity
import com.welvetia.redmine.view.activity.SelectProjectActivity
import com.welvetia.redmine.view.activity.SelectUserActivity
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog
import com.welvetia.redmine.view.dialog.SelectPriorityDialog
import com.welvetia.redmine.view.dialog.SelectStatusDialog
import com.welvetia.redmine.view.dialog.SelectTrackerDialog
import kotlinx.android.synthetic.main.activity_create_filter.*

class CreateFilterActivity : BaseActivity(), CreateFilterPresenter.ICreateFilter, View.OnClickListener {

    // The presenter gets this activity as its view; it is started in setUI before the click
    // listeners are attached.
    private val presenter = CreateFilterPresenter(this)

    companion object {

        @JvmStatic
        fun start(context: Context, id: String) {
            context.startActivity(createIntent(context, id))
        }

        @JvmStatic
        fun start(context: Context, id: Int?) {
            // A null Int becomes the text "null", which createIntent cannot parse, so no id extra
            // is stored and the screen opens in create mode.
            start(context, id.toString())
        }

        @JvmStatic
        fun createIntent(context: Context, id: String?): Intent {
            // For example, "42" is stored as 42L, while "abc" or null stores nothing, so
            // isEditMode returns false.
            val intent = Intent(context, CreateFilterActivity::class.java)
            // The filter id is read back with getLongExtra, so it is stored as a long
            id?.toLongOrNull()?.let { intent.putExtra("bundle_filter_id", it) }
            intent.action = Intent.ACTION_VIEW
            return intent
        }
    }

    override val isHomeAsUpEnabled = true

    override val layoutId = R.layout.activity_create_filter

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        presenter.onCreate(savedInstanceState)
        initClickListener()
    }

    // This screen shows no loading state, so both loading callbacks do nothing.
    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun onClick(view: View) {
        when (view.id) {
            // The save button does not save at once; it first asks for the filter name.
            R.id.btn_save -> showFilterNameDialog()
            R.id.input_status -> presenter.clickSelectStatus()
            R.id.input_priority -> presenter.clickSelectPriority()
            R.id.input_tracker -> presenter.clickSelectTracker()
            R.id.input_project -> presenter.clickSelectProject()
            R.id.input_assign_to -> presenter.clickSelectAssignTo()
            R.id.input_author -> presenter.clickSelectAuthor()
            R.id.input_watcher -> presenter.clickSelectWatcher()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code here is the one the presenter gave to openPageSelectProject,
        // openPageSelectMember or openPageSelectWatchers, which tells it which field the result
        // belongs to.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    // Kept so showModeEdit can reveal the delete item later; it stays null until the menu is
    // created.
    private var mItemDelete: MenuItem? = null
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = getMenuInflater()
        inflater.inflate(R.menu.activity_create_filter, menu)
        mItemDelete = menu.findItem(R.id.action_delete)
        // Delete is hidden by default and only shown in edit mode.
        mItemDelete?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_clear -> presenter.clickClearFields()
            R.id.action_delete -> {
                if (isEditMode()) {
                    // In edit mode the extra is present, so the -1 default is not reached here.
                    val id = intent.getLongExtra("bundle_filter_id", -1)
                    IssueFilterManager.remove(id)
                    onBackPressed()
                }
            }
        }
        // super is still called for every item, including home and delete.
        return super.onOptionsItemSelected(item)
    }

    override fun showTracker(name: String) {
        input_layout_tracker.editText?.setText(name)
    }

    override fun showStatus(name: String) {
        input_layout_status.editText?.setText(name)
    }

    override fun showPriority(name: String) {
        input_layout_priority.editText?.setText(name)
    }

    override fun openPageSelectTracker(projectId: String?, selected: List<Tracker>) {
        // The callback passes the chosen trackers to the presenter; the dialog does not write the
        // field itself.
        SelectTrackerDialog(this, projectId, true, R.string.issue_create_select_tracker, selected, {
            presenter.onSelectedTracker(it)
        }).show()
    }

    override fun openPageSelectStatus(projectId: String?, selected: List<Status>) {
        SelectStatusDialog(this, true, R.string.issue_create_select_status, selected, {
            presenter.onSelectedStatus(it)
        }).show()
    }

    override fun openPageSelectPriority(projectId: String?, selected: List<Priority>) {
        SelectPriorityDialog(this, true, R.string.issue_create_select_priority, selected, {
            presenter.onSelectedPriority(it)
        }).show()
    }

    override fun openPageSelectProject(resultCode: Int) {
        val intent = SelectProjectActivity.createIntent(this)
        // The presenter's code is passed as the request code so that the result comes back matched
        // to its field.
        startActivityForResult(intent, resultCode)
    }

    override fun openPageSelectMember(resultCode: Int, projectId: String?) {
        // Assignee and author pickers open with no users preselected, unlike the watcher picker,
        // which passes the current ids.
        val assigneeIntent = SelectUserActivity.createIntent(
            this,
            projectId,
            arrayOf(),
            false
        )
        startActivityForResult(assigneeIntent, resultCode)
    }

    override fun showWatchers(name: String) {
        input_layout_watcher.editText?.setText(name)
    }

    override fun openPageSelectWatchers(resultCode: Int, projectId: String?, ids: Array<String>) {
        val assigneeIntent = SelectUserActivity.createIntent(
            this,
            projectId,
            ids,
            false
        )
        startActivityForResult(assigneeIntent, resultCode)
    }

    override fun showProject(project: String) {
        input_project.setText(project)
    }

    override fun showAuthor(author: String) {
        input_author.setText(author)
    }

    override fun showAssignTo(assignTo: String) {
        input_assign_to.setText(assignTo)
    }

    override fun showModeEdit(filter: Filter) {
        // The options menu may not be inflated yet, so the delete item is shown a little later
        Handler(mainLooper).postDelayed(
            {
                mItemDelete?.isVisible = true
            }, 300)
    }

    override fun showModeCreate() {
        // Create mode starts from cleared fields, using the same path as the clear menu action.
        presenter.clickClearFields()
    }

    override fun isEditMode(): Boolean {
        // With 0 as the default, any non-zero id counts as edit mode, so a stored id of 0 would be
        // treated as create.
        val id = intent.getLongExtra("bundle_filter_id", 0)
        return id != 0L
    }

    override fun filterId(): Long {
        // Returns -1 when no filter id was passed.
        return intent.getLongExtra("bundle_filter_id", -1)
    }

    private fun initClickListener() {
        btn_save.setOnClickListener(this)
        input_status.setOnClickListener(this)
        input_tracker.setOnClickListener(this)
        input_priority.setOnClickListener(this)
        input_project.setOnClickListener(this)
        input_assign_to.setOnClickListener(this)
        input_author.setOnClickListener(this)
        input_watcher.setOnClickListener(this)
    }

    private fun showFilterNameDialog() {
        val id = intent.getLongExtra("bundle_filter_id", -1)
        val dialog = RoundedBottomSheetDialog(this, R.layout.el_dialog_filter_name)

        val view = dialog.dialogView
        val edtName = view.findViewById<EditText>(R.id.input_name)
        if (isEditMode()) {
            // In edit mode the name field is filled with the stored filter's current name.
            val filter = IssueFilterManager.getItem(id)
            edtName.setText(filter?.filterName)
        }

        val tvClose = view.findViewById<TextView>(R.id.tv_filter_name_close)
        val tvSave = view.findViewById<TextView>(R.id.tv_filter_name_save)

        tvClose.setOnClickListener {
            dialog.cancel()
        }
        tvSave.setOnClickListener {
            val name = edtName.text.toString()
            // The trimmed name must be at least 2 characters: "ab" is accepted, while "a" or " b "
            // keeps the dialog open.
            if (name.isNotBlank() && name.trim().length >= 2) {
                presenter.clickSave(name)
                dialog.cancel()
                // After saving, the dialog is closed and the screen is left through the back
                // action.
                onBackPressed()
            }
        }
        dialog.show()
    }
}
