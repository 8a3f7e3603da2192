/*
 * Lets the user create or edit an issue through a form whose fields are filled and read by an
 * IssueEditPresenter; the activity is the presenter's view and owns no issue logic. User actions
 * such as taps, picker choices, dialog selections and activity results are forwarded to the
 * presenter, which answers through the show and openPage callbacks. The presenter reads form
 * values back through getters like subject(), description(), doneRatio() and
 * adapterCustomFields(). The description is edited as HTML with an Aztec visual editor, a source
 * editor and a formatting bar that appears only while one of the editors has focus.
 */
package com.welvetia.redmine.view.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.api.AuthInterceptor
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.domain.vo.CustomFieldEdit
import com.welvetia.redmine.other.UploadFileHelper
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.analytics.AnalitycsTracker
import com.welvetia.redmine.other.contract.SelectFileContract
import com.welvetia.redmine.other.extensions.baseUrl
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.other.extensions.logI
import com.welvetia.redmine.other.extensions.onChange
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.html.CssBackgroundColorPlugin
import com.welvetia.redmine.presenter.IssueEditPresenter
import com.welvetia.redmine.view.adapter.issue.edit.EditIssueCustomFieldAdapter
import com.welvetia.redmine.view.dialog.SelectItemsDialog
import com.welvetia.redmine.view.dialog.SelectPriorityDialog
import com.welvetia.redmine.view.dialog.SelectStatusDialog
import com.welvetia.redmine.view.dialog.SelectTrackerDialog
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.IOException
import java.util.GregorianCalendar

import kotlinx.android.synthetic.main.activity_edit_issue.*

import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.observer.request.RequestObserverDelegate
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest

import org.wordpress.aztec.Aztec
import org.wordpress.aztec.AztecText
import org.wordpress.aztec.ITextFormat
import org.wordpress.aztec.plugins.CssUnderlinePlugin
import org.wordpress.aztec.toolbar.IAztecToolbarClickListener

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class IssueEditActivity : BaseActivity(), IssueEditPresenter.IIssueEdit, SwipeRefreshLayout.OnRefreshListener, DatePickerDialog.OnDateSetListener, View.OnClickListener, EasyPermissions.PermissionCallbacks, IAztecToolbarClickListener, AztecText.OnImeBackListener, View.OnFocusChangeListener {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, issueId: String? = null, isParent: Boolean = false, projectId: String? = null, project: String? = null): Intent {
            val intent = Intent(context, IssueEditActivity::class.java)
            intent.putExtra("bundle_issue_id", issueId)
            intent.putExtra("bundle_issue_is_parent", isParent)
            intent.putExtra("bundle_project_id", projectId)
            intent.putExtra("bundle_project_name", project)
            intent.action = Intent.ACTION_VIEW
            return intent
        }

        @JvmStatic
        fun start(context: Context, issueId: String?) {
            val intent = createIntent(context, issueId, false)
            context.startActivity(intent)
        }

        @JvmStatic
        fun start(context: Context, issueId: String? = null, isParent: Boolean = false, projectId: String? = null, project: String? = null) {
            val intent = createIntent(context, issueId, isParent, projectId, project)
            context.startActivity(intent)
        }

        /**
         * Tag under which the date picker fragment is shown.
         */
        private const val DATA_PICKER_TAG = "date_picker"
        private const val RC_READ_WRITE_STORAGE = 2343
    }

    override val layoutId = R.layout.activity_edit_issue

    /**
     * Built with this activity as its view at construction, before any layout exists, so the
     * presenter must not touch views until setUI has run.
     */
    private val presenter = IssueEditPresenter(this)
    /**
     * Assigned only in initHtmlDescriptionInput; description() and setIssueInfo read it and would
     * throw if they ran before that.
     */
    private lateinit var aztec: Aztec
    /**
     * Holds the editable custom fields; its data list is the one the presenter reads back through
     * adapterCustomFields().
     */
    private val adapter = EditIssueCustomFieldAdapter()

    override val isHomeAsUpEnabled = true

    override fun onDestroy() {
        // Lets the presenter stop its work before the activity is torn down.
        presenter.onStop()
        super.onDestroy()
    }

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        // The presenter gets the saved state first; the listeners, the seek bar label, the
        // recycler view and the HTML editor are wired afterwards.
        presenter.onCreate(savedInstanceState)

        initClickListener()
        initSeekDoneRatio()
        swipe_layout.setOnRefreshListener(this)
        initRecyclerView()
        initHtmlDescriptionInput()

        input_subject.requestFocus()
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun showIssueDetail(issue: Issue) {
        setIssueInfo(issue)
    }

    override fun issueId(): String? {
        return intent.getStringExtra("bundle_issue_id")
    }

    override fun isParent(): Boolean {
        return intent.getBooleanExtra("bundle_issue_is_parent", false)
    }

    override fun projectName(): String? {
        return intent.getStringExtra("bundle_project_name")
    }

    override fun projectId(): String? {
        return intent.getStringExtra("bundle_project_id")
    }

    override fun showProject(name: String) {
        input_layout_project.editText?.setText(name)
    }

    override fun showEnableProject(isEnable: Boolean) {
        input_project.isEnabled = isEnable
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

    override fun subject(): String {
        return this.input_layout_subject.editText?.text.toString()
    }

    override fun description(): String {
        // Serialises the visual editor's content to HTML, so the presenter receives markup rather
        // than plain text.
        return aztec.visualEditor.toHtml()
    }

    override fun estimatedHours(): String {
        return this.input_layout_labour_time.editText?.text.toString()
    }

    override fun showVersion(name: String) {
        input_layout_version.editText?.setText(name)
    }

    override fun doneRatio(): String {
        // The seek bar holds tenths, so progress 7 is sent as "70"; setIssueInfo performs the
        // reverse mapping.
        return seek_done_ratio.progress.times(10).toString()
    }

    override fun showAssignTo(name: String) {
        input_layout_assign_to.editText?.setText(name)
    }

    override fun showWatchers(text: String) {
        input_layout_watchers.editText?.setText(text)
    }

    override fun showTitle(text: String) {
        setPageTitle(text)
    }

    override fun showSubTitle(text: String) {
        supportActionBar?.subtitle = text
    }

    override fun showButtonTitle(text: Int) {
        btn_issue_create.setText(text)
    }

    override fun showDatePicker(year: Int, month: Int, day: Int) {
        // The year, month and day come from the presenter unchanged; the picked date returns
        // through onDateSet.
        val datePickerDialog = DatePickerDialog.newInstance(this, year, month, day)
        datePickerDialog?.apply {
            vibrate(true)
            version = DatePickerDialog.Version.VERSION_2
            show(this@IssueEditActivity.fragmentManager, DATA_PICKER_TAG)
        }
    }

    override fun showDateStart(date: String) {
        input_layout_date_start.editText?.setText(date)
    }

    override fun showDateEnd(date: String) {
        input_layout_date_end.editText?.setText(date)
    }

    override fun openPageSelectTracker(projectId: String?) {
        // Single-choice dialog; only the first selected tracker is passed on, and an empty
        // selection sends nothing to the presenter.
        val dialog = SelectTrackerDialog(this, projectId, false, R.string.issue_create_select_tracker) {
            it.firstOrNull()?.let { tracker -> presenter.onSelectedTracker(tracker) }
        }
        dialog.show()
    }

    override fun openPageSelectStatus(projectId: String?) {
        val dialog = SelectStatusDialog(this, false, R.string.issue_create_select_status) {
            it.firstOrNull()?.let { status -> presenter.onSelectedStatus(status) }
        }
        dialog.show()
    }

    override fun openPageSelectPriority(projectId: String?) {
        val dialog = SelectPriorityDialog(this, false, R.string.issue_create_select_priority) {
            it.firstOrNull()?.let { priority -> presenter.onSelectedPriority(priority) }
        }
        dialog.show()
    }

    override fun openPageSelectMember(resultCode: Int, projectId: String) {
        val intent = SelectUserActivity.createIntent(this, projectId)
        startActivityForResult(intent, resultCode)
    }

    @AfterPermissionGranted(RC_READ_WRITE_STORAGE)
    override fun openPageSelectFile(resultCode: Int) {
        // Launches the file picker directly if read access is already granted; otherwise it asks
        // for access with RC_READ_WRITE_STORAGE, and a permanent denial is handled in
        // onPermissionsDenied.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            selectFileContract.launch(this)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.file_storage_permission), RC_READ_WRITE_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * The picker's result does not pass through onActivityResult; it is wrapped in an Intent whose
     * bundle_file_path extra holds the first chosen path (or null) and sent to the same presenter
     * entry under a fixed request code and RESULT_OK.
     */
    private val selectFileContract = registerForActivityResult(SelectFileContract()) {
        presenter.onActivityResult(7, Activity.RESULT_OK, Intent().apply {
            putExtra("bundle_file_path", it.firstOrNull())
        })
    }

    override fun openPageSelectVersion(resultCode: Int, projectId: String) {
        val intent = SelectVersionActivity.createIntent(this, projectId)
        startActivityForResult(intent, resultCode)
    }

    override fun openPageSelectProject(resultCode: Int) {
        val intent = SelectProjectActivity.createIntent(this)
        startActivityForResult(intent, resultCode)
    }

    override fun openPageSelectWatchers(resultCode: Int, issueId: String?, projectId: String?, ids: Array<String>?) {
        // Passes the already chosen watcher ids (an empty array when null) together with a
        // multi-select flag, so the user list can open with those entries preselected.
        val intent = SelectUserActivity.createIntent(this, projectId, ids ?: arrayOf(), true)
        startActivityForResult(intent, resultCode)
    }

    override fun openPageSelectCategory(resultCode: Int, projectId: String) {
        val intent = CategoriesActivity.createIntent(this, projectId, true)
        startActivityForResult(intent, resultCode)
    }

    override fun showCategory(name: String) {
        input_category.setText(name)
    }

    override fun onRefresh() {
        presenter.onRefresh()
    }

    override fun openSelectDialog(title: String, list: List<String>, selected: List<String>, isMultiChoice: Boolean) {
        SelectItemsDialog(this, list, selected, isMultiChoice, title) {
            // The dialog's selection goes back to the presenter, which decides which field it
            // fills.
            presenter.onSelectedDialogChoice(it)
        }.show()
    }

    @Throws(IOException::class)
    override fun uploadFileFromCustomField(map: Map<String, String>) {
        // Sends a multipart PUT to baseUrl + "issues/<id>.json" so the chosen files are attached
        // to custom field values of the existing issue.
        MultipartUploadRequest(App.instance, this.baseUrl() + "issues/${issueId()}" + ".json")
                .setNotificationConfig { _, _ -> UploadFileHelper.notificationConfig(this) }
                .setMethod("PUT")
                .apply {
                    // Copies the headers AuthInterceptor produces onto the upload request, because
                    // this request is sent by the upload service and not through the app's regular
                    // HTTP client.
                    AuthInterceptor(RedmineAuthStore()).headers().forEach {
                        addHeader(it.key, it.value)
                    }
                    map.forEach {
                        // Each map entry holds a custom field id as key and a local file path as
                        // value. Field id 12 yields the part name
                        // issue[custom_field_values][12][dummy][file].
                        addFileToUpload(it.value, "issue[custom_field_values][${it.key}][dummy][file]")
                    }
                }
                .subscribe(this, this, object : RequestObserverDelegate {
                    // Set by onError so that onCompleted, which runs when the request ends, can
                    // avoid reporting success after a failure.
                    private var failed = false

                    override fun onProgress(context: Context, uploadInfo: UploadInfo) {

                    }

                    override fun onSuccess(context: Context, uploadInfo: UploadInfo, serverResponse: ServerResponse) {

                    }

                    override fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable) {
                        failed = true
                        Toast.makeText(this@IssueEditActivity, exception.localizedMessage ?: exception.toString(), Toast.LENGTH_LONG).show()
                    }

                    override fun onCompleted(context: Context, uploadInfo: UploadInfo) {
                        // The spinner is cleared whether the upload failed or succeeded; only a
                        // clean run finishes the activity through showSuccessTaskEdited.
                        hideLoading()
                        if (!failed) {
                            showSuccessTaskEdited()
                        }
                    }

                    override fun onCompletedWhileNotObserving() {

                    }
                })
                .startUpload()
    }

    override fun errorSelectedProject() {
        toast(R.string.timer_need_select_project)
    }

    override fun showSuccessTaskEdited() {
        // Refreshes the widget and logs the edit to both trackers before the activity closes with
        // RESULT_OK, so the caller can reload.
        Utils.updateWidget(this)
        AnalitycsTracker.trackEvent("Issue edited")
        App.instance.trackEvent("issue", "edit_issue", "Update")

        toast(R.string.issue_create_success_edited)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun showSuccessTaskCreated(id: String) {
        // After a create, the new issue's detail screen is opened and this form is closed, so back
        // navigation skips the form.
        IssueDetailActivity.start(this, id)
        finish()
    }

    override fun showCustomFields(list: List<CustomFieldEdit>) {
        // Copies the list into a new mutable list, because the adapter later replaces items in
        // place through setData.
        adapter.setNewInstance(list.toMutableList())
    }

    override fun updateCustomFiled(index: Int, field: CustomFieldEdit) {
        adapter.setData(index, field)
    }

    override fun adapterCustomFields(): List<CustomFieldEdit> {
        // Returns the adapter's live list, so edits made to items (for example a removed file)
        // show up when the presenter collects values.
        return adapter.data
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_issue_create -> presenter.editIssue()
            R.id.input_assign_to -> presenter.clickSelectAssignTo()
            R.id.input_project -> presenter.clickSelectProject()
            R.id.input_priority -> presenter.clickSelectPriority()
            R.id.input_status -> presenter.clickSelectStatus()
            R.id.input_tracker -> presenter.clickSelectTracker()
            R.id.input_date_start -> presenter.clickSelectDateStart()
            R.id.input_date_end -> presenter.clickSelectDateEnd()
            R.id.input_version -> presenter.clickSelectVersion()
            R.id.input_watchers -> presenter.clickSelectWatchers()
            R.id.input_category -> presenter.clickSelectCategory()

            // Tapping either description editor shows the formatting bar with the same call
            // changeUiForHtmlEditor makes on focus; pressing IME back hides it again in onImeBack.
            R.id.input_description -> html_formatting_bar.gone(false)
            R.id.input_description_source -> html_formatting_bar.gone(false)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // The app settings screen is offered only after a permanent denial; a plain denial just
        // leaves the picker closed.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results from the user, version, project and category screens all arrive here, and the
        // presenter tells them apart by the request code it chose when it asked for the screen.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // The month is passed through unchanged, so it keeps GregorianCalendar's zero-based form
        // in which 0 is January.
        val date = GregorianCalendar(year, monthOfYear, dayOfMonth).time
        presenter.datePickerResult(date)
    }

    override fun onToolbarExpandButtonClicked() {
    }

    override fun onToolbarCollapseButtonClicked() {
    }

    override fun onToolbarFormatButtonClicked(format: ITextFormat, isKeyboardShortcut: Boolean) {
    }

    override fun onToolbarHeadingButtonClicked() {
    }

    override fun onToolbarHtmlButtonClicked() {
        // Switches between the visual and the HTML source editor; both editors are kept, and
        // description() reads the visual one.
        aztec.toolbar.toggleEditorMode()
    }

    override fun onToolbarListButtonClicked() {
    }

    override fun onToolbarMediaButtonClicked(): Boolean {
        return false
    }

    override fun onImeBack() {
        // Fires when the keyboard is dismissed from either editor, because both are registered as
        // IME-back targets in initHtmlDescriptionInput.
        html_formatting_bar.gone(true)
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Shared by both description editors: gaining focus highlights the input and shows the
        // formatting bar, and losing focus reverts both.
        changeUiForHtmlEditor(hasFocus)
    }

    override fun openPageSelectCompany(resultCode: Int) {
    }

    override fun openPageSelectContact(resultCode: Int) {
    }

    override fun openPageSelectDeal(resultCode: Int) {
    }

    private fun initHtmlDescriptionInput() {
        // Binds the visual editor, the source editor and the toolbar into one Aztec instance with
        // this activity as toolbar listener; the two CSS plugins handle underline and background
        // colour styling.
        aztec = Aztec.Factory.with(input_description, input_description_source, html_formatting_bar, this).apply {
            addPlugin(CssUnderlinePlugin())
            addPlugin(CssBackgroundColorPlugin())
            sourceEditor?.setOnImeBackListener(this@IssueEditActivity)
            visualEditor.setOnImeBackListener(this@IssueEditActivity)
        }

        input_description.onFocusChangeListener = this
        input_description.setOnClickListener(this)

        input_description_source.onFocusChangeListener = this
        input_description_source.setOnClickListener(this)

        // Starts in the unfocused look, with the bar hidden and neutral colours, even though setUI
        // later moves focus to the subject field.
        changeUiForHtmlEditor(false)
    }

    private fun changeUiForHtmlEditor(isFocusable: Boolean) {
        html_formatting_bar.gone(!isFocusable)
        if (isFocusable) {
            // Focused state: the accent colour on the hint and the focusable background; the else
            // branch restores the secondary colour and the normal background.
            input_description_hint.setTextColor(Utils.getAttrColor(this, R.attr.colorAccent))
            input_description_background.setBackgroundResource(R.drawable.bg_html_editor_input_focusable)
        } else {
            input_description_hint.setTextColor(Utils.getAttrColor(this, R.attr.textSecondaryColor))
            input_description_background.setBackgroundResource(R.drawable.bg_html_editor_input_normal)
        }
    }

    private fun initSeekDoneRatio() {
        seek_done_ratio.onChange {
            // Shows the same tenths-to-percent mapping as doneRatio(): progress 4 is displayed as
            // "40%".
            tv_done_ratio.text = (it * 10).toString() + "%"
        }
    }

    private fun setIssueInfo(issue: Issue) {
        input_layout_subject.editText?.setText(issue.subject)
        // The description is loaded into both editors, so switching modes shows the same content;
        // a null description becomes an empty editor.
        aztec.sourceEditor?.displayStyledAndFormattedHtml(issue.description ?: "")
        aztec.visualEditor.fromHtml(issue.description ?: "")
        // A missing total estimate is shown as "0" instead of an empty field.
        input_layout_labour_time.editText?.setText((issue.totalEstimatedHours ?: 0).toString())
        // A ratio of 0 leaves the seek bar where it is. Otherwise integer division rounds down to
        // tenths, so 45 becomes progress 4 and is shown as 40%.
        if (issue.doneRatio > 0) {
            seek_done_ratio.progress = issue.doneRatio / 10
        }
    }

    private fun initRecyclerView() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        // Child taps inside a custom field row are told apart by view id: the remove icon asks to
        // delete the attached file, and any other child opens the presenter's selection for that
        // field.
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position) as CustomFieldEdit
            when (view.id) {
                R.id.file_remove -> {
                    showConfirmDeleteFile(item)
                }

                else -> {
                    presenter.clickSelectCustomField(item)
                }
            }

            logI("Click item: ${item.customField?.name}  ${view.id}")
        }
    }

    private fun showConfirmDeleteFile(item: CustomFieldEdit) {
        // Collects the Attachment objects held in the field's viewData; only Attachment elements
        // of a list are taken, and other entries are skipped.
        val listAttachment = mutableListOf<Attachment>()
        when (val viewData = item.viewData) {
            is ArrayList<*> -> {
                viewData.forEach {
                    if (it is Attachment) {
                        listAttachment.add(it)
                    }
                }
            }

            is String -> {
                viewData.split(", ").forEach {
                    val part: Any = it
                    if (part is Attachment) {
                        listAttachment.add(part)
                    }
                }
            }
        }

        // No dialog opens when no attachment was found, so tapping remove on an empty field does
        // nothing.
        if (listAttachment.isEmpty()) return

        // The message names only the first attachment, but confirming clears the whole field
        // value.
        AlertDialog.Builder(this)
                .setTitle(R.string.action_confirm)
                .setMessage(getString(R.string.file_delete_confirm) + " " + listAttachment.first().filename + " ?")
                .setPositiveButton(R.string.file_delete) { _, _ ->
                    val index = adapter.getItemPosition(item)
                    // Clearing viewData and rebinding the row is the only effect; the file is not
                    // deleted on the server here, and the change goes out with the next save
                    // through adapterCustomFields().
                    item.viewData = null
                    adapter.setData(index, item)

                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
    }

    private fun initClickListener() {
        // Every tappable form field and the save button share onClick, which routes by view id; a
        // view missing from this list never reaches the presenter.
        input_status.setOnClickListener(this)
        input_tracker.setOnClickListener(this)
        input_priority.setOnClickListener(this)
        input_project.setOnClickListener(this)
        input_assign_to.setOnClickListener(this)
        btn_issue_create.setOnClickListener(this)
        input_date_start.setOnClickListener(this)
        input_date_end.setOnClickListener(this)
        input_version.setOnClickListener(this)
        input_watchers.setOnClickListener(this)
        input_category.setOnClickListener(this)
    }
}
