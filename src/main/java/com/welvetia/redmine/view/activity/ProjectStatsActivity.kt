/*
 * Shows a project's members and three hour totals as plain multi-line text. setUI requests data at
 * once and again on every swipe. The presenter reads the project id, the project name and a date
 * range, which is null at both ends on this screen. It calls back showProjectTeam and the
 * show*Stats methods, or showEmptyStats to clear all three totals.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.memberships.Membership
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.other.extensions.spentHours
import com.welvetia.redmine.presenter.ProjectStatsPresenter

/**
 * A project's team and its logged hours by member, by activity and by day.
 */
class ProjectStatsActivity : BaseActivity(), ProjectStatsPresenter.IProjectStatistic, SwipeRefreshLayout.OnRefreshListener {

    override val layoutId: Int = R.layout.activity_project_stats

    override val isHomeAsUpEnabled: Boolean = true

    private val presenter = ProjectStatsPresenter(this)

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        // The title is the project name from the intent, or a generic title when none was passed.
        setPageTitle(projectName() ?: getString(R.string.project_stats_title))
        swipeLayout().setOnRefreshListener(this)
        // No saved state is used; each creation reloads the data.
        presenter.onRefreshData()
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    private fun swipeLayout() = findViewById<SwipeRefreshLayout>(R.id.swipe_layout)

    override fun projectId(): String? = intent.getStringExtra("bundle_project_id")

    override fun projectName(): String? = intent.getStringExtra("bundle_project_name")

    override fun fromDate(): String? = null

    override fun toDate(): String? = null

    override fun showProjectTeam(team: List<Membership>?) {
        findViewById<TextView>(R.id.tv_team).text =
            team.orEmpty().mapNotNull { it.user?.name ?: it.group?.name }.joinToString("\n")
    }

    // The presenter hands on only the totals below.
    override fun showStatsList(list: List<TimeEntry>?) {
    }

    override fun showUsersStatsTime(map: MutableMap<String, Double>) = showHours(R.id.tv_users_time, map)

    override fun showActivityStats(map: Map<String, Double>) = showHours(R.id.tv_activities_time, map)

    override fun showTimeDayStats(map: MutableMap<String, Double>) = showHours(R.id.tv_days_time, map)

    private fun showHours(viewId: Int, map: Map<String, Double>) {
        // Writes one line per entry in the map's iteration order, with hours formatted by
        // spentHours. For example, {"Dev": 2.5} gives the single line "Dev: " followed by the
        // formatted 2.5.
        findViewById<TextView>(viewId).text = map.entries.joinToString("\n") { "${it.key}: ${it.value.spentHours()}" }
    }

    override fun showEmptyStats() {
        // Empty maps produce empty strings, which clears all three totals.
        showHours(R.id.tv_users_time, emptyMap())
        showHours(R.id.tv_activities_time, emptyMap())
        showHours(R.id.tv_days_time, emptyMap())
    }

    override fun showLoading() {
        swipeLayout().isRefreshing = true
    }

    override fun hideLoading() {
        swipeLayout().isRefreshing = false
    }

    override fun onRefresh() {
        presenter.onRefreshData()
    }

    companion object {
        @JvmStatic
        fun start(context: Context, projectId: String?, projectName: String?) {
            context.startActivity(Intent(context, ProjectStatsActivity::class.java)
                .putExtra("bundle_project_id", projectId)
                .putExtra("bundle_project_name", projectName))
        }
    }
}
