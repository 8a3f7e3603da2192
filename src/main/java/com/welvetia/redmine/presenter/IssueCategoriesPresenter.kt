/*
 * Lists a project's issue categories and can delete one, reloading the list after each successful
 * delete. onCreate loads at once, and onRefresh reloads on demand. Every request shows loading
 * before it starts and hides it on both success and error.
 */
package com.welvetia.redmine.presenter

import android.os.Bundle
import com.welvetia.redmine.domain.api.error.ErrorRouteHelper
import com.welvetia.redmine.domain.dto.issues.IssueCategory
import com.welvetia.redmine.view.BaseView
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class IssueCategoriesPresenter(private val mView: ICategories) : BasePresenter() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onRefresh()
    }

    fun onRefresh() {
        fetchCategories()
    }

    private fun fetchCategories() {
        mView.showLoading()
        addSubscription(api.getIssueCategories(mView.projectId()).subscribe(Consumer {
            mView.hideLoading()
            // A null or empty category list shows the empty state instead of an empty adapter.
            if (it.issueCategories.isNullOrEmpty()) {
                mView.showEmptyList()
            } else {
                mView.showCategories(it.issueCategories!!)
            }
        }, Consumer {
            ErrorRouteHelper.route(mView, it)
            mView.hideLoading()
        }))
    }

    fun removeCategory(categoryId: String?) {
        mView.showLoading()
        // The delete returns no body, so success is an Action; it hides loading and then reloads,
        // which shows loading again until the fresh list arrives.
        addSubscription(api.getIssueCategoryDelete(categoryId).subscribe(Action {
            mView.hideLoading()
            fetchCategories()
        }, Consumer {
            ErrorRouteHelper.route(mView, it)
            mView.hideLoading()
        }))
    }

    interface ICategories : BaseView {
        fun showLoading()
        fun hideLoading()
        fun projectId(): String?
        fun showCategories(categories: List<IssueCategory>)
        fun showEmptyList()
        fun isSelectedMode(): Boolean
    }

    companion object {
        private const val TAG = "IssueCategoriesPresenter"
    }
}
