/*
 * Screen for editing an existing project: the presenter loads the project and the list of trackers
 * and pushes them in through the view interface, and later pulls the form values back out when the
 * update button calls editProject. The project details and the tracker list can arrive in either
 * order, so the project's tracker ids are kept in projectTrackerIds, and whichever of
 * showProjectDetail or showTrackers runs second ticks the matching entries in selectedItems.
 * Trackers are chosen in a multi-choice dialog and the parent project in SelectProjectActivity.
 * Whether the tracker dialog was open is saved with the instance state, so it reopens after the
 * activity is recreated.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.ProjectEditPresenter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Serves as the view for ProjectEditPresenter, which is created with this activity and reads every
 * form value through the getter overrides below.
 */
class ProjectEditActivity : BaseActivity(), ProjectEditPresenter.IProjectEdit {

    private val presenter = ProjectEditPresenter(this)
    /**
     * Filled only when the tracker dialog is confirmed with OK, so it stays empty until the user
     * confirms at least once.
     */
    private var trackerIds: ArrayList<String> = arrayListOf()
    private var parentId: String? = null
    /**
     * Parallel to trackerList: index i says whether trackerList[i] is ticked. It is assigned only
     * in showTrackers.
     */
    private lateinit var selectedItems: BooleanArray
    private var trackerList: List<Tracker> = emptyList()
    /**
     * Tracker ids of the loaded project, kept as strings so they can be compared with
     * idTracker.toString().
     */
    private var projectTrackerIds: Set<String> = emptySet()
    /**
     * True from the moment the dialog opens until it is cancelled or confirmed. It is written to
     * the saved state under SHOW_TRACKER_DIALOG.
     */
    private var isShowTrackerDialog: Boolean = false

    companion object {
        /**
         * Passed as the request code to startActivityForResult and checked again in
         * onActivityResult.
         */
        private const val PROJECT_RESULT_CODE = 0
        private const val SHOW_TRACKER_DIALOG = "show_tracker_dialog"

        @JvmStatic
        fun start(context: Context, projectId: String?) {
            context.startActivity(createIntent(context, projectId))
        }

        @JvmStatic
        fun start(context: Context, projectId: Int?) {
            // A null Int becomes a null extra, so id() then returns null.
            start(context, projectId?.toString())
        }

        @JvmStatic
        fun createIntent(context: Context, projectId: String?): Intent {
            val intent = Intent(context, ProjectEditActivity::class.java)
            // id() reads the project id back from this same key.
            intent.putExtra("bundle_project_id", projectId)
            intent.action = Intent.ACTION_VIEW
            return intent
        }
    }

    override val layoutId: Int
        get() = R.layout.activity_edit_project
    override val isHomeAsUpEnabled: Boolean
        get() = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        // Read before presenter.onCreate so that a tracker list arriving from the presenter can
        // reopen the dialog at once.
        isShowTrackerDialog = savedInstanceState?.getBoolean(SHOW_TRACKER_DIALOG) ?: false
        setPageTitle(R.string.project_edit_title)
        initListener()
        presenter.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SHOW_TRACKER_DIALOG, isShowTrackerDialog)
        presenter.onSaveInstanceState(outState)
    }

    private fun initListener() {
        val checkInheritMembers: CheckBox = findViewById(R.id.check_inherit_members)
        // The checkbox is hidden, but inheritMembers() still reports its checked state to the
        // presenter.
        checkInheritMembers.gone(true)
        findViewById<Button>(R.id.btn_project_create).setText(R.string.issue_edit_task_update)
        findViewById<Button>(R.id.btn_project_create).setOnClickListener {
            presenter.editProject()
        }
        val inputTracker: TextInputEditText = findViewById(R.id.input_trackers)
        inputTracker.setOnClickListener {
            showTrackerDialog()
        }
        val inputSubProject: TextInputEditText = findViewById(R.id.input_subproject)
        inputSubProject.setOnClickListener {
            // The selected project comes back in onActivityResult as the "bundle_project_id" and
            // "bundle_project_name" extras.
            startActivityForResult(SelectProjectActivity.createIntent(this), PROJECT_RESULT_CODE)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PROJECT_RESULT_CODE && resultCode == RESULT_OK) {
            // получаем id выбранного проекта
            val projectId: String? = data?.getStringExtra("bundle_project_id")
            val projectName: String? = data?.getStringExtra("bundle_project_name")
            // The parent is changed only when an id came back. A missing name still clears the
            // field text.
            projectId?.let {
                this.parentId = it
                val inputSubProjectLayout: TextInputLayout =
                    findViewById(R.id.input_layout_subproject)
                inputSubProjectLayout.editText?.setText(projectName)
            }
        }
    }

    override fun showLoading() {
        mLoaderDialog.show()
    }

    override fun hideLoading() {
        mLoaderDialog.dismiss()
    }

    override fun showProjectDetail(project: Project) {
        val inputName: TextInputEditText = findViewById(R.id.input_name)
        inputName.setText(project.name)
        val inputIdentifier: TextInputEditText = findViewById(R.id.input_identifier)
        // The identifier is shown but cannot be edited, so identifier() returns the loaded value.
        inputIdentifier.isEnabled = false
        findViewById<TextInputEditText>(R.id.input_identifier).setText(project.identifier)
        findViewById<TextInputEditText>(R.id.input_description).setText(
            project.description ?: ""
        )
        findViewById<TextInputEditText>(R.id.input_home_page).setText(
            project.homepage
                ?: ""
        )
        val checkPublic: CheckBox = findViewById(R.id.check_is_public)
        checkPublic.isChecked = project.isPublic ?: false
        val inputSubProject: TextInputEditText = findViewById(R.id.input_subproject)
        inputSubProject.setText(project.parent?.name ?: "")
        // Each tracker name is followed by ", ", so trackers A and B display as "A, B, ".
        project.trackers?.let { trackers ->
            val trackersMap: HashMap<String, Boolean> = hashMapOf()
            val stringBuilder = java.lang.StringBuilder()
            for (tracker: Tracker in trackers) {
                stringBuilder.append(tracker.name)
                stringBuilder.append(", ")
                trackersMap[tracker.idTracker.toString()] = true
            }

            val inputSubProjectLayout: TextInputLayout =
                findViewById(R.id.input_layout_trackers)
            inputSubProjectLayout.editText?.setText(stringBuilder.toString())

            // When the tracker list has not arrived yet, this loop ticks nothing and showTrackers
            // ticks the kept ids instead. Positions line up with trackerList.
            projectTrackerIds = trackersMap.keys
            // While trackerList is still empty this loop does not run, so selectedItems is never
            // touched before showTrackers has created it.
            for ((index: Int, tracker: Tracker) in trackerList.withIndex()) {
                if (trackersMap.containsKey(tracker.idTracker.toString())) {
                    selectedItems[index] = true
                }
            }

        }
    }

    override fun showSuccessProjectEdited() {
        Utils.showToast(this, R.string.project_success_edited)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun showTrackers(trackers: List<Tracker>) {
        this.trackerList = trackers
        // The new array is the same size as trackerList, so index i in both refers to the same
        // tracker. The project's own trackers are ticked, whichever answer came first.
        this.selectedItems = BooleanArray(trackerList.count()) { projectTrackerIds.contains(trackerList[it].idTracker.toString()) }
        // Reopens a dialog that was open before recreation, now with the fresh list and ticks.
        if (isShowTrackerDialog) showTrackerDialog()
    }

    override fun id(): String? {
        // Returns the project id set by createIntent, or null if none was passed.
        return intent.getStringExtra("bundle_project_id")
    }

    override fun name(): String {
        return findViewById<TextInputEditText>(R.id.input_name).text.toString()
    }

    override fun identifier(): String {
        return findViewById<TextInputEditText>(R.id.input_identifier).text.toString()
    }

    override fun showInvalidIdentifier() {
        toast(R.string.project_invalid_identifier)
    }

    override fun showInvalidName() {
        toast(R.string.project_invalid_name)
    }

    override fun description(): String {
        return findViewById<TextInputEditText>(R.id.input_description).text.toString()
    }

    override fun homepage(): String {
        return findViewById<TextInputEditText>(R.id.input_home_page).text.toString()
    }

    override fun isPublic(): Boolean {
        return findViewById<CheckBox>(R.id.check_is_public).isChecked
    }

    override fun parentId(): String? {
        return parentId
    }

    override fun inheritMembers(): Boolean {
        return findViewById<CheckBox>(R.id.check_inherit_members).isChecked
    }

    override fun trackerIds(): ArrayList<String> {
        // Returns the list itself, not a copy.
        return trackerIds
    }

    override fun onDestroy() {
        // Stops the presenter before the activity is torn down.
        presenter.onStop()
        super.onDestroy()
    }


    private fun showTrackerDialog() {
        // Set even when the list is empty, so a later showTrackers call opens the dialog.
        isShowTrackerDialog = true
        // With no trackers loaded nothing is shown, and selectedItems is not yet initialised.
        if (trackerList.isNotEmpty()) {
            val listItems: Array<CharSequence> =
                Array(trackerList.count()) { i -> trackerList[i].name.orEmpty() }
            val dialog = AlertDialog.Builder(this)
            // AlertDialog writes each tap into the passed selectedItems array, so the empty
            // listener is enough and the ticks persist between openings.
            dialog.setMultiChoiceItems(
                listItems,
                this.selectedItems
            ) { dialogInterface, i, isChecked -> }
            // Back or a touch outside cancels the dialog, which clears the flag so the dialog is
            // not restored.
            dialog.setOnCancelListener { isShowTrackerDialog = false }

            dialog.setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                trackerIds = ArrayList()
                val s: StringBuilder = StringBuilder()
                isShowTrackerDialog = false
                // Walks the ticks in trackerList order. With ticks [true, false, true], trackers 0
                // and 2 are added.
                for ((index: Int, item: Boolean) in selectedItems.withIndex()) {
                    if (item) {
                        val tracker: Tracker = trackerList[index]
                        trackerIds.add(tracker.idTracker.toString())
                        s.append(tracker.name)
                        s.append(", ")
                    }
                }
                val inputTrackersLayout: TextInputLayout =
                    findViewById(R.id.input_layout_trackers)
                // The field shows the names of the chosen trackers, in the same ", "-separated
                // format as showProjectDetail.
                inputTrackersLayout.editText?.setText(s.toString())
                dialogInterface.dismiss()
            }
            dialog.setTitle(R.string.issue_create_select_tracker)
            dialog.create().show()
        }
    }
}
