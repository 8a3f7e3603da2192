/*
 * Lists a project's wiki pages and opens WikiDetailActivity for viewing, editing or creating one.
 * The presenter loads the pages and answers through the IWiki callbacks: showLoading and
 * hideLoading drive the swipe spinner, showWikiList fills the adapter, and errorNotFound swaps in
 * an empty view. Both ways into the detail screen use PAGE_REQUEST, so a RESULT_OK coming back
 * reloads the list through the presenter.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.wiki.WikiPage
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.presenter.WikiPresenter
import com.welvetia.redmine.view.adapter.WikiAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper

/**
 * The wiki pages of a project; a tap opens a page, the menu creates one.
 */
class WikiActivity : BaseActivity(), WikiPresenter.IWiki, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The layout must contain recycler_view and swipe_layout, since setUI and swipeLayout look
     * both of them up.
     */
    override val layoutId: Int = R.layout.activity_search

    override val isHomeAsUpEnabled: Boolean = true

    private val presenter = WikiPresenter(this)
    /**
     * Starts empty and stays so until the presenter calls showWikiList or errorNotFound.
     */
    private val adapter = WikiAdapter(ArrayList())

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_wiki)
        with(findViewById<RecyclerView>(R.id.recycler_view)) {
            addDivider()
            layoutManager = LinearLayoutManager(this@WikiActivity)
            adapter = this@WikiActivity.adapter
        }
        // Passes the tapped page's title, so the detail screen opens in edit mode for that page.
        adapter.setOnItemClickListener { _, _, position ->
            startActivityForResult(WikiDetailActivity.createIntent(this, projectIdentifier(), adapter.getItem(position).title), PAGE_REQUEST)
        }
        swipeLayout().setOnRefreshListener(this)
        // Called last, after the list and the swipe listener are set up, so the first load can
        // already use them.
        presenter.onCreate(savedInstanceState)
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_wiki, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add) {
            // A null page reaches the detail screen as a missing extra, which it reads as "" and
            // treats as create mode.
            startActivityForResult(WikiDetailActivity.createIntent(this, projectIdentifier(), null), PAGE_REQUEST)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The detail screen sets RESULT_OK only after a successful create or update, so a back
        // press without saving causes no reload.
        if (requestCode == PAGE_REQUEST && resultCode == Activity.RESULT_OK) presenter.onRefresh()
    }

    private fun swipeLayout() = findViewById<SwipeRefreshLayout>(R.id.swipe_layout)

    /**
     * A missing extra gives "" rather than null.
     */
    override fun projectIdentifier(): String = intent.getStringExtra("bundle_project_id") ?: ""

    override fun showLoading() {
        swipeLayout().isRefreshing = true
    }

    override fun hideLoading() {
        swipeLayout().isRefreshing = false
    }

    override fun showWikiList(data: List<WikiPage>) {
        adapter.setNewInstance(data.toMutableList())
    }

    override fun errorNotFound() {
        // The list is cleared first so the empty view shows in place of any stale rows.
        adapter.setNewInstance(ArrayList())
        val emptyView = EmptyViewsHelper.getEmptyView(this, R.drawable.ic_empty_issue,
                getString(R.string.activity_wiki), getString(R.string.error_not_found))
        // The refresh button is hidden here, which leaves the swipe gesture as the only way to
        // retry.
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    override fun onRefresh() {
        presenter.onRefresh()
    }

    companion object {
        /**
         * Shared by the tap and the add-menu launches and checked in onActivityResult.
         */
        private const val PAGE_REQUEST = 1

        @JvmStatic
        fun start(context: Context, projectIdentifier: String?) {
            context.startActivity(Intent(context, WikiActivity::class.java).putExtra("bundle_project_id", projectIdentifier))
        }
    }
}
