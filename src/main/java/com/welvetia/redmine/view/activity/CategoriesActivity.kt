/*
 * Shows a project's issue categories in a swipe-to-refresh list and lets the user pick, add, edit
 * or delete them. The activity is the view for IssueCategoriesPresenter. It passes lifecycle and
 * refresh events to the presenter, and the presenter calls back into showLoading, hideLoading,
 * showCategories, showEmptyList or noInternetConnection. The project id and selection mode are
 * read from intent extras that createIntent writes. In selection mode a tapped row is sent back to
 * the caller as a result, and when CreateCategoryActivity reports success the list is reloaded.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.IssueCategory
import com.welvetia.redmine.other.Constants
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.presenter.IssueCategoriesPresenter
import com.welvetia.redmine.view.adapter.CategoriesAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import com.github.clans.fab.FloatingActionButton
import kotlinx.android.synthetic.main.activity_issue_selected.*

class CategoriesActivity : BaseActivity(), IssueCategoriesPresenter.ICategories,
        SwipeRefreshLayout.OnRefreshListener {

    private val presenter = IssueCategoriesPresenter(this)
    // The adapter is built once with an empty list, and presenter callbacks replace its rows
    // instead of creating a new adapter.
    private var adapter = CategoriesAdapter(arrayListOf())

    override val layoutId = R.layout.activity_issue_selected

    override val isHomeAsUpEnabled = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.issue_categories)

        // This must run before presenter.onCreate, which may call showCategories and needs the
        // adapter already attached.
        initRecyclerView()

        // Request code 9: create or edit a category, list is refreshed on success
        findViewById<FloatingActionButton>(R.id.action_add).setOnClickListener {
            startActivityForResult(CreateCategoryActivity.createIntent(this@CategoriesActivity, projectId()),
                    Constants.RESULT_UPDATE_CATEGORIES)
        }

        presenter.onCreate(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the category editor reloads the list, so a cancelled edit
        // leaves the rows as they are.
        if (requestCode == Constants.RESULT_UPDATE_CATEGORIES && resultCode == Activity.RESULT_OK) {
            presenter.onRefresh()
        }
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun noInternetConnection() {
        // The empty view has a refresh button that retries the load through the presenter, so the
        // user can recover without swiping.
        adapter.setEmptyView(EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_no_internet,
                getString(R.string.empty_no_internet_title),
                getString(R.string.empty_no_internet_description)).apply {
            findViewById<Button>(R.id.refresh).setOnClickListener {
                presenter.onRefresh()
            }
        })
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    // This is null when the activity was started without the project id extra, for example through
    // start with a null id.
    override fun projectId() = intent.getStringExtra("bundle_project_id")

    override fun showCategories(categories: List<IssueCategory>) {
        adapter.setNewInstance(categories.toMutableList())
    }

    override fun showEmptyList() {
        // The old rows are cleared first so the empty view replaces any stale categories, and its
        // refresh button is hidden.
        adapter.setNewInstance(arrayListOf())
        adapter.setEmptyView(EmptyViewsHelper.getEmptyView(this,
                R.drawable.ic_empty_news,
                getString(R.string.error_not_found),
                null).apply {
            findViewById<View>(R.id.refresh).gone(true)
        })
    }

    // This defaults to false when the extra is missing, but every start and createIntent call here
    // writes it, with true as their default.
    override fun isSelectedMode() = intent.getBooleanExtra("bundle_is_selected_mode", false)

    override fun onRefresh() {
        presenter.onRefresh()
    }

    private fun initRecyclerView() {
        swipe_layout.setOnRefreshListener(this)
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter

        adapter.setOnItemClickListener { _, _, position ->
            if (isSelectedMode()) {
                // The tapped category's name and its id as a string go into the result, then the
                // activity closes. Outside selection mode a row tap does nothing.
                adapter.getItem(position)
                        .let {
                            Intent()
                                    .putExtra("bundle_category", it.name)
                                    .putExtra("bundle_category_id", it.id.toString())
                        }
                        .also {
                            setResult(Activity.RESULT_OK, it)
                            finish()
                        }
            }
        }

        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.img_delete -> {
                    // Deletion goes straight to the presenter, with no confirmation step in this
                    // view.
                    presenter.removeCategory(item.id.toString())
                }
                R.id.img_edit -> {
                    // The editor is prefilled with the category and its assignee, and the assignee
                    // name and id are null when the category has none.
                    val intent = CreateCategoryActivity.createIntent(
                            this@CategoriesActivity,
                            projectId(),
                            item.name,
                            item.id.toString(),
                            item.assignedTo?.name,
                            item.assignedTo?.id?.toString())

                    startActivityForResult(intent, Constants.RESULT_UPDATE_CATEGORIES)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, projectId: String?, isSelectedMode: Boolean = true) {
            context.startActivity(createIntent(context, projectId, isSelectedMode))
        }

        @JvmStatic
        fun start(context: Context, projectId: Int?, isSelectedMode: Boolean = true) {
            // The integer id is turned into text so that both overloads write the same string
            // extra, and a null id stays null.
            start(context, projectId?.toString(), isSelectedMode)
        }

        @JvmStatic
        fun createIntent(context: Context, projectId: String?, isSelectedMode: Boolean = true) = Intent(context, CategoriesActivity::class.java)
                .putExtra("bundle_project_id", projectId)
                .putExtra("bundle_is_selected_mode", isSelectedMode)
                .apply { action = Intent.ACTION_VIEW }
    }
}
