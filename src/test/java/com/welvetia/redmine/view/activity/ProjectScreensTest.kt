/*
 * Opens the project-level activities under Robolectric against a MockWebServer that answers GETs
 * from a map of path to JSON and records every request. Unknown GETs get 404 and writes get an
 * empty 204. setUp signs in through ModelImpl and AccountManager and then clears the record, so
 * sent sees only what the screens request. Tests move between screens by taking the intent an
 * activity started from its shadow and building the next activity from it, then feed results back
 * with receiveResult. Form bodies are URL-decoded before they are checked, so the expectations
 * read as plain key=value text.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.welvetia.redmine.R
import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.view.adapter.SelectAdapter
import com.welvetia.redmine.view.custom.board.BoardView
import com.welvetia.redmine.view.dialog.SelectTrackerDialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.wordpress.aztec.AztecText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.net.URLDecoder
import java.time.Duration

/** The project, version, search, news and wiki screens, opened as the app opens them, against a local server. */
@RunWith(RobolectricTestRunner::class)
class ProjectScreensTest {

    @get:Rule
    val rx = TrampolineRx()

    private val server = MockWebServer()
    /**
     * The dispatcher thread adds to this list and the test thread filters it, so both sides lock
     * on the list itself.
     */
    private val requests = mutableListOf<RecordedRequest>()
    private val context get() = RuntimeEnvironment.getApplication()

    private val issues = """{"issues":[{"id":11,"subject":"Paper jam","project":{"id":1,"name":"Demo"},
        "status":{"id":1,"name":"New"},"priority":{"id":2,"name":"Normal"},"tracker":{"id":1,"name":"Bug"}}],
        "total_count":1,"offset":0,"limit":25}"""

    /**
     * Keys are encoded paths without query strings. The two open statuses match the two kanban
     * columns the board test expects.
     */
    private val answers = mapOf(
        "/users/current.json" to """{"user":{"id":1,"login":"admin","firstname":"Redmine","lastname":"Admin"}}""",
        "/issues.json" to issues,
        "/projects/1.json" to """{"project":{"id":1,"name":"Demo","identifier":"demo","description":"About","trackers":[{"id":1,"name":"Bug"}]}}""",
        "/queries.json" to """{"queries":[],"total_count":0}""",
        "/issue_statuses.json" to """{"issue_statuses":[{"id":1,"name":"New","is_closed":false},
            {"id":2,"name":"In Progress","is_closed":false}]}""",
        "/trackers.json" to """{"trackers":[{"id":1,"name":"Bug"}]}""",
        "/enumerations/issue_priorities.json" to """{"issue_priorities":[{"id":2,"name":"Normal"}]}""",
        "/versions/3.json" to """{"version":{"id":3,"name":"1.0","project":{"id":1,"name":"Demo"},"status":"open"}}""",
        "/projects/1/news.json" to """{"news":[{"id":5,"title":"Release","description":"Out now",
            "author":{"id":1,"name":"Admin"},"created_on":"2020-01-31T10:15:00Z"}],"total_count":1}""",
        "/projects/demo/wiki/Start.json" to """{"wiki_page":{"title":"Start","text":"Old text","version":2}}""",
        "/projects/1/wiki/index.json" to """{"wiki_pages":[{"title":"Start","version":2,
            "created_on":"2020-01-31T10:15:00Z","updated_on":"2020-02-01T10:15:00Z"}]}""")

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                // The lookup uses encodedPath, so query parameters never affect the answer. A
                // missing entry returns at once with 404 for GET and 204 for anything else.
                val body = answers[request.requestUrl!!.encodedPath]
                    ?: return MockResponse().setResponseCode(if (request.method == "GET") 404 else 204)
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            }
        }
        server.start()
        val url = server.url("/").toString()
        // signed in as LoginPresenter does it
        val user = ModelImpl().getLogin(url, "admin", "adminpass1").blockingFirst().user!!
        AccountManager.setCurrentId(AccountManager.create(user, url, RedmineAuthStore().basicToken))
        // Drops the login requests, so each test's sent calls start from the screens' own traffic.
        requests.clear()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Only runs tasks already queued on the main looper. It does not wait for other threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Matches the path exactly, for any method, so callers pick the method themselves where GET
     * and PUT share a path.
     */
    private fun sent(path: String) = synchronized(requests) { requests.filter { it.requestUrl!!.encodedPath == path } }

    /**
     * Reads and so consumes the body, then decodes percent and plus encoding. For example,
     * project%5Bname%5D=Print+Room becomes project[name]=Print Room. A second call on the same
     * request gets an empty body.
     */
    private fun form(request: RecordedRequest) = URLDecoder.decode(request.body.readUtf8(), "UTF-8")

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /**
     * Taking the next started intent removes it from the shadow's queue. The check on the
     * component's class guards against opening the wrong screen.
     */
    private fun <T : Activity> openNext(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return open(type, intent)
    }

    private fun rows(activity: Activity, id: Int = R.id.recycler_view) =
        activity.findViewById<RecyclerView>(id).adapter!!

    private fun projectDetail() =
        open(ProjectDetailActivity::class.java, ProjectDetailActivity.createIntent(context, "1", "Demo"))

    @Test
    fun projectIssuesAndTheirFilter() {
        val detail = projectDetail()
        // The first issue load must be scoped to project 1 through project_id.
        val first = sent("/issues.json").single().requestUrl!!
        assertEquals("1", first.queryParameter("project_id"))
        assertEquals(1, rows(detail).itemCount)

        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_filter))
        val request = shadowOf(detail).nextStartedActivityForResult
        // The filter screen is started for result with request code 3. The same intent is used
        // later to send its result back.
        assertEquals(3, request.requestCode)
        val filter = open(FilterIssueActivity::class.java, request.intent)
        // Spinner position 2 is expected to become status_id 2 in the request. The date typed must
        // come back as updated_on with a >= prefix, and with no tracker chosen no tracker_id is
        // sent.
        filter.findViewById<Spinner>(R.id.sp_status).setSelection(2)
        filter.findViewById<EditText>(R.id.input_date_update).setText("2020-01-01")
        filter.findViewById<Button>(R.id.btn_apply).performClick()
        assertTrue(filter.isFinishing)

        val result = shadowOf(filter)
        // Hands the filter's result code and intent to the detail screen, which must then reload
        // issues with the filter applied.
        shadowOf(detail).receiveResult(request.intent, result.resultCode, result.resultIntent)
        idle()
        val filtered = sent("/issues.json").last().requestUrl!!
        assertEquals("2", filtered.queryParameter("status_id"))
        assertEquals(">=2020-01-01", filtered.queryParameter("updated_on"))
        assertEquals(null, filtered.queryParameter("tracker_id"))
    }

    @Test
    fun createAProjectSendsTheTypedHomepage() {
        val create = open(ProjectCreateActivity::class.java, ProjectCreateActivity.createIntent(context))
        create.findViewById<EditText>(R.id.input_name).setText("Print Room")
        create.findViewById<EditText>(R.id.input_home_page).setText("https://print.example")
        // the second time, the picker offers the trackers kept on the device
        repeat(2) {
            create.findViewById<View>(R.id.input_trackers).performClick()
            idle()
            val picker = ShadowDialog.getLatestDialog() as SelectTrackerDialog
            (picker.dialogView.findViewById<RecyclerView>(R.id.recycler_view).adapter as SelectAdapter).selectedStateMap[0] = true
            // The first tracker is ticked by setting selectedStateMap[0] on the picker's adapter
            // directly, and the choice is then confirmed.
            picker.dialogView.findViewById<Button>(R.id.btn_confirm).performClick()
        }
        create.findViewById<Button>(R.id.btn_project_create).performClick()
        idle()

        // single proves exactly one create request. The identifier is expected to follow from the
        // name, lowercased with spaces turned into hyphens, so Print Room becomes print-room.
        val body = form(sent("/projects.json").single())
        assertTrue(body, body.contains("project[name]=Print Room"))
        assertTrue(body, body.contains("project[identifier]=print-room"))
        assertTrue(body, body.contains("project[homepage]=https://print.example"))
        assertTrue(body, body.contains("project[tracker_ids][]=1"))
        assertTrue(create.isFinishing)
    }

    @Test
    fun editingAProjectOpensTheTrackerPickerWithItsOwnTrackersTicked() {
        // the project's details come before the trackers, which the device does not keep yet
        val edit = open(ProjectEditActivity::class.java, ProjectEditActivity.createIntent(context, "1"))
        edit.findViewById<View>(R.id.input_trackers).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        edit.findViewById<Button>(R.id.btn_project_create).performClick()
        idle()

        // single with the PUT condition picks the save out from the GET that loaded the project.
        val body = form(sent("/projects/1.json").single { it.method == "PUT" })
        assertTrue(body, body.contains("project[tracker_ids][]=1"))
    }

    @Test
    fun kanbanColumnsAndMovingAnIssue() {
        val version = open(VersionDetailActivity::class.java, VersionDetailActivity.createIntent(context, "3", "1.0", "1"))
        version.findViewById<View>(R.id.action_kanban).performClick()
        val kanban = openNext(version, KanbanBoardActivity::class.java)
        // The kanban issue request must carry the version filter exactly as asserted.
        assertEquals("o3", sent("/issues.json").last().requestUrl!!.queryParameter("f[fixed_version_id]"))

        val board = kanban.findViewById<BoardView>(R.id.boardView)
        // The board's first child holds one view per column, and each column title ends in its
        // card count.
        val row = board.getChildAt(0) as ViewGroup
        assertEquals(2, row.childCount)
        val titles = (0 until 2).map { row.getChildAt(it).findViewById<TextView>(R.id.column_title).text.toString() }
        // Columns are looked up by title, so the test does not depend on column order.
        val from = titles.indexOf("New (1)")
        val to = titles.indexOf("In Progress (0)")
        assertTrue(titles.toString(), from >= 0 && to >= 0)

        // long press on the card, drag it over the other column and let go
        val card = row.getChildAt(from).findViewById<ViewGroup>(R.id.column_items).getChildAt(0)
        // A long press starts the drag. The move and release land 10 px inside the target column's
        // top-left corner in screen coordinates.
        card.performLongClick()
        val target = IntArray(2).also { row.getChildAt(to).getLocationOnScreen(it) }
        val x = target[0] + 10f
        val y = target[1] + 10f
        val time = SystemClock.uptimeMillis()
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0))
        board.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0))
        idle()

        // Exactly one request reaches issue 11: a PUT whose whole decoded body is the new status
        // id.
        val edit = sent("/issues/11.json").single()
        assertEquals("PUT", edit.method)
        assertEquals("issue[status_id]=2", form(edit))
        val moved = (board.getChildAt(0) as ViewGroup).getChildAt(to)
        assertEquals("In Progress (1)", moved.findViewById<TextView>(R.id.column_title).text.toString())

        // a refresh draws the server's board again, without the earlier issues twice
        kanban.onOptionsItemSelected(RoboMenuItem(R.id.action_update))
        idle()
        // After a refresh, the counts at the same column indexes must return to the server's 1 and
        // 0. Doubled cards would make them larger.
        val columns = board.getChildAt(0) as ViewGroup
        val counts = (0 until 2).map { columns.getChildAt(it).findViewById<TextView>(R.id.column_title).text.toString() }
        assertEquals(listOf("New (1)", "In Progress (0)"), listOf(counts[from], counts[to]))
    }

    @Test
    fun aLongPressInTheIssuePickerOpensTheIssueAndPicksNothing() {
        val picker = open(SelectIssueActivity::class.java, SelectIssueActivity.createIntent(context, "1"))
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The adapter mixes section rows and issue rows, so the first entry with a non-null issue
        // is the one pressed.
        val issueAt = (list.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { (it as IssueSection).issue != null }
        val row = list.findViewHolderForAdapterPosition(issueAt)!!.itemView
        val time = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Advancing the looper clock by 1 s between down and up lets the long-press timeout fire
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()

        // The long press opens IssueDetailActivity. The picker stays open, so no issue was
        // returned to its caller.
        assertEquals(IssueDetailActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertTrue(!picker.isFinishing)
    }

    @Test
    fun searchShowsTheIssuesFound() {
        val search = open(SearchActivity::class.java, SearchActivity.createIntent(context, "issues"))
        val field = search.findViewById<EditText>(R.id.edtSearch)
        field.setText("paper")
        // The search starts from the keyboard's search action, not from a button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()

        // The typed words go out as easy_query_q on the issues request.
        assertEquals("paper", sent("/issues.json").single().requestUrl!!.queryParameter("easy_query_q"))
        assertEquals(1, rows(search).itemCount)
    }

    @Test
    fun newsAndWikiOfAProject() {
        val detail = projectDetail()
        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_news))
        val news = openNext(detail, NewsActivity::class.java)
        // The news list asks for its first page, starting at offset 0.
        assertEquals("0", sent("/projects/1/news.json").single().requestUrl!!.queryParameter("offset"))
        assertEquals(1, rows(news).itemCount)

        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_wiki))
        // The wiki is opened from the same detail screen, and openNext takes the intent queued
        // after the news one.
        val wiki = openNext(detail, WikiActivity::class.java)
        assertEquals(1, sent("/projects/1/wiki/index.json").size)
        assertEquals(1, rows(wiki).itemCount)
    }

    @Test
    fun aWikiPageEditedInTheHtmlEditorIsSaved() {
        val page = open(WikiDetailActivity::class.java, WikiDetailActivity.createIntent(context, "demo", "Start"))
        val text = page.findViewById<TextView>(R.id.input_wiki_text)
        assertEquals("Old text", text.text.toString())
        // Tapping the text opens the HTML editor for result, seeded with the page text.
        text.performClick()
        val started = shadowOf(page).nextStartedActivityForResult.intent
        val editor = open(HtmlEditorActivity::class.java, started)
        editor.findViewById<AztecText>(R.id.input_html).append(" and more")
        editor.onOptionsItemSelected(RoboMenuItem(R.id.action_done))
        // The editor's result is handed back to the page before save, so the save sends the edited
        // text.
        shadowOf(page).receiveResult(started, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        page.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        idle()

        val put = sent("/projects/demo/wiki/Start.json").single { it.method == "PUT" }
        val sent = form(put)
        // The editor returns HTML: the old text plus the appended words inside a paragraph marked
        // dir="ltr". That HTML is what the PUT must carry as the page text.
        assertTrue(sent, sent.contains("wiki_page[text]=<p dir=\"ltr\">Old text and more</p>"))
    }
}
