/*
 * Shows one user's or project's time entries as a paged, sectioned list that
 * LastTimeEntryPresenter fills by calling back through ITimeEntry. The presenter reads its query
 * from userId(), projectId() and isEditable(), which return the Intent extras written by
 * createIntent. The first page goes through showTimeReport, which replaces the rows and the
 * section totals. Later pages go through showTimeReportLoadMore, which appends to both.
 * Swipe-to-refresh, load-more and the retry button forward to the presenter. Edits and deletes end
 * in a widget update and a snackbar, and a successful edit also reloads the list.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvetia.redmine.R
import com.welvetia.redmine.app.App
import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.welvetia.redmine.domain.mapper.TimeReportUtils
import com.welvetia.redmine.domain.vo.TimeReportSection
import com.welvetia.redmine.other.Utils
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.LastTimeEntryPresenter
import com.welvetia.redmine.view.adapter.TimeReportActionsAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.RedmineLoadMoreView
import com.welvetia.redmine.view.dialog.SpentTimeDialog

class TimeEntriesActivity : BaseActivity(), LastTimeEntryPresenter.ITimeEntry, SwipeRefreshLayout.OnRefreshListener,
        OnLoadMoreListener {

    /**
     * Holds TimeReportSection rows plus the sectionTime map of totals per section, and both must
     * be kept in step whenever data is replaced or appended.
     */
    var adapter = TimeReportActionsAdapter(ArrayList<TimeReportSection>())

    private val presenter = LastTimeEntryPresenter(this)
    /**
     * Replaced by a fresh instance for every page, so each convert call sees only that page's
     * entries.
     */
    private var mReportUtils: TimeReportUtils? = TimeReportUtils()

    override val layoutId = R.layout.activity_project_selected

    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)

        initToolbar()
        initRecyclerView()

        // The list, adapter and listeners are set up before the presenter starts, so any callback
        // it makes finds the adapter attached to the RecyclerView.
        presenter.onCreate(savedInstanceState)
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun noInternetConnection() {
        val emptyView = EmptyViewsHelper.getEmptyView(this, R.drawable.ic_empty_no_internet, getString(R.string.empty_no_internet_title), getString(R.string.empty_no_internet_description))
        // The retry button repeats the first-page load instead of load-more, so the list starts
        // over once the connection is back.
        emptyView.findViewById<Button>(R.id.refresh).setOnClickListener {
            presenter.onRefresh()
        }
        adapter.setEmptyView(emptyView)
    }

    override fun errorNotFound() {
        // With no rows shown, a full empty view replaces the list; with rows already shown, a
        // toast reports the error and keeps them visible.
        if (adapter.data.isEmpty()) {
            val emptyView = EmptyViewsHelper.getEmptyView(this, R.drawable.ic_empty_issue, getString(R.string.error_not_found), null)
            adapter.setEmptyView(emptyView)
        } else {
            toast(R.string.error_not_found)
        }
    }

    override fun showLoading() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = true
    }

    override fun hideLoading() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
    }

    override fun userId(): String? {
        return intent.getStringExtra("bundle_user_id")
    }

    override fun projectId(): String? {
        return intent.getStringExtra("bundle_project_id")
    }

    override fun isEditable(): Boolean {
        return intent.getBooleanExtra("bundle_is_editable", false)
    }

    override fun showTimeReport(entries: List<TimeEntry>) {
        mReportUtils = TimeReportUtils()
        var section = mReportUtils!!.convert(entries.toMutableList())

        // toMutableMap copies the totals into a new map, so the putAll calls made by later pages
        // add to this copy and not to the map inside TimeReportUtils.
        adapter.sectionTime = mReportUtils!!.sectionTotalTime.toMutableMap()
        // setNewInstance drops every earlier row, which makes this the path for the first load and
        // for each refresh.
        adapter.setNewInstance(section)
    }

    override fun showTimeReportLoadMore(entries: List<TimeEntry>) {
        // A fresh TimeReportUtils is built for each page; its day totals join those already shown,
        // so the headers of earlier pages keep theirs.
        mReportUtils = TimeReportUtils()
        var section = mReportUtils!!.convert(entries.toMutableList())

        adapter.sectionTime.putAll(mReportUtils!!.sectionTotalTime)
        adapter.addData(section)
        // Marks the page finished, so scrolling to the end again can fire onLoadMore for the next
        // page.
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showSuccessUpdateTime() {
        Utils.updateWidget(this)
        Utils.showMessageSnackbar(this, R.string.profile_msg_success_edit)
        // The list is reloaded because an edit can change hours and section totals, which the
        // local rows don't reflect.
        presenter.onRefresh()
    }

    override fun showSuccessDeleteTime() {
        Utils.updateWidget(this)
        // No reload here, since the delete handler already removed the row from the adapter before
        // calling the presenter.
        Utils.showMessageSnackbar(this, R.string.profile_msg_success_delete)
    }

    override fun showEmptyList() {
        val emptyView = EmptyViewsHelper.getEmptyView(this, R.drawable.ic_empty_issue, getString(R.string.error_not_found), null)
        // Unlike the no-connection view, this empty view offers no retry, because an empty result
        // is final.
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    override fun onRefresh() {
        presenter.onRefresh()
    }

    override fun showLoadMoreEndData() {
        // Ends paging, so the load-more listener stops asking the presenter for further pages.
        adapter.loadMoreModule.loadMoreEnd(false)
    }

    override fun showLoadMoreFail() {
        adapter.loadMoreModule.loadMoreFail()
    }

    override fun onLoadMore() {
        presenter.onLoadMore()
    }

    private fun initToolbar() {
        // The page title is the passed user name, falling back to the generic title when the extra
        // is absent.
        setPageTitle(intent.getStringExtra("bundle_user") ?: getString(R.string.activity_time_entries))
    }

    private fun initRecyclerView() {
        // The flag is copied once at setup, and the adapter uses it to decide how editable rows
        // are drawn.
        adapter.isEditable = isEditable()

        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(this))
        adapter.run {
            loadMoreModule.setOnLoadMoreListener(this@TimeEntriesActivity)
            setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn);
            loadMoreModule.loadMoreView = RedmineLoadMoreView()
        }
        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)

        adapter.setOnItemLongClickListener{_:BaseQuickAdapter<*, *>,_:View,position: Int ->
            if (isEditable()) {
                val item = adapter.getItem(position) as TimeReportSection
                val timeEntry = item.timeEntry

                SpentTimeDialog(this@TimeEntriesActivity,
                        timeEntry?.issue?.idIssue,
                        timeEntry?.project?.id.toString(),
                        timeEntry?.hoursFormatted,
                        timeEntry
                ) {
                    showSuccessUpdateTime()
                }.show()

                App.instance.trackEvent("spent time", "edit_from_activity", "Click")
            }
            // The long click is consumed only when the edit dialog opened.
            isEditable()
        }

        adapter.setOnItemChildClickListener{_: BaseQuickAdapter<*, *>, view: View, position: Int ->
            val item = adapter.getItem(position) as TimeReportSection
            when (view.id) {
                R.id.btn_action_delete -> {
                    // Only rows that carry an entry id are deleted, and the row is removed from
                    // the adapter first so it disappears before the server call answers.
                    if (item.timeEntry?.id != null) {
                        adapter.remove(item)
                        presenter.deleteTimeEntry(item.timeEntry?.id.toString())
                        App.instance.trackEvent("spent time", "edit_from_activity", "Click")
                    }
                }
            }
        }

        adapter.setOnItemClickListener{ _: BaseQuickAdapter<*, *>, _: View, position: Int ->
            val item = adapter.getItem(position) as TimeReportSection
            // Opens the entry's issue, passing its id even when the entry or issue is null.
            IssueDetailActivity.start(this, item.timeEntry?.issue?.id, null)
        }

        // init swipe layout
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener(this)
    }

    companion object {

        @JvmStatic
        fun start(context: Context, userId: String?, projectId: String? = null, isEditable: Boolean = false, userName: String? = null) {
            context.startActivity(
                    createIntent(context, userId, projectId, isEditable, userName))
        }

        @JvmStatic
        fun createIntent(context: Context, userId: String?, projectId: String? = null, isEditable: Boolean = false, userName: String? = null): Intent {
            // The extra keys set here must match the ones read by userId(), projectId(),
            // isEditable() and initToolbar, or those getters return null or false.
            val intent = Intent(context, TimeEntriesActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("bundle_user_id", userId)
            intent.putExtra("bundle_user", userName)
            intent.putExtra("bundle_project_id", projectId)
            intent.putExtra("bundle_is_editable", isEditable)
            return intent
        }
    }
}
