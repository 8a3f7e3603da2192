/*
 * Runs the Android screen for creating a new project. It hands the work to ProjectCreatePresenter,
 * which reads the form back through the IProjectCreate getters and calls back to show loading,
 * validation toasts, tracker choices or success. The parent project is picked in
 * SelectProjectActivity and kept in parentId, which is saved in the instance bundle so it survives
 * recreation. Typing a name fills the identifier field, and the presenter is stopped when the
 * activity is destroyed.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.onChange
import com.welvetia.redmine.presenter.ProjectCreatePresenter
import com.welvetia.redmine.view.dialog.SelectTrackerDialog
import kotlinx.android.synthetic.main.activity_edit_project.*
import java.util.Locale

class ProjectCreateActivity : BaseActivity(),ProjectCreatePresenter.IProjectCreate {

    companion object {
        /**
         * Request code for SelectProjectActivity, matched in onActivityResult.
         */
        private const val PROJECT_RESULT_CODE = 0

        @JvmStatic
        fun start(context: Context) = context.startActivity(createIntent(context))

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, ProjectCreateActivity::class.java).apply {
                action = Intent.ACTION_VIEW
            }
        }
    }

    private var parentId : String? = null
    private val presenter = ProjectCreatePresenter(this)
    override val layoutId: Int = R.layout.activity_edit_project
    override val isHomeAsUpEnabled: Boolean = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.project_create_title)
        initGenerateIdentifier()
        initListener()
        presenter.onCreate(savedInstanceState)
        // Restored only when the key is present, so a fresh launch keeps parentId null.
        if (savedInstanceState?.containsKey("state_parent_id") == true) {
            parentId = savedInstanceState.getString("state_parent_id")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("state_parent_id", parentId)
    }

    private fun initListener() {
        // The inherit-members checkbox is hidden, yet inheritMembers() still reports its checked
        // state.
        check_inherit_members.gone(true)
        btn_project_create.setText(R.string.project_create_button)
        btn_project_create.setOnClickListener { presenter.createProject() }
        input_trackers.setOnClickListener { presenter.clickSelectTrackers() }
        input_subproject.setOnClickListener {
            startActivityForResult(SelectProjectActivity.createIntent(this@ProjectCreateActivity), PROJECT_RESULT_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PROJECT_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            // If RESULT_OK arrives without data, parentId becomes null and the field shows the
            // no-selection text.
            parentId = data?.getStringExtra("bundle_project_id")
            val name = data?.getStringExtra("bundle_project_name")
            input_subproject.setText(name ?: string(R.string.issue_create_no_select))
        }
    }

    override fun showLoading() = mLoaderDialog.show()

    override fun hideLoading() = mLoaderDialog.dismiss()

    override fun showSuccessProjectCreated() {
        toast(R.string.project_success_created)
        // An empty RESULT_OK intent only tells a caller that used startActivityForResult that
        // creation succeeded.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Read from the launch intent; createIntent adds no extras, so this is null when the screen is
     * opened through start or createIntent.
     */
    override fun id(): String? = intent.getStringExtra("bundle_project_id")

    override fun name(): String = input_name.text.toString()

    override fun identifier(): String = input_identifier.text.toString()

    override fun showInvalidIdentifier() = toast(R.string.project_invalid_identifier)

    override fun showInvalidName() = toast(R.string.project_invalid_name)

    override fun description(): String = input_description.text.toString()

    override fun homepage(): String = input_home_page.text.toString()

    override fun isPublic(): Boolean = check_is_public.isChecked

    override fun parentId(): String? = parentId

    override fun inheritMembers(): Boolean = check_inherit_members.isChecked

    override fun showSelectedTrackers(trackers: String) {
        input_trackers.setText(trackers)
    }

    override fun showTrackersDialog(trackers: List<Tracker>) {
        // The selection is passed back to presenter.onSelectedTrackers.
        SelectTrackerDialog(
            this, null, true, R.string.issue_create_select_tracker, trackers
        ) { presenter.onSelectedTrackers(it) }.show()
    }

    override fun onDestroy() {
        // Stops the presenter before the activity is torn down.
        presenter.onStop()
        super.onDestroy()
    }

    // Derives the project identifier from the typed name
    private fun initGenerateIdentifier() {
        input_name.onChange {
            val input = it.toLowerCase(Locale.getDefault())
            // Disallowed characters become dashes, then each non-overlapping "--" pair is removed.
            // For example, "My App" gives "my-app", "a  b" gives "ab", and "a   b" gives "a-b".
            val regex = Regex("[^\\\\a-z0-9]")
            val identifier = regex.replace(input, "-").replace("--", "")
            input_identifier.setText(identifier)
        }
    }
}
