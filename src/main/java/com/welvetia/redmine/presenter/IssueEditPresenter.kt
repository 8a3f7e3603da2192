/*
 * Drives a screen that both creates and edits issues, including sub-issues, acting as the
 * presenter between an IIssueEdit view and the REST api inherited from BasePresenter. On start it
 * either loads an existing issue and fills the form, or picks defaults for a new one: project,
 * tracker, status, priority and today's start date. Each "click" method opens a picker page with a
 * request code, and onActivityResult or the dialog and date callbacks write the choice into the id
 * fields or into the pending custom field. editIssue then reads those ids, the view's text inputs
 * and the adapter's custom fields, and sends them as one multipart form. Every Rx subscription is
 * registered with addSubscription, and the custom-field repository's own subscriptions are cleared
 * in onStop.
 */
package com.welvetia.redmine.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.db.manager.IssueTrackerManager
import com.welvetia.redmine.domain.db.manager.ProjectManager
import com.welvetia.redmine.domain.dto.custom_fields.CustomField
import com.welvetia.redmine.domain.dto.custom_fields.FieldFormat
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.domain.mapper.CustomFieldMapper
import com.welvetia.redmine.domain.repository.CustomFieldRepository
import com.welvetia.redmine.domain.vo.CustomFieldEdit
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.other.extensions.logE
import com.welvetia.redmine.other.extensions.logI
import com.welvetia.redmine.other.extensions.print
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.toDateTime
import com.welvetia.redmine.view.BaseView

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Keeps every choice as an id string. A null id means "not chosen here", and editIssue then falls
 * back to the value on the loaded issue where one exists.
 */
class IssueEditPresenter(private val view: IIssueEdit) : BasePresenter() {

    /**
     * Request codes passed to the picker pages and matched again in onActivityResult, so each one
     * must stay distinct. TAG is only used for log output.
     */
    companion object {
        const val PROJECT_RESULT_CODE = 0
        const val ASSIGN_TO_RESULT_CODE = 1
        const val VERSION_RESULT_CODE = 2
        const val WATCHERS_RESULT_CODE = 3
        const val CATEGORY_RESULT_CODE = 4
        const val CF_USER_RESULT_CODE = 5
        const val CF_VERSION_RESULT_CODE = 6
        const val CF_ATTACHMENT_RESULT_CODE = 7
        const val CF_CONTACT_RESULT_CODE = 8
        const val CF_COMPANY_RESULT_CODE = 9
        const val CF_DEAL_RESULT_CODE = 10
        private const val TAG = "IssueEditPresenter"
    }

    /**
     * Created on first use with the inherited api. The same instance serves transform,
     * fetchForIssue and the clearSubscriptions call in onStop.
     */
    internal val fieldRepository: CustomFieldRepository by lazy { CustomFieldRepository(api) }

    /**
     * Tells datePickerResult where a picked date goes. Its initial value of ISSUE_DATE_START is
     * what makes the date passed in onCreate fill the start date.
     */
    private var datePickerType: DatePickerType = DatePickerType.ISSUE_DATE_START
    /**
     * These stay null until a picker, a default lookup or showInitData sets them.
     */
    private var statusId: String? = null
    private var priorityId: String? = null
    private var assignToId: String? = null
    private var versionId: String? = null
    /**
     * Sent as one repeated form part per id. It is replaced as a whole when a result comes back,
     * never merged.
     */
    private var watchersIds : Array<String> = arrayOf()
    private var categoryId: String? = null
    private var trackerId: String? = null
    /**
     * Holds the field between opening its picker and handling the result. updateCustomFieldData
     * and a cancelled result both reset it to null.
     */
    private var selectedCustomField: CustomFieldEdit? = null
    /**
     * Mapped list shown by the view, used only to find a field's index. Submission reads
     * view.adapterCustomFields() instead.
     */
    internal var customFields: List<CustomFieldEdit> = listOf()
    internal var projectId: String? = null
    /**
     * Stored as yyyy-MM-dd for the request, while the view shows dd.MM.yyyy.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    internal var issue: Issue? = null

    enum class DatePickerType {
        ISSUE_DATE_START, ISSUE_DATE_END, CUSTOM_FIELD_DATE
    }

    interface IIssueEdit : BaseView {
        fun subject(): String?

        fun description(): String?

        fun estimatedHours(): String?

        fun projectId(): String?

        fun projectName(): String?

        fun issueId(): String?

        fun doneRatio(): String?

        fun isParent(): Boolean

        fun errorSelectedProject()

        /**
         * Source of the custom-field values that editIssue submits, including attachment state.
         */
        fun adapterCustomFields(): List<CustomFieldEdit>

        fun showIssueDetail(issue: Issue)

        fun showProject(name: String)

        fun openPageSelectProject(resultCode: Int)

        fun showEnableProject(isEnable: Boolean = true)

        fun openPageSelectMember(resultCode: Int, projectId: String)

        fun showAssignTo(name: String)

        fun showDateStart(date: String)

        fun showDateEnd(date: String)

        fun showDatePicker(year: Int, month: Int, day: Int)

        fun showWatchers(text: String)

        fun showCategory(name: String)

        fun showCustomFields(list: List<CustomFieldEdit>)

        fun showSuccessTaskCreated(id: String)

        fun showSuccessTaskEdited()

        fun openPageSelectVersion(resultCode: Int, projectId: String)

        fun openPageSelectWatchers(resultCode: Int, issueId: String?, projectId: String?, ids: Array<String>?)

        fun openPageSelectCategory(resultCode: Int, projectId: String)

        fun openPageSelectFile(resultCode: Int)

        fun openPageSelectContact(resultCode: Int)

        fun openPageSelectCompany(resultCode: Int)

        fun openPageSelectDeal(resultCode: Int)

        fun openPageSelectTracker(projectId: String?)

        fun openPageSelectStatus(projectId: String?)

        fun openPageSelectPriority(projectId: String?)

        /**
         * Receives a map from custom field id to a local file path. hasLocalFilesInCustomFields
         * calls it after the edit request succeeds.
         */
        @Throws(IOException::class)
        fun uploadFileFromCustomField(map: Map<String, String>)

        /**
         * The selected values preselect entries. The chosen entries come back through
         * onSelectedDialogChoice.
         */
        fun openSelectDialog(title: String, list: List<String>, selected: List<String>, isMultiChoice: Boolean)

        /**
         * The index comes from customFields and is -1 when the field is not found there.
         */
        fun updateCustomFiled(index: Int, field: CustomFieldEdit)

        fun showLoading()

        fun hideLoading()

        fun showTracker(name: String)

        fun showPriority(name: String)

        fun showStatus(name: String)

        fun showVersion(name: String)

        fun showTitle(text: String)

        fun showSubTitle(text: String)

        fun showButtonTitle(text: Int)
    }

    /**
     * The order matters: onRefresh sets projectId from the view for a new issue before
     * checkAndFetchProject reads it again. The new-issue defaults are applied only when there is
     * no issue id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        onRefresh()

        checkAndShowTitle()

        if (view.issueId().isNullOrEmpty()) {
            checkAndFetchProject()
            refreshDefaultPriority()
            // datePickerType is still ISSUE_DATE_START here, so dateStart becomes today in
            // yyyy-MM-dd form and the view shows dd.MM.yyyy.
            datePickerResult(Calendar.getInstance().time)
        }
    }

    /**
     * The repository keeps its own subscriptions apart from BasePresenter's, so both have to be
     * cleared.
     */
    override fun onStop() {
        super.onStop()

        fieldRepository.clearSubscriptions()
    }

    fun onRefresh() {
        fetchIssuesDetail()
    }

    /**
     * The picker always opens on today, not on the date already chosen. The two start and end
     * methods differ only in the target they set.
     */
    fun clickSelectDateStart() {
        datePickerType = DatePickerType.ISSUE_DATE_START
        Calendar.getInstance().let {
            view.showDatePicker(
                it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH]
            )
        }
    }

    fun clickSelectDateEnd() {
        datePickerType = DatePickerType.ISSUE_DATE_END
        Calendar.getInstance().let {
            view.showDatePicker(
                it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH]
            )
        }
    }

    /**
     * The same date is formatted twice. The dd.MM.yyyy form is for display or viewData, and the
     * yyyy-MM-dd form is what gets stored and sent.
     */
    fun datePickerResult(date: Date) {
        val textDate = date.dateFormatted("dd.MM.yyyy")

        if (datePickerType == DatePickerType.ISSUE_DATE_START) {
            dateStart = date.dateFormatted("yyyy-MM-dd")
            view.showDateStart(textDate)
        } else if (datePickerType == DatePickerType.ISSUE_DATE_END) {
            dateEnd = date.dateFormatted("yyyy-MM-dd")
            view.showDateEnd(textDate)
        } else if (datePickerType == DatePickerType.CUSTOM_FIELD_DATE) {
            // For a date custom field the display text becomes viewData and the yyyy-MM-dd text
            // becomes the single selected value.
            updateCustomFieldData(
                selectedCustomField,
                date.dateFormatted("dd.MM.yyyy"),
                date.dateFormatted("yyyy-MM-dd")
            )
        }
    }

    /**
     * Dispatches on itemType: 2 is a date, 3 is a selection and 4 is an attachment. Any other type
     * does nothing, but the field is still remembered as selectedCustomField.
     */
    fun clickSelectCustomField(field: CustomFieldEdit) {
        selectedCustomField = field
        when (field.itemType) {
            // date field
            2 -> {
                datePickerType = DatePickerType.CUSTOM_FIELD_DATE
                // viewData holds the dd.MM.yyyy text written by datePickerResult. It is parsed so
                // that the picker reopens on the current value, or on today when it is empty.
                val dateString = field.viewData as String?
                val calendar = Calendar.getInstance()
                if (!dateString.isNullOrEmpty()) {
                    calendar.timeInMillis = dateString.toDateTime("dd.MM.yyyy").time
                }
                view.showDatePicker(
                    calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]
                )
            }

            // selectable field
            3 -> {
                val possibleValues = field.customField?.possibleValues

                when (field.customField?.fieldFormat) {
                    // User and version pickers need a project. Without one, checkProject shows an
                    // error and the field is never updated.
                    FieldFormat.USER -> {
                        checkProject {
                            view.openPageSelectMember(CF_USER_RESULT_CODE, projectId ?: "")
                        }
                        return
                    }

                    FieldFormat.VERSION -> {
                        checkProject {
                            view.openPageSelectVersion(
                                CF_VERSION_RESULT_CODE,
                                projectId ?: ""
                            )
                        }
                        return
                    }

                    FieldFormat.CONTACT -> {
                        view.openPageSelectContact(CF_CONTACT_RESULT_CODE)
                        return
                    }

                    FieldFormat.COMPANY -> {
                        view.openPageSelectCompany(CF_COMPANY_RESULT_CODE)
                        return
                    }

                    FieldFormat.DEAL -> {
                        view.openPageSelectDeal(CF_DEAL_RESULT_CODE)
                        return
                    }

                    FieldFormat.COUNTRY_SELECT -> {
                        // each possible value is a list whose first item is the shown name
                        val dialogOptions = possibleValues.makeDialogOptions<List<String>>().map { it.first() }
                        confirmSelectDialogCustomField(
                            dialogOptions,
                            field.viewData,
                            field.customField
                        )
                        return
                    }

                    else -> {}
                }

                // Formats not handled above, and a null format, use the raw possible values as
                // plain string options.
                confirmSelectDialogCustomField(possibleValues, field.viewData, field.customField)
            }

            // attachment field
            4 -> {
                // The chosen path comes back as CF_ATTACHMENT_RESULT_CODE and is wrapped in an
                // Attachment that has no id yet.
                view.openPageSelectFile(CF_ATTACHMENT_RESULT_CODE)
            }
        }
    }

    /**
     * Results other than RESULT_OK only clear the pending custom field. title is reused by the
     * branches for the display name.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var title: String? = null
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PROJECT_RESULT_CODE -> {
                    projectId = data?.getStringExtra("bundle_project_id")
                    if (projectId != null) {
                        assignToId = null
                        // title is still null at this point, so changing the project always clears
                        // the assignee and shows the no-selection text.
                        view.showAssignTo(title ?: string(R.string.issue_create_no_select))
                    }
                    title = data?.getStringExtra("bundle_project_name")
                    view.showProject(title ?: string(R.string.issue_create_no_select))
                    logI("Selected project: $title")
                    // Custom fields are reloaded for the new project. Passing true applies the
                    // first tracker and its status even when an existing issue is being edited.
                    refreshCFAfterChangeProject()
                    refreshDefaultTrackerAndStatus(true)
                }

                ASSIGN_TO_RESULT_CODE -> {
                    // Only the first id and name are used from the multi-value arrays the member
                    // picker returns.
                    assignToId =
                        data?.getStringArrayExtra("bundle_ids")?.firstOrNull()
                    val names = data?.getStringArrayExtra("bundle_names")
                    title = names?.firstOrNull()
                    view.showAssignTo(title ?: string(R.string.issue_create_no_select))
                    logI("Selected assign to: $title")
                }

                VERSION_RESULT_CODE -> {
                    // The version arrives as an Int extra with a default of 0 and is stored in its
                    // string form.
                    versionId =
                        data?.getIntExtra("bundle_issue_version_id", 0).toString()
                    title =
                        data?.getStringExtra("bundle_issue_version")
                    view.showVersion(title ?: string(R.string.issue_create_no_select))
                    logI("Selected version: $title")
                }

                WATCHERS_RESULT_CODE -> {
                    val names = data?.getStringArrayExtra("bundle_names")
                    // With no ids returned, the watchers are cleared to an empty array rather than
                    // kept.
                    watchersIds = data?.getStringArrayExtra("bundle_ids") ?: arrayOf()
                    val textNames = names?.print() ?: string(R.string.issue_create_no_select)
                    view.showWatchers(textNames)
                    logI("Selected watchers: ${names.contentToString()}")
                }

                CATEGORY_RESULT_CODE -> {
                    title =
                        data?.getStringExtra("bundle_category")
                    categoryId =
                        data?.getStringExtra("bundle_category_id")
                    view.showCategory(title ?: string(R.string.issue_create_no_select))
                    logI("Selected category: $title")
                }

                CF_USER_RESULT_CODE -> {
                    val ids = data?.getStringArrayExtra("bundle_ids")
                    val names = data?.getStringArrayExtra("bundle_names")
                    // The first name becomes viewData and the first id the selected value.
                    updateCustomFieldData(
                        selectedCustomField,
                        names?.first(),
                        (ids?.first() ?: title).toString()
                    )
                }

                CF_VERSION_RESULT_CODE -> {
                    val id = data?.getIntExtra("bundle_issue_version_id", 0)
                    title =
                        data?.getStringExtra("bundle_issue_version")
                    updateCustomFieldData(selectedCustomField, title, id.toString())
                }

                CF_ATTACHMENT_RESULT_CODE -> {
                    title = data?.getStringExtra("bundle_file_path")
                    // Nothing is updated when the path is missing or empty, and
                    // selectedCustomField then keeps the field.
                    if (!title.isNullOrEmpty()) {
                        val fileToUpload = File(title)
                        updateCustomFieldData(
                            selectedCustomField,
                            arrayListOf(Attachment(fileToUpload))
                        )
                    }
                }

                CF_CONTACT_RESULT_CODE -> {
                    val id = data?.getStringExtra("bundle_contact_id")
                    title = data?.getStringExtra("bundle_contact_name")
                    updateCustomFieldData(selectedCustomField, title, id.toString())
                }

                CF_COMPANY_RESULT_CODE -> {
                    val id = data?.getStringExtra("bundle_contact_id")
                    title = data?.getStringExtra("bundle_contact_name")
                    updateCustomFieldData(selectedCustomField, title, id.toString())
                }

                CF_DEAL_RESULT_CODE -> {
                    val id = data?.getStringExtra("bundle_deal_id")
                    title = data?.getStringExtra("bundle_deal")
                    updateCustomFieldData(selectedCustomField, title, id.toString())
                }
            }
        } else {
            selectedCustomField = null
        }
    }

    /**
     * The dialog's chosen strings become the selected values, and the printed form of the list
     * becomes viewData.
     */
    fun onSelectedDialogChoice(list: List<String>) {
        updateCustomFieldData(selectedCustomField, list.print(), *list.toTypedArray())
    }

    /**
     * For a new issue this only takes the project id from the view. With an id, the issue is
     * loaded and the form is filled for editing or for creating a sub-issue.
     */
    private fun fetchIssuesDetail() {
        if (view.issueId().isNullOrEmpty()) {
            this@IssueEditPresenter.projectId = view.projectId()
            logE("Issue id is null or empty")
            return
        }

        view.showLoading()

        api.getIssueDetail(view.issueId()).subscribe(
            { result ->
                this@IssueEditPresenter.issue = result?.issue

                result?.issue?.let {
                    // In parent mode the loaded issue becomes the parent: its subject is the
                    // subtitle, and its project is fixed with the project picker disabled.
                    if (view.isParent()) {
                        view.showSubTitle(it.subject ?: "")

                        it.project?.let { project ->
                            projectId = project.id.toString()

                            view.showProject(project.name ?: "")
                            view.showEnableProject(false)
                        }
                    } else {
                        this@IssueEditPresenter.showInitData(it)
                        view.showIssueDetail(it)
                    }
                }

                // Custom fields of the loaded issue go through the repository and are mapped into
                // CustomFieldEdit rows before they are shown.
                fieldRepository.transform(result.issue?.customFields, {
                    customFields = CustomFieldMapper().map(it)
                    view.showCustomFields(customFields)

                    logI("Result custom fields: ${it.size}")
                })

                view.hideLoading()
            }, { error ->
                ErrorRouteHelper.route(view, error)
                view.hideLoading()
            }
        ).let {
            addSubscription(it)
        }
    }

    /**
     * Builds the whole form from the ids in the presenter and the view's inputs. Each value is
     * sent as its string template, and the request is then routed to edit or create.
     */
    fun editIssue() {
        val requestParams = ArrayList<Pair<String, Any?>>()

        val subject = view.subject()
        val description = view.description()
        val estimatedHours = view.estimatedHours()

        // The project is the only hard precondition, and it returns before any request is made.
        if (projectId.isNullOrEmpty()) {
            view.errorSelectedProject()
            return
        } else {
            requestParams.add("issue[project_id]" to projectId)
        }

        // In parent mode view.issueId() is the parent, so it is sent as parent_issue_id and the
        // request then takes the create branch.
        if (view.isParent() && !view.issueId().isNullOrEmpty()) {
            requestParams.add("issue[parent_issue_id]" to view.issueId())
        }

        // An explicit choice wins. Otherwise the loaded issue's tracker is sent, and the same
        // pattern applies to status and priority.
        if (trackerId != null) {
            requestParams.add("issue[tracker_id]" to trackerId)
        } else if (this.issue?.tracker != null) {
            requestParams.add("issue[tracker_id]" to this.issue?.tracker?.idTracker)
        }

        if (statusId != null) {
            requestParams.add("issue[status_id]" to statusId)
        } else if (this.issue?.status != null) {
            requestParams.add("issue[status_id]" to this.issue?.status?.idStatus)
        }

        if (priorityId != null) {
            requestParams.add("issue[priority_id]" to priorityId)
        } else if (this.issue?.priority != null) {
            requestParams.add("issue[priority_id]" to this.issue?.priority?.idPriority)
        }

        if (categoryId != null) {
            requestParams.add("issue[category_id]" to categoryId)
        }

        requestParams.add("issue[subject]" to (subject ?: ""))
        requestParams.add("issue[description]" to (description ?: ""))
        requestParams.add("issue[estimated_hours]" to (estimatedHours ?: ""))
        // A null done ratio is sent as "0", not left out.
        if (view.doneRatio() != null) {
            requestParams.add("issue[done_ratio]" to view.doneRatio()!!)
        } else {
            requestParams.add("issue[done_ratio]" to "0")
        }

        // The assignee is resolved in this order: the picked id, then the loaded issue's assignee,
        // then the literal "me". A new issue with nothing picked is therefore always sent with
        // "me".
        if (!assignToId.isNullOrEmpty()) {
            requestParams.add("issue[assigned_to_id]" to assignToId)
        } else if (this.issue?.assignedTo != null) {
            requestParams.add("issue[assigned_to_id]" to "${this.issue?.assignedTo?.id}")
        } else {
            requestParams.add("issue[assigned_to_id]" to "me")
        }

        // Dates are sent only when set through datePickerResult. showInitData only displays the
        // loaded dates, so an edit without picking sends neither field.
        if (!dateStart.isNullOrBlank()) {
            requestParams.add("issue[start_date]" to dateStart)
        }
        if (!dateEnd.isNullOrBlank()) {
            requestParams.add("issue[due_date]" to dateEnd)
        }

        versionId?.let { requestParams.add("issue[fixed_version_id]" to it) }

        // The key is repeated once per id with the [] suffix. An empty array adds no watcher
        // parts.
        watchersIds.forEach {
            requestParams.add("issue[watcher_user_ids][]" to it)
        }

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        requestParams.forEach {
            builder.addFormDataPart(it.first, "${it.second}")
        }

        // Custom field parts are added after the fixed issue fields on the same builder.
        createCustomFieldsRequestParams(builder)

        // The edit branch runs only for an existing issue id outside parent mode. Both new issues
        // and sub-issues are created.
        if (!view.issueId().isNullOrBlank() && !view.isParent()) {
            // Files newly picked for attachment fields are uploaded afterwards; that upload shows
            // the success when it completes.
            issueEdit(builder.build()) {
                // hasLocalFilesInCustomFields also starts the upload of any unsent files, and it
                // is called only after the edit succeeded.
                if (!hasLocalFilesInCustomFields()) view.showSuccessTaskEdited()
            }
        } else {
            issueCreate(builder.build()) {
                view.showSuccessTaskCreated(it)
            }
        }
    }

    /**
     * A field is sent only when selectedValue, viewData and customField are all non-null. An empty
     * selectedValue adds no parts.
     */
    private fun createCustomFieldsRequestParams(builder: MultipartBody.Builder): MultipartBody.Builder {
        view.adapterCustomFields().forEach {
            if (it.selectedValue != null && it.viewData != null && it.customField != null) {
                // Multiple values use the array form. For example, two values for field 7 add
                // "issue[custom_field_values][7][]" twice, while a single value adds
                // "issue[custom_field_values][7]" once.
                val key = if ((it.selectedValue?.size ?: 0) > 1) "[]" else ""
                it.selectedValue?.forEach { it2 ->
                    builder.addFormDataPart(
                        "issue[custom_field_values][${it.customField?.id}]$key",
                        it2
                    )
                }
            }
        }

        // Attachment fields that now hold no attachments get an extra part from
        // removedFilesCustomFieldParams.
        removedFilesCustomFieldParams().forEach {
            builder.addFormDataPart(it.key, it.value)
        }

        return builder
    }

    /**
     * Replaces customFields and the shown list with the fields fetched for the current projectId.
     */
    private fun refreshCFAfterChangeProject() {
        fieldRepository.fetchForIssue(projectId, {
            customFields = CustomFieldMapper().map(it)
            view.showCustomFields(customFields)
        })
    }

    /**
     * On success the action gets the view's issue id, because the edit response body is not read.
     */
    private fun issueEdit(requestBody: RequestBody, action: (String) -> Unit) {
        view.showLoading()

        api.getIssueEdit(view.issueId(), requestBody).subscribe(
            {
                action(view.issueId() ?: "")
                view.hideLoading()
            },
            { error ->
                Log.i(TAG, "Error")
                view.hideLoading()
                ErrorRouteHelper.route(view, error)
            }

        ).let {
            addSubscription(it)
        }
    }

    /**
     * The new issue's id is taken from the response and passed to the action, or "" when it is
     * missing. Unlike issueEdit, loading is not hidden here on success.
     */
    private fun issueCreate(requestBody: RequestBody, action: (String) -> Unit) {
        view.showLoading()

        api.getIssueCreate(this@IssueEditPresenter.projectId ?: "", requestBody).subscribe(
            { result ->
                val id = result?.issue?.idIssue
                action(id ?: "")
            },
            { error ->
                Log.i(TAG, "Error")
                view.hideLoading()
                ErrorRouteHelper.route(view, error)
            }
        ).let {
            addSubscription(it)
        }
    }

    /**
     * A numbered title is shown for an existing issue and the create title otherwise. Parent mode
     * overrides both with the sub-issue title.
     */
    private fun checkAndShowTitle() {
        if(!view.issueId().isNullOrBlank()) {
            view.showButtonTitle(R.string.issue_detail_edit)
            view.showTitle("#${view.issueId()}")
        } else {
            view.showTitle(string(R.string.issue_create_task))
            view.showButtonTitle(R.string.issue_create_task)
        }

        if (view.isParent()) {
            view.showTitle(string(R.string.issue_create_sub_issue))
            view.showButtonTitle(R.string.issue_create_task)
        }
    }

    /**
     * Copies the loaded issue into the view and into the ids. Priority, status and tracker go
     * through the onSelected methods so their ids are set as well.
     */
    internal fun showInitData(issue: Issue) {
        val assignTo =
            issue.assignedTo?.name ?: string(R.string.issue_create_no_select)
        view.showAssignTo(assignTo)

        issue.priority?.let { onSelectedPriority(it) }
        issue.status?.let { onSelectedStatus(it) }
        // The tracker comes last, and onSelectedTracker applies the tracker's default status, so
        // such a default replaces the status set on the line before.
        issue.tracker?.let { onSelectedTracker(it) }

        view.showEnableProject(true)
        issue.project?.let {
            projectId = it.id.toString()
            view.showProject(it.name!!)
        }

        // The issue dates are converted from yyyy-MM-dd to dd.MM.yyyy for display only, and
        // dateStart and dateEnd stay unset.
        issue.startDate?.let { view.showDateStart(it.dateFormatted("yyyy-MM-dd", "dd.MM.yyyy")) }
        issue.dueDate?.let { view.showDateEnd(it.dateFormatted("yyyy-MM-dd", "dd.MM.yyyy")) }

        if (issue.watchers.isNullOrEmpty()) {
            view.showWatchers(string(R.string.issue_create_no_select))
        } else {
            // watchersIds is rebuilt from the issue's watchers, so the watcher picker opens with
            // them preselected and editIssue resends them.
            watchersIds = Array(issue.watchers!!.size) { "" }
            var index = 0
            issue.watchers!!.forEach {
                watchersIds[index++] = it.id.toString()
            }

            view.showWatchers(
                issue.watchers!!.map { it.name ?: "" }.print()
            )
        }
        view.showCategory(
            issue.category?.name ?: string(R.string.issue_create_no_select)
        )

        view.showVersion(
            issue.version?.name ?: string(R.string.issue_create_no_select)
        )
    }

    fun clickSelectProject() {
        view.openPageSelectProject(PROJECT_RESULT_CODE)
    }

    /**
     * checkProject has already rejected a null or empty projectId, so the non-null assertion holds
     * here.
     */
    fun clickSelectAssignTo() {
        checkProject {
            view.openPageSelectMember(ASSIGN_TO_RESULT_CODE, projectId!!)
        }
    }

    fun clickSelectVersion() {
        checkProject {
            view.openPageSelectVersion(VERSION_RESULT_CODE, projectId!!)
        }
    }

    fun clickSelectWatchers() {
        checkProject {
            view.openPageSelectWatchers(WATCHERS_RESULT_CODE, view.issueId(), projectId, watchersIds)
        }
    }

    fun clickSelectCategory() {
        checkProject {
            view.openPageSelectCategory(CATEGORY_RESULT_CODE, projectId ?: "")
        }
    }

    /**
     * Picking a tracker also applies its default status if it has one, overriding an earlier
     * status choice.
     */
    fun onSelectedTracker(tracker: Tracker) {
        trackerId = "${tracker.idTracker}"
        view.showTracker(tracker.name ?: "")
        tracker.defaultStatus?.let { onSelectedStatus(it) }
    }

    fun onSelectedStatus(status: Status) {
        statusId = "${status.idStatus}"
        view.showStatus(status.name ?: "")
    }

    fun onSelectedPriority(priority: Priority) {
        priorityId = "${priority.idPriority}"
        view.showPriority(priority.name ?: "")
    }

    fun clickSelectTracker() {
        view.openPageSelectTracker(projectId)
    }

    fun clickSelectStatus() {
        view.openPageSelectStatus(projectId)
    }

    fun clickSelectPriority() {
        view.openPageSelectPriority(projectId)
    }

    /**
     * Shows the select-project error and skips the action when no project is set.
     */
    private fun checkProject(action: () -> Unit) {
        if (projectId.isNullOrEmpty()) {
            view.showError(string(R.string.issue_create_select_project))
            return
        }

        action()
    }

    /**
     * Does nothing when there are no possible values. Otherwise the current viewData is
     * preselected, or the field's default value when nothing is chosen yet.
     */
    private fun confirmSelectDialogCustomField(
        possibleValues: List<Any?>?,
        viewData: Any?,
        customField: CustomField?
    ) {
        if (possibleValues.isNullOrEmpty()) {
            return
        }

        val dialogOptions = possibleValues.makeDialogOptions<String>()
        val viewDataOptions = viewData.makeDialogOptions<String>().toMutableList()

        if (viewDataOptions.isEmpty() && !customField?.defaultValue.isNullOrEmpty()) {
            viewDataOptions.addAll(arrayOf(customField?.defaultValue ?: ""))
        }

        view.openSelectDialog(
            customField?.name ?: "",
            dialogOptions,
            viewDataOptions,
            customField?.multiple == true,
        )
    }

    /**
     * The project is looked up in this order: the view, then the last used project, then the first
     * project with issue tracking enabled. The chosen id is then checked against the server before
     * the defaults are loaded.
     */
    private fun checkAndFetchProject() {
        projectId = view.projectId()
        if (projectId.isNullOrEmpty()) {
            projectId = ProjectManager.lastUsageId()
        }

        if (projectId.isNullOrEmpty()) {
            // On a failed lookup the action still runs with null, so the project shows the
            // no-selection text and the defaults load without a project.
            getDefaultProject {
                projectId = it?.id?.toString()

                view.showEnableProject(true)
                view.showProject(it?.name ?: string(R.string.issue_create_no_select))

                refreshCFAfterChangeProject()
                refreshDefaultTrackerAndStatus()
            }
        } else {
            api.getProjectDetail(projectId).subscribe(
                {
                    Log.i(TAG, "Success")
                    // projectId is replaced by the id from the server response, not the one it was
                    // looked up with.
                    projectId = it?.project?.id.toString()

                    view.showEnableProject(true)
                    view.showProject(it.project?.name ?: string(R.string.issue_create_no_select))

                    refreshCFAfterChangeProject()
                    refreshDefaultTrackerAndStatus()
                },
                { error ->
                    Log.i(TAG, "Error")
                    view.hideLoading()
                    ErrorRouteHelper.route(view, error)
                }
            ).let {
                addSubscription(it)
            }
        }
    }

    /**
     * Asks only for projects with the issue_tracking module enabled and hands over the first one,
     * or null when the list is empty.
     */
    private fun getDefaultProject(action: (Project?) -> Unit) {
        val properties =  hashMapOf("has_enabled_modules" to "issue_tracking")
        api.getProjects(properties).subscribe(
            {
                action(it.projects?.firstOrNull())
            },
            {
                action(null)

                view.hideLoading()
                ErrorRouteHelper.route(view, it)
            }
        ).let {
            addSubscription(it)
        }
    }

    private fun fetchTrackers(action: (List<Tracker>) -> Unit) {
        // If the request fails, the trackers cached for the account are passed to the action, and
        // the error is still routed to the view.
        api.issueTrackers().subscribe(
            {
                action(it.trackers)
            },
            { error ->
                action(IssueTrackerManager.getAllForAccount())

                ErrorRouteHelper.route(view, error)
            }
        ).let {
            addSubscription(it)
        }
    }

    /**
     * Runs only for a new issue or after a project change, so a loaded issue keeps its own tracker
     * otherwise.
     */
    private fun refreshDefaultTrackerAndStatus(isChangedProject: Boolean = false) {
        if (view.issueId().isNullOrEmpty() || isChangedProject) {
            if (projectId.isNullOrEmpty()) {
                fetchTrackers {
                    showDefaultTrackerAndStatus(it)
                }
                return
            }

            fetchTrackers { list ->
                api.getProjectDetail(projectId).subscribe(
                    {
                        // only trackers enabled in the project
                        val trackers = it?.project
                            ?.trackers
                            ?.mapNotNull { it.idTracker }
                            ?: listOf()

                        // The full tracker list is narrowed to the ids the project enables,
                        // keeping the list's order. For example, trackers 1, 2 and 3 with project
                        // trackers 2 and 3 make tracker 2 the default.
                        showDefaultTrackerAndStatus(list.filter {
                            trackers.contains(it.idTracker)
                        })
                    },
                    {
                        ErrorRouteHelper.route(view, it)
                    }
                ).let {
                    addSubscription(it)
                }
            }
        }
    }

    /**
     * An empty list changes nothing. Otherwise the first tracker is used, and the status comes
     * from its default or from the first entry of the global status list.
     */
    internal fun showDefaultTrackerAndStatus(list: List<Tracker>) {
        if (list.isNullOrEmpty()) {
            return
        }

        val tracker = list.first()

        trackerId = "${tracker.idTracker}"
        view.showTracker(tracker.name ?: "")

        if (tracker.defaultStatus != null) {
            tracker.defaultStatus?.let { onSelectedStatus(it) }
        } else {
            api.issueStatus().subscribe(
                {
                    val list = it.issueStatuses
                    if (!list.isNullOrEmpty()) {
                        statusId = list.first().id()
                        view.showStatus(list.first().name ?: "")
                    }
                },
                {
                    ErrorRouteHelper.route(view, it)
                }
            ).let {
                addSubscription(it)
            }
        }
    }

    /**
     * The cached priorities are used when there are any. Otherwise they are fetched and cached
     * first. In both paths the one flagged as default wins, falling back to the first.
     */
    private fun refreshDefaultPriority() {
        IssuePriorityManager.getAllForAccount().let { list ->
            if (list.isNullOrEmpty()) {
                api.issuePriorities().subscribe(
                    {
                        val priorities = it.priorities
                        if (!priorities.isNullOrEmpty()) {
                            IssuePriorityManager.update(priorities)

                            val priority = priorities.firstOrNull { it.isDefault == true }
                                ?: priorities.first()

                            priorityId = priority.id()
                            view.showPriority(priority.name ?: "")
                        }
                    },
                    {
                        ErrorRouteHelper.route(view, it)
                    }
                ).let {
                    addSubscription(it)
                }
            } else {
                val priority = list.firstOrNull { it.isDefault == true }
                    ?: list.first()

                priorityId = priority.id()
                view.showPriority(priority.name ?: "")
            }
        }
    }

    /**
     * The field is changed in place, so the row the view holds is updated too. The index only
     * tells the view which row to refresh.
     */
    private fun updateCustomFieldData(customField: CustomFieldEdit?, viewData: Any?, vararg id: String?) {
        val index = customFields.indexOfFirst { it == customField }

        customField?.viewData = viewData
        // For a country select the selected values are codes looked up from viewData's names.
        // Every other format takes the non-null ids as given.
        customField?.selectedValue = when (customField?.customField?.fieldFormat) {
            FieldFormat.COUNTRY_SELECT -> {
                val dialogOptions = customField.customField?.possibleValues.makeDialogOptions<List<String>>()
                val viewDataOptions = viewData.makeDialogOptions<String>()

                // selected names mapped to their codes
                dialogOptions.filter {
                    // For example, with viewData "A, B" and possible values
                    // [["A","a"],["B","b"],["C","c"]], the selected values become ["a","b"].
                    viewDataOptions.contains(it.firstOrNull())
                }.map { it[1] }
            }
            else -> {
                id.filterNotNull()
            }
        }
        customField?.let { view.updateCustomFiled(index, it) }
        // The pending field is cleared even when customField was null.
        selectedCustomField = null
    }

    /**
     * Scans attachment fields for attachments without an id, hands their paths to the view for
     * upload, and reports whether any field had them.
     */
    @Throws(IOException::class)
    private fun hasLocalFilesInCustomFields(): Boolean {
        val result = hashMapOf<String, String>()
        val uploadCFs = view.adapterCustomFields()
            .filter { it.customField?.fieldFormat == FieldFormat.ATTACHMENT }
            .filter {
                it
                    .viewData
                    .makeDialogOptions<Attachment>()
                    .isNotEmpty()
            }
            .filter {
                // attachments without id are not uploaded yet
                val files = it
                    .viewData
                    .makeDialogOptions<Attachment>()
                    .filter { it.id == null }
                    .map { it.contentUrl ?: "" }

                logI("Found not sent files: ${files.size}")

                // The map is keyed by custom field id, so with several new files in one field only
                // the last path is kept.
                files.forEach { filePath ->
                    result["${it.customField?.id}"] = filePath
                }

                files.isNotEmpty()
            }

        if (result.isNotEmpty()) {
            view.uploadFileFromCustomField(result)
        }

        // The result counts fields that had unsent files, not files, and it is true whenever an
        // upload was started.
        return uploadCFs.isNotEmpty()
    }

    /**
     * Picks attachment fields whose viewData yields no Attachment, which includes a null viewData,
     * and maps each to a key with the [black] suffix and an empty value.
     */
    private fun removedFilesCustomFieldParams(): Map<String, String> {
        val result = hashMapOf<String, String>()
        val uploadCFs = view.adapterCustomFields()
            .filter { it.customField?.fieldFormat == FieldFormat.ATTACHMENT }
            .filter {
                it
                    .viewData
                    .makeDialogOptions<Attachment>()
                    .isEmpty()
            }

        uploadCFs.forEach {
            result["issue[custom_field_values][${it.customField?.id}][black]"] = ""
        }

        return result
    }

    // Items of type T from a list, or ", "-separated parts of a string that are of type T
    private inline fun <reified T> Any?.makeDialogOptions(): List<T> {
        val result = ArrayList<T>()
        // Only ArrayList instances are read. Any other list type, or a null receiver, gives an
        // empty result.
        if (this is ArrayList<*>) {
            for (item in this) {
                if (item is T) {
                    result.add(item)
                }
            }
        } else if (this is String) {
            // A string is split on ", ", and each part is kept only when String matches T. For T =
            // Attachment a string therefore gives an empty list.
            for (part in this.split(", ")) {
                if (part is T) {
                    result.add(part)
                }
            }
        }
        return result
    }
}
