/*
 * Shows the account's favorite projects from ProjectManager and lets the view delete one by
 * position. Each refresh reloads the list from ProjectManager. Removing an item takes it out of a
 * freshly loaded copy and calls delete on it, then shows the remaining list or the empty state.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.db.FavoriteProject
import com.welvetia.redmine.domain.db.manager.ProjectManager
import com.welvetia.redmine.view.BaseView

class FavoriteProjectPresenter(private val mView: IFavoriteProject) : BasePresenter() {

    interface IFavoriteProject : BaseView {
        fun showFavorites(projects: List<FavoriteProject>)
        fun showLoading()
        fun hideLoading()
        fun showEmpty()
    }

    companion object {
        private const val TAG = "FavoriteProjectPresenter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onRefresh()
    }

    fun onRefresh() {
        fetchFavorites()
    }

    fun removeItem(position: Int) {
        if (position != -1) {
            // The position indexes the list as ProjectManager returns it now, so it must match the
            // order that was shown to the view.
            val projects = ProjectManager.getAllForAccount().toMutableList()
            val item = projects[position]

            projects.remove(item)

            item.delete()

            if (projects.isEmpty()) {
                mView.showEmpty()
            } else {
                mView.showFavorites(projects)
            }
        }
    }

    private fun fetchFavorites() {
        val projects = ProjectManager.getAllForAccount()
        if (projects.isEmpty()) {
            mView.showEmpty()
        } else {
            mView.showFavorites(projects)
        }
    }
}
