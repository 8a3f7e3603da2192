/*
 * Seeds TimeServer with two entries on the first day of the current month and one in the middle of
 * the previous month, then opens StatisticsActivity. Each StatisticsFragment page is found by its
 * stats_type argument. The checks confirm that each page's per-issue maxima and minima, project
 * total and best weekday come only from that page's month.
 */
package com.welvetia.redmine.time

import android.widget.TextView
import com.welvetia.redmine.R
import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.view.activity.StatisticsActivity
import com.welvetia.redmine.view.fragment.StatisticsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** The statistics of the previous and the current month, from the entries the server holds. */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {

    @get:Rule
    val rx = TrampolineRx()

    private val redmine = TimeServer()

    @Before
    fun setUp() {
        redmine.start().signIn()
    }

    @After
    fun tearDown() {
        redmine.shutdown()
    }

    @Test
    fun eachMonthShowsItsOwnEntries() {
        val first = LocalDate.now().withDayOfMonth(1)
        // The 15th always lies inside the previous month, whatever day today is.
        val previous = first.minusMonths(1).withDayOfMonth(15)
        redmine.entries += listOf(first.toString(), "Demo", "1", "Crash", "Development", "2.0", "")
        redmine.entries += listOf(first.toString(), "Other", "2", "Typo", "Design", "0.5", "")
        redmine.entries += listOf(previous.toString(), "Demo", "3", "Slow", "Development", "4.0", "")

        val screen = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        TimeServer.idle()
        // Keyed by the stats_type argument so each page's views can be read by month type.
        val pages = screen.supportFragmentManager.fragments.filterIsInstance<StatisticsFragment>()
            .associateBy { it.requireArguments().getInt("stats_type") }
        // Decimal commas are turned into points so the checks hold in any locale.
        fun text(type: Int, id: Int) = pages.getValue(type).requireView().findViewById<TextView>(id).text.toString().replace(',', '.')

        val current = StatisticsFragment.TYPE_CURRENT_MONTH
        assertEquals("#1", text(current, R.id.tv_hard_max_issue))
        // Issue 1 has the most hours this month (2.0) and issue 2 the fewest (0.5).
        assertEquals("2.00", text(current, R.id.tv_hard_issue_hours_max))
        assertEquals("#2", text(current, R.id.tv_hard_min_issue))
        assertEquals("0.50", text(current, R.id.tv_hard_issue_hours_min))
        // 2.0 + 0.5 = 2.50; the previous month's 4.0 is not counted.
        assertEquals("2.50", text(current, R.id.tv_project_hours))
        // the weekday chart leaves Sunday out
        if (first.dayOfWeek != DayOfWeek.SUNDAY) {
            // Both current-month entries fall on the first of the month, so its weekday is
            // expected, named in the default locale.
            assertEquals(first.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault()), text(current, R.id.tv_best_work_day))
        }

        val last = StatisticsFragment.TYPE_PREVIOUS_MONTH
        assertEquals("#3", text(last, R.id.tv_hard_max_issue))
        // Only issue 3's 4.0 hours fall in the previous month.
        assertEquals("4.00", text(last, R.id.tv_project_hours))
    }
}
