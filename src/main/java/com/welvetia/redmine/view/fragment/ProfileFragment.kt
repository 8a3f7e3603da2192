/*
 * Shows the user's profile screen, driven by a ProfilePresenter that calls back into the fragment
 * to show loading, the profile and avatar, a time report list and two bar charts. setUI sets up
 * the list, pull-to-refresh and the detail button, then starts the presenter with the saved state.
 * The fragment forwards onSaveInstanceState and onStop to the presenter, and a pull to refresh
 * asks it to fetch again. The work chart plots hours per weekday and names the best day. The
 * projects chart plots hours per project under letter labels, with a text legend and a total.
 */
package com.welvetia.redmine.view.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.db.chart.animation.Animation
import com.db.chart.model.Bar
import com.db.chart.model.BarSet
import com.db.chart.renderer.AxisRenderer
import com.db.chart.util.Tools
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.domain.vo.TimeReportSection
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.animateViewAppearing
import com.welvetia.redmine.other.extensions.colorAttr
import com.welvetia.redmine.other.extensions.spentHours
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.visible
import com.welvetia.redmine.other.image.loader.ImageLoader
import com.welvetia.redmine.presenter.ProfilePresenter
import com.welvetia.redmine.view.activity.IssueDetailActivity
import com.welvetia.redmine.view.activity.TimeEntriesActivity
import com.welvetia.redmine.view.adapter.TimeReportAdapter
import kotlinx.android.synthetic.main.fragment_profile.*
import java.text.DateFormatSymbols

class ProfileFragment : BaseFragment(), ProfilePresenter.IProjects, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The presenter is built once per fragment instance, and the retained instance keeps it across
     * configuration changes.
     */
    private val presenter = ProfilePresenter(this)
    private val adapter: TimeReportAdapter = TimeReportAdapter(arrayListOf())

    override val layoutId: Int
        get() = R.layout.fragment_profile

    override fun setUI(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        initRecyclerView()
        // The adapter is attached before the presenter starts, so list data it sends goes to an
        // adapter the RecyclerView already shows.
        presenter.onCreate(savedInstanceState)

        btn_activity_detail.setOnClickListener {
            requireActivity().apply {
                TimeEntriesActivity.start(this, "me", null, true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // findItem returns null when the menu lacks this item, and then nothing changes.
        menu.findItem(R.id.action_stats)?.isVisible = true
    }

    // Presenter callbacks

    override fun showLoading() = swipe_layout.setRefreshing(true)

    override fun hideLoading() = swipe_layout.setRefreshing(false)

    override fun showProfile(user: User) {
        tv_email.text = user.login
        tv_name.text = user.name
    }

    override fun showAvatarUrl(url: String?) =
        ImageLoader.load(avatar, url, R.drawable.ic_account_circle)

    override fun showLastTimeEntries(items: List<TimeReportSection>, sectionTime: Map<String, Double>) {
        // The adapter receives its own mutable copy of the per-section totals.
        adapter.sectionTime = sectionTime.toMutableMap()
        adapter.setNewInstance(items.toMutableList())
        card_time.visible(true)
        btn_activity_detail.visible(true)
        animateViewAppearing(ll_content) {
            chart_work?.show(Animation())
            chart_projects?.show(Animation())
        }
    }

    override fun showProductiveDayChartData(data: Map<String, Float>) {
        initWorkChart(data)
    }

    override fun showCurrentMonthChartData(data: Map<String, Float>) {
        initProjectsChart(data)
    }

    /**
     * The time card is hidden, but the content is still revealed so the profile part shows, with a
     * snackbar explaining the empty report.
     */
    override fun showEmptyTimeReport() {
        card_time.visibility = View.GONE
        animateViewAppearing(ll_content)
        Utils.showMessageSnackbar(requireActivity(), R.string.profile_msg_empty_time)
    }

    override fun fromDate(): String = Utils.getDatePeriodCurrentMoth()[1]

    override fun toDate(): String = Utils.getDatePeriodCurrentMoth()[0]

    // Lifecycle methods

    override fun onStop() {
        // Stops the spinner so it is not left running while the fragment is stopped, before the
        // presenter is stopped.
        if (swipe_layout.isRefreshing) {
            swipe_layout.isRefreshing = false
        }
        presenter.onStop()
        super.onStop()
    }

    private fun initRecyclerView() {
        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.adapter = adapter
        // The RecyclerView does not take part in nested scrolling with its parent.
        recycler_view.isNestedScrollingEnabled = false

        adapter.setOnItemClickListener { _, _, position ->
            (adapter.getItem(position) as TimeReportSection).timeEntry?.issue?.let {
                IssueDetailActivity.start(requireActivity(), it.id, it.subject)
            }
        }

        swipe_layout.setOnRefreshListener(this)
    }

    override fun onRefresh() = presenter.fetchProfileData()

    /**
     * Receives hours keyed by full localized weekday names and draws one bar per weekday, filling
     * missing days with zero.
     */
    private fun initWorkChart(map_work: Map<String, Float>) {
        val gradientStartColor = requireActivity().colorAttr(R.attr.chartGradientStart)
        val gradientEndColor = requireActivity().colorAttr(R.attr.chartGradientEnd)
        val loc = Utils.getCurrentLocale(requireContext())
        val dateFormatSymbols = DateFormatSymbols(loc)
        val weekNames = dateFormatSymbols.weekdays
        val shortWeekNames = dateFormatSymbols.shortWeekdays
        val dataset = BarSet()
        var max = 0f
        var bestDay = ""
        // DateFormatSymbols weekday arrays put Sunday at index 1 and Saturday at 7, so this loop
        // adds Saturday down to Monday and Sunday gets no bar. For example, {Monday=6, Tuesday=8}
        // gives zero bars for Saturday through Wednesday, then Tue 8 and Mon 6.
        for (i in weekNames.size - 1 downTo 2) {
            if (map_work.containsKey(weekNames[i])) {
                //this day exists
                dataset.addBar(Bar(shortWeekNames[i], map_work[weekNames[i]]!!).apply {
                    color = Color.parseColor("#00e676")
                })
                // Because the comparison is strict, a tie keeps the day found first in loop order,
                // which is the later weekday. With an empty map, bestDay stays empty and max stays
                // 0.
                if ((map_work[weekNames[i]] ?: throw IllegalStateException("Day is null")) > max) {
                    //this day is bestDay;
                    bestDay = weekNames[i]
                    max = map_work[weekNames[i]] ?: throw IllegalStateException("Day is null")
                }

            } else {
                //need set zero value for day
                dataset.addBar(Bar(shortWeekNames[i], 0f).apply {
                    color = Color.parseColor("#00e676")
                })
            }
        }
        chart_work.apply {
            reset()
            addData(dataset)
            setBarSpacing(Tools.fromDpToPx(INTERNAL_SPACING))
            setBorderSpacing(0)
            setXAxis(false)
            setYAxis(false)
            setXLabels(AxisRenderer.LabelPosition.NONE)
            setLabelsColor(requireActivity().colorAttr(R.attr.textSecondaryColor))
            notifyDataUpdate()
        }
        dataset.setGradientColor(
            intArrayOf(gradientStartColor, gradientEndColor),
            floatArrayOf(0f, 1f)
        )
        // For the example above this shows Tuesday and 8 formatted through spentHours.
        tv_best_work_day.text = bestDay
        tv_best_hours.text = max.spentHours()
    }

    /**
     * Receives hours keyed by project name, in the map's iteration order, and builds both the bars
     * and a matching text legend.
     */
    private fun initProjectsChart(timeEntries: Map<String, Float>) {
        val gradientStartColor = requireActivity().colorAttr(R.attr.chartGradientStart)
        val gradientEndColor = requireActivity().colorAttr(R.attr.chartGradientEnd)
        val dataset = BarSet()
        var sum = 0f
        // Each project takes the next letter as its bar label and legend key; after 26 entries
        // the letters repeat with a number suffix (a2, b2, ...). For example, {Web=3, API=2} gives
        // bars a and b, the legend lines "a) Web" and "b) API", and a total of 5.
        val alphabet: CharArray = "abcdefghijklmnopqrstuvwxyz".toCharArray()
        val projectsIndex = StringBuilder()
        var i = 0
        for ((key, value) in timeEntries) {
            // Integer division picks the suffix: i = 27 gives alphabet[1] and 27 / 26 + 1 = 2, so
            // the label is "b2".
            val label = "${alphabet[i % alphabet.size]}" +
                if (i < alphabet.size) "" else "${i / alphabet.size + 1}"
            dataset.addBar(Bar(label, value).apply {
                color = Color.parseColor("#00e676")
            })
            projectsIndex
                .append("$label)").append(" ")
                .append(key).append(" - ")
                .append(value.spentHours())
                .append(" ").append(R.string.profile_hour.string())
                .append("\n")
            // The total covers every project, so it matches the sum of all bars.
            sum += value
            i++
        }
        dataset.setGradientColor(
            intArrayOf(gradientStartColor, gradientEndColor),
            floatArrayOf(0f, 1f)
        )
        tv_projects.text = projectsIndex
        tv_project_hours.text = sum.spentHours()
        chart_projects.apply {
            reset()
            addData(dataset)
            setBarSpacing(Tools.fromDpToPx(INTERNAL_SPACING))
            setBorderSpacing(0)
            setXAxis(false)
            setYAxis(false)
            // Unlike the work chart, the letter labels are drawn under the bars so they can be
            // matched to the legend, and the value axis labels stay hidden.
            setXLabels(AxisRenderer.LabelPosition.OUTSIDE)
            setYLabels(AxisRenderer.LabelPosition.NONE)
            setLabelsColor(requireActivity().colorAttr(R.attr.textSecondaryColor))
            notifyDataUpdate()
        }
    }

    companion object {
        /**
         * The spacing between bars is 4 dp, converted to pixels when it is applied to both charts.
         */
        private const val INTERNAL_SPACING = 4f

        @JvmStatic
        fun newInstance() = ProfileFragment()
    }
}
