package com.welvetia.redmine.time

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.welvetia.redmine.R
import com.welvetia.redmine.TrampolineRx
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.dto.time_entry.Activity
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.view.activity.TimeEntriesActivity
import com.welvetia.redmine.view.dialog.SpentTimeDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Logging time on an issue through SpentTimeDialog, and the entries list of TimeEntriesActivity. */
@RunWith(RobolectricTestRunner::class)
class SpentTimeTest {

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
    fun emptyHoursAreRefusedAndAGoodEntryIsSentAndListed() {
        val app = RuntimeEnvironment.getApplication() as App
        val screen = Robolectric.buildActivity(TimeEntriesActivity::class.java,
            TimeEntriesActivity.createIntent(app, "me", isEditable = true)).setup().get()
        TimeServer.idle()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        var sentTime = -1L
        val dialog = SpentTimeDialog(screen, "1", null, null, null) { sentTime = it; screen.onRefresh() }
        dialog.show()
        TimeServer.idle()
        // the done ratio is read into the dialog, in tenths
        assertEquals("30%", dialog.dialogView.findViewById<TextView>(R.id.tv_done_ratio).text.toString())

        dialog.dialogView.findViewById<TextView>(R.id.tv_add_time_add).performClick()
        TimeServer.idle()
        assertEquals("Hours cannot be blank", ShadowToast.getTextOfLatestToast())
        assertTrue(redmine.entries.isEmpty())
        assertEquals(-1L, sentTime)
        assertTrue(dialog.isShowing)

        dialog.dialogView.findViewById<EditText>(R.id.input_spent_hour_mask).setText("0130")
        dialog.dialogView.findViewById<TextView>(R.id.tv_add_time_add).performClick()
        TimeServer.idle()

        assertEquals("01:30", redmine.posted.last()["time_entry[hours]"])
        assertEquals("1", redmine.posted.last()["time_entry[issue_id]"])
        assertEquals("9", redmine.posted.last()["time_entry[activity_id]"])
        assertEquals(90 * 60 * 1000L, sentTime)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("1.50", row.findViewById<TextView>(R.id.spent_hours).text.toString().replace(',', '.'))
        assertEquals("#1", row.findViewById<TextView>(R.id.activity).text.toString())
    }

    @Test
    fun anEditedEntryIsSentWithItsOwnDate() {
        val app = RuntimeEnvironment.getApplication() as App
        val screen = Robolectric.buildActivity(TimeEntriesActivity::class.java,
            TimeEntriesActivity.createIntent(app, "me", isEditable = true)).setup().get()
        val entry = TimeEntry(id = 3, hours = 2.0, spentOn = "2020-01-06", activity = Activity(8, "Design"))
        val dialog = SpentTimeDialog(screen, "1", "1", "2.0", entry) {}
        dialog.show()
        TimeServer.idle()
        assertEquals("06.01.2020", dialog.dialogView.findViewById<EditText>(R.id.input_date).text.toString())

        dialog.dialogView.findViewById<TextView>(R.id.tv_add_time_add).performClick()
        TimeServer.idle()
        assertEquals("2020-01-06", redmine.posted.single()["time_entry[spent_on]"])
        assertEquals("8", redmine.posted.single()["time_entry[activity_id]"])
    }
}
