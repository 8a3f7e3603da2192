/*
 * Drives LoginPresenter, IssuesPresenter, ProjectsPresenter and TimerPresenter through views built
 * by the view helper. That helper is a dynamic proxy that records every call and answers getters
 * from a map. Tests assert on the recorded calls, on lastArgs and on what reached the
 * MockWebServer. Network tests either queue replies or install a dispatcher, and most set
 * RedmineAuthStore().url to the local server first. TrampolineRx keeps Rx work on the test thread,
 * so each presenter call, with its view callbacks, finishes before the next one.
 */
package com.welvetia.redmine.presenter

import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.db.TimerIssue
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.db.manager.TimerManager
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** Presenters driven through their view interfaces as the screens drive them, against a local server. */
@RunWith(RobolectricTestRunner::class)
class PresenterTest {

    /**
     * Public getter because JUnit reads rules only through public members.
     */
    @get:Rule
    val rx = TrampolineRx()

    /**
     * A new server per test instance, so request counts and queues never carry over between tests.
     */
    private val server = MockWebServer()
    private val url get() = server.url("/").toString()
    /** The arguments of each view method's last call, by name. */
    private val lastArgs = mutableMapOf<String, List<Any?>>()

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** A view that records each call as "name arg1 arg2" and answers from [answers] by name. */
    private inline fun <reified V> view(calls: MutableList<String>, answers: Map<String, Any?>): V =
        Proxy.newProxyInstance(V::class.java.classLoader, arrayOf(V::class.java)) { _, method, args ->
            calls += (listOf(method.name) + (args ?: arrayOf()).map { it.toString() }).joinToString(" ")
            // Overwritten on each call, so only the latest arguments stay. A call with no
            // arguments stores an empty list.
            lastArgs[method.name] = args?.toList().orEmpty()
            // Unlisted methods return the zero of a primitive return type, because a proxy that
            // returns null where a primitive is expected throws on unboxing. Object return types
            // get null.
            answers[method.name] ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                java.lang.Long.TYPE -> 0L
                java.lang.Integer.TYPE -> 0
                else -> null
            }
        } as V

    /**
     * No status is set, so MockResponse's default of 200 applies.
     */
    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * The view returns the given url, login and password, and true for isCreateMode. The returned
     * list holds every view call.
     */
    private fun login(url: String, login: String, password: String): Pair<LoginPresenter, MutableList<String>> {
        val calls = mutableListOf<String>()
        val answers = mapOf("url" to url, "login" to login, "password" to password, "isCreateMode" to true)
        return LoginPresenter(view(calls, answers)) to calls
    }

    @Test
    fun signInChecksTheUrlThenALoginOfThreeThenAPasswordOfFourAndStopsAtTheFirstFault() {
        // A space in the url makes it fail validation.
        val (badUrl, urlCalls) = login("exa mple", "admin", "adminpass1")
        badUrl.signIn()
        // Exactly one show call: the url fault stops the checks before login and password.
        assertEquals("showErrorUrl", urlCalls.single { it.startsWith("show") }.substringBefore(" "))

        // A two-character login is below the minimum of three.
        val (shortLogin, loginCalls) = login(url, "ad", "adminpass1")
        shortLogin.signIn()
        assertEquals(listOf("showValidUrl", "showErrorLogin"), loginCalls.filter { it.startsWith("show") })

        // A three-character login passes, but the three-character password is below the minimum of
        // four.
        val (shortPassword, passwordCalls) = login(url, "adm", "abc")
        shortPassword.signIn()
        assertEquals(listOf("showValidUrl", "showValidLogin", "showErrorPassword"),
            passwordCalls.filter { it.startsWith("show") })
        // None of the three faulty sign-ins sent a request.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun signInSavesTheAccountAndOpensTheHomePage() {
        server.enqueue(json("""{"user":{"id":1,"login":"admin","firstname":"Redmine","lastname":"Admin"}}"""))
        val (presenter, calls) = login(url, "admin", "adminpass1")

        presenter.signIn()

        // The presenter signs in with basic auth built from the typed credentials.
        assertEquals(Credentials.basic("admin", "adminpass1"), server.takeRequest().getHeader("Authorization"))
        // Opening the home page is the last view call after a successful sign-in.
        assertEquals("openHomePage", calls.last())
        assertTrue(App.preference.logined)
        // The saved account is made current with the local server's URL.
        assertEquals(url, AccountManager.getCurrent()!!.url)
    }

    @Test
    fun issuesPageUntilTheServersTotalThenShowTheEnd() {
        RedmineAuthStore().url = url
        val offsets = mutableListOf<String?>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Priority lookups also reach the server; they get an empty list and are left out
                // of offsets.
                if (request.path!!.startsWith("/enumerations")) return json("""{"issue_priorities":[]}""")
                val offset = request.requestUrl!!.queryParameter("offset")
                offsets += offset
                // Offset 0 returns two issues and any other offset returns one, against a total of
                // 3.
                val ids = if (offset == "0") listOf(1, 2) else listOf(3)
                return json("""{"issues":[${ids.joinToString { """{"id":$it,"subject":"s$it"}""" }}],"total_count":3}""")
            }
        }
        val calls = mutableListOf<String>()
        // The view answers -1 for filterSelectedId; its other getters get defaults.
        val presenter = IssuesPresenter(view(calls, mapOf("filterSelectedId" to -1L)))

        presenter.onCreate(null)
        presenter.onRefreshData()
        // Refresh asks for offset 0 and gets 2 of 3. The first load-more asks for offset 2, the
        // count already shown, and reaches 3. The second load-more sends nothing and shows the
        // end.
        presenter.onLoadMoreData()
        presenter.onLoadMoreData()

        // Only two issue requests went out, at offsets 0 and 2.
        assertEquals(listOf("0", "2"), offsets)
        assertEquals(listOf("showIssuesList", "showIssuesLoadMore", "showLoadMoreEndData"),
            calls.map { it.substringBefore(" ") }.filter { it.startsWith("showIssues") || it == "showLoadMoreEndData" })
    }

    @Test
    fun anEmptyLoadMorePageEndsTheIssuesAndKeepsTheList() {
        RedmineAuthStore().url = url
        val offsets = mutableListOf<String?>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path!!.startsWith("/enumerations")) return json("""{"issue_priorities":[]}""")
                val offset = request.requestUrl!!.queryParameter("offset")
                offsets += offset
                // the issues of the second page were closed between the two requests
                return if (offset == "0") json("""{"issues":[{"id":1,"subject":"s1"},{"id":2,"subject":"s2"}],"total_count":4}""")
                else json("""{"issues":[],"total_count":2}""")
            }
        }
        // The first page claims 4 issues, but the second comes back empty with a total of 2.
        val calls = mutableListOf<String>()
        val presenter = IssuesPresenter(view(calls, mapOf("filterSelectedId" to -1L)))

        presenter.onCreate(null)
        presenter.onRefreshData()
        presenter.onLoadMoreData()
        presenter.onLoadMoreData()

        // No request follows the empty page.
        assertEquals(listOf("0", "2"), offsets)
        // The two issues already shown stay; the empty page does not switch to the empty screen.
        assertTrue(calls.toString(), calls.none { it == "showEmptyList" })
        // The end is shown twice: once for the empty page and once for the load-more that no
        // longer sends a request.
        assertEquals(2, calls.count { it == "showLoadMoreEndData" })
    }

    @Test
    fun refreshingTheProjectsShowsEachProjectOnce() {
        RedmineAuthStore().url = url
        // The same two projects are queued for both onCreate and the refresh.
        repeat(2) { server.enqueue(json("""{"projects":[{"id":1,"name":"A"},{"id":2,"name":"B"}],"total_count":2,"limit":25}""")) }
        val presenter = ProjectsPresenter(view(mutableListOf(), mapOf("getFilterItems" to listOf<Pair<String, String>>())))

        presenter.onCreate(null)
        presenter.onRefreshData()

        // The last showProjects carries 2 projects, not 4, so a refresh replaces the list rather
        // than appending to it.
        assertEquals(2, (lastArgs["showProjects"]!!.single() as List<*>).size)
    }

    @Test
    fun aTimerOpenedForAnIssueSendsItsTimeAndKeepsWhatWasNotLogged() {
        val calls = mutableListOf<String>()
        // The view answers -1 for timerId, along with the issue and project shown on the timer
        // screen.
        val answers = mapOf("timerId" to -1L, "issueId" to "7", "issueSubject" to "Crash",
            "projectId" to "2", "projectName" to "Web")
        val presenter = TimerPresenter(view(calls, answers))

        presenter.onCreate(null)
        // One hour and thirty minutes with no seconds, 5,400,000 ms in all, shown in the dialog as
        // 01:30.
        presenter.changeCurrentTime("1", "30", "")
        presenter.clickSendTime()
        // Reports 3,600,000 ms logged out of 5,400,000, so the timer keeps the remaining 1,800,000
        // ms.
        presenter.successSpentTime(3_600_000)

        // The timer is stored under the issue id, with the project name the view supplied.
        val timer: TimerIssue = TimerManager.getItemByIssueId("7")!!
        assertEquals("Web", timer.project)
        assertEquals(1_800_000, timer.time)
        // The dialog gets issue id 7, project id 2 and the time formatted as 01:30.
        assertTrue(calls.contains("showSpentTimeDialog 7 2 01:30"))
        assertEquals("showSuccessAddedTime", calls.last())
    }
}
