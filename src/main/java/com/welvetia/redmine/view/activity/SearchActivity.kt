/*
 * Shows a search screen whose query field sits inside the toolbar and whose results fill a paged
 * list. The activity is the view for SearchPresenter: the keyboard's search key and the
 * no-internet refresh button call onRefreshData, reaching the list end calls onLoadMoreData, and
 * the presenter answers through the ISearch callbacks with results, empty or error states, a hint
 * and issue clicks. The presenter reads the query through searchText and the filter strings from
 * the starting intent through filters. setUI builds the toolbar field and the adapter before
 * presenter.onCreate runs, so callbacks such as showSearchHint or showSearchResult have both views
 * ready.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.IssuePriorityManager
import com.welvetia.redmine.domain.vo.SearchEntity
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.hideKeyboard
import com.welvetia.redmine.other.extensions.onChange
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.SearchPresenter
import com.welvetia.redmine.view.adapter.search.SearchAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.welvetia.redmine.view.custom.RedmineLoadMoreView

class SearchActivity : BaseActivity(), SearchPresenter.ISearch, OnLoadMoreListener {

    companion object {
        const val PROJECTS = "projects"
        const val ISSUES = "issues"

        @JvmStatic
        fun start(context: Context, vararg filter: String) {
            context.startActivity(createIntent(context,*filter))
        }

        @JvmStatic
        fun createIntent(context: Context, vararg filter: String): Intent {
            // The vararg arrives as an Array<String> and is stored under "bundle_filters", the
            // same key filters() reads back; calling with no filters stores an empty array.
            return Intent(context, SearchActivity::class.java).apply {
                putExtra("bundle_filters", filter)
                action = Intent.ACTION_VIEW
            }
        }
    }

    override val layoutId: Int = R.layout.activity_search
    override val isHomeAsUpEnabled: Boolean
        get() = true
    var presenter = SearchPresenter(this)
    /**
     * Drives the close item's visibility in onCreateOptionsMenu; it becomes true once the query
     * has text.
     */
    private var isShowSearchIcon = false
    private var edtSearchText: EditText? = null
    /**
     * Replaced in initSearchAdapter by an adapter with priority colours and load-more wiring; this
     * first instance is never attached to the list.
     */
    private var adapter = SearchAdapter()

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        initSearchToolbar()
        initSearchAdapter()
        presenter.onCreate(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                super.onOptionsItemSelected(item)
            }
            // Clears the query and rebuilds the menu so the close item disappears.
            R.id.action_search_close -> {
                edtSearchText?.setText("")
                isShowSearchIcon = false
                invalidateOptionsMenu()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)

        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        // invalidateOptionsMenu makes the system call this again, which is how the close item
        // tracks isShowSearchIcon.
        menu.findItem(R.id.action_search_close).apply { isVisible = isShowSearchIcon }
        return true
    }


    override fun showLoading() {
        mLoaderDialog.show()
    }

    override fun hideLoading() {
        mLoaderDialog?.dismiss()
    }

    override fun showEmptyList() {
        // The data is cleared first because the adapter shows its empty view only when it holds no
        // items.
        adapter.setNewInstance(arrayListOf())
        val emptyView = EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_search,
                getString(R.string.empty_search_title),
                getString(R.string.empty_search_description))
        adapter.setEmptyView(emptyView)
        // Retrying would return the same empty result, so the refresh button is hidden here,
        // unlike in noInternetConnection.
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
    }

    override fun showLoadMoreEndData() {
        // Passing true hides the end footer instead of showing an end-of-data row.
        adapter.loadMoreModule.loadMoreEnd(true)
    }

    override fun showLoadMoreFail() {
        adapter.loadMoreModule.loadMoreFail()
        toast(R.string.error_no_internet_connection)
    }

    override fun showSearchResult(items: List<SearchEntity>) {
        // A first page replaces the whole list, while showSearchResultLoadMore appends to it.
        adapter.setNewInstance(items.toMutableList())
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun showSearchResultLoadMore(items: List<SearchEntity>) {
        adapter.addData(items)
        adapter.loadMoreModule.loadMoreComplete()
    }

    override fun searchText(): String = edtSearchText?.text.toString()

    override fun onLoadMore() {

        presenter.onLoadMoreData()
    }

    override fun openIssuePage(issueId: Int?) {
        IssueDetailActivity.start(this, issueId,null)
        Log.i("Search", "Issue id=$issueId")
    }

    override fun filters() = intent?.getStringArrayExtra("bundle_filters")

    override fun showSearchHint(@StringRes textResId: Int) {
        edtSearchText?.hint = getString(textResId)
    }

    override fun noInternetConnection() {
        val emptyView = EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_no_internet,
                getString(R.string.empty_no_internet_title),
                getString(R.string.empty_no_internet_description))
        // The refresh button repeats the search from the first page through the presenter.
        emptyView.findViewById<Button>(R.id.refresh).setOnClickListener { presenter.onRefreshData() }
        adapter.setEmptyView(emptyView)
    }

    override fun errorUnauthorized() {
        toast("Error while working with api in current Redmine version")
    }

    override fun errorNotFound() {
        // With no results on screen an empty view is shown; with results already loaded they stay
        // and only a toast reports the error.
        if (adapter.data.isEmpty())
            adapter.setEmptyView(EmptyViewsHelper.getEmptyView(this,
                    R.drawable.ic_empty_search,
                    getString(R.string.empty_search_title),
                    getString(R.string.empty_search_description)))
        else toast(R.string.error_not_found)
    }



    /////////////////////////////////////////////////////////////////////////
    // Prepare UI
    /////////////////////////////////////////////////////////////////////////

    private fun initSearchToolbar() {
        val view = LayoutInflater.from(this).inflate(R.layout.el_search_edit, mToolbar, false)
        edtSearchText = view.findViewById(R.id.edtSearch)
        // Focus goes straight to the field so the user can type on opening.
        edtSearchText?.requestFocus()
        edtSearchText?.apply {
            onChange {
                isShowSearchIcon = it.isNotEmpty()
                invalidateOptionsMenu()
            }
            // Only the keyboard's search action starts a search; returning true consumes it, and
            // other actions fall through to the default handling.
            setOnEditorActionListener { _, actionId, _ ->
             if (actionId == EditorInfo.IME_ACTION_SEARCH){
                 presenter.onRefreshData()
                 hideKeyboard(this@SearchActivity)
                 true
                } else false }
        }
        // The field is added to the toolbar before setSupportActionBar so it is part of the bar
        // once that toolbar is installed as the action bar.
        mToolbar?.addView(view, ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT))
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A blank title leaves the toolbar space to the search field.
        supportActionBar?.title = ""
    }

    private fun initSearchAdapter() {
        // The adapter gets its own HashMap copy of the priority colour map.
        adapter = SearchAdapter(HashMap(IssuePriorityManager.getColorMap())).apply {
            loadMoreModule.setOnLoadMoreListener(this@SearchActivity)
            setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
            loadMoreModule.loadMoreView = RedmineLoadMoreView()
        }
        findViewById<RecyclerView>(R.id.recycler_view).addDivider()
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        // The same RecyclerView is looked up three times, once each for the divider, the layout
        // manager and the adapter.
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

}
