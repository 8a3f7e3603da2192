/*
 * Shows a project's news page by page, using an adapter with a load-more module and a
 * swipe-to-refresh layout. The presenter drives the list: it is started in setUI, a swipe calls
 * onRefreshData and reaching the list end calls onLoadMoreData. It answers with showNews to
 * replace the list, showNewsLoadMore to append, showEmptyList, showLoadMoreFail or
 * showLoadMoreEndData. The project id comes from the launch intent and reaches the presenter
 * through projectId().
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
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.news.News
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.presenter.NewsPresenter
import com.welvetia.redmine.view.adapter.NewsAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.RedmineLoadMoreView

/**
 * A project's news, page by page; a tap opens the news text in InfoDetailActivity.
 */
class NewsActivity : BaseActivity(), NewsPresenter.INews, SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener {

    /**
     * Reuses the search screen's layout, which supplies the recycler_view and swipe_layout ids
     * looked up here.
     */
    override val layoutId: Int = R.layout.activity_search

    override val isHomeAsUpEnabled: Boolean = true

    private val presenter = NewsPresenter(this)
    /**
     * Starts empty; setNewInstance later replaces its data with the presenter's list.
     */
    private val adapter = NewsAdapter(ArrayList())

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.project_news)
        with(findViewById<RecyclerView>(R.id.recycler_view)) {
            addDivider()
            layoutManager = LinearLayoutManager(this@NewsActivity)
            adapter = this@NewsActivity.adapter
        }
        adapter.loadMoreModule.setOnLoadMoreListener(this)
        // Uses the app's own footer view for the loading, failed and end states.
        adapter.loadMoreModule.loadMoreView = RedmineLoadMoreView()
        adapter.setOnItemClickListener { _, _, position ->
            val news = adapter.getItem(position)
            // The tapped item's title and description are passed on as they are.
            InfoDetailActivity.start(this, news.title, news.description)
        }
        swipeLayout().setOnRefreshListener(this)
        presenter.onCreate(savedInstanceState)
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    private fun swipeLayout() = findViewById<SwipeRefreshLayout>(R.id.swipe_layout)

    /**
     * A missing extra gives "" instead of null; start stores a null projectId as a null extra,
     * which also ends up as "".
     */
    override fun projectId(): String = intent.getStringExtra("bundle_project_id") ?: ""

    override fun showLoading() {
        swipeLayout().isRefreshing = true
    }

    override fun hideLoading() {
        swipeLayout().isRefreshing = false
    }

    override fun showNews(items: MutableList<News>) {
        // Replaces the whole list, used for the first page and for a refresh.
        adapter.setNewInstance(items)
    }

    override fun showNewsLoadMore(items: MutableList<News>) {
        adapter.addData(items)
        // loadMoreComplete lets the next scroll to the end call onLoadMore again.
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showEmptyList() {
        // The data is cleared first so that the empty view, shown only for an empty list, appears.
        adapter.setNewInstance(ArrayList())
        val emptyView = EmptyViewsHelper.getEmptyView(this, R.drawable.ic_empty_issue,
                getString(R.string.empty_news_title), getString(R.string.empty_news_description))
        // The helper's refresh button is hidden, so refreshing is left to the swipe gesture.
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    override fun showLoadMoreFail() {
        adapter.loadMoreModule.loadMoreFail()
    }

    override fun showLoadMoreEndData() {
        // true hides the load-more footer once the last page is reached.
        adapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun onLoadMore() {
        presenter.onLoadMoreData()
    }

    override fun onRefresh() {
        presenter.onRefreshData()
    }

    companion object {
        @JvmStatic
        fun start(context: Context, projectId: String?) {
            context.startActivity(Intent(context, NewsActivity::class.java).putExtra("bundle_project_id", projectId))
        }
    }
}
