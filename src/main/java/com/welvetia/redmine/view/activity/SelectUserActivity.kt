/*
 * Lets the user pick one or, when the multiple flag is set, several members of a project, with a
 * text field that narrows the list. MembershipsSelectPresenter does the loading, searching and
 * selection, and pulls its inputs from this view: project id, issue id, multiple flag and
 * preselected ids from the intent extras, and the search text from the field. The text watcher
 * only signals the presenter, which reads searchText itself. Row taps and the confirm menu item go
 * to the presenter, and finishPageAndConfirm is the callback that returns the result intent with
 * RESULT_OK.
 */
package com.welvetia.redmine.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.Person
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.gone
import com.welvetia.redmine.presenter.MembershipsSelectPresenter
import com.welvetia.redmine.view.adapter.CoworkerAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import kotlinx.android.synthetic.main.activity_user_selected.*

class SelectUserActivity : BaseActivity(), MembershipsSelectPresenter.IMemberships,
    SwipeRefreshLayout.OnRefreshListener {

    private var adapter = CoworkerAdapter()

    private val presenter = MembershipsSelectPresenter(this)

    override val layoutId: Int
        get() = R.layout.activity_user_selected

    override val isHomeAsUpEnabled: Boolean
        get() = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)

        setPageTitle(R.string.project_stats_hint_team)
        initRecyclerView()
        presenter.onCreate(savedInstanceState)

        // Focus goes to the search field so the user can type straight away.
        input_layout_search?.requestFocus()
        input_layout_search.editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only signals a change; the presenter reads the current text back through
                // searchText.
                presenter.onTextChanged()
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_select_member, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // Confirm hands control to the presenter; finishPageAndConfirm is the callback that
            // ends the page with a result.
            R.id.action_confirm -> presenter.confirm()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun noInternetConnection() {
        val view = EmptyViewsHelper.getEmptyView(
            activity = this@SelectUserActivity,
            drawable = R.drawable.ic_empty_no_internet,
            title = getString(R.string.empty_no_internet_title),
            description = getString(R.string.empty_no_internet_description)
        )
        // Unlike the project picker, the offline view here offers no refresh button.
        view.findViewById<Button>(R.id.refresh).visibility = View.GONE

        adapter.setEmptyView(view)
    }

    override fun errorNotFound() {
        // An empty list gets a full-screen empty view, while a list that already has rows keeps
        // them and only shows a toast.
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(
                EmptyViewsHelper.getEmptyView(
                    activity = this@SelectUserActivity,
                    drawable = R.drawable.ic_empty_memberships,
                    title = getString(R.string.empty_projects_title),
                    description = getString(R.string.empty_projects_description)
                )
            )
        } else {
            toast(R.string.error_not_found)
        }
    }

    override fun errorForbidden() {
        if (adapter.data.isEmpty()) {

            val view = EmptyViewsHelper.getEmptyView(
                activity = this@SelectUserActivity,
                drawable = R.drawable.ic_empty_forbbiden,
                title = getString(R.string.empty_memberships_title),
                description = getString(R.string.empty_memberships_description)
            )
            adapter.setEmptyView(view)

            view.findViewById<Button>(R.id.refresh).gone(true)
        } else {
            toast(R.string.error_forbidden)
        }
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    override fun getIssueId(): String? {
        // createIntent never puts this extra, so it is null unless the caller adds it to the
        // intent.
        return intent.getStringExtra("bundle_issue_id")
    }

    override fun getProjectId(): String? {
        return intent.getStringExtra("bundle_project_id")
    }

    override fun showEmptyList() {
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(
                EmptyViewsHelper.getEmptyView(
                    activity = this@SelectUserActivity,
                    drawable = R.drawable.ic_empty_memberships,
                    title = getString(R.string.empty_memberships_title),
                    description = getString(R.string.empty_memberships_description)
                )
            )
        } else {
            toast(R.string.error_not_found)
        }
    }

    override fun searchText(): String {
        return input_layout_search.editText?.text.toString()
    }

    override fun showUsers(items: List<Person>) {
        adapter.setNewInstance(items.toMutableList())
    }

    override fun updateItem(user: Person) {
        // getItemPosition returns -1 for a person not in the list, and that update is dropped;
        // otherwise only that row is replaced and redrawn, e.g. a match at position 3 sets data[3]
        // and calls notifyItemChanged(3).
        val itemPosition = adapter.getItemPosition(user)
        if (itemPosition == -1) return
        adapter.data[itemPosition] = user
        adapter.notifyItemChanged(itemPosition)
    }

    override fun isMultiSelected(): Boolean {
        // Defaults to false, meaning single selection, when the extra is absent.
        return intent.getBooleanExtra("bundle_is_multiple", false)
    }

    override fun selectedIds(): Array<String>? {
        // Preselected ids from the caller; null when the extra is missing.
        return intent?.getStringArrayExtra("bundle_ids")
    }

    override fun finishPageAndConfirm(intent: Intent) {
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onRefresh() {
        // A swipe only clears the spinner and does not reload the list.
        hideLoading()
    }

    private fun initRecyclerView() {
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val person = this@SelectUserActivity.adapter.getItem(position)
                // The tapped person is passed to the presenter, which decides how the selection
                // changes.
                presenter.onItemClick(person)
            }
        })

        swipe_layout.setOnRefreshListener(this)
    }

    companion object {

        @JvmStatic
        fun start(
            context: Context,
            projectId: String?
        ) {
            // Launched this way, the picked members are returned to no caller.
            context.startActivity(createIntent(context, projectId))
        }

        @JvmStatic
        fun createIntent(
            context: Context,
            projectId: String?,
            ids: Array<String> = arrayOf(),
            isMultiple: Boolean = false
        ): Intent {
            // Defaults give an empty preselection and single selection; projectId may be null and
            // is stored as given.
            return Intent(context, SelectUserActivity::class.java).apply {
                putExtra("bundle_project_id", projectId)
                putExtra("bundle_is_multiple", isMultiple)
                putExtra("bundle_ids", ids)
                action = Intent.ACTION_VIEW
            }
        }
    }
}
