/*
 * Lets the current account choose which projects send push notifications. setUI copies the
 * account's project map from AccountManager into the adapter, the adapter's switches edit that
 * copy, and onStop writes it back for the current account. With no current account nothing is
 * loaded or saved. The project list comes from the shared ProjectsPresenter, so most of its view
 * callbacks are empty here.
 */
package com.welvetia.redmine.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.db.manager.AccountManager
import com.welvetia.redmine.domain.dto.projects.Project
import com.welvetia.redmine.presenter.ProjectsPresenter
import com.welvetia.redmine.view.adapter.PushProjectAdapter
import kotlinx.android.synthetic.main.activity_push_projects.*

/**
 * Lists the account's projects, each with its push switch; the switches are kept for the account when the screen
 * is left.
 */
class PushProjectsActivity : BaseActivity(), ProjectsPresenter.IProjects {

    private val presenter = ProjectsPresenter(this)

    private val adapter = PushProjectAdapter(listOf())

    override val layoutId: Int = R.layout.activity_push_projects

    override val isHomeAsUpEnabled: Boolean = true

    override fun setUI(savedInstanceState: Bundle?) {
        super.setUI(savedInstanceState)
        setPageTitle(R.string.activity_push_projects)
        // A HashMap copy, so toggles do not touch the stored map until onStop saves it.
        AccountManager.getCurrent()?.let { adapter.setProjectsMap(HashMap(AccountManager.getNotificationProjectMap(it))) }
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter
        presenter.onCreate(savedInstanceState)
    }

    override fun onStop() {
        // Saved before presenter.onStop. onStop also runs when the app goes to the background, so
        // changes persist even without leaving the screen.
        AccountManager.getCurrent()?.let { AccountManager.setNotificationProjectMap(it, adapter.getProjectsMap()) }
        presenter.onStop()
        super.onStop()
    }

    override fun showLoading() {}

    override fun hideLoading() {}

    override fun showProjects(projects: List<Project>) {
        adapter.setNewInstance(projects.toMutableList())
    }

    // Appends a further page after the existing rows.
    override fun showProjectsLoadMore(list: List<Project>) = adapter.addData(list)

    override fun showEmptyList() {}

    override fun showLoadMoreEndData() {}

    override fun showLoadMoreFail() {}

    // An empty list: no filter pairs are handed to the presenter.
    override fun getFilterItems(): List<Pair<String, String>> = emptyList()

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, PushProjectsActivity::class.java))
        }
    }
}
