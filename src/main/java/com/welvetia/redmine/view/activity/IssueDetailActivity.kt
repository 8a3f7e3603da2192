/*
 * Shows one issue on a details screen. The issue id and some preview text come from the launching
 * intent, and IssueDetailPresenter does the loading, calling back through the IIssueDetail methods
 * to fill the header, the list and the loading spinner. Clicks in the action menu and the options
 * menu, plus EventBus events, are passed to the presenter or open other screens. When an edit or a
 * new relation reports a change, the presenter refreshes. Favourite state is held in isFavorite
 * and mirrored in the local IssueFavoriteManager store.
 */
package com.welvetia.redmine.view.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.db.manager.IssueFavoriteManager
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.domain.vo.RemoveAttachmentEvent
import com.welvetia.redmine.domain.vo.RemoveRelationEvent
import com.welvetia.redmine.domain.vo.ViewEvent
import com.welvetia.redmine.other.ShortcutUtil
import com.welvetia.redmine.other.UploadFileHelper
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.animateViewAppearing
import com.welvetia.redmine.other.contract.CreateIssueRelationContract
import com.welvetia.redmine.other.contract.EditIssueContract
import com.welvetia.redmine.other.contract.SelectCoworkersContract
import com.welvetia.redmine.other.extensions.baseUrl
import com.welvetia.redmine.other.extensions.colorIcon
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.shape
import com.welvetia.redmine.other.extensions.toAuthKey
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.extensions.visible
import com.welvetia.redmine.presenter.IssueDetailPresenter
import com.welvetia.redmine.presenter.IssueDetailPresenter.IIssueDetail
import com.welvetia.redmine.view.adapter.issue.detail.IssueDetailAdapter
import com.welvetia.redmine.view.custom.FilePickerBottomSheetDialog
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog
import com.welvetia.redmine.view.dialog.SpentTimeDialog
import kotlinx.android.synthetic.main.activity_issues_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks

/**
 * Acts as the presenter's view, as the pull-to-refresh listener, as the EasyPermissions callback
 * target and as one shared click handler for the action buttons.
 */
class IssueDetailActivity : BaseActivity(), IIssueDetail, OnRefreshListener, PermissionCallbacks,
    OnClickListener {

    /**
     * Built during field initialisation with this activity as its view, so it exists before setUI
     * runs.
     */
    private val presenter = IssueDetailPresenter(this)
    /**
     * Stays null until showIssueDetail delivers the loaded issue. Any action wrapped in
     * mIssue?.let does nothing before then.
     */
    private var mIssue: Issue? = null
    private var isUpdate: Boolean = false
    private var isFavorite: Boolean = false
    /**
     * Filled in setUI from IssuePriorityManager.
     */
    private var mPriorityColors: Map<Int, Int> = hashMapOf()
    private val adapter = IssueDetailAdapter()

    /**
     * The result launchers are registered as fields so they exist before the activity is created,
     * as the Activity Result API requires. An edit triggers a refresh only when the contract
     * returns true.
     */
    private val editIssueContract = registerForActivityResult(EditIssueContract()) {
        if (it) presenter.onRefresh()
    }
    /**
     * Refreshes only when the contract returns a non-null, non-empty result.
     */
    private val createRelationContract = registerForActivityResult(CreateIssueRelationContract()) {
        if (!it.isNullOrEmpty()) presenter.onRefresh()
    }
    /**
     * Every result is forwarded to the presenter, including a null or empty one, and the presenter
     * decides what to do.
     */
    private val createAddCoworkerContract = registerForActivityResult(SelectCoworkersContract()) {
        presenter.onResultSelectedCoworkers(it)
    }

    /**
     * Project name taken from the intent. ProjectDetailActivity receives it when the project label
     * is clicked.
     */
    private var issueProject: String? = null
    private var mProjectId: String? = null
    /**
     * Kept so that showIssueDetail can show or hide these items after loading. Both stay null
     * until the options menu is inflated.
     */
    private var mItemJournal: MenuItem?=null
    private var mItemSubIssue: MenuItem?=null

    override val layoutId: Int = R.layout.activity_issues_detail

    override val isHomeAsUpEnabled: Boolean = true

    override fun setUI(savedInstanceState: Bundle?) {
        pageTitle ="#"+issueId
        // Puts the intent's subject, project and priority text on screen so the header is not
        // blank while the presenter loads.
        initBundleVariable()
        mPriorityColors = IssuePriorityManager.getColorMap()
        swipe_layout.setOnRefreshListener(this)
        initFab()
        initRecyclerView()
        // Called after the swipe listener and the adapter are attached, so the presenter's first
        // callbacks find those views ready.
        presenter.onCreate(savedInstanceState)
        // Runs after initFab, so favoriteUpdate has already set this button's icon and listener
        // before it is hidden.
        action_favorite.visibility = View.GONE //hide favorite action button
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_issue_detail, menu)
         mItemSubIssue = menu.findItem(R.id.action_sub_issue)
        // History and sub-issue items start hidden. showIssueDetail reveals them only if the
        // loaded issue has journals or children.
        mItemSubIssue?.isVisible=false
         mItemJournal= menu.findItem(R.id.action_history)
        mItemJournal?.isVisible=false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_add_comment -> showAddCommentDialog()
            // The edit screen gets only the issue id. editIssueContract refreshes on return.
            R.id.action_edit_issue -> editIssueContract.launch(issueId)
            // The shortcut id is "issue_" plus the issue id, and its label is the subject
            // currently shown. The intent comes from createIntent without a subject.
            R.id.action_add_to_home_screen -> ShortcutUtil.createOnHomeScreen(
                this, "issue_" + issueId, issues?.text.toString(),
                R.drawable.ic_shortcut_issue,
                createIntent(this, issueId)
            )
            R.id.action_sub_issue -> SubIssueActivity.start(this, issueId)
            R.id.action_history -> IssueHistoryChangeActivity.start(this, issueId)
            R.id.action_open_web -> Utils.openUrlInBrowser(this, issueWebLink())
        }
        // Always returns the superclass result, even for items handled above.
        return super.onOptionsItemSelected(item)
    }


    //IIssueDetail
    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun showIssueDetail(issue: Issue) {
        mIssue = issue

        // The server's isFavorited flag wins. The local favourites store is consulted only when
        // that flag is null.
        isFavorite =
            issue.isFavorited ?: IssueFavoriteManager.isFavorite(issue.idIssue)
        // Revealed after a 300 ms delay. The menu items may still be null if the options menu has
        // not been inflated, hence the checks. For example, an issue with an empty journals list
        // keeps the history item hidden.
        Handler(mainLooper).postDelayed({
            issues_actions.visible(true)
            if (mItemJournal != null) mItemJournal!!.isVisible = !issue.journals.isNullOrEmpty()
            if (mItemSubIssue != null) mItemSubIssue!!.isVisible = !issue.children.isNullOrEmpty()
        }, 300L)
        setDataIssue(issue)
        recycler_view.animateViewAppearing()
    }

    override fun showData(list: List<IssueDetailEntity>) {
        // Replaces the whole adapter list with a mutable copy of the presenter's list.
        adapter.setNewInstance(list.toMutableList())
    }

    override fun showFirstNewComment() = App.preference.showFirstNewComment()

    override fun showSuccessAddedTime() {
        App.instance.trackEvent("spent time", "save_time_from_issue", "Add")
        toast(R.string.timer_success_push_to_redmine)
        presenter.onRefresh()
        Utils.updateWidget(this)
    }

    override fun showSuccessAddedComments() {
        App.instance.trackEvent("issue", "add_comment", "Add")
        toast(R.string.issue_detail_success_note)
        presenter.onRefresh()
    }

    override fun updateDataItem(newItem: IssueDetailEntity) {
        // Items are matched by viewType only, so just the first item of that type is replaced. If
        // no item has that type, the update is dropped.
        val index = adapter.data.indexOfFirst { it.viewType == newItem.viewType }
        if (index == -1) return
        adapter.setData(index, newItem)

    }

    override fun openCoworkersPage(projectId: String?, ids: IntArray) {
        // Launches coworker selection with the loaded issue's id, or null if not loaded yet,
        // together with the given project id.
        createAddCoworkerContract.launch(Pair(mIssue?.idIssue, projectId))
    }

    override val issueId: String?
        get() = intent.getStringExtra("bundle_issue_id")

    override val projectId: String?
        get() = this.mProjectId
    //IIssueDetail

    @AfterPermissionGranted(RC_READ_WRITE_STORAGE)
    private fun showDialogAttachFile() {
        // The @AfterPermissionGranted annotation makes EasyPermissions call this method again once
        // storage permission is granted for RC_READ_WRITE_STORAGE. That is why
        // onPermissionsGranted can stay empty.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Chosen paths go straight to startUploadFiles, which ignores a null or empty
            // selection.
            val fileDialog = FilePickerBottomSheetDialog { paths ->
                startUploadFiles(paths)
            }
            fileDialog.show(supportFragmentManager, SELECTED_FILES)
        } else {
            EasyPermissions.requestPermissions(
                this, getString(R.string.file_storage_permission), RC_READ_WRITE_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Handles the action buttons and the project label. Whichever view is clicked, the action menu
     * is closed at the end.
     */
    override fun onClick(v: View) {
        when (v.id) {

            R.id.action_favorite -> {
                isUpdate = true
                if (isFavorite) {
                    // Removal is keyed by the intent's issue id as a string. Adding needs the
                    // loaded issue object.
                    IssueFavoriteManager.remove(issueId.toString())
                } else {
                    mIssue?.let {
                        IssueFavoriteManager.createOrUpdate(it)
                        toast(R.string.issue_favorite_msg_added)
                    }
                }
                // Flips the flag after the store change, then favoriteUpdate redraws the label and
                // icon to match.
                isFavorite = !isFavorite
               favoriteUpdate()
            }

            // The dialog's success callback reuses showSuccessAddedTime, which logs an event,
            // refreshes the issue and updates the widget.
            R.id.action_add_time -> SpentTimeDialog(
                this,
                mIssue?.idIssue,
                action = {
                    showSuccessAddedTime()
                }).show()

            R.id.action_add_subtask -> mIssue?.let {
                // Opens the edit screen with request code 5, passing the issue id, true, and the
                // project's id and name.
                startActivityForResult(
                    IssueEditActivity.createIntent(
                        this, it.idIssue, true,
                        it.project?.id.toString(), it.project?.name
                    ), 5
                )
            }
            R.id.action_attach_file -> showDialogAttachFile()

            R.id.action_add_relation -> createRelationContract.launch(issueId)

            R.id.action_add_coworker -> presenter.clickAddCoworker()

            R.id.action_start_task -> mIssue?.let { issue ->
                TimerDetailActivity.start(
                    this,
                    issue.idIssue,
                    issue.subject, issue.project?.id.toString(),
                    issue.project?.name
                )
            }

            // Uses mProjectId from the loaded issue and the project name from the intent. Either
            // may be null before loading finishes.
            R.id.project -> ProjectDetailActivity.start(this, mProjectId,issueProject)

        }
        issues_actions.close(false)
    }

    override fun onDestroy() {
        // Stops the presenter first. Then an issue already saved as a local favourite gets its
        // stored copy overwritten with the latest loaded data.
        presenter.onStop()
        // Only an issue already kept as a local favourite gets its stored copy refreshed.
        mIssue?.takeIf { IssueFavoriteManager.isFavorite(it.idIssue) }?.let { IssueFavoriteManager.createOrUpdate(it) }
        super.onDestroy()
    }

    override fun onRefresh() {
        presenter.onRefresh()
    }

    /**
     * Left empty because the annotated showDialogAttachFile is re-invoked by EasyPermissions after
     * a grant.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial opens the app settings dialog. An ordinary denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    /**
     * Runs on the main thread. Relation and attachment removals pass their id as a string to the
     * presenter, and any other ViewEvent is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAttachFileChangeEvent(event: ViewEvent) {
        when (event) {
            is RemoveRelationEvent -> presenter.deleteRelation(event.id.toString())
            is RemoveAttachmentEvent -> presenter.deleteAttachmentFile(event.id.toString())
            else -> Unit
        }
    }

    override fun onStart() {
        super.onStart()
        // The activity is subscribed only between onStart and onStop, so events posted while it is
        // stopped are not received here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun initBundleVariable() {

        val issueSubject = intent.getStringExtra("bundle_issue_subject")
        issueProject = intent.getStringExtra("bundle_project_name")
        val priorityName = intent.getStringExtra("bundle_issue_priority")

        // Safe calls leave the text unchanged if a view is missing from the layout.
        issues?.text = issueSubject
        project?.text = issueProject
        tv_priority?.text = priorityName
    }

    private fun initRecyclerView() {
        // Nested scrolling is turned off so the list scrolls with its parent instead of
        // separately.
        recycler_view.isNestedScrollingEnabled = false
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
    }

    private fun initFab() {
        // Every action icon is tinted with the theme's colorAccent attribute.
        val color = Utils.getAttrColor(this, R.attr.colorAccent)

        action_add_relation.colorIcon(color, R.drawable.ic_relation)
        action_add_relation.setOnClickListener(this)

        action_add_time.colorIcon(color, R.drawable.ic_time)
        action_add_time.setOnClickListener(this)

        action_start_task.colorIcon(color, R.drawable.ic_play)
        action_start_task.setOnClickListener(this)

        action_add_subtask.colorIcon(color, R.drawable.ic_subissue_black)
        action_add_subtask.setOnClickListener(this)

        action_attach_file.colorIcon(color, R.drawable.ic_attach_file)
        action_attach_file.setOnClickListener(this)

        action_add_coworker.colorIcon(color, R.drawable.ic_user)
        action_add_coworker.setOnClickListener(this)
        project.setOnClickListener(this)

        // The action menu stays hidden until showIssueDetail reveals it after the first load.
        issues_actions.gone(true)
        favoriteUpdate()
    }

    /**
     * Chooses the label and icon from isFavorite, then reattaches the click listener each time it
     * runs.
     */
    private fun favoriteUpdate() {
        val color = Utils.getAttrColor(this, R.attr.colorAccent)
        val favoriteIcon: Int
        if (isFavorite) {
            action_favorite.labelText = getString(R.string.issue_favorite_remove)
            favoriteIcon = R.drawable.ic_favorite
        } else {
            action_favorite.labelText = getString(R.string.issue_favorite_add)
            favoriteIcon = R.drawable.ic_favorite_inline
        }
        action_favorite.colorIcon(color, favoriteIcon)
        action_favorite.setOnClickListener(this)
    }

    private fun showAddCommentDialog() {
        val dialog = RoundedBottomSheetDialog(this, R.layout.el_dialog_add_comment)
        val edtComment =
            dialog.dialogView.findViewById<EditText>(R.id.input_comment)
        // The !! assumes both views exist in the dialog layout. A missing id would throw.
        dialog.findViewById<TextView>(R.id.tv_add_comment_close)!!.setOnClickListener { dialog.cancel() }
        dialog.findViewById<TextView>(R.id.tv_add_comment)!!.setOnClickListener {
            // Sends the text as typed, even when empty, then closes the dialog right away without
            // waiting for the presenter.
            presenter.addCommentIssue(edtComment.text.toString())
            dialog.cancel()
        }
        dialog.show()
    }


    private fun startUploadFiles(files: List<String>?) {
        // Returns without starting an upload when nothing was picked.
        if (files.isNullOrEmpty()) return
        val builder = UploadFileHelper.Builder(this, this)
        builder.filePaths = files
        builder.listener = (object : UploadFileHelper.ResultListener {
            // Upload tokens, keyed as UploadFileHelper provides them, are handed to the presenter
            // to attach to the issue.
            override fun onUploaded(tokens: Map<String, String?>) {
                presenter.addFilesToIssue(tokens)
                App.instance.trackEvent("issue", "attach_file", "Change")
            }

            override fun onUiProgress(isUploading: Boolean) {
                // Orientation changes are blocked while uploading, and the loader dialog is shown
                // for the same period.
                Utils.disableChangeOrientation(this@IssueDetailActivity, isUploading)
                if (isUploading) mLoaderDialog.show()
                else mLoaderDialog.dismiss()
            }

            override fun onError(message: String) {
                toast(message)
            }
        })
        builder.start()
    }

    private fun setDataIssue(issue: Issue) {
        // A null subject clears the text that the intent had set.
        issues?.text = issue.subject ?: ""
        // Project id and name change only when the issue has a project. Otherwise the intent's
        // project name stays on screen.
        issue.project?.let {
            mProjectId = it.id.toString()
            project?.text = it.name ?: ""
        }
        issue.priority?.let {
            // The colour is looked up per priority id and used for the text, the label's shape and
            // its visibility.
            val schemeColor = IssuePriorityManager.getColor(it.idPriority)
            tv_priority?.apply {
                text = issue.priority?.name
                setTextColor(schemeColor)
                shape(schemeColor)
                visible(true)
            }
        }
    }

    private fun issueWebLink(): String {
        // Joins the configured base URL, "issues/" and the issue id run through toAuthKey.
        return "${baseUrl()}issues/${issueId.toAuthKey()}"
    }

    companion object {
        private const val RC_READ_WRITE_STORAGE = 1
        private const val SELECTED_FILES = "selected_files"

        @JvmStatic
        fun start(context: Context, issueId: String?, issueSubject: String? = null) {
            // Same intent as the shortcut uses, but started as a normal activity.
            val intent = createIntent(context, issueId, issueSubject)
            context.startActivity(intent)
        }

        @JvmStatic
        fun start(context: Context, issueId: Int?, issueSubject: String? = null) {
            // A null id is passed through as null.
            start(context, issueId?.toString(), issueSubject)
        }

        @JvmStatic
        fun createIntent(context: Context, issueId: String?, issueSubject: String? = null): Intent {
            // These extra keys must match the ones read by issueId and initBundleVariable. Project
            // name and priority are never set here, so those header fields stay empty until the
            // presenter loads the issue.
            val intent = Intent(context, IssueDetailActivity::class.java)

            intent.putExtra("bundle_issue_subject", issueSubject)
            intent.putExtra("bundle_issue_id", issueId)
            // The intent's action is set to ACTION_VIEW. createIntent also builds the home-screen
            // shortcut's intent.
            intent.action = Intent.ACTION_VIEW
            return intent
        }
    }
}
