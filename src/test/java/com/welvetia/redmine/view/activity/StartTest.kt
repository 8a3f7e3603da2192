/*
 * Robolectric tests take the app from the launcher through sign-in to the home screen's tabs and
 * the accounts screen. Two MockWebServers each serve a RedmineStandIn for their own user. Before
 * each test the event bus is reset, the manifest's content providers are created, TimerService is
 * bound and the servers are started; afterwards the timer stops and the servers shut down. The
 * helpers chain: signIn picks the custom domain, fills in the form with the server's user, waits
 * for the next screen and builds MainActivity from that intent. Network calls finish on other
 * threads, so checks poll through waitFor.
 */
package com.welvetia.redmine.view.activity

import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.background.timer.TimerService
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.db.Filter
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.db.manager.IssueFilterManager
import com.welvetia.redmine.domain.db.manager.TimerManager
import com.welvetia.redmine.domain.dto.issues.Status
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The start of the app as a user meets it: the launcher, sign-in, the home screen with its tabs and
 * a second account, against a Redmine played by MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StartTest {

    /**
     * Two servers give the second account its own URL and user: index 0 serves user0 and index 1
     * serves user1.
     */
    private val servers = listOf(MockWebServer(), MockWebServer())
    private lateinit var timerService: TimerService

    @Before
    fun startServers() {
        // Home screens of earlier tests, never stopped, stay subscribed to the app-wide event bus and would run this
        // test's timers in their own services; each test starts with a new bus.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // Android starts the manifest's content providers (Firebase's start-up among them) before the app; Robolectric
        // leaves that to the test.
        val context = RuntimeEnvironment.getApplication()
        // GET_PROVIDERS lists the manifest's providers; orEmpty covers a null array.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            // Class.forName returns Class<*>, so a cast is needed; create(it) passes the
            // provider's manifest info.
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // and binds services itself: the timer service answers the home and accounts screens.
        timerService = Robolectric.setupService(TimerService::class.java)
        // A bind to TimerService from any screen now receives this service's binder.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            Intent(context, TimerService::class.java), ComponentName(context, TimerService::class.java),
            timerService.onBind(Intent())
        )
        // Each dispatcher is set before start, so no request reaches a server without one.
        servers.forEachIndexed { i, server ->
            server.dispatcher = RedmineStandIn("user$i")
            server.start()
        }
    }

    @After
    fun stopServers() {
        // A timer left running would save into the next test's database from its own thread.
        timerService.stop()
        servers.forEach { it.shutdown() }
    }

    @Test
    fun goodLoginLandsOnTheIssuesTab() {
        val login = launch()
        // launch builds the first screen after App.onCreate has run on the Robolectric
        // application.
        assertTrue(App.instance === RuntimeEnvironment.getApplication())

        val main = signIn(login, servers[0])

        // The issues load in the background, so the text is polled for.
        assertTrue(waitFor { main.visibleTexts().contains("Fix the login page") })
        assertEquals(R.id.nav_issue, main.bottom_navigation.selectedItemId)
        // Drains every recorded request and takes the first issues request.
        val issues = servers[0].takeRequests().first { it.path!!.startsWith("/issues.json") }
        // The default list asks for the user's own issues, with sort=priority%3Adesc
        // (priority:desc encoded).
        assertTrue(issues.path!!, issues.path!!.contains("assigned_to_id=me") && issues.path!!.contains("sort=priority%3Adesc"))
    }

    @Test
    fun badUrlShortPasswordAndWrongCredentialsShowTheirErrorsAndStay() {
        val login = launch()
        chooseCustomDomain(login)

        // A malformed URL is caught on the form and sets an error on the URL field.
        fill(login, "bad url", "admin", "adminpass1")
        assertNotNull(login.input_url.error)

        fill(login, servers[0].url("/").toString(), "admin", "abc")
        assertEquals(login.getString(R.string.login_msg_invalid_password), login.input_layout_password.error)
        // Both errors are raised before any request is sent.
        assertEquals(0, servers[0].requestCount)

        fill(login, servers[0].url("/").toString(), "admin", "wrong-password")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == login.getString(R.string.error_invalid_login_or_password) })
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(!App.preference.logined)
    }

    @Test
    fun savedFilterPickedOnTheIssuesTabAsksForItsIssues() {
        val main = signIn(launch(), servers[0])
        // The filter is created after sign-in, so the tab is switched away and back to show it.
        IssueFilterManager.create("Open bugs", Filter().apply {
            projectId = "1"
            statuses = listOf(Status().apply { idStatus = 1; name = "New" })
        })
        main.bottom_navigation.selectedItemId = R.id.nav_projects
        main.bottom_navigation.selectedItemId = R.id.nav_issue
        assertTrue(waitFor { main.visibleTexts().contains("Open bugs") })
        // Clears the earlier requests so the next takeRequest returns the filter's request.
        servers[0].takeRequests()

        // The chip's row takes the tap.
        (main.viewWithText("Open bugs").parent as View).performClick()
        assertTrue(waitFor { servers[0].requestCount > 0 })
        val request = servers[0].takeRequest().path!!
        // f%5Bstatus_id%5D=1%7C is f[status_id]=1| encoded, the filter's status.
        assertTrue(request, request.startsWith("/issues.json") && request.contains("project_id=1") && request.contains("f%5Bstatus_id%5D=1%7C"))
        // A saved filter replaces the default assigned_to_id=me.
        assertTrue(!request.contains("assigned_to_id"))
    }

    @Test
    fun tabsShowProjectsTimersAndProfile() {
        val main = signIn(launch(), servers[0])

        main.bottom_navigation.selectedItemId = R.id.nav_projects
        assertTrue(waitFor { main.visibleTexts().contains("Demo project") })

        // A timer started on the timers tab runs in the timer service and puts a badge on the tab.
        val timerId = TimerManager.create(subject = "Write the notes")
        main.bottom_navigation.selectedItemId = R.id.nav_timer
        assertTrue(waitFor { main.visibleTexts().contains("Write the notes") })
        // Starts the timer that the timers tab lists.
        main.findViewById<View>(R.id.timer_action).performClick()
        assertTrue(waitFor { main.bottom_navigation.getBadge(R.id.nav_timer)?.isVisible == true })
        assertTrue(TimerManager.isRunning(timerId))

        main.bottom_navigation.selectedItemId = R.id.nav_profile
        assertTrue(waitFor { main.visibleTexts().containsAll(listOf("Ada user0", "user0")) })
    }

    @Test
    fun secondAccountIsAddedAndSwitchedTo() {
        val first = signIn(launch(), servers[0])
        val firstId = AccountManager.currentId()

        val accounts = openAccounts(first)
        accounts.viewWithText(accounts.getString(R.string.accounts_add)).performClick()
        val addIntent = shadowOf(accounts).nextStartedActivity
        // The accounts screen marks this login as adding an account.
        assertTrue(addIntent.getBooleanExtra("bundle_is_new_account", false))
        signIn(Robolectric.buildActivity(LoginActivity::class.java, addIntent).setup().visible().get(), servers[1])
        // Signing in to the second server adds an account instead of replacing the first.
        assertEquals(2L, AccountManager.count())
        // The stored URL follows the current account, now the second one.
        assertEquals(servers[1].url("/").toString(), RedmineAuthStore().url)

        val list = openAccounts(first)
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Row texts are the accounts' full names, listed in the order they were added.
        assertEquals(listOf("Ada user0", "Ada user1"), (0..1).map { rows.findViewHolderForAdapterPosition(it)!!.itemView.visibleTexts().first() })
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // Picking an account reopens the main screen, and the current account switches back to the
        // first.
        assertEquals(MainActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertEquals(firstId, AccountManager.currentId())
        assertEquals(servers[0].url("/").toString(), RedmineAuthStore().url)
    }

    // ------------------------------------------------------------------------------------------

    /** Starts what the launcher starts, after App.onCreate. */
    private fun launch(): LoginActivity {
        val context = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails unless exactly one activity answers the launcher intent.
        val name = context.packageManager.queryIntentActivities(main, 0).single().activityInfo.name
        assertEquals(LoginActivity::class.java.name, name)
        // setClassName makes the launcher intent explicit for the built activity.
        return Robolectric.buildActivity(LoginActivity::class.java, main.setClassName(context, name)).setup().visible().get()
    }

    private fun chooseCustomDomain(login: LoginActivity) {
        login.selectDomainType.performClick()
        // Idling lets the domain dialog appear before its list is read.
        idle()
        val items = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view)
        items.measure(0, 0)
        items.layout(0, 0, 1000, 1000)
        // Row 1 is the custom-domain choice, as the label check below confirms.
        items.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(login.getString(R.string.login_custom_domain), login.selectDomainType.text.toString())
    }

    private fun fill(login: LoginActivity, url: String, user: String, password: String) {
        login.input_url.setText(url)
        login.input_layout_login.editText!!.setText(user)
        login.input_layout_password.editText!!.setText(password)
        login.btn_login.performClick()
    }

    /** Signs in as user0/user1 of the given server and starts the screen the app opens next. */
    private fun signIn(login: LoginActivity, server: MockWebServer): MainActivity {
        chooseCustomDomain(login)
        // The dispatcher carries the user name that this server accepts.
        val user = (server.dispatcher as RedmineStandIn).user
        fill(login, server.url("/").toString(), user, "adminpass1")
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue, so it is kept in `next` when
        // first seen.
        assertTrue(waitFor { shadowOf(login).nextStartedActivity?.also { next = it } != null })
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
    }

    private fun openAccounts(main: MainActivity): AccountsActivity {
        shadowOf(main).clickMenuItem(R.id.action_accounts)
        val accounts = Robolectric.buildActivity(AccountsActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
        idle()
        return accounts
    }

    /**
     * Advances the main looper by 50 ms, running tasks that fall due within that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitFor(condition: () -> Boolean): Boolean {
        // Up to 200 tries, each with 50 ms of looper time and 25 ms of real sleep that lets
        // OkHttp's threads finish. Returns false on timeout, so the caller's assertTrue fails.
        repeat(200) {
            idle()
            if (condition()) return true
            Thread.sleep(25)
        }
        return false
    }

    /**
     * findViewsWithText matches text containing the search case-insensitively; single() fails
     * unless exactly one view matches.
     */
    private fun android.app.Activity.viewWithText(text: String): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    private fun android.app.Activity.visibleTexts() = window.decorView.visibleTexts()

    /**
     * Walks the tree depth first in child order. A view that is not shown hides its whole subtree,
     * and every TextView subclass, buttons included, adds its text.
     */
    private fun View.visibleTexts(): List<String> = when {
        !isShown -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).visibleTexts() }
        else -> emptyList()
    }

    /**
     * Takes as many requests from the queue as requestCount reports.
     */
    private fun MockWebServer.takeRequests() = (0 until requestCount).mapNotNull { takeRequest() }

    /** A Redmine with one project and one issue, signing in `user` with the password adminpass1. */
    private class RedmineStandIn(val user: String) : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // Any request without this user's basic credentials for adminpass1 gets 401, which
            // makes wrong passwords fail.
            if (request.getHeader("Authorization") != Credentials.basic(user, "adminpass1")) return MockResponse().setResponseCode(401)
            // The query is dropped and the path matched exactly; unknown paths get 404.
            val body = when (request.path!!.substringBefore('?')) {
                "/users/current.json" -> """{"user":{"id":5,"login":"$user","firstname":"Ada","lastname":"$user","mail":"$user@example.org"}}"""
                "/issues.json" -> """{"issues":[{"id":7,"subject":"Fix the login page","project":{"id":1,"name":"Demo project"},
                    "tracker":{"id":1,"name":"Bug"},"status":{"id":1,"name":"New"},"priority":{"id":2,"name":"Normal"},"done_ratio":0}],
                    "total_count":1,"offset":0,"limit":100}"""
                "/enumerations/issue_priorities.json" -> """{"issue_priorities":[{"id":2,"name":"Normal","is_default":true}]}"""
                "/projects.json" -> """{"projects":[{"id":1,"name":"Demo project","identifier":"demo"}],"total_count":1,"offset":0,"limit":100}"""
                "/time_entries.json" -> """{"time_entries":[],"total_count":0,"offset":0,"limit":25}"""
                else -> return MockResponse().setResponseCode(404)
            }
            return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
        }
    }
}
