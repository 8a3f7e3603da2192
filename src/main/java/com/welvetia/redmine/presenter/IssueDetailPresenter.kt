/*
 * Presenter for a single issue screen: onCreate calls onRefresh, which checks the view's issue id
 * and loads the issue detail through addSubscription. The detail response is cached in the issue
 * field, its custom fields are transformed and mapped into a list for the view, and the other end
 * of each relation is fetched as its own request and sent to the view as one extra item. Adding a
 * comment, attaching files, deleting an attachment or relation, and changing watchers each send
 * one request and, on success, reload the detail. The loading indicator is shown before each
 * request and hidden in its callbacks.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.relations.Relation
import com.welvetia.redmine.domain.mapper.IssueDetailMapper
import com.welvetia.redmine.domain.repository.CustomFieldRepository
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.other.extensions.logE
import com.welvetia.redmine.view.BaseView
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class IssueDetailPresenter(private val view: IIssueDetail) : BasePresenter() {
    companion object {
        private const val TAG = "IssuesDetailPresenter"
    }

    private val customFieldRepository by lazy {
        CustomFieldRepository(api)
    }

    /**
     * Holds the last loaded issue and is read by clickAddCoworker; it stays null until the first
     * detail response arrives, which makes the watcher array empty.
     */
    private var issue: Issue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        onRefresh()
    }

    fun onRefresh() {
        val id = view.issueId

        // A null or blank id stops here, so no request is sent and no loading indicator is shown.
        if (id.isNullOrBlank()) {
            logE("Issue id is null or empty")
            return
        }
        view.showLoading()
        fetchIssueDetail()
    }

    private fun fetchIssueDetail() {
        view.showLoading()
        addSubscription(
            api.getIssueDetail(view.issueId).subscribe(
                { response ->
                    issue = response.issue
                    response.issue?.let { currentIssue ->
                        customFieldRepository.transform(currentIssue.customFields) { customFields ->
                            Log.i(TAG, customFields.toString())
                            // Runs only inside the transform callback, after the custom fields are
                            // resolved; showIssueDetail on the next line does not wait for this.
                            val data = IssueDetailMapper(view.showFirstNewComment(), customFields).map(response)
                            view.showData(data)
                        }
                        view.showIssueDetail(currentIssue)

                        // load Issue relationships
                        checkRelationIssueDependencies(currentIssue.relations.orEmpty()) {
                            // Updating with delay
                            Handler(Looper.getMainLooper()).postDelayed({
                                // Relations whose opposite issue could not be loaded are kept with
                                // a null oppositeIssue by checkRelationIssueDependencies and are
                                // removed here.
                                view.updateDataItem(IssueDetailEntity(13, it.filter { r -> r.oppositeIssue != null }))
                            }, 100)
                        }
                    }
                    view.hideLoading()
                },
                { error ->
                    ErrorRouteHelper.route(view, error)
                    view.hideLoading()
                })
        )
    }

    fun addCommentIssue(note: String) {
        if (note.isBlank()) return
        view.showLoading()
        val issue = HashMap<String, String>()
        // The note is sent as a single form field; blank notes were already rejected above, before
        // any loading state was shown.
        issue["issue[notes]"] = note
        addSubscription(api.getIssueEdit(view.issueId, issue).subscribe(
            {
                Log.i(TAG, "Success")
                view.showSuccessAddedComments()
                view.hideLoading()
            },
            { error ->
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(view, error)
            }
        )
        )
    }

    fun addFilesToIssue(tokens: Map<String, String?>) {
        view.showLoading()
        val data = getGenerateAttachmentData(tokens).toRequestBody()
        addSubscription(api.getIssueAttachFiles(view.issueId, data).subscribe(
            {
                Log.i(TAG, "Success")
                // Success reloads the whole issue through onRefresh, so the new attachments appear
                // in the refreshed data.
                onRefresh()
                view.hideLoading()
            },
            { error ->
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(view, error)
            }
        )
        )
    }

    fun deleteAttachmentFile(id: String?) {
        view.showLoading()
        addSubscription(api.getIssueDeleteAttachFile(id).subscribe(
            {
                onRefresh()
                view.hideLoading()
            },
            { e ->
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(view, e)
            }
        ))
    }

    fun deleteRelation(id: String?) {
        view.showLoading()
        addSubscription(api.getRelationRemove(id).subscribe(
            {
                onRefresh()
                view.hideLoading()
            },
            { e ->
                Log.i(TAG, "Error")
                ErrorRouteHelper.route(view, e)
            }
        ))
    }

    /**
     * Fetches the opposite issue for every relation in parallel and calls action once, after the
     * last callback. With 3 relations, count is 2, and action fires when resultList reaches index
     * 2, in completion order rather than input order. An empty list sends no request, so action
     * never runs.
     */
    private fun checkRelationIssueDependencies(items: List<Relation>, action: (List<Relation>) -> Unit) {
        val resultList = arrayListOf<Relation>()
        val count = items.lastIndex
        items.forEach { item ->
            val issueId = if (item.issueId == view.issueId?.toInt()) item.issueToId else item.issueId
            Log.i(TAG, "Relation ID: $issueId")
            fetchIssue(issueId.toString()) {
                item.oppositeIssue = it
                resultList.add(item)
                if (count == resultList.lastIndex) {
                    action.invoke(resultList)
                }
            }
        }
    }

    fun clickAddCoworker() {
        // Watchers without an id are stored as 0 at their index.
        val arrayIds = IntArray(issue?.watchers?.size ?: 0)
        issue?.watchers?.forEachIndexed { index, watchers ->
            arrayIds[index] = watchers.id ?: 0
        }
        view.openCoworkersPage(issue?.project?.id.toString(), arrayIds)
    }

    fun onResultSelectedCoworkers(ids: IntArray?) {
        if (ids == null) return
        view.showLoading()
        // Each selected id becomes its own array-style form part. When the selection is empty, a
        // single empty non-array field is added, so the request still carries a watcher field.
        val issue = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            ids.forEach {
                addFormDataPart("issue[watcher_user_ids][]", it.toString())
            }
            if (ids.isEmpty())
                addFormDataPart("issue[watcher_user_ids]", "")
        }
        addSubscription(
            api.getIssueEdit(view.issueId, issue.build()).subscribe(
                {
                    Log.i(TAG, "Success")
                    // Reloads the detail directly, without the id check in onRefresh.
                    fetchIssueDetail()
                    view.hideLoading()
                },
                { error ->
                    view.hideLoading()
                    Log.i(TAG, "Error")
                    ErrorRouteHelper.route(view, error)
                }
            )
        )
    }

    /**
     * Builds {"issue":{"uploads":[...]}}, with one entry per map pair; each key is a file path and
     * each value is its upload token. For "/a/photo.jpg", filename is "photo.jpg" and content_type
     * comes from the "jpg" extension. With org.json, putting a null token or an unknown type
     * leaves that key out.
     */
    private fun getGenerateAttachmentData(mapFiles: Map<String, String?>): String {
        val uploadsArray = JSONArray()
        mapFiles.forEach { (key, value) ->
            val uploadsObject = JSONObject()
            try {
                uploadsObject.put("token", value)
                uploadsObject.put("filename", File(key).name)
                uploadsObject.put("content_type", getMimeType(key))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            uploadsArray.put(uploadsObject)
        }
        val issueObject = JSONObject()
        val objMain = JSONObject()
        return try {
            issueObject.put("uploads", uploadsArray)
            objMain.put("issue", issueObject)
            objMain.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            "{}"
        }
    }

    /**
     * A failed request also calls action, with null, so the relation counting in
     * checkRelationIssueDependencies still reaches its total.
     */
    private fun fetchIssue(id: String, action: (Issue?) -> Unit) {
        addSubscription(api.getIssueDetail(id).subscribe(
            { response ->
                val issue = response.issue
                action.invoke(issue)
            },
            { action.invoke(null) }
        ))
    }

    private fun getMimeType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Contract the presenter drives. issueId is read again on every request, so each call uses
     * whatever id the view holds at that moment.
     */
    interface IIssueDetail : BaseView {
        val issueId: String?
        val projectId: String?

        fun showIssueDetail(issue: Issue)

        fun showData(list: List<IssueDetailEntity>)
        fun showSuccessAddedComments()
        fun showSuccessAddedTime()
        fun showFirstNewComment(): Boolean
        fun openCoworkersPage(projectId: String?, ids: IntArray)
        fun showLoading()
        fun hideLoading()
        fun updateDataItem(newItem: IssueDetailEntity)
    }
}
