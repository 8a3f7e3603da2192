/*
 * Shows logged time for either the current or the previous month as three bar charts and a text
 * summary, with the period chosen by the integer passed to newInstance. StatisticsPresenter drives
 * it through the IStats callbacks: it reads the period from fromDate and toDate, toggles the swipe
 * spinner, and hands over hour maps keyed by weekday, by issue and by project. Each chart method
 * draws its chart, fills its detail TextViews and writes its own values into the placeholder
 * tokens of the shared summaryStats template. Only showIssueChartData puts that template on
 * screen. onRefresh reloads the untouched template before asking the presenter for fresh data.
 */
package com.welvetia.redmine.view.fragment

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.db.chart.animation.Animation
import com.db.chart.model.Bar
import com.db.chart.model.BarSet
import com.db.chart.model.ChartSet
import com.db.chart.renderer.AxisRenderer
import com.db.chart.tooltip.Tooltip
import com.db.chart.util.Tools
import com.db.chart.view.BarChartView
import com.db.chart.view.HorizontalBarChartView
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.other.MapUtil
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.colorAttr
import com.welvetia.redmine.other.extensions.spentHours
import com.welvetia.redmine.other.extensions.string
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.StatisticsPresenter
import com.welvetia.redmine.view.activity.IssueDetailActivity

import java.text.DateFormatSymbols
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Implements the presenter's view contract and the swipe listener, so a pull-down on swipe_layout
 * calls onRefresh.
 */
class StatisticsFragment : BaseFragment(), StatisticsPresenter.IStats, SwipeRefreshLayout.OnRefreshListener {
    
    companion object {
        private const val STATISTICS_TYPE = "stats_type"

        @JvmField
        var TYPE_CURRENT_MONTH = 0
        @JvmField
        var TYPE_PREVIOUS_MONTH = 1

        /**
         * Stores the period type in the arguments bundle under STATISTICS_TYPE, where setUI reads
         * it back. Pass TYPE_CURRENT_MONTH or TYPE_PREVIOUS_MONTH, because fromDate and toDate
         * have no date range for any other value.
         */
        @JvmStatic
        fun newInstance(type: Int): StatisticsFragment {
            val fragment = StatisticsFragment()
            val bundle = Bundle()
            bundle.putInt(STATISTICS_TYPE, type)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Upper bound on how many issues get a bar in the issue chart. The issue count in the summary
     * still covers every issue.
     */
    private var TOP_HARD_ISSUES = 8
    /**
     * Summary template whose underscore tokens are overwritten by the chart methods. It is loaded
     * from resources in setUI and again in onRefresh.
     */
    private lateinit var summaryStats: String
    /**
     * Created with this fragment as its view before any view exists; setUI, onRefresh and onStop
     * forward the lifecycle to it.
     */
    private var presenter = StatisticsPresenter(this)
    private var mTypePeriod: Int = TYPE_PREVIOUS_MONTH

    override val layoutId: Int = R.layout.fragment_stats

    override fun setUI(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tv_month).setText(R.string.stats_time_projects)
        summaryStats = getString(R.string.stats_summary_description)
        // A missing argument falls back to 0, which is TYPE_CURRENT_MONTH, and this overrides the
        // field's previous-month default. It is read before presenter.onCreate, so any date query
        // made from there sees the chosen period.
        mTypePeriod = arguments?.getInt(STATISTICS_TYPE, 0) ?: 0
        presenter.onCreate(savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener(this)
    }

    override fun showLoading() {
        // showLoading and hideLoading only toggle the spinner of the same SwipeRefreshLayout that
        // triggers onRefresh.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = true
    }

    override fun hideLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
    }

    override fun showEmptyTimeReport() {
        toast(R.string.error_no_found_info_hours)
    }

    override fun fromDate(): String {
        return when (mTypePeriod) {
            // Takes element 1 of the two-element period array from Utils, while toDate takes
            // element 0 of the same array.
            TYPE_CURRENT_MONTH -> Utils.getDatePeriodCurrentMoth()[1]
            TYPE_PREVIOUS_MONTH -> Utils.getDatePeriodPreviewMoth()[1]
            else -> ""
        }
    }

    override fun toDate(): String {
        return when (mTypePeriod) {
            TYPE_CURRENT_MONTH -> Utils.getDatePeriodCurrentMoth()[0]
            TYPE_PREVIOUS_MONTH -> Utils.getDatePeriodPreviewMoth()[0]
            else -> ""
        }
    }

    override fun showIssueChartData(data: Map<Int, Float>) {
        initIssueChart(data)
        requireView().findViewById<LinearLayout>(R.id.ll_content).alpha = 1f
        // The summary view is written only here. Tokens from initWorkChart and initProjectsChart
        // therefore appear only if their data arrived before the issue data; later replacements
        // change summaryStats but not this TextView.
        requireView().findViewById<TextView>(R.id.tv_summary).text = summaryStats
    }

    /**
     * Per-entry lists are not displayed on this screen.
     */
    override fun showTimeReport(entries: List<TimeEntry>) {}

    override fun showProductiveDayChartData(data: Map<String, Float>) {
        initWorkChart(data)
    }

    override fun showCurrentMonthChartData(data: Map<String, Float>) {
        initProjectsChart(data)
    }

    private fun initWorkChart(stats: Map<String, Float>) {
        val mTooltip = Tooltip(activity)
        val gradientStart = requireActivity().colorAttr(R.attr.chartGradientStart)
        val gradientEnd = requireActivity().colorAttr(R.attr.chartGradientEnd)

        mTooltip.setBackgroundColor(Color.parseColor("#f39c12"))

        val locale = Utils.getCurrentLocale(requireContext())
        val dfs = DateFormatSymbols(locale)
        val weekdays: Array<String> = dfs.weekdays
        val shortWeekdays: Array<String> = dfs.shortWeekdays

        val barSet = BarSet()
        var productiveDay = ""
        var maxSpent = 0f

        // weekdays are indexed from 1 (Sunday); index 1 is skipped
        for (i in weekdays.size - 1 downTo 2) {
            // DateFormatSymbols gives an eight-slot array with slot 0 empty, so the loop walks
            // from Saturday (7) down to Monday (2) and adds bars in that order. The stats keys
            // must match the full localized weekday names.
            val weekDay = weekdays[i]
            if (stats.containsKey(weekDay)) {
                val shortDay = shortWeekdays[i]
                val spent = stats[weekDay]

                val bar = Bar(shortDay, spent ?: 0f)
                bar.color = Color.parseColor("#00e676")
                barSet.addBar(bar)

                // The strict comparison keeps the first maximum met. With Friday and Monday both
                // at 6 hours, Friday wins because the loop reaches it first; if no day has more
                // than zero hours, productiveDay stays empty.
                if ((stats[weekDay] ?: 0f) > maxSpent) {
                    maxSpent = stats[weekDay] ?: 0f
                    productiveDay = weekDay
                }
            } else {
                // add empty data.
                val shortDay = shortWeekdays[i]
                // Days without entries still get a zero-height bar, so the chart always has one
                // column for each of the six days visited.
                val bar = Bar(shortDay, 0f)
                bar.color = Color.parseColor("#00e676")
                barSet.addBar(bar)
            }
        }
        barSet.setGradientColor(intArrayOf(gradientStart, gradientEnd), floatArrayOf(0f, 1f))

        requireView().findViewById<HorizontalBarChartView>(R.id.chart_work).apply {
            reset()
            addData(barSet)
            setBarSpacing(Tools.fromDpToPx(4f))
            setBorderSpacing(0)
            setXAxis(false)
            setYAxis(false)
            setXLabels(AxisRenderer.LabelPosition.NONE)
            setLabelsColor(requireActivity().colorAttr(R.attr.textSecondaryColor))
            notifyDataUpdate()
            show(Animation())
        }
        requireView().findViewById<TextView>(R.id.tv_best_hours).text = maxSpent.spentHours()
        // Each chart method replaces only its own tokens; onRefresh restores the template before
        // reloading, so every refresh fills the tokens again.
        summaryStats = summaryStats.replace("_total#day_", productiveDay)
        requireView().findViewById<TextView>(R.id.tv_best_work_day).text = productiveDay
    }

    private fun initIssueChart(stats: Map<Int, Float>) {
        val gradientStart = requireActivity().colorAttr(R.attr.chartGradientStart)
        val gradientEnd = requireActivity().colorAttr(R.attr.chartGradientEnd)
        val barSet = BarSet()

        val sortedIssues = MapUtil.sortByComparator1(stats, false)

        var longTimeIssue = ""
        var mostHardIssue = ""
        var maxSpent = 0f
        var minSpent = 0f
        
        // chunked followed by firstOrNull keeps the first eight sorted entries, or all of them
        // when the map is smaller; an empty map yields null and no bars. Labels take the form #id,
        // which the click listener below relies on.
        sortedIssues.entries.chunked(TOP_HARD_ISSUES).firstOrNull()?.forEach {
            val bar = Bar("#${it.key}", it.value ?: 0f)
            bar.color = Color.parseColor("#00e676")
            barSet.addBar(bar)
        }
        
        // Sorted from most to fewest hours: the last entry feeds the min fields and the first feeds
        // the max fields; with an empty map both stay "" and 0.
        val minSpentEntry = sortedIssues.entries.lastOrNull()
        if (minSpentEntry != null) {
            mostHardIssue = "#${minSpentEntry?.key}"
            minSpent = sortedIssues[minSpentEntry.key] ?: 0f
        }

        sortedIssues.let {
            it.entries.firstOrNull()?.apply {
                val maxSpentEntry = it.entries.firstOrNull()
                if (maxSpentEntry != null) {
                    longTimeIssue = "#${maxSpentEntry?.key}"
                    maxSpent = sortedIssues[maxSpentEntry.key] ?: 0f
                }
            }
        }
        
        barSet.setGradientColor(intArrayOf(gradientStart, gradientEnd), floatArrayOf(0f, 1f))
        
        // With no issues the chart is not reset, so it keeps whatever it drew before.
        if (barSet.entries?.isNotEmpty() == true) {
            requireView().findViewById<HorizontalBarChartView>(R.id.chart_issues).apply {
                reset()
                addData(barSet)
                setBarSpacing(Tools.fromDpToPx(4f))
                setBorderSpacing(0)
                setXAxis(false)
                setYAxis(false)
                setLabelsColor(requireActivity().colorAttr(R.attr.textSecondaryColor))
                setXLabels(AxisRenderer.LabelPosition.NONE)
                notifyDataUpdate()
                show(Animation())
            }
        }

        requireView().findViewById<TextView>(R.id.tv_hard_issue_hours_max).text = maxSpent.spentHours()
        requireView().findViewById<TextView>(R.id.tv_hard_max_issue).text = longTimeIssue

        requireView().findViewById<TextView>(R.id.tv_hard_issue_hours_min).text = minSpent.spentHours()
        requireView().findViewById<TextView>(R.id.tv_hard_min_issue).text = mostHardIssue

        // The count uses the full map, so 12 issues show as 12 here even though only 8 bars are
        // drawn.
        summaryStats = summaryStats.replace("_total#issue_", stats.size.toString())
        summaryStats = summaryStats.replace("_max#issue_", longTimeIssue)
        summaryStats = summaryStats.replace("_max#issue#time_", maxSpent.spentHours())

        summaryStats = summaryStats.replace("_min#issue_", mostHardIssue)
        summaryStats = summaryStats.replace("_min#issue#time_", minSpent.spentHours())

        // Looks up the tapped bar in the chart's first data set and strips the # from its label to
        // get the issue id, so tapping "#1234" opens IssueDetailActivity with "1234".
        requireView().findViewById<HorizontalBarChartView>(R.id.chart_issues).setOnEntryClickListener { _, entryIndex, _ ->
            val currentSet = requireView().findViewById<HorizontalBarChartView>(R.id.chart_issues).data[0] as ChartSet
            val entry = currentSet.getEntry(entryIndex)
            val label = entry.label

            IssueDetailActivity.start(requireActivity(), label.replace("#", ""), null)
        }
    }

    private fun initProjectsChart(stats: Map<String, Float>) {
        val gradientStart = requireActivity().colorAttr(R.attr.chartGradientStart)
        val gradientEnd = requireActivity().colorAttr(R.attr.chartGradientEnd)
        val barSet = BarSet()

        var iteratorIndex = 0
        val f: NumberFormat = DecimalFormat("#0.00")
        val charArray = ("abcdefghijklmnopqrstuvwxyz").toCharArray()
        var listTopProjects = ""
        var longTimeProject = ""
        var totalTime = 0.0f
        var maxTime = 0.0f
        // This is a different helper from the issue chart's sortByComparator1; the code below
        // treats its first entry as the project with the most hours.
        val sortedProjects = MapUtil.sortByComparator(stats, false)


        sortedProjects.entries.forEach {
            // Labels cycle through the alphabet and append a pass number after each full pass:
            // index 0 is a, 25 is z, 26 is a1, 27 is b1 and 52 is a2.
            val label = "${charArray[iteratorIndex % charArray.size]}" +
                    if (iteratorIndex >= charArray.size) "${iteratorIndex / charArray.size}" else ""
            // Builds one line per project with its label, name and hours, in the same order and
            // with the same label as its bar, so the text serves as the chart's legend.
            listTopProjects += "$label) ${it.key} - ${it.value.spentHours()} ${string(R.string.profile_hour)}\n"
            val bar = Bar(label, it.value)
            bar.color = Color.parseColor("#00e676")
            barSet.addBar(bar)

            totalTime += it.value
            iteratorIndex ++
        }

        // Only the first entry is read. On an empty map, longTimeProject stays empty and maxTime
        // stays 0.
        sortedProjects.let {
            it.entries.firstOrNull()?.apply {
                longTimeProject = it.entries?.firstOrNull()?.key ?: ""
                val maxValueEntry = it.entries?.firstOrNull()
                if (maxValueEntry != null) {
                    maxTime = it.entries?.firstOrNull()?.value ?: 0.0f
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tv_projects).apply {
            text = listTopProjects
        }
        requireView().findViewById<TextView>(R.id.tv_project_hours).apply {
            text = totalTime.spentHours()
        }

        barSet.setGradientColor(intArrayOf(gradientStart, gradientEnd), floatArrayOf(0f, 1f))

        requireView().findViewById<BarChartView>(R.id.chart_projects).apply {
            reset()
            addData(barSet)
            setBarSpacing(Tools.fromDpToPx(4f))
            setBorderSpacing(0)
            setXAxis(false)
            setYAxis(false)
            setXLabels(AxisRenderer.LabelPosition.OUTSIDE)
            setYLabels(AxisRenderer.LabelPosition.NONE)
            setLabelsColor(requireActivity().colorAttr(R.attr.textSecondaryColor))
            notifyDataUpdate()
            show(Animation())
        }
        
        summaryStats = summaryStats.replace("_total#time_", totalTime.spentHours())
        summaryStats = summaryStats.replace("_total#project_", sortedProjects.size.toString())
        summaryStats = summaryStats.replace("_max#project_", longTimeProject)
        // The other times go through spentHours, but the maximum uses the #0.00 pattern, so 7.5
        // becomes 7.50 with the default locale's decimal separator.
        summaryStats = summaryStats.replace("_max#project#time_", f.format(maxTime.toDouble()))
    }

    override fun onRefresh() {
        // Each replacement consumes its token, so without this reset a refresh would find nothing
        // to fill and the summary would keep the old values.
        summaryStats = getString(R.string.stats_summary_description)
        presenter.onRefresh()
    }

    override fun onStop() {
        // Lets the presenter stop its work before the fragment itself stops.
        presenter.onStop()
        super.onStop()
    }
}
