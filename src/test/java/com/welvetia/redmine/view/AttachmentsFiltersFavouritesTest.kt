/*
 * Runs attachment, image editor, filter and favourite screens against a MockWebServer. Its
 * dispatcher records every request and answers from a map keyed by method and path without the
 * query string, returning 404 for any key not registered. setUp signs in with basic auth and then
 * clears the recorded requests, so each test sees only its own calls. Tests register answers
 * before starting a screen, wait for writes with awaitRequests, which pumps the main looper, and
 * lay lists out with rows so their view holders exist.
 */
package com.welvetia.redmine.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.welvetia.redmine.R
import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.db.Filter
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.db.manager.IssueFilterManager
import com.welvetia.redmine.view.activity.FavoriteIssuesActivity
import com.welvetia.redmine.view.activity.ImageEditActivity
import com.welvetia.redmine.view.activity.IssueDetailActivity
import com.welvetia.redmine.view.activity.filter.CreateFilterActivity
import com.welvetia.redmine.view.activity.filter.FiltersIssueActivity
import com.welvetia.redmine.view.activity.filter.SelectCustomQueriesActivity
import com.welvetia.redmine.view.adapter.issue.IssuesSectionAdapter
import com.welvetia.redmine.view.custom.FilePickerBottomSheetDialog
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog
import com.welvetia.redmine.view.fragment.IssuesFragment
import androidx.appcompat.app.AppCompatActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Attachments, the image editor, saved filters, server queries and favourite issues against a local Redmine. */
@RunWith(RobolectricTestRunner::class)
class AttachmentsFiltersFavouritesTest {

    @get:Rule
    val rx = TrampolineRx()

    private val server = MockWebServer()
    private val url get() = server.url("/").toString()
    /**
     * The dispatcher adds requests from MockWebServer's threads while the test thread reads them,
     * hence a copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * A later answer for the same key replaces the earlier one; the favourites test uses this to
     * change the list between loads.
     */
    private val answers = HashMap<String, MockResponse>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // A request to /issues.json?favorited=1 is looked up as GET /issues.json.
                val key = request.method + " " + request.path!!.substringBefore('?')
                return answers[key] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Must be registered before the login call below, which reads the current user.
        answer("GET /users/current.json", """{"user":{"id":1,"login":"admin","firstname":"Redmine","lastname":"Admin"}}""")
        val user = ModelImpl().getLogin(url, "admin", "adminpass1").blockingFirst().user!!
        // Stores the account with a basic-auth token and makes it current for every screen the
        // tests open.
        AccountManager.setCurrentId(AccountManager.create(user, url, RedmineAuthStore().basicToken))
        // Drops the login request so counts and first/last lookups start from an empty list.
        requests.clear()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun answer(key: String, body: String, code: Int = 200) {
        answers[key] = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    }

    /** Runs the main looper until the server has seen `count` requests other than GETs (uploads answer on the main thread). */
    private fun awaitRequests(count: Int) {
        // Ten-second limit. On timeout the loop just stops, and the assertions that follow report
        // the failure.
        val end = System.currentTimeMillis() + 10_000
        // GETs are skipped because screens load data on their own; only writes such as uploads and
        // PUTs are counted.
        while (requests.count { it.method != "GET" } < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle delivers responses that arrived after the last count.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same instant; the trailing 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun rows(recycler: RecyclerView): RecyclerView {
        // Exact 1000 by 2000 specs give the list room to bind its first rows, so
        // findViewHolderForAdapterPosition finds them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 2000)
        return recycler
    }

    @Test
    fun annotatedImageIsSavedThenUploadedAndAttachedToTheIssue() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The token in this answer must reappear in the PUT that attaches the file.
        answer("POST /uploads.json", """{"upload":{"id":7,"token":"7.ab12"}}""", 201)
        answer("PUT /issues/5.json", "", 204)
        val intent = ImageEditActivity.createIntent(RuntimeEnvironment.getApplication(), url + "attachments/download/1/a.png", "5")
        val activity = Robolectric.buildActivity(ImageEditActivity::class.java, intent).setup().get()

        // Picks the rectangle tool; the touch sequence below drags from 10,10 to 60,60.
        activity.findViewById<View>(R.id.btn_rectangle).performClick()
        val drawing = activity.findViewById<View>(R.id.drawing_view)
        touch(drawing, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(drawing, MotionEvent.ACTION_MOVE, 60f, 60f)
        touch(drawing, MotionEvent.ACTION_UP, 60f, 60f)
        shadowOf(activity).clickMenuItem(R.id.action_save)
        // Waits for the two writes: the upload POST and the attaching PUT.
        awaitRequests(2)

        // GETs such as the image download are filtered out, so the two writes are taken in order.
        val (upload, attach) = requests.filter { it.method != "GET" }
        val saved = File(shadowOf(activity).resultIntent.getStringExtra("bundle_image_path")!!)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("/uploads.json", upload.path)
        assertEquals("application/octet-stream", upload.getHeader("Content-Type"))
        // The uploaded bytes must equal the saved file, sent as a raw octet-stream.
        assertArrayEquals(saved.readBytes(), upload.body.readByteArray())
        assertEquals("/issues/5.json", attach.path)
        val body = attach.body.readUtf8()
        // The PUT's JSON must name the upload token and the saved file's name.
        assertTrue(body, body.contains("\"token\":\"7.ab12\"") && body.contains("\"filename\":\"${saved.name}\""))
    }

    @Test
    fun aFilePickedOnTheIssueIsUploadedThenAttached() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        answer("GET /issues/5.json", """{"issue":{"id":5,"subject":"Crash on start","project":{"id":1,"name":"App"}}}""")
        answer("POST /uploads.json", """{"upload":{"id":8,"token":"8.cd34"}}""", 201)
        answer("PUT /issues/5.json", "", 204)
        val picked = File(app.filesDir, "trace.log").apply { writeText("stack trace") }
        val activity = Robolectric.buildActivity(IssueDetailActivity::class.java, IssueDetailActivity.createIntent(app, "5")).setup().get()
        // Opens the file-picker bottom sheet, which is shown as a fragment once the looper runs.
        activity.findViewById<View>(R.id.action_attach_file).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<FilePickerBottomSheetDialog>().single().requireView()
        sheet.findViewById<View>(R.id.btn_pick_files).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Hands the picked file's Uri back as a successful picker result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Clears the issue load so the unfiltered destructuring below gets the upload first and
        // the attach second.
        requests.clear()
        sheet.findViewById<View>(R.id.btn_attach).performClick()
        awaitRequests(2)

        val (upload, attach) = requests
        assertEquals("/uploads.json", upload.path)
        // The upload body is the file's contents.
        assertEquals("stack trace", upload.body.readUtf8())
        assertEquals("PUT /issues/5.json", attach.method + " " + attach.path)
        val body = attach.body.readUtf8()
        assertTrue(body, body.contains("\"token\":\"8.cd34\"") && body.contains("\"filename\":\"trace.log\""))
    }

    @Test
    fun theIssueTurnedWhileTheFileSheetIsOpenComesBackWithoutIt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        answer("GET /issues/5.json", """{"issue":{"id":5,"subject":"Crash on start","project":{"id":1,"name":"App"}}}""")
        val screen = Robolectric.buildActivity(IssueDetailActivity::class.java, IssueDetailActivity.createIntent(app, "5")).setup()
        screen.get().findViewById<View>(R.id.action_attach_file).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Recreates the activity, as on a configuration change, while the sheet is open.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // No picker sheet fragment may be restored after recreation.
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is FilePickerBottomSheetDialog })
    }

    @Test
    fun customQueryPickedFromTheServerListIsSavedAsAFilter() {
        // The first query carries a project id, the second none.
        answer("GET /queries.json", """{"queries":[{"id":3,"name":"Open bugs","project_id":2},{"id":4,"name":"Mine"}],"total_count":2}""")
        val filters = Robolectric.buildActivity(FiltersIssueActivity::class.java).setup().get()
        filters.findViewById<View>(R.id.action_create_from_web).performClick()
        // The filters screen starts the query picker for a result; the test builds that picker
        // with the same intent.
        val started = shadowOf(filters).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectCustomQueriesActivity::class.java, started.intent).setup().get()

        val recycler = rows(select.findViewById(R.id.recycler_view))
        // Chooses the first row, Open bugs.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The picker's result code and intent are passed back to the filters screen by hand.
        shadowOf(filters).receiveResult(started.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)

        assertEquals("/queries.json?limit=100", requests.last().path)
        // Exactly one filter must exist for the account, carrying the query's name, id and project
        // id.
        val saved = IssueFilterManager.getAllForAccount().single()
        assertEquals("Open bugs", saved.filterName)
        assertEquals("3", saved.customQueryId)
        assertEquals("2", saved.customQueryProjectId)
    }

    @Test
    fun aSavedFilterRenamedOnItsEditScreenIsKeptUnderTheNewName() {
        // Stores a filter with default settings; its id opens the edit screen.
        val id = IssueFilterManager.create("vh high", Filter())
        val edit = Robolectric.buildActivity(CreateFilterActivity::class.java,
            CreateFilterActivity.createIntent(RuntimeEnvironment.getApplication(), id.toString())).setup().get()
        edit.findViewById<View>(R.id.btn_save).performClick()
        // Saving opens a bottom sheet that asks for the name, prefilled with the stored one.
        val sheet = (ShadowDialog.getLatestDialog() as RoundedBottomSheetDialog).dialogView
        assertEquals("vh high", sheet.findViewById<EditText>(R.id.input_name).text.toString())
        sheet.findViewById<EditText>(R.id.input_name).setText("vh high or urgent")
        sheet.findViewById<View>(R.id.tv_filter_name_save).performClick()

        // The same id now holds the new name.
        assertEquals("vh high or urgent", IssueFilterManager.getItem(id)!!.filterName)
    }

    @Test
    fun favouriteIssuesAreListedAndASwipeRemovesOne() {
        // One issue comes back from the favourites query.
        answer("GET /issues.json", """{"issues":[{"id":5,"subject":"Crash on start","project":{"id":1,"name":"App"},
            "status":{"id":1,"name":"New"},"priority":{"id":2,"name":"Normal"},"done_ratio":0}],"total_count":1}""")
        answer("PUT /issues/5.json", "", 204)
        val activity = Robolectric.buildActivity(FavoriteIssuesActivity::class.java).setup().get()
        val recycler = rows(activity.findViewById(R.id.recycler_view))
        val adapter = recycler.adapter as IssuesSectionAdapter
        assertEquals("Crash on start", adapter.data.single().issue?.subject)
        // The screen's first request must ask for favourites only.
        assertTrue(requests.first().path!!.contains("favorited=1"))

        // Swapped before the swipe so any reload after the removal returns an empty list.
        answer("GET /issues.json", """{"issues":[],"total_count":0}""")
        val row = recycler.findViewHolderForAdapterPosition(0)!!
        // Calls the adapter's drag module in the order a swipe gesture would: start, then swiped.
        adapter.draggableModule.onItemSwipeStart(row)
        adapter.draggableModule.onItemSwiped(row)

        val remove = requests.first { it.method == "PUT" }
        assertEquals("/issues/5.json", remove.path)
        val form = remove.body.readUtf8()
        // The PUT is a multipart form: the part named issue[is_favorited] carries false after its
        // blank header line.
        assertTrue(form, form.contains("name=\"issue[is_favorited]\"") && form.contains("\r\n\r\nfalse\r\n"))
        // The swiped issue leaves the adapter's data.
        assertTrue(adapter.data.isEmpty())
    }

    @Test
    fun savedFilterChosenOnTheIssuesTabSendsItsParameters() {
        answer("GET /issues.json", """{"issues":[],"total_count":0}""")
        // A filter with a project, an author and two statuses, whose values must become query
        // parameters.
        IssueFilterManager.create("Open in P2", Filter().apply {
            projectId = "2"
            authorId = "1"
            statusesJson = """[{"id":1,"name":"New"},{"id":2,"name":"In progress"}]"""
        })
        // A plain host activity gives IssuesFragment somewhere to attach, with no other screens
        // involved.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        val tab = IssuesFragment.newInstance()
        // commitNow attaches the fragment at once, so its view exists for the lookup below.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        // Drops the tab's first loads so the last request is the one the chip click sends.
        requests.clear()

        val chips = rows(tab.requireView().findViewById(R.id.recycler_view_filters))
        // The saved filter is the first chip.
        chips.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val query = requests.last().requestUrl!!
        assertEquals("/issues.json", query.encodedPath)
        assertEquals("2", query.queryParameter("project_id"))
        // Status ids are joined with a bar after each id, so 1 and 2 give 1|2|.
        assertEquals("1|2|", query.queryParameter("f[status_id]"))
        assertEquals("1", query.queryParameter("f[author_id]"))
    }
}
