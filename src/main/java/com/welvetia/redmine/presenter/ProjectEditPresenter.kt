/*
 * Loads a project into an edit form, supplies the tracker list for that form, and sends the edited
 * fields back through the inherited api. onCreate starts the detail request for the view's id and
 * the tracker lookup. Trackers come from IssueTrackerManager and are fetched from the server only
 * when that store has none, after which the server list is written back to it. editProject reads
 * the form from the view, stops before any request on an invalid name or identifier, and otherwise
 * posts the fields as project[...] form keys along with the non-empty tracker ids. Each request's
 * disposable goes to addSubscription.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import android.util.Log
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.IssueTrackerManager
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.view.BaseView
import java.util.ArrayList
import java.util.HashMap

class ProjectEditPresenter(private val mView: IProjectEdit) : BasePresenter() {
    interface IProjectEdit : BaseView {
        fun showLoading()
        fun hideLoading()
        fun showProjectDetail(project: Project)
        fun showInvalidName()
        fun showInvalidIdentifier()
        fun showSuccessProjectEdited()
        fun showTrackers(trackers: List<Tracker>)
        fun name(): String?
        fun identifier(): String?
        fun description(): String?
        fun homepage(): String?
        fun isPublic(): Boolean
        fun parentId(): String?
        fun inheritMembers(): Boolean
        fun trackerIds(): ArrayList<String>?
        fun id(): String?
    }
    companion object {
        private const val BUNDLE_PROJECT = "bundle_project"
        private const val TAG = "ProjectEditPresenter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        fetchProjectDetail()
        fetchTrackers()
    }

    private fun fetchProjectDetail(){
        mView.showLoading()
        // hideLoading runs on success and on error, whether or not the response holds a project.
        val disposable = this.api.getProjectDetail(mView.id()).subscribe({ dto ->
            dto.project?.let {
                mView.showProjectDetail(it)
            }
            mView.hideLoading()
        }, { error ->
            ErrorRouteHelper.route(mView, error)
            mView.hideLoading()
        })
        addSubscription(disposable)
    }
    //edit project
    fun editProject() {
        val options: HashMap<String, String> = HashMap()
        // A name that is null, empty or one character long is rejected, so "A" fails and "AB"
        // passes; the view is told and nothing is sent.
        if (mView.name().isNullOrEmpty() || mView.name()!!.length <= 1){
            mView.showInvalidName()
            return
        }
        options["project[name]"] = mView.name()!!

        // The identifier only has to be non-empty.
        if (mView.identifier().isNullOrEmpty()) {
            // invalid identifer
            mView.showInvalidIdentifier()
            return
        }
        options["project[identifier]"] = mView.identifier()!!
        // Description and homepage are always sent, even when empty, unlike parent_id, which is
        // added only when set.
        options["project[description]"] = mView.description()!!
        options["project[homepage]"] = mView.homepage()!!
        options["project[is_public]"] = mView.isPublic().toString()
        options["project[inherit_members]"] = mView.inheritMembers().toString()
        if (!mView.parentId().isNullOrEmpty()) options["project[parent_id]"] = mView.parentId()!!

        //trackers ids
        val tracker_ids: ArrayList<String> = ArrayList()
        // Empty strings are dropped, so only filled tracker ids reach the request.
        if (mView.trackerIds() != null) {
            for (item in mView.trackerIds()!!) {
                if (item.isNotEmpty()) {
                    tracker_ids.add(item)
                }
            }
        }
        mView.showLoading()
        // The tracker ids are spread as varargs after the form map.
        val disposable = this.api.getProjectEdit(mView.id(), options,*tracker_ids.toTypedArray()).subscribe({
          Log.i(TAG,"Success")
            mView.showSuccessProjectEdited()
            mView.hideLoading()
        }, { error ->
            Log.i(TAG,"Error")
            mView.hideLoading()
            //show error
            ErrorRouteHelper.route(mView,error)
        })
        addSubscription(disposable)
    }

    // Trackers
    private fun fetchTrackers(){
        val trackers = IssueTrackerManager.getAllForAccount()
        // A stored list with entries is shown directly; otherwise the server list is shown and
        // then saved, so later calls read it locally. An empty server list is neither shown nor
        // saved.
        if (trackers.isNullOrEmpty()){
            val disposable = this.api.issueTrackers().subscribe({ dto ->
                if (!dto.trackers.isNullOrEmpty()){
                    this.mView.showTrackers(dto.trackers!!)
                    IssueTrackerManager.update(dto.trackers!!.toMutableList())
                }
            }, { error ->
                ErrorRouteHelper.route(mView, error)
            })
            addSubscription(disposable)
        } else this.mView.showTrackers(trackers)

    }
}
