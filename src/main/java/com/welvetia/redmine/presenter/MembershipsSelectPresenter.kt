/*
 * Shows a searchable list of people and returns the chosen ids and names to the calling screen.
 * onCreate passes the issue id, project id and preselected ids to PersonsRepository, then forwards
 * its loading flag and principals list to the view. Text changes pass the query to the repository,
 * and item clicks toggle entries in repository.selectedCoworkers, the selection state that confirm
 * reads. In single-select mode the first click confirms at once.
 */
package com.welvetia.redmine.presenter

import android.content.Intent
import android.os.Bundle

import com.welvetia.redmine.domain.repository.PersonsRepository
import com.welvetia.redmine.domain.vo.Person
import com.welvetia.redmine.view.BaseView

class MembershipsSelectPresenter(private val view: IMemberships) : BasePresenter() {

    /**
     * The cast always succeeds because IMemberships extends BaseView.
     */
    private val repository = PersonsRepository(api, view as BaseView)

    interface IMemberships : BaseView {
        fun showUsers(items: List<Person>)

        fun searchText(): String?

        fun finishPageAndConfirm(intent: Intent)

        fun isMultiSelected(): Boolean

        fun updateItem(user: Person)

        fun selectedIds(): Array<String>?

        fun getProjectId(): String?

        fun showLoading()

        fun hideLoading()

        fun showEmptyList()

        fun getIssueId(): String?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository.init(view.getIssueId(), view.getProjectId(), view.selectedIds())

        repository.isLoading.observeForever {
            if (it) {
                view.showLoading()
            } else {
                view.hideLoading()
            }
        }

        repository.principals.observeForever {
            view.showUsers(it)
        }
    }

    fun onTextChanged() {
        val query = view.searchText()
        repository.onSearch(query)

    }

    fun onItemClick(user: Person) {
        val id = user.id ?: ""
        // A click toggles membership: clicking a selected person removes them and clears the flag,
        // clicking an unselected one adds them.
        if (repository.selectedCoworkers.containsKey(id)) {
            repository.selectedCoworkers.remove(id)
            user.selected = false
        } else {
            user.selected = true
            repository.selectedCoworkers[id] = user
        }
        view.updateItem(user)

        // In single-select mode each click confirms immediately, so clicking an already selected
        // person returns the selection without them.
        if (!view.isMultiSelected()) {
            confirm()
        }
    }

    fun confirm() {
        // Both arrays are built from the same map, one from its keys and one from the names of its
        // values.
        val ids = repository.selectedCoworkers.keys.toTypedArray()
        val names = repository.selectedCoworkers.values.map {
            it.name
        }.toTypedArray()
        val intent = Intent()
        // The calling screen reads these two extras.
        intent.putExtra("bundle_ids", ids)
        intent.putExtra("bundle_names", names)

        view.finishPageAndConfirm(intent)
    }


}
