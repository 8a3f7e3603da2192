/*
 * Drives a dialog that records time spent on an issue or project and can also update the issue's
 * done ratio. On creation it loads time-entry activities and fetches the issue to preset the done
 * ratio. Activities come from the local Sugar database when any are stored; otherwise they come
 * from the API, and the API result is then saved locally. recordTime reads the form fields from
 * the view into a form-style map and creates or updates the time entry. Only after that succeeds
 * does it edit the issue and report the recorded time in milliseconds.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.time_entry.TimeEntryActivity
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.other.extensions.logI
import com.welvetia.redmine.view.BaseView
import com.orm.SugarRecord
import java.util.Date
import java.util.concurrent.TimeUnit

class SpentTimeDialogPresenter(private val view: SpentTimeDialogPresenter.ISpentTime) : BasePresenter() {

    interface ISpentTime : BaseView {

        fun issueId(): String?
        fun doneRatio(): Int
        fun selectedActivityPosition(): Int
        fun time(): String
        fun comment(): String
        fun spentOn(): Date
        fun projectId(): String?
        fun timeEntryId(): String?

        fun isDigitTimeFormat(): Boolean

        fun showTimeActivities(list: List<TimeEntryActivity>)

        fun showDoneRatio(value: Int)

        fun hideDoneRatio()

        fun showSuccessAddedTime(time: Long)

        fun showLoading()

        fun hideLoading()
    }

    /**
     * Activities in the order passed to showTimeActivities; recordTime indexes this list with the
     * view's selected position, so the two must stay in step.
     */
    private var issueActivityList: List<TimeEntryActivity> = mutableListOf()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fetchTimeEntryActivity()
        fetchIssue()
    }

    fun recordTime() {
        view.showLoading()

        // Issue and project ids are added only when the view supplies them, so an entry can be
        // tied to either one.
        val body: MutableMap<String, String> = mutableMapOf()
        if (view.issueId() != null) {
            body["time_entry[issue_id]"] = view.issueId().toString()
        }
        if (view.projectId() != null) {
            body["time_entry[project_id]"] = view.projectId().toString()
        }
        body["time_entry[hours]"] = view.time()
        // The date is sent in year-month-day form, as the pattern string gives it.
        body["time_entry[spent_on]"] = view.spentOn().dateFormatted("yyyy-MM-dd")
        body["time_entry[comments]"] = view.comment()

        // With no activities loaded, no activity id is sent. Otherwise the selected position must
        // lie within the list, or the lookup throws.
        if (issueActivityList.isNotEmpty()) {
            val activity = issueActivityList[view.selectedActivityPosition()]

            activity.idActivity?.let {
                body["time_entry[activity_id]"] = it.toString()
            }
        }

        // On success the loading indicator stays up until addDoneIssue finishes. On failure the
        // error is routed and loading is hidden.
        addSubscription(
                routeRequest(body)
                        .subscribe({
                            addDoneIssue()
                        }, {
                            ErrorRouteHelper.route(view, it)
                            view.hideLoading()
                        })
        )
    }

    private fun fetchTimeEntryActivity() {

        // Activities already stored locally are used as they are, so the network request is made
        // only while the table is empty.
        val activityList = SugarRecord.listAll(TimeEntryActivity::class.java)

        if (activityList.isNotEmpty()) {
            issueActivityList = activityList
            view.showTimeActivities(activityList)
        } else {
            view.showLoading()
            addSubscription(
                    api.timeEntryActivity()
                            .subscribe({ response ->
                                view.hideLoading()
                                // A null activity list leaves nothing shown. A non-null one is
                                // kept, displayed and written locally so later dialogs skip the
                                // request.
                                response.timeEntryActivities?.let {
                                    issueActivityList = it
                                    view.showTimeActivities(it)
                                    SugarRecord.updateInTx(it)
                                }
                            }, {
                                ErrorRouteHelper.route(view, it)
                                view.hideLoading()
                            })
            )
        }
    }

    private fun fetchIssue() {
        // Without an issue id there is no done ratio to edit, so that control is hidden.
        if (view.issueId().isNullOrBlank()) {
            view.hideDoneRatio()
        } else {
            addSubscription(
                    api.getIssueDetail(view.issueId())
                            .subscribe({ response ->
                                val issue = response?.issue
                                // The issue's value is divided by ten for the view, e.g. 70
                                // becomes 7 and 0 stays 0. Errors are ignored and leave the
                                // control untouched.
                                issue?.doneRatio?.let { doneRatio ->
                                    view.showDoneRatio(if (doneRatio != 0) doneRatio / 10 else doneRatio)
                                }
                            }, {})
            )
        }
    }

    /**
     * Runs only after the time entry was saved. The time is converted first, so the same value is
     * reported whichever branch follows.
     */
    private fun addDoneIssue() {

        val transformedTime = transformTime()
        logI("Transformed timer timer: $transformedTime millis")

        if (view.issueId() != null) {
            val params: MutableMap<String, String> = mutableMapOf()
            // The done ratio is sent exactly as the view returns it.
            params["issue[done_ratio]"] = view.doneRatio().toString()

            addSubscription(
                    api.getIssueEdit(view.issueId(), params)
                            .subscribe({
                                view.showSuccessAddedTime(transformedTime)
                                view.hideLoading()
                            }, {
                                // A failed done-ratio edit still reports the recorded time,
                                // because the time entry itself was already saved.
                                view.hideLoading()
                                view.showSuccessAddedTime(transformedTime)
                                ErrorRouteHelper.route(view, it)
                            })
            )
        } else {
            // With no issue there is nothing to edit, so success is reported at once.
            view.showSuccessAddedTime(transformedTime)
        }
    }

    /**
     * A non-empty time entry id means an existing entry is updated; otherwise a new one is
     * created.
     */
    private fun routeRequest(body: Map<String, String>) = if (!view.timeEntryId().isNullOrEmpty()) {
        api.getTimeEntryUpdate(view.timeEntryId(), body)
    } else {
        api.getTimeCreate(body)
    }

    /**
     * Converts the view's time text to milliseconds. In decimal mode, "1.5" gives 90 minutes,
     * which is 5,400,000 ms. Otherwise "2:30" gives 7,200,000 + 1,800,000 = 9,000,000 ms. Text
     * that is not a number throws NumberFormatException.
     */
    private fun transformTime(): Long {
        val timePart = view.time()

        return if (view.isDigitTimeFormat()) {
            TimeUnit.MINUTES.toMillis((timePart.toDouble() * 60).toLong())
        } else {
            val timerArr = timePart.split(":")

            return if (timerArr.isNotEmpty()) {
                val hoursToMillis = TimeUnit.HOURS.toMillis(timerArr.first().toLong())
                if (timerArr.size > 1) {
                    // Only the first and last parts are read, so "1:2:30" counts as 1 hour 30
                    // minutes, and a value without a colon counts as whole hours.
                    hoursToMillis + TimeUnit.MINUTES.toMillis(timerArr.last().toLong())
                } else {
                    hoursToMillis
                }
            } else {
                0L
            }
        }
    }
}
