/*
 * Drives a watcher picker for an issue. The repository searches people for the view's issue and
 * project. Each tap toggles a person's selection and at once adds or removes them as a watcher
 * through the API. confirm returns the selected ids and names to the caller in an Intent.
 */
package com.welvetia.redmine.presenter

import android.content.Intent
import android.os.Bundle
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.repository.PersonsRepository
import com.welvetia.redmine.domain.vo.Person
import com.welvetia.redmine.view.BaseView

class CoworkersPresenter(private val view: ICoworkers) : BasePresenter() {

    private val repository = PersonsRepository(api, view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init runs before the observers are attached below.
        repository.init(view.issueId, view.projectId)

        // observeForever has no lifecycle owner, so these observers stay attached as long as the
        // repository's LiveData holds them.
        repository.isLoading.observeForever { b -> if (b) view.showLoading() else view.hideLoading() }
        repository.principals.observeForever { list -> view.showCoworkers(list) }
    }

    fun onTextChanged() {
        repository.onSearch(view.searchText())
    }

    fun onItemClick(user: Person) {
        // People with a null id are keyed by an empty string, so they all share one selection
        // slot.
        val id = user.id ?: ""

        // A selected person is deselected and removed as a watcher; otherwise they are selected
        // and added. The item is redrawn either way.
        if (repository.selectedCoworkers.containsKey(id)) {
            repository.selectedCoworkers.remove(id)
            user.selected = false
            removeCoworkerToIssue(user)
        } else {
            user.selected = true
            repository.selectedCoworkers[id] = user
            addCoworkerToIssue(user)
        }

        view.updateItem(user)
    }

    fun confirm() {
        // Ids and names come from the map's keys and values, giving two parallel arrays that the
        // caller reads as "bundle_ids" and "bundle_names".
        val ids = repository.selectedCoworkers.keys.toTypedArray()
        val names = repository.selectedCoworkers.values.map { it.name }.toTypedArray()

        val intent = Intent()
        intent.putExtra("bundle_ids", ids)
        intent.putExtra("bundle_names", names)

        view.finishPageAndConfirm(intent)
    }

    private fun addCoworkerToIssue(user: Person) {
        // A success result is ignored. An error goes to ErrorRouteHelper, and the selection
        // already changed in onItemClick stays as it is.
        val disposable = api.addWatcher(view.issueId ?: "", user.id.toString())
            .subscribe(
                { },
                { e: Throwable? -> ErrorRouteHelper.route(view, e) }
            )

        addSubscription(disposable)
    }

    private fun removeCoworkerToIssue(user: Person) {
        val disposable = api.removeWatcher(view.issueId ?: "", user.id.toString())
            .subscribe(
                { },
                { e: Throwable? -> ErrorRouteHelper.route(view, e) }
            )

        addSubscription(disposable)
    }

    interface ICoworkers : BaseView {

        val issueId: String?

        val projectId: String?

        fun searchText(): String

        fun showLoading()

        fun showCoworkers(items: List<Person>)

        fun hideLoading()

        fun showEmptyList()

        fun updateItem(user: Person)

        fun finishPageAndConfirm(intent: Intent)

    }

}
