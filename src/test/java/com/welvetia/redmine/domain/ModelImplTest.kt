/*
 * Exercises ModelImpl's REST calls against a MockWebServer, checking both what goes out (path,
 * query, form body, Authorization header) and how replies are mapped. Most tests start with
 * loggedIn, which queues a user reply, signs in with basic auth and takes that request off the
 * server. As a result, each later takeRequest returns only the call under test. TrampolineRx moves
 * io and main-thread work onto the test thread, which the blocking calls and the order checked in
 * the error test rely on. Some tests join results the way presenters do, through AccountManager,
 * IssuesMapper, CustomFieldRepository and IssueDetailMapper.
 */
package com.welvetia.redmine.domain

import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.dto.issues.relations.RelationType
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.domain.mapper.IssueDetailMapper
import com.welvetia.redmine.domain.mapper.IssuesMapper
import com.welvetia.redmine.domain.repository.CustomFieldRepository
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.view.BaseView
import okhttp3.Credentials
import okhttp3.MultipartBody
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
import java.util.Locale

/** The REST client through ModelImpl, against a local server that answers like Redmine. */
@RunWith(RobolectricTestRunner::class)
class ModelImplTest {

    @get:Rule
    val rx = TrampolineRx()

    /**
     * JUnit makes a new instance for each test method, so queued replies and recorded requests
     * belong to one test only.
     */
    private val server = MockWebServer()
    /**
     * Read again on each use and only after setUp starts the server. The same string is stored as
     * the account URL and asserted back.
     */
    private val url get() = server.url("/").toString()

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * The status defaults to 200. Tests pass 201, 401, 403 or 422 where the status itself is under
     * test.
     */
    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Returns a model whose later calls carry basic auth for admin/adminpass1, the value the
     * Authorization checks compare against.
     */
    private fun loggedIn(): ModelImpl {
        server.enqueue(json("""{"user":{"id":1,"login":"admin","firstname":"Redmine","lastname":"Admin"}}"""))
        return ModelImpl().also {
            it.getLogin(url, "admin", "adminpass1").blockingFirst()
            // Takes the login request off the server so it is not mistaken for the request of the
            // test that follows.
            server.takeRequest()
        }
    }

    @Test
    fun logInWithBasicAuthSavesTheAccount() {
        // Carries an api_key so the test can check it is stored next to the basic token.
        server.enqueue(json("""{"user":{"id":1,"login":"admin","firstname":"Redmine","lastname":"Admin",
            "mail":"admin@example.net","api_key":"k1"}}"""))

        // The double bang fails the test at once if the reply's user is not mapped.
        val user = ModelImpl().getLogin(url, "admin", "adminpass1").blockingFirst().user!!
        // as LoginPresenter joins it
        val id = AccountManager.create(user, url, RedmineAuthStore().basicToken)
        // getCurrent below reads the account selected here.
        AccountManager.setCurrentId(id)

        val request = server.takeRequest()
        // Login asks for the current user with memberships included.
        assertEquals("/users/current.json?include=memberships", request.path)
        // Compares against Credentials.basic of the typed login and password, so this checks basic
        // auth rather than the API key.
        assertEquals(Credentials.basic("admin", "adminpass1"), request.getHeader("Authorization"))
        val account = AccountManager.getCurrent()!!
        // The stored name joins first and last name. The basic token and the server's api_key are
        // both kept, as the checks below show.
        assertEquals("Redmine Admin", account.name)
        assertEquals(url, account.url)
        assertEquals(Credentials.basic("admin", "adminpass1"), account.basicAuthKey)
        assertEquals("k1", account.key)
    }

    @Test
    fun errorsAreRoutedToTheScreen() {
        // Collects a label for each BaseView callback in the order they fire.
        val view = RecordingView()
        // An empty 401 body maps to errorUnauthorized.
        server.enqueue(json("", 401))
        ModelImpl().getLogin(url, "admin", "wrong").subscribe({}, { ErrorRouteHelper.route(view, it) })
        // A 422 carrying an errors array surfaces its message text through showError.
        server.enqueue(json("""{"errors":["Subject cannot be blank"]}""", 422))
        ModelImpl().getTimeCreate(mapOf()).subscribe({}, { ErrorRouteHelper.route(view, it) })
        // A 403 whose body is a bare array still routes to errorForbidden rather than showError.
        server.enqueue(json("""["Not allowed"]""", 403))
        ModelImpl().getTimeCreate(mapOf()).subscribe({}, { ErrorRouteHelper.route(view, it) })

        // This order holds only because each subscription finishes on the test thread before the
        // next call starts.
        assertEquals(listOf("unauthorized", "Subject cannot be blank", "forbidden"), view.calls)
    }

    @Test
    fun issuesListPagesAndSendsPackedFilterValuesRaw() {
        val model = loggedIn()
        server.enqueue(json("""{"issues":[{"id":26,"subject":"Paper jam","project":{"id":1,"name":"Demo"}}],
            "total_count":26,"offset":25,"limit":25}"""))

        // The v[tracker_id][] value packs a second pair after the ampersand. The server sees two
        // separate values, so the ampersand and equals sign are sent without percent-encoding.
        val params = mapOf("offset" to "25", "limit" to "25", "op[tracker_id]" to "=",
            "v[tracker_id][]" to "1&v[tracker_id][]=2")
        // IssuesMapper returns the list and the total as a pair. The second argument names the
        // field that is sent as f[].
        val (issues, total) = IssuesMapper().map(model.getIssuesFilterJson(params, "tracker_id").blockingFirst())

        // The total comes from total_count (26), not from the single issue in the page.
        assertEquals(26, total)
        assertEquals("Paper jam", issues.single().subject)
        val sent = server.takeRequest().requestUrl!!
        assertEquals("/issues.json", sent.encodedPath)
        assertEquals("25", sent.queryParameter("offset"))
        assertEquals(listOf("tracker_id"), sent.queryParameterValues("f[]"))
        assertEquals(listOf("1", "2"), sent.queryParameterValues("v[tracker_id][]"))
    }

    @Test
    fun issueDetailResolvesUserAndVersionCustomFields() {
        val model = loggedIn()
        // A dispatcher answers by path, so the order of the lookups (issue, field definitions,
        // user, version) does not matter. Unknown paths get 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/issues/9.json" -> json("""{"issue":{"id":9,"subject":"Review","custom_fields":[
                    {"id":4,"name":"Reviewer","value":"3"},{"id":6,"name":"Found in","value":"2"}]}}""")
                "/custom_fields.json" -> json("""{"custom_fields":[
                    {"id":4,"name":"Reviewer","customized_type":"issue","field_format":"user"},
                    {"id":6,"name":"Found in","customized_type":"issue","field_format":"version"}],"total_count":2}""")
                "/users/3.json" -> json("""{"user":{"id":3,"firstname":"Jane","lastname":"Doe"}}""")
                "/versions/2.json" -> json("""{"version":{"id":2,"name":"1.0","status":"open"}}""")
                else -> MockResponse().setResponseCode(404)
            }
        }

        val detail = model.getIssueDetail("9").blockingFirst()
        var rows: List<IssueDetailEntity>? = null
        // as IssueDetailPresenter joins them
        CustomFieldRepository(model).transform(detail.issue!!.customFields) { rows = IssueDetailMapper(false, it).map(detail) }

        // Field 4 has the user format, so its value 3 is resolved through /users/3.json into a
        // User row. Field 6 has the version format, so value 2 goes through /versions/2.json.
        val user = rows!!.single { it.viewType == IssueDetailEntity.TYPE_CUSTOM_FIELD_USER }.data as List<*>
        assertEquals("Jane Doe", (user.single() as User).name)
        val version = rows!!.single { it.viewType == IssueDetailEntity.TYPE_CUSTOM_FIELD_VERSION }.data as List<*>
        assertEquals("1.0", (version.single() as Version).name)
    }

    @Test
    fun createIssueSendsTheForm() {
        val model = loggedIn()
        server.enqueue(json("""{"issue":{"id":42,"subject":"Printer jams"}}""", 201))
        // Multipart form parts as the issue screen would build them, including one custom field
        // value keyed by field id 4.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("issue[subject]", "Printer jams")
            .addFormDataPart("issue[tracker_id]", "1")
            .addFormDataPart("issue[custom_field_values][4]", "3")
            .build()

        // The first argument is the project identifier, which goes into the path.
        val created = model.getIssueCreate("demo", body).blockingFirst()

        // The numeric id 42 from the reply is read back as the string idIssue.
        assertEquals("42", created.issue!!.idIssue)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/projects/demo/issues.json", request.path)
        val sent = request.body.readUtf8()
        // Checks the part header and raw value. Content-Length 12 is the byte length of the
        // subject, and the CRLF separators come from multipart encoding.
        assertTrue(sent.contains("name=\"issue[subject]\"\r\nContent-Length: 12\r\n\r\nPrinter jams"))
        assertTrue(sent.contains("name=\"issue[custom_field_values][4]\""))
    }

    @Test
    fun logTimeSendsTheEntry() {
        val model = loggedIn()
        server.enqueue(json("""{"time_entry":{"id":5,"hours":1.5}}""", 201))

        // linkedMapOf keeps insertion order, which the exact body comparison below depends on.
        model.getTimeCreate(linkedMapOf("time_entry[issue_id]" to "42", "time_entry[hours]" to "1.5",
            "time_entry[spent_on]" to "2026-12-17", "time_entry[comments]" to "Fixed")).blockingAwait()

        val request = server.takeRequest()
        // Sent as a form-urlencoded POST, with the brackets in keys encoded as %5B and %5D.
        assertEquals("POST /time_entries.json HTTP/1.1", request.requestLine)
        assertEquals("time_entry%5Bissue_id%5D=42&time_entry%5Bhours%5D=1.5&time_entry%5Bspent_on%5D=2026-12-17" +
            "&time_entry%5Bcomments%5D=Fixed", request.body.readUtf8())
        assertEquals(Credentials.basic("admin", "adminpass1"), request.getHeader("Authorization"))
    }

    @Test
    fun aRelationTypeIsSentInLowerCaseWhateverTheDeviceLanguage() {
        val model = loggedIn()
        server.enqueue(json("{}", 201))
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR"))
        // The default locale is JVM-wide, so it is restored even if the call throws; otherwise
        // later tests would run in Turkish.
        try {
            model.getRelationCreate("1", "2", RelationType.DUPLICATES, "").blockingAwait()
        } finally {
            Locale.setDefault(locale)
        }

        // The trailing ampersand shows that more form fields follow the relation type.
        assertTrue(server.takeRequest().body.readUtf8().contains("relation%5Brelation_type%5D=duplicates&"))
    }

    private class RecordingView : BaseView {
        val calls = mutableListOf<String>()
        override fun showError(error: String) { calls.add(error) }
        override fun noInternetConnection() { calls.add("no internet") }
        override fun errorBadRequest() { calls.add("bad request") }
        override fun errorUnauthorized() { calls.add("unauthorized") }
        override fun errorForbidden() { calls.add("forbidden") }
        override fun errorNotFound() { calls.add("not found") }
        override fun errorInternalServer() { calls.add("internal") }
    }
}
