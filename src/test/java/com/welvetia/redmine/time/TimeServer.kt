package com.welvetia.redmine.time

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.welvetia.redmine.app.App
import com.welvetia.redmine.background.timer.TimerService
import com.welvetia.redmine.domain.ModelImpl
import com.welvetia.redmine.domain.api.RedmineAuthStore
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.liulishuo.filedownloader.services.FileDownloadService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * A local server that keeps time entries the way Redmine's REST API does (JSON and the CSV export),
 * and a signed-in account pointed at it.
 */
class TimeServer {
    val server = MockWebServer()
    /** Each entry: spent_on, project, issue id, issue subject, activity, hours, comments. */
    val entries = mutableListOf<List<String>>()
    val posted = mutableListOf<Map<String, String>>()
    val url get() = server.url("/").toString()

    fun start(): TimeServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                return when {
                    path == "/users/current.json" -> json("""{"user":{"id":1,"login":"admin","firstname":"Redmine","lastname":"Admin"}}""")
                    path == "/enumerations/time_entry_activities.json" ->
                        json("""{"time_entry_activities":[{"id":8,"name":"Design"},{"id":9,"name":"Development","is_default":true}]}""")
                    path == "/issues/1.json" && request.method == "GET" ->
                        json("""{"issue":{"id":1,"subject":"Crash","done_ratio":30,"project":{"id":1,"name":"Demo"}}}""")
                    path == "/issues/1.json" -> MockResponse().setResponseCode(204)
                    path == "/time_entries.json" && request.method == "POST" -> create(form(request.body.readUtf8()))
                    path == "/time_entries.json" -> json(list(request))
                    path.startsWith("/time_entries/") && request.method == "PUT" ->
                        MockResponse().setResponseCode(204).also { posted.add(form(request.body.readUtf8())) }
                    // Redmine refuses a URL that holds a character a URL may not hold
                    request.requestLine.any { it.code > 127 } -> MockResponse().setResponseCode(400)
                    path == "/time_entries.csv" -> MockResponse().setBody(csv(request.requestUrl!!.queryParameter("v[spent_on][]")))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        return this
    }

    /** Signs in with basic auth, as LoginPresenter does, so no API key is stored. */
    fun signIn() {
        val user = ModelImpl().getLogin(url, "admin", "adminpass1").blockingFirst().user!!
        AccountManager.setCurrentId(AccountManager.create(user, url, RedmineAuthStore().basicToken))
        App.preference.logined = true
    }

    private fun create(body: Map<String, String>): MockResponse {
        posted.add(body)
        val hours = body["time_entry[hours]"].orEmpty()
        if (hours.isBlank()) return json("""{"errors":["Hours cannot be blank"]}""", 422)
        val value = if (":" in hours) hours.substringBefore(":").toDouble() + hours.substringAfter(":").toDouble() / 60 else hours.toDouble()
        entries.add(listOf(body["time_entry[spent_on]"]!!, "Demo", body["time_entry[issue_id]"] ?: "", "Crash", "Development",
            value.toString(), body["time_entry[comments]"].orEmpty()))
        return json("""{"time_entry":{"id":${entries.size}}}""", 201)
    }

    /** Entries between the request's from and to dates, as Redmine filters them. */
    private fun list(request: RecordedRequest) = entries.filter {
        val from = request.requestUrl!!.queryParameter("from") ?: ""
        val to = request.requestUrl!!.queryParameter("to") ?: "9999"
        it[0] >= from && it[0] <= to
    }.let { found -> found.mapIndexed { i, e ->
        """{"id":${i + 1},"project":{"id":1,"name":"${e[1]}"},"issue":{"id":${e[2].ifEmpty { "0" }}},"user":{"id":1,"name":"Redmine Admin"},
           "activity":{"id":9,"name":"${e[4]}"},"hours":${e[5]},"comments":"${e[6]}","spent_on":"${e[0]}"}"""
    }.joinToString(",", """{"time_entries":[""", """],"total_count":${found.size},"offset":0,"limit":100}""") }

    /** The columns the app asks for: project, spent_on, activity, issue, hours, comments, user. */
    private fun csv(day: String?) = "Project,Date,Activity,Issue,Hours,Comment,User\n" + entries.filter { day == null || it[0] == day }.joinToString("") {
        "${it[1]},${it[0]},${it[4]},\"Bug #${it[2]}: ${it[3]}\",${it[5]},${it[6]},Redmine Admin\n"
    }

    /** The first request received for [path], after the sign-in and the other calls. */
    fun request(path: String): RecordedRequest =
        generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }.first { it.requestUrl!!.encodedPath == path }

    fun shutdown() = server.shutdown()

    companion object {
        fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json").setBody(body)

        fun form(body: String) = body.split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

        /** The service the screens bind, handed over as the system would. */
        fun bindTimerService(): TimerService {
            val app = RuntimeEnvironment.getApplication() as App
            val intent = Intent(app, TimerService::class.java)
            val controller = Robolectric.buildService(TimerService::class.java, intent).create()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName(app, TimerService::class.java), controller.get().onBind(intent))
            return controller.get()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until [done] holds, while FileDownloader works on its own threads. */
        fun waitFor(done: () -> Boolean) {
            repeat(200) {
                // FileDownloader hands its messages to the main thread after a short delay
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (done()) return
                Thread.sleep(50)
            }
            throw AssertionError("timed out")
        }

        /** FileDownloader's download service, started as the system would when the presenters ask for it. */
        fun startFileDownloader() {
            Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java).create().startCommand(0, 1)
        }
    }
}
