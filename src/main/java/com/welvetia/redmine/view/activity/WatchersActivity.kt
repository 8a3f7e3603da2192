/*
 * Works in two modes chosen by an intent flag. In normal mode showWatchers lists the issue's
 * watchers, all ticked. Tapping a row flips its tick and then passes the new state to the
 * presenter, and an error callback puts the tick back by user id. In selected mode showMemberships
 * lists members, ticking those whose user id is in the passed id list. The confirm menu item
 * returns the ticked rows' ids and names, so the adapter's data is the only selection state.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.Watcher
import com.welvetia.redmine.domain.dto.memberships.Membership
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.WatcherPresenter
import com.welvetia.redmine.view.adapter.MembershipsSelectAdapter
import kotlinx.android.synthetic.main.activity_watchers.*

/**
 * Watchers of an issue (a tap removes or adds one at once on the server), or, in selected mode, the
 * project's members to pick watchers from; confirm returns the picked ids and names.
 */
class WatchersActivity : BaseActivity(), WatcherPresenter.IWatcher, SwipeRefreshLayout.OnRefreshListener {

    private val presenter = WatcherPresenter(this)
    private val adapter = MembershipsSelectAdapter()

    override val layoutId: Int = R.layout.activity_watchers

    override val isHomeAsUpEnabled: Boolean = true

    override fun setUI(savedInstanceState: Bundle?) {
        setPageTitle(R.string.watchers_title)
        swipe_layout.setOnRefreshListener(this)
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val membership = adapter.getItem(position)
            // The row flips before the presenter acts; the showError callbacks undo it through
            // revert.
            membership.isSelected = !membership.isSelected
            adapter.notifyItemChanged(position)
            // Passes the new tick state together with the row.
            presenter.switch(membership.isSelected, membership)
        }
        presenter.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The confirm item exists only in selected mode, so the result path below runs only there.
        if (isSelectedMode()) menuInflater.inflate(R.menu.activity_select_member, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_confirm) {
            presenter.confirm()
            // Keeps the ticked rows in adapter order.
            val picked = adapter.data.filter { it.isSelected }
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("bundle_ids", picked.map { it.user?.id.toString() }.toTypedArray())
                .putExtra("bundle_names", picked.map { it.user?.name.toString() }.toTypedArray()))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRefresh() = presenter.onRefresh()

    override fun issueId(): String? = intent.getStringExtra("bundle_issue_id")

    override fun projectId(): String? = intent.getStringExtra("bundle_project_id")

    // An absent list gives an empty one, so no member starts ticked.
    override fun watcherIds(): ArrayList<String> =
        intent.getStringArrayListExtra("bundle_ids") ?: arrayListOf()

    override fun isSelectedMode(): Boolean = intent.getBooleanExtra("bundle_is_selected_mode", false)

    override fun showMemberships(memberships: List<Membership>) {
        val ids = watcherIds()
        // Compares as strings: a user with id 12 is ticked when "12" is in the list.
        memberships.forEach { it.isSelected = it.user?.id?.toString() in ids }
        adapter.setNewInstance(memberships.toMutableList())
    }

    override fun showWatchers(watchers: List<Watcher>) {
        adapter.setNewInstance(watchers.map { watcher ->
            Membership(user = User().apply { id = watcher.id; name = watcher.name }, isSelected = true)
        }.toMutableList())
    }

    override fun showSuccessAddedWatcher(userId: String) = toast(R.string.watchers_added)

    // The add failed: the tapped row was just ticked, so it goes back to unticked.
    override fun showErrorAddedWatcher(userId: String) = revert(userId, false)

    override fun showSuccessRemoveWatcher(userId: String) = toast(R.string.watchers_removed)

    // The removal failed: the row was just unticked, so it is ticked again.
    override fun showErrorRemoveWatcher(userId: String) = revert(userId, true)

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun showEmptyList() {
        adapter.setNewInstance(mutableListOf())
    }

    /** A failed change puts the row back as it was. */
    private fun revert(userId: String, selected: Boolean) {
        val index = adapter.data.indexOfFirst { it.user?.id?.toString() == userId }
        // If no row has that user id, for example after a refresh replaced the list, nothing
        // changes.
        if (index == -1) return
        adapter.data[index].isSelected = selected
        adapter.notifyItemChanged(index)
    }

    companion object {
        /**
         * issueId and projectId may be null; ids default to an empty list and the mode to normal.
         */
        @JvmStatic
        fun createIntent(
            context: Context, issueId: String?, projectId: String?,
            ids: ArrayList<String> = arrayListOf(), isSelectedMode: Boolean = false
        ): Intent = Intent(context, WatchersActivity::class.java)
            .putExtra("bundle_issue_id", issueId)
            .putExtra("bundle_project_id", projectId)
            .putStringArrayListExtra("bundle_ids", ids)
            .putExtra("bundle_is_selected_mode", isSelectedMode)

        @JvmStatic
        fun start(context: Context, issueId: String?, projectId: String?) {
            // Opens normal mode without waiting for a result.
            context.startActivity(createIntent(context, issueId, projectId))
        }
    }
}
