/*
 * Drives the issue activities under Robolectric against a MockWebServer whose dispatcher records
 * each request except the login ones, together with its body, and answers from fixed JSON chosen
 * by path. setUp starts the server, signs in through ModelImpl.getLogin and makes that account
 * current, so the activities the tests build talk to this server. Each test builds an activity,
 * pumps the main looper with idle or until, acts on its views, and then checks the recorded
 * traffic through sent. The server threads fill the shared request list while the test thread
 * reads it, which is why it is a copy-on-write list.
 */
package com.welvetia.redmine.view.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.welvetia.redmine.R
import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.dto.crm.contacts.Contact
import com.welvetia.redmine.domain.dto.crm.deals.Deal
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.view.adapter.issue.detail.IssueDetailAdapter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Issue screens as the app opens them, against a local server that answers like Redmine: detail with
 * comment, create/edit, history, relations, watchers and categories.
 */
@RunWith(RobolectricTestRunner::class)
class IssueScreensTest {

    @get:Rule
    val rx = TrampolineRx()

    private val server = MockWebServer()
    /**
     * Each entry pairs a request with its body text, read once at dispatch time because reading an
     * Okio buffer consumes it. A later readUtf8 would return an empty body.
     */
    private val requests = CopyOnWriteArrayList<Pair<RecordedRequest, String>>()
    /**
     * This is a getter, so each use fetches the application Robolectric set up for the current
     * test.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Custom fields 8 and 9 hold ids 4 and 6, which the detail screen resolves through
     * /contacts/4.json and /deals/6.json. Field 10 is empty, so the attachment test starts with no
     * file. Relation 40 is the one the relation test deletes, and the single journal feeds the
     * history test.
     */
    private val issue = """{"issue":{"id":1,"subject":"Broken login","description":"<p>Steps</p>",
        "project":{"id":3,"name":"Web"},"tracker":{"id":1,"name":"Bug"},"status":{"id":1,"name":"New"},
        "priority":{"id":2,"name":"Normal"},"author":{"id":1,"name":"Redmine Admin"},"done_ratio":0,
        "custom_fields":[{"id":7,"name":"Browser","value":"Firefox"},{"id":8,"name":"Client","value":"4"},{"id":9,"name":"Deal","value":"6"},{"id":10,"name":"Scan","value":""}],
        "relations":[{"id":40,"issue_id":1,"issue_to_id":2,"relation_type":"blocks"}],
        "journals":[{"id":9,"user":{"id":1,"name":"Redmine Admin"},"notes":"Seen on staging","created_on":"2024-01-02T10:00:00Z",
          "details":[{"property":"attr","name":"done_ratio","old_value":"0","new_value":"50"}]}],
        "watchers":[{"id":5,"name":"Dev One"}]}}"""

    /**
     * The path is compared without its query string, so list calls match whatever paging or
     * filters the app appends. Any GET not listed gets an empty JSON object rather than a 404.
     */
    private fun answer(r: RecordedRequest): MockResponse {
        val path = r.path!!.substringBefore('?')
        val json = when {
            // Writes get no body: POST answers 201 and every other non-GET method answers 204. The
            // early return also skips the JSON header set at the end.
            r.method != "GET" -> return MockResponse().setResponseCode(if (r.method == "POST") 201 else 204)
            path == "/issues/1.json" -> issue
            path == "/issues/2.json" -> """{"issue":{"id":2,"subject":"Login page","project":{"id":3,"name":"Web"}}}"""
            // Four definitions with formats string, contact, deal and attachment. The attachment
            // test waits for the edit form to reach 4 rows before looking for the file row.
            path == "/custom_fields.json" -> """{"custom_fields":[{"id":7,"name":"Browser","customized_type":"issue","field_format":"string","is_for_all":true},
                {"id":8,"name":"Client","customized_type":"issue","field_format":"contact"},
                {"id":9,"name":"Deal","customized_type":"issue","field_format":"deal"},
                {"id":10,"name":"Scan","customized_type":"issue","field_format":"attachment"}],"total_count":4}"""
            path == "/contacts/4.json" -> """{"contact":{"id":4,"first_name":"Ann","last_name":"Lee","name":"Ann Lee"}}"""
            path == "/deals/6.json" -> """{"deal":{"id":6,"name":"Engine quote","price":1200.0,"currency":"EUR","status":{"id":1,"name":"Won"}}}"""
            path == "/trackers.json" -> """{"trackers":[{"id":1,"name":"Bug","default_status":{"id":1,"name":"New"}}]}"""
            path == "/issue_statuses.json" -> """{"issue_statuses":[{"id":1,"name":"New"}]}"""
            path == "/enumerations/issue_priorities.json" -> """{"issue_priorities":[{"id":2,"name":"Normal"}]}"""
            path == "/projects/3.json" -> """{"project":{"id":3,"name":"Web","identifier":"web","trackers":[{"id":1,"name":"Bug"}]}}"""
            // The member with user id 6 is not among issue 1's watchers, so the watcher test's
            // first tap on that row adds them.
            path == "/projects/3/memberships.json" ->
                """{"memberships":[{"id":1,"user":{"id":5,"name":"Dev One"}},{"id":2,"user":{"id":6,"name":"Dev Two"}}],"total_count":2}"""
            // This single category (id 8) is row 0 in the categories list, which the category test
            // deletes.
            path == "/projects/3/issue_categories.json" ->
                """{"issue_categories":[{"id":8,"name":"UI","assigned_to":{"id":5,"name":"Dev One"}}],"total_count":1}"""
            else -> """{}"""
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json)
    }

    @Before
    fun setUp() {
        // Requests to /users/current get the login user and are not recorded, so sent only sees
        // what the screens ask for.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (!request.path!!.startsWith("/users/current")) requests.add(request to request.body.readUtf8())
                return if (request.path!!.startsWith("/users/current"))
                    MockResponse().setHeader("Content-Type", "application/json")
                        .setBody("""{"user":{"id":1,"login":"admin","firstname":"Redmine","lastname":"Admin"}}""")
                else answer(request)
            }
        }
        server.start()
        val url = server.url("/").toString()
        // blockingFirst waits for the login to finish, so the account exists before any activity
        // starts. The base URL ends in a slash because it comes from server.url("/").
        val user = ModelImpl().getLogin(url, "admin", "adminpass1").blockingFirst().user!!
        // Creating the account and making it current points every screen's requests at this
        // server, using the token RedmineAuthStore gives.
        AccountManager.setCurrentId(AccountManager.create(user, url, RedmineAuthStore().basicToken))
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Runs the main looper and then sleeps 50 ms so that server and background threads can post
     * their results, three times over. A final idle runs whatever the last wait posted, so each
     * call sleeps about 150 ms.
     */
    private fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches on method and path prefix, so query strings after the given path still count. For
     * example, sent("PUT", "/issues/1.json") collects every PUT made to issue 1.
     */
    private fun sent(method: String, path: String) = requests.filter { it.first.method == method && it.first.path!!.startsWith(path) }

    @Test
    fun issueDetailShowsInfoCustomFieldsRelationsAndCommentsAndSendsANewComment() {
        // setup takes the activity through create, start and resume, so its loading requests are
        // already under way when idle runs.
        val activity = Robolectric.buildActivity(IssueDetailActivity::class.java,
            IssueDetailActivity.createIntent(context, "1", "Broken login")).setup().get()
        idle()

        assertEquals("Broken login", activity.findViewById<TextView>(R.id.issues).text.toString())
        val adapter = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as IssueDetailAdapter
        // The view types show that info, a text custom field, relations and comments all became
        // adapter rows.
        val types = adapter.data.map { it.viewType }
        assertTrue(types.toString(), types.containsAll(listOf(
            IssueDetailEntity.TYPE_INFO, IssueDetailEntity.TYPE_CUSTOM_FIELD_TEXT,
            IssueDetailEntity.TYPE_RELATED_ISSUES, IssueDetailEntity.TYPE_COMMENT)))
        assertTrue(adapter.data.any { it.data == "Firefox" })
        // The CRM fields come back as lists whose first element is the loaded Contact or Deal.
        // Finding one of each by name proves ids 4 and 6 were looked up.
        val crm = adapter.data.mapNotNull { (it.data as? List<*>)?.firstOrNull() }
        assertEquals("Ann Lee", crm.filterIsInstance<Contact>().single().name)
        assertEquals("Engine quote", crm.filterIsInstance<Deal>().single().name)

        shadowOf(activity).clickMenuItem(R.id.action_add_comment)
        // The add-comment menu item opens a dialog, and the latest dialog is that comment box.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_comment).setText("Fixed in 1.2")
        dialog.findViewById<TextView>(R.id.tv_add_comment).performClick()
        idle()

        // single also proves the comment is sent exactly once. The body is form-encoded, so both
        // percent and plus encoding of the note's spaces are accepted.
        val put = sent("PUT", "/issues/1.json").single()
        assertTrue(put.second, put.second.contains("issue%5Bnotes%5D=Fixed%20in%201.2") || put.second.contains("Fixed+in+1.2"))
    }

    @Test
    fun createAnIssueSendsTheFormAndAnEmptySubjectIsRefused() {
        val controller = Robolectric.buildActivity(IssueEditActivity::class.java,
            IssueEditActivity.createIntent(context, null, false, "3", "Web")).setup()
        val activity = controller.get()
        idle()

        activity.findViewById<EditText>(R.id.input_subject).setText("Crash on save")
        val fields = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Measuring and laying out with a fixed size makes the RecyclerView bind its rows, so
        // getChildAt returns views. The first row is taken to be field 7's text input, which the
        // POST check below confirms.
        fields.measure(0, 0); fields.layout(0, 0, 1000, 2000)
        fields.getChildAt(0).findViewById<TextInputLayout>(R.id.input_layout_text).editText!!.setText("Chrome")
        activity.findViewById<TextView>(R.id.btn_issue_create).performClick()
        idle()
        // The create request is multipart: each value is a part with a name="..." header, followed
        // by its content.
        val post = sent("POST", "/projects/3/issues.json").single().second
        assertTrue(post, post.contains("name=\"issue[custom_field_values][7]\"") && post.contains("Chrome"))
        assertTrue(post, post.contains("name=\"issue[subject]\"") && post.contains("Crash on save"))
        assertTrue(post, post.contains("name=\"issue[project_id]\"") && post.contains("name=\"issue[tracker_id]\""))
        assertTrue(post, post.contains("name=\"issue[status_id]\""))

        // Redmine refuses an issue without a subject; the form stays open and nothing is reported as saved
        server.dispatcher = object : Dispatcher() {
            // This dispatcher records every request, login included, with its body. It fails only
            // POSTs, with 422 and an errors list.
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request to request.body.readUtf8())
                return if (request.method == "POST") MockResponse().setResponseCode(422)
                    .setHeader("Content-Type", "application/json").setBody("""{"errors":["Subject cannot be blank"]}""")
                else answer(request)
            }
        }
        activity.findViewById<EditText>(R.id.input_subject).setText("")
        activity.findViewById<TextView>(R.id.btn_issue_create).performClick()
        idle()
        // A count of 2 shows the empty subject still reached the server. The next line shows the
        // screen stayed open after the refusal.
        assertEquals(2, sent("POST", "/projects/3/issues.json").size)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun editAnIssueSendsTheChangedSubjectAndReturnsOk() {
        val activity = Robolectric.buildActivity(IssueEditActivity::class.java,
            IssueEditActivity.createIntent(context, "1")).setup().get()
        idle()
        // Opening with only an issue id fills the form from GET /issues/1.json.
        assertEquals("Broken login", activity.findViewById<EditText>(R.id.input_subject).text.toString())

        activity.findViewById<EditText>(R.id.input_subject).setText("Broken login on Firefox")
        activity.findViewById<TextView>(R.id.btn_issue_create).performClick()
        idle()
        val put = sent("PUT", "/issues/1.json").single().second
        assertTrue(put, put.contains("Broken login on Firefox"))
        // The caller is told about the saved edit through RESULT_OK on the activity's result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aFilePickedForAnAttachmentFieldIsUploadedAfterTheEdit() {
        // the answers come after the form is built, as on a device
        RxJavaPlugins.setIoSchedulerHandler(null)
        // Clearing both handlers gives Schedulers.io and the main-thread scheduler back their
        // normal behaviour for this test. Answers then arrive on real threads, which is why until
        // polls here instead of a fixed idle.
        RxAndroidPlugins.setMainThreadSchedulerHandler(null)
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(IssueEditActivity::class.java,
            IssueEditActivity.createIntent(context, "1")).setup().get()
        val fields = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows exist only after the field definitions arrive, so layout before 4 rows would miss
        // the attachment row.
        until { fields.adapter!!.itemCount == 4 }
        fields.measure(0, 0); fields.layout(0, 0, 1000, 2000)
        (0 until fields.childCount).mapNotNull { fields.getChildAt(it).findViewById<View>(R.id.file_add) }.single().performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val scan = File(context.filesDir, "scan.txt").apply { writeText("scanned page") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scan)))
        activity.findViewById<TextView>(R.id.btn_issue_create).performClick()
        until { shadowOf(activity).resultCode == Activity.RESULT_OK }

        // The edit and the upload are two PUTs to the same path. The last one carries the file as
        // a multipart part under field 10's [dummy][file] name, with the file's name and content.
        val upload = sent("PUT", "/issues/1.json").last().second
        assertEquals(2, sent("PUT", "/issues/1.json").size)
        assertTrue(upload, upload.contains("name=\"issue[custom_field_values][10][dummy][file]\"; filename=\"scan.txt\"") && upload.contains("scanned page"))
    }

    /**
     * Polls done between idle rounds for up to 10 s. It returns quietly on timeout, so the
     * assertions after it report the failure.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) idle()
    }

    @Test
    fun historyShowsOneRowPerJournal() {
        // The issue id is passed as the bundle_issue_id extra directly instead of through a
        // factory method.
        val activity = Robolectric.buildActivity(IssueHistoryChangeActivity::class.java,
            Intent(context, IssueHistoryChangeActivity::class.java).putExtra("bundle_issue_id", "1")).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // One journal in the fixture gives exactly one history row.
        assertEquals(1, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The row's date text must contain the year of the journal's created_on, showing the
        // timestamp was parsed and shown.
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.date).text.contains("2024"))
    }

    @Test
    fun addARelationToThePickedIssueAndRemoveIt() {
        val activity = Robolectric.buildActivity(IssueRelationCreateActivity::class.java,
            IssueRelationCreateActivity.createIntent(context, "1")).setup().get()
        idle()
        // saving before an issue is picked relates nothing to the issue itself
        activity.findViewById<TextView>(R.id.btn_save).performClick()
        idle()
        // Before any issue is picked, no relation from issue 1 to itself may be posted, in either
        // form or JSON encoding. Sending no request at all also passes.
        assertTrue(sent("POST", "/issues/1/relations.json").none { it.second.contains("issue_to_id%5D=1") || it.second.contains("\"issue_to_id\":\"1\"") })

        activity.findViewById<TextView>(R.id.input_issue).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Tapping the issue field must open SelectIssueActivity for result. The answer carries
        // issue id 2 under the same extra key the history screen reads.
        assertEquals(SelectIssueActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("bundle_issue_id", "2"))
        idle()
        activity.findViewById<TextView>(R.id.btn_save).performClick()
        idle()
        val created = sent("POST", "/issues/1/relations.json").last().second
        // issue_to_id%5D=2 is the percent-encoded form of issue_to_id]=2.
        assertTrue(created, created.contains("issue_to_id%5D=2"))

        val detail = Robolectric.buildActivity(IssueDetailActivity::class.java,
            IssueDetailActivity.createIntent(context, "1")).setup().get()
        idle()
        // The delete goes through EventBus. Posting RemoveRelationEvent(40) while the detail
        // screen is open must produce exactly one DELETE for relation 40.
        org.greenrobot.eventbus.EventBus.getDefault().post(com.welvetia.redmine.domain.vo.RemoveRelationEvent(40))
        idle()
        assertEquals(1, sent("DELETE", "/relations/40.json").size)
        detail.finish()
    }

    @Test
    fun watchersAreAddedAndRemovedOnTap() {
        val activity = Robolectric.buildActivity(CoworkersActivity::class.java,
            CoworkersActivity.createIntent(context, "1", "3")).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The row is found by its displayed name, because the adapter order of members and
        // watchers is not fixed here.
        val two = (0 until list.adapter!!.itemCount).first {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.name).text == "Dev Two"
        }
        list.findViewHolderForAdapterPosition(two)!!.itemView.performClick()
        idle()
        // The first tap adds user 6 as a watcher with a POST. The second tap on the same row
        // removes them with a DELETE to their watcher path.
        assertTrue(sent("POST", "/issues/1/watchers.json").single().second.contains("user_id=6"))
        list.findViewHolderForAdapterPosition(two)!!.itemView.performClick()
        idle()
        assertEquals(1, sent("DELETE", "/issues/1/watchers/6.json").size)
    }

    @Test
    fun categoriesAreCreatedEditedAndDeleted() {
        val create = Robolectric.buildActivity(CreateCategoryActivity::class.java,
            CreateCategoryActivity.createIntent(context, "3", null, null, null, null)).setup().get()
        create.findViewById<EditText>(R.id.input_category).setText("Backend")
        create.findViewById<TextView>(R.id.btn_create).performClick()
        idle()
        val post = sent("POST", "/projects/3/issue_categories.json").single().second
        assertTrue(post, post.contains("Backend") && !post.contains("null"))

        val edit = Robolectric.buildActivity(CreateCategoryActivity::class.java,
            CreateCategoryActivity.createIntent(context, "3", "UI", "8", "Dev One", "5")).setup().get()
        edit.findViewById<EditText>(R.id.input_category).setText("Frontend")
        edit.findViewById<TextView>(R.id.btn_create).performClick()
        idle()
        val put = sent("PUT", "/issue_categories/8.json").single().second
        assertTrue(put, put.contains("Frontend") && put.contains("=5"))

        val list = Robolectric.buildActivity(CategoriesActivity::class.java,
            CategoriesActivity.createIntent(context, "3", false)).setup().get()
        idle()
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // Row 0 is the only category, id 8, and tapping its delete icon must send one DELETE for
        // it.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.img_delete).performClick()
        idle()
        assertEquals(1, sent("DELETE", "/issue_categories/8.json").size)
    }
}
