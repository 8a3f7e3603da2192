/*
 * Checks the project form read from the view, builds Redmine-style project[...] form fields and
 * submits them together with the ids of the chosen trackers. onSelectedTrackers stores the chosen
 * trackers and shows their names. createProject reads those trackers when the form is submitted,
 * so only a selection made before submitting is sent.
 */
package com.welvetia.redmine.presenter

import android.util.Log

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.print
import com.welvetia.redmine.view.BaseView

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.util.HashMap

class ProjectCreatePresenter(private val view: IProjectCreate) : BasePresenter() {
  private var trackers: List<Tracker> = arrayListOf()

  fun createProject() {
    val map = HashMap<String, String>()
    // Null, empty and one-character names are rejected: "a" fails, while "ab" passes.
    if (view.name().isNullOrEmpty() || view.name()?.length!! <= 1) {
      view.showInvalidName()
      return
    } else {
      map["project[name]"] = view.name()!!
    }

    // The identifier only has to be non-empty; its length and characters are not checked here.
    if (view.identifier().isNullOrEmpty()) {
      view.showInvalidIdentifier()
      return
    } else {
      map["project[identifier]"] = view.identifier()!!
    }

    // Unlike the name and the identifier, the description and homepage are not checked and are
    // sent as they are.
    map["project[description]"] = view.description()!!
    map["project[homepage]"] = view.homepage()!!
    map["project[is_public]"] = view.isPublic().toString()
    map["project[inherit_members]"] = view.inheritMembers().toString()
    // parent_id is added only when it is non-empty, so a project with no parent leaves the field
    // out.
    if (!view.parentId().isNullOrEmpty()) {
      map["project[parent_id]"] = view.parentId()!!
    }

    // Empty tracker ids are dropped before the ids are passed to the request as varargs.
    val ids = trackers
        .map { it.id() }
        .filter { it.isNotEmpty() }
    view.showLoading()
    addSubscription(api.getProjectCreate(map, *ids.toTypedArray())
        .subscribe(Action {
          Log.i("ProjectCreatePresenter", "Success")
          view.showSuccessProjectCreated()
          view.hideLoading()
        }, Consumer {
          // The loading indicator is hidden on both the success path and the error path.
          view.hideLoading()
          Log.i("ProjectCreatePresenter", "Error")
          ErrorRouteHelper.route(view, it)
        }))
  }

  fun onSelectedTrackers(list: List<Tracker>) {
    trackers = list
    val ids = trackers
        .map { it.name }
        .requireNoNulls()
    // Trackers named Bug and Feature are shown as text built by print; an empty selection shows
    // the placeholder string instead.
    val text = if (ids.isNotEmpty()) {
      ids.print()
    } else {
      string(R.string.issue_create_no_select)
    }
    view.showSelectedTrackers(text)
  }

  fun clickSelectTrackers() {
    // The dialog receives the current selection, so it can start from the trackers already chosen.
    view.showTrackersDialog(trackers)
  }

  interface IProjectCreate : BaseView {
    fun description(): String?
    fun homepage(): String?
    fun isPublic(): Boolean
    fun inheritMembers(): Boolean
    fun name(): String?
    fun identifier(): String?
    fun id(): String?
    fun parentId(): String?
    fun showInvalidName()
    fun showInvalidIdentifier()
    fun showLoading()
    fun hideLoading()
    fun showSuccessProjectCreated()
    fun showSelectedTrackers(trackers: String)
    fun showTrackersDialog(trackers: List<Tracker>)
  }
}
