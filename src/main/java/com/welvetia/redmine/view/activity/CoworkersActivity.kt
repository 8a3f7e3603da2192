/*
 * Shows a searchable list of people for an issue or project and hands a confirmed result back to
 * the screen that launched it. The activity is the passive view of CoworkersPresenter. It supplies
 * the issue and project ids from its intent extras and passes text changes, item clicks and the
 * confirm menu action to the presenter. The presenter answers through the ICoworkers methods to
 * fill, update or empty the list, show the loading spinner, or finish. The presenter is started in
 * setUI once the list adapter is attached, and it is stopped in onStop.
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.vo.Person
import com.welvetia.redmine.other.extensions.addDivider
import com.welvetia.redmine.other.extensions.toast
import com.welvetia.redmine.presenter.CoworkersPresenter
import com.welvetia.redmine.view.adapter.CoworkerAdapter
import com.welvetia.redmine.view.custom.EmptyViewsHelper
import kotlinx.android.synthetic.main.activity_user_selected.*

class CoworkersActivity : BaseActivity(), CoworkersPresenter.ICoworkers {
    companion object {
        @JvmStatic
        fun start(context: Context, issueId: String? = null, projectId:String? = null) {
            context.startActivity(createIntent(context, issueId, projectId))
        }

        @JvmStatic
        fun createIntent(context: Context,issueId: String? = null, projectId:String? = null): Intent {
            val intent = Intent(context, CoworkersActivity::class.java)
            // These keys are read back by the issueId and projectId getters; a null id is stored
            // as a null extra and reads back as null.
            intent.putExtra("bundle_issue_id", issueId)
            intent.putExtra("bundle_project_id", projectId)
            intent.action = Intent.ACTION_VIEW
            return intent
        }
    }

    // The presenter keeps this activity as its view, so it exists from construction and can call
    // back before setUI finishes.
    private var presenter = CoworkersPresenter(this)
    private var adapter = CoworkerAdapter()

    override val layoutId: Int
        get() = R.layout.activity_user_selected

    override val isHomeAsUpEnabled: Boolean
        get() = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)

        // The adapter is attached before presenter.onCreate so that any list the presenter
        // delivers right away has a recycler view to fill.
        initSearchAdapter()

        presenter.onCreate(savedInstanceState)

        setPageTitle(R.string.watchers_title)

        input_layout_search?.requestFocus()

        // Every edit notifies the presenter but passes no text; the current query is available
        // through searchText.
        input_layout_search.editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                presenter.onTextChanged()
            }
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_select_member, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home is routed through back handling, which closes the screen without setting
            // RESULT_OK.
            android.R.id.home -> onBackPressed()
            R.id.action_confirm -> {
                presenter.confirm()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun showLoading() {
        swipe_layout.isRefreshing = true
    }

    override fun hideLoading() {
        swipe_layout.isRefreshing = false
    }

    // Read from the launching intent on every access, not cached.
    override val issueId: String?
        get() = intent?.getStringExtra("bundle_issue_id")

    override val projectId: String?
        get() = intent?.getStringExtra("bundle_project_id")

    override fun showCoworkers(items: List<Person>) {
        // toMutableList makes a fresh list, so updateItem can replace entries without touching the
        // list the presenter passed in.
        adapter.setNewInstance(items.toMutableList())
    }

    override fun showEmptyList() {
        // The data is cleared first so the adapter has no rows and actually displays the empty
        // view set below.
        adapter.setNewInstance(ArrayList())
        val emptyView = EmptyViewsHelper.getEmptyView(
            this,
            R.drawable.ic_empty_search,
            getString(R.string.empty_search_title),
            getString(R.string.empty_search_description)
        )
        adapter.setEmptyView(emptyView)
        // The refresh button in the shared empty layout is hidden because nothing on this screen
        // handles it.
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
    }

    override fun searchText(): String {
        return input_layout_search?.editText?.text.toString()
    }

    override fun updateItem(user: Person) {
        // getItemPosition looks the person up in the current data; -1 means they are not in the
        // list shown now, for example after a new search replaced it, and the update is then
        // ignored.
        val pos = adapter.getItemPosition(user)
        if(pos != -1) {
            adapter.data[pos] = user
            adapter.notifyItemChanged(pos)
        }
    }

    override fun finishPageAndConfirm(intent: Intent) {
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun noInternetConnection() {
        val emptyView = EmptyViewsHelper.getEmptyView(
            this,
            R.drawable.ic_empty_no_internet,
            getString(R.string.empty_no_internet_title),
            getString(R.string.empty_no_internet_description)
        )
        emptyView.findViewById<Button>(R.id.refresh).visibility = View.GONE
        adapter.setEmptyView(emptyView)
    }

    override fun errorNotFound() {
        // A not-found error replaces the screen with the empty view only when there is nothing to
        // show; if results are already visible they stay and only a toast is shown.
        if (adapter.data.isEmpty()) {
            val emptyView = EmptyViewsHelper.getEmptyView(
                this,
                R.drawable.ic_empty_search,
                getString(R.string.empty_search_title),
                getString(R.string.empty_search_description)
            )
            adapter.setEmptyView(emptyView)
        } else{
            toast(R.string.error_not_found)
        }
    }

    private fun initSearchAdapter() {
        swipe_layout.setOnRefreshListener {
            hideLoading()
        }

        adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
        recycler_view.addDivider()
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter

        // Taps go to the presenter, which decides what selection means and may answer through
        // updateItem.
        adapter.setOnItemClickListener { _, _, position ->
            val user = adapter.getItem(position) as Person
            presenter.onItemClick(user)
        }
    }
}
