/*
 * Drives the export and daily-report screens against TimeServer, which holds three time entries
 * seeded before each test: two for today and one for yesterday. The CSV and PDF exports are
 * started through the export helper. It waits on the main looper until a new alert dialog shows,
 * while the download service started in setUp fetches the server's CSV on its own threads. The
 * daily report reads only today's rows, because the request carries a spent_on filter and
 * TimeServer's csv keeps only entries of that day.
 */
package com.welvetia.redmine.time

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import com.welvetia.redmine.R
import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.app.App
import com.welvetia.redmine.view.activity.ExportStatsToFileActivity
import com.welvetia.redmine.view.activity.ReportActivity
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
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Files and the daily report made from the server's time_entries.csv, fetched with FileDownloader. */
@RunWith(RobolectricTestRunner::class)
class ExportAndReportTest {

    @get:Rule
    val rx = TrampolineRx()

    private val redmine = TimeServer()
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * ISO form, the same text TimeServer stores as each entry's first field and compares in its
     * CSV day filter.
     */
    private val today = LocalDate.now().toString()

    @Before
    fun setUp() {
        redmine.start().signIn()
        // Must run before any export: without the started download service the CSV download never
        // completes and waitFor times out.
        TimeServer.startFileDownloader()
        // Rows follow TimeServer's column order. All three hours sum to 2.0 + 0.5 + 4.0 = 6.5 for
        // the export, and today's two sum to 2.5 for the report.
        redmine.entries += listOf(today, "Demo", "1", "Crash", "Development", "2.0", "Fix")
        redmine.entries += listOf(today, "Demo", "2", "Typo", "Design", "0.5", "Docs")
        redmine.entries += listOf(LocalDate.now().minusDays(1).toString(), "Other", "3", "Slow", "Development", "4.0", "Old")
    }

    @After
    fun tearDown() {
        redmine.shutdown()
    }

    private fun export(screen: ExportStatsToFileActivity, format: Int): AlertDialog {
        // Remembered so the wait below ends only on a dialog opened by this click, not on one left
        // from an earlier export.
        val before = ShadowDialog.getLatestDialog()
        screen.findViewById<RadioButton>(format).isChecked = true
        screen.findViewById<Button>(R.id.btn_export).performClick()
        // waitFor idles the looper in 50 ms steps and gives up after 200 tries with an
        // AssertionError.
        TimeServer.waitFor { ShadowDialog.getLatestDialog().let { it != before && it is AlertDialog && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun exportWritesCsvAndPdfWithTheServedEntriesAndOpensThem() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Creates the folder the CSV is written to; listFiles below returns null for a missing
        // folder.
        Environment.getExternalStorageDirectory().mkdirs()
        // FileProvider keeps its roots in a static cache; an earlier test in this JVM had another storage folder
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val screen = Robolectric.buildActivity(ExportStatsToFileActivity::class.java).setup().get()

        // Clicks the first entry of the result dialog's list, which leads to the ACTION_VIEW
        // intent checked below.
        export(screen, R.id.rb_csv).listView.performItemClick(null, 0, 0)
        // request takes recorded requests until one has this path, waiting up to five seconds for
        // each.
        val request = redmine.request("/time_entries.csv").requestUrl!!
        assertEquals("/time_entries.csv", request.encodedPath)
        assertEquals(listOf("project", "spent_on", "activity", "issue", "hours", "comments"), request.queryParameterValues("c[]").take(6))
        val csv = Environment.getExternalStorageDirectory().listFiles()!!.single { it.name.endsWith(".csv") }
        val rows = csv.readText().removePrefix("\uFEFF").trim().lines()
        // One header line plus all three seeded entries, so this request carried no spent_on
        // filter.
        assertEquals(4, rows.size)
        assertEquals("Demo,$today,Development,Bug #1: Crash,2.0", rows[1])
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content", opened.data!!.scheme)

        export(screen, R.id.rb_pdf)
        val pdf = File(app.filesDir, "docs").listFiles()!!.single { it.name.endsWith(".pdf") }
        // ISO-8859-1 maps each byte to one char, so the raw PDF text operators can be searched as
        // strings.
        val text = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        assertTrue(text.contains("($today  |  Demo  |  Bug #1: Crash  |  2.0  |  Fix) Tj"))
        // 6.50 is the sum of all three seeded hours.
        assertTrue(text.contains("(Total: 6.50) Tj"))
    }

    @Test
    fun dailyReportFillsTheTemplateFromTheDaysEntries() {
        val screen = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        val report = screen.findViewById<TextView>(R.id.tv_report)
        // Ends once the report text has been filled in from the downloaded CSV.
        TimeServer.waitFor { report.text.isNotEmpty() }

        val date = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        // Only today's two Demo entries appear, 2.0 + 0.5 = 2.50; yesterday's Other entry is left
        // out.
        assertEquals("Report for $date\n\nDemo\n \u2022 Fix (2.0)\n \u2022 Docs (0.5)\n\nTotal: 2.50", report.text.toString())
        assertEquals(today, redmine.request("/time_entries.csv").requestUrl!!.queryParameter("v[spent_on][]"))
    }
}
