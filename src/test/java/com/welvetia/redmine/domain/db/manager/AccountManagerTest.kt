/*
 * Checks that AccountManager keeps several accounts and that data written through the other
 * managers is scoped to the account chosen with setCurrentId. The first test adds two accounts and
 * switches between them the way the account screen does. It then checks that favourites, the
 * stored URL and token, and logout follow the current account. The second test stores trackers,
 * statuses, a filter, the widget configuration and priorities, then reads each back for the
 * account that wrote it.
 */
package com.welvetia.redmine.domain.db.manager

import org.robolectric.RuntimeEnvironment
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.db.Filter
import com.welvetia.redmine.domain.db.WidgetConfiguration
import com.welvetia.redmine.domain.dto.issues.Issue
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.domain.dto.user.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Accounts and what is stored per account, on Robolectric's SQLite through Sugar ORM. */
@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {

    /**
     * The name given here is what the account's name reads back.
     */
    private fun user(id: Int, name: String) = User(id, name)

    @Test
    fun addSwitchAndRemoveAccounts() {
        // The third argument is the stored basic-auth key; the second test passes null for it.
        val first = AccountManager.create(user(1, "Ann"), "http://one.example/", "Basic YW5uOnB3")
        AccountManager.setCurrentId(first)
        // Saved while the first account is current, so it belongs to that account.
        IssueFavoriteManager.createOrUpdate(Issue(7, "Paper jam"))
        val second = AccountManager.create(user(2, "Bob"), "http://two.example/", "Basic Ym9iOnB3")

        // switch, as AccountPresenter.select does it
        val target = AccountManager.getAll()!!.single { it.id == second }
        // The store is filled after clearAppData, so the URL and token asserted below are those of
        // the chosen account.
        App.clearAppData()
        val store = RedmineAuthStore()
        store.basicToken = target.basicAuthKey
        // An account's url may be null; the store then gets an empty string.
        store.url = target.url ?: ""
        AccountManager.setCurrentId(target.id)

        assertEquals(2L, AccountManager.count())
        assertEquals("Bob", AccountManager.getCurrent()!!.name)
        assertEquals("http://two.example/", store.url)
        assertEquals("Basic Ym9iOnB3", store.basicToken)
        // The favourite is hidden while the second account is current and comes back on switching,
        // so it was kept per account and not wiped by clearAppData.
        assertFalse(IssueFavoriteManager.isFavorite("7"))
        AccountManager.setCurrentId(first)
        assertTrue(IssueFavoriteManager.isFavorite("7"))

        // log out removes the current account
        App.getLogout(RuntimeEnvironment.getApplication())
        // Logout deletes only the current account, leaving the other, and clears both the current
        // selection and the logined flag.
        assertEquals(1L, AccountManager.count())
        assertNull(AccountManager.getCurrent())
        assertFalse(App.preference.logined)
    }

    @Test
    fun filtersWidgetAndCachedListsSurviveTheDatabasePerAccount() {
        // No basic key is needed, because this test only stores data and never calls a server.
        AccountManager.setCurrentId(AccountManager.create(user(1, "Ann"), "http://one.example/", null))
        val open = Status().apply { idStatus = 2; name = "New" }
        val bug = Tracker().apply { idTracker = 1; name = "Bug"; defaultStatus = open }
        IssueTrackerManager.save(listOf(bug))
        IssueStatusManager.save(listOf(open))
        // Returns the id the filter is read back under.
        val id = IssueFilterManager.create("Mine", Filter().apply { trackers = listOf(bug); statuses = listOf(open) })
        WidgetConfiguration.config.apply { trackerList = listOf(bug); type = WidgetConfiguration.TYPE_PROJECT_TASKS }.save()

        val filter = IssueFilterManager.getAllForAccount().single()
        assertEquals(id, filter.id)
        assertEquals("Mine", filter.filterName)
        assertEquals("Bug", filter.trackers.single().name)
        // id() gives the server id as a string, here the idStatus 2 of the status.
        assertEquals("2", filter.statuses.single().id())
        // Priorities never set on the filter come back as an empty list, not null.
        assertTrue(filter.priorities.isEmpty())
        assertEquals("Bug", IssueTrackerManager.getAllForAccount().single().name)
        // a refreshed tracker list, as the tracker picker writes it back, keeps one row per tracker
        IssueTrackerManager.update(listOf(Tracker().apply { idTracker = 1; name = "Bug"; defaultStatus = open }, Tracker().apply { idTracker = 2; name = "Feature"; defaultStatus = open }))
        assertEquals(listOf("Bug", "Feature"), IssueTrackerManager.getAllForAccount().mapNotNull { it.name }.sorted())
        assertEquals("New", IssueStatusManager.getAllForAccount().single().name)

        // another server with the same priority ids keeps its own rows (and colours)
        IssuePriorityManager.save(listOf(Priority().apply { idPriority = 2; name = "Normal" }))
        // Kept so the first account can be chosen again after the switch.
        val first = AccountManager.currentId()
        AccountManager.setCurrentId(AccountManager.create(user(5, "Eve"), "http://two.example/", null))
        IssuePriorityManager.save(listOf(Priority().apply { idPriority = 2; name = "Medium" }))
        assertEquals("Medium", IssuePriorityManager.getAllForAccount().single().name)
        AccountManager.setCurrentId(first)
        // Switching back shows the first account's Normal, untouched by the other account's save
        // with the same id 2.
        assertEquals("Normal", IssuePriorityManager.getAllForAccount().single().name)
        val config = WidgetConfiguration.config
        // The widget configuration saved earlier is read back for the first account, with its
        // tracker list resolved to tracker id 1.
        assertEquals(WidgetConfiguration.TYPE_PROJECT_TASKS, config.type)
        assertEquals("1", config.trackerList.single().id())
    }
}
