/*
 * When an issue id is given, loading takes two steps: first the issue detail adds its watchers to
 * the preselected ids, then the member or user list loads. Without an issue id, the list loads at
 * once. Results go to LiveData for the screen, isLoading is true while a load runs, and errors
 * stop loading and are routed to the view. A search only re-filters the loaded list, so it sends
 * no request.
 */
package com.welvetia.redmine.domain.repository

import androidx.lifecycle.MutableLiveData
import com.welvetia.redmine.domain.Model
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.memberships.Membership
import com.welvetia.redmine.domain.vo.Person
import com.welvetia.redmine.view.BaseView

/**
 * The people that can be picked for an issue or project: the project's members (or the server's
 * users when no project is given), filtered by the search text. Ids given to init, and the issue's
 * watchers, start selected.
 */
class PersonsRepository(private val api: Model, private val view: BaseView) : BaseRepository() {

    val isLoading = MutableLiveData<Boolean>()
    val principals = MutableLiveData<List<Person>>()
    /**
     * Keyed by person id and kept in insertion order, so selected people stay in the order they
     * were added.
     */
    val selectedCoworkers: MutableMap<String, Person> = linkedMapOf()

    private var all: List<Person> = listOf()
    private var query: String? = null
    /**
     * Ids to mark as selected once the list arrives, filled from init's argument and from the
     * issue's watchers.
     */
    private val preselected = mutableSetOf<String>()

    fun init(issueId: String?, projectId: String?, selectedIds: Array<String>? = null) {
        selectedIds?.let { preselected.addAll(it) }
        isLoading.value = true
        // The issue detail must come first, so its watchers are in preselected before loadPersons
        // marks people.
        if (!issueId.isNullOrEmpty()) {
            addSubscription(api.getIssueDetail(issueId).subscribe({ dto ->
                dto.issue?.watchers?.forEach { preselected.add(it.id.toString()) }
                loadPersons(projectId)
            }, { onError(it) }))
        } else {
            loadPersons(projectId)
        }
    }

    fun onSearch(query: String?) {
        this.query = query
        publish()
    }

    private fun loadPersons(projectId: String?) {
        val request = if (!projectId.isNullOrEmpty()) {
            // Asks for at most 100 memberships, so people beyond that are not offered.
            api.getMembershipsForProject(projectId, mapOf("limit" to "100"))
                .map { dto -> dto.memberships.orEmpty().mapNotNull { it.toPerson() } }
        } else {
            api.getParticipants(mapOf("limit" to "100")).map { it.users.orEmpty() }
        }
        addSubscription(request.subscribe({ list ->
            all = list.distinctBy { it.id }
            all.filter { preselected.contains(it.id) }.forEach {
                it.selected = true
                // A person without an id is stored under the empty key.
                selectedCoworkers[it.id ?: ""] = it
            }
            isLoading.value = false
            publish()
        }, { onError(it) }))
    }

    private fun publish() {
        val text = query?.trim().orEmpty()
        // An empty or blank query shows everyone. For example, " an " trims to "an" and matches
        // "Anna" regardless of case.
        principals.value = all.filter { text.isEmpty() || it.name.orEmpty().contains(text, ignoreCase = true) }
    }

    private fun onError(error: Throwable) {
        isLoading.value = false
        ErrorRouteHelper.route(view, error)
    }

    /**
     * A membership without a user yields null, and mapNotNull drops it.
     */
    private fun Membership.toPerson(): Person? = user?.let {
        Person(id = it.id?.toString(), name = it.name, avatarUrl = it.avatarUrl)
    }
}
