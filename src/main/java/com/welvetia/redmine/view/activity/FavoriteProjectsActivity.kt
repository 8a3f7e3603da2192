/*
 * Shows the user's favorited projects in a pull-to-refresh list, with ProjectsPresenter doing the
 * loading. The presenter reads getFilterItems and reports back through the IProjects callbacks,
 * which fill or replace the adapter's data or its empty view. presenter.onCreate runs only after
 * initRecyclerView, so the list and its listeners are ready before any callback arrives. Tapping a
 * row opens ProjectDetailActivity, and rows can be swiped toward the end edge with a favorite icon
 * drawn behind them.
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

import com.chad.library.adapter.base.listener.OnItemSwipeListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.drawSwipeIcon
import com.welvetia.redmine.presenter.ProjectsPresenter
import com.welvetia.redmine.view.adapter.FavoriteProjectsAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import kotlinx.android.synthetic.main.activity_search.*

class FavoriteProjectsActivity : BaseActivity(), ProjectsPresenter.IProjects, OnLoadMoreListener {

    private var isUpdate = false
    private val presenter = ProjectsPresenter(this)
    private val adapter = FavoriteProjectsAdapter(ArrayList())
    override val layoutId = R.layout.activity_search
    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.issue_favorite)
        initRecyclerView()
        presenter.onCreate(savedInstanceState)
    }

    // When isUpdate is true, the caller gets RESULT_OK with an empty Intent instead of the default
    // back handling.
    override fun onBackPressed() {
        when {
            isUpdate -> {
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
            else -> super.onBackPressed()
        }
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }
    // This screen's only filter is the pair favorited to "1", and the presenter reads it through
    // the IProjects interface.
    override fun getFilterItems(): List<Pair<String, String>> {
        return arrayListOf("favorited" to "1")
    }
    override fun showProjects(projects: List<Project>) {
        // The adapter gets a new mutable copy of the list and replaces its old data rather than
        // appending to it.
        adapter.setNewInstance(projects.toMutableList())
    }

    override fun showEmptyList() {
        val empty = EmptyViewsHelper.getEmptyView(this,
            R.drawable.ic_empty_projects,
            getString(R.string.empty_projects_title),
            getString(R.string.empty_projects_description))
        // The refresh button on the empty view is hidden, so pulling swipe_layout down is the only
        // way to reload.
        empty.findViewById<Button>(R.id.refresh).visibility = View.GONE
        adapter.setEmptyView(empty)
    }

    // This replaces the whole list like showProjects does, then marks the load-more round complete
    // so a later scroll can fire onLoadMore again.
    override fun showProjectsLoadMore(projects: List<Project>) {
        adapter.setNewInstance(projects.toMutableList())
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showLoadMoreEndData() {
        adapter.loadMoreModule.loadMoreEnd()
    }

    override fun showLoadMoreFail() {
        adapter.loadMoreModule.loadMoreFail()
    }

    override fun onLoadMore() {
        presenter.onLoadMoreData()
    }

    override fun onStop() {
        // The presenter is stopped before super.onStop.
        presenter.onStop()
        super.onStop()
    }

    private fun initRecyclerView() {
        swipe_layout.setOnRefreshListener {
            presenter.onRefreshData()
        }
        with(recycler_view) {
            adapter = this@FavoriteProjectsActivity.adapter
            addDivider()
            layoutManager = LinearLayoutManager(this@FavoriteProjectsActivity)
            // The adapter's items are Projects, so the cast gives the id and name that
            // ProjectDetailActivity needs.
            this@FavoriteProjectsActivity.adapter.setOnItemClickListener { _, _, position ->
                val item = this@FavoriteProjectsActivity.adapter.getItem(position) as Project
                ProjectDetailActivity.start(this@FavoriteProjectsActivity, item.id, item.name)
            }
        }
        val onItemSwipeListener = object : OnItemSwipeListener {
            var swipePosition = -1

            override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder, pos: Int) {
            }

            override fun onItemSwipeStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
                swipePosition = pos
            }

            override fun clearView(viewHolder: RecyclerView.ViewHolder, pos: Int) {
            }

            override fun onItemSwipeMoving(canvas: Canvas,
                                           viewHolder: RecyclerView.ViewHolder,
                                           dX: Float,
                                           dY: Float,
                                           isCurrentlyActive: Boolean) {
                val view = viewHolder.itemView
                // This runs on every movement frame of a swipe and draws the favorite icon on the
                // canvas behind the row's itemView.
                canvas.drawSwipeIcon(R.drawable.ic_favorite_inline,
                    android.R.color.black,
                    R.color.color_tag_red,
                    view)
            }
        }
        with(adapter.draggableModule) {
            // END only allows swipes toward the trailing edge, which is rightward in a
            // left-to-right layout.
            itemTouchHelperCallback.setSwipeMoveFlags(ItemTouchHelper.END)
            isSwipeEnabled = true
            // With dragging off and swiping on, reordering is not possible and only the swipe
            // gesture reaches onItemSwipeListener.
            isDragEnabled = false
            setOnItemSwipeListener(onItemSwipeListener)
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, FavoriteProjectsActivity::class.java).apply {
                // ACTION_VIEW is set on an explicit Intent for this activity, and start uses the
                // same Intent.
                action = Intent.ACTION_VIEW
            }
        }
    }

}
