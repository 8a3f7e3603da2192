/*
 * Robolectric tests drive the settings screens, the priority colour picker, the language picker,
 * the issues widget and incoming push messages against a MockWebServer. Its dispatcher answers by
 * path prefix and logs every request into `paths`, which later assertions search. `setUp` must run
 * first: it starts the server, signs in through ModelImpl so a current account exists, initialises
 * Firebase, binds TimerService and aligns the framework clock. Each test then builds activities or
 * services and checks stored preferences, the logged requests or the notifications that were
 * posted.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.core.LanguageSetting
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.welvetia.redmine.R
import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.app.App
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.background.push.FCMService
import com.welvetia.redmine.background.timer.TimerService
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.db.WidgetConfiguration
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.view.dialog.ColorPickerDialog
import com.welvetia.redmine.view.fragment.SettingsFragment
import com.welvetia.redmine.widget.WidgetIssues
import com.welvetia.redmine.widget.WidgetService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** Settings, priority colours, language, the home-screen widget and push messages, against a local server. */
@RunWith(RobolectricTestRunner::class)
class SettingsWidgetPushTest {

    @get:Rule
    val rx = TrampolineRx()

    /**
     * Started in setUp and shut down in tearDown; JUnit makes a new instance for every test, so
     * each test gets its own server.
     */
    private val server = MockWebServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The dispatcher fills this list on MockWebServer's threads while the test reads it, so it
     * needs a thread-safe list. Each entry is the path, a space and the body, so tests can match
     * form fields such as token= as well as the query.
     */
    private val paths = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        // The single time entry is dated today, so the widget's total for today picks up its 1.5
        // hours.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The path includes the query string, so the prefix checks below match whatever
                // parameters a call adds.
                val path = request.path!!
                paths.add("$path ${request.body.readUtf8()}")
                // "/push_subscriptions" matches both the registration (/push_subscriptions.json)
                // and a withdrawal (/push_subscriptions/<token>.json). Any other path gets an
                // empty JSON object.
                val json = when {
                    path.startsWith("/users/current") -> """{"user":{"id":1,"login":"admin","firstname":"Redmine","lastname":"Admin"}}"""
                    path.startsWith("/issues.json") -> """{"issues":[{"id":7,"subject":"Widget row","project":{"id":3,"name":"Web"},
                        "priority":{"id":4,"name":"High"},"done_ratio":30}],"total_count":1}"""
                    path.startsWith("/time_entries.json") -> """{"time_entries":[{"id":1,"hours":1.5,"spent_on":"$today"}]}"""
                    path.startsWith("/projects.json") -> """{"projects":[{"id":3,"name":"Web"},{"id":5,"name":"Mobile"}],"total_count":2,"limit":100}"""
                    // The host in this answer is what the account stores as its push host; the
                    // push test later sends this same host.
                    path.startsWith("/push_subscriptions") -> """{"host":"redmine.local","user_id":1}"""
                    else -> "{}"
                }
                return MockResponse().setHeader("Content-Type", "application/json").setBody(json)
            }
        }
        server.start()
        val url = server.url("/").toString()
        // The login makes a real request to /users/current, and blockingFirst waits for it, so the
        // server must already be started.
        val user = ModelImpl().getLogin(url, "admin", "adminpass1").blockingFirst().user!!
        // The new account becomes current, so later calls go to this server.
        AccountManager.setCurrentId(AccountManager.create(user, url, RedmineAuthStore().basicToken))
        App.preference.logined = true
        // The main screen asks Firebase for the push token; the manifest's init provider is not run here.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        // and binds its timer service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent(context, TimerService::class.java), ComponentName(context, TimerService::class.java),
            Robolectric.setupService(TimerService::class.java).onBind(Intent()))
        // The framework's clock starts at 1970 here; the widget counts today's hours by it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Runs the tasks queued on the main looper, such as work posted by the activities under test.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theDarkThemeSwitchRestartsTheAppInTheDarkTheme() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment
        // Clicking toggles the switch, the same as a user tap.
        fragment.findPreference<SwitchPreference>(activity.getString(R.string.key_theme_change))!!.performClick()

        // The dark theme is stored as 1.
        assertEquals(1, App.preference.getInt("pref_app_theme"))
        assertTrue(activity.isFinishing)
        // The restart goes through the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // An activity built after the switch must come up in the dark theme.
        val next = Robolectric.buildActivity(AboutsActivity::class.java).setup().get()
        assertEquals(R.style.DarkTheme, shadowOf(next).callGetThemeResId())
        // whose text is light, and whose charts have their colours
        assertTrue(listOf(R.attr.textPrimaryColor, R.attr.textSecondaryColor, R.attr.textTimerColor)
            .all { Color.luminance(Utils.getAttrColor(next, it)) > 0.3f })
        // A non-zero colour shows the chart attribute resolves in this theme.
        assertTrue(Utils.getAttrColor(next, R.attr.chartGradientStart) != 0)
    }

    @Test
    fun aChosenPriorityColourIsWhatTheIssueListReads() {
        // Row 0 of the picker is High (id 4), as the assertion on colors[4] relies on.
        IssuePriorityManager.save(listOf(
            Priority().apply { idPriority = 4; name = "High" },
            Priority().apply { idPriority = 5; name = "Urgent" }))
        val activity = Robolectric.buildActivity(ChangePriorityColorActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as ColorPickerDialog).onColorSelected(0xFF123456.toInt())

        // The map is keyed by priority id.
        val colors = IssuePriorityManager.getColorMap()
        assertEquals(0xFF123456.toInt(), colors[4])
        // The other priority keeps its built-in colour, not the plain default.
        assertTrue(colors[5] != IssuePriorityManager.DEFAULT_COLOR)
    }

    @Test
    fun aPickedLanguageIsReturnedAndTheMainScreenReloadsInIt() {
        // Idling lets the menu and the first loads settle before the menu item is clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        shadowOf(main).clickMenuItem(R.id.action_language)
        // The same intent builds the picker and later routes its result back to the main screen.
        val opened = shadowOf(main).nextStartedActivityForResult.intent

        val picker = Robolectric.buildActivity(ChangeLanguageActivity::class.java, opened).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // Row 3 is whichever language is fourth in the list. The test reads the chosen code from
        // the result, so it does not depend on which language that is.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        val slug = result.getStringExtra("bundle_change_language")!!

        // receiveResult delivers the result to the main screen's onActivityResult for this
        // request.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result)
        idle()
        assertEquals(slug, LanguageSetting.getLanguage(context).language)
        val reloaded = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A main screen built afterwards must use the stored language in its configuration.
        assertEquals(slug, reloaded.resources.configuration.locales[0].language)
    }

    @Test
    fun theWidgetListsTheConfiguredIssuesAndTodaysHours() {
        // The widget is limited to priority id 4, and save() persists it before the widget asks
        // for issues.
        WidgetConfiguration.config.apply { priorityList = listOf(Priority().apply { idPriority = 4; name = "High" }) }.save()
        val manager = AppWidgetManager.getInstance(context)
        // Creating the widget runs its provider's update, which sends the requests idled through
        // below.
        val widgetId = shadowOf(manager).createWidget(WidgetIssues::class.java, R.layout.widget_layout_issues_light)
        idle()

        val issues = paths.filter { it.startsWith("/issues.json") }
        // The priority filter v[priority_id][]=4 is accepted in either percent-encoded or raw
        // form. Every issues request must carry it.
        assertTrue(issues.toString(), issues.isNotEmpty() && issues.all { it.contains("v%5Bpriority_id%5D%5B%5D=4") || it.contains("v[priority_id][]=4") })
        val header = shadowOf(manager).getViewFor(widgetId)
        // The one stub time entry of 1.5 hours shows with two decimals as 1.50.
        assertTrue(header.findViewById<TextView>(R.id.today).text.contains("1.50"))

        // The list rows come from WidgetService's factory, built directly with an empty intent.
        val factory = Robolectric.buildService(WidgetService::class.java).create().get().onGetViewFactory(Intent())
        // onDataSetChanged loads the rows; the stub returns a single issue, hence a count of 1.
        factory.onDataSetChanged()
        assertEquals(1, factory.count)
        // RemoteViews.apply inflates the row into a real view so its texts can be read.
        val row = factory.getViewAt(0).apply(context, FrameLayout(context))
        assertEquals("Widget row", row.findViewById<TextView>(R.id.issues).text.toString())
        assertEquals("Web", row.findViewById<TextView>(R.id.project).text.toString())
    }

    @Test
    fun theMainScreenRegistersThePushTokenWithTheServer() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()

        // The main screen stores the token it got from Firebase under this key.
        val token = App.preference.getString("pref_push_token")!!
        // The registration body holds token=<token>, which the logged path and body lines make
        // searchable.
        assertTrue(paths.toString(), paths.any { it.startsWith("/push_subscriptions.json") && it.contains("token=$token") })
        // The host comes from the stub's answer to the registration.
        assertEquals("redmine.local", AccountManager.getCurrent()!!.pushMessageHost)
        // With push on, no withdrawal (a path with a slash after push_subscriptions) is sent.
        assertFalse(paths.toString(), paths.any { it.startsWith("/push_subscriptions/") })
    }

    @Test
    fun withPushSwitchedOffTheMainScreenWithdrawsTheTokenItSent() {
        // commit() writes synchronously, so the main screen reads the switch as off when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.key_plugin_push_message), false).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()

        // Takes the token from the registration body, from after "token=" up to the next "&". For
        // example, "token=abc&x=1" gives "abc"; if the token is the last field, the whole rest is
        // kept.
        val token = paths.first { it.startsWith("/push_subscriptions.json") }.substringAfter("token=").substringBefore("&")
        // The withdrawal names the same token in its path.
        assertTrue(paths.toString(), paths.any { it.startsWith("/push_subscriptions/$token.json") })
        assertEquals(null, App.preference.getString("pref_push_token"))
    }

    /**
     * Builds a message with the account's push host; only the project and issue ids change between
     * calls.
     */
    private fun push(projectId: Int, issueId: Int) = RemoteMessage.Builder("sender@push.local").setData(mapOf(
        "host" to "redmine.local", "title" to "Login fails", "category" to "ISSUE_UPDATED",
        "project_id" to "$projectId", "project_name" to "Web", "issue_id" to "$issueId",
        "new_status_name" to "Resolved")).build()

    @Test
    fun aPushForAnEnabledProjectPostsANotificationThatOpensTheIssueAndADisabledOneNone() {
        // The account's push host and user id are set to match what the messages carry.
        AccountManager.getCurrent()!!.apply {
            pushMessageHost = "redmine.local"
            pushMessageUserId = userId
        }.save()
        // Project 5's push is switched off on the settings' project screen, which keeps it when it is left.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        (settings.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment)
            .findPreference<Preference>(settings.getString(R.string.key_push_projects))!!.performClick()
        // The settings screen's click leaves the project screen's intent queued; it is built from
        // that intent.
        val screen = Robolectric.buildActivity(PushProjectsActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        val list = screen.get().findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Row 1 is the second project in the /projects.json answer, Mobile with id 5; its switch
        // turns push off for that project.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Switch>(R.id.switch_push).performClick()
        // Leaving the screen is what saves the switch, so pause and stop must come before any
        // message arrives.
        screen.pause().stop()
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        // Project 5 is switched off, so nothing is posted.
        service.onMessageReceived(push(5, 11))
        assertEquals(0, notifications.allNotifications.size)

        service.onMessageReceived(push(3, 12))
        // A group summary is posted as well; the issue's own notification is the one without
        // FLAG_GROUP_SUMMARY.
        val posted = notifications.allNotifications.first { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        // savedIntent is the intent inside the notification's PendingIntent, the one a tap would
        // start.
        val opened = shadowOf(posted.contentIntent).savedIntent
        assertEquals(IssueDetailActivity::class.java.name, opened.component!!.className)
        // The issue id travels as a string extra.
        assertEquals("12", opened.getStringExtra("bundle_issue_id"))
        assertTrue(notifications.allNotifications.any { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
    }
}
