/*
 * Runs a screen that creates a relation from the current issue to a chosen one. On start it
 * fetches the current issue for its subtitle and project id, fills the type picker with
 * relationsMap labels and hides the delay input. Choosing a label maps it back to a RelationType
 * and shows the delay input only for FOLLOWS or PRECEDES. Choosing an issue fetches it and records
 * it as the target, and create sends the current id, target id, type and delay text to the API.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.issues.relations.RelationType
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.view.BaseView

class IssueRelationEditPresenter(private val view: IRelationEdit) : BasePresenter() {

    private val TAG = IssueRelationEditPresenter::class.java.simpleName

    /**
     * This defaults to RELATES until the user picks a label.
     */
    private var selectedType: RelationType = RelationType.RELATES
    private var issueToId: String? = null
    private var projectId: String? = null

    /**
     * Labels are resolved through string() when the presenter is built. The picker shows the map's
     * values, and onSelectRelationType matches chosen labels against those same strings.
     */
    private val relationsMap: Map<RelationType, String> = hashMapOf<RelationType, String>(
            RelationType.RELATES to string(R.string.issue_relation_related),
            RelationType.DUPLICATES to string(R.string.issue_relation_duplicates),
            RelationType.DUPLICATED to string(R.string.issue_relation_duplicated),
            RelationType.BLOCKS to string(R.string.issue_relation_blocks),
            RelationType.BLOCKED to string(R.string.issue_relation_blocked),
            RelationType.PRECEDES to string(R.string.issue_relation_precedes),
            RelationType.FOLLOWS to string(R.string.issue_relation_follows),
            RelationType.COPIED_TO to string(R.string.issue_relation_copied_to),
            RelationType.COPIED_FROM to string(R.string.issue_relation_copied_from),
            RelationType.DUPLICATED to string(R.string.issue_relation_duplicated),
            RelationType.START_TO_START to string(R.string.issue_relation_start_to_start),
            RelationType.FINISH_TO_FINISH to string(R.string.issue_relation_finish_to_finish),
            RelationType.START_TO_FINISH to string(R.string.issue_relation_start_to_finish)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // The first fetch uses the current issue's own id, which yields the subtitle and
        // projectId.
        fetchIssue(view.issueId())
        view.showRelationsType(relationsMap.values.toMutableList())
        view.visibilityDelayInput(false)
        view.showIssueTitle(string(R.string.issue_create_no_select))
    }

    fun onSelectRelationType(type: String) {
        // This reverse lookup goes by label text, and an unmatched label falls back to RELATES.
        // For example, choosing the follows label gives FOLLOWS, and the next line then shows the
        // delay input.
        selectedType = relationsMap.entries.find { it.value == type }?.key ?: RelationType.RELATES
        view.visibilityDelayInput(selectedType in arrayOf(RelationType.FOLLOWS, RelationType.PRECEDES))
        view.showSelectedRelation(type)
    }

    fun onSelectedIssue(id: String) {
        fetchIssue(id)
    }

    fun onClickSelectIssue() {
        // projectId stays null until an issue fetch succeeds, so an earlier tap only logs.
        if (projectId.isNullOrEmpty()) {
            Log.i(TAG, "Project ID is null or empty!")
        } else {
            view.showChoiceIssuePage(projectId ?: "")
        }
    }

    fun create() {
        view.showLoading()
        // The delay text is sent for every type. issueToId is null if no other issue was picked.
        val subscription = api.getRelationCreate(view.issueId(), issueToId, selectedType, view.delay()).subscribe(
                {
                    view.hideLoading()
                    view.showSuccessCreated()
                },
                {
                    ErrorRouteHelper.route(view, it)
                    view.hideLoading()
                }
        )
        addSubscription(subscription)
    }

    private fun fetchIssue(id: String?) {
        if (id.isNullOrEmpty()) return
        // A picked issue is set before the request, so create() uses its id even if the fetch
        // fails; the current issue (the first fetch) is never its own target.
        if (id != view.issueId()) issueToId = id

        view.showLoading()
        val subscription = api.getIssueDetail(id).subscribe(
                {
                    val issue = it.issue
                    if (issue != null) {
                        // Every fetched issue updates projectId, including a picked target.
                        projectId = issue.project?.id.toString()

                        // An issue whose idIssue differs from the view's id is the chosen target
                        // and becomes the title, or the no-selection text if it has no subject.
                        // Otherwise it is the current issue and fills the subtitle as "#id:
                        // subject".
                        if (issue.idIssue != view.issueId()) {
                            view.showIssueTitle(issue.subject ?: string(R.string.issue_create_no_select))
                        } else {
                            view.showSubtitle("#${issue.id}: ${issue.subject}")
                        }
                    }
                    view.hideLoading()
                },
                {
                    ErrorRouteHelper.route(view, it)
                    view.hideLoading()
                }
        )
        addSubscription(subscription)
    }

    interface IRelationEdit : BaseView {
        fun issueId(): String?
        fun showSubtitle(text: String)
        fun showIssueTitle(issue: String)
        fun showChoiceIssuePage(projectId: String)
        fun showSuccessCreated()
        fun showRelationsType(list: MutableList<String>)
        fun showSelectedRelation(type: String)
        fun delay(): String
        /**
         * The default hides the input when no argument is given.
         */
        fun visibilityDelayInput(isVisible: Boolean = false)
        fun showLoading()
        fun hideLoading()
    }
}
