/*
 * Shows the favourite issues as a sectioned list with pull-to-refresh, paging and swipe-to-remove.
 * FavoriteIssuePresenter drives the data: setUI builds the list first and then calls
 * presenter.onCreate, after which the presenter pushes full lists, further pages, end of data,
 * load failures or the empty state through the IFavoriteIssue callbacks. A swiped row hands its
 * position to presenter.removeItem. When leaving, isUpdate decides whether RESULT_OK goes back to
 * the caller.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.listener.OnItemSwipeListener
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.vo.IssueSection
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.drawSwipeIcon
import com.welvetia.redmine.presenter.FavoriteIssuePresenter
import com.welvetia.redmine.view.adapter.issue.IssuesSectionAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import kotlin.jvm.JvmStatic

class FavoriteIssuesActivity : BaseActivity(), FavoriteIssuePresenter.IFavoriteIssue,
                               SwipeRefreshLayout.OnRefreshListener
{

    companion object
    {

        @JvmStatic
        fun start(context: Context)
        {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun createIntent(context: Context): Intent
        {
            return Intent(
                context,
                FavoriteIssuesActivity::class.java
            ).apply {
                action = Intent.ACTION_VIEW
            }
        }
    }

    // When true, back returns RESULT_OK with an empty Intent and finishes instead of the default
    // back handling.
    private var isUpdate = false

    private val presenter =
        FavoriteIssuePresenter(
            this
        )

    private val adapter =
        IssuesSectionAdapter()

    override val layoutId = R.layout.activity_search

    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?)
    {
        super.setUI(savedInstanceState)

        setPageTitle(R.string.issue_favorite)

        initRecyclerView()

        // Called after initRecyclerView, so the adapter, colours and swipe setup are in place
        // before the presenter delivers data.
        presenter.onCreate(savedInstanceState)
    }

    override fun onRefresh()
    {
        presenter.onRefreshData()
    }

    override fun showLoading()
    {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            .isRefreshing = true
    }

    override fun hideLoading()
    {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            .isRefreshing = false
    }

    override fun showIssuesList(issues: List<IssueSection>)
    {
        // Replaces the whole list; appended pages go through showIssuesLoadMore instead.
        adapter.setNewInstance(issues.toMutableList())
    }

    override fun showIssuesLoadMore(list: List<IssueSection>)
    {
        adapter.addData(list)
        // Marks the current page done so the load-more module may ask for the next one;
        // loadMoreEnd in showLoadMoreEndData stops further requests.
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showLoadMoreEndData()
    {
        adapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun showEmptyList()
    {
        // Clears old rows first, since the adapter shows its empty view only when it holds no
        // data.
        adapter.setNewInstance(ArrayList())

        val view =
            EmptyViewsHelper.getEmptyView(
                this,
                R.drawable.ic_empty_issue,
                getString(R.string.empty_issue_title),
                getString(R.string.empty_issue_description)
            )

        // The empty view's refresh button is hidden; the swipe-to-refresh gesture still reloads.
        view.findViewById<Button>(R.id.refresh)
            .visibility = View.GONE

        adapter.setEmptyView(view)
    }

    override fun showLoadMoreFail()
    {
        adapter.loadMoreModule.loadMoreFail()
    }

    override fun onBackPressed()
    {
        if (isUpdate)
        {
            setResult(
                Activity.RESULT_OK,
                Intent()
            )
            finish()
        }
        else
        {
            super.onBackPressed()
        }
    }

    /**
     * Initialize recycler view and all listeners
     */
    private fun initRecyclerView()
    {
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            .setOnRefreshListener(this)

        // Copies the priority colour map into a mutable map for the adapter before any row is
        // bound.
        adapter.colorsPriority = IssuePriorityManager.getColorMap().toMutableMap()

        findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = this@FavoriteIssuesActivity.adapter

            addDivider()

            layoutManager = LinearLayoutManager(this@FavoriteIssuesActivity)
        }

        // Every item is cast to IssueSection; when its issue is null, a null id and subject are
        // passed to IssueDetailActivity.
        adapter.setOnItemClickListener { _, _, position ->

            val issue =
                (adapter.getItem(position) as IssueSection).issue

            IssueDetailActivity.start(
                this,
                issue?.idIssue,
                issue?.subject
            )
        }

        val swipeListener: OnItemSwipeListener = object : OnItemSwipeListener
        {
            // Holds -1 until a swipe starts; onItemSwiped removes the position recorded at swipe
            // start, not its own pos argument.
            var swipePosition = -1

            override fun onItemSwipeStart(viewHolder: RecyclerView.ViewHolder, pos: Int)
            {
                swipePosition = pos
            }

            override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder, pos: Int)
            {
                presenter.removeItem(swipePosition)
            }

            override fun onItemSwipeMoving(
                canvas: Canvas,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                isCurrentlyActive: Boolean
            )
            {
                val itemView = viewHolder.itemView

                // Draws the favourite icon over the row being swiped, passing black and the red
                // tag colour as its two colours.
                canvas.drawSwipeIcon(
                    R.drawable.ic_favorite_inline,
                    android.R.color.black,
                    R.color.color_tag_red,
                    itemView
                )
            }

            override fun clearView(viewHolder: RecyclerView.ViewHolder, pos: Int)
            {

            }
        }

        // Only swipes toward the END edge remove a row, and dragging to reorder is switched off.
        adapter.draggableModule.itemTouchHelperCallback.setSwipeMoveFlags(ItemTouchHelper.END)
        adapter.draggableModule.isSwipeEnabled = true
        adapter.draggableModule.isDragEnabled = false
        adapter.draggableModule.setOnItemSwipeListener(swipeListener)
    }
}
